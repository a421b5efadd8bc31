package com.zallador.pg.integration.deployment.model;

import com.zallador.pg.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Input for updating a deployed consumer application. Both collections are private ArrayLists:
 * setters copy the argument and getters return a fresh copy, so callers never share the stored
 * list.
 */
public class ConsumerApplicationUpdateInput {

    // metadata of a deployed application
    protected String key;
    protected String name;
    protected String description;
    /**
     * Starts as an empty string rather than null, so inspect shows "partnerId()" until it is set.
     * setPartnerid stores null as given.
     */
    protected String partnerid = "";
    protected String version;
    protected String certificateString;
    protected XMLGregorianCalendar created;
    protected XMLGregorianCalendar modified;
    protected Collection<String> ipAddresses;
    protected Collection<String> identificationTokens;
    /**
     * A primitive flag, so it reads false until setReplacing(true) is called.
     */
    protected boolean isReplacing = false;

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
     * A human-readable description of the consumer application
     */
    public String getDescription() {

        return description;
    }
    public void setDescription(String inDesc) {
        this.description = inDesc;
    }

    /**
     * The client-supplied, globally unique name of the partner with which
     * this application is associated
     */
    public String getPartnerid() {
        
        return partnerid;
    }
    
    /**
     * The client-supplied, globally unique name of the partner with which
     * this application is associated
     */
    public void setPartnerid(String partnerid) {
        
        this.partnerid = partnerid;
    }
    
    /**
     * A human-readable represention of the version of which the
     * consumer's apis are different
     */
    public String getVersion() {

        return version;
    }
    public void setVersion(String inVersion) {
        this.version = inVersion;
    }

    /**
     * The initial creation date of the consumer application record
     */
    public XMLGregorianCalendar getCreated() {

        return created;
    }
    public void setCreated(XMLGregorianCalendar inCal) {
        this.created = inCal;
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
     * The base64 string version of the consumer application digitial certificate, if any
     */
    public String getCertificateString() {

        return certificateString;
    }
    public void setCertificateString(String inString) {
        this.certificateString = inString;
    }

    /**
     * Whitelist of client IP addresses from which the consumer appliation can invoke APIs
     */
    public Collection<String> getIpAddresses() {

        // Returns a new list on every call, so edits to it do not reach this object. An unset
        // field yields an empty list rather than null.
        Collection<String> returnList = new ArrayList<>();
        if (this.ipAddresses != null) {
            returnList.addAll(this.ipAddresses);
        }
        return returnList;
    }
    public void addIpAddress(String inAddress) {

        // The list is created lazily so add works before any set call. Null and duplicate
        // addresses are kept as given.
        if (this.ipAddresses == null) {
            this.ipAddresses = new ArrayList<>();
        }
        this.ipAddresses.add(inAddress);
    }
    public void setIpAddresses(Collection<String> inList) {

        // Always replaces the stored list with a new one, so a null or empty argument clears it.
        // Later changes to inList are not seen here.
        this.ipAddresses = new ArrayList<>();
        if ((inList != null) && (inList.size() > 0)) {
            this.ipAddresses.addAll(inList);
        }
    }

    /**
     * List of client identification token pairs name:APIKey, name:JWT, etc. 
     * from which the consumer appliation can invoke APIs
     */
    public Collection<String> getIdentificationTokens() {

        Collection<String> returnList = new ArrayList<>();
        if (this.identificationTokens != null) {
            returnList.addAll(this.identificationTokens);
        }
        return returnList;
    }
    public void addIdentificationToken(String inToken) {

        // Uses the same lazy creation as addIpAddress. Tokens are stored as given, neither parsed
        // nor checked.
        if (this.identificationTokens == null) {
            this.identificationTokens = new ArrayList<>();
        }
        this.identificationTokens.add(inToken);
    }
    public void setIdentificationTokens(Collection<String> inList) {

        // Follows the same replace-and-copy rule as setIpAddresses.
        this.identificationTokens = new ArrayList<>();
        if ((inList != null) && (inList.size() > 0)) {
            this.identificationTokens.addAll(inList);
        }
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
    
    protected static final String NL = System.getProperty("line.separator");

    public String inspect() {

        StringBuilder buff = new StringBuilder("ConsumerApplicationDeployInput:");

        // metadata
        buff.append(NL).append("...consumerKey(").append(this.key).append(")");
        buff.append(NL).append("...partnerId(").append(this.partnerid).append(")");
        buff.append(NL).append("...consumerName(").append(this.name).append(")");
        buff.append(NL).append("...description(").append(this.description).append(")");
        buff.append(NL).append("...version(").append(this.version).append(")");
        buff.append(NL).append("...createdDate(").append(this.created).append(")");
        buff.append(NL).append("...modifiedDate(").append(this.modified).append(")");
        buff.append(NL).append("...is replacing(").append(this.isReplacing).append(")");
        buff.append(NL).append("...certificateString(").append(this.certificateString).append(")");
        addStringCollection(buff, "...IP addresses:", this.ipAddresses);
        addStringCollection(buff, "...ID tokens:", this.identificationTokens);

        return buff.toString();
    }

    /**
     * Prints the label, then one indented line per element. If CollectionUtils judges the
     * collection null or empty, it prints the label followed by " none", e.g. "...ID tokens:
     * none".
     */
    protected static void addStringCollection(StringBuilder inBuff, String inLabel, Collection<String> inCollection) {

        if (neitherNullNorEmpty(inCollection)) {
            inBuff.append(NL).append(inLabel);
            for (String nextToken : inCollection) {
                inBuff.append(NL).append("......").append(nextToken);
            }
        } else {
            inBuff.append(NL).append(inLabel).append(" none");
        }
    }

	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
}
