package com.zallador.pg.pgmen.events.uddi;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.PasswordFilter;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Updates properties values for UDDIClient registries.
 */
public class PropertiesObserver implements Observer {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PropertiesObserver.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	
	public static final String OBSERVER_BEAN_ID = "uddiPublisherObserver";
	
	// properties for actions in this class
	/**
	 * Key for property used to signal the beginning of a credentials change.
	 */
	public static final String CHECK_PW_HANDLE =
			"check.pg.uddiClient.password";
	/**
	 * Property key for UDDI registry protocol.
	 */
	public static final String PROTOCOL_PROP_KEY =
			"pg.uddiClient.protocol";
	/**
	 * Property key for UDDI registry host name.
	 */
	public static final String HOST_NAME_PROP_KEY =
			"pg.uddiClient.hostName";
	/**
	 * Property key for UDDI registry user name.
	 */
	public static final String USER_NAME_PROP_KEY =
			"pg.uddiClient.userName";
	
	/**
	 * Property key for UDDI registry port.
	 */
	public static final String UDDI_PORT_PROP_KEY =
			"pg.uddiClient.uddiPort";
	
	/**
	 * Property key for UDDI registry password.
	 */
	public static final String PASSWORD_PROP_KEY = 
			"pg.uddiClient.password";
	/**
	 * Property key for signal that UDDI property values may have changed.  
	 * Corresponds to {@link #CHECK_PW_HANDLE}.
	 */
	public static final String UPDATE_PW_PROP_KEY = 
			"pg.uddiClient.password.changed";
	/**
	 * Property key for transaction server name.
	 */
	public static final String TARGET_NAME_PROP_KEY = 
			"pg.policygateway.targetName";
	/**
	 * Property key for signal that performance data is sent to registry.
	 */
	public static final String ENABLE_PERF_DATA_PROP_KEY =
			"pg.PgMenConfiguration.perfDataEnabled";
	
	/**
	 * Property key for interval between performance registry updates.
	 */
	public static final String PERF_DATA_INTERVAL_PROP_KEY =
			"pg.PgMenConfiguration.reportInterval";
	
	private IPasswordManager passMan;
	private UddiPublisher uddiPublisher;
	
	/**
	 * Created in init(), so init() must run before the first update() call. Messages gathered
	 * during a call are handed to the properties manager and then cleared.
	 */
	private ArrayList<String> errorMsgs;
	/**
	 * Set from the incoming props on each call. Messages built before that use the previous call's
	 * locale, or null on the first call.
	 */
	private Locale locale;
	
	/**
	 * Initialize variables.
	 */
	public void init() {
		errorMsgs = new ArrayList<String>();	
	}

	/**
	 * Dropping the cached beans makes the next getUddiPublisher and getPassMan calls fetch them
	 * from the bean factory again.
	 */
	protected void shutdown() {
		uddiPublisher = null;
		passMan = null;	
	}
	
	/**
	 * Updates registry information if warranted.
	 * @param inSender the object that requested the update.
	 * @param inParams the incoming properties used to perform the update.
	 * @see Observer#update(Observable, Object)
	 */
	@Override
	public void update(Observable inSender, Object inParams) {
		// After the first successful lookup this returns the cached instance.
		uddiPublisher = getUddiPublisher();
		//with bean factory created by Spring, this should not happen
		if (uddiPublisher==null) {
			LOG_RES.logger().error("0030.0100");
			LocalizedMessage msg = LOG_RES.newMessage("0030.0100");
			// No manager is available in this branch, so the message stays queued until a later
			// call reaches the else branch and flushes the list.
			errorMsgs.add(msg.getMessage(locale));
			
		} else if (!(inSender instanceof IPropertiesManagerWithMessages)) {
			//This should not happen
			LOG_RES.logger().error("0030.0092");
		} else {
			IPropertiesManagerWithMessages mgr = 
					(IPropertiesManagerWithMessages)inSender;
			
			update(inParams);
			
			//add any incoming error messages to the manager
			if (!errorMsgs.isEmpty()) {
				for (String nextMsg : errorMsgs) {
					mgr.addMessage(nextMsg);
				}
				// Cleared after flushing so the same messages are not added to the manager again
				// on the next notification.
				errorMsgs.clear();
			}
		}
		
	}
	
	/**
	 * Disconnects the current {@link #uddiPublisher} and re-initializes it, 
	 * effectively creating a new connection.  Any error message is added to
	 * the error message list.
	 */
	private void resetConnectionToUddiRegistry() {
		try {
			// The old connection is torn down before the new one is built. A failure in either
			// step is recorded rather than thrown, so the observer notification still completes.
			uddiPublisher.destroy();
			uddiPublisher.onInit();
		} catch (Throwable t) {
			errorMsgs.add( t.getMessage() );
		}
		
	}
	
