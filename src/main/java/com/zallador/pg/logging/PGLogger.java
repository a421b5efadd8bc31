/*
 * Wraps a WmJournalLogger so that every message carries a context prefix built by
 * mandatoryLogParam: tenant, gateway host, correlation, session and tracer ids, and the active
 * policy and stage. Most methods use addParam to put that prefix first in the parameter array and
 * then call the delegate at the same level. The *String variants log free text under fixed
 * per-subcomponent keys set up in the constructor. Debug and trace paths check the level before
 * building anything, and the LazyDebugString variants call getLogString only after that check.
 */
package com.zallador.pg.logging;

import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper di WmJournalLogger
 * 
 */
public class PGLogger implements ILogger{
    /**
     * Delegate for every call; the constructor dereferences it at once, so it must not be null
     * when passed in.
     */
    private WmJournalLogger _logger;
    
	
	private static final String STR_EMPTY = ""; 
	/**
	 * Markers appended after the policy tag: I---> for inbound request stages, O---> for routing,
	 * <--- for response stages.
	 */
	private static final String REQ_INBOUND = "I--->";
	private static final String REQ_OUTBOUND = "O--->";
	private static final String RESPONSE = "<---";
	
	/**
	 * Built as subcomponentId plus a fixed suffix; traceString, debugString, errorString and
	 * info/warnString log their plain text under these keys.
	 */
	private final String traceKey;
	private final String debugKey;
	private final String exceptionKey;
	private final String infoWarnKey;
	/**
	 * Fallback correlation text, used only when the current thread has no logging context; it is
	 * appended as is, without brackets.
	 */
	private String correlationID;
	
	/**
	 * Maps the loggerState stage key to its direction marker; LMT maps to null, so like an
	 * unmapped key it adds no marker.
	 */
	private static final HashMap<String,String> stageKeyVsLogSymbol = new HashMap<String,String>();
	static {
		stageKeyVsLogSymbol.put("threatProtection", REQ_INBOUND);
		stageKeyVsLogSymbol.put("transport", REQ_INBOUND);
		stageKeyVsLogSymbol.put("IAM", REQ_INBOUND);
		stageKeyVsLogSymbol.put("requestPayloadProcessing", REQ_INBOUND);
		stageKeyVsLogSymbol.put("routing", REQ_OUTBOUND);
		stageKeyVsLogSymbol.put("LMT", null);
		stageKeyVsLogSymbol.put("responseProcessing", RESPONSE);
		stageKeyVsLogSymbol.put("responseFaultProcessing", RESPONSE);
		stageKeyVsLogSymbol.put("urlRewriterProcessing", RESPONSE);
	}
	
	/**
	 * Protected, so instances are normally obtained through PGLoggerFactory.create.
	 */
	protected PGLogger(WmJournalLogger logger){
	    _logger = logger;
		 traceKey=_logger.getSubcomponentId()+".8888";
		 debugKey=_logger.getSubcomponentId()+".8887";
		 exceptionKey=_logger.getSubcomponentId()+".9999";
		 infoWarnKey=_logger.getSubcomponentId()+".8889";
	}
	
		  
/*
 * API LOG4J UNIVERSE
 */
	
	/**
	 * Generico metodo log che scrive con level calcolato dinamicamente.
	 */
	public void log(Level level, String msgKey, Object[] inParams){
	    // The caller chooses the level; the prefix always becomes parameter 0 ahead of inParams.
	    Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.log(level, msgKey, params);
	}


	/**
	 * With no caller parameters, the prefix is the only substitution passed.
	 */
	public void error(String inKey) {
		_logger.error(inKey, mandatoryLogParam());
	}
	
	
	
	// API-GATEWAY EXCLUSIVE LOG4J API
	
	public void errorString(String error) {
		// Goes through error(String, Object[]), so the prefix is parameter 0 and the text is
		// parameter 1 under exceptionKey.
		error(exceptionKey,new Object[]{error});
	}
	
	/**
	 * This method supports LocalizedMessage parameter to be have message logged in display locale.
	 * If the first substitution is empty, it is replaced with the mandatory log param.
	 * @param localizedMessage
	 */

	public void errorString(LocalizedMessage localizedMessage) {
    // Copying the substitutions keeps the caller's array unchanged when slot 0 is overwritten
    // below.
    Object[] msgSubs = localizedMessage.getMessageSubstitutions();
    Object[] newMsgSubs = msgSubs == null ? null : Arrays.copyOf(msgSubs, msgSubs.length);

	  LocalizedMessage msg = new LocalizedMessage(localizedMessage.getMessageKey(),
	      newMsgSubs, localizedMessage.getBundleBaseName(), localizedMessage.getResourceClassLoader());
	  // Unlike the other methods, the prefix is not prepended here: it only fills an empty or null
	  // first substitution, and otherwise the message is logged without it.
	  if(msg.getMessageSubstitutions() != null && msg.getMessageSubstitutions().length>0){
	    // The first substitution is cast to String, so it must be a String or null.
	    if(StringUtils.isEmpty((String) msg.getMessageSubstitutions()[0])){
    	  Object[] messageSubstitutions = msg.getMessageSubstitutions();
    	  messageSubstitutions[0] = mandatoryLogParam();
	    }
	  }
	  _logger.error(msg.getMessageKey(), msg.getMessageSubstitutions());
	}

