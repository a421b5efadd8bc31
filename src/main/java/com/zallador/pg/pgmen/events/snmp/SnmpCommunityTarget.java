package com.zallador.pg.pgmen.events.snmp;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * Provides a {@link CommunityTarget} with some default configurations that aren't configurable
 * via Spring/XBean
 */
public class SnmpCommunityTarget
    extends AbstractSnmpTarget {

  /**
   * Stored as configured. It may be Base64 encoded, and getCommunityName decodes it when
   * isBase64Encoded() is true.
   */
  String communityName;
  
  
  /**
   * An empty constructor needed to support spring wiring of properties if any.
   */
  public SnmpCommunityTarget() {
    super();
  }
  
  
  /**
   * A constructor preparing the internal state using the data provided.
   * 
   * @param communityName
   *          The community name to use for authentication and authorization of SNMP calls.
   */
  public SnmpCommunityTarget(String communityName) {
    super();
    this.communityName = communityName;
  }


  public void init() {
    // default implementation: do nothing
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.pg.pgmen.events.snmp.AbstractSnmpTarget#getTarget()
   */
  @Override
  public Target getTarget() {
    // Built once and cached. Later changes to the community name, address, retries, timeout or
    // size do not reach an already built target.
    if (target == null) {
      CommunityTarget communityTarget =
          new CommunityTarget(getAddress(), new OctetString(getCommunityName()));
      // Version 1 matches the v1 PDUs returned by getPduType.
      communityTarget.setVersion(SnmpConstants.version1);
      communityTarget.setRetries(getRetries());
      communityTarget.setTimeout(getTimeOut());
      communityTarget.setMaxSizeRequestPDU(getMaxRequestSize());
      // Fetched only when the target is first built.
      this.securityModel = SecurityModels.getInstance().getSecurityModel(new Integer32(1));
      target = communityTarget;
    }

    return target;
  }

  public String getCommunityName() {
    // Returns the decoded value; setCommunityName stores the raw value.
    return isBase64Encoded() ? decode(communityName) : communityName;
  }

  public void setCommunityName(String communityName) {
    this.communityName = communityName;
  }

  /*
   * (non-Javadoc)
   * @see com.zallador.pg.pgmen.events.snmp.AbstractSnmpTarget#getPduType()
   */
  @Override
  public PduType getPduType() {
    return PduType.v1;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("communityName: ").append(getCommunityName()).append(";");
    sb.append("targetAddress: ").append(getIpAddress());
    return sb.toString();
  }

}
