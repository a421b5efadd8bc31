package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.utils.Utils;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * SnmpCommunityTarget - This class acts as creator for the SNMP community target.
 *
 */
public class SnmpCommunityTarget extends AbstractSnmpTarget {

	/**
	 * The SNMP community name.
	 */
	String communityName;

	/**
	 * Instantiates a new snmp community target.
	 */
	public SnmpCommunityTarget() {
		super();
	}

	/**
	 * Instantiates a new snmp community target.
	 *
	 * @param communityName the community name
	 */
	public SnmpCommunityTarget(String communityName) {
		super();
		this.communityName = communityName;
	}

	/**
	 * Init - Nothing to do here; the target is created lazily in {@link #getTarget()}.
	 */
	public void init() {
	}

	/**
	 * Getter for target field.
	 * 
	 * @return Target
	 */
	@Override
	public Target getTarget() {
		// The target is built only while it is null, so later configuration changes do not reach a
		// target that already exists.
		if (target == null) {
			CommunityTarget communityTarget = new CommunityTarget(
					getAddress(), new OctetString(getCommunityName()));
			// default to SNMP v1
			communityTarget.setVersion(SnmpConstants.version1);
			// Each extended setting must be a numeric String. A missing or non-numeric value
			// throws NumberFormatException, and a value of another type throws ClassCastException.
			communityTarget.setRetries(Integer.parseInt((String)Utils.getConfigurationPropertyValue("extended", "pg.snmp.communityTarget.retries")));
			communityTarget.setTimeout(Long.parseLong((String)Utils.getConfigurationPropertyValue("extended", "pg.snmp.communityTarget.sendTimeOut")));
			communityTarget.setMaxSizeRequestPDU(Integer.parseInt((String)Utils.getConfigurationPropertyValue("extended", "pg.snmp.communityTarget.maxRequestSize")));
			
			// use the SNMPv1 security model (id 1) since the traps are sent in v1
			securityModel = SecurityModels.getInstance().getSecurityModel(
					new Integer32(1));

			target = communityTarget;
		}
		return target;
	}
	
	/**
	 * Gets the community name.
	 * 
	 * @return the community name
	 */
	public String getCommunityName() {
		// The name is reread from configuration on every call, overwriting any value set in the
		// constructor. It is decoded only when isBase64Encoded() reports it as encoded.
		communityName = (String) Utils.getConfigurationPropertyValue("snmpDestinationConfig", "communityName");
		return isBase64Encoded() ? decode(communityName) : communityName;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.pg.pgmen.events.snmp.AbstractSnmpTarget#getPduType()
	 */
	@Override
	public PduType getPduType() {
		return PduType.v1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("communityName: ").append(getCommunityName()).append(";");
		sb.append("targetAddress: ").append(getIpAddress());
		return sb.toString();
	}
}
