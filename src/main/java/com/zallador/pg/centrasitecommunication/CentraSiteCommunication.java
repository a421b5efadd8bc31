/*
 * Holds connection, credential and SNMP trap settings as a serializable bean made only of string
 * properties. Every field, including ports, intervals, flags and passwords, is a private String
 * that is reached only through its getter and setter pair. The accessors do no parsing, apply no
 * defaults and run no checks, so an unset value reads back as null. Instances share no state
 * beyond the two static constants, and the setters may be called in any order. The object can be
 * serialized whole under a fixed version id.
 */
package com.zallador.pg.centrasitecommunication;

import java.io.Serializable;

public class CentraSiteCommunication implements Serializable {
    /**
     * Fixed serialization version. Keeping it at 1L lets older serialized copies still load after
     * fields are added, because default serialization fills fields missing from the stream with
     * null. Changing it makes older streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * This constant is static, so it is not written out when an instance is serialized. As a
     * public compile-time constant, its value is copied into classes that read it, so those
     * classes must be rebuilt if the value changes.
     */
    public static final String CS_CACHE_KEY = "CentraSiteCommunicationDetails";

    /**
     * Connection settings kept as text, so a non-numeric port or an empty string is stored here
     * unchanged.
     */
    private String protocol;
    private String hostName; 
    private String targetName;
    private String uddiPort;
    private String csUsername;
    /**
     * Credential held in a plain String field. It is not transient, so it is written out with the
     * rest of the object whenever the object is serialized.
     */
    private String csPassword;
    /**
     * This field is text despite its is prefix. Its accessors are isPerfEnabled and
     * setPerfEnabled, so the property name differs from the field name.
     */
    private String isPerfEnabled;
    private String publishInterval;
    private String apiKeyHeader;

    /**
     * SNMP settings for the primary trap target. The use-authorization and use-privacy values are
     * strings, and nothing here ties the password and protocol fields to them, so each value is
     * stored whatever the flags say.
     */
    private String sendTraps;
    private String snmpHostname;
    private String snmpPort;
    private String snmpTransportProtocol;
    private String snmpUserName;
    private String snmpUseAuthorization;
    private String snmpAuthorizationPassword;
    private String snmpAuthorizationProtocol;
    private String snmpUsePrivacy;
    private String snmpPrivacyPassword;
    private String snmpPrivacyProtocol;
    /**
     * Event toggles, also stored as text and exposed through is-prefixed getters.
     */
    private String enablePvEvents;
    private String enableLifeCycleEvents;
    private String enableErrorEvents;
    /**
     * Third-party target settings, split into a user group with authorization and privacy fields
     * and a community group with a community name. Each value is set on its own, so both groups
     * can hold values at once.
     */
    private String thirdPartySnmpTargetType;
    private String thirdPartySendTraps;
    private String thirdPartyUserHostName;
    private String thirdPartyUserPort;
    private String thirdPartyUserTransportProtocol;
    private String thirdPartyUserUsername;
    private String thirdPartyUserUseAuthorization;
    private String thirdPartyUserAuthorizationPassword;
    private String thirdPartyUserAuthorizationProtocol;
    private String thirdPartyUserUsePrivacy;
    private String thirdPartyUserPrivacyPassword;
    private String thirdPartyUserPrivacyProtocol;
    private String thirdPartyCommunityHostName;
    private String thirdPartyCommunityPort;
    private String thirdPartyCommunityTransportProtocol;
    private String thirdPartyCommunityCommunityname;

    /**
     * Returns null until the setter has run, as every getter here does.
     */
    public String getCsUsername() {
        return csUsername;
    }

    /**
     * Stores the argument as given, including null or an empty string, with no trimming. Every
     * setter below behaves the same way.
     */
    public void setCsUsername(String csUsername) {
        this.csUsername = csUsername;
    }

    public String getCsPassword() {
        return csPassword;
    }

    public void setCsPassword(String csPassword) {
        this.csPassword = csPassword;
    }


    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getUddiPort() {
        return uddiPort;
    }

    public void setUddiPort(String uddiPort) {
        this.uddiPort = uddiPort;
    }

    /**
     * Returns the stored text, not a boolean, so the caller must parse it. For example,
     * Boolean.parseBoolean reads "TRUE" as true but reads null or "yes" as false.
     */
    public String isPerfEnabled() {
        return isPerfEnabled;
    }

    /**
     * Pairs with isPerfEnabled. Because the prefixes differ, searching for the field name will not
     * find these accessors.
     */
    public void setPerfEnabled(String isPerfEnabled) {
        this.isPerfEnabled = isPerfEnabled;
    }

