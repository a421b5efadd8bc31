package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.IFilter;
import com.zallador.pg.util.PasswordFilter;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Observer for user-type traps. Its job is to compare the incoming Properties
 * instance to Properties drawn from the associated targets. If the values
 * differ then the values in the target are updated to match the incoming
 * Properties.
 * 
 */
public class UserPropertiesObserver implements SnmpConfigurationConstants {
	/**
	 * Messages are referred to by code and resolved through this resource, so log calls pass only
	 * the code and its parameters.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(UserPropertiesObserver.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	/** Password manager used to store the keys; looked up on first use. */
	private IPasswordManager passMan;

	/**
	 * The first object in the chain. Must be a SnmpEventTrapDestination.
	 */
	protected SnmpEventTrapDestination sender;

	/**
	 * The second object in the chain. Must be an SnmpUserTarget instance.
	 */
	protected SnmpUserTarget target;

	/**
	 * Values extracted from the incoming Properties.
	 */
	protected UserObserverProps newLocalProps = null;

	/**
	 * This is a snapshot of the target taken before any update. The save path uses it to restore
	 * fields that the incoming values do not change.
	 */
	protected UserObserverProps originalProps = null;

	/**
	 * If any errors result from our work, they will be put into this list.
	 */
	private ArrayList<String> errorMsgs;

	// keep the incoming property keys so we don't have to keep passing them.
	protected String senderBeanName;

	protected String targetBeanName;

	protected String hostIpPropKey;

	protected String portPropKey;

	protected String protocolPropKey;

	protected String userNamePropKey;

	protected String authKeyPropKey;

	protected String authKeyUpdatePropKey;

	protected String authProtocolPropKey;

	protected String useAuthKeyPropKey;

	protected String privKeyPropKey;

	protected String privKeyUpdatePropKey;

	protected String privProtocolPropKey;

	protected String usePrivKeyPropKey;

	/** Password-manager key for the authKey value. */
	protected String authKeyHandle;

	/** Password-manager key for the privKey value. */
	protected String privKeyHandle;

	/**
	 * Constructor: generates a new observer that handles properties being set
	 * via ConfigurationObserver.
	 * 
	 * @param inKeySource
	 *            A collection of names of keys used within Properties instances
	 *            passed to this class. This collection must be provide values
	 *            for the following properties:
	 *            <ul>
	 *            <li>senderBeanName</li>
	 *            <li>targetBeanName</li>
	 *            <li>hostIpPropertyKey</li>
	 *            <li>portPropertyKey</li>
	 *            <li>transportProtocolPropertyKey</li>
	 *            <li>userNamePropertyKey</li>
	 *            <li>authKeyPropertyKey</li>
	 *            <li>authKeyUpdatePropertyKey</li>
	 *            <li>authProtocolPropertyKey</li>
	 *            <li>useAuthKeyPropertyKey</li>
	 *            <li>privacyKeyPropertyKey</li>
	 *            <li>privacyKeyUpdatePropertyKey</li>
	 *            <li>privacyProtocolPropertyKey</li>
	 *            <li>usePrivacyKeyPropertyKey</li>
	 *            </ul>
	 *            <p>
	 *            The <b>authKeyUpdatePropertyKey</b> value is used to get the
	 *            "auth-key has value" Boolean value. Together with the new
	 *            auth key property, this flag value allows to distinguish
	 *            between:
	 *            <ul>
	 *            <li>A new key value was not specified and the old key value
	 *            is to be reused, and</li>
	 *            <li>A new key value was specified, but it is blank in which
	 *            case the old key value is to be scrapped (overwritten by
	 *            blank), and</li>
	 *            <li>A new key was specified and it has a value, so the old
	 *            value is to be replaced by the new value</li>
	 *            </ul>
	 *            The same logic applies to <b>privacyKeyUpdatePropertyKey</b>.
	 *            </p>
	 *            <p>
	 *            Must not be <code>null</code>.
	 *            </p>
	 * @param inProps
	 *            The Properties instance which may contain values that we wish
	 *            to update. Must not be <code>null</code>.
	 * 
	 */
	public UserPropertiesObserver(UserTargetKeys inKeySource, Properties inProps) {
		// Only the key source is checked here. A null inProps fails later, in
		// extractIncomingProps, on the first containsKey call.
		if (inKeySource == null) {
			final LocalizedMessage msg = LOG_RES.newMessage("0205.0435");
			throw new IllegalArgumentException(msg.toString());
		}

		// Grab details from the "key-source" object so we are ready.
		extractKeyNames(inKeySource);

		// Copy the properties so we can compare to the target's values.
		newLocalProps = extractIncomingProps(inProps);

		// Get the objects in the Spring bean registry.
		sender = getSender();
		// A missing sender is only logged here. The object is still built, and
		// activateUpdatedProps reports the problem as an error message.
		if (sender == null) {
			LOG_RES.logger().error("0205.0418");
		}

		target = getTarget();
		if (target == null) {
			final Object[] params = { "user", senderBeanName, };
			LOG_RES.logger().error("0205.0419", params);
		} else {
			// The handles are set only when the target was found. Without a target they stay null,
			// so saveUpdatedProps does not call storeKeys in that case.
			authKeyHandle = target.getAuthKeyHandle();
			privKeyHandle = target.getPrivKeyHandle();
		}

		// grab original properties so we can update properly.
		originalProps = extractOriginalProps();

		errorMsgs = new ArrayList<String>();

		if (LOG_RES.logger().isTraceEnabled()) {
			String props = PropertyUtils.toString(inProps, new IFilter() {

				@Override
				public String[] filterStrings() {
					final List<String> filters = new ArrayList<String>();
					// The auth and priv key property names are added to the password filter, so
					// their values do not appear in the trace output.
					filters.addAll(Arrays.asList(new PasswordFilter().filterStrings()));
					filters.add(authKeyPropKey);
					filters.add(privKeyPropKey);
					return filters.toArray(new String[filters.size()]);
				}

			});
			LOG_RES.logger().trace(
					"0030.0136",
					new Object[] { "current pg-config.properties: " + props, newLocalProps.dump("incoming props"), originalProps.dump("original props"),
							PropertyUtils.NL });
		}
	}

