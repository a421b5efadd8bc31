/*
 * Turns a PGTransactionEvent into an IWmAuditRecord of the TransactionAuditRecordType layout for
 * the LOCALAUDIT destination. onInit builds that record type from the configured table or file
 * name and registers an audit logger for it once, using defaults from BaseAuditFormatter;
 * onDestroy cleans the type up and unregisters the logger. format reads the event's
 * ServiceInvokeEvent, crops short text values to byte limits measured in the audit database
 * encoding, and stores payloads, headers and custom fields as UTF-8 bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.StringUtils;
import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.audit.config.AuditConfigRule;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.audit.reader.AuditLogReader;
import com.wm.util.Config;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Map;

/**
 * This class formats event producing a audit record
 */
public class AuditTransactionFormatter extends BaseAuditFormatter implements IEventFormatter  {

    /**
     * Record type built in onInit; it stays null if onInit fails before creating it, which is why
     * onDestroy checks it.
     */
    TransactionAuditRecordType txAudRecType;

    /**
     * Read once when the class loads from the watt.server.audit.dbEncoding property, with "UTF-8"
     * given as the default; the same value drives both measuring and truncating field lengths.
     */
    private static String dbEncoding =  Config.getProperty("UTF-8", "watt.server.audit.dbEncoding");
	public static final String BEAN_NAME = "AuditTransactionFormatter";
    
    /*
     * Empty constructor.
     */
    public AuditTransactionFormatter() {
        super(DestinationConfigType.LOCALAUDIT, EventType.Transactional);
    }

    /**
     * Reigsters logger with info from LocalAudit config
     * @throws Exception
     * */
    @Override
    protected void onInit() throws Exception {
        // All init failures, including registration errors, are logged as 0205.0517 and swallowed,
        // so the formatter is left with whatever steps completed.
        try{
            // The database availability result feeds setDestinationDatabase in the default config
            // and the mismatch check below.
            boolean funcAliasOk = AuditConfigRule.isDatabaseAvailable( getJdbcUri() );
            txAudRecType = new TransactionAuditRecordType( getTableOrFilename() );
            setAuditRecordType( txAudRecType );

            String loggerName = getLoggerName();
            //logger is registered for fresh PGMEN init. No need for repeat init
            if ( AuditLoggerRegistrar.getLoggerName( TransactionAuditRecordType.class.getCanonicalName() )==null) {
                AuditLoggerDefaultConfig auditCfg =  createConfigDefaults( loggerName,funcAliasOk);
                AuditLoggerRegistrar.registerLogger(txAudRecType,auditCfg);
                AuditLogReader.create( loggerName );
            }
            // The config is read back whether or not it was just registered, so a logger kept from
            // an earlier init is also checked.
            AuditLoggerDefaultConfig cfg =  AuditConfigurator.instance().getAuditLogger(loggerName);
            // When the JDBC alias is unavailable yet the stored logger still targets a database,
            // only a debug message records the mismatch.
            if ( ! funcAliasOk && cfg.isDestinationDatabase() ) {
                LOG_RES.logger().debug("0205.0516", new Object[]{getJdbcUri()});
            }
        }catch(Throwable t){
           LOG_RES.logger().error("0205.0517", new Object[]{getClass().getName(),t.getMessage()},t);
        }
    }

    /**
     * Destroys logger
     * @throws Exception
     */
    @Override
    protected void onDestroy() throws Exception {
        // Record-type cleanup runs before the logger is unregistered and before the base class is
        // destroyed.
        if ( txAudRecType != null){
            txAudRecType.cleanup();
        }
        AuditLoggerRegistrar.unregisterLogger( getLoggerName() );
        super.onDestroy();
    }