	/**
	 * Updates registry information if warranted.  All the incoming
	 * values are extracted and compared with the current publisher values.
	 * If any value is present, the update is performed.
	 * @param inParams properties to be stored and used to perform test.
	 */
	private void update(Object inParams) {
		
		ObserverProps newLocalProps = null;
		ObserverProps originalPublisherProps = null;
		
		if (inParams instanceof Properties) {
			
			Properties inProps = (Properties)inParams;
			// Read before anything else so messages produced later in this call use the caller's
			// locale.
			locale = PropertyUtils.getLocaleFromProps(inProps);
			newLocalProps = extractIncomingProps(inProps);
			// Needs a non-null uddiPublisher, which update(Observable, Object) checks first.
			originalPublisherProps = extractPublisherProps();
			
			if (paramValuesPresent(newLocalProps)) {
				boolean isSync = true;
				String doNotNotify =
						inProps.getProperty("DO_NOT_NOTIFY_LISTENER");
				// Only a case-insensitive "true" turns sync off; an absent or other value leaves
				// isSync true.
				if (doNotNotify != null && "true".equalsIgnoreCase(doNotNotify)) {
					isSync = false;
				}
				
				update(inProps, newLocalProps, originalPublisherProps, isSync);
			} else {
				LOG_RES.logger().debug("0030.0114");
			}	
		} else {
			// Any non-Properties argument, including null, is reported as an error and nothing is
			// updated.
			Object[] params = {inParams};
			LOG_RES.logger().error("0030.0094", params);
			LocalizedMessage msg = LOG_RES.newMessage("0030.0094", params);
			errorMsgs.add(msg.getMessage(locale));
		}		
	}
	
	/**
	 * Performs parameter update and property persistence.
	 * @param inProps incoming property values corresponding to 
	 * other params.
	 * @param inNewProps new incoming values for registry info.
	 * @param inOrigProps original registry values.
	 * @param isSync whether update occurs synchronously.
	 */
	private void update(Properties inProps,
			ObserverProps inNewProps, ObserverProps inOrigProps, boolean isSync) {
		// The PasswordFilter keeps the password out of the trace output.
		if (LOG_RES.logger().isTraceEnabled()) {
			String props = 
					PropertyUtils.toString(inProps, new PasswordFilter());
			LOG_RES.logger().trace("0030.0136",
					new Object[] {"current pg-config.properties: " + props,
					inNewProps.dump("incoming props"),
					inOrigProps.dump("original props"),
					PropertyUtils.NL});
		}
	
		// Unchanged values only produce a debug entry. In both branches the password keys are then
		// removed from inProps, so the caller's props no longer carry them.
		if (paramValuesChanged(inNewProps, inOrigProps)) {
			//test new values prior to persisting
			boolean needToTest = 
					needToTest(inNewProps);
			boolean testRc = !needToTest;
			if (needToTest) {
				testRc = testNewValues(inNewProps, inOrigProps);
			}

			// Runs before the flag is written back, so inProps records the enablement state after
			// a failed test may have turned it off.
			saveUpdatedProps(inNewProps, inOrigProps, testRc);
			//save publisher enabled flag to reflect current state of the publisher
			inProps.setProperty(ENABLE_PERF_DATA_PROP_KEY, 
					String.valueOf(isPdEnabled()));
			storePassword(inNewProps);

			if (needToTest) {
				if (testRc) {
					// The publisher is re-initialized only after the new values passed the test.
					resetConnectionToUddiRegistry();
				} 
			}
			if (CacheManager.isClusterMember() && isSync) {
			}
		} else {
			LOG_RES.logger().debug("0030.0101");
		}
		
		//remove password settings in incoming props
		removePasswordFrom(inProps);
	}

	/**
	 * System default new line.
	 */
	private static final String NL =  System.getProperty("line.separator");

	/**
	 * Value of an int property that is not set.
	 */
	private static final int DEFAULT_INT_PROP_VALUE = -1;

	/**
	 * Extracts registry property values from the incoming params.
	 * @param inProps incoming properties for the registry.
	 * @return new property values for the UDDI registry.
	 */
	private ObserverProps extractIncomingProps(Properties inProps) {
		// Fields start as null, or -1 for ints, meaning "not given in the incoming props".
		ObserverProps returnProps = new ObserverProps();
		
		returnProps.protocol = 
				PropertyUtils.extractStringValue(inProps, 
						PROTOCOL_PROP_KEY);
		returnProps.hostName = 
				PropertyUtils.extractStringValue(inProps, 
						HOST_NAME_PROP_KEY);
		returnProps.uddiPort =
			extractIntValue(inProps, 
					UDDI_PORT_PROP_KEY);
		returnProps.userName = 
				PropertyUtils.extractStringValue(inProps, 
						USER_NAME_PROP_KEY);
		returnProps.password = 
				PropertyUtils.extractStringValue(inProps, 
						PASSWORD_PROP_KEY);
		returnProps.targetName = 
				PropertyUtils.extractStringValue(inProps, 
						TARGET_NAME_PROP_KEY);
		// pwHasValue is true only for a non-null, non-empty password value.
		String pwNow =
				PropertyUtils.extractStringValue(inProps, 
						PASSWORD_PROP_KEY);
		returnProps.pwHasValue =
				StringUtils.isNotEmpty(pwNow);

		returnProps.enablePerfData = PropertyUtils.extractBooleanValue(
				inProps, 
				ENABLE_PERF_DATA_PROP_KEY);

		returnProps.perfDataInterval = extractReportingIntervalProp(inProps);
		
		return returnProps;
	}

