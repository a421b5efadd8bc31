/*
 * Turns a transactional gateway event into an IWmAuditRecord for the local audit destination and
 * manages the audit logger behind it. onInit builds a TransactionAuditRecordType from the
 * configured table or file name and registers a logger for it once, using defaults from
 * BaseAuditFormatter; onDestroy cleans up the type and unregisters the logger. format creates a
 * record of that type and fills its fields by position from the event's ServiceInvokeEvent.
 * Strings are cropped to each field type's byte limit in the configured encoding, and payloads are
 * attached as UTF-8 bytes according to the destination's include settings.
 */
package com.zallador.pg.pgmen.events.audit;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;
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

/**
 * Concrete implementation for <code>IEventFormatter</code> for audit events.
 */
public class AuditTransactionFormatter extends BaseAuditFormatter implements IEventFormatter {
    /**
     * Audit record type for the transaction logger, <strong>only used during
     * initialization in <code>onInit()</code> and in cleanup during
     * <code>onDestroy()</code></strong>.
     */
    TransactionAuditRecordType txAudRecType;
    /**
     * Encoding used by cropStringField and truncateBytes to count bytes against field limits; it
     * is resolved once, when the class loads.
     */
    private static String dbEncoding = Config.getProperty("UTF-8",
        "watt.server.audit.dbEncoding");

    public AuditTransactionFormatter() {
        super(DestinationConfigType.LOCALAUDIT, EventType.Transactional);
    }

    /**
     * The logger name, destinations and table or file name must be set beforehand, since the
     * record type and default config are built from them. Every failure is logged as 0205.0517 and
     * swallowed, so this method never throws.
     */
    @Override
    protected void onInit() throws Exception {
        try {
            boolean funcAliasOk = AuditConfigRule
                    .isDatabaseAvailable(this.getJdbcUri());

            // The record type is kept both here, for cleanup in onDestroy, and in the base class,
            // where getAuditRecordType returns it.
            this.txAudRecType = new TransactionAuditRecordType(
                    this.getTableOrFilename());
            this.setAuditRecordType(this.txAudRecType);

            String loggerName = this.getLoggerName();

            // Register the logger only if no logger is known for this record type yet
            if (AuditLoggerRegistrar.getLoggerName(TransactionAuditRecordType.class.getCanonicalName()) == null) {
                AuditLoggerDefaultConfig auditCfg =
                    this.createConfigDefaults(loggerName, funcAliasOk);

                AuditLoggerRegistrar.registerLogger(txAudRecType, auditCfg);
                // The reader is created only in this first-registration case, together with the
                // logger.
                AuditLogReader.create(loggerName);
            }

            AuditLoggerDefaultConfig cfg = AuditConfigurator.instance().getAuditLogger(loggerName);

            // An unreachable JDBC destination while the config still targets the database is only
            // reported at debug level; initialization goes on.
            if (!funcAliasOk && cfg.isDestinationDatabase()) {
                LOG_RES.logger().debug("0205.0516", new Object[] {this.getJdbcUri()});
            }

        } catch (Throwable t) {
            LOG_RES.logger().error("0205.0517", new Object[] {this.getClass().getName(), t.getMessage()}, t);
        }
    }

    /**
     * Cleans up the record type only if onInit got that far, unregisters the logger by name, and
     * only then runs the base teardown.
     */
    @Override
    protected void onDestroy() throws Exception {
        if (this.txAudRecType != null) {
            this.txAudRecType.cleanup();
        }

        AuditLoggerRegistrar.unregisterLogger(this.getLoggerName());

        super.onDestroy();
    }

    /**
     * inEvent must be a TransactionEvent, or the cast throws ClassCastException; an IOException
     * while encoding payloads becomes PgMenException 0205.0505.
     */
    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
        IWmAuditRecord auditRecord = null;
        TransactionEvent xActEvent = (TransactionEvent) inEvent;
        ServiceInvokeEvent serviceEvent = xActEvent.getServiceInvokeEvent();
        
