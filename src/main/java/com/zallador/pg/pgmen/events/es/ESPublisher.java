package com.zallador.pg.pgmen.events.es;

/**
 * Maintains connection information for the Elastic Server connection
 * 
 * 
 */
public interface ESPublisher {

  /**
   * Bean name of the publisher, in the same manner as the formatters' BEAN_NAME constants.
   */
  public static final String BEAN_NAME = "esPublisher";
  


  /**
   * used as the bean init method
   * @throws Exception if there is a problem executing a code block within this method.
   */
  public void onInit() throws Exception;

  /** method to initialize after fields are set. */

  public void init();

  /** method called when bean is destroyed */

  public void destroy();


  /**
   * get the user name
   * 
   * @return the user name
   */
  public String getUsername();

  /**
   * set the user name
   * 
   * @param username
   *          the user name
   */
  public void setUsername(String username);

  /**
   * get the protocol: http or https
   * 
   * @return the protocol
   */
  public String getProtocol();

  /**
   * set the protocol: http or https
   * 
   * @param protocol
   *          the protocol
   */
  public void setProtocol(String protocol);

  /**
   * get the host name
   * 
   * @return the host name
   */
  public String getHostName();

  /**
   * set the host name
   * 
   * @param hostName
   *          the host name
   */
  public void setHostName(String hostName);

  /**
   * get the port number
   * 
   * @return the port
   */
  public int getPort();

  /**
   * set the port number
   * 
   * @param port
   *          the port
   */
  public void setPort(int port);

  /**
   * to get the in memory password.
   * 
   * @return the in-memory password.
   */
  public String getPassword() throws Exception;

  /**
   * use to set the password in memory- and use password manager to store.
   * 
   * @param password
   *          the password as a string to set
   */
  public void setPassword(String password);

  /**
   * used to test the connection
   * 
   * @param protocol
   *          e.g. http or https
   * @param userName
   *          the username
   * @param hostName
   *          the host name
   * @param port
   *          the port id
   * @param password
   *          the password - in plaintext
   * @throws Exception
   *           if there is a problem with the test
   */
  public void test(String protocol, String userName, String hostName, int port, String password)
      throws Exception;

  /**
   * flag if publishing of error events is enabled
   * 
   * @return true is publishing is enabled
   */
  public Boolean isPubErrorEventsEnabled();

  /**
   * The getter returns a boxed Boolean but this takes a primitive, so null cannot be set. In
   * ESClientAdapter the getter is backed by a primitive and never returns null.
   */
  public void setPubErrorEventsEnabled(boolean isEnabled);

  /**
   * flag if publishing of lifecycle events is enabled
   * 
   * @return true is publishing is enabled
   */
  public Boolean isPubLifecycleEventsEnabled();

  /**
   * Same pairing as for error events: a primitive setter with a boxed getter that ESClientAdapter
   * never returns as null.
   */
  public void setPubLifecycleEventsEnabled(boolean isEnabled);

  /**
   * flag if publishing of Policy Violation events is enabled
   * 
   * @return true is publishing is enabled
   */
  public Boolean isPubPolicyViolationEventsEnabled();

  /**
   * Same pairing as for error events: a primitive setter with a boxed getter.
   */
  public void setPubPolicyViolationEventsEnabled(boolean isEnabled);

  /**
   * ESClientAdapter starts with 60 until a value is set.
   */
  public int getReportInterval();

  /**
   * No range check is applied in ESClientAdapter. Zero and negative values are stored as given.
   */
  public void setReportInterval(int reportInterval);

  /**
   * flag if publishing of PD/Metrics events is enabled
   * 
   * @return true is publishing is enabled
   */
  public Boolean isPdEnabled();

  /**
   * set the pd enabled flag.
   * 
   * @param isEnabled
   *          the new flag value.
   */
  public void setPdEnabled(boolean isEnabled);

  /*
   * used to clear the in-memory copy of the password. for example if caller
   * called getPassword and is done with it, password can be cleared.
   */
  public void clearInMemoryPassword();

}
