package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * PropertiesObserver - class that watches for changes to the pg-config.properties (See the interface
 * {@link com.zallador.pg.config.IPropertiesManager} for details.) Whenever the pg-config.properties file is updated
 * it means that the configured properties may have changed values.
 * <p>
 */
public class PropertiesObserver implements Observer {

	
	/** Logging facility for this class. */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources( PropertiesObserver.class, PGLoggingResources.LoggingFacility.MEN_EVENTS );

	/** Name of the bean instance. */
	public static final String OBSERVER_BEAN_ID = "EmailSenderObserver";

	/** Key for the host name property. */
	public static final String HOST_NAME_PROP_KEY = "pg.email.smtpHost";
	/** Key for the port property. */
	public static final String PORT_PROP_KEY = "pg.email.smtpPort";
	/** Key for the user name property. */
	public static final String USER_NAME_PROP_KEY = "pg.email.userName";
	/** Key for the password property. */
	public static final String PASSWORD_PROP_KEY = "pg.email.password";
	/** Key for the update password property; indicates that a new password value was supplied. */
	public static final String UPDATE_PW_PROP_KEY = "pg.email.password.changed";
	/** Key for the from name property. */
	public static final String FROM_NAME_PROP_KEY = "pg.email.from";
	/** Key for the TLS flag. */
	public static final String ENABLE_TLS_PROP_KEY = "pg.email.TLSEnabled";
	/** Key for the is active flag. */
	public static final String IS_ACTIVE_PROP_KEY = "pg.email.SenderActive";

	/** Password manager. */
	private IPasswordManager passMan = null;
	/** Email sender bean instance. */
	private EmailSender sender = null;
	/** A collection for error messages. */
	private ArrayList<String> errorMsgs = null;
	/** Locale taken from the incoming properties, used to localize error messages. */
	private Locale locale;

	/** Convenience method for the constructor. */
	public void init() {
		errorMsgs = new ArrayList<String>();
	}

	/** Complete the shutdown process by releasing the referenced beans. */
	protected void shutdown() {
		sender = null;
		passMan = null;
	}

	// ================================================================================================
	/** The entry point for this observer. This method will be called when the master properties manager
	 * makes a notification to its observers.
	 * <p>
	 * Checks for the values of key properties that are used to configure the email sender bean. The current
	 * values are taken from the email sender bean itself, not from the properties file.
	 *
	 * @param inSender  The object that caused this observer to be notified.
	 * @param inParams  The updated set of parameter values; expected to be a Properties instance. */
	@Override
	public void update( Observable inSender, Object inParams ) {

		// The sender is looked up on every notification until the lookup succeeds, then kept.
		// init() must have run before this, because errorMsgs is only created there.
		getEmailSender();
		if ( sender == null ) {
			LOG_RES.logger().error( "0205.0367" );
		} else if ( inSender instanceof IPropertiesManagerWithMessages ) {

			IPropertiesManagerWithMessages mgr = (IPropertiesManagerWithMessages)inSender;
			update( inParams );
			// Messages collected during this pass go to the manager and are then cleared, so the
			// next notification does not repeat them.
			if ( errorMsgs.size() > 0 ) {
				for ( String nextMsg : errorMsgs ) {
					mgr.addMessage( nextMsg );
				}
				errorMsgs.clear();
			}
		} else {

			// whoa, this shouldn't happen with a smtp configuration
			LOG_RES.logger().error( "0205.0368", inSender );
		}
	}