	/**
	 * Extracts the value associated with a key that should be an integer.
	 * @param inProps properties to search.
	 * @param key for the string property to extract.
	 * @return the corresponding int value, or -1 if none is set or set 
	 * incorrectly.
	 */
	public static int extractIntValue(final Properties inProps, final String key) {
		// -1 means unset. Examples: "8080" gives 8080, "80a" logs a warning and gives -1, and an
		// absent key gives -1 without a warning. An explicit "-1" cannot be told apart from unset.
		int rc = -1;

		if (inProps.containsKey(key)) {
			String portString = inProps.getProperty(key);
			try {
				rc = Integer.parseInt(portString);
			} catch (NumberFormatException nfe) {
				LOG_RES.logger().warn("0205.0366", portString);
				rc = -1;
			}
			
		}

		return rc;
	}

	/**
	 * Extracts performance data reporting interval from properties string.
	 * @param inProps properties to search.
	 * @return the reporting interval used to determine when to send perf data,
	 * or a default value if not set or not set properly.
	 */
	private int extractReportingIntervalProp(Properties inProps) {
		
		// Same rule as extractIntValue: absent or non-numeric yields -1, the unset value.
		int rc = -1;

		if (inProps.containsKey(PERF_DATA_INTERVAL_PROP_KEY)) {
			String intervalString = 
					inProps.getProperty(PERF_DATA_INTERVAL_PROP_KEY);
			try {
				rc = Integer.parseInt(intervalString);
			} catch (NumberFormatException nfe) {
				LOG_RES.logger().warn("0030.0109", intervalString);
				rc = -1;
			}
		}
		
		return rc;
	}

	/**
	 * Extracts the current values for the UDDI registry properties from the
	 * uddi publisher.
	 * @return the value properties of the uddi publisher.
	 */
	private ObserverProps
		extractPublisherProps() {
		
		ObserverProps returnProps = new ObserverProps();
		returnProps.protocol = uddiPublisher.getProtocol();
		returnProps.hostName = uddiPublisher.getHostName();
		returnProps.userName = uddiPublisher.getUsername();
		returnProps.uddiPort = uddiPublisher.getUddiPort();
		// The password field is left null here, so pwHasValue is always false for the original
		// props and passwordForTest can only use an incoming password.
		returnProps.pwHasValue =
				!(returnProps.password==null || returnProps.password.isEmpty());
		returnProps.targetName = PolicyGateway.getInstance().getTargetName();
		// isPdEnabled returns a primitive, so enablePerfData is never null for the original props;
		// updatedValue(Boolean, Boolean) and pdEnabledOrNull rely on that.
		returnProps.enablePerfData = isPdEnabled();
		int reportInterval = PgMenConfiguration.inst().getReportInterval();
		returnProps.perfDataInterval = reportInterval;

		return returnProps;
	}
	
	/**
	 * Tests the current uddi publisher with the new properties.
	 * @param inNewProps new prop values for building uddi publisher.
	 * @param inOrigProps original values of publisher props.
	 * @return true if any test performed without exception, false otherwise.
	 */
	private boolean testNewValues(ObserverProps inNewProps, 
			ObserverProps inOrigProps) {
		
		boolean rc = false;
		if (needToTest(inNewProps)) {
			try {
				//protocol, user, host and port may not be set.
				String protocol = protocolForTest(inNewProps, inOrigProps);
				String userName = userForTest(inNewProps, inOrigProps);
				String hostName = hostForTest(inNewProps, inOrigProps);
				int portInt = portForTest(inNewProps, inOrigProps);
				String password = passwordForTest(inNewProps, inOrigProps);
				
				// Each value is the incoming one when it is non-empty and differs, and the current
				// publisher value otherwise.
				uddiPublisher.test(protocol, 
						userName, hostName, portInt, password);
				// Only reached when test() throws nothing.
				rc = true;
			} catch (Exception e) {
				Object[] errorParams = { e.toString() };
				Object[] msgParams = { e.getMessage() };
				LOG_RES.logger().error("0030.0370", errorParams);
				LocalizedMessage msg = LOG_RES.newMessage("0030.0370", 
						msgParams);
				errorMsgs.add( msg.getMessage(locale) );
			}
		} else {
			// With perf data not enabled there is nothing to test, and that counts as success.
			// update() only calls this after needToTest has returned true.
			rc = true;
		}
				
		return rc;
	}

	/**
	 * Determines whether the new values require testing, which is the case
	 * when performance data publishing is enabled.
	 * @param inNewProps the set of new props for persisting.
	 * @return true if performance data publishing is enabled, and false otherwise.
	 */
	private boolean needToTest(ObserverProps inNewProps) {
		// A null or false flag means no connectivity test.
		return notNullAndTrue(inNewProps.enablePerfData);
	}
	
	/**
	 * Gets the user name for testing the UDDI registry.  If not
	 * specified in the incoming props, then the current client 
	 * user name is returned.
	 * @param inNewProps new incoming props for updating DE.
	 * @param inOrigProps current props of uddi de.
	 * @return desired user name.
	 */
	private String userForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {

		boolean needToSet =
				needToSet(inNewProps.userName, inOrigProps.userName);
		return needToSet ? inNewProps.userName : inOrigProps.userName;
	}
	