    public String getPublishInterval() {
        return publishInterval;
    }

    /**
     * Stores the interval as text with no unit or range check, so a value such as "0" or "-5" is
     * kept as given.
     */
    public void setPublishInterval(String publishInterval) {
        this.publishInterval = publishInterval;
    }

    public String getSendTraps() {
        return sendTraps;
    }

    public void setSendTraps(String sendTraps) {
        this.sendTraps = sendTraps;
    }

    public String getSnmpHostname() {
        return snmpHostname;
    }

    public void setSnmpHostname(String snmpHostname) {
        this.snmpHostname = snmpHostname;
    }

    public String getSnmpPort() {
        return snmpPort;
    }

    /**
     * Stores the port as text. Both "161" and "abc" are accepted, and no 0 to 65535 range applies
     * here.
     */
    public void setSnmpPort(String snmpPort) {
        this.snmpPort = snmpPort;
    }

    public String getSnmpTransportProtocol() {
        return snmpTransportProtocol;
    }

    public void setSnmpTransportProtocol(String snmpTransportProtocol) {
        this.snmpTransportProtocol = snmpTransportProtocol;
    }

    public String getSnmpUserName() {
        return snmpUserName;
    }

    public void setSnmpUserName(String snmpUserName) {
        this.snmpUserName = snmpUserName;
    }

    public String getSnmpUseAuthorization() {
        return snmpUseAuthorization;
    }

    public void setSnmpUseAuthorization(String snmpUseAuthorization) {
        this.snmpUseAuthorization = snmpUseAuthorization;
    }

    public String getSnmpAuthorizationPassword() {
        return snmpAuthorizationPassword;
    }

    public void setSnmpAuthorizationPassword(String snmpAuthorizationPassword) {
        this.snmpAuthorizationPassword = snmpAuthorizationPassword;
    }

    public String getSnmpAuthorizationProtocol() {
        return snmpAuthorizationProtocol;
    }

    public void setSnmpAuthorizationProtocol(String snmpAuthorizationProtocol) {
        this.snmpAuthorizationProtocol = snmpAuthorizationProtocol;
    }

    public String getSnmpUsePrivacy() {
        return snmpUsePrivacy;
    }

    public void setSnmpUsePrivacy(String snmpUsePrivacy) {
        this.snmpUsePrivacy = snmpUsePrivacy;
    }

    public String getSnmpPrivacyPassword() {
        return snmpPrivacyPassword;
    }

    public void setSnmpPrivacyPassword(String snmpPrivacyPassword) {
        this.snmpPrivacyPassword = snmpPrivacyPassword;
    }

    public String getSnmpPrivacyProtocol() {
        return snmpPrivacyProtocol;
    }

    public void setSnmpPrivacyProtocol(String snmpPrivacyProtocol) {
        this.snmpPrivacyProtocol = snmpPrivacyProtocol;
    }

    /**
     * The getter and setter spell PVEvents while the field is enablePvEvents, so the property's
     * case differs from the field's.
     */
    public String isEnablePVEvents() {
        return enablePvEvents;
    }

    public void setEnablePVEvents(String enablePvEvents) {
        this.enablePvEvents = enablePvEvents;
    }

    public String isEnableLifeCycleEvents() {
        return enableLifeCycleEvents;
    }

    public void setEnableLifeCycleEvents(String enableLifeCycleEvents) {
        this.enableLifeCycleEvents = enableLifeCycleEvents;
    }

    public String isEnableErrorEvents() {
        return enableErrorEvents;
    }

    public void setEnableErrorEvents(String enableErrorEvents) {
        this.enableErrorEvents = enableErrorEvents;
    }

    /**
     * Written on one line with a space after "this.", which Java accepts. It assigns the field
     * like the other setters.
     */
    public void setApiKeyHeader(String apiKeyHeader) { this. apiKeyHeader = apiKeyHeader; }

    public String getApiKeyHeader() {
		return apiKeyHeader;
	}

	/**
	 * The target type is free text. Nothing here checks it against the user or community groups
	 * below, so setting it neither clears nor validates those fields.
	 */
	public String getThirdPartySnmpTargetType() {
		return thirdPartySnmpTargetType;
	}

	public void setThirdPartySnmpTargetType(String thirdPartySnmpTargetType) {
		this.thirdPartySnmpTargetType = thirdPartySnmpTargetType;
	}

	public String getThirdPartySendTraps() {
		return thirdPartySendTraps;
	}

