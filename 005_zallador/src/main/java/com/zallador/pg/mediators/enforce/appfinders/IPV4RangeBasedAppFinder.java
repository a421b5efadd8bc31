/*
 * Finds the applications whose configured IPv4 address ranges contain the client's address, using
 * a static index keyed by the bit prefix that both ends of a range share. index turns each valid
 * IPv4 range of an application into that prefix key. identifyIPV4 looks up every prefix of the
 * client address, then tests each candidate range exactly, because one prefix key also covers
 * addresses outside the range. identify(MessageContext, ...) offers the singleton only for clients
 * whose address parses as IPv4, and identify(EvaluationContext) hands the matches to the base
 * class.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

public class IPV4RangeBasedAppFinder extends BaseIPRangeBasedAppFinder implements Mapper<Application>, AppFinderFinder {

    private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(IPV4RangeBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);

    private static final PGLogger iamLogger = LOG_RES_IAM.logger();

    /**
     * Static, so one index of prefix keys to application IDs is shared by every request; this
     * class only reads it.
     */
    private static final KnownApplicationsContainer<Long> knownApplications = new KnownApplicationsContainer<>(ReverseIndexType.ipV4AddressRange);

    /**
     * Created eagerly through the private constructor; identify(MessageContext, ...) returns this
     * same object.
     */
    private static final IPV4RangeBasedAppFinder instance = new IPV4RangeBasedAppFinder();

    private IPV4RangeBasedAppFinder() {
        super(IdentifierType.ipAddressRange);
    }

    /**
     * Gets the singleton instance.
     */
    public static IPV4RangeBasedAppFinder getInstance() {
        return instance;
    }

    @Override
    public void identify(EvaluationContext context) {
        if (iamLogger.isDebugEnabled()) {
            iamLogger.debugString("Executing AppFinder of type " + IdentifierType.ipAddressRange + " IPV4");
        }
        // A null parameter means the policy expression has no IP-range identifier, so no lookup is
        // done and no application is identified here.
        final DefaultParameter parameter = (DefaultParameter) context.getExpression().getParameter(IdentifierType.ipAddressRange, DefaultParameter.class);
        if (parameter == null) {
            return;
        }
        String clientIP = InetAddrUtil.getRemoteAddress(context.getMessageContext());
        // identify(MessageContext, ...) offers this finder only when this conversion did not give
        // -1, so the prefix walk normally starts from a real IPv4 value.
        long ipAddress = InetAddrUtil.ipToLong(clientIP);

        List<String> apps =  identifyIPV4(ipAddress);

        // The base class receives both the numeric address and the list of matching application
        // IDs, which may be empty.
        identifyApplication(context, parameter, ipAddress, apps);
    }

    @Override
    public AuthStrategyResponse authenticate(EvaluationContext context) {
        // No credential is checked for an IP range; whatever response is already on the context is
        // passed through unchanged.
        return context.getAuthStrategyResponse();
    }

    public boolean authorize(EvaluationContext context) {
        final DefaultParameter parameter = (DefaultParameter) context.getExpression().getParameter(IdentifierType.ipAddressRange, DefaultParameter.class);
        // Without an IP-range parameter there is nothing to enforce, so authorization passes.
        if (parameter == null) {
            return true;
        }
        if (!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(),context.getIdentifiedApplication())) {
            // Recording this class on the context shows which finder rejected the request.
            context.setFailure(getClass());
            return false;
        }
        return true;
    }

    /**
     * Clears as many low bits of from as the bit length of from XOR to, leaving the prefix both
     * ends share. For 10 to 13 the XOR is 7, three bits, so after three shifts the mask ends in
     * 000 and the key is 8; equal ends give XOR 0 and the key is from itself.
     */
    private long getKey(long from, long to) {
        long xor = from ^ to;
        long bitMask = 0xffffffffffffffffl;
        long key = from;
        while (xor != 0) {
            xor >>= 1;
            bitMask <<= 1;
        }
        return key & bitMask;
    }

    private List<String> identifyIPV4(long ipv4Address) {
       // Kept because the loop below consumes ipv4Address by clearing bits, and the exact range
       // test needs the original.
       long givenIPV4Address = ipv4Address;

        final IApplicationManager appManager =  (IApplicationManager)BeanConfigUtil.getInstance().getBean("applicationManager");
        List<String> apps = new ArrayList<>();
        // The loop ends after key 0 is queried, so an IPv4 value takes at most 33 lookups.
        while (ipv4Address >= 0) {
            // Clearing the lowest set bit each pass yields the address masked to every bit length,
            // so any key getKey made for a range containing the address is probed; for 13 (1101)
            // the keys tried are 13, 12, 8 and 0, which finds the key 8 of range 10 to 13.
            List <String> matchingApps = knownApplications.get(ipv4Address);
            //Clear the lowest set bit for next iteration.
            ipv4Address = ipv4Address == 0 ? -1 : ipv4Address & (ipv4Address - 1);

            // Most prefixes have no entry; a missing key just moves on to the next shorter prefix.
            if(matchingApps == null )
                continue;
            for(String appId :  matchingApps) {
                Application app = appManager.getApplication(appId);
                // A hit only says the prefix matched, so the application's own ranges are reparsed
                // and tested one by one.
                ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.ipAddressRange);

                for (String ipRange : identifier.getAllValues()) {
                    IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);

                    if(ipStartStop == null) {
                        continue;
                    }
                    // Ranges whose start does not parse as IPv4 (ipToLong gives -1) are skipped,
                    // the same filter index applies.
                    if (InetAddrUtil.ipToLong(ipStartStop.getIpStart()) == -1) {
                        continue;
                    }

                    // A shared key is not proof: address 9 also probes key 8 but fails the test
                    // for 10 to 13. An ID is added once per matching range and per key it is found
                    // under, so it can repeat.
                    if(new IPRange(ipStartStop.getIpStart() , ipStartStop.getIpStop()).test(givenIPV4Address)) {
                        apps.add(app.getApplicationID());
                    }
                }
            }
        }
        return apps;
    }

    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
        // Declined unless IP-range identification is requested and the client address parses as
        // IPv4; the IPv6 finder takes exactly the clients declined here for giving -1.
        if (!identifiers.contains(IdentifierType.ipAddressRange)) {
            return Collections.emptyList();
        }
        String clientIP = InetAddrUtil.getRemoteAddress(ctx);
        long ipAddress = InetAddrUtil.ipToLong(clientIP);
        if (ipAddress == -1 ) {
            return Collections.emptyList();
        }
        return Collections.singletonList(instance);
    }

    @Override
    public Collection<String> index(Application app) {
        // A null application or one without an IP-range identifier yields no keys and cannot be
        // found by address.
        if (app == null) {
            return Collections.emptyList();
        }
        ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.ipAddressRange);
        if (identifier == null) {
            return Collections.emptyList();
        }
        final List<IPRange> ranges = new ArrayList<>();
        for (String ipRange : identifier.getAllValues()) {
            final IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);
            // Ranges that fail to parse or do not start with an IPv4 address get no key.
            if (ipStartStop != null && InetAddrUtil.ipToLong(ipStartStop.getIpStart()) != -1) {
                ranges.add(new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop()));
            }
        }
        return ranges.stream()
                .map(range -> {
                    long from = InetAddrUtil.ipToLong(range.getFrom());
                    long to = InetAddrUtil.ipToLong(range.getTo());

                    if (from > to) {
                        return null;
                    }
                    // The key is returned as the decimal string of the masked start address.
                    return String.valueOf(getKey(from, to));
                })
                .filter(key -> key != null)
                .collect(Collectors.toList());
    }
}
