package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Tracks the SNMP user target properties supplied in a Properties object and compares them with the values currently held by the
 * SNMP user target bean.
 * <p>When asked to save, this object applies the updated key values to the user target bean and persists authentication and
 * privacy keys in the password manager.</p>
 * <p>Because the user properties contain user keys, those values are never logged.</p>
 * <p>This class does not depend on the exact names for the user snmp properties, they are always set during initialization.</p>
 */
public class UserPropertiesObserver implements SnmpConfigurationConstants {

	/** Logging resources for this class. */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(UserPropertiesObserver.class, 
			                                                                   ILoggerProvider.LoggingFacility.MEN_EVENTS);
  
  	/** Password manager to persist user's privacy and authentication keys. */
  	private IPasswordManager passMan;

  	/**
   	 * The destination to which to send event traps. Stored here for convenience to avoid a lot of extra bean lookups.
   	 */
  	protected SnmpEventTrapDestination sender;
  
  	/** 
  	 * The SNMP trap target to be updated.
   	 */
  	protected SnmpUserTarget target;

	/**
	 * <p>The user property values extracted from the incoming Properties object.</p>
	 */
	protected UserObserverProps newLocalProps = null;
  
	/**
	 * <p>Holds the last known values set in the actual object.</p>
	 */
	protected UserObserverProps originalProps = null;

	/** Collects, possibly displays messages, as needed. */
	private ArrayList<String> errorMsgs = new ArrayList<String>();
  
  	/** Bean name of the trap sender to use. */
	protected String senderBeanName;
  	/** Bean name of the trap target to use. */
	protected String targetBeanName;
  
  	/** 
  	 * <p>[Optional] The destination host's IP address value expected to be associated with the user to whom the event trap
  	 * should be sent.</p>
  	 */
	protected String hostIpPropKey;

	/**
	 * <p>[Optional] Port to use.</p>
     */
	protected String portPropKey;
  
  	/**
   	 * <p>[Optional] Protocol used in SNMP messages</p>
   	 */
	protected String protocolPropKey;

  	/**
   	 * <p>[Optional] Name of the SNMP user to whom Event traps should be sent.</p>
   	 */
	protected String userNamePropKey;
    
  	/**
   	 * <p>[Optional] Key for the SNMP user to whom Event traps should be sent, used for authentication.</p>
   	 */
  	protected String authKeyPropKey;

	/**
	 * <p>[Optional] If specified, means that a new value is set for the {@code authKeyPropKey} The value needs to be <code>true</code>.
	 * If <code>true</code> and no value is set in the authKey property, the key is removed from the password manager.</p>
	 */
	protected String authKeyUpdatePropKey;
  
  	/**
   	 * <p>[Optional] One of {@link #ALLOWED_AUTH_PROTOCOLS}.</p>
   	 */
  	protected String authProtocolPropKey;
  
  	/**
   	 * <p>[Optional] If specified, means that authentication is configured. The values need to be interpreted similarly to Boolean 
   	 * or boolean values.</p>
   	 */ 
  	protected String useAuthKeyPropKey;

  	/**
   	 * <p>[Optional] Key for the SNMP user to whom Event traps should be sent, used for privacy.</p>
   	 */
  	protected String privKeyPropKey;
  	/**
	 * <p>[Optional] If specified, means that a new value is set for the {@code privKeyPropKey}. The value needs to be <code>true</code> 
	 * for this to take effect. If <code>true</code> and no value is set in the privKey property, the key is removed from the password 
	 * manager.</p>
	 */
	protected String privKeyUpdatePropKey;

  	/**
   	 * <p>[Optional] One of {@link #ALLOWED_PRIVACY_PROTOCOLS}.</p>
   	 */
  	protected String privProtocolPropKey;
  
  	/**
   	 * <p>[Optional] If specified, means that privacy is configured. The value need to be <code>true</code> or <code>false</code> to 
     * take effect.</p>
   	 */ 
  	protected String usePrivKeyPropKey;
  
  	/**
   	 * <p>The handle under which an authorization key is stored in the password manager.</p>
   	 */
  	protected String authKeyHandle;

  	/**
   	 * <p>The handle under which a privacy key is stored in the password manager.</p>
   	 */
  	protected String privKeyHandle;