	public void setThirdPartySendTraps(String thirdPartySendTraps) {
		this.thirdPartySendTraps = thirdPartySendTraps;
	}

	public String getThirdPartyUserHostName() {
		return thirdPartyUserHostName;
	}

	public void setThirdPartyUserHostName(String thirdPartyUserHostName) {
		this.thirdPartyUserHostName = thirdPartyUserHostName;
	}

	public String getThirdPartyUserPort() {
		return thirdPartyUserPort;
	}

	public void setThirdPartyUserPort(String thirdPartyUserPort) {
		this.thirdPartyUserPort = thirdPartyUserPort;
	}

	public String getThirdPartyUserTransportProtocol() {
		return thirdPartyUserTransportProtocol;
	}

	public void setThirdPartyUserTransportProtocol(String thirdPartyUserTransportProtocol) {
		this.thirdPartyUserTransportProtocol = thirdPartyUserTransportProtocol;
	}

	public String getThirdPartyUserUsername() {
		return thirdPartyUserUsername;
	}

	public void setThirdPartyUserUsername(String thirdPartyUserUsername) {
		this.thirdPartyUserUsername = thirdPartyUserUsername;
	}

	public String getThirdPartyUserUseAuthorization() {
		return thirdPartyUserUseAuthorization;
	}

	public void setThirdPartyUserUseAuthorization(String thirdPartyUserUseAuthorization) {
		this.thirdPartyUserUseAuthorization = thirdPartyUserUseAuthorization;
	}

	public String getThirdPartyUserAuthorizationPassword() {
		return thirdPartyUserAuthorizationPassword;
	}

	/**
	 * Stores and returns the password unchanged, with no masking, so it is carried in every
	 * serialized copy of this object.
	 */
	public void setThirdPartyUserAuthorizationPassword(String thirdPartyUserAuthorizationPassword) {
		this.thirdPartyUserAuthorizationPassword = thirdPartyUserAuthorizationPassword;
	}

	public String getThirdPartyUserAuthorizationProtocol() {
		return thirdPartyUserAuthorizationProtocol;
	}

	public void setThirdPartyUserAuthorizationProtocol(String thirdPartyUserAuthorizationProtocol) {
		this.thirdPartyUserAuthorizationProtocol = thirdPartyUserAuthorizationProtocol;
	}

	public String getThirdPartyUserUsePrivacy() {
		return thirdPartyUserUsePrivacy;
	}

	public void setThirdPartyUserUsePrivacy(String thirdPartyUserUsePrivacy) {
		this.thirdPartyUserUsePrivacy = thirdPartyUserUsePrivacy;
	}

	public String getThirdPartyUserPrivacyPassword() {
		return thirdPartyUserPrivacyPassword;
	}

	public void setThirdPartyUserPrivacyPassword(String thirdPartyUserPrivacyPassword) {
		this.thirdPartyUserPrivacyPassword = thirdPartyUserPrivacyPassword;
	}

	public String getThirdPartyUserPrivacyProtocol() {
		return thirdPartyUserPrivacyProtocol;
	}

	public void setThirdPartyUserPrivacyProtocol(String thirdPartyUserPrivacyProtocol) {
		this.thirdPartyUserPrivacyProtocol = thirdPartyUserPrivacyProtocol;
	}

	public String getThirdPartyCommunityHostName() {
		return thirdPartyCommunityHostName;
	}

	public void setThirdPartyCommunityHostName(String thirdPartyCommunityHostName) {
		this.thirdPartyCommunityHostName = thirdPartyCommunityHostName;
	}

	public String getThirdPartyCommunityPort() {
		return thirdPartyCommunityPort;
	}

	public void setThirdPartyCommunityPort(String thirdPartyCommunityPort) {
		this.thirdPartyCommunityPort = thirdPartyCommunityPort;
	}

	public String getThirdPartyCommunityTransportProtocol() {
		return thirdPartyCommunityTransportProtocol;
	}

	public void setThirdPartyCommunityTransportProtocol(String thirdPartyCommunityTransportProtocol) {
		this.thirdPartyCommunityTransportProtocol = thirdPartyCommunityTransportProtocol;
	}

	public String getThirdPartyCommunityCommunityname() {
		return thirdPartyCommunityCommunityname;
	}

	/**
	 * Calling any setter again replaces the earlier value, and the order in which the setters run
	 * does not change the final state.
	 */
	public void setThirdPartyCommunityCommunityname(String thirdPartyCommunityCommunityname) {
		this.thirdPartyCommunityCommunityname = thirdPartyCommunityCommunityname;
	}

}
