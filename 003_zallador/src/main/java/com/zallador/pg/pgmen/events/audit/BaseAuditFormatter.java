/*
 * Holds the audit destination settings shared by audit formatters (JDBC URI and name, directory
 * URI and file name, table or file name, logger name and record type), set through setters and
 * read by subclasses during init. createConfigDefaults turns them into a default
 * AuditLoggerDefaultConfig, and convertToUTF8Bytes encodes text for byte-valued audit fields.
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

/**
 * Base class for audit event formatters.
 */
public abstract class BaseAuditFormatter extends BaseEventFormatter {

   /**
    * Stored and returned by its accessors only; nothing else here reads it.
    */
   protected String typeName=null;
   protected String _jdbcUri  = null;
   protected String _jdbcDestName = null;
   protected String _dirUri = null;
   protected String _fileDestName = null;
   protected String _tableOrFilename=null;
    protected String _loggerName = null;
   /**
    * Set by a subclass, as AuditTransactionFormatter does in onInit; null until then.
    */
   protected IWmAuditRecordType _auditRecordType = null;

    protected BaseAuditFormatter(DestinationConfigType inDestType, EventType inEventType){
        super(inDestType,inEventType);
    }
    
   public String getTypeName(){
       return this.typeName;
   }
   
   public void setTypeName(String typeName){
       this.typeName = typeName;
   }

    /**
     * Builds a disabled, synchronous, non-guaranteed logger config with 3 retries and a backoff of
     * 5000; the database is the destination only when jdbcAliasOk is true, while both database and
     * file destinations are filled from the current fields, so those setters must run first.
     */
    protected AuditLoggerDefaultConfig createConfigDefaults(String loggerName, boolean jdbcAliasOk){
        AuditLoggerDefaultConfig cfg = new AuditLoggerDefaultConfig(loggerName);
        cfg.setQueueName(AuditConfigRule.getDefaultQueueName(loggerName));
        cfg.setDestinationDatabase( jdbcAliasOk );
        cfg.setAsynchronous( false );
        cfg.setGuaranteed( false );
        cfg.setRetries( 3 );
        cfg.setBackoff( 5000L );
        cfg.setEnabled( false );
        cfg.setDBDestinationName( getJdbcDestName() );
        cfg.setDBDestinationUri( getJdbcUri());
        cfg.setFSDestinationName( getFileDestName() );
        cfg.setFSDestinationUri( getDirUri() );
        return cfg;
    }

    public void setAuditRecordType(IWmAuditRecordType auditRecordType) {
        this._auditRecordType = auditRecordType;
    }

    public IWmAuditRecordType getAuditRecordType() {
        return _auditRecordType;
    }

    public void setJdbcUri(String name) {
        this._jdbcUri = name;
    }
    
    public String getJdbcUri() {
        return _jdbcUri;
    }
    
    public void setFileDestName(String name) {
        this._fileDestName = name;
    }
    
    public String getFileDestName() {
        return _fileDestName;
    }
    
    public void setJdbcDestName(String name) {
        this._jdbcDestName = name;
    }
    
    public String getJdbcDestName() {
        return _jdbcDestName;
    }

    public void setDirUri(String uri) {
        this._dirUri = uri;
    }

    public String getDirUri() {
        return _dirUri;
    }
    
    public void setTableOrFilename(String name) {
        this._tableOrFilename = name;
    }
    
    public String getTableOrFilename() {
        return _tableOrFilename;
    }

    public String getLoggerName() {
        return _loggerName;
    }

    public void setLoggerName(String name) {
        this._loggerName = name;
    }

    /**
     * Encodes text as UTF-8 by writing it through a buffered writer into a byte stream; flush is
     * needed before toByteArray because the writer holds characters until flushed, so without it
     * the array could come back empty. An empty string gives an empty array.
     */
    static byte[] convertToUTF8Bytes(String text) throws IOException
    {
        byte[] utf8Bytes = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(baos, "UTF-8"));

        try
        {
            bw.write(text);
            bw.flush();
            utf8Bytes = baos.toByteArray();
        }
        finally
        {
            if (bw != null)
            {
                bw.close();
            }
        }

        return utf8Bytes;
    }

}
