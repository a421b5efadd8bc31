package com.zallador.pg.mediators;

import com.zallador.pg.config.IServiceGlobalConfig;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.mediators.errorprocessing.ErrorMessagesManager;
import com.zallador.pg.mediators.errorprocessing.ErrorProcessingUtils;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.StringUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.synapse.config.xml.FaultMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.mediators.transform.FaultMediator;

/**
 * Defines the base class for custom fault mediators.
 * Adds functionality for retrieval of the "sendNativeProviderFault" attribute of the "fault" step
 * and a thread local flag telling whether the fault has been processed
 */
public abstract class PGDynamicFaultMediatorBase extends FaultMediator
{
	/* unique id generator */
	final static PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	final static PGLoggingResources LOG_RES = new PGLoggingResources (PGDynamicFaultMediatorBase.class, PGLoggingResources.LoggingFacility.MEDIATORS  );
	final static WmJournalLogger logger = LOG_RES.logger();
	
	/* Flag if "fault" step is configured in proxy */
	protected boolean isErrorStepConfigured = false;
	/* Flag to send native provider faults */
	protected boolean sendNativeProviderFault = false;

	protected Map<String, ErrorMessage> errorCriterias;
	protected ErrorMessage defaultErrorMessage;
	// service name for which this fault mediator is defined for
	protected String serviceName = null;
	
	// Flag to indicate whether fault is processed by fault mediator or not
	private static ThreadLocal<Boolean> isFaultProcessed = null;
	
	public static final QName SEND_PROVIDER_FAULT_ATTR = new QName("", "sendNativeProviderFault");
	static final QName VERSION_ATTR = new QName("", "version");
	
	/**
	 * Created once per class load, so every instance and subclass shares one ThreadLocal, and the
	 * processed flag belongs to the thread rather than to a mediator.
	 */
	static
	{
		isFaultProcessed = new ThreadLocal<Boolean>();
	}
	
	/**
	 * Constructor of base class for all custom fault mediators in PG
	 * @param omFaultMediatorConfig the fault mediator OM
	 * @param serviceName name of the service
	 */
	public PGDynamicFaultMediatorBase(OMElement omFaultMediatorConfig, String serviceName)
	{
		// Set when no criteria-based default exists, so the default message falls back to the
		// plain reason text of the step.
		boolean isOldExecutionLogic = false;
		boolean isReasonElementAddedManually = false;
		QName reasonQ = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "reason");

		ErrorMessagesManager faultManager = (ErrorMessagesManager)ConfigUtil.getInstance().getBean ("errorMessagesManager");
		errorCriterias = new HashMap<String, ErrorMessage> ();
		
