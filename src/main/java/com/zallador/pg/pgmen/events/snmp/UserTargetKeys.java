/*
 * Describes the two SNMP notification destinations as sets of names: each constant supplies a
 * sender bean name, a target bean name and the configuration property keys for host, port,
 * transport protocol, user name, and the authentication and privacy settings. Callers choose a
 * constant and read beans and properties through its getters, so the same code can serve either
 * destination. CENTRASITE keys share the prefix "pg.cs.snmpTarget." and THIRD_PARTY keys share
 * "pg.snmp.userTarget.", and otherwise the two sets match suffix for suffix.
 */
package com.zallador.pg.pgmen.events.snmp;

/**
 * Each abstract getter below must be implemented by every constant, so adding a destination means
 * supplying all fourteen names.
 */
public enum UserTargetKeys {

	CENTRASITE {
		@Override
		public String getSenderBeanName() {
			return "SnmpCentraSiteSender";
		}

		@Override
		public String getTargetBeanName() {
			return "csSnmpTarget";
		}

		@Override
		public String getHostIpPropertyKey() {
			return "pg.cs.snmpTarget.ipAddress";
		}

		@Override
		public String getPortPropertyKey() {
			return "pg.cs.snmpTarget.port";
		}

		@Override
		public String getTransportProtocolPropertyKey() {
			return "pg.cs.snmpTarget.transportProtocol";
		}

		@Override
		public String getUserNamePropertyKey() {
			return "pg.cs.snmpTarget.userName";
		}

		@Override
		public String getAuthKeyPropertyKey() {
			return "pg.cs.snmpTarget.authKey";
		}

		// Each key ending in ".changed" pairs with the key of the same name without that suffix;
		// for example "pg.cs.snmpTarget.authKey.changed" goes with "pg.cs.snmpTarget.authKey".
		@Override
		public String getAuthKeyUpdatePropertyKey() {
			return "pg.cs.snmpTarget.authKey.changed";
		}

		@Override
		public String getAuthProtocolPropertyKey() {
			return "pg.cs.snmpTarget.authProtocol";
		}

		@Override
		public String getUseAuthKeyPropertyKey() {
			return "pg.cs.snmpTarget.useAuth";
		}

		@Override
		public String getPrivacyKeyPropertyKey() {
			return "pg.cs.snmpTarget.privKey";
		}

		@Override
		public String getPrivacyKeyUpdatePropertyKey() {
			return "pg.cs.snmpTarget.privKey.changed";
		}

		@Override
		public String getPrivacyProtocolPropertyKey() {
			return "pg.cs.snmpTarget.privProtocol";
		}

		@Override
		public String getUsePrivacyKeyPropertyKey() {
			return "pg.cs.snmpTarget.usePrivacy";
		}
	},
	/**
	 * Same key layout as CENTRASITE under the "pg.snmp.userTarget." prefix, with its own sender
	 * and target bean names.
	 */
	THIRD_PARTY {
		@Override
		public String getSenderBeanName() {
			return "Snmp3rdPartySender";
		}

		@Override
		public String getTargetBeanName() {
			return "userTarget";
		}

		@Override
		public String getHostIpPropertyKey() {
			return "pg.snmp.userTarget.ipAddress";
		}

		@Override
		public String getPortPropertyKey() {
			return "pg.snmp.userTarget.port";
		}

		@Override
		public String getTransportProtocolPropertyKey() {
			return "pg.snmp.userTarget.transportProtocol";
		}

		@Override
		public String getUserNamePropertyKey() {
			return "pg.snmp.userTarget.userName";
		}

		@Override
		public String getAuthKeyPropertyKey() {
			return "pg.snmp.userTarget.authKey";
		}

		@Override
		public String getAuthKeyUpdatePropertyKey() {
			return "pg.snmp.userTarget.authKey.changed";
		}

		@Override
		public String getAuthProtocolPropertyKey() {
			return "pg.snmp.userTarget.authProtocol";
		}

		@Override
		public String getUseAuthKeyPropertyKey() {
			return "pg.snmp.userTarget.useAuth";
		}

		@Override
		public String getPrivacyKeyPropertyKey() {
			return "pg.snmp.userTarget.privKey";
		}

		@Override
		public String getPrivacyKeyUpdatePropertyKey() {
			return "pg.snmp.userTarget.privKey.changed";
		}

		@Override
		public String getPrivacyProtocolPropertyKey() {
			return "pg.snmp.userTarget.privProtocol";
		}

		@Override
		public String getUsePrivacyKeyPropertyKey() {
			return "pg.snmp.userTarget.usePrivacy";
		}
	};

	/**
	 * These are bean names that callers look up, in contrast to the property-key getters below.
	 */
	public abstract String getSenderBeanName();

	public abstract String getTargetBeanName();

	public abstract String getHostIpPropertyKey();

	public abstract String getPortPropertyKey();

	public abstract String getTransportProtocolPropertyKey();

	public abstract String getUserNamePropertyKey();

	public abstract String getAuthKeyPropertyKey();

	public abstract String getAuthKeyUpdatePropertyKey();

	public abstract String getAuthProtocolPropertyKey();

	public abstract String getUseAuthKeyPropertyKey();

	public abstract String getPrivacyKeyPropertyKey();

	public abstract String getPrivacyKeyUpdatePropertyKey();

	public abstract String getPrivacyProtocolPropertyKey();

	public abstract String getUsePrivacyKeyPropertyKey();
}
