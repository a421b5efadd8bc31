package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.events.EventType;

import java.util.EnumMap;
import java.util.Map;

public abstract class PolicyInfo  implements IPolicyInfo {


  private static final long serialVersionUID = 1L;

  /**
   * The policy type must be set before isAggregatePolicy is called.
   */
  protected PolicyType _policyType = null;

  protected String _name = null;
  protected String _reportName = null;
  protected String _serviceName = null;
  protected String _serviceKey = null;
  protected String _apiId = null;
  protected PolicyScope _serviceScope = null;
  /**
   * Package-private, so it is not visible to subclasses in other packages.
   */
  Schedule _schedule = null;

  /**
   * Both evaluation and reporting are asynchronous unless a setter turns them off.
   */
  protected boolean _asyncEvaluationFlag = true;
  protected boolean _asyncReportingFlag = true;
  protected String _serviceDisplayName = null;



  /** The destinations to report this policy violation to */
  Map<DestinationConfigType, DestinationConfig> _destinationConfigs = new EnumMap<>(DestinationConfigType.class);


  /**
   * Constructor with name and type.
   *
   * @param name String representing the policy name.
   * @param serviceName string with service name
   * @param policyType enum representing the type of policy.
   */

  public PolicyInfo(String name, String serviceName, PolicyType policyType) {
    // Scope, report name and API name start null and fall back to defaults in their getters.
    _name = name;
    _serviceName = serviceName;
    _policyType = policyType;
  }

  /**
   * Gets type of policy.
   *
   * @return enum representing the type of Policy.
   */

  @Override
  public PolicyType getPolicyType() {
    return _policyType;
  }


  /**
   * Sets the type of policy.
   *
   * @param policyType enum representing the type of Policy.
   */

  @Override
  public void setPolicyType(PolicyType policyType) {
    _policyType = policyType;
  }


  /**
   * Gets the name of the policy.
   *
   * @return String representing the name of the policy.
   */

  @Override
  public String getName() {
    return _name;
  }


  /**
   * Sets the name of the policy.
   *
   * @param name String representing the name of the policy.
   */

  @Override
  public void setName(String name) {
    _name = name;
  }



  /**
   * Gets the reporting name of the policy.
   *
   * @return String representing the reporting name of the policy.
   */

  @Override
  public String getReportName() {
    // With no report name set, the policy name is reported instead.
    if (_reportName == null) {
      return _name;
    }
    return _reportName;
  }

  /**
   * Sets the reporting name of the policy.
   *
   * @param name String representing the reporting name of the policy.
   */

  @Override
  public void setReportName(String name) {
    _reportName = name;
  }

  /**
   * @return the serviceKey
   */
  public String getServiceKey() {
    return _serviceKey;
  }

  /**
   * @param key the serviceKey to set
   */
  public void setServiceKey(String key) {
    _serviceKey = key;
  }

  /**
   * Gets the service name the policy is attached to.
   *
   * @return String representing the service name.
   */

  public String getServiceName() {
    return _serviceName;
  }


  /**
   * Sets the service name the policy is attached to
   *
   * @param serviceName String representing the service name.
   */

  public void setServiceName(String serviceName) {
    _serviceName = serviceName;
  }

  @Override
  public String getApiId() {
    return _apiId;
  }

  @Override
  public void setApiId(String _apiId) {
    this._apiId = _apiId;
  }

  /**
   * Gets the service scope attacehd to the policy.
   *
   * @return PolicyScope associated with this policy.
   */

  @Override
  public PolicyScope getScope() {
    // An unset scope is read as Service. The stored field stays null.
    return _serviceScope == null ? PolicyScope.Service : _serviceScope;
  }


  /**
   * Sets the service scope attached to the policy.
   *
   * @param inScope PolicyScope associated with this policy.
   */

  @Override
  public void setScope(PolicyScope inScope) {
    _serviceScope = inScope;
  }


  /**
   * Whether the policy is evaluated asynchronously.
   *
   * @return boolean representing asynchronous or not.
   */


  @Override
  public boolean isEvaluationAsynchronous() {
    return _asyncEvaluationFlag;
  }

  @Override
  public void setEvaluationAsynchronous(boolean flag) {
    _asyncEvaluationFlag = flag;
  }



  /**
   * Whether the policy is reported asynchronously.
   *
   * @return boolean representing asynchronous or not.
   */


  @Override
  public boolean isReportingAsynchronous() {
    return _asyncReportingFlag;
  }

  @Override
  public void setReportingAsynchronous(boolean flag) {
    _asyncReportingFlag = flag;

  }

  /**
   * @return the destinationConfigs
   */
  public Map<DestinationConfigType, DestinationConfig> getDestinationConfigs() {
    // Returns the live map, so changes made through it change this policy's destinations.
    return _destinationConfigs;
  }

  /**
   * @param destinationConfig the destinationConfig to set
   * @return the previous destinationconfig of same type if it already exists
   */
  public DestinationConfig setDestinationConfig(DestinationConfig destinationConfig) {
    // Must not be null. A config of the same type replaces the earlier one, which is returned, or
    // null if there was none.
    return _destinationConfigs.put(destinationConfig.getConfigType(), destinationConfig);
  }

  /**
   * @return the destinationConfig
   */
  public DestinationConfig getDestinationConfig(DestinationConfigType configType) {
    // Returns null when no destination of that type was set.
    return _destinationConfigs.get(configType);
  }

  @Override
  public boolean isAggregatePolicy() {
    return _policyType.isAggregatePolicy();
  }

  @Override
  public abstract boolean isEventTypeSupported(EventType type);

  @Override
  public void setApiName(String serviceDisplayName) {
    this._serviceDisplayName = serviceDisplayName;
  }

  @Override
  public String getApiName() {
    // With no display name set, the service name is used as the API name.
    if (_serviceDisplayName == null) {
      return _serviceName;
    }
    return _serviceDisplayName;
  }
}