	/** Update this instance when there is a new Properties instance to process. The email sender is updated
	 * with the values that differ from its current state.
	 * @param inParams Set of params, must be an instance of Properties. */
	private void update( Object inParams ) {

		ObserverProps newLocalProps = null;
		ObserverProps originalFactoryProps = null;

		if ( inParams instanceof Properties ) {

			Properties inProps = (Properties) inParams;
			locale = PropertyUtils.getLocaleFromProps( inProps );
			newLocalProps = extractIncomingProps( inProps );
			// Read the sender's current values before fixNonNumericPropValues changes inProps.
			// newLocalProps is taken before that change, so a blank port stays -1 in it.
			originalFactoryProps = extractSenderProps();
			// A blank port is written back into inProps as the sender's port, or 25 if that is
			// negative. For example, "" with sender port 587 gives "587", and "" with sender port
			// -1 gives "25".
			fixNonNumericPropValues( inProps, originalFactoryProps );
			// If none of the keys were supplied, there is nothing to compare, so the sender is
			// left alone.
			if ( paramValuesPresent( newLocalProps ) ) {

				update( inProps, newLocalProps, originalFactoryProps );
				// The password is dropped from the incoming properties only after it has gone to
				// the sender and the password manager. If no keys were present, it is left in
				// place.
				removePasswordFrom( inProps );
			} else {
				LOG_RES.logger().debug( "0205.0371" );
			}
		} else {

			// locale is only set in the Properties branch. This message uses the locale from an
			// earlier call, or null on the first call.
			Object[] params = { inParams };
			LOG_RES.logger().error( "0205.0370", params );
			LocalizedMessage msg = LOG_RES.newMessage( "0205.0370", params );
			errorMsgs.add( msg.getMessage( locale ) );
		}
	}

	private void update( Properties inProps, ObserverProps inNewProps, ObserverProps inOrigProps ) {

		if ( LOG_RES.logger().isTraceEnabled() ) {
			LOG_RES.logger().trace( "0030.0136", new Object[] {
				"current pg-config.properties: " + dumpProps(inProps),
				inNewProps.dump( "incoming props" ),
				inOrigProps.dump( "original props" ),
				PropertyUtils.NL
			} );
		}

		// Order matters here. Field values go to the sender first, then the password is stored,
		// and only then is the active flag applied. lazyInit runs only when the flag has just
		// changed to true.
		if ( paramValuesChanged( inNewProps, inOrigProps ) ) {

			saveUpdatedProps( inNewProps, inOrigProps );
			storePassword( inNewProps );
			Boolean updatedActiveFlag = newActiveFlagValue( inNewProps, inOrigProps );
			if ( updatedActiveFlag != null ) {
				// The flag is written back into the incoming properties as "true" or "false".
				inProps.put( IS_ACTIVE_PROP_KEY, updatedActiveFlag.toString() );
				sender.setActive( updatedActiveFlag );
				if ( sender.isActive() ) activateUpdatedProps();
			}
		} else {
			LOG_RES.logger().debug( "0205.0369" );
		}
	}

	private static final String NL = System.getProperty( "line.separator" );

	private String dumpProps( Properties inProps ) {

		StringBuilder buff = new StringBuilder();
		if ( inProps == null ) {

			buff.append( "NULL props" ).append( NL );
		} else if ( inProps.size() == 0 ) {

			buff.append( "Empty props" ).append( NL );
		} else {

			buff.append( "Props count(" ).append( inProps.size() );
			buff.append( "):" ).append( NL );

			Object propVal = null;
			for ( Map.Entry<Object,Object> entry : inProps.entrySet() ) {

				buff.append( ".." ).append( "(" ).append( entry.getKey() );

				// The password value is masked so it never reaches the trace log.
				propVal = PASSWORD_PROP_KEY.equals( entry.getKey() )
							? "password not displayed"
							: entry.getValue();
				buff.append( ")" ).append( "==" ).append( "(" ).append( propVal );
				buff.append( ")" ).append( NL );
			}

		}
		return buff.toString();
	}
	
	private ObserverProps extractIncomingProps( Properties inProps ) {

		ObserverProps returnProps = new ObserverProps();

		String value = extractStringValue( inProps, HOST_NAME_PROP_KEY );
		returnProps.hostName = value;
		int iValue = extractIntValue( inProps, PORT_PROP_KEY );
		returnProps.port = iValue;
		value = extractStringValue( inProps, USER_NAME_PROP_KEY );
		returnProps.userName = value;
		value = extractStringValue( inProps, PASSWORD_PROP_KEY );
		returnProps.password = value;
		value = extractStringValue( inProps, FROM_NAME_PROP_KEY );
		returnProps.fromName = value;
		Boolean bValue = extractBooleanValue( inProps, UPDATE_PW_PROP_KEY );
		returnProps.pwHasValue = bValue;
		bValue = extractBooleanValue( inProps, ENABLE_TLS_PROP_KEY );
		returnProps.enableTls = bValue;
		// The active flag is inferred from the host. A non-empty host gives TRUE and anything else
		// gives FALSE, so it is never null here and a cleared host deactivates the sender.
		returnProps.isActive = guessIsActive( returnProps );
		return returnProps;
	}