    /**
     * Formats an event to audit record
     */
    public Serializable format( Event inEvent, DestinationConfig inCfg) throws PgMenException {
        IWmAuditRecord auditRecord = null;
        // Only PGTransactionEvent is accepted; any other event fails this cast with a
        // ClassCastException, which the IOException handler below does not wrap.
        PGTransactionEvent  xActEvent = (PGTransactionEvent)inEvent;
		ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();
        String recordType = TransactionAuditRecordType.class.getCanonicalName();
        try{
            auditRecord = WmAuditingComponent.getTypeManager().createAuditRecord(recordType);
            // Fields are addressed by position in the array this record returns, so each index
            // below depends on the field order of TransactionAuditRecordType and must change with
            // it.
            IWmAuditField[] fields = auditRecord.getAuditFields();
            fields[0].setValue(sie.getSessionId());                  //session ID
            fields[15].setValue(sie.getApiId());                     //service id
            fields[1].setValue( cropStringField( sie.getApiName(),APINameFieldType.MAX_LEN) );               //service name
            fields[2].setValue( cropStringField( sie.getApiVersion(),APIVersionFieldType.MAX_LEN) );
            // The 32-byte limit for the gateway target name, like the 128 and 256 limits below, is
            // written inline rather than taken from a field type's MAX_LEN.
            fields[3].setValue( cropStringField( PolicyGateway.getInstance().getTargetName(),32));
            fields[4].setValue( cropStringField( sie.getApplicationName(),ApplicationNameFieldType.MAX_LEN) );           //consumer name
            fields[5].setValue( cropStringField( sie.getApplicationIP(), ApplicationIPFieldType.MAX_LEN ) );     //consumer IP
            fields[6].setValue( cropStringField( sie.getApplicationId(), ApplicationIdFieldType.MAX_LEN) );     //consumer ID
            fields[9].setValue( sie.getTotalElapsedMillis() );       //t_elapsed
            fields[10].setValue( sie.getProviderRoundTripMillis() ); //t_elapsed_backend
            fields[11].setValue( cropStringField( xActEvent.formattedEventStatus(),128) );              //status
            fields[12].setValue( cropStringField( sie.getOperationName(),256) );         //service Op
            fields[13].setValue( cropStringField( sie.getTargetEPR(),256) );             //target EPR
            fields[14].setValue( cropStringField( sie.getPartnerID(),256) );               //partnerId
            fields[16].setValue( cropStringField( sie.getApiName(),APINameFieldType.MAX_LEN) );             //wm_transaction_name
            // Correlation ID and error origin are set only when non-empty; otherwise those fields
            // keep whatever value the new record starts with.
            if ( StringUtils.isNotEmpty( sie.getCorrelationID() ) ){
                fields[20].setValue(sie.getCorrelationID());          //correlation ID
            }
            if ( StringUtils.isNotEmpty( sie.getErrorOrigin() ) ){
                fields[21].setValue(sie.getErrorOrigin());          //error origin
            }
            // A callback request with no custom fields gets a new one-entry map on the event
            // itself, so isCallbackRequest=true is stored; if the event already has a map, nothing
            // is added to it.
            if( xActEvent.getCustomFields() == null && sie.isCallbackRequest() ){
            	Map<String, String> customFields = new HashMap<String, String>(1);
            	xActEvent.setCustomFields(customFields);
            	xActEvent.getCustomFields().put("isCallbackRequest", String.valueOf(sie.isCallbackRequest()));
            }
            // The custom field column is written only for a non-empty map, as JSON encoded in
            // UTF-8.
            if( xActEvent.getCustomFields() !=null && xActEvent.getCustomFields().size() >0 )
            	fields[22].setValue( convertToUTF8Bytes(Utils.convertMapToJson(xActEvent.getCustomFields())) );

			// One fault flag, true for a processing or a service fault, is passed with the
			// destination config to every IfIncluded helper, so each helper sees the same fault
			// state.
			boolean isFault = sie.isProcessingFault() || sie.isServiceFault();
			String requestPayload = getRequestPayloadIfIncluded(xActEvent, inCfg, isFault);
            // Payload and header values are stored as UTF-8 bytes regardless of dbEncoding;
            // headers and query parameters are first rendered as JSON from maps.
            fields[8].setValue(convertToUTF8Bytes(requestPayload));
            String responsePayload = getResponsePayloadIfIncluded(xActEvent, inCfg, isFault);
            fields[7].setValue( convertToUTF8Bytes(responsePayload));
            String requestHaaders = Utils.convertMapToJson(getRequestHeadersIfIncluded(xActEvent, inCfg, isFault));
            fields[17].setValue( convertToUTF8Bytes(requestHaaders));
            String responseHeaders = Utils.convertMapToJson(getResponseHeadersIfIncluded(xActEvent, inCfg, isFault));
            fields[19].setValue( convertToUTF8Bytes(responseHeaders));
            String queryParams=Utils.convertMapToJson(getQueryParamsIfIncluded(xActEvent, inCfg, isFault));
            fields[18].setValue( convertToUTF8Bytes(queryParams));
            String nativeRequestPayload = getNativeRequestPayloadIfIncluded( xActEvent, inCfg, isFault);
            fields[24].setValue(convertToUTF8Bytes(nativeRequestPayload));
            String nativeResponsePayload = getNativeResponsePayloadIfIncluded(xActEvent, inCfg, isFault);
            fields[26].setValue( convertToUTF8Bytes(nativeResponsePayload));
            String nativeRequestHeaders = Utils.convertMapToJson(getNativeRequestHeadersIfIncluded(xActEvent, inCfg, isFault));
            fields[23].setValue( convertToUTF8Bytes(nativeRequestHeaders));
            String nativeResponseHeaders = Utils.convertMapToJson(getNativeResponseHeadersIfIncluded(xActEvent, inCfg, isFault));
            fields[25].setValue( convertToUTF8Bytes(nativeResponseHeaders));
            // The native method, URL, external-calls JSON and source node go in without cropping
            // or byte conversion.
            fields[27].setValue(xActEvent.getNativeHttpMethod());
            fields[28].setValue(xActEvent.getNativeURL());
            fields[29].setValue(Utils.convertListToJson(xActEvent.getExternalCalls()));
            fields[30].setValue(xActEvent.getSourceGatewayNode());

        }catch(IOException e){
           LOG_RES.logger().error("0205.0505",new Object[0],e);
           throw new PgMenException(getBundleName(), "0205.0505",new Object[]{},e,CLASS_LOADER );
        }
        return auditRecord;
    }