	/** 
	 * <p>Reads the key names from the key source and extracts the matching values from the given properties.</p>
	 * 
	 * @param inKeySource	Object who provides the key names to check for. Required.
	 * @param inProps		Properties object with which to work. Required.
	 * @throws IllegalArgumentException	When the key source is missing
	 */
	public UserPropertiesObserver (UserTargetKeys inKeySource, Properties inProps) {
		// Without a key source no property names exist, so construction stops here.
		if (inKeySource == null) {
      		LocalizedMessage msg = LOG_RES.newMessage("0205.0435");
			throw new IllegalArgumentException(msg.toString());
		}
		
		// The key names must be in place before the incoming values are extracted, since
		// extraction looks values up by those names.
		extractKeyNames(inKeySource);
		// inProps must not be null; a null value fails at the first containsKey call.
		newLocalProps = extractIncomingProps(inProps);

	}
  
	
	/**
	* <p>As a convenience, get the key names to use in dealing with the potential set of keys, in a single method call.</p>
	*
	* @param inKeySource	Object that has the required key names needed. Required.
	*/
    private void extractKeyNames(UserTargetKeys inKeySource) {
    	senderBeanName = inKeySource.getSenderBeanName();
    	targetBeanName = inKeySource.getTargetBeanName();
    
    	hostIpPropKey = inKeySource.getHostIpPropertyKey();
    	portPropKey = inKeySource.getPortPropertyKey();
    	protocolPropKey = inKeySource.getTransportProtocolPropertyKey();
    	userNamePropKey = inKeySource.getUserNamePropertyKey();
    	authKeyPropKey = inKeySource.getAuthKeyPropertyKey();
		authKeyUpdatePropKey = inKeySource.getAuthKeyUpdatePropertyKey();
    	authProtocolPropKey = inKeySource.getAuthProtocolPropertyKey();
    	useAuthKeyPropKey = inKeySource.getUseAuthKeyPropertyKey();

    	privKeyPropKey = inKeySource.getPrivacyKeyPropertyKey();
		privKeyUpdatePropKey = inKeySource.getPrivacyKeyUpdatePropertyKey();
    	privProtocolPropKey = inKeySource.getPrivacyProtocolPropertyKey();
    	usePrivKeyPropKey = inKeySource.getUsePrivacyKeyPropertyKey();
    }
  
  

	/**
	 * <p>Returns any error messages that may have been collected during attempts to activate the user target properties.</p>
	 * <p>If there are no error messages, it is assumed that all is well.</p>
	 * 
	 * @return	Array of potentially 0 Strings.
	 */
	public String[] getErrorMessages () {
		// Returns a copy, so callers cannot change the collected list through the array.
		return errorMsgs.toArray(new String[errorMsgs.size()]);
	}

  
  /**
   * <p>Applies the extracted user properties to the target and persists any authentication or privacy keys that are to be updated
   * in the password manager.</p>
   * 
   * @throws Exception	If the keys can't be persisted.
   */
  public void saveUpdatedProps  () throws Exception {
  	
  	// The target is updated before any key reaches the password manager, so if storeKeys throws,
  	// the target already holds the new keys. Both steps read the same newLocalProps.
  	saveUpdatedProps(newLocalProps, originalProps);
  	
  	// This has to run where the IPasswordManager instance lives.
  	storeKeys(newLocalProps);
  }
  
  
  
  /**
   * <p>Compares the extracted parameters with the current values of the target. Returns <code>false</code> if there is no target.</p>
   * 
   * @return				<code>true</code> if a change to properties was found
   */
  public boolean paramValuesChanged () {
  	boolean rc = false;
  	// Without a target the answer is always false. The target field is filled by getTarget(),
  	// which this method does not call.
  	if (this.target != null) {
  		// The original values are taken once and cached. Later calls compare against that
  		// snapshot, not against the live target.
  		if (originalProps == null) {
  			originalProps = extractOriginalProps();
  		}
  		rc = paramValuesChanged(newLocalProps, originalProps);
  	}
  	
  	return rc;
  }
  