	/**
	 * Gets the port for testing the UDDI registry.  If it does not
	 * differ in the incoming props, then the current client 
	 * port is returned.
	 * @param inNewProps new incoming props for updating DE.
	 * @param inOrigProps current props of uddi de.
	 * @return desired port.
	 */
	private int portForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {

		boolean needToSet =
				updatedValue(inNewProps.uddiPort, inOrigProps.uddiPort);
		int port =  needToSet ? inNewProps.uddiPort : inOrigProps.uddiPort;
		
		return portStringToInt(String.valueOf(port), uddiPublisher.getUddiPort());
	}
	
	/**
	 * Gets the host name for testing the UDDI registry.  If not
	 * specified in the incoming props, then the current client 
	 * host name is returned.
	 * @param inNewProps new incoming props for updating DE.
	 * @param inOrigProps current props of uddi de.
	 * @return desired host name.
	 */
	private String hostForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {

		boolean needToSet =
				needToSet(inNewProps.hostName, inOrigProps.hostName);
		return needToSet ? inNewProps.hostName : inOrigProps.hostName;
	}
	
	/**
	 * Gets the protocol for testing the UDDI registry.  If not
	 * specified in the incoming props, then the current client 
	 * protocol is returned.
	 * @param inNewProps new incoming props for updating DE.
	 * @param inOrigProps current props of uddi de.
	 * @return desired url protocol.
	 */
	private String protocolForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
		
