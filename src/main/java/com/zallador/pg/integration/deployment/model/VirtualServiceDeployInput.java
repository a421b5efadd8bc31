package com.zallador.pg.integration.deployment.model;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Input for deploying a virtual service to a target gateway. The WSDL bytes are copied on the way
 * in; all other fields are stored as given.
 */
public class VirtualServiceDeployInput {

    protected String key;
    protected String name;
    protected String targetName;
    protected String vsdSchemaVersion;
    protected String serviceDisplayName;
    protected String vsdString;
    protected XMLGregorianCalendar deployed;
    protected byte[] wsdlBytes;
    protected boolean isReplacing = false;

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
     * The openapi schema version of the vsd, can be null
     */
    public String getVsdSchemaVersion() {

        return vsdSchemaVersion;
    }
    public void setVsdSchemaVersion(String inVersion) {
        this.vsdSchemaVersion = inVersion;
    }

    /**
     * The date the service was deployed
     */
    public XMLGregorianCalendar getDeployDate() {

        return deployed;
    }
    public void setDeployDate(XMLGregorianCalendar inCal) {
        this.deployed = inCal;
    }

    /**
     * The base64 string version of the vsd
     */
    public String getVsdString() {

        return vsdString;
    }
    public void setVsdString(String inStr) {
        this.vsdString = inStr;
    }

    /**
     * The optional complete WSDL document
     */
    public byte[] getWsdlBytes() {

        // Returns the stored array itself. It is null until setWsdlBytes is first called.
        return wsdlBytes;
    }
    public void setWsdlBytes(byte[] inBytes) {
        this.wsdlBytes = copyBytes(inBytes);
    }
    /**
     * Null and zero-length input both become a new empty array, so after any setWsdlBytes call the
     * field is never null. A 3-byte input gives a separate 3-byte copy.
     */
    private byte[] copyBytes(byte[] inBytes) {

        byte[] returnBytes = null;
        if ((inBytes != null) && (inBytes.length != 0)) {
            returnBytes = new byte[inBytes.length];
            System.arraycopy(inBytes, 0, returnBytes, 0, inBytes.length);
        } else {
            returnBytes = new byte[0];
        }
        return returnBytes;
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
    
	/**
	 * The display name of the service; falls back to the service name when none was set
	 */
	public String getServiceDisplayName() {
		// The fallback is written into the field, so once this has been read, a later setName no
		// longer changes the display name. Only setServiceDisplayName does.
		if (serviceDisplayName == null) {
			serviceDisplayName = name;
		}
		return serviceDisplayName;
	}
	public void setServiceDisplayName(String serviceDisplayName) {
		this.serviceDisplayName = serviceDisplayName;
	}

    private static final String NL = System.getProperty("line.separator");

    public String inspect() {

        StringBuilder buff = new StringBuilder("VirtualServiceDeployInput:");

        // metadata
        buff.append(NL).append("...serviceKey(").append(this.key).append(")");
        buff.append(NL).append("...serviceName(").append(this.name).append(")");
        buff.append(NL).append("...targetName(").append(this.targetName).append(")");
        buff.append(NL).append("...vsdVersion(").append(this.vsdSchemaVersion).append(")");
        buff.append(NL).append("...deployDate(").append(this.deployed).append(")");
        buff.append(NL).append("...is replacing(").append(this.isReplacing).append(")");

        // the vsd
        buff.append(NL).append("...vsd(").append(this.vsdString).append(")");

        // count the wsdl bytes
        int len = (this.wsdlBytes == null) ? 0 : this.wsdlBytes.length;
        // The count covers both states: null before any setWsdlBytes call and empty after setting
        // null both print 0. Only the length is printed, not the content.
        buff.append(NL).append("...wsdlByte count(").append(len).append(")");

        return buff.toString();
    }
}
