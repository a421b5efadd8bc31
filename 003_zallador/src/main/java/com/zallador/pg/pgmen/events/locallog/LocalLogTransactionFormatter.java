package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.LogLevelType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PGTransactionEvent formatter for local log files.
 * Local log has a fixed number of parameters that it expects for each resource
 * bundle entry, given by MY_BASE_PARAM_COUNT. This formatter uses the interfaces
 * available to the PGTransactionEvent class to retrieve the data. For many
 * string types, the normalizeForLog method will assign "unknown" if the value is
 * not set which helps when the resource entry is defining tables etc.
 * 
 * @see PGTransactionEvent
 */
public class LocalLogTransactionFormatter extends LocalLogBaseFormatter {
  /** Key used in the properties resource file for base transaction events */
  protected static final String BASE_MSG_KEY      = "0900.0002";
  /** Key used in the properties resource file for transaction events with request contents */
  protected static final String MSG_REQ_KEY       = "0900.0003";
  /** Key used in the properties resource file for transaction events with response contents */
  protected static final String MSG_RESP_KEY      = "0900.0004";
  /** Key used in the properties resource file for transaction events with request and response contents */
  protected static final String MSG_REQ_RESP_KEY  = "0900.0005";
  /** Template has this # of substitution parameters */
  protected static final int MY_BASE_PARAM_COUNT = 31;

  /**
   * The formatter is bound to the transactional event type at construction time.
   */
  public LocalLogTransactionFormatter() {
    super(EventType.Transactional);
  }