	private void fixNonNumericPropValues( Properties inProps, ObserverProps inOrigProps ) {

		String portString = inProps.getProperty( PORT_PROP_KEY );
		if ( nullOrEmpty( portString ) ) {

			int origPort = inOrigProps.port;
			if ( origPort < 0 ) {
				origPort = 25;
			}
			inProps.setProperty( PORT_PROP_KEY, String.valueOf( origPort ) );

		}
	}

	private String extractStringValue( Properties inProps, String inKey ) {

		String returnStr = null;
		if ( inProps.containsKey( inKey ) ) {
			returnStr = inProps.getProperty( inKey );
		}
		return returnStr;
	}

	private static final int
						DEFAULT_INT_PROP_VALUE = -1;
	
	private int extractIntValue( Properties inProps, String inKey ) {
		// A missing key and an unparseable value both give -1, so paramValuesPresent treats them
		// alike. An empty string fails to parse and also gives -1.
		int rc = -1;
		if ( inProps.containsKey( inKey ) ) {

			String portString = inProps.getProperty( inKey );
			try {
				rc = Integer.parseInt( portString );
			} catch ( NumberFormatException nfe ) {

				LOG_RES.logger().warn( "0205.0366", portString );
				rc = DEFAULT_INT_PROP_VALUE;
			}
		}
		return rc;
	}

	private Boolean extractBooleanValue( Properties inProps, String inKey ) {
		Boolean rc = null;
		if ( inProps.containsKey( inKey ) ) {
			Object flagObj = inProps.get( inKey );
			// A value may be stored as a Boolean object or as a String. For a String, anything
			// other than "true" (in any case) gives false. Any other type gives null, which means
			// not supplied.
			if ( flagObj instanceof Boolean ) {
				rc = (Boolean) flagObj;
			} else if ( flagObj instanceof String ) {
				rc = Boolean.valueOf( (String)flagObj );
			}
		}
		return rc;
	}

	private ObserverProps extractSenderProps() {

		ObserverProps returnProps = new ObserverProps();

		returnProps.hostName = sender.getSmtpHost();
		returnProps.port = sender.getSmtpPort();
		returnProps.userName = sender.getUserName();
		returnProps.password = sender.getPassword();
		// The sender side always counts as having a password.
		returnProps.pwHasValue = true;
		returnProps.fromName = sender.getFrom();
		returnProps.enableTls = sender.isTLSEnabled();
		returnProps.isActive = sender.isActive();
		return returnProps;
	}

	private Boolean guessIsActive( ObserverProps inProps ) {

		Boolean rc = null;
		if ( inProps != null ) {

			rc = neitherNullNorEmpty( inProps.hostName ) ? Boolean.TRUE : Boolean.FALSE;
		}
		return rc;
	}

	private Boolean newActiveFlagValue( ObserverProps inNewProps, ObserverProps inOrigProps ) {

		Boolean rc = null;
		// Returns null when the flag is unchanged, and the caller then leaves the active state
		// alone.
		if ( inNewProps.isActive != null ) {

			if ( inOrigProps.isActive == null ) {

				rc = inNewProps.isActive;
			} else if ( !inNewProps.isActive.equals( inOrigProps.isActive ) ) {

				rc = inNewProps.isActive;
			}
		}
		return rc;
	}

	// ================================================================================================
	private void saveUpdatedProps( ObserverProps inNewProps, ObserverProps inOrigProps ) {

		updateHostName( inNewProps, inOrigProps );
		updatePort( inNewProps, inOrigProps );
		updateUserName( inNewProps, inOrigProps );
		updatePassword( inNewProps, inOrigProps );
		updateFromName( inNewProps, inOrigProps );
		updateTlsFlag( inNewProps );
	}

