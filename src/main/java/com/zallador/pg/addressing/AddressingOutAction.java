package com.zallador.pg.addressing;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.security.ws.BaseMessageAction;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.handlers.addressing.AddressingOutHandler;
import org.apache.commons.lang.StringUtils;

/**
 * Set outgoing WS-Addressing headers action.
 */
public class AddressingOutAction extends BaseMessageAction {
	/**
	 * Property for specifying the address document <br/>
	 * The type of property is com.wm.data.IData
	 */
	public static final String ADDR_DOC = "addrDoc";
	/**
	 * Property for specifying the {@code To} EPR <br/>
	 * The type of property is String
	 */
	public static final String KEY_TO = "To";
	/**
	 * Property for specifying the {@code Action}<br/>
	 * The type of property is String
	 */
	public static final String KEY_ACTION = "Action";
	/**
	 * Property for specifying the {@code From} EPR <br/>
	 * The type of property is String
	 */
	public static final String KEY_FROM = "From";
	/**
	 * Property for specifying whether we deal with submission version of WS-Addressing or with the recommended version <br/>
	 * Defaults to false. <br/>
	 * The value should be assigned to a boolean type of property
	 */
	public static final String KEY_VER_SUBMISSION = "isVersionSubmission";
	/**
	 * Identifier of WS-Addressing module
	 */
	public static final String ADDR_MODULE = "addressing";
	/**
	 * Name of the WS-Addressing out handler class used by Axis2
	 */
	public static final String ADDR_OUT_CLASS = "org.apache.axis2.handlers.addressing.AddressingOutHandler";

	/**
	 * Set on each call from the address document; processTo and invokeAddressingHandler both read
	 * it, so it must be assigned before either runs.
	 */
	private boolean isVerSubmission = false;
	
	/**
	 * Any Throwable from processing is logged and rethrown as PGException 0050.0397, with the
	 * cause's message appended when there is one.
	 */
	public void process(IData pipeline) {
		try {
			processPipeline(pipeline);
		} catch (Throwable e) {
			String errMsg = e.getMessage();
			if (e.getCause() != null) {
				errMsg += "; caused by: " + e.getCause().getMessage();
			}
			logger.error("0050.0397", errMsg, e);
			throw new PGException(getClass(), "0050.0397", errMsg, e);
		}
	}
	/**
	 * Extract the configuration data and invoke the Axis2 WS-Addressing out handler.
	 */
	@Override
	protected void processPipeline(IData pipeline) throws Exception {
		// A null pipeline or a missing addrDoc entry leaves the message untouched and adds no
		// headers.
		if (pipeline != null) {
			IDataCursor cursor = pipeline.getCursor();
			IData idata = (IData)IDataUtil.get(cursor, ADDR_DOC);
			cursor.destroy();
			if (idata != null) {
				// Runs the base processing on the address document itself, not on the outer
				// pipeline, before any header is set.
				super.processPipeline(idata);
				IDataCursor cur = idata.getCursor();
				try {
					// Read first because the anonymous To address and the WSAddressingVersion property
					// both depend on it.
					isVerSubmission = IDataUtil.getBoolean(cur, KEY_VER_SUBMISSION);
					processTo(cur);
					processAction(cur);
					processFrom(cur);
					invokeAddressingHandler(msgCtx);
				} finally {
					cur.destroy();
				}
			}
		}
	}
	/**
	 * An empty or missing From leaves any existing From on the message context unchanged.
	 */
	private void processFrom(IDataCursor cur) {
		String from = IDataUtil.getString(cur, KEY_FROM);
		if (StringUtils.isNotEmpty(from)) {
			msgCtx.setFrom(new EndpointReference(from));
		}
	}
	/**
	 * An empty or missing Action leaves any existing action unchanged.
	 */
	private void processAction(IDataCursor cur) {
		String action = IDataUtil.getString(cur, KEY_ACTION);
		if (StringUtils.isNotEmpty(action)){
			msgCtx.setWSAAction(action);
		}		
	}
	/**
	 * To is always set: an empty or missing value falls back to the anonymous address of the
	 * chosen WS-Addressing version.
	 */
	private void processTo(IDataCursor cur) {
		String toEpr = IDataUtil.getString(cur, KEY_TO);
		if (StringUtils.isNotEmpty(toEpr)) {
			msgCtx.setTo(new EndpointReference(toEpr));
		} else {
			EndpointReference anonEPR = new EndpointReference();
			if (isVerSubmission) {
				anonEPR.setAddress("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
			} else {
				anonEPR.setAddress("http://www.w3.org/2005/08/addressing/anonymous");
			}
			msgCtx.setTo(anonEPR);
		}			
	}

	private void invokeAddressingHandler(MessageContext msgCtx)
	        throws Exception {        
        // All properties are set before the handler is invoked so this invocation sees them.
        msgCtx.setProperty("disableAddressingForOutMessages", false);
        if (actor != null) {
        	msgCtx.setProperty("wsaddressingRole", actor);
        }
        if (mustUnderstand) {
        	msgCtx.setProperty("addMustUnderstandToAddressingHeaders", true);        	
        }
        msgCtx.setProperty("ReplaceAddressingHeaders", true);
        msgCtx.setProperty("includeOptionalHeaders", true);        
        
        if (isVerSubmission) {
            msgCtx.setProperty("WSAddressingVersion", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        } else {
        	msgCtx.setProperty("WSAddressingVersion", "http://www.w3.org/2005/08/addressing");
        }        

        // The module is engaged on the service only when the message does not already have it.
        if (!msgCtx.isEngaged(ADDR_MODULE)) {
        	engageAddressingModule();
        }
        AddressingOutHandler outHandler = getOutHandler();
        outHandler.invoke(msgCtx);
        
        // Set only after invoke returns, so the marker is absent if the handler throws.
        msgCtx.setProperty("isAddressingHeadersAddedByESB", true);
    }
	private void engageAddressingModule() throws AxisFault {
        AxisConfiguration axisCfg = msgCtx.getConfigurationContext()
        								  .getAxisConfiguration();
        AxisModule module = axisCfg.getModule(ADDR_MODULE);
        msgCtx.getAxisService().engageModule(module);
	}

	/**
	 * Loads a new handler instance through the module's class loader on every call; returns null
	 * when no addressing module is registered.
	 */
	private AddressingOutHandler getOutHandler() throws Exception {  
		AddressingOutHandler handler = null;
        AxisConfiguration axisCfg = msgCtx.getConfigurationContext()
        		.getAxisConfiguration();
        AxisModule module = axisCfg.getModule(ADDR_MODULE);
        if (module != null) {
            ClassLoader moduleCL = module.getModuleClassLoader();
            Class<?> claz = moduleCL.loadClass(ADDR_OUT_CLASS);
            if (claz != null)
                handler = (AddressingOutHandler) claz.newInstance();
        }
        
        return handler;
	}
	
}