  /**
   * Converts a {@link PGTransactionEvent} into a {@link LocalLogMessage} for the
   * {@link LocalLogDestination}. Any other event type is logged and rejected
   * with a {@link PgMenException}.
   */
  public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
    LocalLogMessage returnMessage = null;
    if ((Object) inEvent instanceof PGTransactionEvent) {
      PGTransactionEvent xActEvent = (PGTransactionEvent) (Object) inEvent;
      // There are 31 slots: ten base fields, five request/response fields, six ids, custom fields,
      // four native fields, method, URL, external calls, gateway node and server id. Change this
      // count together with template 0900.0005.
      int paramCount = MY_BASE_PARAM_COUNT;
      
      LogLevelType level = extractLevel(inCfg);
      // Every transaction event uses the request-and-response template, whatever the config
      // includes.
      String messageKey = MSG_REQ_RESP_KEY;
      
      returnMessage = initMessage(messageKey, level, constructCorrelationID(xActEvent.getServiceInvokeEvent()));
      String[] params = new String[paramCount];
      populateMyParams(params, xActEvent, inCfg);
      returnMessage.setSubstitutionParameters(params);
      return returnMessage;
    }
    /**
     * The event type that was passed in doesn't match what this formatter is
     * bound to format.
     */
    Object[] params = new Object[] { ((Object) this).getClass().getName(),
      ((Object) inEvent).getClass().getName() };
    LOG_RES.logger().error("0205.0017", params);
    throw new PgMenException(getBundleName(), "0205.0017", params,
        CLASS_LOADER);
  }

  /**
   * Make sure the parameters match exactly the number of substitution
   * parameters in the template. This is a recommended practice because it helps when
   * verifying the integrity of the template and being able to verify that all
   * parameters are set.
   * 
   * @param inParams
   * @param inEvent
   * @param inCfg
   */
  private void populateMyParams(String[] inParams, PGTransactionEvent inEvent, DestinationConfig inCfg) {
    ServiceInvokeEvent sie = inEvent.getServiceInvokeEvent();
    // The fault flag is passed to every *IfIncluded helper, which decides from it and the config
    // whether content is included.
    boolean isFault = sie.isProcessingFault() || sie.isServiceFault();
    
    int ndx = 0;
    inParams[ndx++] = inEvent.getApiName();
    inParams[ndx++] = inEvent.getApiVersion();
    // Uses the event's own timestamp text rather than the base class extractDate.
    inParams[ndx++] = inEvent.timestampToString();
    inParams[ndx++] = NL;
    inParams[ndx++] = inEvent.formattedDescription();
    // Uses PGTransactionEvent's static normalizeForLog, not the inherited instance method.
    inParams[ndx++] = PGTransactionEvent.normalizeForLog(inEvent.getApplicationName());
    inParams[ndx++] = PGTransactionEvent.normalizeForLog(inEvent.getApplicationIP());
    inParams[ndx++] = inEvent.getEventSource();
    inParams[ndx++] = inEvent.getSessionId();
    inParams[ndx++] = inEvent.formattedEventStatus();
  
    // Request payload
    String payload = getRequestPayloadIfIncluded(inEvent, inCfg, isFault);
    // Excluded or empty content becomes "", so payload and header slots are never null.
    inParams[ndx++] = trimPayload(payload);
    
    // Request transport headers
    Map<String,String> requestHeaders = getRequestHeadersIfIncluded(inEvent, inCfg, isFault);
    inParams[ndx++] = trimPayload(Utils.convertMapToJson(requestHeaders));
  
	//Request Params
	Map<String,String> queryParams = getQueryParamsIfIncluded(inEvent, inCfg, isFault);
    inParams[ndx++] = trimPayload(Utils.convertMapToJson(queryParams));
	
    // Response payload
    payload = getResponsePayloadIfIncluded(inEvent, inCfg, isFault);
    inParams[ndx++] = trimPayload(payload);
    
    // Response transport headers
    Map<String,String> responseHeaders = getResponseHeadersIfIncluded(inEvent, inCfg, isFault);
    inParams[ndx++] = trimPayload(Utils.convertMapToJson(responseHeaders));
    
    
     
    inParams[ndx++] = inEvent.getOperationName();
    inParams[ndx++] = inEvent.getTargetEPR();
    inParams[ndx++] = PGTransactionEvent.normalizeForLog(inEvent.getApplicationId());
    inParams[ndx++] = PGTransactionEvent.normalizeForLog(inEvent.getServiceInvokeEvent().getPartnerID());
    inParams[ndx++] = PGTransactionEvent.normalizeForLog(inEvent.getServiceInvokeEvent().getCorrelationID());
    inParams[ndx++] = PGTransactionEvent.normalizeForLog(inEvent.getServiceInvokeEvent().getErrorOrigin());
    
    // A callback request adds isCallbackRequest="true" to the event's custom fields, creating the
    // map if needed. This modifies the event itself.
    if(inEvent.getCustomFields()==null && sie!=null
    		&& sie.isCallbackRequest()){
        Map<String,String> customFieldsMap = new HashMap<>(1);
    	inEvent.setCustomFields(customFieldsMap);
    	inEvent.getCustomFields().put("isCallbackRequest", String.valueOf(sie.isCallbackRequest()));
    }
    else if (sie!=null && sie.isCallbackRequest()){
        inEvent.getCustomFields().put("isCallbackRequest", String.valueOf(sie.isCallbackRequest()));
    }	
    
    // A null or empty custom-field map is logged as fixed text instead of JSON.
    if(inEvent.getCustomFields() != null && inEvent.getCustomFields().size()>0){
    	inParams[ndx++] = trimPayload(Utils.convertMapToJson(inEvent.getCustomFields()));
    }else{
    	inParams[ndx++] = "custom fields are empty";
    }
      	
	// nativeRequestHeaders
	Map<String,String> nativeRequestHeadersMap = getNativeRequestHeadersIfIncluded(inEvent, inCfg, isFault);
	inParams[ndx++] = trimPayload(Utils.convertMapToJson(nativeRequestHeadersMap));
	
	// nativeRequestPayload
	String nativeRequestPayload = getNativeRequestPayloadIfIncluded(inEvent, inCfg, isFault);
	inParams[ndx++] = trimPayload(nativeRequestPayload);
	
	// nativeResponseHeaders
	Map<String,String> nativeResponseHeadersMap = getNativeResponseHeadersIfIncluded(inEvent, inCfg, isFault);
	inParams[ndx++] = trimPayload(Utils.convertMapToJson(nativeResponseHeadersMap));
	
	// nativeReponsePayload
	String nativeResponsePayload = getNativeResponsePayloadIfIncluded(inEvent, inCfg, isFault);
	inParams[ndx++] = trimPayload(nativeResponsePayload);
	       	
	// Method, URL, gateway node and ids are passed without trimPayload and may be null.
	inParams[ndx++] = inEvent.getNativeHttpMethod();
	inParams[ndx++] = inEvent.getNativeURL();
    List externalCallsList = inEvent.getExternalCalls();
	inParams[ndx++] = trimPayload(Utils.convertListToJson(externalCallsList));
	
	inParams[ndx++] = inEvent.getSourceGatewayNode();
	
	// The event's full request headers are read here only for Host, regardless of whether the
	// config includes headers.
	requestHeaders = inEvent.getRequestHeaders();
	if(requestHeaders != null && !requestHeaders.isEmpty() && requestHeaders.get("Host")!=null){
		inParams[ndx++] =  requestHeaders.get("Host");
	}else{
		inParams[ndx++] = "Couldn't get serverID as request header is empty";
	}
	
  }

  /**
   * Replaces a null or empty payload with an empty string; any other payload
   * is returned unchanged.
   * 
   * @param inStr
   * @return
   */
  private String trimPayload(String inStr) {
    // Null or empty becomes "". Any other value, whitespace included, is returned unshortened.
    return (nullOrEmpty(inStr)) ? "" : inStr;
  }
}
