package com.zallador.pg.integration.deployment.model;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Carries what is needed to remove one deployed consumer application. Key, name and modified start
 * null, and no setter checks its argument.
 */
public class ConsumerApplicationRemoveInput {

    protected String key;
    protected String name;
    protected XMLGregorianCalendar modified;

    /**
     * The gateway-supplied globally unique identifier of the consumer application
     */
    public String getKey() {

        return key;
    }
    public void setKey(String inKey) {
        this.key = inKey;
    }

    /**
     * The client-supplied, globally unique name of the consumer application
     */
    public String getName() {

        return name;
    }
    public void setName(String inName) {
        this.name = inName;
    }

    /**
     * The most recent modification date of the deployed consumer application record
     */
    public XMLGregorianCalendar getModified() {

        return modified;
    }
    public void setModified(XMLGregorianCalendar inCal) {
        this.modified = inCal;
    }

    /**
     * This is the platform line separator, so inspect text differs between operating systems.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Builds a multi-line log view. Null fields print as "null", and the calendar prints in its
     * XML lexical form.
     */
    public String inspect() {

        StringBuilder buff = new StringBuilder("ConsumerApplicationRemoveInput:");

        // metadata
        buff.append(NL).append("...consumerKey(").append(this.key).append(")");
        buff.append(NL).append("...consumerName(").append(this.name).append(")");
        buff.append(NL).append("...modifiedDate(").append(this.modified).append(")");

        return buff.toString();
    }
}
