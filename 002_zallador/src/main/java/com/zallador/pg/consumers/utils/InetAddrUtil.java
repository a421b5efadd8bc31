/*
 * Helpers for IPv4/IPv6 address checks and numeric conversion, for parsing "start-stop" range
 * strings and for finding a caller's client address. The client address is looked for in a fixed
 * order: the X-Forwarded-For header, then the client host from the "rgHandler" bean, then the
 * connection's own address. Each of the three debug log calls for a chosen address uses message
 * key 0102.0014. Every method is static and keeps no state of its own.
 */
package com.zallador.pg.consumers.utils;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IRGHandler;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class InetAddrUtil {

    protected static final ILoggingResources LOG_RES =
        ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(InetAddrUtil.class, ILoggerProvider.LoggingFacility.IAM);
	/**
	 * Returns true when hostName resolves to ipAddress. An empty hostName always gives false.
	 */
	public static boolean isHostNameAddress(String hostName, String ipAddress)
			throws UnknownHostException {
		boolean isValid = false;
		if (!StringUtils.isEmpty(hostName)) {
			if (!"127.0.0.1".equals(ipAddress)) {
				// Every address the name resolves to is checked, so a host with several A/AAAA
				// records matches on any one of them.
				InetAddress[] addr = InetAddress.getAllByName(hostName);
				for (InetAddress inetAddress : addr) {
					String ipAddr = inetAddress.getHostAddress();
					if (ipAddress.equals(ipAddr)) {
						isValid = true;
						break;
					}
				}
			} else {
				String localhost = InetAddress.getLocalHost().getHostName();
				if (localhost != null) {
					isValid = "localhost".equalsIgnoreCase(hostName)
							|| localhost.equalsIgnoreCase(hostName);
				}
			}
		}
		return isValid;
	}
	
	/** Same as {@link #getRemoteIp(GatewayMessageContext)}. */
	public static String getRemoteAddress(MessageContext msgCtx) {
	    return getRemoteIp((GatewayMessageContext)msgCtx);
	}
	
	/**
	 * The X-Forwarded-For client IP takes precedence over the rgHandler client host. Both take
	 * precedence over the transport-level address.
	 */
	public static String getRemoteIp(GatewayMessageContext msgCtx) {
        String	xForwardedIP = RuntimeHttpUtils.getClientIPFromXforwardedHeader(msgCtx);
        // The bean is looked up on every call. If it is absent, the code falls through to the
        // transport address.
        IRGHandler rgHdl = (IRGHandler)ConfigProvider.getInstance().getBeanProvider().getBean("rgHandler");
		if (xForwardedIP != null) {
            LOG_RES.logger()
                    .debug("0102.0014", new Object[]{xForwardedIP});
            return xForwardedIP;
		}else if(rgHdl != null) {
			String reverseRGIP = rgHdl.getClientHost();
			if(reverseRGIP != null) {
                LOG_RES.logger()
                        .debug("0102.0014", new Object[]{reverseRGIP});
				return reverseRGIP;
			}
		}
		 // The "REMOTE_ADDR" property is used when it is non-blank. Otherwise the servlet
		 // request's remote address is used, for both the javax and the jakarta servlet APIs.
		 String remoteAddr = (String) msgCtx.getProperty("REMOTE_ADDR");
		 if (remoteAddr == null || remoteAddr.trim().length() == 0) {
			 Object servletRequest = msgCtx.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
			 if(servletRequest instanceof HttpServletRequest){
				 HttpServletRequest req = (HttpServletRequest)servletRequest;
				 
				 if (req != null) {
					 return req.getRemoteAddr();
				 }
			 }else if(servletRequest instanceof jakarta.servlet.http.HttpServletRequest){
				 jakarta.servlet.http.HttpServletRequest req = (jakarta.servlet.http.HttpServletRequest)servletRequest;
				 
				 if (req != null) {
					 return req.getRemoteAddr();
				 }
			 }
		 }
		 
		 // Reached with a null or blank value when no servlet request of either type is stored in
		 // the context.
		 return remoteAddr;
	}

	public static boolean checkAddr(String addr) {
		boolean isValid = false;

		if ((addr == null) || "".equals(addr.trim())) {
			return isValid;
		}

		String[] tokens = addr.split("\\.");

		if ((tokens == null) || (tokens.length != 4)) {
			return isValid;
		}

		for (String tok : tokens) {
			try {
				// A part that is not numeric, or that is outside the range of a short, throws
				// NumberFormatException and makes the result false.
				int val = Short.parseShort(tok);

				if ((val < 0) || (val > 255)) {
					isValid = false;
					break;
				} else {
					isValid = true;
				}
			} catch (NumberFormatException nfe) {
				isValid = false;
				break;
			}
		}

		return isValid;
	}

	/**
	 * Returns -1 for an empty string or for a string without exactly four dot-separated parts. A
	 * non-numeric part makes Short.parseShort throw NumberFormatException out of this method.
	 */
	public static long ipToLong(String ipAddress) {
		long result = -1;

		if (StringUtils.isNotEmpty(ipAddress)) {
			String[] tokens = ipAddress.split("\\.");

			if ((tokens == null) || (tokens.length != 4)) {
				return result;
			}

			long byte1 = Short.parseShort(tokens[0]);
			long byte2 = Short.parseShort(tokens[1]);
			long byte3 = Short.parseShort(tokens[2]);
			long byte4 = Short.parseShort(tokens[3]);
			result = ((byte1 * 256 * 256 * 256) + (byte2 * 256 * 256)
					+ (byte3 * 256) + byte4);
		}

		return result;
	}

	public static BigInteger ipv6ToBigInteger(String ipv6Address) {
		try {
			// A host name is looked up rather than parsed. An IPv4 literal yields a 4-byte value,
			// and an IPv6 literal yields a 16-byte value.
			InetAddress a = InetAddress.getByName(ipv6Address);
			// Signum 1 reads the address bytes as an unsigned magnitude, so high addresses never
			// come out negative.
			return new BigInteger(1, a.getAddress());
		} catch (UnknownHostException ex) {
			return null;
		}
	}

	/*
	 * This method doesn't handle compressed ipv6 addresses. A valid ipv6
	 * address is in the form of 2001:db8:0:1:0:0:0:2
	 */
	public static boolean checkIPv6Addr(String ipAddress) {
		boolean isValid = false;

		// A string without any ':' is rejected straight away, so IPv4 strings never pass.
		if ((ipAddress == null) || "".equals(ipAddress.trim()) || (ipAddress.indexOf(':') < 0)) {
			return isValid;
		}

		String[] tokens = ipAddress.split("\\:");
		int groups = 0;

		for (String tok : tokens) {
			// The empty tokens that "::" leaves behind are skipped rather than counted as groups.
			if (!"".equals(tok)) {
				groups++;
				try {
					// Each group is read as hex and must be at most 0xFFFF. A token such as "g1"
					// throws and makes the result false.
					Long val = Long.decode("0x" + tok);

					if ((val < 0) || (val > 0xFFFF)) {
						isValid = false;
						break;
					} else {
						isValid = true;
					}
				} catch (NumberFormatException nfe) {
					isValid = false;
					break;
				}
			}
		}

		// Without "::" exactly 8 groups are required. With it, fewer than 8 are required. For
		// example, "2001:db8::2" has 3 groups and passes, while "2001:db8:0:1:0:0:0:2" has 8
		// groups and passes.
		return isValid && (ipAddress.contains("::") ? groups < 8 : groups == 8);
	}

	public static IPStartStop parseRange(String inAddress) {
		IPStartStop ipStartStop = new IPStartStop();
		if (CollectionUtils.neitherNullNorEmpty(inAddress)) {
			String[] parts = inAddress.split("-");
			ipStartStop.setIpStart(parts[0]);
			ipStartStop.setIpStop(parts.length > 1 ? parts[1] : parts[0]);
		} else {
			// Empty input yields empty strings rather than nulls, so callers can read both fields
			// without null checks.
			ipStartStop.setIpStart("");
			ipStartStop.setIpStop("");
		}

		return ipStartStop;
	}
	
	/**
	 * This works like getRemoteIp but reads the header from a plain field map. When neither the
	 * header nor the rgHandler client host is present, it falls back to hostAddr.
	 */
	public static String getRemoteAddress(String hostAddr, Map<String,String> fieldsMap){
		String remoteAddress = hostAddr;
		if (fieldsMap != null && fieldsMap.get("X-Forwarded-For") != null && StringUtils.isNotBlank(fieldsMap.get("X-Forwarded-For"))){
            LOG_RES.logger()
                    .debug("0102.0014", new Object[]{fieldsMap.get("X-Forwarded-For")});
			return RuntimeHttpUtils.parseXForwardedForHeader(fieldsMap.get("X-Forwarded-For"));
		}
		IRGHandler rgHdl = (IRGHandler)ConfigProvider.getInstance().getBeanProvider().getBean("rgHandler");
		if(rgHdl != null && rgHdl.getClientHost() != null){
            LOG_RES.logger()
                    .debug("0102.0014", new Object[]{rgHdl.getClientHost()});
			return rgHdl.getClientHost();
		}
		return remoteAddress;
	}
	
}