  /**
   * <p>Compares the provided properties with the currently known values. If there are no differences, returns <code>false</code>.</p>
   * 
   * @param inNewProps		set of values under consideration
   * @param inOrigProps		set of values against which to compare
   * @return					<code>true</code> if a change to properties was found
   */
  private boolean paramValuesChanged (UserObserverProps inNewProps, UserObserverProps inOrigProps) {
  	// Each field is compared by its own rule: strings treat null and empty as "not set", the port
  	// treats negative values as "not set", and flags ignore null.
  	boolean hostUpdated = updatedValue(inNewProps.hostName, inOrigProps.hostName);
  	boolean portUpdated = updatedValue(inNewProps.port, inOrigProps.port);
  	boolean protocolUpdated = updatedValue(inNewProps.protocol, inOrigProps.protocol);
  	boolean userUpdated = updatedValue(inNewProps.userName, inOrigProps.userName);
  	boolean useAuthUpdated = updatedValue(inNewProps.useAuth, inOrigProps.useAuth);
  	// Keys are never compared by value. An update flag of true counts as a change even when the
  	// key equals the current one.
  	boolean authKeyUpdated = notNullAndTrue(inNewProps.authKeyHasValue);
  	boolean authProtocolUpdated = updatedValue(inNewProps.authProtocol, inOrigProps.authProtocol);
  	boolean usePrivacyUpdated = updatedValue(inNewProps.usePrivacy, inOrigProps.usePrivacy);
  	boolean privKeyUpdated = notNullAndTrue(inNewProps.privKeyHasValue);
  	boolean privProtocolUpdated = updatedValue(inNewProps.privProtocol, inOrigProps.privProtocol);
  	
  	return hostUpdated || portUpdated || protocolUpdated || userUpdated || useAuthUpdated || 
  			authProtocolUpdated || usePrivacyUpdated ||  privProtocolUpdated || authKeyUpdated || privKeyUpdated ;
  }
  
  /**
   * <p>Determines whether any of the user properties were supplied in the incoming properties.</p>
   * 
   * @return				<code>true</code> if at least one user property was found
   */
  public boolean paramValuesFound () {
  	return paramValuesFound(newLocalProps);
  }
  
  /**
   * <p>Determines whether any of the host, port, protocol, user name, authentication protocol or privacy protocol values is set.</p>
   * 
   * @param inProps		The user property key settings to test
   * @return				<code>true</code> if at least one user property was found
   */
  private boolean paramValuesFound (UserObserverProps inProps) {
  	// This is a reference test against null, the holder default. An empty string counts as
  	// present, and port -1 counts as absent.
  	boolean hostPresent = inProps.hostName != DEFAULT_STRING_PROP_VALUE;
  	boolean portPresent = inProps.port != DEFAULT_INT_PROP_VALUE;
  	boolean protocolPresent = inProps.protocol != DEFAULT_STRING_PROP_VALUE;
  	boolean userPresent = inProps.userName != DEFAULT_STRING_PROP_VALUE;
  	// The use flags and the key update flags never count as present. Properties carrying only
  	// those, or only keys, make this return false.
  	boolean useAuthPresent = false;
  	boolean authKeyPresent = false;
  	boolean authProtocolPresent = inProps.authProtocol != DEFAULT_STRING_PROP_VALUE;
  	boolean usePrivacyPresent = false;
  	boolean privKeyPresent = false;
  	boolean privProtocolPresent = inProps.privProtocol != DEFAULT_STRING_PROP_VALUE;
  	
  	return hostPresent || portPresent || userPresent || protocolPresent || useAuthPresent || 
  			authProtocolPresent || authKeyPresent || usePrivacyPresent ||  privProtocolPresent || privKeyPresent;
  }
  

/** Retrieve the system appropriate line separator character for use in displaying info. */
private static final String NL = System.getProperty("line.separator");
 
  /**
   * <p>Extracts the user property values from the given Properties object, using the key names obtained at construction.</p>
   * 
   * @param inProps	Properties object from which to extract user values. Required
   * @return			Holder object with the extracted values.
   */
  private UserObserverProps extractIncomingProps (Properties inProps) {
  	UserObserverProps returnProps = new UserObserverProps();
  	// Missing entries keep the holder defaults: null for strings and flags, -1 for the port.
  	returnProps.hostName = extractStringValue(inProps, hostIpPropKey);
  	returnProps.port = extractIntValue(inProps, portPropKey);
  	returnProps.protocol = extractStringValue(inProps, protocolPropKey);
  	returnProps.userName = extractStringValue(inProps, userNamePropKey);
  	returnProps.authKey = extractStringValue(inProps, authKeyPropKey);
  	returnProps.authKeyHasValue = extractBooleanValue(inProps, authKeyUpdatePropKey);
  	returnProps.authProtocol = extractStringValue(inProps, authProtocolPropKey);
  	returnProps.useAuth = extractBooleanValue(inProps, useAuthKeyPropKey);
  	returnProps.privKey = extractStringValue(inProps, privKeyPropKey);
  	returnProps.privKeyHasValue = extractBooleanValue(inProps, privKeyUpdatePropKey);
  	returnProps.privProtocol = extractStringValue(inProps, privProtocolPropKey);
  	returnProps.usePrivacy = extractBooleanValue(inProps, usePrivKeyPropKey);
  	
  	return returnProps;
  }
  
