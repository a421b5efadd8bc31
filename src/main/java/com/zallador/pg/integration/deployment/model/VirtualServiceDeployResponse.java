package com.zallador.pg.integration.deployment.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Result of a virtual-service deployment: the service identity, its target, any binding endpoints
 * and the status. The endpoint list is copied on every get and set.
 */
public class VirtualServiceDeployResponse {

    protected String key;
    protected String name;
    protected String targetName;
    protected Collection<String> bindingEndPoints;
    protected String statusCode;
    protected String statusMessage;

    /**
     * The canonical version of a service: webMethods' metadata hub uses the
     * fully qualified service name (FQSN), but we use a slightly different format.
     * In general this will be the FQSN without the zero or one leading slashes,
     * with the zeroth NodeId (the /management node) replaced by a globally-unique key
     */
    public String getKey() {

        return key;
    }
    public void setKey(String inKey) {
        this.key = inKey;
    }

    /**
     * The human-readable name of a service
     */
    public String getName() {

        return name;
    }
    public void setName(String inName) {
        this.name = inName;
    }

    /**
     * The target gateway to which the vsd has been or is being deployed
     */
    public String getTargetName() {

        return targetName;
    }
    public void setTargetName(String inName) {
        this.targetName = inName;
    }

    /**
     * Return the full base url of the service, optional as some service deployment might not generate this
     */
    public Collection<String> getBindingEndPoints() {

        // Returns a new list per call. A field that is still null, before any set or add, is
        // reported here as an empty list.
        Collection<String> returnList = new ArrayList<>();
        if (this.bindingEndPoints != null) {
            returnList.addAll(this.bindingEndPoints);
        }
        return returnList;
    }
    public void addBindingEndPoint(String inEndpoint) {
        
        // The list is created lazily so add works before any set. Nulls and duplicates are kept,
        // in insertion order.
        if (this.bindingEndPoints == null) {
            this.bindingEndPoints = new ArrayList<>();
        }
        this.bindingEndPoints.add(inEndpoint);
    }
    public void setBindingEndPoints(Collection<String> inList) {

        // Replaces rather than merges: a null or empty argument leaves an empty list.
        this.bindingEndPoints = new ArrayList<>();
        if ((inList != null) && (inList.size() > 0)) {
            this.bindingEndPoints.addAll(inList);
        }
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

        StringBuilder buff = new StringBuilder("VirtualServiceDeployResponse:");

        // metadata
        buff.append(NL).append("...serviceKey(").append(this.key).append(")");
        buff.append(NL).append("...serviceName(").append(this.name).append(")");
        buff.append(NL).append("...targetName(").append(this.targetName).append(")");

        // binding endpoints, if any
        buff.append(NL).append("...endpoints:");
        if (this.bindingEndPoints != null) {
            for (String nextPoint : this.bindingEndPoints) {
                buff.append(NL).append("......").append(nextPoint);
            }
        }

        // call result
        buff.append(NL).append("...statusCode(").append(this.statusCode).append(")");
        buff.append(NL).append("...statusMsg(").append(this.statusMessage).append(")");

        return buff.toString();
    }
}
