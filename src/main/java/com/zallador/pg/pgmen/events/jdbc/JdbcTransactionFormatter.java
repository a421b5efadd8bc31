/*
 * Converts a transactional event into a JdbcEvent, a list of named, typed column values for a JDBC
 * destination table. format checks the event type and hands off to makeEvent. makeEvent reads the
 * event and its ServiceInvokeEvent, passes each string through formatValueForColumn with that
 * column's width, and picks the request and response payloads according to the destination
 * configuration. It also derives the timing and timestamp columns. tableName, LOG_RES and the
 * formatting helpers come from JdbcBaseFormatter.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

public class JdbcTransactionFormatter extends JdbcBaseFormatter {
   
   public static final String BEAN_NAME = "JdbcTransactionFormatter";
   
   /**
    * Registers this formatter for JDBC destinations and Transactional events only.
    */
   protected JdbcTransactionFormatter() {
      super(DestinationConfigType.JDBC, EventType.Transactional);
   }
     
   @Override
   public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
      JdbcEvent jdbcEvent = null;

      if (inEvent instanceof TransactionEvent) {
         jdbcEvent = makeEvent((TransactionEvent)inEvent, inCfg);
      } else  {
         // Any other event type is logged and format returns null; no exception is thrown.
         LOG_RES.logger().error("0205.0613", new Object[] {TransactionEvent.class.getName(), inEvent});
      }
      
      return jdbcEvent;
   }
   
   private JdbcEvent makeEvent(TransactionEvent txnEvent, DestinationConfig inCfg) {
      ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();
      JdbcEvent jdbcEvent = new JdbcEvent(EventType.Transactional, tableName);         
           
        // The second argument to formatValueForColumn is the column width, for example 128 for
        // SESSION_ID.
        jdbcEvent.addField(new JdbcEvent.Field("SESSION_ID", 
          formatValueForColumn(txnEvent.getSessionId(), 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("SERVICE_NAME", 
          formatValueForColumn(txnEvent.getServiceName(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("SERVICE_VERSION", 
          formatValueForColumn(txnEvent.getServiceVersion(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("OPERATION_NAME", 
          formatValueForColumn(txnEvent.getOperationName(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("NATIVE_ENDPOINT", 
          formatValueForColumn(txnEvent.getTargetEPR(), 4000), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("BINDING_NAME", 
          formatValueForColumn("", 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME", 
      	  formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_NAME", 
          formatValueForColumn(formatConsumerName(txnEvent.getConsumerName()), 128), Types.VARCHAR));          
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_IP", 
          formatValueForColumn(txnEvent.getConsumerIP(), 32), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_ID", 
           formatValueForColumn(formatConsumerId(txnEvent.getConsumerId()), 256), Types.VARCHAR));
        
        jdbcEvent.addField(new JdbcEvent.Field("STATUS", 
          formatValueForColumn(txnEvent.formattedEventStatus(), 128), Types.VARCHAR));
        
        String payload = "";
        // A processing fault or a service fault counts as a failure. For example, with ONERROR a
        // service fault includes the payload, while with ONSUCCESS the same event stores an empty
        // one.
        boolean isFault = (sie.isProcessingFault() || sie.isServiceFault());
        if ((inCfg.getIncludeRequest() == PayloadType.ALWAYS) ||
            (inCfg.getIncludeRequest() == PayloadType.ONERROR && isFault) ||
            (inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && !isFault)) {
          payload = txnEvent.getRequestPayload();
          // A null payload becomes empty so getBytes cannot throw. Excluded or missing payloads
          // are stored as zero-length bytes rather than SQL NULL.
          if (payload == null) {
            payload = "";
          }
        }
      //This REQUEST field is stored as binary data.
        jdbcEvent.addField(new JdbcEvent.Field("REQUEST", payload.getBytes(StandardCharsets.UTF_8), Types.BLOB));
       
        // Reset so the response decision starts empty and does not inherit the request payload.
        payload = "";
        if ((inCfg.getIncludeResponse() == PayloadType.ALWAYS) ||
            (inCfg.getIncludeResponse() == PayloadType.ONERROR && isFault) ||
            (inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && !isFault)) {
          payload = txnEvent.getResponsePayload();
          if (payload == null) {
            payload = "";
          }
        }
      //This RESPONSE field is stored as binary data.
        jdbcEvent.addField(new JdbcEvent.Field("RESPONSE", payload.getBytes(StandardCharsets.UTF_8), Types.BLOB));
        long respOut = sie.getResponseOutMillis();
        long respIn = sie.getResponseInMillis();
        long reqOut = sie.getRequestOutMillis();
        long reqIn = sie.getRequestInMillis();
        // Time from the request arriving to the response leaving; for example, reqIn 1000 and
        // respOut 1250 give 250.
        jdbcEvent.addField(new JdbcEvent.Field("TOTAL_TIME", respOut - reqIn, Types.NUMERIC));
        // Time spent waiting on the provider. A negative respIn gives 0; otherwise, for example,
        // reqOut 1010 and respIn 1200 give 190.
        long elapsed = respIn < 0 ? 0 : respIn - reqOut;
        jdbcEvent.addField(new JdbcEvent.Field("PROVIDER_TIME", elapsed, Types.NUMERIC));
        // A missing event timestamp falls back to the current time. The one value ts fills
        // INSERTTIMESTAMP, AUDITTIMESTAMP and EVENT_CREATE_TS, so all three always match.
        long ts = txnEvent.getTimestamp() == null ? System.currentTimeMillis() :
          txnEvent.getTimestamp().getTimeInMillis();
        jdbcEvent.addField(new JdbcEvent.Field("INSERTTIMESTAMP", new Timestamp(ts), java.sql.Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("AUDITTIMESTAMP", new Timestamp(ts), java.sql.Types.TIMESTAMP));
        // ROOTCONTEXTID always holds this fixed literal, while the parent and own context ids are
        // left empty.
        jdbcEvent.addField(new JdbcEvent.Field("ROOTCONTEXTID", 
            formatValueForColumn("NA_AS_PUBLISHED_VIA_EDA", 36), Types.CHAR));
        jdbcEvent.addField(new JdbcEvent.Field("PARENTCONTEXTID", 
          formatValueForColumn("", 36), Types.CHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONTEXTID", formatValueForColumn("",36), Types.CHAR));
        // Each row gets a fresh random UUID, whose 36-character string form matches the width of
        // 36 given here.
        jdbcEvent.addField(new JdbcEvent.Field("MSGID", formatValueForColumn(UUID.randomUUID().toString(), 36), Types.CHAR));
        jdbcEvent.addField(new JdbcEvent.Field("SERVERID", formatValueForColumn("",450), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS", new Timestamp(ts), java.sql.Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_USERNAME",
        	formatValueForColumn(txnEvent.getEventUsername(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_SOURCE",
        	formatValueForColumn(txnEvent.getEventSource(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("TOTAL_DATA_SIZE", txnEvent.getTotalDataSize(), Types.NUMERIC));
        jdbcEvent.addField(new JdbcEvent.Field("PARTNER_ID", 
          formatValueForColumn(sie.getPartnerID(), 256), Types.VARCHAR));
        return jdbcEvent;
      }
   }
