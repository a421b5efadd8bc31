/*
 * Runs the same prefix-keyed range search as the IPv4 finder, but on BigInteger values so that
 * full IPv6 addresses fit. Both finders share the ipAddressRange identifier and split its values
 * by whether a range start converts with ipToLong. This class keeps only the starts that return
 * -1, both when indexing and when confirming candidates. Its finder-selection method mirrors the
 * IPv4 one and chooses this finder only when the client address does not convert to IPv4, so for a
 * given client at most one of the two is picked. One eager instance is used throughout.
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

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

/**
 * <p>
 * {@link IPV6RangeBasedAppFinder} - This class is responsible to search an application which is
 * identifiable by an IPv6 address range in the EvaluationContext. It implements
 * {@link AppFinder} and identifies and authorizes applications whose IP address range
 * identifier matches the client IPv6 address.
 * </p>
 *
 */
public final class IPV6RangeBasedAppFinder
    extends BaseIPRangeBasedAppFinder
    implements Mapper<Application>,
    AppFinderFinder
{

    private static final ILoggingResources LOG_RES_IAM =
        ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(IPV6RangeBasedAppFinder.class,
                ILoggerProvider.LoggingFacility.IAM);

    private static final ILogger iamLogger = LOG_RES_IAM.logger();

    /**
     * Reverse index of type ipV6AddressRange keyed by BigInteger prefixes; a key with no entry
     * yields null, which identifyIPV6 skips.
     */
    private static final KnownApplicationsContainer<BigInteger> knownApplications =
        new KnownApplicationsContainer<>(ReverseIndexType.ipV6AddressRange);

    private static final IPV6RangeBasedAppFinder instance;

    static
    {
        instance = new IPV6RangeBasedAppFinder();
    }

    private IPV6RangeBasedAppFinder()
    {
        super(IdentifierType.ipAddressRange);
    }

    public static IPV6RangeBasedAppFinder getInstance()
    {
        return instance;
    }

    /**
     * <p>
     * This method searches for applications whose IPv6 address range matches the client IP of
     * the {@link EvaluationContext} and exposes the identified application to the context.
     * </p>
     * 
     * @param context {@link EvaluationContext} instance to be identified by this method
     * @return true if no IP address range parameter is configured, otherwise whether the
     *         context is still successful after identification
     */
    @Override
    public boolean identify(EvaluationContext context)
    {
        if (iamLogger.isDebugEnabled())
        {
            iamLogger.debugString(
                () -> "Executing AppFinder of type " + IdentifierType.ipAddressRange + " IPV6");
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
        String clientIP = InetAddrUtil.getRemoteAddress((MessageContext)context.getMessageContext());
        BigInteger ipAddress = InetAddrUtil.ipv6ToBigInteger(clientIP);
        GatewayTracer.instance.get().input("Client IP address", () -> clientIP);
        GatewayTracer.instance.get().input("Client IPv6 address", () -> ipAddress);
        List<String> apps = identifyIPV6(ipAddress);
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
     * The mask starts as -1, which is all ones in two's complement, and each left shift clears one
     * more low bit; the loop runs once for each bit up to the highest one where from and to
     * differ. Example: from 8 to 11 gives xor 3 and two shifts, so the key is 8. A single-address
     * range gives xor 0, so from is returned with no bits cleared.
     */
    private BigInteger getKey(BigInteger from, BigInteger to)
    {
        BigInteger bigIntZero = BigInteger.ZERO;
        // the common prefix of from and to is the key
        BigInteger xor = from.xor(to);
        BigInteger bitMask = new BigInteger("-1");

        BigInteger key = from;

        while (!xor.equals(bigIntZero))
        {
            xor = xor.shiftRight(1);
            bitMask = bitMask.shiftLeft(1);
        }
        return key.and(bitMask);
    }

    private List<String> identifyIPV6(BigInteger ipv6Address)
    {

        BigInteger givenIpv6Address = ipv6Address;
        IApplicationManager appManager = (IApplicationManager)ConfigProvider.getInstance().getBeanProvider()
                .getBean("applicationManager");
        List<String> apps = new ArrayList<>();

        // clear the lowest set bit after each lookup to try ever shorter prefixes
        while (ipv6Address.signum() >= 0)
        {
            List<String> matchingApps = knownApplications.get(ipv6Address);
            // Clearing the lowest set bit yields the address with ever more low bits zeroed,
            // ending at zero. Zero then becomes -1, so the signum check stops the loop after that
            // last probe. An address with n set bits takes n + 1 probes, which for IPv6 can be up
            // to 129.
            ipv6Address = ipv6Address.signum() == 0 ? BigInteger.ONE.negate() : ipv6Address.and(ipv6Address.subtract(BigInteger.ONE));

            if (matchingApps == null)
            {
                continue;
            }
            for (String appId : matchingApps)
            {
                // Candidates only share a prefix with the client, so each of their ranges is
                // tested exactly with testIPv6 against the address kept in givenIpv6Address.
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
                    if (InetAddrUtil.ipToLong(ipStartStop.getIpStart()) != -1)
                    {
                        // filter IP address range that is not ipv6 version
                        continue;
                    }
                    IPRange range = new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop());

                    if (range.testIPv6(givenIpv6Address))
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
        // A -1 from ipToLong is read as not IPv4, and only then is this finder chosen; every IPv4
        // client is left to the IPv4 finder.
        if (!identifiers.contains(IdentifierType.ipAddressRange))
        {
            return Collections.emptyList();
        }
        String clientIP = InetAddrUtil.getRemoteAddress(ctx);
        long ipAddress = InetAddrUtil.ipToLong(clientIP);
        if (ipAddress == -1)
        {
            return Collections.singletonList(getInstance());
        }
        return Collections.emptyList();
    }

    @Override
    public Collection<String> index(Application app)
    {
        if (app == null)
        {
            return Collections.emptyList();
        }
        ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.ipAddressRange);
        if (identifier == null)
        {
            return Collections.emptyList();
        }
        List<IPRange> ranges = new ArrayList<>();
        for (String ipRange : identifier.getAllValues())
        {
            IPStartStop ipStartStop = InetAddrUtil.parseRange(ipRange);
            // Ranges whose start converts to IPv4 are left to the IPv4 finder, and ranges that
            // fail to parse are dropped.
            if (ipStartStop != null && InetAddrUtil.ipToLong(ipStartStop.getIpStart()) == -1)
            {
                ranges.add(new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop()));
            }
        }
        // Each kept range becomes the decimal string of its BigInteger key, and a reversed range
        // maps to null before being filtered out.
        return ranges.stream().map(range -> {
            BigInteger from = InetAddrUtil.ipv6ToBigInteger(range.getFrom());
            BigInteger to = InetAddrUtil.ipv6ToBigInteger(range.getTo());
            // ensure negative ranges are ignored
            if (from.compareTo(to) > 0)
            {
                return null;
            }
            return getKey(from, to).toString();
        }).filter(key -> key != null).collect(Collectors.toList());
    }
}
