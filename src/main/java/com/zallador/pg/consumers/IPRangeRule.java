package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.InetAddrUtil;

import java.util.Collection;

import org.apache.synapse.MessageContext;

/**
 * Rules to determine if a Message Consumer is identified by an IP address or 
 * a set of IP address ranges.
 */
public class IPRangeRule {
	/**
	 * Gets the name of the consumer associated with this request from the IP Address
	 */
	public String getConsumerFromIP(MessageContext msgCtx, Collection<Consumer> consumers) {
		String clientIP = InetAddrUtil.getRemoteAddress(msgCtx);
		long clientIPlong = InetAddrUtil.ipToLong(clientIP);
		for (Consumer c : consumers) {
			Collection<IPRange> ranges = c.getIPRanges();
			for (IPRange range : ranges) {
				// Both the numeric IPv4 test and the textual IPv6 test run for every range. A
				// match on either returns the first matching consumer.
				boolean isMatch = range.test(clientIPlong);
				boolean isIPv6Match = range.testIPv6(clientIP);
				if (!isMatch && !isIPv6Match)
					continue;
				return c.getName();
			}
		}
		return "";
	}
}