	public void error(String inKey, Throwable inExcept) {
		_logger.error(inKey, mandatoryLogParam(), inExcept);
	}


	public void error(String inKey, Object[] inParams) {
        Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.error(inKey, params);
	}

	public void error(String inKey, Object[] inParams, Throwable inExcept) {
        Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.error(inKey, params, inExcept);
	}

	public void warn(String inKey) {
		_logger.warn(inKey, mandatoryLogParam());
	}

	// API-GATEWAY EXCLUSIVE LOG4J API
	
	public void warnString(String inMessage) {
        // Shares infoWarnKey with infoString, so warnings and infos of plain text use the same
        // message key.
        Object[] params = addParam(mandatoryLogParam(),  new Object[]{inMessage});
		_logger.warn(infoWarnKey, params);
	}

	public void warn(String inKey, Throwable inExcept) {
		_logger.warn(inKey, mandatoryLogParam(), inExcept);
	}

	public void warn(String inKey, Object... inParams) {
        Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.warn(inKey, params);
	}

	public void warn(String inKey, Object[] inParams, Throwable inExcept) {
        Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.warn(inKey, params, inExcept);
	}

	public void fatal(String inKey) {
		_logger.fatal(inKey, mandatoryLogParam());
	}

	// API-GATEWAY EXCLUSIVE LOG4J API
	
	public void fatalString(String inMessage) {
		// The prefix ends with a space, so the raw message follows it directly without a key
		// lookup.
		_logger.fatalString(mandatoryLogParam()+inMessage);
	}

	public void fatal(String inKey, Throwable inExcept) {
		_logger.fatal(inKey, mandatoryLogParam(), inExcept);
	}

	public void fatal(String inKey, Object[] inParams) {
        Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.fatal(inKey, params);
	}

	public void fatal(String inKey, Object[] inParams, Throwable inExcept) {
        Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.fatal(inKey, params, inExcept);
	}

	public void info(String inKey) {
		_logger.info(inKey, mandatoryLogParam());
	}

	// API-GATEWAY EXCLUSIVE LOG4J API
	
	public void infoString(String msg) {
        Object[] params = addParam(mandatoryLogParam(),  new Object[]{msg});
		_logger.info(infoWarnKey, params);
	}
	
	public void infoString(LazyDebugString inMessage) {
		// getLogString is evaluated only when info is enabled, which keeps building the message
		// off the disabled path.
		if ( isInfoEnabled() ) {
		    infoString(inMessage.getLogString());
		}
	}
	

	/**
	 * This method supports LocalizedMessage parameter to be have message logged in display locale. 
	 * @param localizedMessage
	 */
	public void infoString(LocalizedMessage localizedMessage) {
	  Object[] msgSubs = localizedMessage.getMessageSubstitutions();
	  Object[] newMsgSubs = msgSubs == null ? null : Arrays.copyOf(msgSubs, msgSubs.length);
	  
	  LocalizedMessage msg = new LocalizedMessage(localizedMessage.getMessageKey(),
	      newMsgSubs, localizedMessage.getBundleBaseName(), localizedMessage.getResourceClassLoader());
	  // Same rule as the LocalizedMessage errorString: the prefix replaces only an empty first
	  // substitution.
	  if(msg.getMessageSubstitutions() != null && msg.getMessageSubstitutions().length>0){
  	      if (StringUtils.isEmpty((String) msg.getMessageSubstitutions()[0])) {
  	        Object[] messageSubstitutions = msg.getMessageSubstitutions();
  	        messageSubstitutions[0] = mandatoryLogParam();
  	      }
  	}
	  _logger.info(msg.getMessageKey(), msg.getMessageSubstitutions());
	}


	public void info(String inKey, Throwable inExcept) {
		_logger.info(inKey, mandatoryLogParam(), inExcept);
	}

	public void info(String inKey, Object... inParams) {
        Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.info(inKey, params);
	}

	public void info(String inKey, Object[] inParams, Throwable inExcept) {
        Object[] params = addParam(mandatoryLogParam(), inParams);
		_logger.info(inKey, params, inExcept);
	}

	@Deprecated
	public void debug(String inKey) {
		if (isDebugEnabled()) {
			_logger.debug(inKey, mandatoryLogParam());
		}
	}
	
