/*
 * Builds a Synapse fault mediator from XML configuration that holds error messages keyed by
 * content type plus one default message, and at mediation time hands itself to a delegator bean
 * that does the actual error processing. The XML constructor first reads every
 * fault-message-criteria reason into the map. It then picks the default from an isDefault reason,
 * a non-empty top-level reason value, a criterion keyed "default", or a "text" message built from
 * the reason element. Finally the standard FaultMediatorFactory parses the same element so its
 * SOAP fault code, detail, reason, node and role can be copied onto this instance. A static
 * per-thread flag records whether a fault was already handled on the current thread, and
 * collaborators set and reset it through the public accessors.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.mediators.errorprocessing.ErrorMessagesManager;
import com.zallador.pg.mediators.errorprocessing.IErrorProcessingDelegator;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.xml.FaultMediatorFactory;
import org.apache.synapse.mediators.transform.FaultMediator;

/**
 * Holds parsed error configuration and the per-thread processed flag that
 * PGDynamicFaultMediatorHttp reads while processing REST responses.
 */
public class PGDynamicFaultMediatorBase extends FaultMediator {

    /**
     * Bound to the response-processing facility; both the logger below and getMessageText resolve
     * through it.
     */
    final static ILoggingResources LOG_RES = ConfigProvider.getInstance()
	    .getLoggingProvider()
	    .getLoggingResources(PGDynamicFaultMediatorBase.class, ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);

    final static ILogger logger = LOG_RES.logger();

    /**
     * Set to true whenever the config element carries a sendNativeProviderFault attribute,
     * whatever its value, so "configured as false" can be told apart from "not configured".
     */
    private boolean isErrorStepConfigured = false;
    private boolean sendNativeProviderFault = false;

    /**
     * Keyed by each ErrorMessage's content type, so a later criterion with the same content type
     * replaces an earlier one.
     */
    private Map<String, ErrorMessage> errorCriterias;
    private ErrorMessage defaultErrorMessage;
    /**
     * Stored on the message context on every mediate call; it stays empty unless the two-argument
     * constructor supplies a map.
     */
    private Map<String, String> namespaceMap = new HashMap<>();

    /**
     * Static, so one flag per thread is shared by every instance; an unset value reads as false in
     * isFaultProcessed.
     */
    private static ThreadLocal<Boolean> isFaultProcessed = null;

    /**
     * Unqualified attribute names, looked up directly on the mediator configuration element.
     */
    public static final QName SEND_PROVIDER_FAULT_ATTR = new QName("", "sendNativeProviderFault");
    static final QName VERSION_ATTR = new QName("", "version");

    static {
	isFaultProcessed = new ThreadLocal<>();
    }

    /**
     * With no XML, this uses a SOAP 1.2 Receiver fault code, an empty reason, and a "text" default
     * built from an empty-valued reason; if parsing throws, only the stack trace is printed and
     * defaultErrorMessage stays null.
     */
    public PGDynamicFaultMediatorBase() {
	super();
	this.errorCriterias = new HashMap<>();
	ErrorMessagesManager faultManager = (ErrorMessagesManager) ConfigProvider.getInstance().getBeanProvider()
                                                           .getBean("errorMessagesManager");
	try {
	    OMElement	        emptyreasonE = AXIOMUtil.stringToOM("<reason value=\"\"/>");
	    setFaultCodeValue(new QName("http://www.w3.org/2003/05/soap-envelope", "Receiver", "ns2"));
	    super.setFaultReasonValue("");
	    defaultErrorMessage = faultManager.createErrorMessage(emptyreasonE, "text");
	} catch (XMLStreamException e) {
	    e.printStackTrace();
	}

    }