        // Create audit record
        String recordType = TransactionAuditRecordType.class.getCanonicalName();
        try {
            // The framework's type manager builds the record for this type name, which decides the
            // layout of the field array used below.
            auditRecord = WmAuditingComponent.getTypeManager().createAuditRecord(recordType);
            // Populate common fields

            IWmAuditField fields[] = auditRecord.getAuditFields();
            // Fields are addressed by position, which ties this code to the record type's field
            // order; as filled here, 0 is session id, 1 service name, 2 version, 3 target name, 4
            // consumer name, 5 consumer IP, 6 consumer id, 7 response, 8 request, 9 total time, 10
            // provider time, 11 status, 12 operation, 13 endpoint and 14 partner id.
            fields[1].setValue(cropStringField(serviceEvent.getServiceDisplayName(), ServiceNameFieldType.MAX_LEN));
            fields[2].setValue(cropStringField(serviceEvent.getServiceVersion(), ServiceVersionFieldType.MAX_LEN));
            // The session id and the two millisecond timings at 9 and 10 are stored uncropped.
            fields[0].setValue(serviceEvent.getSessionId());
            fields[3].setValue(cropStringField(PolicyGateway.getInstance().getTargetName(), TargetNameFieldType.MAX_LEN));
            fields[4].setValue(cropStringField(serviceEvent.getConsumerName(), ConsumerNameFieldType.MAX_LEN));
            fields[5].setValue(cropStringField(serviceEvent.getConsumerIP(), ConsumerIPFieldType.MAX_LEN));
            fields[9].setValue(serviceEvent.getTotalElapsedMillis());
            fields[10].setValue(serviceEvent.getProviderRoundTripMillis());
            fields[11].setValue(cropStringField(xActEvent.formattedEventStatus(),RequestStatusFieldType.MAX_LEN));
            fields[12].setValue(cropStringField(serviceEvent.getOperationName(), OperationNameFieldType.MAX_LEN));
            fields[13].setValue(cropStringField(serviceEvent.getTargetEPR(), NativeEndpointFieldType.MAX_LEN));
            fields[6].setValue(cropStringField(serviceEvent.getConsumerId(), ConsumerIdFieldType.MAX_LEN));
            fields[14].setValue(cropStringField(serviceEvent.getPartnerID(), PartnerIDFieldType.MAX_LEN));
            
            // Check if payloads should be included
            final boolean isErrOrFault = (serviceEvent.isProcessingFault() || serviceEvent.isServiceFault());

            // The response is attached when the setting is ALWAYS, ONERROR with a processing or
            // service fault, or ONSUCCESS with neither; any other setting leaves field 7 unset.
            // The leading false operands do not change the result.
            if (false
                    || inCfg.getIncludeResponse() == PayloadType.ALWAYS
                    || (false
                        || (inCfg.getIncludeResponse() == PayloadType.ONERROR && isErrOrFault)
                        || (inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && !isErrOrFault)
                )) {
                String payload = xActEvent.getResponsePayload();
                if (payload != null) {
                    // Stored as UTF-8 bytes whatever dbEncoding is, and not cropped; a null
                    // payload leaves the field unset.
                    fields[7]
                        .setValue(convertToUTF8Bytes(payload));
                }
            }

            // The request follows the same rule with the request setting, writing into field 8.
            if (false
                    || inCfg.getIncludeRequest() == PayloadType.ALWAYS
                    || (false
                        || (inCfg.getIncludeRequest() == PayloadType.ONERROR && isErrOrFault)
                        || (inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && !isErrOrFault)
                )) {
                String payload = xActEvent.getRequestPayload();
                if (payload != null) {
                    fields[8].setValue(
                        convertToUTF8Bytes(payload));
                }
            }
        } catch (IOException e) {
            LOG_RES.logger().error("0205.0505", new Object[] {}, e);
            throw new PgMenException(BUNDLE_NAME, "0205.0505", new Object[] {}, e, CLASS_LOADER);
        }
        return auditRecord;
    }
  
    /**
     * Null passes through, and text whose byte length in dbEncoding is at most maxLength is
     * returned as is. With ConsumerIPFieldType's limit of 32, a 40-byte ASCII value comes back as
     * its first 32 characters.
     */
    private String cropStringField(String text, int maxLength) {
        if (text != null) {
            int thisLength = 0;
            try {
                thisLength = text.getBytes(dbEncoding).length;
            } catch (UnsupportedEncodingException e) {
                // An unsupported dbEncoding is measured with the platform default instead, and
                // truncateBytes then cuts in UTF-8.
                thisLength = text.getBytes().length;
            }
            if (thisLength > maxLength)
                text = truncateBytes(text, dbEncoding, maxLength);
        }
        return text;
    }

    /**
     * Returns the longest prefix whose encoded form fits in length bytes, without splitting a
     * character, and keeps surrogate pairs together.
     */
    private String truncateBytes(String text, String encoding, int length) {
        if (text == null) return null;
        if (encoding == null) encoding = "UTF-8"; //$NON-NLS-1$
        byte[] bytes = null;
        String thisStr = null;
        try {
            bytes = text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            // Couldn't get the right encoding - just use UTF-8 as a fall back
            try {
                encoding = "UTF-8"; //$NON-NLS-1$
                bytes = text.getBytes(encoding);
            } catch ( UnsupportedEncodingException eUTF8 ) {
                // Ignore this one since it will literally never happen.
            }
        }
        // Text already under the limit is returned whole.
        if ( bytes.length < length ) {
            return text;
        } else if ( bytes.length == text.length() ) {
            return text.substring(0, length);
        } else {
            // Otherwise characters are encoded one at a time and appended while the running total
            // stays within length; in UTF-8, aé with length 2 keeps a (1 byte) and stops at é (2
            // more), giving a.
            CharacterIterator ci = new StringCharacterIterator(text);
            StringBuilder sb = new StringBuilder();
            int curLength = 0;
            byte[] charBytes = null;
            for ( char c = ci.first(); c != CharacterIterator.DONE; c = ci.next() ) {
                thisStr = new String(new char[] { c });
                try {
                    charBytes = thisStr.getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    // Ignore: the encoding was already resolved above
                }
                // A high surrogate is encoded with the next character, so a supplementary
                // character counts as one unit (4 bytes in UTF-8); a high surrogate at the very
                // end is dropped.
                if ( Character.isHighSurrogate(c) ) {
                    char nextChar = ci.next();
                    if ( nextChar == CharacterIterator.DONE ) {
                        break;
                    } else {
                        try {
                            thisStr = new String( new char[] {c, nextChar});
                            charBytes = thisStr.getBytes(encoding);
                        } catch ( UnsupportedEncodingException uee) {
                            // Ignore: the encoding was already resolved above
                        }
                    }
                }
                // Stops at the first character that would overflow, so no later, shorter character
                // is squeezed in after it.
                if ( curLength + charBytes.length > length ) {
                    break;
                } else {
                    curLength += charBytes.length;
                    sb.append(thisStr);
                }
            }
            return sb.toString();
        }
    }

}