	public void debugString(LazyDebugString inMessage) {
	    if ( isDebugEnabled() ) {
		    // Resolves to the varargs debug overload, which checks the level again and prepends
		    // the prefix.
		    debug(debugKey, new Object[]{inMessage.getLogString()});
		}
	}

	public void errorString(LazyDebugString inMessage) {
			// There is no level check, so getLogString is always evaluated.
			error(exceptionKey, new Object[]{inMessage.getLogString()});
	}
	
	// API-GATEWAY EXCLUSIVE LOG4J API
	
	public void debugString(String inMessage) {
		// plain text message intended for debugging, logged only if the debug level is activated
		// in the logger of the API-Gateway Package
		debug(debugKey, new Object[]{inMessage});
	}

	@Deprecated
	public void debug(String inKey, Throwable inExcept) {
		if (isDebugEnabled()) {
			_logger.debug(inKey, mandatoryLogParam(), inExcept);
		}
	}

	@Deprecated
	public void debug(String inKey, Object... inParams) {
		if (isDebugEnabled()) {
			Object[] params = addParam(mandatoryLogParam(), inParams);
			_logger.debug(inKey, params);
		}
	}

	@Deprecated
	public void debug(String inKey, Object[] inParams, Throwable inExcept) {
		if (isDebugEnabled()) {
			Object[] params = addParam(mandatoryLogParam(), inParams);
			_logger.debug(inKey, params, inExcept);
		}
	}
	
	public void traceString(LazyDebugString inMessage) {
	    if ( isTraceEnabled() ) {
		    // Resolves to the varargs trace overload, which adds the prefix after a second level
		    // check.
		    trace(traceKey, new Object[]{inMessage.getLogString()});
		}
	}

	@Deprecated
	public void trace(String inKey) {
		if (isTraceEnabled()) {
			_logger.trace(inKey, mandatoryLogParam());
		}
	}
	
	// API-GATEWAY EXCLUSIVE LOG4J API
	
	public void traceString(String inMessage) {
		// plain text message intended for tracing, logged only if the tracing level is activated
		// in the logger of the API-Gateway Package
		trace(traceKey, new Object[]{inMessage});
	}

	@Deprecated
	public void trace(String inKey, Throwable inExcept) {
		if (isTraceEnabled()) {
			_logger.trace(inKey, mandatoryLogParam(), inExcept);
		}
	}

	@Deprecated
	public void trace(String inKey, Object... inParams) {
		if (isTraceEnabled()) {
			Object[] params = addParam(mandatoryLogParam(), inParams);
			_logger.trace(inKey, params);
		}
	}

	@Deprecated
	public void trace(String inKey, Object[] inParams, Throwable inExcept) {
		if (isTraceEnabled()) {
			Object[] params = addParam(mandatoryLogParam(), inParams);
			_logger.trace(inKey, params, inExcept);
		}
	}
	
	public void error(String inKey, String inParam) {
        // Builds the two-element array directly, prefix first; a single String argument selects
        // this overload rather than the varargs one.
        _logger.error(inKey, new Object[]{mandatoryLogParam(), inParam});
	}

	public void error(String inKey, String inParam, Throwable inExcept) {
        _logger.error(inKey, new Object[]{mandatoryLogParam(), inParam}, inExcept);
	}
	
