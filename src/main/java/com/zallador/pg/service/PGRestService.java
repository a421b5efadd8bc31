/*
 * A REST service that keeps a list of XML schemas parsed from files and a list of operation names;
 * subclasses use the protected constructor to register under another service type.
 */
package com.zallador.pg.service;

import com.zallador.pg.config.DefaultService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.type.ServiceType;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.transform.stream.StreamSource;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;

public class PGRestService extends DefaultService {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGRestService.class, PGLoggingResources.LoggingFacility.CORE);
    private static final WmJournalLogger logger = LOG_RES.logger();

    private ArrayList<XmlSchema> xmlSchemaList = new ArrayList<XmlSchema>();
    private ArrayList<String> operations = new ArrayList<String>();

    public PGRestService(String name) {
        super(ServiceType.REST, name);
    }

    protected PGRestService(ServiceType serviceType, String name) {
        super(serviceType, name);
    }

    /**
     * Returns false and logs, without throwing, when the file does not exist; otherwise each file
     * is read through its own XmlSchemaCollection and appended, and the stream is closed in
     * finally even when parsing fails. A file that exists but cannot be opened still throws
     * IOException.
     */
    public boolean addSchemaEntry(String schemaFilePath) throws IOException {
        File schemaFile = new File(schemaFilePath);
        if (!schemaFile.exists()) {
            logger.error("0070.0175", new Object[] {getName(), schemaFilePath});
            return false;
        }
        InputStream is = new FileInputStream(schemaFilePath);
        try {
            XmlSchemaCollection schemaCol = new XmlSchemaCollection();
            XmlSchema schema = schemaCol.read(new StreamSource(is), null);
            xmlSchemaList.add(schema);
        } finally {
            is.close();
        }
        return true;
    }

    /**
     * Returns the list itself, so changes made by callers show in this service.
     */
    public ArrayList<XmlSchema> getSchema() {
        return xmlSchemaList;
    }

    public ArrayList<String> getOperations() {
        return operations;
    }

    public void setOperations(ArrayList<String> operations) {
        this.operations = operations;
    }
}
