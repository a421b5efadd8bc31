/*
 * Holds the destination settings shared by audit formatters, which are the JDBC and file-system
 * destination names and URIs, the table or file name, the logger name and the record type.
 * createConfigDefaults copies them into a default logger configuration, so they must be set before
 * a subclass's onInit calls it. convertToUTF8Bytes encodes payloads for binary record fields.
 */
package com.zallador.pg.pgmen.events.audit;

import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.b2b.server.audit.config.AuditConfigRule;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public abstract class BaseAuditFormatter extends BaseEventFormatter {
    protected String _jdbcUri = null;
    protected String _jdbcDestName = null;
    protected String _dirUri = null;
    protected String _fileDestName = null;
    protected String _tableOrFilename = null;
    protected String _loggerName = null;

    /**
     * Audit record type of this formatter's logger.
     */
    protected IWmAuditRecordType _auditRecordType = null;
    
    protected BaseAuditFormatter(DestinationConfigType inDestType, EventType inEventType) {
        super(inDestType, inEventType);
    }

    /**
     * Builds defaults for a new logger: a queue name derived from the logger name, the database as
     * destination only when jdbcAliasOk, synchronous non-guaranteed delivery, 3 retries with a
     * 5000 ms backoff, and both destinations from this object's fields.
     */
    protected AuditLoggerDefaultConfig createConfigDefaults(String loggerName,
            boolean jdbcAliasOk) {

        AuditLoggerDefaultConfig cfg = new AuditLoggerDefaultConfig(loggerName);

        cfg.setQueueName(AuditConfigRule.getDefaultQueueName(loggerName));
        cfg.setDestinationDatabase(jdbcAliasOk);
        cfg.setAsynchronous(false);
        cfg.setGuaranteed(false);
        cfg.setRetries(3);
        cfg.setBackoff(5000L);
        // Loggers built from these defaults start disabled, and AuditRecordSender skips records
        // while a logger's config reports disabled, so nothing is written until that config is
        // enabled.
        cfg.setEnabled(false);
        cfg.setDBDestinationName(this.getJdbcDestName());
        cfg.setDBDestinationUri(this.getJdbcUri());
        cfg.setFSDestinationName(this.getFileDestName());
        cfg.setFSDestinationUri(this.getDirUri());

        return cfg;
    }
    
    public void setAuditRecordType(IWmAuditRecordType auditRecordType) {
        this._auditRecordType = auditRecordType;
    }
    
    public IWmAuditRecordType getAuditRecordType() {
        return this._auditRecordType;
    }
    
    public void setJdbcUri(String name) {
        this._jdbcUri = name;
    }

    public String getJdbcUri() {
        return this._jdbcUri;
    }

    public void setFileDestName(String name) {
        this._fileDestName = name;
    }

    public String getFileDestName() {
        return this._fileDestName;
    }

    public void setJdbcDestName(String name) {
        this._jdbcDestName = name;
    }

    public String getJdbcDestName() {
        return this._jdbcDestName;
    }

    public void setDirUri(String uri) {
        this._dirUri = uri;
    }

    public String getDirUri() {
        return this._dirUri;
    }

    public void setTableOrFilename(String name) {
        this._tableOrFilename = name;
    }

    public String getTableOrFilename() {
        return this._tableOrFilename;
    }

    public String getLoggerName() {
        return this._loggerName;
    }

    public void setLoggerName(String name) {
        this._loggerName = name;
    }
    
    /**
     * Translates the given string to a UTF-8 encoded byte array.
     * <p>
     * The byte array can be written to a BLOB to be stored in a database or written to the audit log, for example.
     *
     * @param text  The original string to be encoded in UTF-8.
     * @return      The encoded bytes.
     * @throws IOException if writing the string fails
     */
    static byte[] convertToUTF8Bytes(String text) throws IOException {
      // Writes through a UTF-8 OutputStreamWriter into an in-memory stream; a null text makes the
      // write throw NullPointerException, which is why format checks payloads for null first.
      byte[] utf8Bytes = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"));
      try {
        bw.write(text);
        // The flush must come before toByteArray, or characters still buffered in the writers
        // would be missing from the result.
        bw.flush();
        utf8Bytes = baos.toByteArray();
      }
      finally {
        // Closing also closes the byte stream, which has no effect on the array already copied.
        if (bw != null) {
          bw.close();
        }
      }
      return utf8Bytes;
    }
}
