package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;

/**
 * Class to maintain connection information for the Elastic Server connection
 * 
 * 
 */
public class ESClientAdapter implements ESPublisher{

  /** method to initialize after fields are set. Currently does nothing */
  @Override
  public void onInit() throws Exception{

  }

  /** method to initialize after fields are set. Currently does nothing */
  @Override
  public void init(){

  }

  /**
   * Empty like init. test opens and releases its own connection, so nothing is held between calls
   * that would need releasing here.
   */
  @Override
  public void destroy(){

  }

  // for loading the external string or codes and logging
  protected static final PGLoggingResources LOG_RES = 
                                              new PGLoggingResources(
                                                        ESClientAdapter.class, 
                                                        ILoggerProvider.LoggingFacility.MEN_EVENTS);
  /**
   * Taken from the shared static LOG_RES, so every instance carries the same loader.
   */
  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
  protected String getBundleName(){
    return LOG_RES.bundleName();
  }

  /**
   * Cache of the password. Null means not yet loaded or cleared, and getPassword then refills it
   * from the password manager.
   */
  private String clearTextPassword = null;

  protected String username = null;
  /**
   * Handle for both storing and retrieving the password. Changing it leaves a previously stored
   * password unreachable.
   */
  protected static final String PW_HANDLE = "pg.es.password";

  // fields
  protected String hostName = null;
  protected int port = 0;
  protected String protocol = null;

  // publishing flags
  boolean isPubErrorEvents = false;
  boolean isPubLifeCycleEvents = false;
  boolean isPubPolicyViolationEvents = false;
  boolean isPdEnabled = false;
  /**
   * Default used until setReportInterval is called.
   */
  int reportInterval = 60;

  /**
   * get the user name
   * 
   * @return the user name
   */
  @Override
  public String getUsername(){
    return username;
  }

  /**
   * set the user name
   * 
   * @param username
   *          the user name
   */
  @Override
  public void setUsername(String username){
    this.username = username;
  }

  /**
   * get the protocol: http or https
   * 
   * @return the protocol
   */

  @Override
  public String getProtocol(){
    return protocol;
  }

  /**
   * set the protocol: http or https
   * 
   * @param protocol
   *          the protocol
   */
  @Override
  public void setProtocol(String protocol){
    this.protocol = protocol;
  }

  /**
   * get the host name
   * 
   * @return the host name
   */

  @Override
  public String getHostName(){
    return this.hostName;
  }

  /**
   * set the host name
   * 
   * @param host
   *          the host name
   */
  @Override
  public void setHostName(String host){
    this.hostName = host;
  }

  /**
   * get the port number
   * 
   * @return the port
   */
  @Override
  public int getPort(){
    return port;
  }

  /**
   * set the port number
   * 
   * @param port
   *          the port
   */

  @Override
  public void setPort(int port){
    this.port = port;
  }

  /**
   * flag if publishing of error events is enabled
   * 
   * @return true is publishing is enabled
   */
  @Override
  public Boolean isPubErrorEventsEnabled(){
    return isPubErrorEvents;
  }

  @Override
  public void setPubErrorEventsEnabled(boolean isEnabled){
    this.isPubErrorEvents = isEnabled;
  }

  /**
   * flag if publishing of lifecycle events is enabled
   * 
   * @return true is publishing is enabled
   */
  @Override
  public Boolean isPubLifecycleEventsEnabled(){
    return this.isPubLifeCycleEvents;
  }

  @Override
  public void setPubLifecycleEventsEnabled(boolean isEnabled){
    this.isPubLifeCycleEvents = isEnabled;
  }

  /**
   * flag if publishing of Policy Violation events is enabled
   * 
   * @return true is publishing is enabled
   */
  @Override
  public Boolean isPubPolicyViolationEventsEnabled(){
    return this.isPubPolicyViolationEvents;
  }

  @Override
  public void setPubPolicyViolationEventsEnabled(boolean isEnabled){
    this.isPubPolicyViolationEvents = isEnabled;
  }

  /**
   * Get the reporting interval
   * 
   * @return the reporting interval
   */
  @Override
  public int getReportInterval(){
    return this.reportInterval;
  }

