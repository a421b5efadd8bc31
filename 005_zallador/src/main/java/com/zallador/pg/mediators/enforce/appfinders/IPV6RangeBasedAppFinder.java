/*
 * Finds the applications whose configured IPv6 ranges contain the client's address, doing the IPv4
 * finder's prefix lookup with BigInteger arithmetic. index keys each IPv6 range by the bit prefix
 * its ends share; identifyIPV6 probes every prefix of the client address in the static container
 * and then tests each candidate range exactly. A client or range start counts as IPv6 whenever
 * ipToLong returns -1 for it, so this finder and the IPv4 one divide clients and ranges between
 * them with no overlap.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.IPStartStop;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

public class IPV6RangeBasedAppFinder extends BaseIPRangeBasedAppFinder implements Mapper<Application>, AppFinderFinder {


    private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(IPV6RangeBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);

    private static final PGLogger iamLogger = LOG_RES_IAM.logger();


    /**
     * Static and shared by all requests; its reverse index type keeps it apart from the IPv4
     * container.
     */
    private static final KnownApplicationsContainer<BigInteger> knownApplications = new KnownApplicationsContainer<>(ReverseIndexType.ipV6AddressRange);

    private static final IPV6RangeBasedAppFinder instance = new IPV6RangeBasedAppFinder();

    private IPV6RangeBasedAppFinder() {
        super(IdentifierType.ipAddressRange);
    }

    /**
     * Gets the singleton instance.
     */
    public static IPV6RangeBasedAppFinder getInstance() {
        return instance;
    }

    @Override
    public void identify(EvaluationContext context) {
        if (iamLogger.isDebugEnabled()) {
            iamLogger.debugString("Executing AppFinder of type " + IdentifierType.ipAddressRange + " IPV6");
        }
        final DefaultParameter parameter = (DefaultParameter) context.getExpression().getParameter(IdentifierType.ipAddressRange, DefaultParameter.class);
        // No IP-range parameter in the expression means nothing is looked up.
        if (parameter == null) {
            return;
        }
        String clientIP = InetAddrUtil.getRemoteAddress(context.getMessageContext());
        // If this conversion gives null, the loop condition in identifyIPV6 skips every lookup and
        // the list comes back empty.
        BigInteger ipAddress = InetAddrUtil.ipv6ToBigInteger(clientIP);

        List<String> apps =  identifyIPV6(ipAddress);

        identifyApplication(context, parameter, ipAddress, apps);
    }

    @Override
    public AuthStrategyResponse authenticate(EvaluationContext context) {
        // No credential is checked here; the response already on the context is passed through.
        return context.getAuthStrategyResponse();
    }

    public boolean authorize(EvaluationContext context) {
        final DefaultParameter parameter = (DefaultParameter) context.getExpression().getParameter(IdentifierType.ipAddressRange, DefaultParameter.class);
        if (parameter == null) {
            // Nothing to enforce without the parameter, so authorization passes.
            return true;
        }
        if (!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(),context.getIdentifiedApplication())) {
            // The failing finder's class is recorded on the context.
            context.setFailure(getClass());
            return false;
        }
        return true;
    }

    /**
     * A BigInteger of -1 is all ones in two's complement and shiftLeft brings zeros in at the
     * bottom, so the mask clears as many low bits as from XOR to has. For 0x100 to 0x1FF the XOR
     * 0xFF takes eight shifts and the key is 0x100.
     */
    private BigInteger getKey(BigInteger from, BigInteger to) {
        BigInteger xor = from.xor(to);
        BigInteger bitMask = new BigInteger("-1");
        BigInteger key = from;
        while (!xor.equals(BigInteger.ZERO)) {
            xor = xor.shiftRight(1);
            bitMask = bitMask.shiftLeft(1);
        }
        return key.and(bitMask);
    }

    private List<String> identifyIPV6(BigInteger ipv6Address) {
        // Kept for testIPv6, since the loop variable is consumed by the bit clearing.
        BigInteger givenIpv6Address = ipv6Address;

        final IApplicationManager appManager =  (IApplicationManager)BeanConfigUtil.getInstance().getBean("applicationManager");
        List<String> apps = new ArrayList<>();
        // Each pass clears the lowest set bit, visiting every prefix of the address. The loop
        // stops after zero, so a 128-bit value takes at most 129 lookups.
        while (ipv6Address != null && ipv6Address.signum() >= 0) {
            // For 0x1A0 the probes are 0x1A0, 0x180, 0x100 and 0; any low-bit masking of the
            // address equals one of these, so a range key such as 0x100 is reached.
            List <String> matchingApps = knownApplications.get(ipv6Address);
            //Clear the lowest set bit for next iteration; zero is the last key visited.
            ipv6Address = ipv6Address.signum() == 0 ? null : ipv6Address.and(ipv6Address.subtract(BigInteger.ONE));

            // A prefix with no entry is skipped and the next shorter one is tried.
            if(matchingApps == null )
                continue;
            for(String appId :  matchingApps) {
                Application app = appManager.getApplication(appId);
                // A key hit is only a candidate; the application's ranges are reparsed and tested.
                ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.ipAddressRange);

                for (String ipRange : identifier.getAllValues()) {
                    IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);

                    if(ipStartStop == null) {
                        continue;
                    }
                    // The inverse of the IPv4 filter: ranges whose start parses as IPv4 are
                    // skipped, so only IPv6 ranges are tested.
                    if (InetAddrUtil.ipToLong(ipStartStop.getIpStart()) != -1) {
                        continue;
                    }

                    // Exact test against the original address; an ID is added once per matching
                    // range, so it can appear more than once.
                    if(new IPRange(ipStartStop.getIpStart() , ipStartStop.getIpStop()).testIPv6(givenIpv6Address)) {
                        apps.add(app.getApplicationID());
                    }
                }
            }
        }
        return apps;
    }

    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
        if (!identifiers.contains(IdentifierType.ipAddressRange)) {
            return Collections.emptyList();
        }
        String clientIP = InetAddrUtil.getRemoteAddress(ctx);
        long ipAddress = InetAddrUtil.ipToLong(clientIP);
        // Offered only when ipToLong fails on the client address, the case the IPv4 finder
        // declines.
        if (ipAddress == -1 ) {
            return Collections.singletonList(getInstance());
        }
        return Collections.emptyList();
    }

    @Override
    public Collection<String> index(Application app) {
        if (app == null) {
            // A null application or one without an IP-range identifier gets no keys.
            return Collections.emptyList();
        }
        ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.ipAddressRange);
        if (identifier == null) {
            return Collections.emptyList();
        }
        final List<IPRange> ranges = new ArrayList<>();
        for (String ipRange : identifier.getAllValues()) {
            final IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);
            if (ipStartStop == null) {
                continue;
            }
            // Only ranges whose start is not IPv4 are keyed, the same split the lookup makes.
            if (InetAddrUtil.ipToLong(ipStartStop.getIpStart()) == -1) {
                ranges.add(new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop()));
            }
        }
        return ranges.stream()
                .map(range -> {
                    BigInteger from = InetAddrUtil.ipv6ToBigInteger(range.getFrom());
                    BigInteger to = InetAddrUtil.ipv6ToBigInteger(range.getTo());

                    // A range whose start is above its end maps to null and is filtered out.
                    if (from.compareTo(to) > 0) {
                        return null;
                    }
                    // Returned as the decimal string of the BigInteger key.
                    return getKey(from, to).toString();
                })
                .filter(key -> key != null)
                .collect(Collectors.toList());
    }
}