    /**
     * Crop string to fit field keeping process encoding in mind.
     * @param value is the value of a field
     * @param maxLength is the maximum field length
     * @return trimmed value if needed
     * @throws java.io.UnsupportedEncodingException
     */
    private String cropStringField( String value, int maxLength) throws UnsupportedEncodingException{
        // Null passes through unchanged. The length is measured in dbEncoding bytes, falling back
        // to UTF-8 when that encoding is unsupported; truncateBytes applies the same fallback, so
        // measuring and cropping agree.
        if (value != null ){
             int thisLength = 0;
             try{
                 thisLength = value.getBytes( dbEncoding ).length;
             }catch( UnsupportedEncodingException e ){
                 thisLength =  value.getBytes( "UTF-8" ).length;
             }
            // Example: "café" is 5 UTF-8 bytes, so with maxLength 4 it is cropped to "caf" rather
            // than keeping half of the two bytes of é.
            if (thisLength > maxLength){
                value = truncateBytes(value, dbEncoding, maxLength);
            }
        }
        return value;
    }

    /**
     * Returns the longest prefix of value whose encoded size fits in length bytes, never splitting
     * a character or a surrogate pair. A null encoding means UTF-8, and an unsupported one falls
     * back to UTF-8.
     */
    private String truncateBytes(String value, String encoding, int length) {
        if (value == null) {
            return (null);
        }

        if (encoding == null) {
            encoding = "UTF-8";
        }

        byte[] bytes = null;
        try {
            bytes = value.getBytes(encoding);
        } catch (UnsupportedEncodingException ignore) {
            try {
                encoding = "UTF-8";
                bytes = value.getBytes(encoding);
            } catch (UnsupportedEncodingException ignore2) { }
        }
        // Shortcuts: a value under the limit is returned as is, while one of exactly length bytes
        // takes the loop below but is still returned whole. When each char encodes to one byte,
        // the char count equals the byte count, so a plain substring is exact, e.g. "abcdefgh"
        // with length 5 gives "abcde".
        if (bytes != null && bytes.length < length) {
            return (value);
        } else if (bytes != null && bytes.length == value.length()) {
            return (value.substring(0, length));
        }

        byte[] charBytes = null;
        CharacterIterator iterator = new StringCharacterIterator(value);
        StringBuilder out = new StringBuilder();
        int reqLength = 0;
        // Each char is encoded on its own and appended while the running byte total stays within
        // length; the first char that would overflow ends the loop.
        for (char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next()) {
            String chStr = new String(new char[] { ch });
            try {
                charBytes = chStr.getBytes(encoding);
            } catch (UnsupportedEncodingException ignore) { }
            // A high surrogate is encoded together with the following low surrogate, so a
            // supplementary character, four bytes in UTF-8, is kept or dropped as a unit; a
            // trailing lone high surrogate is dropped.
            if (Character.isHighSurrogate(ch)) {
                char highCh = ch;
                ch = iterator.next();
                if (ch == CharacterIterator.DONE) {
                    break;
                }
                try {
                    chStr = new String(new char[] {highCh, ch} );
                    charBytes = chStr.getBytes(encoding);
                } catch (UnsupportedEncodingException ignore) { }
            }

            if (charBytes != null) {
                if (reqLength + charBytes.length > length) {
                    break;
                }
                reqLength += charBytes.length;
                out.append(chStr);
            }
        }

        return (out.toString());
    }
    
}
