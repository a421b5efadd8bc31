package com.zallador.pg.pgmen.policy.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * Extension of {@link BasePolicyConfigFactory} that creates the remaining
 * destination config objects from a policy <code>OMElement</code>.
 *
 * <p>A factory instance is tied to a specific service.
 */
public class PolicyConfigFactory extends BasePolicyConfigFactory {

    /** name of &lt;destination&gt;.@level attribute */
    public static final String LOG_LEVEL_ATTR = "level";
    /** name of &lt;emailAddress&gt;.@to attribute */
    public static final String STR_TO = "to";

    /** Constructor
     * @param inServiceName the name of the service associated with this factory instance
     */
    public PolicyConfigFactory(final String inServiceName) {
        super(inServiceName);
    }
     
    /** Constructor
     * @param inServiceName the name of the service associated with this factory
     * @param inServiceId the service id
     */
    public PolicyConfigFactory(final String inServiceName, final String inServiceId) {
        super(inServiceName, inServiceId);
    }
    
    /**
     * Adds exactly one config per call for the listed types. Any other value, including null,
     * fails the whole policy with an exception. Only the SMTP branch reads the policy element.
     */
    protected void createOtherDestinationConfigs(DestinationConfigType destOption,
         List<DestinationConfig> destConfigs, OMElement elem, OMElement elemDest, 
         PayloadType includeRequestOpt, PayloadType includeResponseOpt) {

        //-- JDBC Configuration --
        if (destOption == DestinationConfigType.JDBC) {
            JdbcConfig config = createJdbcConfig(includeRequestOpt, includeResponseOpt);
            destConfigs.add(config);
            
        //-- SMTP Configuration --
        } else if (destOption == DestinationConfigType.SMTP) {
            EmailConfig emailConfig = createEmailConfig(includeRequestOpt, includeResponseOpt, elem, elemDest);
            destConfigs.add(emailConfig);

        //-- APIPortal Configuration --
        } else if (destOption == DestinationConfigType.APIPORTAL) {
            APIPortalConfig config = createAPIPortalConfig(includeRequestOpt, includeResponseOpt);
            destConfigs.add(config);

        //-- Local Log Configuration --
        } else if (destOption == DestinationConfigType.LOCALLOG) {
            LocalLogConfig config = createLocalLogConfig(includeRequestOpt, includeResponseOpt, elemDest);
            destConfigs.add(config);
        
            //-- CentraSite Configuration --
        } else if (destOption == DestinationConfigType.CENTRASITE) {
            CentraSiteConfig config = createCentraSiteConfig(includeRequestOpt, includeResponseOpt);
            destConfigs.add(config);

        //-- SNMP Configuration --
        } else if (destOption == DestinationConfigType.SNMP) {
            SnmpConfig config = createSnmpConfig(includeRequestOpt, includeResponseOpt);
            destConfigs.add(config);
        
       //-- DES Configuration --
        } else if (destOption == DestinationConfigType.DES) {
        	DESConfig config = createDESConfig(includeRequestOpt, includeResponseOpt);
        	destConfigs.add(config);
        	
     //-- Audit Log Configuration --
		} else if (destOption == DestinationConfigType.LOCALAUDIT) {
			AuditLogConfig config = createAuditLogConfig(includeRequestOpt, includeResponseOpt);
			destConfigs.add(config);
			
        //-- Custom Destination Configuration --
        } else if (destOption == DestinationConfigType.CUSTOM) {
        	CustomDestinationConfig config = createCustomDestinationConfig(includeRequestOpt, includeResponseOpt, elemDest);
        	destConfigs.add(config);
   

        //-- Invalid destination removes the policy
        } else {
            // Logs the service name and the offending destination element before throwing, so the
            // log shows which policy was rejected.
            Object[] params = new Object[] { _serviceName, logElementToString(elemDest) };
            LOG_RES.logger().error("0200.0029", params);
            throw new PgMenPolicyCreationException(getBundleName(), "0200.0029", params, CLASS_LOADER);
        }
    }
    
