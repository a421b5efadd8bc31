/*
 * Applies a configured XSLT stylesheet to gateway messages, delegating the transformation to a
 * DefaultXSLTMediator that init prepares with the entry for the stylesheet key. mediate chooses
 * the path: REST contexts are transformed at once, REST-to-SOAP requests are queued as a
 * LazyXSLTMediator to run later, and other messages are transformed inline, with failures passed
 * to handleException. Features go both to a local list and to the default mediator. Properties are
 * kept here and passed on every transformation.
 */
package com.zallador.pg.mediators.xslt;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.RequestResponseProcessingMediator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.BaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.MediatorProperty;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST})
public class XSLTMediator extends RequestResponseProcessingMediator {
	private static final String STR_END_XSLT_MEDIATOR = " End : XSLT mediator";
	private static final String STR_START_XSLT_MEDIATOR = " Start : XSLT mediator";
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
			XSLTMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	private static ILogger logger = LOG_RES.logger();
	private String xsltKey = null;
	private boolean isAlias = false;
	private String aliasName = null;
	private List<MediatorProperty> explicitFeatures = new ArrayList<MediatorProperty>();
	private List<MediatorProperty> properties = new ArrayList<MediatorProperty>();
	private DefaultXSLTMediator defaultMediator;
	// Per-mediator stylesheet entries, keyed like xsltKey; getEntryForKey prefers them over the
	// gateway configuration.
	private HashMap<String, Object> xsltKeyEntryMap = new HashMap<String, Object>();

	public XSLTMediator(String xsltKey, Boolean isAlias) {
		this.xsltKey = xsltKey;
		this.isAlias = isAlias;
		// For an alias, the key itself serves as the alias name until setAliasName replaces it.
		if (isAlias) {
			aliasName = xsltKey;
		}
		defaultMediator = new DefaultXSLTMediator();
	}

	// Run this after the key, any local entries and the features are in place, because the entry
	// is resolved and handed over at this call.
	public void init() {
		defaultMediator.init(this.getEntryForKey(xsltKey), xsltKey);
	}

	protected Object getEntryForKey(String xsltKey) {
		Object entry = getXsltKeyEntryMap().get(xsltKey);
		// the service's xslt resources are entries of the gateway's configuration
		return entry != null ? entry : PolicyGateway.getPGConfiguration().getEntry(xsltKey);
	}

	public boolean mediate(MessageContext synCtx) {

		boolean traceOn = isTraceOn(synCtx);
		boolean traceOrDebugOn = isTraceOrDebugOn(traceOn);
		String corrId = "";
		// REST contexts are transformed straight away with isRest false, skipping the tracing and
		// exception handling below, so an exception here reaches the caller.
		if (synCtx instanceof RestMessageContext) {
			performXSLT(synCtx, traceOrDebugOn, traceOn, false);
			return true;
		}
		if (logger.isDebugEnabled()) {
			String sname = BaseUtils.getServiceName(synCtx);
			logger.traceString(() -> "Processing XSTL Mediator " + sname);
		}

		org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		String isRest = (String) axisCtx.getProperty("pg:convertToSoap");
		
		boolean isRESTInvoke = "true".equalsIgnoreCase(isRest); 
		// A response being converted back, or an error in progress, is transformed now even for
		// REST-to-SOAP calls.
		boolean isProcessingResponse = axisCtx.getProperty("pg.soapToRest.processingResponse") != null;
		boolean isProcessingError = axisCtx.getProperty("pg.error.execution") != null;
		// REST-to-SOAP requests are transformed later by the lazy mediator processor
		if (isRESTInvoke && (!(isProcessingResponse || isProcessingError))) {
	    	// The lazy wrapper later calls performXSLT with isRest true; queuing it assumes synCtx
	    	// is a GatewayMessageContext.
	    	LazyXSLTMediator xsltMediator = new LazyXSLTMediator(this);
    		((GatewayMessageContext) synCtx).getLazyMediatorProcessor().addMediator(xsltMediator);
			return true;
	    	
		}
		if (traceOrDebugOn) {
			traceOrDebug(traceOn, STR_START_XSLT_MEDIATOR);
			if (traceOn && trace.isTraceEnabled()) {
			    trace.trace("Message : " + synCtx.getEnvelope());
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.traceString("-----XSLT Mediator START---");
		}
		// Any exception here, from payload trace logging or from the transformation, is logged
		// with the key and then passed to handleException.
		try {
			if (logger.isTraceEnabled()) {
				SOAPEnvelope soapEnvelope = synCtx.getEnvelope();
				if (soapEnvelope != null) logger.traceString(() -> "Payload before Transformation " + soapEnvelope);
				else logger.traceString(() -> "Payload before Transformation _NONE_");
			}
			performXSLT(synCtx, traceOrDebugOn, traceOn, isRESTInvoke);
		} catch (Exception e) {
			logger.debug("0103.0007", new Object[] {corrId, xsltKey}, e);
			handleException("Unable to perform XSLT transformation using : " + xsltKey, e, synCtx);
		}
		if (traceOrDebugOn) {
			traceOrDebug(traceOn, STR_END_XSLT_MEDIATOR);
		}
		
		if (logger.isTraceEnabled()) {
			logger.traceString("-----XSLT Mediator END---");
		}
		return true;
	}

	/**
	 * The DOM switch of the transformation: recorded in the default mediator's features.
	 */
	public void setUseDOMSourceAndResults(boolean useDOMSourceAndResults) {
		// Unlike addFeature, nothing is added to explicitFeatures, so getFeatures does not list
		// this switch.
		defaultMediator.addFeature(XSLTFeatures.USE_DOM_SOURCE_AND_RESULTS, useDOMSourceAndResults);
	}

	public void addFeature(String featureName, boolean isFeatureEnable) {
		// The feature is recorded for getFeatures with the value "true" or "false" and also
		// forwarded as a boolean. Adding the same name twice keeps both entries in the list.
		MediatorProperty mp = new MediatorProperty();
		mp.setName(featureName);
		if (isFeatureEnable) {
			mp.setValue("true");
		} else {
			mp.setValue("false");
		}
		explicitFeatures.add(mp);
		defaultMediator.addFeature(featureName, isFeatureEnable);
	}
	
	/**
	 * Runs the XSLT transformation through the default mediator, passing the configured properties.
	 * @param synCtx
	 * @param traceOrDebugOn
	 * @param traceOn
	 * @param isRest
	 */
	public void performXSLT(MessageContext synCtx, boolean traceOrDebugOn, boolean traceOn, boolean isRest) {
		// getProperties is read on every call, so properties added after init still reach the next
		// transformation.
		defaultMediator.performXSLT(synCtx, traceOrDebugOn, traceOn, isRest, getProperties());
	}

	public boolean isAlias() {
		return isAlias;
	}

	public void setAlias(boolean isAlias) {
		this.isAlias = isAlias;
	}

	public String getXSLTKey() {
		return xsltKey;
	}

	public void setXSLTKey(String key) {
		this.xsltKey = key;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	
	public void addProperty(MediatorProperty p) {
		properties.add(p);
	}

	public List<MediatorProperty> getFeatures() {
		return explicitFeatures;
	}
	
	public void addAllProperties(List<MediatorProperty> list) {
		this.properties.addAll(list);
	}
	
	// Returns the live list, so changes made through it affect later transformations.
	public List<MediatorProperty> getProperties() {
		return properties;
	}

	// Returns the live map; entries put here before init take precedence over the gateway
	// configuration for the same key.
	public HashMap<String, Object> getXsltKeyEntryMap() {
		return xsltKeyEntryMap;
	}

	
}