	/**
	 * Extract keys from the given holder object.
	 * 
	 * @param inKeySource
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
	 * Return any error-messages that have been produced after methods
	 * <code>saveUpdatedProps()</code> or
	 * <code>activateUpdatedProps()</code> have been called.
	 * 
	 * @return The list of error messages, as an array, which may be of size 0,
	 *         but won't be <code>null</code>.
	 */
	public String[] getErrorMessages() {
		// errorMsgs is created in the constructor, so this never returns null. Each call returns a
		// fresh array copy.
		return errorMsgs.toArray(new String[errorMsgs.size()]);
	}

	/**
	 * Using the new values passed in at construction time, update the Spring
	 * target's attributes, then store the keys in the password storage.
	 * 
	 * @throws Exception
	 *             When a key cannot be stored or removed.
	 */
	public void saveUpdatedProps() throws Exception {
		// The target is written before the password store. If storeKeys throws, the target fields
		// have already been changed.
		saveUpdatedProps(newLocalProps, originalProps);
		if (target != null) {
			storeKeys(newLocalProps);
		}
	}

	/**
	 * Returns TRUE when the values in the new props appear to differ from the
	 * original values.
	 * <p>
	 * <b><i>NOTE:</i></b> The key values themselves are not compared; a key
	 * counts as changed when its "has value" flag is TRUE.
	 * </p>
	 * 
	 * @return TRUE when the new values are different than the original ones.
	 */
	public boolean paramValuesChanged() {
		boolean rc = false;

		if (target != null) {
			// The constructor always assigns originalProps, so this re-read only matters if a
			// subclass clears the field.
			if (originalProps == null) {
				originalProps = extractOriginalProps();
			}

			rc = paramValuesChanged(newLocalProps, originalProps);
		}

		return rc;
	}

	/**
	 * Compare the incoming props to the original properties. If they are the
	 * same, return <code>false</code>. Otherwise return <code>true</code>.
	 * 
	 * @param inNewProps
	 *            New properties. Must not be <code>null</code>.
	 * @param inOrigProps
	 *            Original properties. Must not be <code>null</code>.
	 * @return <code>true</code> when the new values differ from the original
	 *         values in one way or another.
	 */
	private boolean paramValuesChanged(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		boolean hostUpdated = updatedValue(inNewProps.hostName, inOrigProps.hostName);

		boolean portUpdated = updatedValue(inNewProps.port, inOrigProps.port);

		boolean protocolUpdated = updatedValue(inNewProps.protocol, inOrigProps.protocol);

		boolean userUpdated = updatedValue(inNewProps.userName, inOrigProps.userName);

		boolean useAuthUpdated = updatedValue(inNewProps.useAuth, inOrigProps.useAuth);
		// The key values themselves are never compared. Any incoming TRUE "has value" flag counts
		// as a change, even when the new key equals the stored one or is blank.
		boolean authKeyUpdated = notNullAndTrue(inNewProps.authKeyHasValue);
		boolean authProtocolUpdated = updatedValue(inNewProps.authProtocol, inOrigProps.authProtocol);

		boolean usePrivacyUpdated = updatedValue(inNewProps.usePrivacy, inOrigProps.usePrivacy);
		// Same rule as the auth key: only the incoming flag decides, not the key value.
		boolean privKeyUpdated = notNullAndTrue(inNewProps.privKeyHasValue);

		boolean privProtocolUpdated = updatedValue(inNewProps.privProtocol, inOrigProps.privProtocol);

		return (hostUpdated || portUpdated || protocolUpdated || userUpdated ||

		useAuthUpdated || authProtocolUpdated || usePrivacyUpdated || privProtocolUpdated ||

		authKeyUpdated || privKeyUpdated);
	}

	/**
	 * Check the incoming values. When any of them was found, return TRUE.
	 * 
	 * @return <code>true</code> when at least one incoming value was found.
	 *         Otherwise <code>false</code>.
	 */
	public boolean paramValuesFound() {
		return paramValuesFound(newLocalProps);
	}

