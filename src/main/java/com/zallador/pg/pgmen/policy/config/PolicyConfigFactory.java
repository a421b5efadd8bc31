/*
 * Turns Axiom XML policy elements for one service into policy info objects. createLogPolicy,
 * createMonitorPolicy and createSlaPolicy each read the required name attribute and build a unique
 * policy name. Each then decides between the old and new schema layout by probing for a marker
 * attribute or child, fills the info through shared private helpers, and wraps it in a
 * ScheduledPolicyInfo. Destination children become DestinationConfig objects, rule children become
 * a PolicyRulesConfig, and the alert element yields both an AlertConfig and a minute-based
 * Schedule. Validation failures are logged under a message key and thrown as
 * PgMenPolicyCreationException, while other failures are wrapped by the public methods. The only
 * state shared across instances is the static counter that supplies policy name suffixes.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class PolicyConfigFactory {
    /**
     * Static, so every factory instance of this loaded class draws suffixes from one sequence;
     * getAndIncrement keeps suffixes distinct even when several threads build policies at the same
     * time.
     */
    protected static AtomicInteger _policyCounter = new AtomicInteger();
    
    /**
     * LOG_RES supplies the logger, and the bundle name and class loader taken from it below are
     * passed to every exception thrown here so the message key can be resolved.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyConfigFactory.class, 
                                                                               PGLoggingResources.LoggingFacility.MEN);
    /**
     * Instance fields, but derived from the static LOG_RES, so every instance holds the same
     * bundle name and loader.
     */
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /**
     * Names read only inside this factory. Element names are looked up in the namespace of the
     * element being parsed, while attribute names are looked up with no namespace.
     */
    protected static final String COLLECTION_ELEMENT = "collection";
    protected static final String EVALUATION_ELEMENT = "evaluation";
    protected static final String REPORTING_ELEMENT = "reporting";
    protected static final String DESTINATIONS_ELEMENT = "destinations";
    protected static final String ALERT_ELEMENT = "alert";
    protected static final String ENFORCEMENT_ELEMENT = "enforcement";
    protected static final String REJECTION_ELEMENT = "rejection";
    protected static final String COLLECTION_KEY_ATTR = "collectionKey";
    protected static final String USE_POOL_ATTR = "usePool";
    protected static final String REJECTION_CODE_ATTR = "code";
    protected static final String SCOPE_ATTR = "scope";
    
    /**
     * Public names of elements and attributes. READING_ELEMENT and OPERATOR_ELEMENT are used as
     * attribute names on each rule element, not as element names.
     */
    public static final String RULES_ELEMENT = "rules";
    public static final String RULE_ELEMENT = "rule";
    public static final String OPERATOR_ELEMENT = "operator";
    public static final String READING_ELEMENT = "reading";      
    public static final String CONSUMERS_ELEMENT = "consumers";      
    public static final String NAME_ELEMENT = "name";    
    public static final String INCLUDE_REQUEST_ATTR = "includeRequest";
    public static final String INCLUDE_RESPONSE_ATTR = "includeResponse";
    public static final String EMAIL_ADDRS_ELEMENT = "emailAddresses";      
    public static final String EMAIL_ADDR_ELEMENT = "emailAddress";   
    public static final String LOG_LEVEL_ATTR = "level";   
    public static final String FREQUENCY_ATTR = "frequency";   
    public static final String INTERVAL_ATTR = "interval";     
    
    /**
     * _serviceName is stamped on every policy and appears in error messages; _serviceDisplayName
     * is optional and getServiceDisplayName falls back to _serviceName while it is null.
     */
    protected String _serviceName = null;
    protected String _serviceDisplayName = null;
    
    protected static final String NAME_ATTR = "name";
    
    /**
     * The display name starts as null, so getServiceDisplayName returns serviceName until
     * setServiceDisplayName is called.
     */
    public PolicyConfigFactory( String serviceName ) {
        _serviceName = serviceName;
    }
    
    /**
     * Maps each child of the destinations element under elem to one or more DestinationConfig
     * objects by upper-casing its local name into a DestinationConfigType, so a child named
     * localLog becomes LOCALLOG. includeRequest and includeResponse are upper-cased into
     * PayloadType the same way and stay null when absent. Returns an empty list when there is no
     * destinations element; callers decide whether that is an error.
     */
    private List<DestinationConfig> createDestinationConfigs( String policyName, OMElement elem ) {
        List<DestinationConfig> destConfigs = new ArrayList<DestinationConfig>();
        // The destinations element must share elem's namespace; a same-named child in another
        // namespace is not found and the list stays empty.
        QName destQ = new QName( elem.getNamespace().getNamespaceURI(), DESTINATIONS_ELEMENT );
        OMElement destsElem = elem.getFirstChildWithName( destQ );
        if( destsElem != null ) {
            Iterator<OMElement> itDests = destsElem.getChildElements();
            OMElement elemDest = null;
            while( itDests.hasNext() ) {
                elemDest = itDests.next();
                String destName = elemDest.getLocalName();
                // A local name with no matching constant makes valueOf throw
                // IllegalArgumentException here, which propagates to the caller, so the final else
                // branch handles only a known constant that has no branch below.
                DestinationConfigType destOption = DestinationConfigType.valueOf( destName.toUpperCase() );
                String includeRequest = elemDest.getAttributeValue( new QName( INCLUDE_REQUEST_ATTR ) );
                PayloadType includeRequestOpt = null;
                if( includeRequest != null ) {
                    includeRequestOpt = PayloadType.valueOf( includeRequest.toUpperCase() );
                }
                String includeResponse = elemDest.getAttributeValue( new QName( INCLUDE_RESPONSE_ATTR ) );
                PayloadType includeResponseOpt = null;
                if( includeResponse != null ) {
                    includeResponseOpt = PayloadType.valueOf( includeResponse.toUpperCase() );
                }
                // SMTP also needs the policy element, because createSmtpConfig looks up
                // emailAddresses in the policy element's namespace.
                if( destOption == DestinationConfigType.SMTP ) {
                    SmtpConfig config = createSmtpConfig( includeRequestOpt, includeResponseOpt, elem, elemDest );
                    destConfigs.add( config );
                }
                else if( destOption == DestinationConfigType.LOCALLOG ) {
                    LocalLogConfig config = createLocalLogConfig( includeRequestOpt, includeResponseOpt, elemDest );
                    config.setIncludeRequest( includeRequestOpt );
                    config.setIncludeResponse( includeResponseOpt );
                    destConfigs.add( config );
                }
                else if( destOption == DestinationConfigType.LOCALAUDIT ) {
                    AuditLogConfig config = createAuditLogConfig( includeRequestOpt, includeResponseOpt );
                    destConfigs.add( config );
                }
                else if( destOption == DestinationConfigType.SNMP ) {
                    SnmpConfig config = createSnmpConfig( includeRequestOpt, includeResponseOpt );
                    destConfigs.add( config );
                }
                else if( destOption == DestinationConfigType.CENTRASITE ) {
                    CentraSiteConfig config = createCentraSiteConfig( includeRequestOpt, includeResponseOpt );
                    destConfigs.add( config );
                }
                else if( destOption == DestinationConfigType.JDBC ) {
                    JdbcConfig config = createJdbcConfig( includeRequestOpt, includeResponseOpt );
                    destConfigs.add( config );
                }
                else if( destOption == DestinationConfigType.EDA ) {
                    // One EDA destination adds two configs, an EDAConfig followed by a JdbcConfig
                    // with the same payload options, so an eda child alone yields a list of size
                    // two.
                    EDAConfig edaConfig = createEDAConfig( includeRequestOpt, includeResponseOpt );
                    destConfigs.add( edaConfig );
                    JdbcConfig jdbcConfig = createJdbcConfig( includeRequestOpt, includeResponseOpt );
                    destConfigs.add( jdbcConfig );
                }
                else if( destOption == DestinationConfigType.SAVER ) {
                    SavingDestinationConfig config = createSavingConfig( includeRequestOpt, includeResponseOpt );
                    destConfigs.add( config );
                }else if ( destOption == DestinationConfigType.ELASTICSEARCH){
                    ESConfig config = createESConfig( includeRequestOpt, includeResponseOpt );
                    destConfigs.add( config );
                }else if( destOption == DestinationConfigType.APIPORTAL ){
                    APIPortalConfig config = createAPIPortalConfig(includeRequestOpt, includeResponseOpt);
                    destConfigs.add( config );
                }
                else {
                    // The service name and the serialized destination go into both the log entry
                    // and the exception under the same key.
                    Object[] params = { _serviceName, logElementToString( elemDest ) };
                    LOG_RES.logger().error( "0200.0029", params );
                    throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0029", params, CLASS_LOADER );
                }
            }
        }
        return destConfigs;
    }
    
    /**
     * Collects the trimmed text of each child of the emailAddresses element under the destination,
     * skipping blank ones; children with text " first " and "   " give a one-item list holding
     * "first". A destination without that element, or with only blank entries, fails with
     * 0200.0037.
     */
    private SmtpConfig createSmtpConfig( PayloadType inRequestOpt, PayloadType inResponseOpt, OMElement policyElem,
                                         OMElement destElem ) {
        SmtpConfig returnCfg = new SmtpConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        List<String> emailAddrList = new ArrayList<String>();
        QName emailListQ = new QName( policyElem.getNamespace().getNamespaceURI(), EMAIL_ADDRS_ELEMENT );
        OMElement emailsElem = destElem.getFirstChildWithName( emailListQ );
        if( emailsElem != null ) {
            Iterator<OMElement> itEmailAddrs = emailsElem.getChildElements();
            OMElement elemEmailAddr = null;
            while( itEmailAddrs.hasNext() ) {
                elemEmailAddr = itEmailAddrs.next();
                String addr = elemEmailAddr.getText().trim();
                if( addr.length() > 0 ) {
                    emailAddrList.add( addr );
                }
            }
        }
        if (emailAddrList.size() == 0 ) {
            Object[] params = {_serviceName, logElementToString( destElem ) };
            LOG_RES.logger().error( "0200.0037", params );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0037", params, CLASS_LOADER );
        }
        returnCfg.setToEmailAddresses( emailAddrList );
        return returnCfg;
    }
    
    /**
     * The level attribute is required: when it is absent getAttributeValue returns null and
     * toUpperCase throws NullPointerException, which the public create methods wrap as 0200.0027.
     * A present value is upper-cased before the LogLevelType lookup.
     */
    private LocalLogConfig createLocalLogConfig( PayloadType inRequestOpt, PayloadType inResponseOpt,
                                                 OMElement destElem ) {
        LocalLogConfig returnCfg = new LocalLogConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        String logLevel = destElem.getAttributeValue( new QName( LOG_LEVEL_ATTR ) );
        LogLevelType logLevelOpt = LogLevelType.valueOf( logLevel.toUpperCase() );
        returnCfg.setLogLevel( logLevelOpt );
        return returnCfg;
    }
    
    /**
     * This builder and the ones below take no element, so only the two payload options are set on
     * the new config.
     */
    private AuditLogConfig createAuditLogConfig( PayloadType inRequestOpt, PayloadType inResponseOpt ) {
        AuditLogConfig returnCfg = new AuditLogConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        return returnCfg;
    }
    
    private SnmpConfig createSnmpConfig( PayloadType inRequestOpt, PayloadType inResponseOpt ) {
        SnmpConfig returnCfg = new SnmpConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        return returnCfg;
    }
    
    private CentraSiteConfig createCentraSiteConfig( PayloadType inRequestOpt, PayloadType inResponseOpt ) {
        CentraSiteConfig returnCfg = new CentraSiteConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        return returnCfg;
    }
    
    private EDAConfig createEDAConfig( PayloadType inRequestOpt, PayloadType inResponseOpt ) {
        EDAConfig returnCfg = new EDAConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        return returnCfg;
    }
    
    private JdbcConfig createJdbcConfig( PayloadType inRequestOpt, PayloadType inResponseOpt ) {
        JdbcConfig returnCfg = new JdbcConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        return returnCfg;
    }
    
    private SavingDestinationConfig createSavingConfig( PayloadType inRequestOpt, PayloadType inResponseOpt ) {
        SavingDestinationConfig returnCfg = new SavingDestinationConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        return returnCfg;
    }
    
    private ESConfig createESConfig( PayloadType inRequestOpt, PayloadType inResponseOpt ) {
        ESConfig returnCfg = new ESConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        return returnCfg;
    }
    
    private APIPortalConfig createAPIPortalConfig( PayloadType inRequestOpt, PayloadType inResponseOpt ) {
        APIPortalConfig returnCfg = new APIPortalConfig();
        returnCfg.setIncludeRequest( inRequestOpt );
        returnCfg.setIncludeResponse( inResponseOpt );
        return returnCfg;
    }
    
    /**
     * Builds a transaction log policy. Unlike the monitor and SLA paths, the result wraps the info
     * without a Schedule.
     */
    public ScheduledPolicyInfo createLogPolicy( OMElement logElem ) throws PgMenPolicyCreationException {
        
        // The guard means the element is serialized only when debug output is enabled.
        if( LOG_RES.logger().isDebugEnabled() ) {
            LOG_RES.logger().debug( "0200.0030", new Object[] { logElementToString( logElem ) } );
        }
        
        ScheduledPolicyInfo returnInfo = null;
        String policyName = null;
        String reportName = null;
        try {
            reportName = logElem.getAttributeValue( new QName( NAME_ATTR ) );
            //Do a sanity check on policy name
            if( reportName == null || reportName.length() == 0 ) {
                Object[] params = { _serviceName, logElementToString( logElem ) };
                LOG_RES.logger().error( "0200.0031", params );
                throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0031", params, CLASS_LOADER );
            }
            // The report name is stored as given, while the policy name gets a counter suffix:
            // report "orders" gives "orders-0", and the next policy built by any factory gets the
            // following number.
            policyName = createPolicyName( reportName );
            
            LogPolicyInfo policyInfo = new LogPolicyInfo( policyName, 
                                                          _serviceName, 
                                                          PolicyType.Transaction );
            policyInfo.setServiceName( _serviceName );
            //NB: this might not be the actual Service display name.
            policyInfo.setServiceDisplayName( getServiceDisplayName() );
            policyInfo.setReportName( reportName );    
            // A frequency attribute directly on the log element marks the old layout; without it
            // the new layout with evaluation and reporting children is expected.
            if( isOldLogPolicySchema( logElem, policyName ) ) {
                populatePolicyFromOldSchema( logElem, policyName, policyInfo );
            } else {
                populatePolicyFromNewSchema( logElem, policyName, policyInfo );
            }
            returnInfo = new ScheduledPolicyInfo( policyInfo );
        }catch( PgMenPolicyCreationException pgE ) {
            LOG_RES.logger().error( "0200.0030", pgE.getLocalizedMessage() );
            throw pgE;
        } catch( Throwable t ) {
            Object[] params = { policyName, t.getMessage(), logElementToString( logElem ) };
            LOG_RES.logger().error( "0200.0027", params, t );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0027", params, t, CLASS_LOADER );
        }
        return returnInfo;
    }

    /**
     * Delegates to extractFrequency, so a frequency value that is not a LogFrequencyType constant
     * already throws IllegalArgumentException during this probe.
     */
    private boolean isOldLogPolicySchema( OMElement inElem, String inPolicyName ) 
                    throws PgMenPolicyCreationException {
        return ( extractFrequency( inElem, inPolicyName ) != null );
        
    }

    /**
     * In the old layout both the frequency and the destinations are read from the root element,
     * and no evaluation or reporting pool flags are set.
     */
    private void populatePolicyFromOldSchema( OMElement inElem, 
                                              String inPolicyName, 
                                              LogPolicyInfo inPolicyInfo  ) 
                    throws PgMenPolicyCreationException {
        LogFrequencyType freqType = extractFrequency( inElem, inPolicyName );
        if( freqType == null ) {
            // ALWAYS is applied when the root element has no frequency attribute.
            inPolicyInfo.setFrequency( LogFrequencyType.ALWAYS );  //Default value 
        } else {
            inPolicyInfo.setFrequency( freqType );  
        }
        populateDestinationInfo( inElem, inPolicyName, inPolicyInfo );
    }
    
    /**
     * Both children are mandatory; a missing evaluation element fails with 0200.0048 before the
     * reporting element is examined.
     */
    private void populatePolicyFromNewSchema( OMElement inElem, 
                                              String inPolicyName, 
                                              LogPolicyInfo inPolicyInfo  ) 
                    throws PgMenPolicyCreationException {
        extractEvaluationDetails( inElem, inPolicyName, inPolicyInfo );
        extractReportingDetails( inElem, inPolicyName, inPolicyInfo );
    }
    
    private void extractEvaluationDetails( OMElement inElem, 
                                           String inPolicyName, 
                                           LogPolicyInfo inPolicyInfo ) {
        OMElement evalElem = extractEvaluationElem( inElem );
        // Without an evaluation child the new-layout log policy cannot be built, so this fails
        // with 0200.0048.
        if( evalElem == null ) {
            Object[] params = { inPolicyName, logElementToString( inElem ) };
            LOG_RES.logger().error( "0200.0048", params );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0048", params, CLASS_LOADER );
        }
        //Retrieve these attributes from the evaluation element
        inPolicyInfo.setEvaluationAsynchronous( extractPoolFlag( evalElem ) );
        // In the new layout the frequency lives on the evaluation element; when it is absent the
        // frequency setter is not called, unlike the old layout, which sets ALWAYS.
        LogFrequencyType freqType = extractFrequency( evalElem, inPolicyName );
        if( freqType != null ) {
            inPolicyInfo.setFrequency( freqType );  
        }
    }
    
    /**
     * Returns null when inElem has no evaluation child in its own namespace.
     */
    private OMElement extractEvaluationElem( OMElement inElem ) {
        QName evalQ = new QName( inElem.getNamespace().getNamespaceURI(), EVALUATION_ELEMENT );
        return inElem.getFirstChildWithName( evalQ );
    }
    
    /**
     * A missing or empty usePool attribute gives true. Otherwise Boolean.parseBoolean returns true
     * only for "true" in any letter case, so "false", "no" or "1" all give false.
     */
    private boolean extractPoolFlag( OMElement inElem ) {
        String flagString = inElem.getAttributeValue( new QName( USE_POOL_ATTR ) );
        return CollectionUtils.neitherNullNorEmpty( flagString ) ? Boolean.parseBoolean( flagString ) : true;
    }

    /**
     * When the frequency attribute is absent this returns null and logs 0200.0035 at debug level.
     * A present value is upper-cased and must match a LogFrequencyType constant, or valueOf throws
     * IllegalArgumentException. The null result also serves as the old-schema probe.
     */
    private LogFrequencyType extractFrequency( OMElement inElem, String inPolicyName ) {
        String frequency = inElem.getAttributeValue( new QName( FREQUENCY_ATTR ) );
        LogFrequencyType returnType = null;
        if( frequency == null ) {
            if( LOG_RES.logger().isDebugEnabled() ) {
                LOG_RES.logger().debug( "0200.0035", new Object[] { inPolicyName, logElementToString( inElem ) } ); 
            }
        } else {
            returnType = LogFrequencyType.valueOf( frequency.toUpperCase() );
        }
        return returnType;
    }
    
    /**
     * Takes PolicyInfo so the log, monitor and SLA new layouts share it. The reporting child is
     * required (0200.0050); its usePool flag sets asynchronous reporting and its destinations
     * child is parsed.
     */
    private void extractReportingDetails( OMElement inElem, 
                                          String inPolicyName, 
                                          PolicyInfo inPolicyInfo ) {
        OMElement reportElem = extractReportingElem( inElem );
        if( reportElem == null ) {
            Object[] params = { inPolicyName, logElementToString( inElem ) };
            LOG_RES.logger().error( "0200.0050", params );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0050", params, CLASS_LOADER );
        }
        //Retrieve these attributes from the reporting element
        inPolicyInfo.setReportingAsynchronous( extractPoolFlag( reportElem ) );
        populateDestinationInfo( reportElem, inPolicyName, inPolicyInfo );
    }
        
    /**
     * inElem is the element holding destinations: the policy root in the old layouts, or the
     * reporting element in the new ones. At least one destination is required (0200.0028), and
     * each config is passed to setDestinationConfig in document order.
     */
    private void populateDestinationInfo( OMElement inElem, 
                                          String inPolicyName, 
                                          PolicyInfo inPolicyInfo) {
        List<DestinationConfig> destConfigs = createDestinationConfigs( inPolicyName, inElem );
        int sz = destConfigs == null ? 0 : destConfigs.size();                    
        //Do a sanity check on destinations
        if( sz == 0 ) {
            Object[] params = { inPolicyName, logElementToString( inElem ) };
            LOG_RES.logger().error( "0200.0028", params );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0028", params, CLASS_LOADER );
        }
        for( DestinationConfig dc : destConfigs) {
            inPolicyInfo.setDestinationConfig( dc );
        }
    }

    private OMElement extractReportingElem( OMElement inElem ) {
        QName reportQ = new QName( inElem.getNamespace().getNamespaceURI(), REPORTING_ELEMENT );
        return inElem.getFirstChildWithName( reportQ );
    }
    
    /**
     * Builds a monitor alert policy with the same name handling as createLogPolicy. The old layout
     * is detected by a rules child, and both layouts return a ScheduledPolicyInfo carrying a
     * Schedule built from the alert interval.
     */
    public ScheduledPolicyInfo createMonitorPolicy( OMElement monElem ) 
                    throws PgMenPolicyCreationException {
        if( LOG_RES.logger().isDebugEnabled() ) {
            LOG_RES.logger().debug( "0200.0030", new Object[] { logElementToString( monElem ) } );
        }
        String policyName = null;
        String reportName = null;
        ScheduledPolicyInfo returnInfo = null;
        try {
            reportName = monElem.getAttributeValue( new QName( NAME_ATTR ) );
            //Do a sanity check on policy name
            if( reportName == null || reportName.length() == 0 ) {
                Object[] params = { _serviceName, logElementToString( monElem ) };
                LOG_RES.logger().error( "0200.0031", params );
                throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0031", params, CLASS_LOADER );
            }
            policyName = createPolicyName( reportName );
            MonitorPolicyInfo policyInfo = new MonitorPolicyInfo( policyName, 
                                                                  _serviceName, 
                                                                  PolicyType.MonitorAlert );
            policyInfo.setServiceName( _serviceName );
            //NB: this might not be the actual Service display name.
            policyInfo.setServiceDisplayName( getServiceDisplayName() );
            policyInfo.setReportName( reportName );
            if( isOldMonitorPolicySchema( monElem, policyName ) ) {
                returnInfo = policyFromOldSchema( monElem, policyName, policyInfo );
            } else {
                returnInfo = policyFromNewSchema( monElem, policyName, policyInfo );
            }
        }catch( PgMenPolicyCreationException pgE ) {
            throw pgE;
        } catch( Throwable t ) {
            Object[] params = { policyName, t.getMessage(), logElementToString( monElem ) };
            LOG_RES.logger().error( "0200.0027", params, t );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0027", params, t, CLASS_LOADER );
        }
        return returnInfo;
    }
    
    /**
     * A rules child directly under the policy element marks the old layout; in the new layout
     * rules sit inside evaluation.
     */
    private boolean isOldMonitorPolicySchema( OMElement inElem, String inPolicyName ) 
                    throws PgMenPolicyCreationException {
        return ( extractRulesElem( inElem ) != null );
    }
    
    private OMElement extractRulesElem( OMElement inElem ) {
        QName evalQ = new QName( inElem.getNamespace().getNamespaceURI(), RULES_ELEMENT );
        return inElem.getFirstChildWithName( evalQ );
    }
    
    /**
     * The old layout reads destinations, rules, enforcement and alert all from the root element.
     * Destinations are checked first, so a policy with none fails with 0200.0028 before its rules
     * are parsed.
     */
    private ScheduledPolicyInfo policyFromOldSchema( OMElement inElem, 
                                                     String inPolicyName, 
                                                     MonitorPolicyInfo inPolicyInfo  ) 
                    throws PgMenPolicyCreationException {
        populateDestinationInfo( inElem, inPolicyName, inPolicyInfo );
        populateRulesInfo( inElem, inPolicyName, inPolicyInfo );
        extractEnforcementDetails( inElem, inPolicyName, inPolicyInfo );
        Schedule sched = populateAlertInfo( inElem, inPolicyName, inPolicyInfo );
        return new ScheduledPolicyInfo( inPolicyInfo, sched );
    }   
    
    /**
     * A missing rules element passes null to createRules, which then returns an empty
     * PolicyRulesConfig instead of failing.
     */
    private void populateRulesInfo( OMElement inElem, 
                                    String inPolicyName, 
                                    ConditionalPolicyInfo inPolicyInfo) 
        throws PgMenPolicyCreationException {
        QName rulesQ = new QName( inElem.getNamespace().getNamespaceURI(), RULES_ELEMENT );
        OMElement rulesElem = inElem.getFirstChildWithName( rulesQ );
        PolicyRulesConfig rulesCfg = createRules( inPolicyName, rulesElem );
        inPolicyInfo.setRules( rulesCfg );
    }
    
    
    /**
     * The alert element is optional here; when it is missing, createAlertConfig returns an
     * AlertConfig with no values read from XML, and its interval still drives the schedule.
     */
    private Schedule populateAlertInfo( OMElement inElem, 
                                        String inPolicyName, 
                                        AlertedPolicyInfo inPolicyInfo ) 
        throws PgMenPolicyCreationException {
        QName alertQ = new QName( inElem.getNamespace().getNamespaceURI(), ALERT_ELEMENT );
        OMElement alertElem = inElem.getFirstChildWithName( alertQ );
        AlertConfig alertCfg = createAlertConfig( inPolicyName, alertElem );
        inPolicyInfo.setAlertConfig( alertCfg );
        //Construct the schedule from the alert interval, in minutes
        Schedule returnSched = new Schedule();
        // The alert interval becomes the schedule frequency in minutes: interval="15" gives a
        // Schedule with frequency 15, unit Minutes and initial delay 0.
        returnSched.setFrequency( alertCfg.getInterval() );
        returnSched.setUnit( TimeUnit.Minutes );
        returnSched.setInitialDelay( 0 );
        return returnSched;
    }
        
    
    /**
     * New monitor layout: the evaluation element (required) yields rules, alert and schedule,
     * enforcement is optional, and reporting is required and supplies the destinations. Because
     * evaluation is read first, a missing evaluation element is reported before reporting
     * problems.
     */
    private ScheduledPolicyInfo policyFromNewSchema( OMElement inElem, 
                                                     String inPolicyName, 
                                                     MonitorPolicyInfo inPolicyInfo  ) 
                    throws PgMenPolicyCreationException {
        Schedule sched = extractEvaluationDetails( inElem, inPolicyName, inPolicyInfo );
        extractEnforcementDetails( inElem, inPolicyName, inPolicyInfo );
        extractReportingDetails( inElem, inPolicyName, inPolicyInfo );
        return new ScheduledPolicyInfo( inPolicyInfo, sched );
    }
        
    /**
     * Enforcement is optional. The rejection code is set only when enforcement, its rejection
     * child and the code attribute all exist; otherwise setRejectionCode is not called.
     */
    private void extractEnforcementDetails( OMElement inElem, 
                                            String inPolicyName, 
                                            ConditionalPolicyInfo inPolicyInfo ) {
        OMElement enforcementElem = extractEnforcementElem( inElem );
        if( enforcementElem != null ) {
            String errorCode = extractRejectionCode( enforcementElem );
            if( errorCode != null ) {
                inPolicyInfo.setRejectionCode( errorCode );
            }
        }
    }
    
    private OMElement extractEnforcementElem( OMElement inElem ) {
        QName collectionQ = new QName( inElem.getNamespace().getNamespaceURI(), ENFORCEMENT_ELEMENT );
        return inElem.getFirstChildWithName( collectionQ );
    }
    
    private String extractRejectionCode( OMElement inElem ) 
                    throws PgMenPolicyCreationException {
        // Returns null when there is no rejection child or it lacks the code attribute.
        OMElement RejectionElem = extractRejectionElem( inElem );
        String returnCode = null;
        if( RejectionElem != null ) {
            returnCode = RejectionElem.getAttributeValue( new QName( REJECTION_CODE_ATTR ) );
        }
        return returnCode;
    }

    private OMElement extractRejectionElem( OMElement inElem ) {
        QName collectionQ = new QName( inElem.getNamespace().getNamespaceURI(), REJECTION_ELEMENT );
        return inElem.getFirstChildWithName( collectionQ );
    }
        
    /**
     * Monitor overload, chosen by the static type MonitorPolicyInfo. The pool flag and scope come
     * from the evaluation element's attributes, the rules and alert from its children, and the
     * returned Schedule comes from that alert.
     */
    private Schedule extractEvaluationDetails( OMElement inElem, 
                                               String inPolicyName, 
                                               MonitorPolicyInfo inPolicyInfo ) {
        OMElement evalElem = extractEvaluationElem( inElem );
        if( evalElem == null ) {
            Object[] params = { inPolicyName, logElementToString( inElem ) };
            LOG_RES.logger().error( "0200.0048", params );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0048", params, CLASS_LOADER );
        }
        populateEvaluationAttrs( evalElem, inPolicyInfo );
        populateRulesInfo( evalElem, inPolicyName, inPolicyInfo );
        return populateAlertInfo( evalElem, inPolicyName, inPolicyInfo );
    }
    
    private void populateEvaluationAttrs( OMElement inElem, MonitorPolicyInfo inPolicyInfo ) {
        inPolicyInfo.setEvaluationAsynchronous( extractPoolFlag( inElem ) );
        inPolicyInfo.setScope( extractScope( inElem ) );
    }

    /**
     * Unlike the other enum lookups, the scope value is not upper-cased, so it must match a
     * PolicyScope constant name exactly. A missing or empty attribute gives PolicyScope.Service.
     */
    private PolicyScope extractScope( OMElement inElem ) {
        String scope = inElem.getAttributeValue( new QName( SCOPE_ATTR ) );
        return CollectionUtils.neitherNullNorEmpty( scope ) ? PolicyScope.valueOf( scope ) : PolicyScope.Service;
    }
    
    /**
     * SLA policies follow the monitor flow but also require at least one consumer name, which both
     * layouts check.
     */
    public ScheduledPolicyInfo createSlaPolicy( OMElement slaElem ) 
                    throws PgMenPolicyCreationException {
        if( LOG_RES.logger().isDebugEnabled() ) {
            LOG_RES.logger().debug( "0200.0030", new Object[] { logElementToString( slaElem ) } );
        }
        String policyName = null;
        String reportName = null;
        ScheduledPolicyInfo returnInfo = null;
        try {
            reportName = slaElem.getAttributeValue( new QName( NAME_ATTR ) );
            //Do a sanity check on policy name
            if( reportName == null || reportName.length() == 0 ) {
                Object[] params = { _serviceName, logElementToString( slaElem ) };
                LOG_RES.logger().error( "0200.0031", params );
                throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0031", params, CLASS_LOADER );
            }
            policyName = createPolicyName( reportName );
            SlaPolicyInfo policyInfo = new SlaPolicyInfo( policyName, 
                                                          _serviceName, 
                                                          PolicyType.SlaAlert );
            policyInfo.setServiceName( _serviceName );
            //NB: this might not be the actual Service display name.
            policyInfo.setServiceDisplayName( getServiceDisplayName() );
            policyInfo.setReportName( reportName );
            // Uses the same rules-child probe as monitor policies, so the two policy kinds share
            // one old/new layout distinction.
            if( isOldSlaPolicySchema( slaElem, policyName ) ) {
                returnInfo = policyFromOldSchema( slaElem, policyName, policyInfo );
            } else {
                returnInfo = policyFromNewSchema( slaElem, policyName, policyInfo );
            }
        }catch( PgMenPolicyCreationException pgE ) {
            throw pgE;
        } catch( Throwable t ) {
            LOG_RES.logger().error( "0200.0027", new Object[] { policyName, t.getMessage(), logElementToString( slaElem ) }, t );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0027", new Object[] { policyName, t.getMessage(), logElementToString( slaElem ) }, t, CLASS_LOADER );
        }
        return returnInfo;
    }
    
    private boolean isOldSlaPolicySchema( OMElement inElem, String inPolicyName ) 
                    throws PgMenPolicyCreationException {
        return ( extractRulesElem( inElem ) != null );
    }
    
    /**
     * The old SLA layout matches the monitor one, with consumers read from the root last, so a
     * missing consumer list is reported only after rules and alert have parsed.
     */
    private ScheduledPolicyInfo policyFromOldSchema( OMElement inElem, 
                                                     String inPolicyName, 
                                                     SlaPolicyInfo inPolicyInfo  ) 
                    throws PgMenPolicyCreationException {
        populateDestinationInfo( inElem, inPolicyName, inPolicyInfo );
        populateRulesInfo( inElem, inPolicyName, inPolicyInfo );
        extractEnforcementDetails( inElem, inPolicyName, inPolicyInfo );
        Schedule sched = populateAlertInfo( inElem, inPolicyName, inPolicyInfo );
        populateConsumersInfo( inElem, inPolicyName, inPolicyInfo );
        return new ScheduledPolicyInfo( inPolicyInfo, sched );
    }        
    
    /**
     * The new SLA layout checks consumers first, so a policy lacking consumers fails with
     * 0200.0032 before its evaluation element is examined.
     */
    private ScheduledPolicyInfo policyFromNewSchema( OMElement inElem, 
                                                     String inPolicyName, 
                                                     SlaPolicyInfo inPolicyInfo  ) 
                    throws PgMenPolicyCreationException {
        populateConsumersInfo( inElem, inPolicyName, inPolicyInfo );
        Schedule sched = extractEvaluationDetails( inElem, inPolicyName, inPolicyInfo );
        extractEnforcementDetails( inElem, inPolicyName, inPolicyInfo );
        extractReportingDetails( inElem, inPolicyName, inPolicyInfo );
        return new ScheduledPolicyInfo( inPolicyInfo, sched );
    }
        
    /**
     * SLA overload, chosen by the static type SlaPolicyInfo; it follows the same steps as the
     * MonitorPolicyInfo version.
     */
    private Schedule extractEvaluationDetails( OMElement inElem, 
                                               String inPolicyName, 
                                               SlaPolicyInfo inPolicyInfo ) {
        OMElement evalElem = extractEvaluationElem( inElem );
        if( evalElem == null ) {
            Object[] params = { inPolicyName, logElementToString( inElem ) };
            LOG_RES.logger().error( "0200.0048", params );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0048", params, CLASS_LOADER );
        }
        populateEvaluationAttrs( evalElem, inPolicyInfo );
        populateRulesInfo( evalElem, inPolicyName, inPolicyInfo );
        return populateAlertInfo( evalElem, inPolicyName, inPolicyInfo );
    }
    
    private void populateEvaluationAttrs( OMElement inElem, SlaPolicyInfo inPolicyInfo ) {
        inPolicyInfo.setEvaluationAsynchronous( extractPoolFlag( inElem ) );
        inPolicyInfo.setScope( extractScope( inElem ) );
    }

    /**
     * Looks for the consumers element in inElem's namespace. A missing element or only blank child
     * texts give an empty list, which fails with 0200.0032; otherwise the list is passed to
     * setConsumers as built.
     */
    private void populateConsumersInfo( OMElement inElem, 
                                        String inPolicyName, 
                                        SlaPolicyInfo inPolicyInfo ) 
                    throws PgMenPolicyCreationException {
        QName consumersQ = new QName( inElem.getNamespace().getNamespaceURI(), CONSUMERS_ELEMENT );
        OMElement consumersElem = inElem.getFirstChildWithName( consumersQ );
        List<String> consumerNames = createConsumerList( consumersElem );
        int sz = consumerNames == null ? 0 : consumerNames.size();                    
        //Do a sanity check on consumers
        if( sz == 0 ) {
            Object[] params = { inPolicyName, logElementToString( inElem ) };
            LOG_RES.logger().error( "0200.0032", params );
            throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0032", params, CLASS_LOADER );
        }
        inPolicyInfo.setConsumers(consumerNames);    
    }
        
    /**
     * Report name "orders" with the counter at 4 returns "orders-4" and leaves the counter at 5.
     */
    private String createPolicyName( String reportName ) {
        return reportName + "-" + _policyCounter.getAndIncrement();
    }
    
    /**
     * The alert message is the trimmed element text; an empty message only logs warning 0200.0033
     * and is stored as empty. The frequency attribute is required (0200.0034) and is upper-cased
     * into AlertFrequencyType. The interval is parsed as a decimal int, so a missing or
     * non-numeric interval throws NumberFormatException, which the public creators wrap as
     * 0200.0027.
     */
    private AlertConfig createAlertConfig( String policyName, OMElement alertElem ) {
        AlertConfig alertCfg = new AlertConfig();
        if( alertElem != null ) {
            String msg = alertElem.getText().trim();
            if( msg == null || msg.length() == 0 ) {
                LOG_RES.logger().warn( "0200.0033", new Object[] { policyName, logElementToString( alertElem ) } );
            }
            alertCfg.setAlertMessage( msg );
            String freq = alertElem.getAttributeValue( new QName( FREQUENCY_ATTR ) );
            if( freq == null ) {
                LOG_RES.logger().warn( "0200.0034", new Object[] { policyName, logElementToString( alertElem ) } );
                throw new PgMenPolicyCreationException( BUNDLE_NAME, "0200.0034", new Object[] { policyName, logElementToString( alertElem ) }, CLASS_LOADER );
            }
            alertCfg.setFrequency( AlertFrequencyType.valueOf( freq.toUpperCase() ) );
            String intervalStr = alertElem.getAttributeValue( new QName( INTERVAL_ATTR ) );
            int interval  = Integer.parseInt( intervalStr );
            alertCfg.setInterval( interval );
        }
        return alertCfg;
    }
    

    /**
     * Keeps trimmed, non-blank child texts in document order; duplicates are kept and a null
     * element gives an empty list.
     */
    private List<String> createConsumerList( OMElement consumersElem ) {
        List<String> consumers = new ArrayList<String>();
        if( consumersElem != null ) {
            Iterator<OMElement> itConsumers = consumersElem.getChildElements();
            OMElement elemConsumer = null;
            while( itConsumers.hasNext() ) {
                elemConsumer = itConsumers.next();
                String name = elemConsumer.getText().trim();
                if( name.length() > 0 ) {
                    consumers.add( name );
                }
            }
        }
        return consumers;
    }
    
    /**
     * Each child of the rules element becomes one rule. The reading and operator attributes are
     * upper-cased into ReadingType and OperatorType, and the trimmed text becomes the value, so
     * text " 500 " is stored as "500". A missing attribute causes a NullPointerException, an
     * unknown name an IllegalArgumentException, and empty text an IllegalStateException; each is
     * rethrown below as PgMenPolicyExpressionException 0200.0036 naming the policy.
     */
    private PolicyRulesConfig createRules( String policyName, 
                                           OMElement rulesElem ) 
                    throws PgMenPolicyExpressionException {
        try {
            PolicyRulesConfig rulesConfig  = new PolicyRulesConfig();
            if( rulesElem != null ) {
                Iterator<OMElement> itRules = rulesElem.getChildElements();
                OMElement elemRule = null;
                while( itRules.hasNext() ) {
                    elemRule = itRules.next();
                    String reading = elemRule.getAttributeValue( new QName( READING_ELEMENT ) );
                    String op = elemRule.getAttributeValue( new QName( OPERATOR_ELEMENT ) );
                    String exprValue = elemRule.getText().trim();
                    PolicyRuleConfig ruleCfg  = new PolicyRuleConfig();
                    ruleCfg.setOperator( OperatorType.valueOf( op.toUpperCase() ) );
                    ruleCfg.setReading( ReadingType.valueOf( reading.toUpperCase() ) );
                    int sz = exprValue == null ? 0 : exprValue.length();
                    if( sz == 0 ) {
                        throw new IllegalStateException( reading + op + exprValue );
                    }
                    ruleCfg.setValue( exprValue );
                    rulesConfig.addRule( ruleCfg );
                }
            }
            return rulesConfig;
        }catch( PgMenException pgE ){
            throw pgE;
        } catch( Throwable t ) {

            // The cause's message comes first in the parameters here, unlike the other keys, which
            // start with the policy or service name.
            LOG_RES.logger().error( "0200.0036", new Object[] { t.getMessage(), policyName, logElementToString( rulesElem ) } ,  t );
            throw new PgMenPolicyExpressionException( BUNDLE_NAME, "0200.0036", new Object[] { t.getMessage(), policyName, logElementToString( rulesElem ) }, t, CLASS_LOADER );
        }
    }
    
    /**
     * Serializes an element for log and exception messages and returns "" for null, so callers can
     * pass an optional element. Each "\n" in the serialized output is replaced by the platform
     * line separator.
     */
    protected static String logElementToString( OMElement om )
	{
    	if( om == null ) {
    		return "";
    	}
    	String eol = System.getProperty("line.separator");
		StringBuilder strOM = new StringBuilder( om.toString() );
		strOM.toString();
		int start = 0;
		int pos = 0;
		String om_eol = "\n";
		// Replace each "\n" with the platform line separator
		while( pos >= 0 ) {
			pos = strOM.indexOf( om_eol, start );
			if( pos >= 0 ) {
				strOM.replace( pos, pos+1, eol );
				// For a two-character separator this moves past the inserted text: "a\nb" with
				// "\r\n" becomes "a\r\nb", pos is 1, and the next search starts at index 3.
				start = pos+2;
			}
		}
		return strOM.toString();
	}

    public void setServiceDisplayName(String _serviceDisplayName) {
        this._serviceDisplayName = _serviceDisplayName;
    }

    /**
     * Returns the service name until a display name is set; every create method reads this once
     * when it builds a policy.
     */
    public String getServiceDisplayName() {
        if( _serviceDisplayName == null ) {
            return _serviceName;
        }
        return _serviceDisplayName;
    }    
}