    /**
     * The order of steps matters: criteria are read first so an isDefault reason can win, and the
     * top-level reason is consulted only when no criterion set the default.
     */
    public PGDynamicFaultMediatorBase(OMElement omFaultMediatorConfig) {

	boolean isOldExecutionLogic = false;
	boolean isReasonElementAddedManually = false;
	QName reasonQ = new QName("http://ws.apache.org/ns/synapse","reason");

	ErrorMessagesManager faultManager = (ErrorMessagesManager) ConfigProvider.getInstance().getBeanProvider()
		.getBean("errorMessagesManager");
	this.errorCriterias = new HashMap<>();

	QName faultMessageCriteriaQ = new QName("http://ws.apache.org/ns/synapse","fault-message-criteria");
	QName isDefaultAttr = new QName("", "isDefault");

	@SuppressWarnings("unchecked")
	Iterator<OMElement> faultMessageCriterias = omFaultMediatorConfig.getChildrenWithName(faultMessageCriteriaQ);
	if(faultMessageCriterias != null){

	    while (faultMessageCriterias.hasNext()) {
		OMElement singleFaultCriteria = faultMessageCriterias.next();
		OMElement reason = singleFaultCriteria.getFirstChildWithName(reasonQ);
		// Example of the rewrite below: "Failed: $http-status" becomes "Failed: ${http-status}",
		// while text already written as ${x} is unchanged because the pattern needs a name
		// character right after the dollar sign.
		ErrorMessage errorMessage = faultManager.createErrorMessage(reason);
		// Entity names written as $name are converted to ${name}
		errorMessage.set(
			((String) errorMessage.get()).replaceAll("\\$([a-zA-Z0-9\\-_]+)", "\\${$1}"));

		// The isDefault attribute is read from the nested reason, not from the criteria element;
		// when several are marked, the last one in document order wins.
		OMAttribute defaultAttr = reason.getAttribute(isDefaultAttr);
		if (defaultAttr != null && "true".equalsIgnoreCase(defaultAttr.getAttributeValue())) {
		    this.defaultErrorMessage = errorMessage;
		}
		this.errorCriterias.put(errorMessage.getContentType(), errorMessage);
	    }
	}

	// Looked up directly under the mediator element, separate from the reasons nested inside the
	// criteria.
	OMElement reasonE = omFaultMediatorConfig.getFirstChildWithName(reasonQ);

	// Old execution logic: the configured reason is used as the default error.
	if (reasonE != null && this.defaultErrorMessage == null) {
	    isOldExecutionLogic = true;
	    String valueAttributeValue = null;
	    OMAttribute valueAttribute = reasonE.getAttribute(RuntimeHttpUtils.VALUE_ATTR);
	    if (valueAttribute != null) {
		valueAttributeValue = valueAttribute.getAttributeValue();
	    }
	    // A missing or empty value attribute leaves the default null, so the "default" criterion
	    // or the fallback further down can supply it.
	    boolean isValueBlankOrEmpty = (valueAttributeValue == null) || CollectionUtils.isEmpty(valueAttributeValue);
	    if (faultManager != null && !isValueBlankOrEmpty) {
		this.defaultErrorMessage = faultManager.createErrorMessage(reasonE, "text");
	    }
	} // No reason element, only fault-message-criteria: add a temporary
	// empty reason element, which is removed again at the end
	else if (reasonE == null) {
	    try {
		// The element takes the config element's namespace, so the reasonQ-based removal loop at
		// the end finds it when the config element is in the Synapse namespace.
		reasonE = AXIOMUtil.stringToOM("<reason value=\"\"/>");
		reasonE.setNamespace(omFaultMediatorConfig.getNamespace());
		omFaultMediatorConfig.addChild(reasonE);
		isReasonElementAddedManually = true;
	    } catch (Exception e) {
		// On failure isReasonElementAddedManually stays false and reasonE stays null.
		logger.error("0030.9999", e.getLocalizedMessage());
	    }
	}

	// The last fallback: a criterion keyed "default", otherwise a "text" message built from
	// whichever reason element is present.
	if (this.defaultErrorMessage == null) {
	    ErrorMessage defaultCreatedErrorMessage = this.errorCriterias.get("default");
	    if(defaultCreatedErrorMessage == null) {
		isOldExecutionLogic = true;
		if(faultManager != null) {
		    defaultCreatedErrorMessage =faultManager.createErrorMessage(reasonE, "text");
		}
	    }
	    this.defaultErrorMessage = defaultCreatedErrorMessage;
	}

	// The factory builds a separate mediator, so each parsed value is copied onto this instance
	// below, and only non-null values overwrite.
	FaultMediatorFactory factory = new FaultMediatorFactory();
	FaultMediator faultMediator = (FaultMediator) factory.createMediator(omFaultMediatorConfig,
		new Properties());

	setSoapVersion(faultMediator.getSoapVersion());
	if (faultMediator.getFaultCodeExpr() != null) {
	    setFaultCodeExpr(faultMediator.getFaultCodeExpr());
	}
	if (faultMediator.getFaultCodeValue() != null) {
	    setFaultCodeValue(faultMediator.getFaultCodeValue());
	}
	if (faultMediator.getFaultDetail() != null) {
	    setFaultDetail(faultMediator.getFaultDetail());
	}
	if (faultMediator.getFaultDetailExpr() != null) {
	    setFaultDetailExpr(faultMediator.getFaultDetailExpr());
	}

	// A null reason becomes "" so the superclass and the blank-fill below never receive null.
	String faultReason = faultMediator.getFaultReasonValue();
	if (faultReason == null) {
	    faultReason = "";
	}
	super.setFaultReasonValue(faultReason);
	// Only in the old logic is a blank default filled in, for example a default built from a
	// reason with an empty value takes the factory's parsed reason string instead.
	if (isOldExecutionLogic && this.defaultErrorMessage != null) {
	    boolean isValueBlankOrEmpty = this.defaultErrorMessage.get() == null || CollectionUtils.isEmpty((String)this.defaultErrorMessage.get());
	    if (isValueBlankOrEmpty) {
		this.defaultErrorMessage.set(faultReason);
	    }
	}

	// Synapse FaultMediator encodes SOAP 1.2 as version 2, and only that version has fault node
	// and role.
	if (2 == getSoapVersion()) {
	    setFaultNode(faultMediator.getFaultNode());
	    setFaultRole(faultMediator.getFaultRole());
	}

	String attrVal = omFaultMediatorConfig.getAttributeValue(SEND_PROVIDER_FAULT_ATTR);
	if (attrVal != null) {
	    this.isErrorStepConfigured = true;
	    this.sendNativeProviderFault = Boolean.parseBoolean(attrVal);
	}
	// Removes the temporary reason so the caller's element returns to its original shape; there
	// was no reason child before, so only the added one is removed.
	if (isReasonElementAddedManually) {
	    @SuppressWarnings("unchecked")
	    Iterator<OMElement> childrenWithName = omFaultMediatorConfig.getChildrenWithName(reasonQ);
	    while (childrenWithName.hasNext()) {
		childrenWithName.next();
		childrenWithName.remove();
	    }
	}
    }

