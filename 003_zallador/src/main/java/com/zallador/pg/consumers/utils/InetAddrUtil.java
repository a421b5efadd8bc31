package com.zallador.pg.consumers.utils;

import com.zallador.pg.config.IRGHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class InetAddrUtil {
    
    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(InetAddrUtil.class, ILoggerProvider.LoggingFacility.IAM);


    public static boolean isHostNameAddress(String hostName, String ipAddress) throws UnknownHostException {
        boolean isValid = false;
        if (!StringUtils.isEmpty(hostName)) {
            if (!"127.0.0.1".equals(ipAddress)) {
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
                    isValid = "localhost".equalsIgnoreCase(hostName) || localhost.equalsIgnoreCase(hostName);
                }
            }
        }
        return isValid;
    }    
 
    
    public static String getRemoteAddress(MessageContext msgCtx) {        
        MessageContextUtils.ContextWrapper wrapperMsgCtx = MessageContextUtils.createContextWrapper(msgCtx);
        return getRemoteIp(wrapperMsgCtx);
    }

    public static String getRemoteIp(MessageContextUtils.ContextWrapper msgCtx) {
        // Try to get XForwardedIP 
        String xForwardedIP = HttpUtils.getClientIPFromXforwardedHeader(msgCtx);
        // Try to retrieve IRGHandler from BeanConfigUtil.         
		IRGHandler rgHdl = (IRGHandler) BeanConfigUtil.getInstance().getBean("rgHandler");
		if (xForwardedIP != null) {        	
        	LOG_RES.logger().debug("0102.0014", new Object[]{xForwardedIP});        	
        	return xForwardedIP; // Return XForwardedIP
        } else {
			if (rgHdl != null) {
				String reverseRGIP = rgHdl.getClientHost();
				if (reverseRGIP != null) {
					LOG_RES.logger().debug("0102.0014", new Object[]{reverseRGIP});
					return reverseRGIP; //Return reverseRGIP
				}
			}
		}
		final String remoteAddr = (String) msgCtx.getProperty(org.apache.axis2.context.MessageContext.REMOTE_ADDR);
        if (remoteAddr != null && remoteAddr.trim().length() != 0) {        	
            final HttpServletRequest req = (HttpServletRequest) msgCtx.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
            if (req != null) { 
            	return req.getRemoteAddr();
            }            
        }
        return remoteAddr;
    }
    

    public static boolean checkAddr(String addr) {
        boolean isValid = false;
        if (addr != null && !"".equals(addr.trim())) {
            String[] tokens = addr.split("\\."); // escape regular expression
            if (tokens != null && tokens.length == 4) {
                for (String tok : tokens) {
                    try {
                        int val = Short.parseShort(tok);
                        isValid = (val >= 0 && val <= 255);
                        if (!isValid) {
                            break;
                        }
                    } catch (NumberFormatException nfe) {
                        isValid = false;
                        break;
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Parses the given ip address represented in dotted form and converts it into a long value.
     *
     * @param ipAddress the ip address in dotted form
     * @return the ip address in long format contained in the long value
     */
    public static long ipToLong(String ipAddress) {
        long result = -1;

        if (StringUtils.isNotEmpty(ipAddress)) {
            // Split ip address into fields at the dot
            String[] tokens = ipAddress.split("\\.");

            if (tokens != null && tokens.length == 4) {
                long byte1 = Short.parseShort(tokens[0]);
                long byte2 = Short.parseShort(tokens[1]);
                long byte3 = Short.parseShort(tokens[2]);
                long byte4 = Short.parseShort(tokens[3]);

                // Bitshift 8 times for each byte, because the bytes of an IPv4 address are in network byte order
                result =  byte1*256*256*256 + byte2*256*256 + byte3*256 + byte4;
            }
        }

        return result;
    }

    /**
     * Converts the IPv6 address string into a BigInteger.
     *
     * @param ipv6Address the IPv6 address to convert
     * @return the IPv6 address contained in the BigInteger
     */
    public static BigInteger ipv6ToBigInteger(String ipv6Address) {
        try {
            InetAddress a = InetAddress.getByName(ipv6Address);
            return new BigInteger(1, a.getAddress());
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    public static boolean checkIPv6Addr(String ipAddress) {
        boolean isValid = false;
        if (ipAddress != null && !"".equals(ipAddress.trim()) && ipAddress.indexOf(':') >= 0) {
            // e.g: 2345:0425:2CA1:0000:0000:0567:5673:23b5

            String[] tokens = ipAddress.split("\\:"); // escape regular expression
            int groups = 0;

            for (String tok : tokens) {
                if (!"".equals(tok)) {
                    groups++;
                    try {
                        // each group is a hexadecimal value
                        Long val = Long.decode("0x" + tok);
                        isValid = !(val < 0 || val > 65535);
                        if (!isValid) {
                            break;
                        }
                    } catch (NumberFormatException nfe) {
                        isValid = false;
                        break;
                    }
                }
            }
            isValid = isValid && (ipAddress.contains("::") ? groups < 8 : groups == 8);
        }
        return isValid;
    }

    //parses the given string according to the format x.y.z.a-x1.y1.z1.a1 where each element is written in decimal format
    public static IPStartStop parseRange(String inAddress) {
        IPStartStop ipStartStop = new IPStartStop();
        if (CollectionUtils.neitherNullNorEmpty(inAddress)) {
            // Split inAddress into fields at the '-'
            String[] parts = inAddress.split("-");
            ipStartStop.setIpStart(parts[0]);
            ipStartStop.setIpStop(parts.length > 1 ? parts[1] : parts[0]);
        }
        else {
            ipStartStop.setIpStart("");
            ipStartStop.setIpStop("");
        }

        return ipStartStop;
    }
}
