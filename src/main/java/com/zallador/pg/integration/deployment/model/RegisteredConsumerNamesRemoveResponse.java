/*
 * Carries the result of removing consumer names from a service: the service name, a HashSet of
 * consumer names, and a status code and message. ensureConsumerNames creates the set on first use,
 * so getConsumerNames and the add, remove and clear methods all work on a non-null set, while
 * setConsumerNames replaces it outright. inspect lists service, names and status as multi-line
 * text.
 */
package com.zallador.pg.integration.deployment.model;

import com.zallador.pg.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RegisteredConsumerNamesRemoveResponse {

    protected String serviceName;
    protected Set<String> consumerNames;
    protected String statusCode;
    protected String statusMessage;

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

        // Ensures the set exists, then hands back a new HashSet copy, so callers can change the
        // result without touching this response.
        ensureConsumerNames();
        Collection<String> returnList = new HashSet<>();
        returnList.addAll(consumerNames);
        return returnList;
    }
    public void setConsumerNames(Collection<String> inList) {

        // Always builds a fresh set, so null or rejected input leaves an empty set rather than
        // keeping earlier names.
        this.consumerNames = new HashSet<>();
        if (neitherNullNorEmpty(inList)) {
            this.consumerNames.addAll(inList);
        }
    }
    public void addConsumerNames(String... inNames) {

        ensureConsumerNames();
        // Each name is added only when it passes the string check; repeats are absorbed by the
        // set.
        for (String nextName : inNames) {
            if (neitherNullNorEmpty(nextName)) {
                this.consumerNames.add(nextName);
            }
        }
    }
    public boolean removeConsumerName(String inName) {

        // Ensuring first means removing from a response whose set was never filled returns false
        // instead of failing.
        ensureConsumerNames();
        boolean rc = false;
        // A name failing the check is never looked up, so rc stays false; otherwise rc is true
        // only when the set actually held the name.
        if (neitherNullNorEmpty(inName)) {
            rc = this.consumerNames.remove(inName);
        }
        return rc;
    }
    public void clearConsumerNames() {
        // Leaves the set empty but non-null, so later adds reuse it.
        ensureConsumerNames();
        this.consumerNames.clear();
    }

    /**
     * A predefined status code for the result
     */
    public String getStatusCode() {

        return statusCode;
    }
    public void setStatusCode(String inCode) {
        this.statusCode = inCode;
    }

    /**
     * A human-readable status message about the result, if any
     */
    public String getStatusMessage() {

        return statusMessage;
    }
    public void setStatusMessage(String inMessage) {
        this.statusMessage = inMessage;
    }

    private static final String NL = System.getProperty("line.separator");

    public String inspect() {

        StringBuilder buff = new StringBuilder("RegisteredConsumerNamesRemoveResponse:");

        // call result
        buff.append(NL).append("...serviceName(").append(this.serviceName).append(")");
        // The count comes from size(), so it matches the number of lines printed below, in HashSet
        // order.
        if (neitherNullNorEmpty(this.consumerNames)) {
            buff.append(NL).append("...consumer names(").append(consumerNames.size()).append("):");
            for (String nextName : this.consumerNames) {
                buff.append(NL).append("......").append(nextName).append(")");
            }
        } else {
            buff.append(NL).append("...NO consumer names!");
        }
        buff.append(NL).append("...statusCode(").append(this.statusCode).append(")");
        buff.append(NL).append("...statusMsg(").append(this.statusMessage).append(")");

        return buff.toString();
    }

    /**
     * Every accessor of the set goes through here except setConsumerNames, which always builds its
     * own set.
     */
    private void ensureConsumerNames() {

        if (this.consumerNames == null) {
            this.consumerNames = new HashSet<>();
        }
    }
    
	/**
	 * Delegates to CollectionUtils; the String overload below serves single names, this one whole
	 * collections.
	 */
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}

	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}
}