		boolean needToSet =
				needToSet(inNewProps.protocol, inOrigProps.protocol);
		return needToSet ? inNewProps.protocol : inOrigProps.protocol;
	}

	/**
	 * Gets the password for testing the UDDI registry.  If it consists only
	 * of whitespace, an empty string is returned.
	 * @param inNewProps new incoming props for updating DE.
	 * @param inOrigProps current props of uddi de.
	 * @return desired password value.
	 */
	private String passwordForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {

		boolean needToSet =
				needToSet(inNewProps.password, inOrigProps.password);
		String pw =
				needToSet ? inNewProps.password : inOrigProps.password;
		// Example: "   " becomes "", while null stays null.
		if ( eitherNullOrEmpty(pw) ) {
			pw = "";
		}
		return pw;
	}

	/**
	 * Converts a string into an int if possible.  If {@link NumberFormatException}
	 * is encountered during conversion, then the default value is returned and
	 * error message added to the error message list. 
	 * @param inString string assumed to contain a portable int value.
	 * @param inDefault return value if conversion cannot occur.
	 * @return the int value of the string or default.
	 */
	private int portStringToInt(String inString, int inDefault) {
		int rc;
		
		try {
			// On failure, inDefault is returned and a localized message is queued for the manager.
			rc = Integer.parseInt(inString);
		} catch (NumberFormatException nfe) {
			rc = inDefault;
			Object[] params = {inString, String.valueOf(inDefault)};
			LOG_RES.logger().error("0030.0371", params);
			LocalizedMessage msg = LOG_RES.newMessage("0030.0371", params);
			errorMsgs.add(msg.getMessage(locale));
		}
		
		return rc;
	}

	/**
	 * Updates the non-publisher properties and reviews each publisher 
	 * parameter, logging those that differ from the current values.
	 * @param inNewProps set of new property values to use to set up the publisher.
	 * @param inOrigProps original property values for the publisher.
	 * @param inTestWorked whether testing the incoming values was successful.
	 */
	private void saveUpdatedProps(ObserverProps inNewProps, 
			ObserverProps inOrigProps, boolean inTestWorked) {
		updateNonPublisherProps(inNewProps, inOrigProps, inTestWorked);
		
		// These calls only write debug entries; the publisher is re-initialized later, in
		// update(), once the test has passed.
		updateProtocol(inNewProps, inOrigProps);
		updateHostName(inNewProps, inOrigProps);
		updateUddiPort(inNewProps, inOrigProps);
		updateUserName(inNewProps, inOrigProps);
		updatePassword(inNewProps);
	}
	
	/**
	 * Logs the new protocol of the registry if a new incoming value 
	 * is provided.  
	 * @param inNewProps new incoming value.
	 * @param inOrigProps original uddi client values.
	 */
	private void updateProtocol(ObserverProps inNewProps, 
			ObserverProps inOrigProps) {
		
		// Checked only when assertions are enabled; update() ensures the publisher is non-null
		// before reaching here.
		assert (uddiPublisher!=null);
		
		String newProtocol = null;
		boolean needToSet = needToSet(inNewProps.protocol, inOrigProps.protocol);
		if (needToSet) {
			newProtocol = inNewProps.protocol;
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {"protocol", newProtocol};
				LOG_RES.logger().debug("0030.0093", params);
			}
		}
	}
	
	/**
	 * Logs the new host name of the registry if a new incoming value 
	 * is provided.  
	 * @param inNewProps new incoming value.
	 * @param inOrigProps original uddi client values.
	 */
	private void updateHostName(ObserverProps inNewProps, 
			ObserverProps inOrigProps) {
		
		assert (uddiPublisher!=null);
		
		String newName = null;
			boolean needToSet = needToSet(inNewProps.hostName, inOrigProps.hostName);
		if (needToSet) {
			newName = inNewProps.hostName;
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {"host name", newName};
				LOG_RES.logger().debug("0030.0093", params);
			}
		}
	}
	
	/**
	 * Logs the registry's new UDDI port if the incoming value differs 
	 * from the original one.  
	 * @param inNewProps new incoming value.
	 * @param inOrigProps original uddi client values.
	 */
	private void updateUddiPort(ObserverProps inNewProps, 
			ObserverProps inOrigProps) {
		
		assert (uddiPublisher!=null);
		
		boolean needToSet = 
				updatedValue(inNewProps.uddiPort, inOrigProps.uddiPort);
		if ( needToSet ) { 
			int newPort = inNewProps.uddiPort;
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {"uddiPort", newPort};
				LOG_RES.logger().debug("0030.0093", params);
			}
		}		
	}
	
	/**
	 * Logs the new user name of the registry if a new incoming value 
	 * is provided.  
	 * @param inNewProps new incoming value.
	 * @param inOrigProps original uddi client values.
	 */
	private void updateUserName(ObserverProps inNewProps, 
			ObserverProps inOrigProps) {
		
		assert (uddiPublisher!=null);
		
		String newName = null;
		boolean needToSet = needToSet(inNewProps.userName, 
				inOrigProps.userName);
		if (needToSet) {
			newName = inNewProps.userName;
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {"user name", newName};
				LOG_RES.logger().debug("0030.0093", params);
			}
		}		
	}
		
	/**
	 * Logs (masked) that the registry's password is being updated if the 
	 * incoming props carry a password value.
	 * @param inNewProps new incoming value.
	 */
	private void updatePassword(ObserverProps inNewProps) {
			
		assert (uddiPublisher!=null);
		
		// The value is masked, so the password never reaches the log.
		if ( notNullAndTrue(inNewProps.pwHasValue) ) {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {"password", "***"};
				LOG_RES.logger().debug("0030.0093", params);
			}
		}
	}
	
	/**
	 * Updates the target name and performance data settings, and notifies
	 * the performance data deployer.
	 * @param inNewProps incoming new values.
	 * @param inOrigProps current registry prop values.
	 * @param inTestWorked whether test called with incoming uddi prop values
	 * worked.
	 */
	private void updateNonPublisherProps(ObserverProps inNewProps,
			ObserverProps inOrigProps, boolean inTestWorked) {
			
		// The target name is applied whatever the test result. The flag and interval are stored
		// before the deployer is notified.
		updateTargetName(inNewProps, inOrigProps);
		if (inTestWorked) {
			updatePerfDataFlag(inNewProps);
		} else {
			// A failed test forces perf data collection off, whatever flag came in.
			setPdEnabled(false);
		}
		updatePerfDataInterval(inNewProps);
		notifyPerfDataDeployer(inNewProps, inOrigProps, inTestWorked);
	}


	/**
	 * Updates the transaction server name if a new value is provided.
	 * @param inNewProps new incoming props.
	 * @param inOrigProps original prop values.
	 */
	private void updateTargetName(ObserverProps inNewProps, 
			ObserverProps inOrigProps) {
		
		String newName = null;
		boolean needToSet = needToSet(inNewProps.targetName, 
				inOrigProps.targetName);
		if (needToSet) {
			newName = inNewProps.targetName;
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {"target name", newName};
				LOG_RES.logger().debug("0030.0093", params);
			}	
			// Only reached with a non-empty, different name, so an empty incoming name never
			// clears the target name.
			PolicyGateway.getInstance().setTargetName(newName);
		}
	}

	/**
	 * Returns whether incoming string should be stored rather than the 
	 * original values.
	 * @param inNewStr incoming string.
	 * @param inOldStr original (existing) string.
	 * @return true if the incoming string is non-empty and differs from
	 * the existing value.
	 */
	private boolean needToSet(String inNewStr, String inOldStr) {
		// Examples: ("a", null) true, ("a", "b") true, ("a", "a") false, ("", "x") false, (null,
		// "x") false. An empty incoming value never replaces a current one.
		boolean needToSet = false;
		if (inNewStr != null && inNewStr.length()>0) {	
			if (StringUtils.isEmpty(inOldStr)) {
				needToSet = true;
			} else if (!inNewStr.equals(inOldStr)) {
				needToSet = true;
			}
		}
		
		return needToSet;
	}
	
	/**
	 * Updates a flag that determines if transaction data is reported
	 * to the registry.  If incoming value is null, no change is made.
	 * @param inProps incoming values.
	 */
	private void updatePerfDataFlag(ObserverProps inProps) {
		if (inProps.enablePerfData!=null) {
			boolean newFlagValue = inProps.enablePerfData;
			setPdEnabled(newFlagValue);
		}
	}

	/**
	 * Updates the interval used to determine how often performance data 
	 * is sent to UDDI registry.  Values that are not positive are ignored.  
	 * @param inProps incoming values.
	 */
	private void updatePerfDataInterval(ObserverProps inProps) {
		int newInterval = inProps.perfDataInterval;
		// Zero and negatives, including the -1 unset value, leave the configured interval
		// unchanged.
		if (newInterval>0) {
			PgMenConfiguration.inst().setReportInterval(newInterval);
		}
	}

	/**
	 * Sets up and invokes the performance data deployer based on data
	 * changes.
	 * @param inNewProps the new vals.
	 * @param inOrigProps the original vals.
	 * @param inTestWorked whether connectivity worked.
	 */
	private void notifyPerfDataDeployer(ObserverProps inNewProps, 
			ObserverProps inOrigProps,
			boolean inTestWorked) {
		// Undeploy uses the original state and deploy uses the new one. When perf data was and
		// stays enabled, events are unregistered and then registered again.
		undeployPerfDataIfNeeded(inOrigProps);
		deployPerfDataIfNeeded(inNewProps, inTestWorked);
	}

	/**
	 * If pd collection enabled (or unset) in orig props, then unregisters 
	 * for events.
	 * @param inProps original performance data enablement props.
	 */
	private void undeployPerfDataIfNeeded(ObserverProps inProps) {
		// For original props this fires whenever collection was enabled, since their flag is never
		// null.
		if ( pdEnabledOrNull(inProps) ) {
			PerformanceDataDeployer pdDeployer = 
					new PerformanceDataDeployer(false);
			pdDeployer.run();
		} else {
			LOG_RES.logger().debug("0030.0369");
		}
	}

	/**
	 * If pd collection is enabled and the connectivity test worked, then 
	 * sets up publishable events with publisher.
	 * @param inProps current performance data props to be used.
	 * @param inTestWorked whether a connectivity test worked.
	 */
	private void deployPerfDataIfNeeded(ObserverProps inProps, 
			boolean inTestWorked) {
		// Deploy needs both a passed test and collection enabled after the flag update; a null
		// flag keeps the current setting.
		if (inTestWorked && isPdEnabled()) {
			PerformanceDataDeployer pdDeployer = 
					new PerformanceDataDeployer(true);
			pdDeployer.run();
			if (!pdDeployer.isSuccess()) {
				Throwable exc = 
					pdDeployer.getThrownException();
				Object[] params = new Object[2];
				if (exc != null) {
					params[0] = exc.getClass().getName();
					params[1] = exc.getLocalizedMessage();
				} else {
					// Filled with "null" placeholders when the deployer recorded no exception.
					params[0] = params[1] = "null";
				}
				LOG_RES.logger().error("0030.0367", params);
				LocalizedMessage msg = 
						LOG_RES.newMessage("0030.0367", params);
				errorMsgs.add(msg.getMessage(locale));				
			}
			
		} else {
			LOG_RES.logger().debug("0030.0368", 
					String.valueOf(inTestWorked));
		}
	}

	/**
	 * Determines whether the props exist and the pd enabled flag is true 
	 * or null.
	 * @param inProps properties associated with performance data publishing.
	 * @return true if the props are not null and pd enabled is either true
	 * or null, false otherwise.
	 */
	private boolean pdEnabledOrNull(ObserverProps inProps) {
		return inProps!=null && nullOrTrue(inProps.enablePerfData);
	}

	/**
	 * Determines whether pd enabled is true and props exist.
	 * @param inProps properties associated with performance data publishing.
	 * @return true if pd enabled is true and the props exist, false
	 * otherwise.
	 */
	private boolean pdEnabledButNotNull(ObserverProps inProps) {
		return inProps!=null && notNullAndTrue(inProps.enablePerfData);
	}
	/**
	 * Determines whether perf data reporting is enabled in the configuration.
	 * @return true if enabled, and false otherwise.
	 */
	private boolean isPdEnabled() {

		return PgMenConfiguration.inst().isPdCollectionEnabled();
	}

	/**
	 * Sets whether perf data reporting is enabled in config props.
	 * @param inFlag either true or false.
	 */
	private void setPdEnabled(boolean inFlag) {
		PgMenConfiguration.inst().setPdCollectionEnabled(inFlag);
	}


	/**
	 * Determines whether any of the registry parameters are present.
	 * Though it is possible
	 * to determine this from the corresponding {@link PgMenConfiguration}
	 * values, these store the settings as persisted and not as possibly 
	 * specified in the current invocation of the service.
	 * @param inProps new values for the registry.
	 * @return true if any of the publisher parameters is present, and 
	 * false otherwise.
	 */
	private boolean paramValuesPresent(ObserverProps inProps) {
		// Strings count as present when non-null, even if empty. The password counts only when
		// non-empty, ints when not -1 (0 counts), and the flag when non-null.
		boolean targetPresent, hostPresent, userPresent, pwPresent, 
		protocolPresent, perfPubPresent, intervalPresent, portPresent;
		
		protocolPresent = 
				inProps.protocol!=null;
		hostPresent =
				inProps.hostName!=null;
		targetPresent = inProps.targetName!=null ;
		userPresent = inProps.userName!=null;
		pwPresent =
				notNullAndTrue(inProps.pwHasValue);
		portPresent = inProps.uddiPort!=DEFAULT_INT_PROP_VALUE;
		perfPubPresent = 
				inProps.enablePerfData!=null;
		intervalPresent = 
				inProps.perfDataInterval!=DEFAULT_INT_PROP_VALUE;
		
		// A single present value is enough to proceed to change detection.
		return (protocolPresent || hostPresent || targetPresent || userPresent || 
				pwPresent || perfPubPresent 
				|| intervalPresent || portPresent 
				);
	}

	/**
	 * Determines whether any of the params has changed since last set. 
	 * @param inNewProps new incoming values.
	 * @param inOrigProps original set of publisher values.
	 * @return true if a difference between one values associated with both
	 * param sets exists, false otherwise.
	 */
	private boolean paramValuesChanged(ObserverProps inNewProps,
			ObserverProps inOrigProps) {
		
		boolean protocolUpdated = 
				updatedValue(inNewProps.protocol, inOrigProps.protocol);
		boolean hostUpdated =
				updatedValue(inNewProps.hostName, inOrigProps.hostName);
		boolean targetUpdated =
				updatedValue(inNewProps.targetName, inOrigProps.targetName);
		boolean userUpdated =
				updatedValue(inNewProps.userName, inOrigProps.userName);
		// A negative incoming port, such as the -1 unset value, never counts as a change.
		boolean portUpdated =
				updatedValue(inNewProps.uddiPort, inOrigProps.uddiPort);
		// Any non-empty incoming password counts as a change, even if it matches the stored one,
		// because the stored password is never compared.
		boolean pwUpdated =
			notNullAndTrue(inNewProps.pwHasValue);
		boolean perfPubUpdated = 
				updatedValue(inNewProps.enablePerfData, inOrigProps.enablePerfData);
		//two conditions must be met in order to update the interval:
		//1) performance data publishing is enabled in the incoming values
		//2) the incoming interval differs from the current interval value
		boolean intervalUpdated = 
				PropertyUtils.isTrue(inNewProps.enablePerfData) &&
				updatedValue(inNewProps.perfDataInterval, inOrigProps.perfDataInterval);
		
		return (protocolUpdated || hostUpdated || targetUpdated || userUpdated || 
				pwUpdated || perfPubUpdated || 
				intervalUpdated || portUpdated
				);
	}

	
	/**
	 * Determines whether a value is not null and true.  The object reference
	 * is assumed to be null, true or false.
	 * @param inBool value representing a boolean object; can be true or false.
	 * @return true if non-null value equals <code>Boolean.TRUE</code>, false
	 * otherwise.
	 */
	public static boolean notNullAndTrue(final Boolean inBool) {
		// The null check must come first, because comparing with true unboxes inBool.
		return inBool != null && inBool == true;
	}

	/**
	 * Determines whether a value is null or true.
	 * @param inBool value representing a boolean object; can be true/false.
	 * @return true if value is null or equals <code>Boolean.TRUE</code>, false
	 * otherwise.
	 */
	private static boolean nullOrTrue(final Boolean inBool) {
		// The null test short-circuits before unboxing.
		return inBool == null || inBool == true;
	}

	/**
	 * Determines whether a string is empty after being trimmed.  A null
	 * string yields false.
	 * @param inString new incoming string.
	 * @return true if trimmed string is empty, and false otherwise.
	 */
	private static boolean eitherNullOrEmpty(final String inString) {
		// A null input yields false, so passwordForTest passes a null password through unchanged.
		if (inString == null) return false;
		String trim = inString.trim();
		return trim.length() == 0;
	}
	
	
	/**
	 * Determines whether an updated string value has been made.
	 * If the new value is non-empty, it is compared with the original value; 
	 * otherwise, an update exists only if the original value is non-empty.
	 * @param inNewValue new properties.
	 * @param inOldValue existing properties.
	 * @return true if values differ and false otherwise.
	 */
	private boolean updatedValue(String inNewValue, String inOldValue) {
		boolean rc = false;
		// Examples: (null, "x") true, ("", "") false, ("a", "a") false, ("a", null) true. A
		// cleared value counts as a change here, although needToSet only ever applies non-empty
		// values.
		int newSize = inNewValue==null ? 0 : inNewValue.length();
		int oldSize = inOldValue==null ? 0 : inOldValue.length();
		if (newSize> 0) {

			rc = !inNewValue.equals(inOldValue);

		} else {
			//an empty or missing new value counts as a change only if
			//the original value is set.
			rc = oldSize > 0;
		}
		
		return rc;
		
	}
	
	/**
	 * Determines whether a new boolean value has been set.  If it differs from
	 * the original param, it must have been changed.
	 * @param inNewValue new properties.
	 * @param inOldValue existing properties.
	 * @return true if values differ and false otherwise.
	 */
	private boolean updatedValue(Boolean inNewValue, Boolean inOldValue) {
		boolean rc = false;
		
		if (inNewValue != null) {
			// inOldValue must be non-null or unboxing throws; callers pass original props built by
			// extractPublisherProps.
			rc = inNewValue.booleanValue()!=inOldValue.booleanValue();
		} 
		
		return rc;
	}
	
	/**
	 * Returns whether the incoming integer is set and differs from the 
	 * original value.
	 * @param inNewValue incoming int value.
	 * @param inOldValue original (existing) int value.
	 * @return true if the incoming int is not negative and differs from the
	 * existing value.
	 */
	private boolean updatedValue(int inNewValue, int inOldValue) {

		// Examples: (8080, 80) true, (-1, 80) false, (0, 80) true, (80, 80) false.
		return inNewValue>=0 && inNewValue!=inOldValue;
	}

	/**
	 * If the incoming props carry a password value, stores it in the password
	 * store, or removes the stored entry if the password is empty.
	 * @param inProps new prop values.
	 */
	private void storePassword(ObserverProps inProps) {
		// Acts only on a non-empty incoming password. The store is written whatever the test
		// result.
		if ( notNullAndTrue(inProps.pwHasValue) ) {
			String newPw = inProps.password;
			if (newPw != null && !newPw.isEmpty()  ) {
				storePassword(PASSWORD_PROP_KEY, newPw);
			} else {
				removePasswordFromStorage();
			}
		}
	}

	/**
	 * Stores the incoming password in the password store.
	 * @param inHandle handle associated with the 
	 * incoming value.
	 * @param inPw password to store.
	 */
	private void storePassword(String inHandle, 
			String inPw) {
		
		try {
			IPasswordManager pwMgr = getPassMan();
			pwMgr.storePassword(inHandle, inPw);
		} catch (Exception e) {
			// Store failures are recorded for the manager rather than thrown.
			errorMsgs.add( e.toString() );
		}
	}

	/**
	 * Removes the UDDI password from the password store.
	 */
	private void 
		removePasswordFromStorage() {
		removePasswordFromStorage(PASSWORD_PROP_KEY);
	}
	
	/**
	 * Removes a password from the password store.
	 * @param inHandle handle of password value to remove.
	 */
	private void removePasswordFromStorage(String inHandle) {
		try {
			IPasswordManager pwMgr = getPassMan();
			pwMgr.removePassword(inHandle);
		} catch (Exception e) {				
			// Failures are recorded for the manager rather than thrown.
			errorMsgs.add( e.toString() );
		}
	}
	
	/**
	 * Removes the UDDI password and its related keys from incoming config 
	 * update props.
	 * @param inProps incoming properties that might contain a password.
	 */
	private void removePasswordFrom(Properties inProps) {
		// The check and change-signal keys are removed only together with the password key.
		if (inProps.containsKey(PASSWORD_PROP_KEY)) {
			inProps.remove(PASSWORD_PROP_KEY);
			inProps.remove(CHECK_PW_HANDLE);
			inProps.remove(UPDATE_PW_PROP_KEY);
		}
	}

	/**
	 * Retrieves the UddiPublisher instance from the bean factory.
	 * @return the publisher instance associated with the 
	 * <code>uddiPublisher</code> bean, or <code>null</code> if no
	 * instance of the correct type is found.
	 */
	public UddiPublisher getUddiPublisher() {
		// Looked up lazily and cached. If the bean is missing or has the wrong type, null is
		// returned and the lookup is retried on the next call.
		if (uddiPublisher == null) {
			BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
			
			Object bean = beanHelper.getBean("uddiPublisher");
			if (bean instanceof UddiPublisher) {
				uddiPublisher = (UddiPublisher)bean;
				if ( LOG_RES.logger().isDebugEnabled() ) {
					LOG_RES.logger().debug("0030.0091");
				}
			} else {
				//This should not happen
				LOG_RES.logger().error("0030.0099");
			}
		}
		return uddiPublisher;
	}


	/**
	 * Retrieves the configured password manager from the bean factory.
	 * @return the password manager instance of the <code>passman</code> bean.
	 */
	protected IPasswordManager getPassMan() {
		if (passMan == null) {
			BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();

			Object bean = beanHelper.getBean("passman");
			if (LOG_RES.logger().isDebugEnabled()) {
				LOG_RES.logger().debug("0030.0090");
			}
			// A bean of another type throws ClassCastException here. A null bean is not cached, so
			// the lookup is retried next time.
			passMan = (IPasswordManager)(bean);
		}
		return passMan;
	}
	
	/**
	 * Collection of property values used for uddi registry persistence and
	 * other actions.
	 */
	static class ObserverProps {
		/**
		 * null strings and Booleans, and -1 ints, mean "not set". Booleans are tri-state, so null
		 * means no value was given.
		 */
		String protocol = null;
		String hostName = null;
		int uddiPort =
			DEFAULT_INT_PROP_VALUE;
		String userName = null;
		String password = null;
		String targetName = null;
		Boolean pwHasValue = null;

		Boolean enablePerfData = null;
		int perfDataInterval =
				DEFAULT_INT_PROP_VALUE;

		/**
		 * The password itself is never written; only whether one was given.
		 */
		String dump(String inLabel) {
			StringBuilder buff = new StringBuilder();
			buff.append(inLabel).append(NL);
			buff.append("..protocol: ").append(normalize(protocol)).append(NL);
			buff.append("..host: ").append(normalize(hostName)).append(NL);
			buff.append("..user: ").append(normalize(userName)).append(NL);
			buff.append("..password: not displayed").append(NL);
			buff.append("....pw has value? ").append(pwHasValue).append(NL);
			buff.append("..targetName: ").append(normalize(targetName)).append(NL);
			buff.append("..enablePerfData: ").append(enablePerfData).append(NL);
			buff.append("..perfDataInterval: ").append(normalize(perfDataInterval)).append(NL);
		
			return buff.toString();
		}
		
		String normalize(String inStr) {
			return inStr==null ? "not set" : inStr;
		}
		
		String normalize(int inVal) {
			// Any negative value, not only -1, is shown as "not set".
			return inVal<0 ? "not set" : String.valueOf(inVal);
		}
	}
}