  /**
   * <p>Attempts to extract a String value associated with the given inKey from the inProps place holder provided.</p>
   * 
   * @param inProps		Properties object from which to extract a String value. Required
   * @param inKey		Key associated with desired property. Required
   * @return			extracted property value, or {@code null}
   */
  private String extractStringValue (Properties inProps, String inKey)	{
  	String returnStr = null;
  	// containsKey checks only the table itself, not the Properties defaults, so a value that
  	// exists only as a default is treated as absent. A null key name makes it throw
  	// NullPointerException, so the key source must supply every key name.
  	if (inProps.containsKey(inKey)) {
  		returnStr = inProps.getProperty(inKey);
  	}
  	
  	return returnStr;
  }
  
  /**
   * <p>Attempts to extract a Boolean value associated with the given inKey from the inProps place holder provided. This method could be
   * considered a little loose in that it allows the Object put in the appropriate place to already be a Boolean or a String. It does 
   * the same thing for the string "true" regardless of case. If the String is originally "" or something else, this method 
   * essentially returns <code>false</code></p>
   * 
   * @param inProps		Properties object from which to extract a Boolean value. Required
   * @param inKey		Key associated with desired property. Required
   * @return			extracted property value, or {@code null}
   */
  private Boolean extractBooleanValue (Properties inProps, String inKey)	{
  	Boolean rc = null;
  	if (inProps.containsKey(inKey)) {
  		Object flagObj = inProps.get(inKey);
  		if (flagObj instanceof  Boolean) {
  			rc = (Boolean)flagObj;
  		} else if (flagObj instanceof String) {
  			// Only "true", in any case, gives TRUE; any other string, including "", gives FALSE. A
  			// value that is neither a Boolean nor a String gives null, just like a missing key.
  			rc = Boolean.valueOf((String)flagObj);
  		}
  	}
  	
  	return rc;
  }
  
  /**
   * <p>Attempts to extract a int value associated with the given inKey from the inProps place holder provided. Any problem creating 
   * the number from a string results in -1 being returned.</p>
   * 
   * @param inProps		Properties object from which to extract an int value. Required
   * @param inKey		Key associated with desired property. Required
   * @return			extracted property value, or {@code -1} if something wasn't right
   */
  private int extractIntValue (Properties inProps, String inKey)	{
  	int rc = -1;
  	if (inProps.containsKey(inKey)) {
  		// getProperty returns null for a value that is not a String. Integer.parseInt(null) then
  		// throws NumberFormatException, so such a value also logs a warning and yields -1.
  		String valueString = inProps.getProperty(inKey);
  		try {
  			rc = Integer.parseInt(valueString);
  		} catch (NumberFormatException nfe) {
  			LOG_RES.logger().warn("0205.0420", valueString);
  			// -1 is the same as "not supplied". Malformed and negative ports therefore never count
  			// as a change, because the port checks require a value of at least 0.
  			rc = -1;
  		}
  	}
  	
  	return rc;
  }

  
  /**
   * <p>Extract the current known bean settings from a target. Essentially, if the target is not <code>null</code>, 
   * the getters are called and return values are assigned accordingly.</p>
   * 
   * @return			Holder object with presumably defined values at this point.
   */
  private UserObserverProps extractOriginalProps () {
  	UserObserverProps returnProps = new UserObserverProps();
  	
  	if (target != null) {
	  	// Keys are copied too, so they can be restored when the incoming use flag does not allow
	  	// an update.
	  	returnProps.hostName = target.getIpAddress();
	  	returnProps.port = target.getPort();
	  	returnProps.protocol = target.getTransportProtocol();
	  	returnProps.userName = target.getUserName();
	  	returnProps.authKey = target.getAuthKey();
	  	returnProps.authKeyHasValue = Boolean.TRUE;
	  	// Marks the current keys as present. The comparisons never read these flags; only the new
	  	// holder's flags are tested.
	  	returnProps.authProtocol = target.getAuthProtocol();
	  	returnProps.useAuth = target.isUseAuth();
	  	returnProps.privKey = target.getPrivKey();
	  	returnProps.privKeyHasValue = Boolean.TRUE;
	  	returnProps.privProtocol = target.getPrivProtocol();
	  	returnProps.usePrivacy = target.isUsePrivacy();
  	} else {
  		// Without a target the holder keeps its defaults, so all its values read as not set.
  		Object params[] = new Object[] {"user", senderBeanName};
  		LOG_RES.logger().error("0205.0419", params);
  	}
  	
  	return returnProps;
  }
  
  
  
