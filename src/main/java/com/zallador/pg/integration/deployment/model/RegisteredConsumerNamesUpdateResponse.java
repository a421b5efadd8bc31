/*
 * Carries the result of registering consumer names against a service: the service name, a HashSet
 * of consumer names, and a status code and message. ensureConsumerNames allocates the set on first
 * use, so getConsumerNames and the add, remove and clear methods always see a non-null set, while
 * setConsumerNames installs a new one. inspect reports service, names and status as multi-line
 * text.
 */
package com.zallador.pg.integration.deployment.model;

import com.zallador.pg.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RegisteredConsumerNamesUpdateResponse {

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

        // Allocates the set if needed, then returns a new HashSet copy, so edits by the caller
        // leave this response unchanged.
        ensureConsumerNames();
        Collection<String> returnList = new HashSet<>();
        returnList.addAll(consumerNames);
        return returnList;
    }
    public void setConsumerNames(Collection<String> inList) {

        // Any previous set is discarded; when the input is null or fails the check the response
        // ends with an empty set.
        this.consumerNames = new HashSet<>();
        if (neitherNullNorEmpty(inList)) {
            this.consumerNames.addAll(inList);
        }
    }
    public void addConsumerNames(String... inNames) {

        ensureConsumerNames();
        for (String nextName : inNames) {
            // Each name must pass the string check to be stored; since the field is a set, adding
            // an existing name changes nothing.
            if (neitherNullNorEmpty(nextName)) {
                this.consumerNames.add(nextName);
            }
        }
    }
    public boolean removeConsumerName(String inName) {

        // Calling ensure first lets removal on a fresh response simply return false.
        ensureConsumerNames();
        boolean rc = false;
        // Rejected names skip the lookup and leave rc false; otherwise rc reports whether the set
        // contained the name.
        if (neitherNullNorEmpty(inName)) {
            rc = this.consumerNames.remove(inName);
        }
        return rc;
    }
    public void clearConsumerNames() {
        // Empties the set without discarding it, keeping the non-null state the other methods rely
        // on.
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

        StringBuilder buff = new StringBuilder("RegisteredConsumerNamesUpdateResponse:");

        // call result
        buff.append(NL).append("...serviceName(").append(this.serviceName).append(")");
        // Reads the field directly, so a set never allocated falls through to the NO consumer
        // names line; otherwise the size is printed before the names.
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
     * Used by every set accessor except setConsumerNames, which always creates its own set.
     */
    private void ensureConsumerNames() {

        if (this.consumerNames == null) {
            this.consumerNames = new HashSet<>();
        }
    }
    
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}

	/**
	 * String variant used for single names in the add and remove methods; the collection variant
	 * above serves setConsumerNames and inspect.
	 */
	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}

}