	/**
	 * If any of the given values was set, return true. Return FALSE only
	 * when none of the values was found in the incoming properties.
	 * 
	 * @param inProps
	 *            Parameters that need to be checked. Must not be
	 *            <code>null</code>.
	 * @return <code>false</code> when ALL of the passed parameters still have
	 *         their "not found" default values.
	 */
	private boolean paramValuesFound(UserObserverProps inProps) {
		// The defaults are null and -1, so these reference checks are plain presence tests. A
		// Boolean read as FALSE still counts as present, and a port that failed to parse is stored
		// as -1, so it counts as absent.
		boolean hostPresent = inProps.hostName != DEFAULT_STRING_PROP_VALUE;
		boolean portPresent = inProps.port != DEFAULT_INT_PROP_VALUE;
		boolean protocolPresent = inProps.protocol != DEFAULT_STRING_PROP_VALUE;
		boolean userPresent = inProps.userName != DEFAULT_STRING_PROP_VALUE;

		boolean useAuthPresent = inProps.useAuth != DEFAULT_BOOLEAN_PROP_VALUE;
		boolean authKeyPresent = inProps.authKeyHasValue != DEFAULT_BOOLEAN_PROP_VALUE;
		boolean authProtocolPresent = inProps.authProtocol != DEFAULT_STRING_PROP_VALUE;

		boolean usePrivacyPresent = inProps.usePrivacy != DEFAULT_BOOLEAN_PROP_VALUE;
		boolean privKeyPresent = inProps.privKeyHasValue != DEFAULT_BOOLEAN_PROP_VALUE;
		boolean privProtocolPresent = inProps.privProtocol != DEFAULT_STRING_PROP_VALUE;

		return (hostPresent || portPresent || userPresent || protocolPresent ||

		useAuthPresent || authProtocolPresent || authKeyPresent ||

		usePrivacyPresent || privProtocolPresent || privKeyPresent);
	}

	/** Current lineseparator value. */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Create a text representation of the given Properties instance. The string
	 * will have one property per line. Key and value are separated in the
	 * display by "==" and each wrapped in parentheses. Keys containing
	 * "password" are skipped, and the auth and priv key values are not shown.
	 * 
	 * @param inProps
	 *            The properties we wish to display. May be <code>null</code> or
	 *            empty.
	 * @return The properties as a multi-line string.
	 */
	private String dumpProps(Properties inProps) {
		final StringBuilder buff = new StringBuilder();

		if (inProps == null) {
			buff.append("NULL props").append(NL);
		} else if (inProps.size() == 0) {
			buff.append("Empty props").append(NL);
		} else {
			buff.append("Props count(").append(inProps.size());
			buff.append("):").append(NL);

			Object propVal = null;
			for (final Map.Entry<Object, Object> nextKey : inProps.entrySet()) {
				// skip anything that looks like a password.
				if (((String) nextKey.getKey()).toLowerCase().contains("password")) {
					buff.append("..skipping key [").append(nextKey.getKey()).append("]").append(NL);
					continue;
				}

				buff.append("..(").append(nextKey);
				// Key values are masked by property name. Other values are printed as they are.
				propVal = isPropertyNameForKey(nextKey.getKey()) ? "key not displayed" : nextKey.getValue();
				buff.append(")==(").append(propVal);
				buff.append(")").append(NL);
			}
		}

		return buff.toString();
	}

	/**
	 * @param inPropName
	 * @return <code>true</code> when the given property key matches the authKey or privKey property keys.
	 */
	private boolean isPropertyNameForKey(Object inPropName) {
		// A null name is never a key name. The equals call is made on the incoming name, so null
		// key-name fields simply do not match.
		return (inPropName != null) ? (inPropName.equals(authKeyPropKey) || inPropName.equals(privKeyPropKey)) : false;
	}

	/**
	 * Get the incoming values so they can be compared to the original values.
	 * When any of the values did not show up in the incoming props, the
	 * corresponding field keeps its default value.
	 * 
	 * @param inProps
	 *            Incoming props. Must not be <code>null</code>.
	 * @return The values extracted from the props.
	 */
	private UserObserverProps extractIncomingProps(Properties inProps) {
		final UserObserverProps returnProps = new UserObserverProps();

		returnProps.hostName = extractStringValue(inProps, hostIpPropKey);
		returnProps.port = extractIntValue(inProps, portPropKey);
		returnProps.protocol = extractStringValue(inProps, protocolPropKey);
		returnProps.userName = extractStringValue(inProps, userNamePropKey);

		returnProps.authKey = extractStringValue(inProps, authKeyPropKey);
		returnProps.authKeyHasValue = extractBooleanValue(inProps, authKeyUpdatePropKey);

		returnProps.authProtocol = extractStringValue(inProps, authProtocolPropKey);

		// when this flag is FALSE the auth-related values are not taken over.
		returnProps.useAuth = extractBooleanValue(inProps, useAuthKeyPropKey);

		returnProps.privKey = extractStringValue(inProps, privKeyPropKey);
		returnProps.privKeyHasValue = extractBooleanValue(inProps, privKeyUpdatePropKey);

		returnProps.privProtocol = extractStringValue(inProps, privProtocolPropKey);

		// same argument as useAuth
		returnProps.usePrivacy = extractBooleanValue(inProps, usePrivKeyPropKey);

		return returnProps;
	}

