/*
 * Copies a list of destination configs onto a policy and stamps each copy with the one request and
 * one response payload type held here. Callers must call setDestConfigs before applyDestConfigs.
 * destroy empties the list, so applyDestConfigs then needs a new setDestConfigs call.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.logging.PGLoggingResources;

import java.util.ArrayList;
import java.util.List;

public class DestinationConfigurator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources( DestinationConfigurator.class, PGLoggingResources.LoggingFacility.MEN ); // Logging resources

    private List<DestinationConfig> destConfigs = null;
    private static final PayloadType DEFAULT_TYPE = PayloadType.NONE;
    private PayloadType requestPayloadType = DEFAULT_TYPE;
    private PayloadType responsePayloadType = DEFAULT_TYPE;

    protected void init() {
    }


    protected void destroy() {
        if( destConfigs != null ){
            destConfigs.clear();
            destConfigs = null;
        }
    }


    public void applyDestConfigs( PolicyInfo inInfo ) {
        for( DestinationConfig nextConfig : destConfigs ){
            // The copy comes from the no-argument constructor, so it keeps only the type that
            // constructor sets; other fields, such as an ObjectDestinationConfig callback, are not
            // carried over.
            DestinationConfig newConfig = clone( nextConfig );

            newConfig.setIncludeRequest( requestPayloadType);
            newConfig.setIncludeResponse( responsePayloadType);
            // The policy keys configs by type, so a JdbcConfig and a JdbcDestinationConfig in one
            // list both map to JDBC, and the later one replaces the earlier.
            inInfo.setDestinationConfig( newConfig );
        }
    }


    // Creates a fresh instance of the same class; falls back to the original on failure
    private DestinationConfig clone( DestinationConfig inConfig ) {
        DestinationConfig returnCfg = null;
        
        try {
            returnCfg = inConfig.getClass().newInstance();
        }
        catch( IllegalAccessException iae ) {
            Object[] params = { inConfig, iae.getClass().getName(), iae.getLocalizedMessage() };

            LOG_RES.logger().warn( "0200.0058", params );
            // With this fallback, the payload setters in applyDestConfigs change the listed config
            // itself rather than a copy.
            returnCfg = inConfig;
        }
        catch( InstantiationException ie ) {
            Object[] params = { inConfig, ie.getClass().getName(), ie.getLocalizedMessage() };

            LOG_RES.logger().warn( "0200.0058", params );
            returnCfg = inConfig;
        }
        
        return returnCfg;
    }
    

    public void setDestConfigs( List<DestinationConfig> inConfigs ) {
        // Keeps its own list, so later changes to the caller's list do not alter it.
        destConfigs = new ArrayList<DestinationConfig>();
        destConfigs.addAll( inConfigs );
    }


    public List<DestinationConfig> getDestConfigs() {
        return destConfigs;
    }


    public PayloadType getRequestPayloadType() {
        return requestPayloadType;
    }


    public void setRequestPayloadType( PayloadType inType ) {
        this.requestPayloadType = inType;
    }


    public PayloadType getResponsePayloadType() {
        return responsePayloadType;
    }


    public void setResponsePayloadType( PayloadType inType ) {
        this.responsePayloadType = inType;
    }
}