    /** Create a {@link JdbcConfig} based on the input parameters
     * @param inRequestOpt whether to include the request payload
     * @param inResponseOpt whether to include the response payload
     * @return the jdbc config
     */
    private JdbcConfig createJdbcConfig(PayloadType inRequestOpt, PayloadType inResponseOpt) {
        JdbcConfig returnCfg = new JdbcConfig();
        returnCfg.setIncludeRequestPayload(inRequestOpt);
        returnCfg.setIncludeResponsePayload(inResponseOpt);
        return returnCfg;
    }
     
    /** Create a {@link DESConfig} based on the input parameters
     * @param inRequestOpt whether to include the request payload
     * @param inResponseOpt whether to include the response payload
     * @return the des config
     */
    private DESConfig createDESConfig(PayloadType inRequestOpt, PayloadType inResponseOpt) {
        DESConfig desConfig = new DESConfig();
        desConfig.setIncludeRequestPayload(inRequestOpt);
        desConfig.setIncludeResponsePayload(inResponseOpt);
    
        return desConfig;
    }
    
    /** Create a {@link AuditLogConfig} based on the input parameters
     * @param inRequestOpt whether to include the request payload
     * @param inResponseOpt whether to include the response payload
     * @return the AuditLog config
     */
    private AuditLogConfig createAuditLogConfig(PayloadType inRequestOpt, PayloadType inResponseOpt) {
    	AuditLogConfig auditLogConfig = new AuditLogConfig();
    	auditLogConfig.setIncludeRequestPayload(inRequestOpt);
    	auditLogConfig.setIncludeResponsePayload(inResponseOpt);
    	return auditLogConfig;
	}
    
    /** Create a {@link EmailConfig} based on the input parameters
     * @param inRequestOpt whether to include the request payload
     * @param inResponseOpt whether to include the response payload
     * @param policyElem the &lt;policy&gt; OMElement
     * @param destElem the &lt;destination&gt; OMElement
     * @return the email config
     */
    private EmailConfig createEmailConfig(PayloadType inRequestOpt, PayloadType inResponseOpt, 
                                          OMElement policyElem, OMElement destElem) {
        
        EmailConfig emailCfg = new EmailConfig();
        emailCfg.setIncludeRequestPayload(inRequestOpt);
        emailCfg.setIncludeResponsePayload(inResponseOpt);
        List<String> emailAddrList = new ArrayList<String>();
        
        // Builds <emailAddresses>.@to list
        QName emailListQ = new QName(policyElem.getNamespace().getNamespaceURI(), "emailAddresses");
        // The 'to' attribute is matched without a namespace. The emailAddresses element above is
        // matched in the policy element's namespace instead.
        QName toQ = new QName(null, STR_TO);
        // Only the first emailAddresses child is read. Every child element under it counts,
        // whatever its name. Children without 'to' are skipped, and duplicate addresses are kept
        // in document order.
        OMElement emailsElem = destElem.getFirstChildWithName(emailListQ);
        if (emailsElem != null) {
        	Iterator<OMElement> itEmailAddrs = emailsElem.getChildElements();
        	OMElement elemEmailAddr = null;
        	while (itEmailAddrs.hasNext()) {
        		elemEmailAddr = itEmailAddrs.next();
        		String addr = elemEmailAddr.getAttributeValue(toQ);
        		if (addr != null) {
        			emailAddrList.add(addr);
        		}
        	}
        }
        // A missing emailAddresses element and one whose children carry no 'to' attribute both end
        // here. An SMTP destination needs at least one address, so policy creation fails.
        if (emailAddrList.isEmpty()) {
            Object[] params = new Object[] { _serviceName, logElementToString(destElem) };
            LOG_RES.logger().error("0200.0037", params);
            throw new PgMenPolicyCreationException(getBundleName(), "0200.0059", new Object[0], CLASS_LOADER);
        }
        emailCfg.setToEmailAddresses(emailAddrList);
        return emailCfg;
    }
     