	/**
	 * Attempt to get a String value from the <code>inProps</code> passed in for
	 * the given key. When it is not present, a null value will be returned.
	 * 
	 * @param inProps
	 *            Properties instance to read. Must not be <code>null</code>.
	 * @param inKey
	 *            The key to read. Must not be <code>null</code>.
	 * @return The string value found for the given key. May be
	 *         <code>null</code> when the given Properties instance doesn't
	 *         contain the given key.
	 */
	private String extractStringValue(Properties inProps, String inKey) {
		String returnStr = null;

		// containsKey looks only at this table and not at a default Properties chain. A key
		// present only in the defaults is therefore treated as absent, and so is a non-String
		// value, for which getProperty returns null.
		if (inProps.containsKey(inKey)) {
			returnStr = inProps.getProperty(inKey);
		}
		return returnStr;
	}

	/**
	 * Attempt to get a Boolean value from the <code>inProps</code> passed in
	 * for the given key. When it is not present, a null value will be returned.
	 * <p>
	 * <b><i>NOTE:</i></b> In getting the value from the collection, "wrapped
	 * strings" ("true" or "false") are handled accordingly.
	 * </p>
	 * 
	 * @param inProps
	 *            Properties instance to read. Must not be <code>null</code>.
	 * @param inKey
	 *            The key to read. Must not be <code>null</code>.
	 * @return The Boolean value found for the given key. May be
	 *         <code>null</code> when the given Properties instance doesn't
	 *         contain the given key.
	 */
	private Boolean extractBooleanValue(Properties inProps, String inKey) {
		Boolean rc = null;

		if (inProps.containsKey(inKey)) {
			// Values may arrive as real Boolean objects or as strings, so both forms are accepted.
			// Any other type leaves the result null and counts as "not found".
			final Object flagObj = inProps.get(inKey);
			if (flagObj instanceof Boolean) {
				rc = (Boolean) flagObj;
			} else if (flagObj instanceof String) {
				// Boolean.valueOf gives TRUE only for "true" in any letter case. "yes", "1" or an
				// empty string all become FALSE and still count as present.
				rc = Boolean.valueOf((String) flagObj);
			}
		}
		return rc;
	}

	/**
	 * Attempt to get an integer value from the <code>inProps</code> passed in
	 * for the given key. When it is not present or not a number, -1 will be
	 * returned.
	 * 
	 * @param inProps
	 *            Properties instance to read. Must not be <code>null</code>.
	 * @param inKey
	 *            The key to read. Must not be <code>null</code>.
	 * @return The integer value found for the given key. Will be -1 when the
	 *         given Properties instance doesn't contain the given key.
	 */
	private int extractIntValue(Properties inProps, String inKey) {
		// -1 doubles as "not present" and "not a number". Example: "abc" logs a warning and gives
		// -1, while "-5" parses to -5. That -5 counts as present in paramValuesFound but is
		// ignored by updatePort.
		int rc = -1;

		if (inProps.containsKey(inKey)) {
			final String valueString = inProps.getProperty(inKey);
			try {
				rc = Integer.parseInt(valueString);
			} catch (NumberFormatException nfe) {
				LOG_RES.logger().warn("0205.0420", valueString);
				rc = -1;
			}
		}
		return rc;
	}

	/**
	 * Get the original values of the target. When there is no target, the
	 * returned object keeps its default values.
	 * 
	 * @return The values extracted from the target.
	 */
	private UserObserverProps extractOriginalProps() {
		final UserObserverProps returnProps = new UserObserverProps();

		if (target != null) {
			returnProps.hostName = target.getIpAddress();

			returnProps.port = target.getPort();

			returnProps.protocol = target.getTransportProtocol();

			returnProps.userName = target.getUserName();

			returnProps.authKey = target.getAuthKey();
			// The target always counts as holding a key. The comparisons read only the incoming
			// flag, so this value affects just the dump.
			returnProps.authKeyHasValue = true;

			returnProps.authProtocol = target.getAuthProtocol();

			returnProps.useAuth = target.isUseAuth();

			returnProps.privKey = target.getPrivKey();
			returnProps.privKeyHasValue = true;

			returnProps.privProtocol = target.getPrivProtocol();

			returnProps.usePrivacy = target.isUsePrivacy();
		} else {
			final Object[] params = { "user", senderBeanName, };
			LOG_RES.logger().error("0205.0419", params);
		}

		return returnProps;
	}

