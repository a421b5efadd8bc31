/*
 * Finds applications whose configured IPv4 address ranges contain the client address. index turns
 * each valid IPv4 range into a key made of the range's common leading bits with all lower bits
 * zeroed; these keys have the same form as the values identifyIPV4 probes in the static container
 * for every prefix of the client address. Candidates found this way are then checked against their
 * real ranges, since a shared prefix alone does not prove membership. The AppFinderFinder method
 * chooses this finder only for clients whose address converts to IPv4, and one eager instance is
 * used throughout.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.IPStartStop;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

public final class IPV4RangeBasedAppFinder
    extends BaseIPRangeBasedAppFinder
    implements Mapper<Application>,
    AppFinderFinder
{

    private static final ILoggingResources LOG_RES_IAM =
        ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(IPV4RangeBasedAppFinder.class,
                ILoggerProvider.LoggingFacility.IAM);

    private static final ILogger iamLogger = LOG_RES_IAM.logger();

    /**
     * Reverse index of type ipV4AddressRange keyed by prefix values; a key with no entry yields
     * null, which identifyIPV4 skips.
     */
    private static final KnownApplicationsContainer<Long> knownApplications = new KnownApplicationsContainer<>(ReverseIndexType.ipV4AddressRange);

    private static final IPV4RangeBasedAppFinder instance;

    static
    {
        instance = new IPV4RangeBasedAppFinder();
    }

    private IPV4RangeBasedAppFinder()
    {
        super(IdentifierType.ipAddressRange);
    }

    public static IPV4RangeBasedAppFinder getInstance()
    {
        return instance;
    }

    @Override
    public boolean identify(EvaluationContext context)
    {
        if (iamLogger.isDebugEnabled())
        {
            iamLogger.debugString(() -> "Executing AppFinder of type " + IdentifierType.ipAddressRange + " IPV4");
        }

        DefaultParameter parameter = context.getExpression()
            .getParameter(IdentifierType.ipAddressRange,
                DefaultParameter.class);
        // When there is no ipAddressRange parameter, the API does not use this finder, so it
        // passes.
        if (parameter == null)
        {
            return true;
        }
        String clientIP = InetAddrUtil.getRemoteAddress(
            (MessageContext)context.getMessageContext());
        GatewayTracer.instance.get().input("Client IP address", () -> clientIP);
        // A client address that is not IPv4 gives -1, for which identifyIPV4 runs no probe and
        // returns an empty list.
        long ipAddress = InetAddrUtil.ipToLong(clientIP);
        List<String> apps = identifyIPV4(ipAddress);

        // The candidate list goes to the inherited identifyApplication, and the outcome is read
        // back from the context.
        identifyApplication(context, parameter, ipAddress, apps);
        return context.isSuccessful();
    }

    @Override
    public boolean authorize(EvaluationContext context)
    {
        DefaultParameter parameter = context.getExpression()
            .getParameter(IdentifierType.ipAddressRange,
                DefaultParameter.class);
        if (parameter == null)
        {
            return true;
        }
        // A refused authorization sets a plain failure for this class, not an unauthorized one.
        if (!AppFinderUtil.authorizeApplication(context, parameter
            .getIdentifyType(), context.getIdentifiedApplication()))
        {
            context.setFailure(getClass());
            return false;
        }
        return true;
    }

    /**
     * Shifts the XOR of from and to right until it is zero while shifting the mask left, so the
     * mask zeroes every bit from the highest differing one down. Example: from 8 (1000) to 11
     * (1011) gives xor 0011, which needs two shifts, so the mask ends in 00 and the key is 8.
     * Equal bounds give xor 0, so the key is from itself.
     */
    private long getKey(long from, long to)
    {
        // the common prefix of from and to is the key
        long xor = from ^ to;
        long bitMask = 0xFFFFFFFFFFFFFFFFL;

        long key = from;

        while (xor != 0)
        {
            xor >>= 1;
            bitMask <<= 1;
        }
        return key & bitMask;
    }

    private List<String> identifyIPV4(long ipv4Address)
    {
        long givenIPV4Address = ipv4Address;
        IApplicationManager appManager = (IApplicationManager)ConfigProvider.getInstance().getBeanProvider()
                .getBean("applicationManager");
        List<String> apps = new ArrayList<>();

        // clear the lowest set bit after each lookup to try ever shorter prefixes
        while (ipv4Address >= 0)
        {
            List<String> matchingApps = knownApplications.get(ipv4Address);
            // Clearing the lowest set bit walks through every prefix of the address with low bits
            // zeroed: 10 (1010) probes 10, 8, then 0. After 0 the value becomes -1 to end the
            // loop, so an address with n set bits takes n + 1 probes.
            ipv4Address = ipv4Address == 0 ? -1 : ipv4Address & (ipv4Address - 1);

            if (matchingApps == null)
            {
                continue;
            }

            for (String appId : matchingApps)
            {
                // A client 13 (1101) also probes key 8 but lies outside 8..11, so each candidate's
                // ranges are tested exactly against the original address kept in givenIPV4Address.
                Application app = appManager.getApplication(appId);
                // the application must have an IP address range identifier
                ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.ipAddressRange);
                for (String ipRange : identifier.getAllValues())
                {
                    IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);
                    if (ipStartStop == null)
                    {
                        continue;
                    }
                    if (InetAddrUtil.ipToLong(ipStartStop.getIpStart()) == -1)
                    {
                        // filter IP address range that is not ipv4 version
                        continue;
                    }
                    IPRange range = new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop());

                    if (range.test(givenIPV4Address))
                    {
                        apps.add(app.getApplicationID());
                    }
                }
            }
        }
        return apps;
    }

    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers)
    {
        // Chosen only for ipAddressRange and only when the client address converts to IPv4; a -1
        // result is left to the IPv6 finder.
        if (!identifiers.contains(IdentifierType.ipAddressRange))
        {
            return Collections.emptyList();
        }

        String clientIP = InetAddrUtil.getRemoteAddress(ctx);
        long ipAddress = InetAddrUtil.ipToLong(clientIP);
        if (ipAddress == -1)
        {
            return Collections.emptyList();
        }
        return Collections.singletonList(IPV4RangeBasedAppFinder.getInstance());
    }

    @Override
    public Collection<String> index(Application app)
    {
        if (app == null)
        {
            return Collections.emptyList();
        }
        // Applications without an ipAddressRange identifier yield no keys.
        ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.ipAddressRange);
        if (identifier == null)
        {
            return Collections.emptyList();
        }
        List<IPRange> ranges = new ArrayList<>();
        for (String ipRange : identifier.getAllValues())
        {
            IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);
            // ignore invalid or ipv6 ranges
            if (ipStartStop != null && InetAddrUtil.ipToLong(ipStartStop.getIpStart()) != -1)
            {
                ranges.add(new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop()));
            }
        }
        // Each kept range becomes the decimal string of getKey. A range whose start exceeds its
        // end maps to null and is filtered out, so 11..8 gives no key.
        return ranges.stream().map(range -> {
            long from = InetAddrUtil.ipToLong(range.getFrom());
            long to = InetAddrUtil.ipToLong(range.getTo());
            // ensure negative ranges are ignored
            if (from > to)
            {
                return null;
            }
            return String.valueOf(getKey(from, to));
        }).filter(key -> key != null).collect(Collectors.toList());
    }
}