  /**
   * <p>Conditionally applies the properties under consideration to the target. The keys are only set when the matching use flag
   * and update flag allow it; otherwise the original key values are restored.</p>
   * <p>If there is no target, an error is logged and nothing is changed.</p>
   * 
   * @param inNewProps	User properties to apply to the target. Required.
   * @param inOrigProps	Current values to compare the new values with. Required.
   */
  private void saveUpdatedProps(UserObserverProps inNewProps, UserObserverProps inOrigProps) {

  	// Without a target nothing is written, so the key storage that follows still runs on the new
  	// values.
  	if (target != null) {
  		updateHostName (inNewProps, inOrigProps);
  		updatePort (inNewProps, inOrigProps);
  		updateProtocol (inNewProps, inOrigProps);
  		updateUserName (inNewProps, inOrigProps);
  		
      	Boolean newUseFlag = inNewProps.useAuth;
      	// If no use flag was supplied, the original auth key is written back, and the auth
      	// protocol is left alone.
      	if (newUseFlag == null) {
      		target.setAuthKey(inOrigProps.authKey);
      	} else if (newUseFlag) {
	  		updateAuthKey (inNewProps);
	  		updateAuthProtocol (inNewProps, inOrigProps);
      	} else {
      		// reset the key if authentication is not to be used
      		target.setAuthKey(inOrigProps.authKey);
      	}

      	// Privacy has no branch for false. The privacy key on the target is then left as it is,
      	// unlike the auth key above.
      	newUseFlag = inNewProps.usePrivacy;
      	if (newUseFlag == null) {
      		target.setPrivKey(inOrigProps.privKey);
      	} else if (newUseFlag) {
	  		updatePrivKey (inNewProps);
	  		updatePrivProtocol (inNewProps, inOrigProps);
      	}
  		
  	} else {
  		Object params[] = new Object[] {"user", senderBeanName};
  		LOG_RES.logger().error("0205.0419", params);
  	}

  }
  
  
  /**
   * <p>Initializes the sender. Checks to ensure that the sender and target beans are present.</p>
   * <p>Any problems prompt the addition of an error message. It is assumed that the returned message will display to
   * the user.</p>
   */
  public void activateUpdatedProps() {
  	// The sender and target fields are checked directly, not through the getters, so both beans
  	// must already have been resolved. Messages accumulate across calls and are never cleared.
  	if (sender == null) {
	  	LocalizedMessage msg = LOG_RES.newMessage("0205.0418");
	  	errorMsgs.add(msg.getMessage());
	  	LOG_RES.logger().error("0205.0418");
  	} else  if (target == null) {
	  	Object params[] = new Object[] {"user", senderBeanName};
	  	LocalizedMessage msg = LOG_RES.newMessage("0205.0419", params);
	  	errorMsgs.add(msg.getMessage());
	  	LOG_RES.logger().error("0205.0419", params);
  	} else {
  		// Failures in lazyInit are turned into a collected error message and a log entry; they are
  		// not rethrown.
  		try {
  			sender.lazyInit();
  		} catch (Exception e) {
  			Object params[] = new Object[] {e.getClass().getName(), e.getLocalizedMessage()};
  			LocalizedMessage msg = LOG_RES.newMessage("0205.0424", params);
  			errorMsgs.add(msg.getMessage());
  			LOG_RES.logger().error("0205.0424", params, e);
  		}
  	}
  }
  
  
  /* ##########################
   * The following methods are the inner guts needed to update the target after a properties change.
   * ##########################
   */
  