	/**
	 * Write the new values into the target. Where the new values don't call
	 * for a change, the original values are kept.
	 * 
	 * @param inNewProps
	 *            New values to set. Must not be <code>null</code>.
	 * @param inOrigProps
	 *            Original values. Must not be <code>null</code>.
	 */
	private void saveUpdatedProps(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		if (target != null) {
			updateHostName(inNewProps, inOrigProps);
			updatePort(inNewProps, inOrigProps);
			updateProtocol(inNewProps, inOrigProps);
			updateUserName(inNewProps, inOrigProps);

			// Three cases apply. A null flag keeps all original auth values, TRUE applies the
			// incoming key and protocol, and FALSE disables auth but writes back the original key
			// and protocol.
			Boolean newUseFlag = inNewProps.useAuth;
			if (newUseFlag == null) {
				target.setUseAuth(inOrigProps.useAuth);
				target.setAuthKey(inOrigProps.authKey);
				// Restoring from originalProps undoes any change to these fields made after the
				// snapshot was taken in the constructor.
				target.setAuthProtocol(inOrigProps.authProtocol);
			} else if (newUseFlag) {
				target.setUseAuth(true);
				updateAuthKey(inNewProps, inOrigProps);
				updateAuthProtocol(inNewProps, inOrigProps);
			} else {
				target.setUseAuth(false);
				target.setAuthKey(inOrigProps.authKey);
				target.setAuthProtocol(inOrigProps.authProtocol);
			}

			newUseFlag = inNewProps.usePrivacy;
			if (newUseFlag == null) {
				// only updated when params indicate, so put it back.
				target.setUsePrivacy(inOrigProps.usePrivacy);
				target.setPrivKey(inOrigProps.privKey);
				target.setPrivProtocol(inOrigProps.privProtocol);
			} else if (newUseFlag) {
				target.setUsePrivacy(true);
				updatePrivKey(inNewProps, inOrigProps);
				updatePrivProtocol(inNewProps, inOrigProps);
			} else {
				// Only the flag is written here. The privacy key and protocol keep whatever the
				// target already holds.
				target.setUsePrivacy(false);
			}
		} else {
			final Object[] params = { "user", senderBeanName, };
			LOG_RES.logger().error("0205.0419", params);
		}
	}

	/**
	 * Let the sender lazily pick up the new values. Any errors are logged and
	 * collected into the error messages.
	 */
	public void activateUpdatedProps() {
		if (sender == null) {
			final LocalizedMessage msg = LOG_RES.newMessage("0205.0418");
			errorMsgs.add(msg.getMessage());
			LOG_RES.logger().error("0205.0418");
		} else if (target == null) {
			final Object[] params = { "user", senderBeanName, };
			final LocalizedMessage msg = LOG_RES.newMessage("0205.0419", params);
			errorMsgs.add(msg.getMessage());
			LOG_RES.logger().error("0205.0419", params);
		} else {
			try {
				// A failing lazyInit is not rethrown. It is logged and collected, so callers must
				// check getErrorMessages.
				sender.lazyInit();
			} catch (Exception e) {
				final Object[] params = { e.getClass().getName(), e.getLocalizedMessage(), };
				final LocalizedMessage msg = LOG_RES.newMessage("0205.0424", params);
				errorMsgs.add(msg.getMessage());
				LOG_RES.logger().error("0205.0424", params, e);
			}
		}
	}

