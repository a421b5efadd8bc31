/*
 * Decides whether the caller's remote address lies in the range given by the "from" and "to"
 * properties. The address family is checked on both the range start and the client address, and
 * the result is false when they differ. IPv6 addresses are tested against the range directly, and
 * IPv4 addresses are turned into a long before the range test.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.utils.PGUuidStringGenerator;

import org.apache.synapse.MessageContext;

public class IPCondition extends AbstractCondition {
    public static final String IP_VARIABLE = "ip";
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    public IPCondition() {
        setName(IP_VARIABLE);
    }

    public static final String PROP_FROM = "from";
    public static final String PROP_TO = "to";

    @Override
    public boolean evaluate(MessageContext msgCtx) {
        boolean result = false;
        IPRange range =
                new IPRange(getProps().get(PROP_FROM),
                        getProps().get(PROP_TO));

        // The client address is read afresh for each request.
        String clientIP = InetAddrUtil.getRemoteAddress(msgCtx);

        // A mix of IPv6 and IPv4 addresses never matches.
        boolean isIPv6param = InetAddrUtil.checkIPv6Addr(range.getFrom());
        boolean isIPv6client = InetAddrUtil.checkIPv6Addr(clientIP);
        if (isIPv6param != isIPv6client) { return result; }
        if (isIPv6client) {
            result = range.testIPv6(clientIP);
        } else {
            // The IPv4 text is turned into a number so the range test compares numeric values.
            long clientIPlong = InetAddrUtil.ipToLong(clientIP);
            result = range.test(clientIPlong);
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("0070.0153", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx), range.getFrom(),
                    range.getTo(), clientIP, Boolean.valueOf(result));
        }
        return result;
    }
}
