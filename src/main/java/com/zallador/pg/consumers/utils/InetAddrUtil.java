package com.zallador.pg.consumers.utils;

import com.zallador.pg.config.IRGHandler;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class InetAddrUtil {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			InetAddrUtil.class, PGLoggingResources.LoggingFacility.CORE);

	/**
	 * This method validates the IP address mentioned with the host name.
	 * 
	 * @param hostName
	 * @param ipAddress
	 * @return
	 * @throws UnknownHostException
	 */
	public static boolean isHostNameAddress(String hostName, String ipAddress)
			throws UnknownHostException {
		boolean isValid = false;

		if (StringUtils.isEmpty(hostName)) {
			return isValid;
		}

		// if the ip address is 127.0.0.1 then get the localhost name and then compare.
		if ("127.0.0.1".equals(ipAddress)) {
			String localhost = InetAddress.getLocalHost().getHostName();

			if (localhost != null)
				isValid = hostName.equalsIgnoreCase("localhost")
						|| localhost.equalsIgnoreCase(hostName);
		} else {
			InetAddress[] addr = InetAddress.getAllByName(hostName);
			for (InetAddress inetAddress : addr) {
				String ipAddr = inetAddress.getHostAddress();

				if (ipAddress.equals(ipAddr)) {
					isValid = true;
					break;
				}
			}
		}
		return isValid;
	}
	
	/**
	 * This method is used to get the remote address from the request where the client sent the request
	 * @param msgCtx
	 * @return
	 */
	public static String getRemoteAddress(MessageContext msgCtx) {
		String remoteAddr = "";
		MessageContextUtils.ContextWrapper wrapperMsgCtx = MessageContextUtils.createContextWrapper(msgCtx);
		remoteAddr = getRemoteIp(wrapperMsgCtx);
		return remoteAddr;
	}
	
	/**
	 * This method is used to get the remote address from the request where the client sent the request
	 * @param msgCtx
	 * @return
	 */
	public static String getRemoteIp(MessageContextUtils.ContextWrapper msgCtx) {
		String remoteAddr = "";
		
		String reverseRGIP = null;
		IRGHandler rgHdl = (IRGHandler) ConfigUtil.getInstance().getBean(
				"rgHandler");

		if (rgHdl != null) {
			reverseRGIP = rgHdl.getClientHost();
		}
		if (reverseRGIP != null) {
			LOG_RES.logger().info("0001.0734", new Object[]{reverseRGIP});
			return reverseRGIP;
		}
		
		remoteAddr = HttpUtils.getClientIPFromXforwardedHeader(msgCtx);

		if(remoteAddr == null || remoteAddr.isEmpty()){
			// Check the REMOTE_ADDR property in message context
			remoteAddr = (String) msgCtx.getProperty("REMOTE_ADDR"); 
			if (remoteAddr == null || remoteAddr.trim().length() == 0) {
				// check in servlet request, if we are sitting in servlet world
				HttpServletRequest req = (HttpServletRequest) msgCtx
					.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
				if (req != null) {
					// we are in servlet environment.. so get it from servlet
					// request
					remoteAddr = req.getRemoteAddr();	
					
				}
			}
		}	
		return remoteAddr;
	}

	/* checks if a given address a is valid Ip address. */
	public static boolean checkAddr(String addr) {

		if (addr == null || (addr.trim()).equalsIgnoreCase(""))
			return false;

		// first, split into tokens using the "." delimeter
		String[] tokens = addr.split("\\.");

		// if the tokens are not 4, then it is no a ipaddr
		if (tokens == null || tokens.length != 4)
			return false;

		// try to parse each toke from string to int. If each token is a number
		// ranging between 0 and 255, then it is a ipaddress
		for (String tok : tokens) {
			try {
				int val = Short.parseShort(tok);
				if (val < 0 || val > 255)
					return false;
			} catch (NumberFormatException nfe) {
				// this indicates not a number.. so not a ip address
				return false;
			}
		}
		return true;

	}

	/* converts dotted adress to Long representation to compare */
	public static long ipToLong(String ipAddress) {

		long result = -1;

		if (StringUtils.isNotEmpty(ipAddress)) {
			String[] tokens = ipAddress.split("\\.");
			if (tokens != null && tokens.length == 4) {
				final long byte1 = Short.parseShort(tokens[0]);
				final long byte2 = Short.parseShort(tokens[1]);
				final long byte3 = Short.parseShort(tokens[2]);
				final long byte4 = Short.parseShort(tokens[3]);

				result = byte1 * 256 * 256 * 256 + byte2 * 256 * 256 + byte3
						* 256 + byte4;
			}
		}

		return result;
	}

	/* checks if a given address a is valid IPv6 address. */
	public static boolean checkIPv6Addr(String ipAddress) {

		boolean isValid = false;

		if (ipAddress == null || (ipAddress.trim()).equalsIgnoreCase(""))
			return isValid;

		if (ipAddress.indexOf(':') < 0)
			return isValid;

		String[] tokens = ipAddress.split("\\:");
		int groups = 0;

		for (String tok : tokens) {
			if (!tok.equals(""))
				try {
					groups++;
					Long val = Long.decode("0x" + tok);
					if (val < 0 || val > 0xffff)
						return false;
					isValid = true;
				} catch (NumberFormatException nfe) {
					// this indicates not a number.. so not a ip address
					return false;
				}
		}
		return isValid && (ipAddress.contains("::") ? groups < 8 : groups == 8);

	}

	public static BigInteger ipv6ToBigInteger(String ipv6Address) {
		try {
			InetAddress a = InetAddress.getByName(ipv6Address);
			return new BigInteger(1, a.getAddress());
		} catch (UnknownHostException ex) {
			return null;
		}
	}

	public static IPStartStop parseRange(String inAddress) {
		IPStartStop ipStartStop = new IPStartStop();
		if (inAddress != null && !inAddress.isEmpty()) {
			String[] parts = inAddress.split("-");
			ipStartStop.setIpStart(parts[0]);
			ipStartStop.setIpStop(parts.length > 1 ? parts[1] : parts[0]);
		} else {
			ipStartStop.setIpStart("");
			ipStartStop.setIpStop("");
		}

		return ipStartStop;
	}

	/**
	 * Same as {@link #getRemoteAddress(MessageContext)}, for the gateway view of a message context
	 * (the message contexts that offer it are Synapse message contexts).
	 */
	public static String getRemoteIp(GatewayMessageContext msgCtx) {
		return getRemoteAddress((MessageContext) msgCtx);
	}
}
