/*
 * Holds a request to remove consumer names registered against one service: a service name, a
 * modification date and a HashSet of names. The set is created lazily by ensureConsumerNames, so
 * getConsumerNames and addConsumerNames never see it null, while setConsumerNames always swaps in
 * a new set. inspect renders the whole state as multi-line text.
 */
package com.zallador.pg.integration.deployment.model;

import com.zallador.pg.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

public class RegisteredConsumerNamesRemoveInput {

    protected String serviceName;
    protected Set<String> consumerNames;
    protected XMLGregorianCalendar modified;

    /**
     * The URL path of a service
     */
    public String getServiceName() {

        return serviceName;
    }
    public void setServiceName(String inName) {

        this.serviceName = inName;
    }

    /**
     * The set of consumer names asserted against the service
     */
    public Collection<String> getConsumerNames() {

        // Creates the set first so the copy below never reads null; the caller gets a new HashSet,
        // so changing it does not change this object.
        ensureConsumerNames();
        Collection<String> returnList = new HashSet<>();
        returnList.addAll(consumerNames);
        return returnList;
    }
    public void setConsumerNames(Collection<String> inList) {

        // A new set is built even when the input is null or fails the check, so any earlier names
        // are dropped and the field ends non-null, possibly empty.
        this.consumerNames = new HashSet<>();
        if (neitherNullNorEmpty(inList)) {
            this.consumerNames.addAll(inList);
        }
    }
    public void addConsumerNames(String... inNames) {

        ensureConsumerNames();
        // Names that fail the string check are skipped, and duplicates collapse in the set, e.g.
        // adding "a", "a", "b" leaves two entries if all pass.
        for (String nextName : inNames) {
            if (neitherNullNorEmpty(nextName)) {
                this.consumerNames.add(nextName);
            }
        }
    }

    /**
     * The most recent modification date of this record
     */
    public XMLGregorianCalendar getModified() {

        return modified;
    }
    public void setModified(XMLGregorianCalendar inCal) {
        this.modified = inCal;
    }

    private static final String NL = System.getProperty("line.separator");

    public String inspect() {

        StringBuilder buff = new StringBuilder("RegisteredConsumerNamesRemoveInput:");

        // metadata
        buff.append(NL).append("...serviceName(").append(this.serviceName).append(")");
        buff.append(NL).append("...modifiedDate(").append(this.modified).append(")");

        // Reads the field directly without ensureConsumerNames, so a set never touched by a
        // mutator or getter is still null and takes the else branch; HashSet iteration gives no
        // fixed name order.
        if (neitherNullNorEmpty(this.consumerNames)) {
            buff.append(NL).append("...consumer names(").append(consumerNames.size()).append("):");
            for (String nextName : this.consumerNames) {
                buff.append(NL).append("......").append(nextName).append(")");
            }
        } else {
            buff.append(NL).append("...NO consumer names!");
        }

        return buff.toString();
    }

    private void ensureConsumerNames() {

        if (this.consumerNames == null) {
            this.consumerNames = new HashSet<>();
        }
    }
    
	/**
	 * Both overloads delegate to CollectionUtils; which one runs is picked by the argument's
	 * static type.
	 */
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}

	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}

}