	/**
	 * Lists only the frames of t, one per line, each ending in a newline; causes and suppressed
	 * exceptions are not walked.
	 */
	private static String stackTrace(Throwable t) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] arr = t.getStackTrace();
		for (int i = 0; i < arr.length; i++) {
			sb.append(arr[i]);
			sb.append("\n");
		}
		return sb.toString();
	}

	public void debugStackTrace(LazyDebugString txt, Throwable t) {
        // A null throwable logs nothing. The text goes through debugString, so no prefix or key is
        // added.
        if (isDebugEnabled() && t != null) {
            _logger.debugString(txt.getLogString() + ": " + getMessage(t) + "\n" + stackTrace(t));
        }
    }
	
	public void debugStackTrace(String txt, Throwable t) {
        if (isDebugEnabled() && t != null) {
            _logger.debugString(txt + ": " + getMessage(t) + "\n" + stackTrace(t));
        }
    }
	
	public void errorStackTrace(String txt, Throwable t) {
        // No null check here, so t must be non-null, because getMessage dereferences it.
        _logger.error(exceptionKey, new Object[]{mandatoryLogParam(), txt + ": " + getMessage(t) + "\n" + stackTrace(t)});
    }

    private String getMessage(Throwable t) {
        // A throwable without a message falls back to toString, which still names its class.
        if (t.getMessage() == null) {
            return t.toString();
        } else {
            return t.getMessage();
        }
    }
	
	public void warn(String inKey, String inParam) {
        _logger.warn(inKey, new Object[]{ mandatoryLogParam(), inParam });
	}

	public void fatal(String inKey, String inParam) {
        _logger.fatal(inKey, new Object[]{ mandatoryLogParam(), inParam });
	}

	public void info(String inKey, String inParam) {
        _logger.info(inKey, new Object[]{ mandatoryLogParam(), inParam });
	}

	@Deprecated
	public void debug(String inKey, String inParam) {
		if (isDebugEnabled()) {
			_logger.debug(inKey, new Object[]{ mandatoryLogParam(), inParam});
		}
	}

	@Deprecated
	public void trace(String inKey, String inParam) {
		if (isTraceEnabled()) {
			_logger.trace(inKey, new Object[]{ mandatoryLogParam(), inParam});
		}
	}

    /**
     * Helper method executed before each log invocation. Puts param1 in front of all passed parameters.
     * 
     * @param inParams
     * @return
     */
    public static Object[] addParam(Object param1, Object[] inParams) {
       // A null or empty inParams gives a one-element result. For example, addParam("P",
       // {"a","b"}) gives {"P","a","b"} and addParam("P", null) gives {"P"}.
       int len = inParams == null ? 0 : inParams.length;
       Object[] outParams = new Object[len + 1];
       int i = 0;
       outParams[i] = param1;
       if (len > 0) {
           for (Object param : inParams) {
               i++;
               outParams[i] = param;
           }
       }
       return outParams;
    }
	/**
	 * Builds the prefix anew on each call. For example, with tenantName unset, host gw1, no thread
	 * context or correlation id, policy key auth and stage IAM, it returns
	 * "[default][gw1][POL:auth]I---> ".
	 */
	public String mandatoryLogParam(){
		String name = System.getProperty("tenantName");
		// An unset, empty or whitespace-only tenant name becomes "default".
		String instanceName = (name == null || name.trim().length() <=0) ? "default" : name; 
		StringBuilder sb = new StringBuilder("[" + instanceName + "]");
		String apiGWHostName = Utils.getApiGWHostName();
		if (apiGWHostName != null) {
			sb.append("[").append(apiGWHostName).append("]");
		}
		ILoggingContext context = LoggingContextSupplier.getInstance().getContextForCurrentThread();		
		if (context != null ) {
			// The context block reads [correlation:session] or [correlation:session:tracer] when
			// the thread's tracer is active.
			sb.append("[").append(PGUuidStringGenerator.getCorrelationIDFromCntxWrapper(context));
			Object sessionIdObj = context.getProperty("API-Gateway.Session.ID");
			// A missing session id still leaves the colon, giving for example "[abc:]".
			String sessionId = (sessionIdObj != null ? sessionIdObj.toString() : "");
			sb.append(":").append(sessionId);
			if( GatewayTracer.instance.get().isActive()){
				sb.append(":").append(GatewayTracer.instance.get().getTracerId());
			}

			sb.append("]");
		}else if(StringUtils.isNotEmpty(getCorrelationID())){
		    // when we are unable to get a LoggingContext from the CxtProvider class
		    // you can use the below setter method to set the CorrelationID 
		    sb.append(getCorrelationID());
		}
		LoggerState loggerState = LoggingContextSupplier.getInstance().getStateForCurrentThread();
        String policyTemplateKey = loggerState.getPolicyTemplateKey();
        String stageKey = loggerState.getStageKey();
        
		// The stage marker is appended only after a policy tag, never on its own.
		if (policyTemplateKey != null){
			sb.append("[POL:").append(policyTemplateKey).append("]");
			String symbol =  stageKeyVsLogSymbol.get(stageKey);
			if (symbol != null){
				sb.append(symbol);
			}
		}
		
		// The trailing space separates the prefix from the message text.
		sb.append(STR_EMPTY + " ");

		return sb.toString();
	}

    public boolean isInfoEnabled() {
        return _logger.isInfoEnabled();
    }
  	
	/**
	 * Restituisce TRUE se il logger è nel livello DEBUG
	 * 
	 * @see org.apache.logging.log4j.Logger#isDebugEnabled()
	 */
	public boolean isDebugEnabled() {
		// Returns false rather than failing when no delegate is set.
		if (_logger != null)
			return _logger.isDebugEnabled();
		else
			return false;
	}

	/**
	 * Restituisce TRUE se il logger è nel livello TRACE
	 * 
	 * @see org.apache.logging.log4j.Logger#isTraceEnabled()
	 */
	public boolean isTraceEnabled() {
		if (_logger != null)
			return _logger.isTraceEnabled();
		else
			return false;
	}
  	public Logger getLog4jLogger() {
  		return _logger.getLog4jLogger();
  	} 
  	
  	public String getCorrelationID() {
		return correlationID;
	}

    public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

   
}