	/**
	 * When the incoming host name is different than the original, update the
	 * value.
	 * 
	 * @param inNewProps
	 *            The new properties we are using as a source to set the
	 *            original object's values. Must not be <code>null</code>.
	 * @param inOrigProps
	 *            The original properties that the target was managing. Must not
	 *            be <code>null</code>.
	 */
	private void updateHostName(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert (target != null);

		if (updatedValue(inNewProps.hostName, inOrigProps.hostName)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = { "host IP address", inNewProps.hostName, };
				LOG_RES.logger().debug("0205.0422", params);
			}
			target.setIpAddress(inNewProps.hostName);
		}
	}

	/**
	 * When the incoming port value is different than the original, update the
	 * value.
	 * 
	 * @param inNewProps
	 *            The new properties we are using as a source to set the
	 *            original object's values. Must not be <code>null</code>.
	 * @param inOrigProps
	 *            The original properties that the target was managing. Must not
	 *            be <code>null</code>.
	 */
	private void updatePort(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert (target != null);

		// The same rule as updatedValue(int, int) applies: a negative incoming port never
		// overwrites the target.
		if ((inNewProps.port >= 0) && (inNewProps.port != inOrigProps.port)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = { "port", inNewProps.port, };
				LOG_RES.logger().debug("0205.0422", params);
			}
			target.setPort(inNewProps.port);
		}
	}

	/**
	 * When the incoming transport protocol is different than the original,
	 * update the value.
	 * 
	 * @param inNewProps
	 *            The new properties we are using as a source to set the
	 *            original object's values. Must not be <code>null</code>.
	 * @param inOrigProps
	 *            The original properties that the target was managing. Must not
	 *            be <code>null</code>.
	 */
	private void updateProtocol(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert (target != null);

		if (updatedValue(inNewProps.protocol, inOrigProps.protocol)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = { "transport protocol", inNewProps.protocol, };
				LOG_RES.logger().debug("0205.0422", params);
			}
			target.setTransportProtocol(inNewProps.protocol);
		}
	}

	/**
	 * When the incoming user name is different than the original, update
	 * the value.
	 * 
	 * @param inNewProps
	 *            The new properties we are using as a source to set the
	 *            original object's values. Must not be <code>null</code>.
	 * @param inOrigProps
	 *            The original properties that the target was managing. Must not
	 *            be <code>null</code>.
	 */
	private void updateUserName(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert (target != null);

		if (updatedValue(inNewProps.userName, inOrigProps.userName)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = { "user name", inNewProps.userName, };
				LOG_RES.logger().debug("0205.0422", params);
			}
			target.setUserName(inNewProps.userName);
		}
	}

	/**
	 * When the incoming auth key is flagged as having a value, update the
	 * value.
	 * 
	 * @param inNewProps
	 *            The new props we are using as a source to set the original
	 *            MO's values. Must not be <code>null</code> nor empty.
	 * @param inOrigProps
	 *            The original props that the target was managing. Must not be
	 *            <code>null</code> nor empty.
	 */
	private void updateAuthKey(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert (target != null);

		// check to see whether or not the "auth-key value has value" flag is TRUE. If it is,
		// then the incoming key value, null or not, is set on the target.
		if (notNullAndTrue(inNewProps.authKeyHasValue)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = { "auth key", "***", };
				LOG_RES.logger().debug("0205.0422", params);
			}
			target.setAuthKey(inNewProps.authKey);
		}
	}

	/**
	 * When the incoming authentication protocol is different than the
	 * original, update the value.
	 * 
	 * @param inNewProps
	 *            The new props we are using as a source to set the original
	 *            MO's values. Must not be <code>null</code> nor empty.
	 * @param inOrigProps
	 *            The original props that the target was managing. Must not be
	 *            <code>null</code> nor empty.
	 */
	private void updateAuthProtocol(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert (target != null);

		if (updatedValue(inNewProps.authProtocol, inOrigProps.authProtocol)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = { "authentication protocol", inNewProps.authProtocol, };
				LOG_RES.logger().debug("0205.0422", params);
			}
			target.setAuthProtocol(inNewProps.authProtocol);
		}
	}

	/**
	 * When the incoming privacy key is flagged as having a value, update the
	 * value.
	 * 
	 * @param inNewProps
	 *            The new props we are using as a source to set the original
	 *            MO's values. Must not be <code>null</code> nor empty.
	 * @param inOrigProps
	 *            The original props that the target was managing. Must not be
	 *            <code>null</code> nor empty.
	 */
	private void updatePrivKey(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert (target != null);

		// check to see whether or not the "priv-key value has value" flag is TRUE. If it is,
		// then the incoming key value, null or not, is set on the target.
		if (notNullAndTrue(inNewProps.privKeyHasValue)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = { "priv key", "***", };
				LOG_RES.logger().debug("0205.0422", params);
			}
			target.setPrivKey(inNewProps.privKey);
		}
	}

	/**
	 * When the incoming privacy protocol is different than the original,
	 * update the value.
	 * 
	 * @param inNewProps
	 *            The new props we are using as a source to set the original
	 *            MO's values. Must not be <code>null</code> nor empty.
	 * @param inOrigProps
	 *            The original props that the target was managing. Must not be
	 *            <code>null</code> nor empty.
	 */
	private void updatePrivProtocol(UserObserverProps inNewProps, UserObserverProps inOrigProps) {
		assert (target != null);

		if (updatedValue(inNewProps.privProtocol, inOrigProps.privProtocol)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				final Object[] params = { "privacy protocol", inNewProps.privProtocol, };
				LOG_RES.logger().debug("0205.0422", params);
			}
			target.setPrivProtocol(inNewProps.privProtocol);
		}
	}

	/**
	 * Returns TRUE when the given string is not <code>null</code> nor empty.
	 * 
	 * @param inStr
	 *            The string to check for a not <code>null</code> nor zero-sized
	 *            values.
	 * @return <code>true</code>, unless the given string is <code>null</code> or
	 *         has a length of zero.
	 */
	protected static boolean neitherNullNorEmpty(String inStr) {
		return (inStr != null) && (inStr.length() > 0);
	}

	/**
	 * Returns TRUE when the given Boolean is not null <b>and</b> TRUE.
	 * 
	 * @param inBool
	 *            Value to check.
	 * @return <code>true</code>, unless the given boolean is <code>null</code>
	 *         or FALSE.
	 */
	private static boolean notNullAndTrue(Boolean inBool) {
		return (inBool != null) && inBool.booleanValue();
	}

	/**
	 * Check the new value against the current value, <b>subject to the caveat
	 * that the current value may be null</b>. If the new value is
	 * <code>null</code> or empty then the method will return <code>false</code>
	 * if the current value is null or empty and <code>true</code> otherwise.
	 * 
	 * @param inNewValue
	 *            May be empty or <code>null</code>.
	 * @param inOldValue
	 *            May be empty or <code>null</code>.
	 * @return Returns true when the inNewValue is not the same as the
	 *         inOldValue, treating <code>null</code> and empty as equal.
	 */
	private boolean updatedValue(String inNewValue, String inOldValue) {
		boolean rc = false;

		// When the incoming value has content it may differ from the old
		// value. When it is null or empty, it differs from the old value
		// UNLESS the old value was also null or empty.
		if (neitherNullNorEmpty(inNewValue)) {
			// A null old value never equals non-empty content, so new "udp" against old null gives
			// true.
			rc = !inNewValue.equals(inOldValue);
		} else {
			// null and empty count as the same here.
			rc = neitherNullNorEmpty(inOldValue);
		}

		return rc;
	}

	/**
	 * Check the new value against the current value. If the new value is
	 * negative then the method will return <code>false</code>.
	 * 
	 * @param inNewValue
	 * @param inOldValue
	 * @return Returns true when the inNewValue is not the same as the
	 *         inOldValue. Returns <code>false</code> when the new value is
	 *         negative.
	 */
	private boolean updatedValue(int inNewValue, int inOldValue) {
		// A negative new value means "not given". Example: new -1 against old 162 gives false, and
		// new 161 against old 162 gives true.
		return (inNewValue >= 0) && (inNewValue != inOldValue);
	}

	/**
	 * Compare the incoming Boolean to the "orig" value.
	 * 
	 * @param inNewValue
	 *            May be <code>null</code> (if so it doesn't matter what origValue is).
	 * @param inOldValue
	 *            Must not be <code>null</code> when inNewValue is non-null.
	 * @return Boolean flag indicating whether or not the values actually differ.
	 */
	private boolean updatedValue(Boolean inNewValue, Boolean inOldValue) {
		boolean rc = false;

		if (inNewValue != null) {
			// if the new value is different than the old value then the flag will report TRUE.
			rc = inNewValue.booleanValue() != inOldValue.booleanValue();
		}

		return rc;
	}

	/**
	 * Save incoming new values into the password store. This is done when the
	 * corresponding "use" flag and "has value" flag are both set.
	 * <p>
	 * When the new value is empty yet the corresponding flags <b>are</b> set
	 * then the old password will be removed.
	 * </p>
	 * 
	 * @param inProps
	 *            New props we are trying to update. Must not be
	 *            <code>null</code>.
	 * @throws Exception When the password cannot be stored.
	 */
	private void storeKeys(UserObserverProps inProps) throws Exception {
		// A key reaches the store only when both its "use" flag and its "has value" flag are TRUE.
		// A flagged key that is null or empty removes the stored password instead of storing one.
		if (notNullAndTrue(inProps.useAuth) && notNullAndTrue(inProps.authKeyHasValue)) {
			final String newPw = inProps.authKey;
			if (neitherNullNorEmpty(newPw)) {
				storePassword(authKeyHandle, newPw);
			} else {
				removePasswordFromStorage(authKeyHandle);
			}
		}

		if (notNullAndTrue(inProps.usePrivacy) && notNullAndTrue(inProps.privKeyHasValue)) {
			final String newPw = inProps.privKey;
			if (neitherNullNorEmpty(newPw)) {
				storePassword(privKeyHandle, newPw);
			} else {
				removePasswordFromStorage(privKeyHandle);
			}
		}
	}

	/**
	 * Save the new pw value in the storage.
	 * 
	 * @param inHandle
	 *            The handle for the password. Must not be <code>null</code> nor
	 *            empty.
	 * @param inPw
	 *            The password value to store. Must not be <code>null</code> nor
	 *            empty.
	 * @throws Exception For any error we encounter.
	 */
	private void storePassword(String inHandle, String inPw) throws Exception {
		IPasswordManager pwMgr = getPassMan();
		pwMgr.storePassword(inHandle, inPw);
	}

	/**
	 * Remove the pw value, corresponding to the given handle value, from the
	 * storage.
	 * 
	 * @param inHandle
	 *            The handle for the password. Must not be <code>null</code> nor
	 *            empty.
	 * @throws Exception For any error we encounter.
	 */
	private void removePasswordFromStorage(String inHandle) throws Exception {
		IPasswordManager pwMgr = getPassMan();
		pwMgr.removePassword(inHandle);
	}

	/**
	 * Remove all those properties related to authentication and privacy key
	 * values.
	 * 
	 * @param inProps
	 *            The properties from which to remove the key and key-has-value
	 *            values. Must not be <code>null</code>.
	 */
	public void removeKeysFrom(Properties inProps) {
		// Both the key and its "has value" flag are removed. An observer built later from these
		// Properties then sees neither value, and no key change follows.
		if (inProps.containsKey(authKeyPropKey)) {
			inProps.remove(authKeyPropKey);
		}

		if (inProps.containsKey(authKeyUpdatePropKey)) {
			inProps.remove(authKeyUpdatePropKey);
		}

		if (inProps.containsKey(privKeyPropKey)) {
			inProps.remove(privKeyPropKey);
		}

		if (inProps.containsKey(privKeyUpdatePropKey)) {
			inProps.remove(privKeyUpdatePropKey);
		}
	}

	/**
	 * Get the sender bean matching the input properties.
	 * 
	 * @return The Spring-managed Event Destination. It may be null if it isn't found in the Spring registry.
	 */
	protected SnmpEventTrapDestination getSender() {
		// The bean is cached once found. A failed lookup leaves the field null, so the next call
		// tries the registry again.
		if (sender == null) {
			final ConfigUtil beanHelper = ConfigUtil.getInstance();
			final Object bean = beanHelper.getBean(senderBeanName);

			// The instanceof test also rejects a null bean, which takes the error branch.
			if (bean instanceof SnmpEventTrapDestination) {
				sender = (SnmpEventTrapDestination) bean;

				if (LOG_RES.logger().isDebugEnabled()) {
					LOG_RES.logger().debug("0205.0414", bean);
				}
			} else {
				LOG_RES.logger().error("0205.0415", bean);
			}
		}
		return sender;
	}

	/**
	 * Get the target bean matching the input properties.
	 * 
	 * @return The Spring-managed user target. It may be null if it isn't found in the Spring registry.
	 */
	protected SnmpUserTarget getTarget() {
		if (target == null) {
			final ConfigUtil beanHelper = ConfigUtil.getInstance();
			final Object bean = beanHelper.getBean(targetBeanName);

			// A bean of any other type is logged and ignored, so target stays null and every
			// update path only logs.
			if (bean instanceof SnmpUserTarget) {
				target = (SnmpUserTarget) bean;

				if (LOG_RES.logger().isDebugEnabled()) {
					LOG_RES.logger().debug("0205.0416", target.getIpAddress());
				}
			} else {
				LOG_RES.logger().error("0205.0417", bean);
			}
		}
		return target;
	}

	/**
	 * Get the password manager bean, looking it up on first use.
	 * 
	 * @return The password manager.
	 */
	protected IPasswordManager getPassMan() {
		if (passMan == null) {
			final ConfigUtil beanHelper = ConfigUtil.getInstance();
			final Object bean = beanHelper.getBean("passman");

			if (LOG_RES.logger().isDebugEnabled()) {
				LOG_RES.logger().debug("0205.0423", bean);
			}

			// A bean of the wrong type throws ClassCastException here. A null bean stays null and
			// is looked up again on the next call.
			passMan = (IPasswordManager) bean;
		}
		return passMan;
	}

	/**
	 * The value indicating that no string was found in the parameter with the given key.
	 */
	private static final String DEFAULT_STRING_PROP_VALUE = null;
	/**
	 * The value indicating that no Boolean was found in the parameter with the given key.
	 */
	private static final Boolean DEFAULT_BOOLEAN_PROP_VALUE = null;
	/**
	 * The value indicating that no integer was found in the parameter with the given key.
	 */
	private static final int DEFAULT_INT_PROP_VALUE = -1;

	/**
	 * Bucket into which values are read from Properties instances or the target. The defaults are the values
	 * expected when nothing was found for the given key, so we know if the key-name matched some value.
	 */
	static class UserObserverProps {
		/**
		 * These defaults are the "not found" markers that paramValuesFound compares against.
		 * Changing them changes what counts as present.
		 */
		String hostName = DEFAULT_STRING_PROP_VALUE;
		String protocol = DEFAULT_STRING_PROP_VALUE;
		String userName = DEFAULT_STRING_PROP_VALUE;

		String authKey = DEFAULT_STRING_PROP_VALUE;
		String authProtocol = DEFAULT_STRING_PROP_VALUE;
		String privKey = DEFAULT_STRING_PROP_VALUE;
		String privProtocol = DEFAULT_STRING_PROP_VALUE;

		/**
		 * -1 is the "not found" marker, and any negative port is treated the same way by the
		 * update and display code.
		 */
		int port = DEFAULT_INT_PROP_VALUE;

		Boolean useAuth = DEFAULT_BOOLEAN_PROP_VALUE;
		Boolean usePrivacy = DEFAULT_BOOLEAN_PROP_VALUE;

		Boolean authKeyHasValue = DEFAULT_BOOLEAN_PROP_VALUE;
		Boolean privKeyHasValue = DEFAULT_BOOLEAN_PROP_VALUE;

		/**
		 * Display the data. Key values are not shown.
		 * 
		 * @return String showing the contents of the object.
		 */
		String dump(String inLabel) {
			final StringBuilder buff = new StringBuilder();

			buff.append(inLabel).append(NL);
			buff.append("..host: ").append(normalize(hostName)).append(NL);
			buff.append("..port: ").append(normalize(port)).append(NL);
			buff.append("..protocol: ").append(normalize(protocol)).append(NL);
			buff.append("..user: ").append(normalize(userName)).append(NL);

			buff.append("..use auth: ").append(useAuth).append(NL);
			// Key values are never written to the dump. Only their "has value" flags are shown.
			buff.append("..auth key: not displayed").append(NL);
			buff.append("....auth key has value? ").append(authKeyHasValue).append(NL);
			buff.append("..auth protocol: ").append(authProtocol).append(NL);

			buff.append("..use privacy: ").append(usePrivacy).append(NL);
			buff.append("..priv key: not displayed").append(NL);
			buff.append("....priv key has value? ").append(privKeyHasValue).append(NL);
			buff.append("..priv protocol: ").append(privProtocol).append(NL);

			return buff.toString();
		}

		/**
		 * Return a displayable version of the given string.
		 * 
		 * @param inStr
		 *            The string to prettify.
		 * @return The same string or, for null values, "not set".
		 */
		String normalize(String inStr) {
			return (inStr == null) ? "not set" : inStr;
		}

		/**
		 * Return a displayable version of the given number.
		 * 
		 * @param inVal
		 *            The number to prettify.
		 * @return The number as a string or, for negative values, "not set".
		 */
		String normalize(int inVal) {
			// Any negative number, not only -1, is shown as "not set".
			return (inVal < 0) ? "not set" : String.valueOf(inVal);
		}
	}
}
