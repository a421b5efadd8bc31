package com.zallador.pg.pgmen.events.snmp;

/**
 * Constants for the SNMP configuration.
 */
public interface SnmpConfigurationConstants {
	
	/** Bean name of the CentraSite SNMP event destination. */
	public static final String CS_SENDER_BEAN_NAME = "SnmpCentraSiteSender";
	
	/** Bean name of the 3rd-party SNMP event destination. */
	public static final String THIRD_PARTY_SENDER_BEAN_NAME = "Snmp3rdPartySender";
	
	/** Bean name of the CentraSite target for SNMP. */
	public static final String CS_TARGET_BEAN_NAME = "csSnmpTarget";
	
	/** Bean name of the community target for SNMP. */
	public static final String COMMUNITY_TARGET_BEAN_NAME = "communityTarget";
	
	/** Bean name of the user target for SNMP. */
	public static final String USER_TARGET_BEAN_NAME = "userTarget";
	
	/** Bean property key to enable CentraSite target for SNMP. */
	public static final String CS_SEND_ENABLED_PROP_KEY = "pg.cs.snmpTarget.sendTraps";
	
	/** Bean property key to enable the custom target for SNMP. */
	public static final String CUSTOM_SEND_ENABLED_PROP_KEY = "pg.snmp.customTarget.sendTraps";
	
	/** Bean property key of the custom target for SNMP. */
	public static final String CUSTOM_TARGET_PROP_KEY = "pg.snmp.customTarget";
	
	/** Bean property value of the user target for SNMP. */
	public static final String CUSTOM_TARGET_PROP_USER_VALUE = USER_TARGET_BEAN_NAME;
	
	/** Bean property value of the community target for SNMP. */
	public static final String CUSTOM_TARGET_PROP_COMMUNITY_VALUE = COMMUNITY_TARGET_BEAN_NAME;
	
	/** Bean property IP address key of the CentraSite target for SNMP. */
	public static final String CS_HOST_PROP_KEY = "pg.cs.snmpTarget.ipAddress";
	
	/** Bean property port key of the CentraSite target for SNMP. */
	public static final String CS_PORT_PROP_KEY = "pg.cs.snmpTarget.port";
	
	/** Bean property protocol key of the CentraSite target for SNMP. */
	public static final String CS_PROTOCOL_PROP_KEY = "pg.cs.snmpTarget.transportProtocol";
	
	/** Bean property user key of the CentraSite target for SNMP. */
	public static final String CS_USER_NAME_PROP_KEY = "pg.cs.snmpTarget.userName";
	
	/** Bean property authorization key key of the CentraSite target for SNMP. */
	public static final String CS_AUTH_KEY_PROP_KEY = "pg.cs.snmpTarget.authKey";
	
	/** Bean property update key for the authorization key key of the CentraSite target for SNMP. */
	public static final String CS_UPDATE_AUTH_KEY_PROP_KEY = "pg.cs.snmpTarget.authKey.changed";
	
	/** Bean property authorization usage key of the CentraSite target for SNMP. */
	public static final String CS_USE_AUTH_PROP_KEY = "pg.cs.snmpTarget.useAuth";
	
	/** Bean property authorization protocol key of the CentraSite target for SNMP. */
	public static final String CS_AUTH_PROTOCOL_KEY = "pg.cs.snmpTarget.authProtocol";
	
	/** Bean property privacy key key of the CentraSite target for SNMP. */
	public static final String CS_PRIV_KEY_PROP_KEY = "pg.cs.snmpTarget.privKey";
	
	/** Bean property update key for the privacy key key of the CentraSite target for SNMP. */
	public static final String CS_UPDATE_PRIV_KEY_PROP_KEY = "pg.cs.snmpTarget.privKey.changed";
	
	/** Bean property privacy usage key of the CentraSite target for SNMP. */
	public static final String CS_USE_PRIV_PROP_KEY = "pg.cs.snmpTarget.usePrivacy";
	
