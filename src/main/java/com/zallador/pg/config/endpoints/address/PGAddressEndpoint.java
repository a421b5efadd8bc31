package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.config.endpoints.EndpointUtil;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.Serializable;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.axis2.description.AxisService;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Address endpoint that customizes the HTTP method, timeouts, SSL setup and fault handling before sending.
 *
 * AddressEndpoint represents an Endpoint definition created from a &lt;address uri="..."&gt; configuration.
 */
public class PGAddressEndpoint extends BaseEndpoint {
	private static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.MED_INSEQMSG).logger();
	private static final QName ROUTING_METHOD = new QName(MediatorContextVariableType.ROUTING_METHOD.getName());
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	/**
	 * Every step changes the message context before super.send dispatches it, so they must stay
	 * ahead of that call. WS-Security headers are removed unless passSecurityHeaders is set.
	 */
	@Override
	public void send(MessageContext synCtx) {
		if (!passSecurityHeaders) {
			WSSUtil.removeWSSSecHeader(synCtx);
		}
		updateHttpMethod(synCtx);
		configureReadTimeout(synCtx);
		configureConnectTimeout(synCtx);
		configureSSL(synCtx);
		super.send(synCtx);
	}

	protected void configureSSL(MessageContext synCtx) {
		EndpointUtil.setupSSL(sslCfg, ConsumerUtil.getAxis2Context(synCtx));
	}

	protected void configureConnectTimeout(MessageContext synCtx) {
		// "connection timeout"
		if (connectTimeoutDuration > 0) {
			EndpointUtil.configureConnectTimeout(getDefinition(), synCtx, connectTimeoutDuration);
		}
	}

	protected void configureReadTimeout(MessageContext synCtx) {
		EndpointUtil.configureReadTimeout(getDefinition(), synCtx);
	}

	/**
	 * http method used specified or not. If no method has been specified, will not modify the setting..
	 */
	protected void updateHttpMethod(MessageContext synCtx) {
		if (httpMethod != null) {
			String method = httpMethod.name();
			Axis2MessageContext axsMsgCtxWrppr = (Axis2MessageContext) synCtx;
			org.apache.axis2.context.MessageContext msgCtx = axsMsgCtxWrppr.getAxis2MessageContext();
			if (httpMethod.toString().equalsIgnoreCase("custom")) {
				if (logger.isDebugEnabled()) {
					logger.debug("0110.0031",
							new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), synCtx.getProperty("proxy.name") });
				}

				if (msgCtx != null) {
					Serializable varMethod = ContextVariableManager.inst().getContextVariableValue(ROUTING_METHOD, msgCtx);
					if (varMethod != null && varMethod instanceof String) {
						String userSpecifiedMethod = (String) varMethod;
						if (logger.isDebugEnabled()) {
							logger.debug("0110.0032", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx),
									synCtx.getProperty("proxy.name"), userSpecifiedMethod });
						}

						// valid type..treat as a direct override
						method = userSpecifiedMethod.toUpperCase();
					} else {
						// nope...default to whatever was set in the HTTP request
						// that was set to this job and pass thru the same
						method = (String) msgCtx.getProperty("HTTP_METHOD_OBJECT");
						if (logger.isDebugEnabled()) {
							logger.debug("0110.0033",
									new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), synCtx.getProperty("proxy.name"), method });
						}
					}
				}
			}
			String address = "unknown";
			if (getDefinition() != null) {
				address = getDefinition().getAddress();
			}
			// Without an Axis2 context the method is only logged and never set.
			if (msgCtx != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("0110.0034", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), synCtx.getProperty("proxy.name"),
							method, address });
				}
				msgCtx.setProperty("HTTP_METHOD", method);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("0110.0035", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), synCtx.getProperty("proxy.name"), address });
				}
			}
		}
	}

	@Override
	public void handleFault(MessageContext synCtx, Exception e) {
		String eMsg = PGMediatorFaultHandler.extractFaultMessage(e);
		if (logger.isTraceEnabled()) {
			// Note that we cannot get the config from the synapse env. Hence we will extract the service from the
			// axis2msgctx.
			String serviceName = "_NONE_";
			Axis2MessageContext axsMsgCtxWrppr = (Axis2MessageContext) synCtx;
			org.apache.axis2.context.MessageContext axis2MsgCtx = axsMsgCtxWrppr.getAxis2MessageContext();

			if (axis2MsgCtx != null) {
				// the axisservice can be null in certain flows, so check it before reading its name.
				AxisService as = axis2MsgCtx.getAxisService();
				if (as != null) {
					serviceName = VersioningUtils.getServiceNameWithVersion(as);
				}
			}

			logger.error("0110.0036", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx), serviceName, eMsg, getStackTrace(e) });
		}
		// These properties are set before onFault, so the fault sequence can read them. ERROR_CODE
		// is always 0 here.
		synCtx.setProperty("ERROR_CODE", 0);
		synCtx.setProperty("ERROR_MESSAGE", eMsg);
		synCtx.setProperty("ERROR_DETAIL", getStackTrace(e));
		synCtx.setProperty("ERROR_EXCEPTION", e);

		try {
			onFault(synCtx);
		} catch (SynapseException se) {
			// If onFault throws, the next handler on the fault stack receives that exception. With
			// an empty stack nothing further happens.
			Stack faultStack = synCtx.getFaultStack();
			if (faultStack != null && !faultStack.isEmpty()) {
				((FaultHandler) faultStack.pop()).handleFault(synCtx, se);
			}
		}
	}

	/**
	 * Only an endpoint nested in a parent endpoint reports its faults as suspend faults.
	 */
	@Override
	protected boolean isSuspendFault(MessageContext synCtx) {
		/*
		 * Switch this to true if we wish to ALWAYS retry the exchange from subsequent mediators or faults by having
		 * mark for suspension set to true
		 */
		return getParentEndpoint() != null;
	}

}
