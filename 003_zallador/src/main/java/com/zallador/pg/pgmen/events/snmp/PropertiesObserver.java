package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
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
 * Reacts to configuration property updates for SNMP publisher and updates appropriate beans and configuration values.
 */
public class PropertiesObserver implements Observer, SnmpConfigurationConstants {
	
	// logging resources
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PropertiesObserver.class,
	        ILoggerProvider.LoggingFacility.MEN_EVENTS);
		
	/**
	 * Messages gathered during one update. The list is created in init(), so init() must run
	 * before any update call.
	 */
	private ArrayList<String> errorMsgs;
	/**
	 * Set from each Properties update and used to localize messages. It stays null until the first
	 * Properties argument arrives.
	 */
	private Locale _locale;

	public PropertiesObserver() {		
	}
	
	public void init(){
		errorMsgs = new ArrayList<String>();
	}
	
	protected void shutdown(){
	}
	
	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable inSender, Object inParams) {			
		// Any exception from processing is logged and kept as a message, so it never reaches the
		// notifying Observable.
		try {
			update(inParams);
		} catch (Exception e) {
			Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
			LOG_RES.logger().error("0205.0407", params, e);
			LocalizedMessage msg = LOG_RES.newMessage("0205.0407", params);
			errorMsgs.add(msg.getMessage(_locale));			
		}
		if(!errorMsgs.isEmpty()){	
			for(String s : errorMsgs){
			}
			// Cleared so the next notification starts with an empty list.
			errorMsgs.clear();			
		}		
	}
	
	/**
	 * Unlike the Observer callback, this entry point neither catches exceptions nor clears
	 * errorMsgs. Anything that is not a Properties, including null, is only reported as an error.
	 */
	public void update(Object inParams) {
		if(inParams instanceof Properties){
			update((Properties)inParams);
		} else{
			Object[] params = new Object[]{inParams};
			LOG_RES.logger().error("0205.0401", params);
			LocalizedMessage msg = LOG_RES.newMessage("0205.0401", params);
			errorMsgs.add(msg.getMessage(_locale));			
		}		
	}
	
	private void update(Properties inProps) {
		// The locale is read first so that messages raised later in this update use it.
		_locale = PropertyUtils.getLocaleFromProps(inProps);	
		ObserverProps newLocalProps = extractIncomingProps(inProps);
		
		if (LOG_RES.logger().isTraceEnabled()) {
		}

		// Both user observers read the same Properties, one under the CentraSite key set and one
		// under the third-party key set.
		UserPropertiesObserver csObserver = new UserPropertiesObserver(UserTargetKeys.CENTRASITE, inProps);
		UserPropertiesObserver userObserver = new UserPropertiesObserver(UserTargetKeys.THIRD_PARTY, inProps);
		CommunityPropertiesObserver communityObserver = new CommunityPropertiesObserver(inProps);
		
		// Nothing is changed unless at least one handled key is present, here or in one of the
		// observers.
		if (paramValuesFound(newLocalProps, csObserver, userObserver, communityObserver)) {
			// Sender activation flags are applied first because processCsUpdates checks the live
			// CentraSite sender's active state.
			processLocalUpdates(newLocalProps);
			processCsUpdates(inProps, csObserver);
			processUserUpdates(inProps, newLocalProps, userObserver);
			processCommunityUpdates(newLocalProps, communityObserver);
		}
	}
	
	/**
	 * Applies the sender activation flags and saves the publishing behavior flags
	 * to the central configuration.
	 * @param inLocalProps
	 */
	private void processLocalUpdates(ObserverProps inLocalProps){
		updateCsSenderActive(inLocalProps);
		update3pSenderActive(inLocalProps);
		
		PgMenConfiguration pgMenCfg = PgMenConfiguration.inst();
		if(pgMenCfg != null){ //only store props when the central bean is there
			saveConfigFlags(inLocalProps, pgMenCfg);
		}else{
			LOG_RES.logger().error("0205.0412");
			LocalizedMessage msg = LOG_RES.newMessage("0205.0412");
			errorMsgs.add(msg.getMessage(_locale));	
		}
	}
	
	private void saveConfigFlags(ObserverProps inProps, PgMenConfiguration inCfg){
		// only overwrite the configuration flags, 
		// if they were given in the properties
		if(inProps.enableLifeCycleEvents != null){
			inCfg.setLifeCycleEventPublished(inProps.enableLifeCycleEvents);
		}
		if(inProps.enableErrorEvents != null){
			inCfg.setErrorEventPublished(inProps.enableErrorEvents);
		}
		if(inProps.enablePolicyViolationEvents != null){
			inCfg.setPolicyViolationEventPublished(inProps.enablePolicyViolationEvents);
		}		
	}
	
	/**
	 * Processes the user updates.
	 * 
	 * @param inProps
	 * @param inLocalProps 
	 * @param inObserver
	 */
	private void processUserUpdates(Properties inProps, ObserverProps inLocalProps, UserPropertiesObserver inObserver) {		
		// User target settings are saved only when third-party sending is enabled in this update
		// and the custom target names the user bean. Key removal and error collection happen
		// either way.
		if(isUserTargetEnabled(inLocalProps)){
			saveUpdatedProps(inObserver);
			connectTargetToSender(inLocalProps);
			inObserver.activateUpdatedProps();
		}
		inObserver.removeKeysFrom(inProps);
		collectErrorMessages(inObserver);
	}

	/**
	 * A null or empty array from the observer adds nothing.
	 */
	private void collectErrorMessages(
			UserPropertiesObserver inObserver) {
		String[] errs = inObserver.getErrorMessages();
		if(null != errs && errs.length > 0){
			List<String> asList = Arrays.asList(errs);
			errorMsgs.addAll(asList); 
		}	
	}


	/**
	 * Processes the community target config updates.
	 * @param inLocalProps
	 * @param inObserver
	 */
	private void processCommunityUpdates(ObserverProps inLocalProps, CommunityPropertiesObserver inObserver) {
		if(isCommunityTargetEnabled(inLocalProps)){
			saveUpdatedProps(inObserver);
			connectTargetToSender(inLocalProps);
			inObserver.activateUpdatedProps();
		}
		collectErrorMessages(inObserver);
		
	}
	
	private void collectErrorMessages(
			CommunityPropertiesObserver inObserver) {
		String[] errs = inObserver.getErrorMessages();
		if(null != errs && errs.length > 0){
			List<String> asList = Arrays.asList(errs);
			errorMsgs.addAll(asList); 
		}	
	}


	/**
	 * Whether the 3rd party target is enabled and expected to be a 
	 * user target.
	 * 
	 * @param inProps
	 * @return Whether the 3rd party target is enabled and expected to be a 
	 *         user target.
	 */
	private boolean isUserTargetEnabled(ObserverProps inProps){
		// Both values must arrive in this same update. A missing sendTraps key counts as disabled
		// even if the sender is already active.
		return isThirdPartyTargetEnabled(inProps)
		&& USER_TARGET_BEAN_NAME.equals(inProps.customTarget);
	}
	
	private boolean isThirdPartyTargetEnabled(ObserverProps inProps){
		return notNullAndTrue(inProps.thirdPartyEnableSend);
	}
	
	/**
	 * Whether the 3rd party target is enabled and expected to be a 
	 * community target.
	 * 
	 * @param inProps
	 * @return Whether the 3rd party target is enabled and expected to be a 
	 *         community target.
	 */
	private boolean isCommunityTargetEnabled(ObserverProps inProps){
		return isThirdPartyTargetEnabled(inProps)
		&& COMMUNITY_TARGET_BEAN_NAME.equals(inProps.customTarget);
	}
	
	
	/**
	 * Processes the CS user updates.
	 * @param inProps
	 * @param inObserver 
	 */
	private void processCsUpdates(Properties inProps, UserPropertiesObserver inObserver) {
		// This checks the sender bean, not the incoming flag, so a sender activated earlier still
		// gets its settings saved.
		if(isCsSenderActive()){
			saveUpdatedProps(inObserver);
			inObserver.activateUpdatedProps();
		}
		inObserver.removeKeysFrom(inProps);
		collectErrorMessages(inObserver);	
	}
	
	private static final String NL = System.getProperty("line.separator");

	
	/**
	 * Sets the target indicated in the given properties on the 3rd party sender.
	 * 
	 * @param inProps 
	 */
	private void connectTargetToSender(ObserverProps inProps){
		// If either bean is missing or of another type, the sender keeps its current target.
		SnmpEventTrapDestination sender = get3rdPartySender();
		AbstractSnmpTarget target = getTargetIndicatedIn(inProps);
	
        if (sender != null && target != null) {
        	sender.setSnmpTarget(target);
        }
	}
	
	/**
	 * This method returns the user target if 3rd party sending is enabled and
	 * the <code>CUSTOM_TARGET_PROP_KEY</code> property points to it,
	 * otherwise the community target.
	 * 
	 * Returns <code>null</code> if 3rd party sending is not enabled or no
	 * matching target bean is returned from the spring container. 
	 * @param inProps 
	 * 
	 * @return Target for the 3rd party snmp destination.
	 */
	private AbstractSnmpTarget getTargetIndicatedIn(ObserverProps inProps){
		AbstractSnmpTarget returnTarget = null;
		
		// Any customTarget other than the user bean name selects the community target, including
		// null or an unknown name.
		if(notNullAndTrue(inProps.thirdPartyEnableSend)){
			if(USER_TARGET_BEAN_NAME.equals(inProps.customTarget)){
				returnTarget = getTarget(USER_TARGET_BEAN_NAME);
			}
			else {
				//Whatever the config property <code>CUSTOM_TARGET_PROP_KEY</code> indicates or the default.
				returnTarget = getTarget(COMMUNITY_TARGET_BEAN_NAME);
			}
		}
		
		return returnTarget;
	}
	
	/**
	 * This method is for only extracting the pieces that the PropertiesObserver handles.
	 * @param inProps
	 */
	private ObserverProps extractIncomingProps(Properties inProps) {
		// A key absent from inProps leaves its field null, which downstream means "leave
		// unchanged".
		ObserverProps returnProps = new ObserverProps();
		returnProps.customTarget = extractStringValue(inProps, CUSTOM_TARGET_PROP_KEY);
		returnProps.csEnableSend = extractBooleanValue(inProps, CS_SEND_ENABLED_PROP_KEY);
		returnProps.thirdPartyEnableSend = extractBooleanValue(inProps, CUSTOM_SEND_ENABLED_PROP_KEY);		
		returnProps.enableLifeCycleEvents = extractBooleanValue(inProps, ENABLE_LIFE_CYCLE_EVENTS_PROP_KEY);
		returnProps.enableErrorEvents = extractBooleanValue(inProps, ENABLE_ERROR_EVENTS_PROP_KEY);
		returnProps.enablePolicyViolationEvents = extractBooleanValue(inProps, ENABLE_PV_EVENTS_PROP_KEY);
		
		return returnProps;
	}
	
	private String extractStringValue(Properties inProps, String inKey){
		String returnStr=  null;	
		// A key present with a non-String value yields null, because getProperty returns only
		// String values.
		if(inProps.containsKey(inKey)){
			returnStr = inProps.getProperty(inKey);
		}
		return returnStr;
	}
	
	
	private Boolean extractBooleanValue(Properties inProps, String inKey){
		Boolean rc = null;

		if(inProps.containsKey(inKey)){
			Object flagObj = inProps.get(inKey);
			// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" become false.
			// Values of other types stay null, as if absent.
			if(flagObj instanceof Boolean){
				rc = ((Boolean)flagObj).booleanValue();
			}
			else if ( flagObj instanceof String ){
				rc = Boolean.valueOf((String) flagObj);
			}
		}
		
		return rc;
	}
	
	/**
	 * Saves properties.
	 * 
	 * @param inObserver
	 */
	private void saveUpdatedProps(UserPropertiesObserver inObserver) {
		// A failed save only adds a message. The callers still call activateUpdatedProps
		// afterwards.
		if (null != inObserver) {
			if(inObserver.paramValuesChanged()){
				try {
					inObserver.saveUpdatedProps();
				}
				catch (Exception e) {
					Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
					LOG_RES.logger().error("0205.0421", params, e);
					LocalizedMessage msg = LOG_RES.newMessage("0205.0421", params);
					errorMsgs.add(msg.getMessage(_locale));	
				}
			} else {
				LOG_RES.logger().debug("0205.0400");
			}
			
		} else {
			LOG_RES.logger().error("0205.0402");
			LocalizedMessage msg = LOG_RES.newMessage("0205.0402");
			errorMsgs.add(msg.getMessage(_locale));	
		}
	}
	
	private void saveUpdatedProps(CommunityPropertiesObserver inObserver) {
		if (null != inObserver) {
			if(inObserver.paramValuesChanged()){
				try {
					inObserver.saveUpdatedProps();
				}
				catch (Exception e) {
					Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
					LOG_RES.logger().error("0205.0442", params, e);
					LocalizedMessage msg = LOG_RES.newMessage("0205.0442", params);
					errorMsgs.add(msg.getMessage(_locale));	
				}
			} else {
				LOG_RES.logger().debug("0205.0403");
			}			
		} else {
			LOG_RES.logger().error("0205.0404");
			LocalizedMessage msg = LOG_RES.newMessage("0205.0404");
			errorMsgs.add(msg.getMessage(_locale));	
		}
	}
	
	private void updateCsSenderActive(ObserverProps inProps) {
		// only overwrite the configuration flags, 
		// if they were given in the properties	
		if(inProps.csEnableSend != null){
			SnmpEventTrapDestination csSender = getCsSender();
			if(csSender != null){
				csSender.setActive(inProps.csEnableSend);
			}
		}
	}
	
	private void update3pSenderActive(ObserverProps inProps) {
		// only overwrite the configuration flags, 
		// if they were given in the properties		
		if(inProps.thirdPartyEnableSend != null){
			SnmpEventTrapDestination threePartySender = get3rdPartySender();
			if(threePartySender != null ){
				threePartySender.setActive(inProps.thirdPartyEnableSend);
			}
		}
	}
	
	private boolean paramValuesFound(ObserverProps inNewProps, 
			UserPropertiesObserver inCsObserver, UserPropertiesObserver inUserObserver, CommunityPropertiesObserver inCommObserver) {
	    boolean csParamsFound = inCsObserver.paramValuesFound();
	    boolean userParamsFound = inUserObserver.paramValuesFound();
	    boolean communityParamsFound = inCommObserver.paramValuesFound();
	    boolean localParamValuesFound = localParamValuesFound(inNewProps);
	    return localParamValuesFound || csParamsFound || userParamsFound || communityParamsFound;	
    }
	
	/**
	 * For convenience, this checks whether any of the locally handled options are indicated in the given object.
	 * @param inProps
	 * @return <code>true</code> or <code>false</code> based on whether the 
	 *         given incoming properties include any indications for
	 *         - whether to use the CentraSite target
	 *         - 3rd party target
	 *         - whether to use 3rd party target
	 *         - optional published events
	 */
	private boolean localParamValuesFound(ObserverProps inProps) {
		boolean csEnabledPresent = inProps.csEnableSend != null;
		boolean thirdPartyEnablePresent = inProps.thirdPartyEnableSend != null;
		// An empty string still counts as present.
		boolean customTargetPresent = inProps.customTarget != null;
		
		boolean pubLifeCycleEventsPresent = inProps.enableLifeCycleEvents != null;
		boolean pubErrorEventsPresent = inProps.enableErrorEvents != null;
		boolean pubPolViolEventsPresent = inProps.enablePolicyViolationEvents != null;
		
		return  csEnabledPresent 
				|| thirdPartyEnablePresent 
				|| customTargetPresent
				|| pubLifeCycleEventsPresent
				|| pubErrorEventsPresent
				|| pubPolViolEventsPresent;
	}
	
	protected static boolean neitherNullNorEmpty(String inStr) {
		return inStr != null && inStr.length() > 0;
	}
	
	/**
	 * 
	 * @param inBool
	 * @return <code>true</code> if the given value is <code>true</code>,
	 *         <code>false</code> if value is <code>false</code>
	 *         or <code>null</code>.
	 */
	private static boolean notNullAndTrue(Boolean inBool){
		return null != inBool && inBool.booleanValue();
	}
	
	/**
	 * Whether the central site SNMP sender is marked as active.
	 * @return Whether the central site SNMP sender is marked as active.
	 */
	private boolean isCsSenderActive(){
		SnmpEventTrapDestination sender = getCsSender();
		// A missing or differently typed bean counts as inactive.
		return null != sender && sender.isActive();
	}
	
	
	private SnmpEventTrapDestination getCsSender(){
		SnmpEventTrapDestination returnSender = null;
		BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
		// The bean is looked up on every call rather than cached here.
		Object bean = beanHelper.getBean(CS_SENDER_BEAN_NAME);
		if(bean instanceof SnmpEventTrapDestination){
			returnSender = (SnmpEventTrapDestination)bean;
			if (LOG_RES.logger().isDebugEnabled()) {
			}
		} else{
			returnSender = null;
		}

		
		return returnSender;
	}
	
	private SnmpEventTrapDestination get3rdPartySender() {
		SnmpEventTrapDestination sender = null;
		BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
		Object bean = beanHelper.getBean(THIRD_PARTY_SENDER_BEAN_NAME);
		if(bean instanceof SnmpEventTrapDestination){
			sender = (SnmpEventTrapDestination)bean;
			if (LOG_RES.logger().isDebugEnabled()) {
			}
		}
		return sender;
    }

	protected AbstractSnmpTarget getTarget(String inBeanName) {
		AbstractSnmpTarget returnTarget = null;
		
		if(null == returnTarget ){
			BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
			Object bean = beanHelper.getBean(inBeanName);
			
			if(bean instanceof AbstractSnmpTarget){
				returnTarget = (AbstractSnmpTarget)bean;
				if (LOG_RES.logger().isDebugEnabled()) {
					LOG_RES.logger().debug(
							"0205.0409",
							returnTarget.getClass().getName()
							); 
				}
			}
		}
		
		return returnTarget;
	}
	
	
	/**
	 * Holds only the keys this class handles. Each field is null when its key was absent from the
	 * update.
	 */
	static class ObserverProps {
		/**
		 *  whether to use the central site target or not
		 */
		Boolean csEnableSend = null;
		
		/**
		 * the custom target: user, community or a not existing one.
		 */
		String customTarget = null;
		
		/**
		 * whether to send to the 3rd party target
		 */
		Boolean thirdPartyEnableSend = null;

		/**
		 * whether to publish life cycle events
		 */
		Boolean enableLifeCycleEvents = null;
		
		/**
		 * whether to publish error events
		 */
		Boolean enableErrorEvents = null;
		
		/**
		 * whether to publish policy violation events
		 */
		Boolean enablePolicyViolationEvents = null;		

		/**
		 * Produces one field per line using the platform line separator. A null target prints as
		 * "not set", and null flags print as "null".
		 */
		String dump(String inLabel){
			StringBuilder buff = new StringBuilder();
			buff.append(inLabel).append(NL);
			
			buff.append("..cs send enabled? ").append(csEnableSend).append(NL);
			buff.append("..target: ").append(normalize(customTarget)).append(NL);
			buff.append("..3rd party send enabled? ").append(thirdPartyEnableSend).append(NL);

			buff.append("..pub life cycle events: ").append(enableLifeCycleEvents).append(NL);
			buff.append("..pub error events: ").append(enableErrorEvents).append(NL);
			buff.append("..pub policy violation events: ").append(enablePolicyViolationEvents).append(NL);
			
			return buff.toString();
		}	
		
		String normalize(String inStr){
			return inStr == null ? "not set" : inStr;
		}
		
		String normalize(int inVal){
			return inVal < 0 ? "not set" : String.valueOf(inVal);
		}
	}
}
