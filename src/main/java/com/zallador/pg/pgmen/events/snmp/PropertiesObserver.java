package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PasswordFilter;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * Receives changed properties from a properties manager, applies the SNMP-related values to the
 * sender beans and the PG-MEN configuration, and returns any error texts to that manager.
 */
public class PropertiesObserver
    implements Observer, SnmpConfigurationConstants {

  // member variables
  //
  protected static final PGLoggingResources LOG_RES =
      new PGLoggingResources(PropertiesObserver.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

  /**
   * Holds error texts for one run; update(Observable, Object) empties it after handing them over.
   * init() must run before the first update.
   */
  private ArrayList<String> errorMsgs;
  /**
   * Taken from the most recently received properties, so messages are localized for the latest
   * configuration.
   */
  private Locale locale;


  /**
   * Prepares the list which collects error messages.
   */
  public void init() {
    errorMsgs =
        new ArrayList<String>();
  }


  /**
   * Releases resources held by this observer.
   */
  protected void shutdown() {
    // default implementation: do nothing
  }


  /*
   * (non-Javadoc)
   * 
   * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
   */
  @Override
  public void update(Observable inSender, Object inParams) {
    // Error texts can only be returned to a manager of this type, so other senders are logged and
    // their parameters are not processed.
    if (!(inSender instanceof IPropertiesManagerWithMessages)) {
      LOG_RES.logger().error("0205.0411", inSender);

    } else {
      IPropertiesManagerWithMessages mgr = (IPropertiesManagerWithMessages) inSender;

      // Any exception during processing becomes an error text, so the messages collected so far
      // are still delivered below.
      try {
        this.update(inParams);

      } catch (Exception e) {
        Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
        LOG_RES.logger().error("0205.0407", params, e);
        LocalizedMessage msg = LOG_RES.newMessage("0205.0407", params);
        errorMsgs.add(msg.getMessage(locale));
      }

      //
      // When handling the updated properties has finished, send any error messages which have
      // occurred.
      //
      if (errorMsgs.size() > 0) {
        // Texts added by a direct call of update(Object) stay in the list until the next call of
        // this method sends them.
        for (String nextMsg : errorMsgs) {
          mgr.addMessage(nextMsg);
        }
        errorMsgs.clear();
      }

    }
  }


  /**
   * Processes the given parameters if they are properties; otherwise an error message is logged
   * and collected.
   * 
   * @param inParams
   *          The new properties to observe.
   */
  public void update(Object inParams) {
    // Anything other than Properties is rejected with an error text and nothing is changed.
    if (inParams instanceof Properties) {
      update((Properties) inParams);
    } else {
      Object[] params = {inParams};
      LOG_RES.logger().error("0205.0401", params);
      LocalizedMessage msg = LOG_RES.newMessage("0205.0401", params);
      errorMsgs.add(msg.getMessage(locale));
    }
  }


  /**
   * Reacts on changes in the <code>pg-config.properties</code> by delegating the actions to
   * separate methods.
   * 
   * @param inProps
   *          The properties containing values for configuration parameters.
   * @see #processLocalUpdates(Properties, ObserverProps)
   * @see #processCsUpdates(Properties, ObserverProps, UserPropertiesObserver)
   * @see #processUserUpdates(Properties, ObserverProps, UserPropertiesObserver)
   * @see #processCommunityUpdates(Properties, ObserverProps, CommunityPropertiesObserver)
   */
  private void update(Properties inProps) {

    //
    // prepare everything necessary to send error messages in case of any problem
    //
    this.locale = PropertyUtils.getLocaleFromProps(inProps);

    //
    // prepare the incoming SNMP configuration properties to process
    //
    ObserverProps newLocalProps = extractIncomingProps(inProps);
    // Read from the live senders and configuration before anything is changed; here it only feeds
    // the trace output.
    ObserverProps originalProps = extractOriginalProps();
    if (LOG_RES.logger().isTraceEnabled()) {
      LOG_RES.logger().trace(
          "0030.0136",
          new Object[] {"current pg-config.properties: "
              + PropertyUtils.toString(inProps, new PasswordFilter()),
          newLocalProps.dump("incoming props"), originalProps.dump("original props"),
          PropertyUtils.NL});
    }
    // All three observers are built from the same inProps before the processing steps below remove
    // any user target keys from it.
    UserPropertiesObserver csObserver =
        new UserPropertiesObserver(UserTargetKeys.CENTRASITE, inProps);
    UserPropertiesObserver userObserver =
        new UserPropertiesObserver(UserTargetKeys.THIRD_PARTY, inProps);
    CommunityPropertiesObserver communityObserver =
        new CommunityPropertiesObserver(inProps);


    //
    // Start processing only in case there are relevant parameter values in the properties
    //
    if (paramValuesFound(newLocalProps, originalProps,
        csObserver, userObserver, communityObserver)) {

      //
      // process the relevant local values
      //
      processLocalUpdates(inProps, newLocalProps);

      //
      // process the values for CentraSite connections
      //
      processCsUpdates(inProps, newLocalProps, csObserver);

      //
      // process the values for connections to a third party system
      //
      processUserUpdates(inProps, newLocalProps, userObserver);
      //
      // process the values for connections to a third party system with v1 SNMP PDUs.
      //
      processCommunityUpdates(inProps, newLocalProps, communityObserver);
    }


  }


  /**
   * Applies the changed values of the local parameters to the senders and the PG-MEN
   * configuration.
   * 
   * @param inProps
   *          The properties to check.
   * @param inLocalProps
   *          The parameter values for the configuration parameters.
   */
  private void processLocalUpdates(Properties inProps, ObserverProps inLocalProps) {

    //
    // adjust the sender status
    //
    updateCsSenderActive(inLocalProps);
    update3pSenderActive(inLocalProps);

    //
    // adjust which events can be published
    //
    PgMenConfiguration pgMenCfg = PgMenConfiguration.inst();
    // Without a configuration instance, the event flags cannot be stored, so the run reports an
    // error instead.
    if (pgMenCfg != null) {
      saveConfigFlags(inLocalProps, pgMenCfg);
    } else {
      LOG_RES.logger().error("0205.0412");
      LocalizedMessage msg = LOG_RES.newMessage("0205.0412");
      errorMsgs.add(msg.getMessage(locale));
    }

  }

  /**
   * Gives modified configuration flags from <code>pg-config.properties</code> to the
   * PG-MEN-configuration object.
   * 
   * @param inProps
   *          The local storage for received flags.
   * @param inCfg
   *          The central place which stores flags for general SNMP aspects.
   */
  private void saveConfigFlags(ObserverProps inProps, PgMenConfiguration inCfg) {
    // A null flag means the key was absent, so the configured value is kept.
    if (inProps.enableLifeCycleEvents != null) {
      inCfg.setLifeCycleEventPublished(inProps.enableLifeCycleEvents);
    }
    if (inProps.enableErrorEvents != null) {
      inCfg.setErrorEventPublished(inProps.enableErrorEvents);
    }
    if (inProps.enablePolicyViolationEvents != null) {
      inCfg.setPolicyViolationEventPublished(inProps.enablePolicyViolationEvents);
    }
  }


  /**
   * Saves and activates the parameters of the "userTarget" and connects it to the 3rd party
   * sender if the user target is enabled; the user target keys are always removed from
   * <code>inProps</code>.
   * 
   * @param inProps
   *          The received values of the SNMP parameters.
   * @param inLocalProps
   *          The locally stored values of the SNMP parameters.
   * @param inObserver
   *          Used to update the properties-file with private parameters.
   */
  private void processUserUpdates(Properties inProps, ObserverProps inLocalProps,
      UserPropertiesObserver inObserver) {

    // Uses the incoming flags. If the update lacks "pg.snmp.customTarget.sendTraps=true" or the
    // "userTarget" value, the user target is left untouched even when the sender is already
    // active.
    if (isUserTargetEnabled(inLocalProps)) {
      saveUpdatedProps(inObserver);
      // A failed save is only reported; the target is still connected and activated.
      connectTargetToSender(inLocalProps);
      inObserver.activateUpdatedProps();
    }

    // Runs whether or not the target was enabled, so the user target keys never remain in the
    // caller's properties.
    inObserver.removeKeysFrom(inProps);
    collectErrorMessages(inObserver);
  }


  /**
   * Adds the error messages of the given observer to the collected error messages.
   * 
   * @param inObserver
   *          The observer whose error messages are collected.
   */
  private void collectErrorMessages(UserPropertiesObserver inObserver) {
    String[] errs = inObserver.getErrorMessages();
    if (errs != null && errs.length > 0) {
      List<String> asList = Arrays.asList(errs);
      errorMsgs.addAll(asList);
    }
  }


  /**
   * Saves and activates the parameters of the "communityTarget" and connects it to the 3rd party
   * sender if the community target is enabled.
   * 
   * @param inProps
   *          The received values of the SNMP parameters.
   * @param inLocalProps
   *          The locally stored values of the SNMP parameters.
   * @param inObserver
   *          Used to update the properties-file with private parameters.
   */
  private void processCommunityUpdates(Properties inProps, ObserverProps inLocalProps,
      CommunityPropertiesObserver inObserver) {

    // The same enable rule as for the user target, but with "communityTarget". The community keys
    // are not removed from inProps.
    if (isCommunityTargetEnabled(inLocalProps)) {
      saveUpdatedProps(inObserver);
      connectTargetToSender(inLocalProps);
      inObserver.activateUpdatedProps();
    }

    collectErrorMessages(inObserver);

  }


  /**
   * Adds the error messages of the given observer to the collected error messages.
   * 
   * @param inObserver
   *          The observer whose error messages are collected.
   */
  private void collectErrorMessages(CommunityPropertiesObserver inObserver) {
    String[] errs = inObserver.getErrorMessages();
    if (errs != null && errs.length > 0) {
      List<String> asList = Arrays.asList(errs);
      errorMsgs.addAll(asList);
    }
  }


  /**
   * Is the target family for user targets enabled?
   * 
   * @param inProps
   *          A structure which holds values for the SNMP parameters.
   * @return The stated answer.
   */
  private boolean isUserTargetEnabled(ObserverProps inProps) {
    // Case-sensitive comparison; any other target value, including null, enables neither target
    // family.
    return isThirdPartyTargetEnabled(inProps) && "userTarget".equals(inProps.customTarget);
  }


  /**
   * Is the 3rd party target enabled?
   * 
   * @param inProps
   *          A structure which holds values for the SNMP parameters.
   * @return <code>true</code> if the 3rd party target is enabled; otherwise <code>false</code> is
   *         returned.
   */
  private boolean isThirdPartyTargetEnabled(ObserverProps inProps) {
    return notNullAndTrue(inProps.thirdPartyEnableSend);
  }


  /**
   * Is the target family for community targets enabled?
   * 
   * @param inProps
   *          A structure which holds values for the SNMP parameters.
   * @return The stated answer.
   */
  private boolean isCommunityTargetEnabled(ObserverProps inProps) {
    return isThirdPartyTargetEnabled(inProps) && "communityTarget".equals(inProps.customTarget);
  }


  /**
   * Adjusts the SNMP Target for CentraSite.
   * 
   * @param inProps
   *          The received values of the SNMP parameters.
   * @param inLocalProps
   *          The locally stored values of the SNMP parameters.
   * @param inObserver
   *          Used to update the properties-file with private parameters.
   */
  private void processCsUpdates(Properties inProps, ObserverProps inLocalProps,
      UserPropertiesObserver inObserver) {

    // Depends on the sender's current state, which processLocalUpdates has already set from the
    // incoming flag. If that flag is absent, the existing state counts.
    if (isCsSenderActive()) {
      saveUpdatedProps(inObserver);
      inObserver.activateUpdatedProps();
    }

    inObserver.removeKeysFrom(inProps);
    collectErrorMessages(inObserver);

  }

  /**
   * Line separator used by ObserverProps.dump.
   */
  private static final String NL = System.getProperty("line.separator");


  /**
   * Connects the target indicated in the given properties to the 3rd party sender.
   * 
   * @param inProps
   *          The given properties to check.
   */
  private void connectTargetToSender(ObserverProps inProps) {
    // Both beans must be found; otherwise the sender keeps its current target. The lookups have
    // already logged whatever is missing.
    SnmpEventTrapDestination sender = get3rdPartySender();
    AbstractSnmpTarget target = getTargetIndicatedIn(inProps);

    if (sender != null && target != null) {
      sender.setSnmpTarget(target);
    }
  }


  /**
   * Gives the target indicated in {@link ObserverProps}.
   * 
   * @param inProps
   *          The given properties to check.
   * @return The target indicated in <code>inProps</code>.
   */
  private AbstractSnmpTarget getTargetIndicatedIn(ObserverProps inProps) {
    AbstractSnmpTarget returnTarget = null;

    // Any target value other than "userTarget", including null, selects the "communityTarget"
    // bean.
    if (notNullAndTrue(inProps.thirdPartyEnableSend)) {
      if ("userTarget".equals(inProps.customTarget)) {
        returnTarget = getTarget("userTarget");

      } else {
        returnTarget = getTarget("communityTarget");
      }
    }

    return returnTarget;
  }


  /**
   * Each field stays null when its key is absent, so later steps can tell "not sent" apart from
   * "false".
   */
  private ObserverProps extractIncomingProps(Properties inProps) {
    ObserverProps returnProps = new ObserverProps();

    returnProps.customTarget = extractStringValue(inProps, "pg.snmp.customTarget");
    returnProps.csEnableSend = extractBooleanValue(inProps, "pg.cs.snmpTarget.sendTraps");
    returnProps.thirdPartyEnableSend = extractBooleanValue(inProps, "pg.snmp.customTarget.sendTraps");
    returnProps.enableLifeCycleEvents = extractBooleanValue(inProps,
        "pg.PgMenConfiguration.publishLifeCycleEvents");
    returnProps.enableErrorEvents = extractBooleanValue(inProps,
        "pg.PgMenConfiguration.publishErrorEvents");
    returnProps.enablePolicyViolationEvents = extractBooleanValue(inProps,
        "pg.PgMenConfiguration.publishPolicyViolationEvents");

    return returnProps;
  }


  /**
   * Extracts the string value from the properties if it exists and is a reasonable string value.
   * 
   * @param inProps
   *          The properties to check.
   * @param inKey
   *          The key given to <code>inProps</code> to search for.
   * @return Is <code>null</code> if <code>inKey</code> could not be found or if its value is not a
   *         string. Otherwise returns the string stored in <code>inProps</code> under
   *         <code>inKey</code>.
   */
  private String extractStringValue(Properties inProps, String inKey) {
    // getProperty yields null for a value that is not a String. An empty string is returned as is
    // and counts as a present value.
    String returnStr = null;

    if (inProps.containsKey(inKey)) {
      returnStr = inProps.getProperty(inKey);
    }

    return returnStr;
  }


  /**
   * Boolean objects are taken as they are and strings are parsed. Other types give null, as if the
   * key were absent. Example: "yes" gives false, while "TRUE" gives true.
   */
  private Boolean extractBooleanValue(Properties inProps, String inKey) {
    Boolean rc = null;

    if (inProps.containsKey(inKey)) {
      Object flagObj = inProps.get(inKey);
      if (flagObj instanceof Boolean) {
        rc = (Boolean) flagObj;

      } else if (flagObj instanceof String) {
        rc = Boolean.valueOf((String) flagObj);
      }
    }

    return rc;
  }


  /**
   * Reflects the live state. The event flags stay null when no configuration instance exists.
   */
  private ObserverProps extractOriginalProps() {
    ObserverProps returnProps = new ObserverProps();

    returnProps.customTarget = determineCustomTarget();
    returnProps.csEnableSend = isCsSenderActive();
    returnProps.thirdPartyEnableSend = is3rdPartySenderActive();

    PgMenConfiguration pgMenCfg = PgMenConfiguration.inst();
    if (pgMenCfg != null) {
      returnProps.enableLifeCycleEvents = pgMenCfg.isLifeCycleEventPublished();
      returnProps.enableErrorEvents = pgMenCfg.isErrorEventPublished();
      returnProps.enablePolicyViolationEvents = pgMenCfg.isPolicyViolationEventPublished();
    }

    return returnProps;
  }


  /**
   * @return Is <code>"userTarget"</code> or <code>"communityTarget"</code> if a corresponding, user
   *         defined sender is active and <code>null</code> otherwise.
   */
  private String determineCustomTarget() {
    // Yields null whenever the CentraSite sender is active, even if the third-party sender is
    // active as well.
    String returnStr = null;

    if (!isCsSenderActive()) {
      if (is3rdPartyUserSenderActive()) {
        returnStr = "userTarget";
      } else if (is3rdPartyCommunitySenderActive()) {
        returnStr = "communityTarget";
      }
    }

    return returnStr;
  }


  /**
   * Saves the user key - pass combination held by <code>inObserver</code> in the properties
   * file.
   * 
   * @param inObserver
   *          The observer which contains the values to save.
   */
  private void saveUpdatedProps(UserPropertiesObserver inObserver) {

    // Writes only when the values differ. A failure is reported as an error text and not thrown.
    if (inObserver != null) {
      if (inObserver.paramValuesChanged()) {
        try {
          inObserver.saveUpdatedProps();

        } catch (Exception e) {
          Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
          LOG_RES.logger().error("0205.0421", params, e);
          LocalizedMessage msg = LOG_RES.newMessage("0205.0421", params);
          errorMsgs.add(msg.getMessage(locale));
        }
      } else {
        LOG_RES.logger().debug("0205.0400");
      }
    } else {
      LOG_RES.logger().error("0205.0402");
      LocalizedMessage msg = LOG_RES.newMessage("0205.0402");
      errorMsgs.add(msg.getMessage(locale));
    }

  }


  /**
   * Same rules as the user target variant, with community-specific message keys.
   */
  private void saveUpdatedProps(CommunityPropertiesObserver inObserver) {

    if (inObserver != null) {
      if (inObserver.paramValuesChanged()) {
        try {
          inObserver.saveUpdatedProps();

        } catch (Exception e) {
          Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
          LOG_RES.logger().error("0205.0442", params, e);
          LocalizedMessage msg = LOG_RES.newMessage("0205.0442", params);
          errorMsgs.add(msg.getMessage(locale));
        }
      } else {
        LOG_RES.logger().debug("0205.0403");
      }
    } else {
      LOG_RES.logger().error("0205.0404");
      LocalizedMessage msg = LOG_RES.newMessage("0205.0404");
      errorMsgs.add(msg.getMessage(locale));
    }

  }


  /**
   * Depending on the state of a flag indicating an active connection, activates or deactivates the
   * CentraSite connection.
   * 
   * @param inProps
   *          The storage for received values of the changed parameters.
   */
  private void updateCsSenderActive(ObserverProps inProps) {

    // An absent flag leaves the sender's active state unchanged.
    if (inProps.csEnableSend != null) {
      SnmpEventTrapDestination sender = getCsSender();
      // a missing sender is already logged by getCsSender()
      if (sender != null) {
        sender.setActive(inProps.csEnableSend);
      }
    }
  }


  /**
   * Depending on the state of a flag indicating an active connection, activates or deactivates the
   * 3rd party system connection.
   * 
   * @param inProps
   *          The storage for received values of the changed parameters.
   */
  private void update3pSenderActive(ObserverProps inProps) {

    if (inProps.thirdPartyEnableSend != null) {
      SnmpEventTrapDestination sender = get3rdPartySender();
      // a missing sender is already logged by get3rdPartySender()
      if (sender != null) {
        sender.setActive(inProps.thirdPartyEnableSend);
      }
    }

  }


  /**
   * Checks whether the received properties contain any local SNMP parameter value.
   * 
   * @param inNewProps
   *          The received parameter values.
   * @param inOrigProps
   *          The currently active parameter values.
   * @param inCsObserver
   *          The observer for the CentraSite user target.
   * @param inUserObserver
   *          The observer for the 3rd party user target.
   * @param inCommObserver
   *          The observer for the 3rd party community target.
   * @return <code>true</code> if the received properties contain any local parameter value.
   */
  private boolean paramValuesFound(ObserverProps inNewProps, ObserverProps inOrigProps,
      UserPropertiesObserver inCsObserver, UserPropertiesObserver inUserObserver,
      CommunityPropertiesObserver inCommObserver) {

    // Only the incoming local values decide the result.
    return localParamValuesFound(inNewProps);

  }


  /**
   * Checks whether <b>any</b> parameter within the <code>pg-config.properties</code> concerning SNMP is found.
   * 
   * @param inProps
   *          The given properties to check.
   * @return <code>true</code> if any SNMP parameter was found.
   */
  private boolean localParamValuesFound(ObserverProps inProps) {
    boolean csEnabledPresent = inProps.csEnableSend != null;
    boolean thirdPartyEnablePresent = inProps.thirdPartyEnableSend != null;
    boolean customTargetPresent = inProps.customTarget != null;
    boolean pubLifeCycleEventsPresent = inProps.enableLifeCycleEvents != null;
    boolean pubErrorEventsPresent = inProps.enableErrorEvents != null;
    boolean pubPolViolEventsPresent = inProps.enablePolicyViolationEvents != null;
    return csEnabledPresent || thirdPartyEnablePresent || customTargetPresent
        || pubLifeCycleEventsPresent || pubErrorEventsPresent || pubPolViolEventsPresent;
  }
  

  // "static" helper methods
  //

  protected static boolean neitherNullNorEmpty(String inStr) {
    return inStr != null && inStr.length() > 0;
  }


  /**
   * A null value counts as false, which also avoids unboxing a null Boolean.
   */
  private static boolean notNullAndTrue(Boolean inBool) {
    return inBool != null && inBool;
  }


  /**
   * Checks whether the connection to CentraSite is active.
   * 
   * @return <code>true</code> if the connection to CentraSite is configured and
   *         should be used.
   */
  private boolean isCsSenderActive() {
    // A missing or wrongly typed bean counts as inactive.
    SnmpEventTrapDestination sender = getCsSender();
    return sender != null && sender.isActive();
  }


  /**
   * Retrieves the instance of the CentraSite sender-connection.
   * 
   * @return The instance of the sender-connection.
   */
  private SnmpEventTrapDestination getCsSender() {
    SnmpEventTrapDestination returnSender = null;

    ConfigUtil beanHelper = ConfigUtil.getInstance();
    // The bean is looked up on every call, so a missing bean logs an error each time. One update
    // can log it several times.
    Object bean = beanHelper.getBean("SnmpCentraSiteSender");
    if (bean instanceof SnmpEventTrapDestination) {
      returnSender = (SnmpEventTrapDestination) bean;
      if (LOG_RES.logger().isDebugEnabled()) {
        LOG_RES.logger().debug("0205.0405", bean);
      }

    } else {
      LOG_RES.logger().error("0205.0408", bean);
      returnSender = null;
    }
    return returnSender;
  }


  /**
   * Checks whether the connection to a 3rd party system is active.
   * 
   * @return <code>true</code> if the connection to the 3rd party system is configured and
   *         should be used.
   */
  private boolean is3rdPartySenderActive() {
    SnmpEventTrapDestination dest3p = get3rdPartySender();
    return dest3p != null && dest3p.isActive();
  }


  /**
   * Checks whether a user defined target is the target for the 3rd party sender.
   * 
   * @return The stated fact.
   */
  private boolean is3rdPartyUserSenderActive() {
    boolean rc = false;

    SnmpEventTrapDestination sender = get3rdPartySender();
    if (sender != null && sender.isActive()) {
      // The class of the attached target decides which family is active.
      AbstractSnmpTarget customTarget = sender.getSnmpTarget();
      rc = customTarget instanceof SnmpUserTarget;
    }

    return rc;
  }


  /**
   * Checks whether a community target is the target for the 3rd party sender.
   * 
   * @return The stated fact.
   */
  private boolean is3rdPartyCommunitySenderActive() {
    boolean rc = false;

    SnmpEventTrapDestination sender = get3rdPartySender();
    if (sender != null && sender.isActive()) {
      AbstractSnmpTarget customTarget = sender.getSnmpTarget();
      rc = customTarget instanceof SnmpCommunityTarget;
    }

    return rc;
  }


  /**
   * Retrieves the instance of the 3rd party sender-connection.
   * 
   * @return The instance of the sender-connection.
   */
  private SnmpEventTrapDestination get3rdPartySender() {
    SnmpEventTrapDestination sender = null;

    ConfigUtil beanHelper = ConfigUtil.getInstance();
    Object bean = beanHelper.getBean("Snmp3rdPartySender");
    if (bean instanceof SnmpEventTrapDestination) {
      sender = (SnmpEventTrapDestination) bean;
      if (LOG_RES.logger().isDebugEnabled()) {
        LOG_RES.logger().debug("0205.0406", bean);
      }

    } else {
      LOG_RES.logger().error("0205.0408", bean);
      sender = null;
    }
    return sender;
  }


  /**
   * Retrieves the instance of the target via the name of its bean.
   * 
   * @param inBeanName
   *          The name of the bean marked as target.
   * @return The instance of the target.
   */
  protected AbstractSnmpTarget getTarget(String inBeanName) {
    AbstractSnmpTarget returnTarget = null;

    if (returnTarget == null) {
      ConfigUtil beanHelper = ConfigUtil.getInstance();
      Object bean = beanHelper.getBean(inBeanName);
      // A missing bean, or one that is not a target, is logged and yields null.
      if (bean instanceof AbstractSnmpTarget) {
        returnTarget = (AbstractSnmpTarget) bean;
        if (LOG_RES.logger().isDebugEnabled()) {
          LOG_RES.logger().debug("0205.0409", returnTarget.getClass().getName());
        }
      } else {
        LOG_RES.logger().error("0205.0410", bean);
      }
    }

    return returnTarget;
  }


  // inner classes
  // .............................................................................................

  /**
   * Minimizes the number of method parameters.
   */
  static class ObserverProps {

    Boolean csEnableSend = null;
    String customTarget = null;
    Boolean thirdPartyEnableSend = null;
    Boolean enableLifeCycleEvents = null;
    Boolean enableErrorEvents = null;
    Boolean enablePolicyViolationEvents = null;


    String dump(String inLabel) {
      StringBuilder buff = new StringBuilder();

      buff.append(inLabel).append(NL);
      buff.append("..cs send enabled? ").append(csEnableSend).append(NL);
      buff.append("..target: ").append(normalize(customTarget)).append(NL);
      buff.append("..3rd party send enabled? ").append(thirdPartyEnableSend).append(NL);
      buff.append("..pub life cycle events: ").append(enableLifeCycleEvents).append(NL);
      buff.append("..pub error events: ").append(enableErrorEvents).append(NL);
      buff.append("..pub policy violation events: ").append(enablePolicyViolationEvents)
          .append(NL);

      return buff.toString();
    }


    String normalize(String inStr) {
      return inStr == null ? "not set" : inStr;
    }


    String normalize(int inVal) {
      return inVal < 0 ? "not set" : String.valueOf(inVal);
    }

  } // ..........................................................................................

} // ..............................................................................................
