/*
 * Holds a request to register consumer names against one service: a service name, a modification
 * date, a replace flag and a HashSet of names. ensureConsumerNames creates the set on first use,
 * so the getter and the add, remove and clear methods never hit null, while setConsumerNames
 * always installs a new set. inspect prints every field, listing names one per line.
 */
package com.zallador.pg.integration.deployment.model;

import com.zallador.pg.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

public class RegisteredConsumerNamesUpdateInput {

    protected String serviceName;
    protected Set<String> consumerNames;
    protected XMLGregorianCalendar modified;
    /**
     * Defaults to false, so a request stays non-replacing unless setReplacing(true) is called.
     */
    protected boolean isReplacing = false;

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

        // The caller receives a new HashSet holding the current names, never null and never the
        // stored set itself.
        ensureConsumerNames();
        Collection<String> returnList = new HashSet<>();
        returnList.addAll(consumerNames);
        return returnList;
    }
    public void setConsumerNames(Collection<String> inList) {

        // A fresh set replaces the old one before copying, so passing null or an input that fails
        // the check clears all names.
        this.consumerNames = new HashSet<>();
        if (neitherNullNorEmpty(inList)) {
            this.consumerNames.addAll(inList);
        }
    }
    public void addConsumerNames(String... inNames) {

        ensureConsumerNames();
        // Entries failing the string check are silently skipped; e.g. ("x", "x") stores one name
        // if "x" passes.
        for (String nextName : inNames) {
            if (neitherNullNorEmpty(nextName)) {
                this.consumerNames.add(nextName);
            }
        }
    }
    public boolean removeConsumerName(String inName) {

        ensureConsumerNames();
        boolean rc = false;
        // Only a name passing the check is removed; the result is true just when the set held it,
        // false for rejected or absent names.
        if (neitherNullNorEmpty(inName)) {
            rc = this.consumerNames.remove(inName);
        }
        return rc;
    }
    public void clearConsumerNames() {
        // After this the set is empty but still allocated, so later adds need no re-creation.
        ensureConsumerNames();
        this.consumerNames.clear();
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

    /**
     * Flag if deployment should replace already deployed data; defaults to false
     */
    public boolean isReplacing() {

        return isReplacing;
    }
    public void setReplacing(boolean inFlag) {

        this.isReplacing = inFlag;
    }

    private static final String NL = System.getProperty("line.separator");

    public String inspect() {

        StringBuilder buff = new StringBuilder("RegisteredConsumerNamesUpdateInput:");

        // metadata
        buff.append(NL).append("...serviceName(").append(this.serviceName).append(")");
        buff.append(NL).append("...modifiedDate(").append(this.modified).append(")");
        // The replace flag prints as true or false; the names section follows, or the NO consumer
        // names line when the set is null or fails the collection check.
        buff.append(NL).append("...is replacing(").append(this.isReplacing).append(")");
        if (neitherNullNorEmpty(this.consumerNames)) {
            buff.append(NL).append("...consumer names(").append(consumerNames.size()).append("):");
            // Names appear in HashSet order, which can differ between runs and from insertion
            // order.
            for (String nextName : this.consumerNames) {
                buff.append(NL).append("......").append(nextName).append(")");
            }
        } else {
            buff.append(NL).append("...NO consumer names!");
        }

        return buff.toString();
    }

    /**
     * Lazy allocation keeps a newly constructed object with a null set until a getter or mutator
     * first needs it.
     */
    private void ensureConsumerNames() {

        if (this.consumerNames == null) {
            this.consumerNames = new HashSet<>();
        }
    }
    
	/**
	 * Static helpers forward to CollectionUtils; the overload is resolved at compile time from the
	 * argument's declared type.
	 */
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}

	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}

}