	private void activateUpdatedProps() {

		if ( sender == null ) {

			LocalizedMessage msg = LOG_RES.newMessage( "0205.0367" );
			errorMsgs.add( msg.getMessage( locale ) );
			LOG_RES.logger().error( "0205.0367" );
		} else {

			try {

				sender.lazyInit();
			} catch ( Throwable e ) {

				Object[] params = { e.getClass().getName(), e.getLocalizedMessage() };
				LOG_RES.logger().error( "0205.0374", params, e );
				LocalizedMessage msg = LOG_RES.newMessage( "0205.0374", params );
				errorMsgs.add( msg.getMessage( locale ) );
			}
		}
	}

	private void updateHostName( ObserverProps inNewProps, ObserverProps inOrigProps ) {

		assert(sender != null);

		String newName = null;
		boolean needToSet = false;

		// A null or empty new value clears the sender's value (sets it to null), but only if the
		// sender currently has one. Otherwise the value is set only when it differs.
		if ( nullOrEmpty( inNewProps.hostName ) ) {
			if ( neitherNullNorEmpty( inOrigProps.hostName ) ) {

				// clear the current value
				needToSet = true;
			}
		} else if ( !inNewProps.hostName.equals(inOrigProps.hostName) ) {
			needToSet = true;
			newName = inNewProps.hostName;
		}

		if ( needToSet ) {

			if ( LOG_RES.logger().isDebugEnabled() ) {
				Object[] params = { "host name", newName };
				LOG_RES.logger().debug( "0205.0373", params );
			}
			sender.setSmtpHost( newName );
		}
	}

	private void updatePort( ObserverProps inNewProps, ObserverProps inOrigProps ) {

		assert(sender != null);

		// A zero or negative port, whether absent, blank or unparseable, never overwrites the
		// sender's port.
		if ( inNewProps.port <= 0 || inNewProps.port == inOrigProps.port ) {

			// no update required
		} else {

			if ( LOG_RES.logger().isDebugEnabled() ) {
				Object[] params = { "uddi port", inNewProps.port };
				LOG_RES.logger().debug( "0205.0373", params );
			}

			sender.setSmtpPort( inNewProps.port );
		}
	}

	private void updateUserName( ObserverProps inNewProps, ObserverProps inOrigProps ) {

		assert(sender != null);

		String newName = null;
		boolean needToSet = false;

		if ( nullOrEmpty( inNewProps.userName ) ) {
			if ( neitherNullNorEmpty( inOrigProps.userName ) ) {

				// clear the current value
				needToSet = true;
			}
		} else if ( !inNewProps.userName.equals(inOrigProps.userName) ) {
			needToSet = true;
			newName = inNewProps.userName;
		}

		if ( needToSet ) {

			if ( LOG_RES.logger().isDebugEnabled() ) {
				Object[] params = { "user name", newName };
				LOG_RES.logger().debug( "0205.0373", params );
			}
			sender.setUserName( newName );
		}
	}

	private void updatePassword( ObserverProps inNewProps, ObserverProps inOrigProps ) {

		assert(sender != null);

		// When the changed flag is true, the password is pushed without comparing it to the
		// current one. An empty or null value is pushed as well.
		if ( notNullAndTrue(inNewProps.pwHasValue) ) {

			if ( LOG_RES.logger().isDebugEnabled() ) {
				Object[] params = { "password", "***" };		// don't show the pw in logs...
				LOG_RES.logger().debug( "0205.0373", params );
			}
			sender.setPassword( inNewProps.password );
		}
	}

	private void updateFromName( ObserverProps inNewProps, ObserverProps inOrigProps ) {

		assert(sender != null);

		String newName = null;
		boolean needToSet = false;

		if ( nullOrEmpty( inNewProps.fromName ) ) {
			if ( neitherNullNorEmpty( inOrigProps.fromName ) ) {

				// clear the current value
				needToSet = true;
			}
		} else if ( !inNewProps.fromName.equals( inOrigProps.fromName ) ) {
			needToSet = true;
			newName = inNewProps.fromName;
		}

		if ( needToSet ) {

			if ( LOG_RES.logger().isDebugEnabled() ) {
				Object[] params = { "from name", newName };
				LOG_RES.logger().debug( "0205.0373", params );
			}
			sender.setFrom( newName );
		}
	}