	/** Bean property privacy protocol key of the CentraSite target for SNMP. */
	public static final String CS_PRIV_PROTOCOL_KEY = "pg.cs.snmpTarget.privProtocol";
	
	
	/** Bean property IP address key of the user target for SNMP. */
	public static final String USER_HOST_IP_PROP_KEY = "pg.snmp.userTarget.ipAddress";
	
	/** Bean property port key of the user target for SNMP. */
	public static final String USER_PORT_PROP_KEY = "pg.snmp.userTarget.port";
	
	/** Bean property protocol key of the user target for SNMP. */
	public static final String USER_PROTOCOL_PROP_KEY = "pg.snmp.userTarget.transportProtocol";
	
	/** Bean property user key of the user target for SNMP. */
	public static final String USER_USER_NAME_PROP_KEY = "pg.snmp.userTarget.userName";
	
	/** Bean property authorization key key of the user target for SNMP. */
	public static final String USER_AUTH_KEY_PROP_KEY = "pg.snmp.userTarget.authKey";
	
	/** Bean property update key for the authorization key key of the user target for SNMP. */
	public static final String USER_UPDATE_AUTH_KEY_PROP_KEY = "pg.snmp.userTarget.authKey.changed";
	
	/** Bean property authorization usage key of the user target for SNMP. */
	public static final String USER_USE_AUTH_PROP_KEY = "pg.snmp.userTarget.useAuth";
	
	/** Bean property authorization protocol key of the user target for SNMP. */
	public static final String USER_AUTH_PROTOCOL_KEY = "pg.snmp.userTarget.authProtocol";
	
	/** Bean property privacy key key of the user target for SNMP. */
	public static final String USER_PRIV_KEY_PROP_KEY = "pg.snmp.userTarget.privKey";
	
	/** Bean property update key for the privacy key key of the user target for SNMP. */
	public static final String USER_UPDATE_PRIV_KEY_PROP_KEY = "pg.snmp.userTarget.privKey.changed";
	
	/** Bean property privacy usage key of the user target for SNMP. */
	public static final String USER_USE_PRIV_PROP_KEY = "pg.snmp.userTarget.usePrivacy";
	
	/** Bean property privacy protocol key of the user target for SNMP. */
	public static final String USER_PRIV_PROTOCOL_KEY = "pg.snmp.userTarget.privProtocol";
	
	
	/** Bean property IP address key of the community target for SNMP. */
	public static final String COMM_HOST_IP_PROP_KEY = "pg.snmp.communityTarget.ipAddress";
	
	/** Bean property port key of the community target for SNMP. */
	public static final String COMM_PORT_PROP_KEY = "pg.snmp.communityTarget.port";
	
	/** Bean property protocol key of the community target for SNMP. */
	public static final String COMM_PROTOCOL_PROP_KEY = "pg.snmp.communityTarget.transportProtocol";
	
	/** Bean property user key of the community target for SNMP. */
	public static final String COMM_USER_NAME_PROP_KEY = "pg.snmp.communityTarget.userName";
	
	/** Bean property community name key of the community target for SNMP. */
	public static final String COMM_COMMUNITY_NAME_PROP_KEY = "pg.snmp.communityTarget.communityName";
	
	/** Bean property enable publish life cycle events flag key for SNMP. */
	public static final String ENABLE_LIFE_CYCLE_EVENTS_PROP_KEY = "pg.PgMenConfiguration.publishLifeCycleEvents";
	
	/** Bean property enable publish error events flag key for SNMP. */
	public static final String ENABLE_ERROR_EVENTS_PROP_KEY = "pg.PgMenConfiguration.publishErrorEvents";

	/** Bean property enable publish policy violation events flag for SNMP. */
	public static final String ENABLE_PV_EVENTS_PROP_KEY = "pg.PgMenConfiguration.publishPolicyViolationEvents";

}