  /** Handles logging. Only call during processing by other conditional property methods. */
  private void updateHostName (UserObserverProps inNewProps, UserObserverProps inOrigProps) {
  	assert target != null;
  	// This only logs. The target is not written for host, port, transport protocol, user name or
  	// either protocol.
  	if (updatedValue(inNewProps.hostName, inOrigProps.hostName)) {
				
  		// Do nothing to the user.
			
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = new Object[] {"host IP address", inNewProps.hostName};
				LOG_RES.logger().debug("0205.0422", params);
			}
    }
  }
  

	/** Handles logging. Only call during processing by other conditional property methods. */
	private void updatePort (UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert target != null;
      	// Same test as updatedValue(int, int): a negative new port is ignored.
      	if (inNewProps.port >= 0 && inNewProps.port != inOrigProps.port) {

    		// Do nothing to the user.
			
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = new Object[] {"port", inNewProps.port};
				LOG_RES.logger().debug("0205.0422", params);
			}
      	}
	}



	/** Handles logging. Only call during processing by other conditional property methods. */
	private void updateProtocol (UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert target != null;
		if (updatedValue(inNewProps.protocol, inOrigProps.protocol)) {
    		// Do nothing to the user.
			
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = new Object[] {"transport protocol", inNewProps.protocol};
				LOG_RES.logger().debug("0205.0422", params);
			}
		}
	}


	/** Handles logging. Only call during processing by other conditional property methods. */
	private void updateUserName (UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert target != null;
		if (updatedValue(inNewProps.userName, inOrigProps.userName)) {
    		// Do nothing to the user.
			
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = new Object[] {"user name", inNewProps.userName};
				LOG_RES.logger().debug("0205.0422", params);
			}
		}
	}
	
	
	/** Maintains consistency and handles logging. Only call during processing by other conditional property methods. */
	private void updateAuthKey (UserObserverProps inNewProps) {
		assert target != null;
		// The key is written whenever the update flag is true, even if it is null or empty, which
		// clears the key on the target.
		if (notNullAndTrue(inNewProps.authKeyHasValue)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				// never log the actual value in use
				Object[] params = new Object[] {"auth key", "***"};
				LOG_RES.logger().debug("0205.0422", params);
			}

			target.setAuthKey(inNewProps.authKey);
		}
	}
	
	
	
	/** Handles logging. Only call during processing by other conditional property methods. */
	private void updateAuthProtocol (UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert target != null;
		if (updatedValue(inNewProps.authProtocol, inOrigProps.authProtocol)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = new Object[] {"authentication protocol", inNewProps.authProtocol};
				LOG_RES.logger().debug("0205.0422", params);
			}
		}
	}
	
	




	/** Maintains consistency and handles logging. Only call during processing by other conditional property methods. */
	private void updatePrivKey (UserObserverProps inNewProps) {
		assert target != null;
		if (notNullAndTrue(inNewProps.privKeyHasValue)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				// never log the actual value in use
				Object[] params = new Object[] {"priv key", "***"};
				LOG_RES.logger().debug("0205.0422", params);
			}

			// The key is written whenever the update flag is true, even if it is null or empty.
			target.setPrivKey(inNewProps.privKey);
		}
	}
	
	
	
	/** Handles logging. Only call during processing by other conditional property methods. */
	private void updatePrivProtocol (UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert target != null;
		if (updatedValue(inNewProps.privProtocol, inOrigProps.privProtocol)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = new Object[] {"privacy protocol", inNewProps.privProtocol};
				LOG_RES.logger().debug("0205.0422", params);
			}
		}
	}
	


  /**
   * <p>Simple method to consolidate test for not-null and not empty Strings.</p>
   * @param inStr	String to test
   * @return	<code>true</code> if the Strings is not <code>null</code> and not 0 length
   */
  protected static boolean neitherNullNorEmpty (String inStr) {
  	// Example: null and "" give false; " " gives true, because whitespace is not trimmed.
  	return inStr != null && inStr.length() > 0;
  }

  
  /** Yea, this is simple, too. Returns <code>true</code> if the Boolean is defined and set to <code>true</code>.*/
  private static boolean notNullAndTrue (Boolean inBool) {
  	return inBool != null && inBool.booleanValue() == true;
  }
  
	/**
	 * <p>Determines whether the new value differs from the current one. An empty new value counts as a change if the current
	 * value is not empty.</p>
	 * 
	 * @param inNewValue	Potentially, updated value. Required.
	 * @param inOldValue	Currently held value. Required.
	 * @return				<code>true</code> if values are different
	 */
	private boolean updatedValue (String inNewValue, String inOldValue) {
	  boolean rc = false;
	  // Examples: new "a" and old null gives true; new "" or null and old "x" gives true; new ""
	  // and old null gives false; new "a" and old "a" gives false.
	  if (neitherNullNorEmpty(inNewValue) ) {
	  	rc = !inNewValue.equals(inOldValue);
	  } else {
	  	rc = neitherNullNorEmpty(inOldValue);
	  }
	  return rc;
  }
  

	/** Returns <code>true</code> if the new value is set (not negative) and differs from the current one. */
	private boolean updatedValue (int inNewValue, int inOldValue) {
	  // Examples: new -1 gives false whatever the old value is; new 162 and old 161 gives true.
	  return inNewValue >= 0 && inNewValue != inOldValue;
	}
  

	/** Returns <code>true</code> if the new value is defined and differs from the current one. */
	private boolean updatedValue (Boolean inNewValue, Boolean inOldValue) {
		boolean rc = false;
		if (inNewValue != null) {
			// The old value is unboxed. When a new value is given, the original must not be null.
			rc = inNewValue.booleanValue() != inOldValue.booleanValue();
		}
	  return rc;
	}
  
  
  /**
   * <p>Persists the authentication and privacy keys that are in use and flagged as updated. An empty key removes the stored one.</p> 
   * @param inProps	values holding the keys and their flags
   * @throws Exception	If the password manager fails
   */
  private void storeKeys(UserObserverProps inProps) throws Exception {
  	// auth key
  	if (notNullAndTrue(inProps.useAuth) && notNullAndTrue(inProps.authKeyHasValue)) {
	  	String newPw = inProps.authKey;
	  	if (neitherNullNorEmpty(newPw)) {
	  		storePassword(authKeyHandle, newPw);
	  	} else { 
	  		removePasswordFromStorage(authKeyHandle);
	  	}
  	}
  	
  	// priv key
  	if (notNullAndTrue(inProps.usePrivacy) && notNullAndTrue(inProps.privKeyHasValue)) {
	  	String newPw = inProps.privKey;
	  	if (neitherNullNorEmpty(newPw)) {
	  		storePassword(privKeyHandle, newPw);
	  	} else { 
	  		removePasswordFromStorage(privKeyHandle);
	  	}
  	}
  }
  
  
  /**
   * <p>Saves the provided password. The necessary IPasswordManager instance is obtained as a bean, as necessary.</p>
   * 
   * @param inHandle 	password handle to use. Mandatory
   * @param inPw		Password to persist. Mandatory.
   * @throws Exception if anything is out of whack
   */
  private void storePassword (String inHandle, String inPw) throws Exception {
  	IPasswordManager pwMgr = getPassMan();
  	pwMgr.storePassword(inHandle, inPw);
  }
  
  
  /**
   * <p>Removes a password from persistent storage.</p>
   * <p>Obtains the IPasswordManager instance as a bean, as necessary.</p>
   * 
   * @param inHandle 	password handle to use. Mandatory
   * @throws Exception if anything is out of whack
   */
  private void removePasswordFromStorage (String inHandle) throws Exception {
  	IPasswordManager pwMgr = getPassMan();
  	pwMgr.removePassword(inHandle);
  }
  
  
  /** 
   * <p>Removes all known user keys from a properties object. Only the password manager needs the actual stored values.</p>
   * 
   * @param inProps	Properties object on which to act.
   */
  public void removeKeysFrom (Properties inProps) {
  	// remove authKey
  	if (inProps.containsKey(authKeyPropKey))
  		inProps.remove(authKeyPropKey);
	// remove auth key update flag
	if (inProps.containsKey(authKeyUpdatePropKey))
		inProps.remove(authKeyUpdatePropKey);
  	// remove privKey
  	if (inProps.containsKey(privKeyPropKey))
  		inProps.remove(privKeyPropKey);
	// remove priv key update flag
	if (inProps.containsKey(privKeyUpdatePropKey))
		inProps.remove(privKeyUpdatePropKey);
  	
  }
  
  
  /**
   * <p>Attempts to obtain and return the bean by the name given to this instance. The bean is copied into the local sender instance
   * variable if it is obtainable from the supplier.</p>
   * 
   * @return	Sender bean, or <code>null</code>, if it could not be obtained.
   */
  protected final SnmpEventTrapDestination getSender() {
  	if (sender == null) {
	  	BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
	  	Object bean = beanHelper.getBean(senderBeanName);
	  	// A missing bean, or one of the wrong type, leaves sender null, so every later call
	  	// repeats the lookup.
	  	if (bean instanceof SnmpEventTrapDestination) {
			sender = (SnmpEventTrapDestination) bean;
			if (LOG_RES.logger().isDebugEnabled()) {
			}
		}
  	}
  	
  	return sender;
  }
  
  /**
   * <p>Attempts to obtain and return the bean by the name given to this instance. The bean is copied into the local target instance
   * variable if it is obtainable from the supplier.</p>
   * 
   * @return	Target bean, or <code>null</code>, if it could not be obtained.
   */
  protected SnmpUserTarget getTarget() {
  	if (target == null) {
	  	BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
	  	Object bean = beanHelper.getBean(targetBeanName);
	  	// A missing bean, or one of the wrong type, leaves target null, and the lookup is repeated
	  	// on the next call.
	  	if (bean instanceof SnmpUserTarget) {
			target = (SnmpUserTarget) bean;
			authKeyHandle = target.getAuthKeyHandle();
			privKeyHandle = target.getPrivKeyHandle();
		  	if (LOG_RES.logger().isDebugEnabled()) {
		  		// The target address is read only when debug is on.
		  		LOG_RES.logger().debug("0205.0416", target.getIpAddress());
		  	}
		}
  	}
  	
  	return target;
  }
  
  
  /**
   * <p>Obtains the local copy of {@code IPasswordManager}. If that copy is <code>null</code>, the instance is looked up as the
   * "passman" bean.</p>
   * @return	The {@code IPasswordManager} instance
   */
  protected IPasswordManager getPassMan() {
  	if (passMan == null) {
  		BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
  		Object bean =  beanHelper.getBean("passman");
  		if (LOG_RES.logger().isDebugEnabled()) {
  		}
  		// A bean of another type throws ClassCastException here. A missing bean leaves passMan
  		// null, and the later password call then fails and is retried on the next lookup.
  		passMan = (IPasswordManager) bean;
  	}
  	return passMan;
  }
  
  /** Convenience value to what is expected by a new, empty data object. */
  private static final String DEFAULT_STRING_PROP_VALUE =  null;  
  /** Convenience value to what is expected by a new, empty data object. */
  private static final Boolean DEFAULT_BOOLEAN_PROP_VALUE = null;
  /** Convenience value to what is expected by a new, empty data object. */
  private static final int DEFAULT_INT_PROP_VALUE = -1;  

  /** Structure to hold local values obtained from some properties in the appropriate data type. */
  static class UserObserverProps {
  	String hostName = DEFAULT_STRING_PROP_VALUE;
  	String protocol = DEFAULT_STRING_PROP_VALUE;  
  	String userName = DEFAULT_STRING_PROP_VALUE;  
  	String authKey = DEFAULT_STRING_PROP_VALUE;
  	String authProtocol = DEFAULT_STRING_PROP_VALUE; 
  	String privKey = DEFAULT_STRING_PROP_VALUE;
  	String privProtocol = DEFAULT_STRING_PROP_VALUE;
  	int port = DEFAULT_INT_PROP_VALUE;  
  	Boolean useAuth = DEFAULT_BOOLEAN_PROP_VALUE;  
  	Boolean usePrivacy = DEFAULT_BOOLEAN_PROP_VALUE;  
  	Boolean authKeyHasValue = DEFAULT_BOOLEAN_PROP_VALUE;  
  	Boolean privKeyHasValue = DEFAULT_BOOLEAN_PROP_VALUE;  

  	/** Returns the label followed by label / values of tracked information on separate lines. Keys are not displayed. */
  	String dump (String inLabel) {
  		StringBuilder buff = new StringBuilder();
  		buff.append(inLabel).append(NL);
  		// Only host, port, protocol and user are normalized; the other fields print "null" when
  		// unset.
  		buff.append(	"..host: ").append(normalize(hostName)).append(NL);
  		buff.append(	"..port: ").append(normalize(port)).append(NL);
  		buff.append(	"..protocol: ").append(normalize(protocol)).append(NL);
		buff.append(	"..user: ").append(normalize(userName)).append(NL);
  		buff.append(	"..use auth: ").append(useAuth).append(NL);
  		buff.append(	"..auth key: not displayed").append(NL);
  		buff.append(	"....auth key has value? ").append(authKeyHasValue).append(NL);
  		buff.append(	"..auth protocol: ").append(authProtocol).append(NL);
  		buff.append(	"..use privacy: ").append(usePrivacy).append(NL);
  		buff.append(	"..priv key: not displayed").append(NL);
  		buff.append(	"....priv key has value? ").append(privKeyHasValue).append(NL);
  		buff.append(	"..priv protocol: ").append(privProtocol).append(NL);
  		return buff.toString();
  	}
  	
  	String normalize (String inStr) { return inStr == null ? "not set" : inStr; }
  	/**
  	 * Any negative port, not just -1, prints as "not set".
  	 */
  	String normalize (int inVal) { return inVal < 0 ? "not set" : String.valueOf(inVal); }
  }

  
}