  @Override
  public void setReportInterval(int reportInterval){
    this.reportInterval = reportInterval;
  }

  /**
   * flag if publishing of PD/Metrics events is enabled
   * 
   * @return true is publishing is enabled
   */
  @Override
  public Boolean isPdEnabled(){
    return this.isPdEnabled;
  }

  /**
   * set the pd enabled flag.
   * 
   * @param newFlagValue
   *          the new flag value.
   */

  @Override
  public void setPdEnabled(boolean newFlagValue){
    this.isPdEnabled = newFlagValue;
  }

  @Override
  public String getPassword() throws Exception{
    // A null or empty cache triggers a lookup. If the manager holds no password, every call
    // repeats the lookup.
    if(CollectionUtils.eitherNullOrEmpty(clearTextPassword)){
      clearTextPassword = lookupPassword();
    }

    return clearTextPassword;

  }

  /**
   * Static, so it never reads or fills the instance cache. It returns null when no "passman" bean
   * exists (only a debug message is logged) or when nothing is stored under PW_HANDLE.
   */
  public static String lookupPassword() throws Exception{
    String password = null;
    BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
    Object bean = beanHelper.getBean("passman");
    // A null bean passes the cast and is handled below. A bean of another type fails here with
    // ClassCastException.
    IPasswordManager passMan = (IPasswordManager) bean;
    if(passMan == null){
      LOG_RES.logger().debug("0205.1001", new Object[0]);
    } else{
      // the stored password may legitimately be null
      password = passMan.retrievePassword(PW_HANDLE);
    }
    return password;
  }

  /**
   * use the {@link IPasswordManager#storePassword(String, String)} to store.
   * 
   * @param password
   */
  private void storePassword(String password){
    IPasswordManager passMan = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
    try{
      passMan.storePassword(PW_HANDLE, password);
    } catch(Exception e){
      // Only the handle is logged, never the password. The failure is not rethrown, so setPassword
      // still keeps the in-memory copy.
      LOG_RES.logger().error("0010.0218", PW_HANDLE);
    }

  }

  @Override
  public void setPassword(String clearTextPassword){
    // The cache is set before storing, so getPassword returns the new value even if storing fails.
    this.clearTextPassword = clearTextPassword;
    storePassword(this.clearTextPassword);
  }

  /*
   * used to clear the in-memory copy of the password. for example if caller
   * called getPassword and is done with it, password can be cleared.
   */

  @Override
  public void clearInMemoryPassword(){
    // The next getPassword call reloads from the password manager.
    clearTextPassword = null;
  }

  /**
   * Uses only its arguments, never the fields, so settings can be checked before they are applied.
   */
  @Override
  public void test(String inProtocol, String inUserName, String inHostName,
      int inPort, String inPassword) throws Exception{
    // only whether a password was given is logged, never the password itself
    Object[] params = new Object[] { inProtocol, inHostName, inPort, inUserName,
        !StringUtils.isEmpty(inPassword) };
    LOG_RES.logger().info("0030.0427", params);
    GetMethod method = null;
    try{
      HttpClient client = new HttpClient();
      method = new GetMethod(inProtocol + "://" + inHostName + ":" + inPort);
      // Credentials are sent only when both user name and password are non-empty. Otherwise the
      // request goes out without them.
      if(!StringUtils.isEmpty(inUserName) && !StringUtils.isEmpty(inPassword)){
        Credentials defaultcreds = new UsernamePasswordCredentials(inUserName,
            inPassword);
        // AuthScope.ANY answers a challenge from any host or realm. The client is new for each
        // call, so the credentials do not outlive it.
        client.getState().setCredentials(AuthScope.ANY, defaultcreds);
      }
      int statusCode = client.executeMethod(method);
      // Any status other than 200, including other 2xx codes, fails the test, with the code as the
      // exception message.
      if(statusCode != 200){
        throw new RuntimeException(String.valueOf(statusCode));
      }
      LOG_RES.logger().info("0030.0428", params);
    } finally{
      // Null only if building GetMethod threw. Releasing here returns the connection on success
      // and on failure alike.
      if(method != null){
        method.releaseConnection();
      }
    }

  }

}