	private void updateTlsFlag( ObserverProps inProps ) {

		assert(sender != null);

		// The TLS flag is set whenever it was supplied, even if it matches the current value.
		if ( inProps.enableTls != null ) {

			boolean newFlagValue = inProps.enableTls;
			if ( LOG_RES.logger().isDebugEnabled() ) {
				Object[] params = { "enableTls", newFlagValue };
				LOG_RES.logger().debug( "0205.0373", params );
			}
			sender.setTLSEnabled( newFlagValue );
		}
	}

	// ================================================================================================
	private boolean paramValuesPresent( ObserverProps inProps ) {

		boolean hostPresent = inProps.hostName != null;
		boolean portPresent = inProps.port != DEFAULT_INT_PROP_VALUE;
		boolean userPresent = inProps.userName != null;
		boolean pwPresent   = notNullAndTrue( inProps.pwHasValue );
		boolean fromPresent = inProps.fromName != null;
		boolean useTlsPresent = inProps.enableTls != null;
		return hostPresent || portPresent || userPresent || fromPresent || pwPresent || useTlsPresent;
	}

	private boolean paramValuesChanged( ObserverProps inNewProps, ObserverProps inOrigProps ) {

		boolean hostUpdated = updatedValue( inNewProps.hostName, inOrigProps.hostName );
		boolean portUpdated = updatedValue( inNewProps.port, inOrigProps.port );
		boolean userUpdated = updatedValue( inNewProps.userName, inOrigProps.userName );
		// The password-changed flag alone counts as a change, because the stored password is never
		// compared.
		boolean pwUpdated   = notNullAndTrue( inNewProps.pwHasValue );
		boolean fromUpdated = updatedValue( inNewProps.fromName, inOrigProps.fromName );
		boolean useTlsUpdated = updatedValue( inNewProps.enableTls, inOrigProps.enableTls );
		return hostUpdated || portUpdated || userUpdated || fromUpdated || pwUpdated || useTlsUpdated;
	}

	private static boolean notNullAndTrue( Boolean inBool ) {
		return inBool != null && inBool;
	}

	protected static boolean nullOrEmpty( String inStr ) {
		return inStr == null || inStr.length() == 0;
	}

	protected static boolean neitherNullNorEmpty( String inStr ) {
		return inStr != null && inStr.length() > 0;
	}
	
	/**
	 * Null and empty count as the same value. For example, new "" against old null gives false,
	 * and new "" against old "mail" gives true.
	 */
	private boolean updatedValue( String inNewValue, String inOldValue ) {
		boolean rc = false;
		if ( neitherNullNorEmpty( inNewValue ) ) {
			rc = !inNewValue.equals( inOldValue );
		} else {
			rc = neitherNullNorEmpty( inOldValue );
		}
		return rc;
	}

	private boolean updatedValue( Boolean inNewValue, Boolean inOldValue ) {
		boolean rc = false;
		if ( inNewValue != null ) {
			rc = inNewValue.booleanValue() != inOldValue.booleanValue();
		}
		return rc;
	}

	private boolean updatedValue( int inNewValue, int inOldValue ) {
		// A negative new value means not supplied and never counts as a change.
		return inNewValue >= 0 && inNewValue != inOldValue;
	}
	
	private void storePassword( ObserverProps inProps ) {

		if ( notNullAndTrue(inProps.pwHasValue) ) {

			String newPw = inProps.password;
			// A non-empty password is stored under PASSWORD_PROP_KEY. An empty or null one removes
			// the stored entry instead.
			if ( neitherNullNorEmpty(newPw) ) {
				storePassword( PASSWORD_PROP_KEY, newPw );
			} else {

				// an empty password removes the stored one
				removePasswordFromStorage();
			}
		}
	}