		QName faultMessageCriteriaQ = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "fault-message-criteria");
		QName isDefaultAttr = new QName("", "isDefault");
		
		// create error criterias
		Iterator<OMElement> faultMessageCriterias = omFaultMediatorConfig.getChildrenWithName(faultMessageCriteriaQ);
		if (faultMessageCriterias != null)
		{
			while (faultMessageCriterias.hasNext()) 
			{
				OMElement singleFaultCriteria = faultMessageCriterias.next();
				
				// Each fault-message-criteria is stored under its content type, so a later
				// criteria with the same content type replaces an earlier one. If several carry
				// isDefault="true", the last one becomes the default.
				OMElement reason = singleFaultCriteria.getFirstChildWithName(reasonQ);
				ErrorMessage errorMessage = faultManager.createErrorMessage(reason); 
				OMAttribute defaultAttr = reason.getAttribute(isDefaultAttr);
				if ((defaultAttr != null) && ("true".equalsIgnoreCase(defaultAttr.getAttributeValue()))) 
				{
					defaultErrorMessage = errorMessage;
				}
				errorCriterias.put(errorMessage.getContentType(), errorMessage);
			}
		}
		
		// A top-level reason with a non-blank value is used only when no criteria is marked
		// default. It then becomes the single "text" message and all criteria are cleared.
		OMElement reasonE = omFaultMediatorConfig.getFirstChildWithName(reasonQ);
        if((reasonE != null) && (defaultErrorMessage == null))
        {
        	isOldExecutionLogic = true;
            String valueAttributeValue = null;
            OMAttribute valueAttribute =
                    reasonE.getAttribute(ErrorProcessingUtils.VALUE_ATTR);
            if(valueAttribute != null)
            {
                valueAttributeValue = valueAttribute.getAttributeValue();
            }
            boolean isValueBlankOrEmpty = (valueAttributeValue == null ||
                                           StringUtils.isBlank(valueAttributeValue));
			if(faultManager != null)
			{
				if(!isValueBlankOrEmpty) 
				{
					defaultErrorMessage = faultManager.createErrorMessage(reasonE, "text");
					errorCriterias.clear();
				}
			}
        } 
        else if (reasonE == null) 
        {
            // need to add reason element to be able to init FaultMediator 
            try 
            {
            	// FaultMediatorFactory needs a reason element to parse the step, so an empty
            	// placeholder is added here and removed again at the end of the constructor. If
            	// adding it fails, the error is only logged.
            	reasonE = AXIOMUtil.stringToOM("<reason value=\"\"/>");
            	reasonE.setNamespace(omFaultMediatorConfig.getNamespace());
                omFaultMediatorConfig.addChild(reasonE);
                isReasonElementAddedManually = true;
            } catch (Exception e) 
            {
            	logger.error("0030.9999", e.getLocalizedMessage());
			}
        }
        
    	// Without an explicit default, a criteria stored under content type "default" is used.
    	// Otherwise a "text" message is built from reasonE, which may be the empty placeholder.
    	if (defaultErrorMessage == null) 
    	{
    		ErrorMessage defaultCreatedErrorMessage = errorCriterias.get("default");
    		if (defaultCreatedErrorMessage == null)
    		{
    			isOldExecutionLogic = true;
    			
    			if (faultManager != null)
                	defaultCreatedErrorMessage = faultManager.createErrorMessage(reasonE, "text");
    		}
    		defaultErrorMessage = defaultCreatedErrorMessage;
		}
        
		// create an instance of the underlying fault mediator
		FaultMediatorFactory factory = new FaultMediatorFactory();
		// The stock factory parses the step, possibly with the placeholder reason, and its
		// settings are then copied onto this instance.
		FaultMediator faultMediator =
			(FaultMediator) factory.createMediator(omFaultMediatorConfig, new Properties());

		// set underlying fault mediators properties into this custom fault mediator
		setSoapVersion(faultMediator.getSoapVersion());
		if (faultMediator.getFaultCodeExpr() != null)
			setFaultCodeExpr(faultMediator.getFaultCodeExpr());
		if (faultMediator.getFaultCodeValue()!= null)
			setFaultCodeValue(faultMediator.getFaultCodeValue());
		if (faultMediator.getFaultDetail() != null)
			setFaultDetail(faultMediator.getFaultDetail());
		if (faultMediator.getFaultDetailExpr() != null)
			setFaultDetailExpr(faultMediator.getFaultDetailExpr());
		String faultReason = faultMediator.getFaultReasonValue();
		// A missing reason is stored as "" so the reason value is never null.
		if (faultReason == null)
			faultReason = "";
		setFaultReasonValue(faultReason);
		
		// In fallback mode a blank default message takes the parsed reason. For example, reason
		// value "Service unavailable" fills an empty default message.
		if (isOldExecutionLogic && (defaultErrorMessage != null))
		{
			boolean isValueBlankOrEmpty = ((defaultErrorMessage.get() == null) || (StringUtils.isBlank((String)defaultErrorMessage.get())));
			if (isValueBlankOrEmpty) 
			{
				defaultErrorMessage.set(faultReason);
			}
		}
		
		if (2 == getSoapVersion())
		// soap 1.2 only
		{
			setFaultNode(faultMediator.getFaultNode());
			setFaultRole(faultMediator.getFaultRole());
		}
		
		// The presence of the attribute marks the step as configured, even when its value is
		// "false". parseBoolean yields true only for "true", ignoring case.
		String attrVal = omFaultMediatorConfig.getAttributeValue(SEND_PROVIDER_FAULT_ATTR);
		if (null != attrVal)
		{
			// fault processing step is configured in process flow
			isErrorStepConfigured = true;
			sendNativeProviderFault = Boolean.parseBoolean(attrVal);
		}
		
		this.serviceName = serviceName;
		// remove reason element if it was added manually ( if it exists at all )
		if (isReasonElementAddedManually)
		{
			// Removes every reason child. The placeholder was added only when none existed, so
			// this leaves the element as it was passed in.
			Iterator<OMElement> childrenWithName = omFaultMediatorConfig.getChildrenWithName(reasonQ);
			while(childrenWithName.hasNext()) 
			{
				childrenWithName.next();
				childrenWithName.remove();
			}
		}
	}	
	
	/**
	 * Call this method once for a thread (basically at the beginning one transaction) to 
	 * reset isFaultProcessed flag to false as the same thread can be used for processing next request, 
	 * this flag gets false while processing next request
	 */
	public void resetForNextThread()
	{
		// Stores false explicitly, so a pooled thread does not carry the flag over from an earlier
		// request.
		isFaultProcessed.set(false);
	}
	
	/**
	 * Check whether fault is processed by fault mediator or not, every new thread has this flag set to false at the beginning
	 * @return <code>true</code> if fault is processed otherwise <code>false</code> is returned
	 */
	public boolean isFaultProcessed()
	{
		// Compares identity with Boolean.TRUE. An unset value (null) reads as false, and autoboxed
		// true from the setter is Boolean.TRUE.
		return (Boolean.TRUE == isFaultProcessed.get());
	}
	
	/**
	 * Set flag whether fault has been processed
	 * @param flag the flag
	 */
	public void isFaultProcessed(boolean flag)
	{
		isFaultProcessed.set(flag);
	}
	
	@Override
	public void setFaultReasonValue(String faultReasonValue) 
	{
		super.setFaultReasonValue(faultReasonValue);
	}
	
	/**
	 * Returns the live map, so changes made by callers affect this mediator.
	 */
	public Map<String, ErrorMessage> getErrorCriterias() {
		return errorCriterias;
	}

	public void setErrorCriterias(Map<String, ErrorMessage> errorCriterias) {
		this.errorCriterias = errorCriterias;
	}
	
	public ErrorMessage getDefaultErrorMessage() {
		return defaultErrorMessage;
	}

	public void setDefaultErrorMessage(ErrorMessage defaultErrorMessage) {
		this.defaultErrorMessage = defaultErrorMessage;
	}
	
	static String getMessageText (String id)
	{
		LocalizedMessage msg = LOG_RES.newMessage(id);
		return msg.getMessage();
	}
	
	public static IServiceGlobalConfig getServiceGlobalCfg() {
		// Looked up from ConfigUtil on every call and not cached.
		IServiceGlobalConfig globalServiceCfg = (IServiceGlobalConfig) ConfigUtil.getInstance().getBean ("serviceFaultConfig");
		return globalServiceCfg;
	}

	/**
	 * @return whether native provider faults are sent, as the "fault" step's attribute sets it
	 */
	public boolean sendNativeProviderFault()
	{
		return this.sendNativeProviderFault;
	}

	/**
	 * @return whether a "fault" step is configured
	 */
	public boolean isErrorStepConfigured()
	{
		return isErrorStepConfigured;
	}
}