    /**
     * The full XML parse runs first, then the supplied map replaces the default empty one.
     */
    public PGDynamicFaultMediatorBase(OMElement omFaultMediatorConfig, Map<String, String> namespaceMap) {
	this(omFaultMediatorConfig);
	this.namespaceMap = namespaceMap;
    }

    /**
     * The namespace map goes on the context before delegation so the delegator can read it, and
     * the delegator's result becomes this mediator's result.
     */
    @Override
    public boolean mediate(MessageContext synCtx) {
	logger.debugString(() -> "SOAP conditional error processing policy started");
	IErrorProcessingDelegator delegator = (IErrorProcessingDelegator) ConfigProvider.getInstance()
		.getBeanProvider().getBean("errorProcessingDelegator");
	  synCtx.setProperty("TransformationMetadataNameSpace", namespaceMap);
	boolean delegate = delegator.delegate(synCtx, this);
	logger.debugString(() -> "SOAP conditional error processing policy finished");
	return delegate;
    }

    /**
     * Clears the flag only for the calling thread; other threads keep their own values.
     */
    public void resetForNextThread() {
	isFaultProcessed.set(Boolean.FALSE);
    }

    public boolean sendNativeProviderFault() {
	return this.sendNativeProviderFault;
    }

    /**
     * A never-set flag (null) counts as not processed.
     */
    public boolean isFaultProcessed() {
	return Boolean.TRUE.equals(isFaultProcessed.get());
    }

    public boolean isErrorStepConfigured() {
	return isErrorStepConfigured;
    }

    public void isFaultProcessed(boolean flag) {
	isFaultProcessed.set(flag);
    }

    @Override
    public void setFaultReasonValue(final String faultReasonValue) {
	super.setFaultReasonValue(faultReasonValue);
    }

    /**
     * Returns the field itself rather than a copy, so changes made through it affect later
     * lookups.
     */
    public Map<String, ErrorMessage> getErrorCriterias() {
	return this.errorCriterias;
    }

    public void setErrorCriterias(Map<String, ErrorMessage> errorCriterias) {
	this.errorCriterias = errorCriterias;
    }

    public ErrorMessage getDefaultErrorMessage() {
	return this.defaultErrorMessage;
    }

    public void setDefaultErrorMessage(ErrorMessage defaultErrorMessage) {
	this.defaultErrorMessage = defaultErrorMessage;
    }

    /**
     * Resolves a localized message id through the response-processing logging resources.
     */
    static String getMessageText(String id) {
	    String msg = LOG_RES.getLocalizedMessage(id);
	    return msg;
    }
}
