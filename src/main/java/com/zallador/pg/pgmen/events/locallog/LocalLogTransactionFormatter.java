package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.LogLevelType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.io.Serializable;

/**
 * Formatter for <code>TransactionEvent</code> events against the product local log.
 */
public class LocalLogTransactionFormatter extends LocalLogBaseFormatter { 
   
   /* PROGRAMMER NOTES:
    * 
    * The message key depends on which payloads are included: message 0002 carries
    * neither payload, 0003 the request, 0004 the response and 0005 both.
    */
   
   protected static final String BASE_MSG_KEY = "0001.0002";
   protected static final String MSG_REQ_KEY = "0001.0003";
   protected static final String MSG_RESP_KEY = "0001.0004";
   protected static final String MSG_REQ_RESP_KEY = "0001.0005";
   
   /**
    * Each included payload adds one to this count when the parameter array is sized. For example,
    * including both payloads gives 18.
    */
   protected static final int MY_BASE_PARAM_COUNT = 16;
   
   /**
    * Constructor that describes the event type supported.
    */
   public LocalLogTransactionFormatter() {
      super(EventType.Transactional);
   }
   
   /**
    * Formats the transaction event for writing to the local product log.
    */
   @Override
   public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
      // Events that are not TransactionEvents are logged and then thrown.
      LocalLogMessage returnMessage = null;
      if (inEvent instanceof TransactionEvent) {
         TransactionEvent xActEvent = (TransactionEvent)inEvent;
         boolean includingRequest = false;
         // The payload decisions come first because they pick both the array size and the message
         // key.
         int paramCount = MY_BASE_PARAM_COUNT;
         if (includeRequest(xActEvent, inCfg)) {
            includingRequest = true;
            paramCount++;
         }
         boolean includingResponse = false;
         if (includeResponse(xActEvent, inCfg)) {
            includingResponse = true;
            paramCount++;
         }
         // Extract log level from the destination configuration.
         LogLevelType level = extractLevel(inCfg);
         // These flags must be the same ones passed to populateMyParams; otherwise the chosen key
         // and the filled parameters disagree.
         String messageKey = determineMessageKey(includingRequest, includingResponse);
         returnMessage = initMessage(messageKey, level);
         String[] params = new String[paramCount];
         populateMyParams(params, xActEvent, includingRequest, includingResponse);
         returnMessage.setSubstitutionParameters(params);
      } else {
         Object[] params = new Object[] {getClass().getName(), inEvent.getClass().getName()};
         LOG_RES.logger().error("0205.0017", params);
         throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
      }
      return returnMessage;
   }
   
   /**
    * Fill in the parameters for the message.
    * 
    * @param inParams   Array into which the parameters are loaded.
    * @param inEvent   Transaction event (source).
    * @param inIncludeRequest   True to include request.
    * @param inIncludeResponse  True to include response.
    */
   private void populateMyParams(String[] inParams, TransactionEvent inEvent, 
      boolean inIncludeRequest, boolean inIncludeResponse) {
      
      // Positions are fixed by the template, so do not reorder them. Slots 0 to 9 hold event
      // details, 10 the request, 11 the response, then operation, endpoint, consumer id and
      // partner id.
      int ndx = 0;
      inParams[ndx++] = inEvent.getServiceName();
      inParams[ndx++] = inEvent.getServiceVersion();
      inParams[ndx++] = inEvent.timestampToString();
      inParams[ndx++] = NL;
      inParams[ndx++] = inEvent.formattedDescription();
      inParams[ndx++] = TransactionEvent.normalizeForLog(inEvent.getConsumerName());
      inParams[ndx++] = TransactionEvent.normalizeForLog(inEvent.getConsumerIP());
      
      inParams[ndx++] = inEvent.getEventSource();
      inParams[ndx++] = inEvent.getSessionId();
      inParams[ndx++] = inEvent.formattedEventStatus();
      
      ServiceInvokeEvent sie = inEvent.getServiceInvokeEvent();
      // The request and response slots are always written, with "" when excluded. This keeps later
      // fields at the same index whatever is included.
      if (inIncludeRequest) {
         // When there is no invoke event, the payload slot gets a literal marker instead of text.
         if (sie == null) {
            inParams[ndx++] = "no invoke event";
         } else {
            String payload = inEvent.getRequestPayload();
            inParams[ndx++] = trimPayload(payload);
         }
      } else {
         inParams[ndx++] = ""; // Request not included
      }
      if (inIncludeResponse) {
         if (sie == null) {
            inParams[ndx++] = "no invoke event";
         } else {
            String payload = inEvent.getResponsePayload();
            inParams[ndx++] = trimPayload(payload);
         }
      } else {
         inParams[ndx++] = ""; // Response not included
      }
      
      inParams[ndx++] = inEvent.getOperationName();
      inParams[ndx++] = inEvent.getTargetEPR();
      inParams[ndx++] = TransactionEvent.normalizeForLog(inEvent.getConsumerId());
      inParams[ndx++] = (sie == null) ? "" : TransactionEvent.normalizeForLog(sie.getPartnerID());
   }
   
   /**
    * Determines from the destination configuration whether the request payload is included. 
    * 
    * @param inEvent   Transaction event.
    * @param inCfg   Destination configuration.
    */
   private boolean includeRequest(TransactionEvent inEvent, DestinationConfig inCfg) {
      PayloadType payType = inCfg.getIncludeRequest();
      return includePayload(inEvent, payType);
   }
   
   /**
    * Determines from the destination configuration whether the response payload is included. 
    * 
    * @param inEvent   Transaction event.
    * @param inCfg   Destination configuration.
    */
   private boolean includeResponse(TransactionEvent inEvent, DestinationConfig inCfg) {
      PayloadType payType = inCfg.getIncludeResponse();
      return includePayload(inEvent, payType);
   }
   
   /**
    * NONE never includes a payload and ALWAYS always does. Any other type depends on the outcome:
    * ONSUCCESS includes on success, ONERROR on failure.
    */
   private boolean includePayload(TransactionEvent inEvent, PayloadType inType) {
      boolean rc = false;
      if (inType != PayloadType.NONE) {
         if (inType == PayloadType.ALWAYS) {
            rc = true;
         } else {
            if (eventSucceeded(inEvent)) {
               rc = (inType == PayloadType.ONSUCCESS);
            } else {
               rc = (inType == PayloadType.ONERROR);
            }
         }
      }
      return rc;
   }
   
   /**
    * Success requires no fault flag, no fault code or message, and no fault reason. Any one of
    * these marks the event as failed. This is stricter than the two flags the JDBC formatter
    * checks.
    */
   private boolean eventSucceeded(TransactionEvent inEvent) {
      boolean rc = true;
      ServiceInvokeEvent sie = inEvent.getServiceInvokeEvent();
      if (sie == null) {
         rc = true;
      } else if (sie.isProcessingFault() || sie.isServiceFault()) {
         rc = false;
      } else {
         rc = nullOrEmpty(sie.getFaultCode()) && 
              nullOrEmpty(sie.getFaultMessage()) &&
              sie.getFaultReason() == null;
      }
      return rc;
   }
   
   /**
    * Analyzes the given <code>String</code>, which may be <code>null</code>, and 
    * returns an empty value if <code>null</code>. Otherwise, the given value is 
    * returned back to the caller. 
    * 
    * @param inStr   Possibly null <code>String</code>.
    * @return   The given <code>String</code> or an empty <code>String</code> if it
    *           does not exist.
    */
   private String trimPayload(String inStr) {
      // Only null becomes "". Other text is returned untouched, not trimmed.
      String returnStr = nullOrEmpty(inStr) ? "" : inStr;
      return returnStr;
   }
   
   /**
    * Including only the request gives MSG_REQ_KEY, including only the response gives MSG_RESP_KEY.
    */
   private String determineMessageKey(boolean inReqFlag, boolean inRespFlag) {
      String returnKey = BASE_MSG_KEY;
      if (inReqFlag) {
         returnKey = inRespFlag ? MSG_REQ_RESP_KEY : MSG_REQ_KEY;
      } else if (inRespFlag) {
         returnKey = MSG_RESP_KEY;
      }
      return returnKey;
   }
}
