/*
 * Holds the outcome of one service lookup: directive, service path, resource path, query and
 * fragment options, service key and whether a version was matched. All fields are set once in the
 * constructor, which also tries to build a java.net.URI from the resource, query and fragment. The
 * encoded and decoded getters pass each part through EncodingUtils, and toURL joins them back into
 * a request URL.
 */
package com.zallador.pg.dispatch;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.EncodingUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Result of resolving a service based on the URL (directive, service and
 * resource) passed as input.
 * 
 *
 */
public class ServiceFinderMatch {

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    protected static final ILogger logger = LOG_RES.logger();

    private final String mediatorDirective;

    private final String resourcePath;

    private final String servicePath;

    private final String queryOption;

    private final String fragmentOption;

    private final String serviceKey;

    private final boolean versionIncluded;

    private static final String KEY = "sendClientRequestURI";


    public ServiceFinderMatch(final String directive, final String resourcePath, final String servicePath, final String queryOption, final String fragmentOption, final String serviceKey,
            final boolean versionIncluded) {

        this.mediatorDirective = directive;
        this.servicePath = servicePath;
        this.resourcePath = resourcePath;
        this.queryOption = queryOption;
        this.fragmentOption = fragmentOption;
        this.serviceKey = serviceKey;
        this.versionIncluded = versionIncluded;

        try {
            // The URI object is discarded; only whether its construction fails matters.
            new URI(null, null, resourcePath, queryOption, fragmentOption);
        } catch (URISyntaxException e) {

            // On URISyntaxException, the three parts and the parser message are passed to
            // getPGException for this class.
            LOG_RES.getPGException(ServiceFinderMatch.class, e, "0103.9999", new Object[] { "InValid URI resource - " + resourcePath + ", query - " + queryOption + ", fragment - " + fragmentOption + ". Exception Message - " + e.getMessage() });
        }
    }

    public String toURL(final boolean includeDirective) {

        StringBuilder url = new StringBuilder();

        if (includeDirective) {
            // No slash is added between the directive and the service path. With directive "gql",
            // service path "/svc/v1" and resource path "/items", the result is "/gql/svc/v1"
            // followed by the encoded resource path, query and fragment.
            url.append('/').append(getMediatorDirective()).append(servicePath);
        }

        url.append(getResourcePath(true)).append(getQueryOption(true)).append(getFragmentOption(true));

        return url.toString();
    }

    public String getMediatorDirective() {
        return this.mediatorDirective;
    }

    public String getResourcePath() {
        return this.resourcePath;
    }

    public String getResourcePath(final boolean encoded) {
        return getValue(encoded, this::getResourcePath, EncodingUtils::encodePath, EncodingUtils::decodePath);
    }

    public String getServicePath() {
        return this.servicePath;
    }

    public String getQueryOption() {
        return this.queryOption;
    }

    public String getQueryOption(final boolean encoded) {

        return getValue(encoded, this::getQueryOption, EncodingUtils::encodeQueryString, EncodingUtils::decodeQueryString);
    }

    public String getFragmentOption() {
        return this.fragmentOption;
    }

    public String getFragmentOption(final boolean encoded) {
        return getValue(encoded, this::getFragmentOption, EncodingUtils::encodeFragment, EncodingUtils::decodeFragment);
    }

    public String getServiceKey() {
        return this.serviceKey;
    }

    public boolean isVersionIncluded() {
        return versionIncluded;
    }

    /**
     * Reads the sendClientRequestURI property from the extended configuration on every call. A
     * missing bean or configuration, or any other exception, gives false, as does a null value;
     * otherwise only the text "true" in any case gives true.
     */
    private boolean sendClientRequestURI() {
        IConfigurationManager configManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        try {
            Object sendAsItIs = configManager.getConfiguration("extended").getProperties().get(KEY);

            if (sendAsItIs == null) {
                return false;
            }
            return Boolean.valueOf(sendAsItIs.toString());
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * Parts that CollectionUtils.eitherNullOrEmpty reports come back as an empty string, so toURL
     * drops absent parts. The encoded branch depends on sendClientRequestURI, and the plain branch
     * returns the decoded value.
     */
    private String getValue(final boolean encoded, Supplier<String> rawValue, Function<String, String> encode, Function<String, String> decode) {

        String rawData = rawValue.get();
        if (CollectionUtils.eitherNullOrEmpty(rawData)) {
            return "";
        }

        if (encoded) {
            // unless configured to send the client URI as is, normalize it by decoding and re-encoding
            if (!sendClientRequestURI()) {
                return encode.apply(decode.apply(rawData));
            } else {
                return encode.apply(rawData);
            }

        } else {
            return decode.apply(rawData);
        }
    }
}