	private void storePassword( String inHandle, String inPw ) {
		try {
			IPasswordManager pwMgr = getPassMan();
			pwMgr.storePassword( inHandle, inPw );
		} catch ( Exception e ) {
			errorMsgs.add( e.toString() );
		}
	}

	private void removePasswordFromStorage() {		// only removes our password object
		removePasswordFromStorage( PASSWORD_PROP_KEY );
	}

	private void removePasswordFromStorage( String inHandle ) {
		try {
			IPasswordManager pwMgr = getPassMan();
			pwMgr.removePassword( inHandle );
		} catch ( Exception e ) {
			errorMsgs.add( e.toString() );
		}
	}

	private void removePasswordFrom( Properties inProps ) {
		if ( inProps.containsKey(PASSWORD_PROP_KEY) ) {
			inProps.remove( PASSWORD_PROP_KEY );
		}
	}

	// ================================================================================================
	/** If necessary get the instance of the EmailSender bean. Subclasses use this method to get a
	 * handle to the bean instance managed by the application. */
	protected EmailSender getEmailSender() {
		if ( sender == null ) {

			ConfigUtil beanHelper = ConfigUtil.getInstance();
			Object bean = beanHelper.getBean( "EmailSender" );
			if ( bean instanceof EmailSender ) {

				sender = (EmailSender) bean;
				if ( LOG_RES.logger().isDebugEnabled() ) {
					LOG_RES.logger().debug( "0205.0365", bean );
				}
			} else {
				LOG_RES.logger().error( "0205.0413", bean.getClass().getName() );
			}
		}
		return sender;
	}
	
	protected IPasswordManager getPassMan() {
		if ( passMan == null ) {
			ConfigUtil beanHelper = ConfigUtil.getInstance();
			Object bean = beanHelper.getBean( "passman" );
			if ( LOG_RES.logger().isDebugEnabled() ) {
				LOG_RES.logger().debug( "0205.0375", bean );
			}
			// Whatever the "passman" bean is, it is cast here and cached for later calls.
			passMan = (IPasswordManager)bean;
		}
		return passMan;
	}

	/**
	 * ObserverProps - utility class to bundle up smtp properties. This is essentially a bean.
	 */
	static class ObserverProps {

		String
			hostName = null,
			userName = null,
			password = null,
			fromName = null;
		int
			port = DEFAULT_INT_PROP_VALUE;
		Boolean
			pwHasValue = null,
			enableTls = null;
		Boolean isActive = null;

		/** Utility method to "format" what an instance contains.
		 * @param inLabel A label to use for display purposes, can be null.
		 * @return A String representing the contents of the current instance suitable for display in logs etc. */
		String dump( String inLabel ) {
			StringBuilder buff = new StringBuilder();
			buff.append( inLabel ).append( NL );
			buff.append( ".." ).append( "host: " ).append( normalize(hostName) ).append( NL );
			buff.append( ".." ).append( "port: " ).append( normalize(port) ).append( NL );
			buff.append( ".." ).append( "user: " ).append( normalize(userName) ).append( NL );
			buff.append( ".." ).append( "password: not displayed" ).append( NL );
			buff.append( "....pw has value? " ).append( pwHasValue ).append( NL );
			buff.append( ".." ).append( "from: " ).append( normalize(fromName) ).append( NL );
			buff.append( ".." ).append( "enableTLS: " ).append( enableTls ).append( NL );
			buff.append( ".." ).append( "is active: " ).append( isActive ).append( NL );
			return buff.toString();
		}

		/** Convenience method to provide a reasonable default for null String values.
		 * @param inStr The String to normalize, can be null.
		 * @return The supplied String or a String to show it is not set. */
		String normalize( String inStr ) {
			return inStr == null ? "not set" : inStr;
		}

		/** Convenience method to provide reasonable defaults for int values.
		 * @param inVal The int value to normalize.
		 * @return The supplied int value or a String to show it is not set. */
		String normalize( int inVal ) {
			// Negative values, including the -1 default, are shown as not set.
			return inVal < 0 ? "not set" : String.valueOf( inVal );
		}
	}

}