    /** Create a {@link APIPortalConfig} based on the input parameters
     * @param inRequestOpt whether to include the request payload
     * @param inResponseOpt whether to include the response payload
     * @return the APIP config
     */
    private APIPortalConfig createAPIPortalConfig(PayloadType inRequestOpt, PayloadType inResponseOpt) {
        APIPortalConfig returnCfg = new APIPortalConfig();
        returnCfg.setIncludeRequestPayload(inRequestOpt);
        returnCfg.setIncludeResponsePayload(inResponseOpt);

        return returnCfg;
    }
     
	/**
	 * Create a {@link CustomDestinationConfig} based on the input parameters
	 * 
	 * @param inRequestOpt
	 *            whether to include the request payload
	 * @param inResponseOpt
	 *            whether to include the response payload
	 * @param destElem
	 *            the destination config element
	 * @return the custom destination config
	 */
    private CustomDestinationConfig createCustomDestinationConfig(PayloadType inRequestOpt, PayloadType inResponseOpt,
			OMElement destElem) {
		CustomDestinationConfig customDestinationConfig = new CustomDestinationConfig();
		customDestinationConfig.setIncludeRequestPayload(inRequestOpt);
		customDestinationConfig.setIncludeResponsePayload(inResponseOpt);
		// The ids attribute must be present. The value is split on commas only: "a,b" gives two
		// ids, "a, b" keeps the space in " b", and trailing empty entries such as in "a,b," are
		// dropped by split.
		String policyActionIds[] = destElem.getAttributeValue(new QName("ids")).split(",");
		customDestinationConfig.setPolicyActionIds(policyActionIds);
		return customDestinationConfig;
	}

    /** Create a {@link LocalLogConfig} based on the input parameters
     * @param inRequestOpt whether to include the request payload
     * @param inResponseOpt whether to include the response payload
     * @param destElem the &lt;destination&gt; OMElement
     * @return the local log config
     */
    private LocalLogConfig createLocalLogConfig(PayloadType inRequestOpt, PayloadType inResponseOpt, 
                                                OMElement destElem) {
        LocalLogConfig returnCfg = new LocalLogConfig();
        returnCfg.setIncludeRequestPayload(inRequestOpt);
        returnCfg.setIncludeResponsePayload(inResponseOpt);

        // Get the Log level
        String logLevel = destElem.getAttributeValue(new QName(LOG_LEVEL_ATTR));
        // Upper-casing lets "debug" match a DEBUG constant if LogLevelType has one. A missing
        // attribute, or text that names no LogLevelType constant, throws instead of falling back
        // to a default.
        LogLevelType logLevelOpt = LogLevelType.valueOf(logLevel.toUpperCase());
        returnCfg.setLogLevel(logLevelOpt);

        return returnCfg;
    }

    /** Create a {@link SnmpConfig} based on the input parameters
     * @param inRequestOpt whether to include the request payload
     * @param inResponseOpt whether to include the response payload
     * @return the snmp config
     */
    private SnmpConfig createSnmpConfig(PayloadType inRequestOpt, PayloadType inResponseOpt) {
        SnmpConfig returnCfg = new SnmpConfig();
        returnCfg.setIncludeRequestPayload(inRequestOpt);
        returnCfg.setIncludeResponsePayload(inResponseOpt);
        return returnCfg;
    }

    /** Create a {@link CentraSiteConfig} based on the input parameters
     * @param inRequestOpt whether to include the request payload
     * @param inResponseOpt whether to include the response payload
     * @return the CENTRASITE config
     */
    private CentraSiteConfig createCentraSiteConfig(PayloadType inRequestOpt, PayloadType inResponseOpt) {
        CentraSiteConfig returnCfg = new CentraSiteConfig();
        returnCfg.setIncludeRequestPayload(inRequestOpt);
        returnCfg.setIncludeResponsePayload(inResponseOpt);
        return returnCfg;
    }


}
