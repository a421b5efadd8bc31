/*
 * Receives configuration Properties from an observable properties manager and applies the ES
 * connection and publishing settings they carry to a lazily looked-up ESPublisher bean. Each
 * update copies the incoming values and the publisher's current values into two ObserverProps
 * holders, compares them, tests the resulting connection settings through the publisher, then
 * applies the changes and stores or removes the password through a password manager bean. Error
 * text gathered during an update accumulates in errorMsgs and is handed to the sending manager
 * afterwards. init must run before any update, because it creates the message list and the cluster
 * deployment helper.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.integration.deployment.cluster.BaseClusterDeploymentHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PasswordFilter;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

public class PropertiesObserver implements Observer {
    protected static final PGLoggingResources LOG_RES = 
            new PGLoggingResources(
                    PropertiesObserver.class, 
                    PGLoggingResources.LoggingFacility.MEN_EVENTS);
        
    /**
     * Messages queued by the current update; created by init, filled by the test, parse, lookup
     * and password steps, and emptied once the observer update passes them to the manager.
     */
    private ArrayList<String> errorMsgs;
    
    public static final String PROTOCOL_PROP_KEY = "pg.es.protocol";
    public static final String HOST_NAME_PROP_KEY = "pg.es.hostName";
    public static final String PORT_PROP_KEY = "pg.es.port";
    public static final String USER_NAME_PROP_KEY = "pg.es.userName";
    public static final String PASSWORD_PROP_KEY = "pg.es.password";
    /**
     * Flag key for the password: only when it reads true is the incoming password applied, and a
     * true flag with a blank password removes the stored one.
     */
    public static final String UPDATE_PW_PROP_KEY = "pg.es.password.changed";

    public static final String LC_EVT_PUB = 
        "pg.es.PgMenConfiguration.publishLifeCycleEvents";
    
    public static final String ERR_EVT_PUB = 
        "pg.es.PgMenConfiguration.publishErrorEvents";
    
    public static final String PV_EVT_PUB = 
        "pg.es.PgMenConfiguration.publishPolicyViolationEvents";

    public static final String REPORT_INTERVAL = 
        "pg.es.PgMenConfiguration.reportInterval";
    
    public static final String PERF_ENBLD = 
        "pg.es.PgMenConfiguration.perfDataEnabled";

    /**
     * Handle under which the password manager stores and removes the password; it is the same
     * string as the property key.
     */
    public static final String PW_HANDLE = PASSWORD_PROP_KEY;

    /**
     * Removed from the incoming properties together with the password entry.
     */
    public static final String CHECK_PW_HANDLE =
        "check." + PASSWORD_PROP_KEY;    
                        
    /**
     * Looked up lazily by getPassMan and set back to null by shutdown, so the next password
     * operation looks it up again.
     */
    private IPasswordManager passMan;
    /**
     * Stays null until the bean lookup returns an ESPublisher.
     */
    private ESPublisher esPublisher;
    private BaseClusterDeploymentHelper deploymentHelper;
    /**
     * Refreshed from each incoming Properties object and used to localize every queued error
     * message; it stays null until the first Properties update arrives.
     */
    private Locale locale = null;
    
    /**
     * Must be called before update, since both the observer path and the private update use the
     * objects created here.
     */
    public void init() {
        errorMsgs = new ArrayList<String>();
        deploymentHelper = new BaseClusterDeploymentHelper();
    }
    
    protected void shutdown() {
        passMan = null;
    }

    /**
     * The check entry is removed only when the password key is present; a properties object that
     * holds the check entry alone keeps it.
     */
    private void removePasswordFrom(Properties inProps) {
        if (inProps.containsKey(PASSWORD_PROP_KEY)) {
            inProps.remove(PASSWORD_PROP_KEY);
            inProps.remove(CHECK_PW_HANDLE);
        }
    }

    /**
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable inSender, Object inParams) {
        // Senders of any other type are only logged: nothing is applied and no messages are
        // delivered.
        if (! (inSender instanceof IPropertiesManagerWithMessages)) {
            LOG_RES.logger().error(
                    "0030.0092", 
                    inSender);
        } else {
            IPropertiesManagerWithMessages mgr = 
                    (IPropertiesManagerWithMessages) inSender;
            update(inParams);
            // The list is cleared after delivery so that the next notification starts with no
            // leftover messages.
            if (errorMsgs.size() > 0) {
                for (String nextMsg : errorMsgs) {
                    mgr.addMessage(nextMsg);
                }
                errorMsgs.clear();
            }
        }
    }
    
    /**
     * Looks up the bean on first use and caches it. If the lookup yields something other than an
     * ESPublisher, it logs and returns null, and the next call tries the lookup again. Every
     * caller in this class dereferences the result directly.
     */
    public ESPublisher getESBean() {
        if (esPublisher == null) {
        	ConfigUtil beanHelper = ConfigUtil.getInstance();
        	Object bean = beanHelper.getBean("esPublisher");
        	
        	if (bean instanceof ESPublisher) {
        		esPublisher = (ESPublisher) bean;
        		
        		if (LOG_RES.logger().isDebugEnabled()) {
        			LOG_RES.logger().debug(
        					"0030.0091", 
        					bean);
        		}
        	} else {
        		LOG_RES.logger().error(
        				"0030.0099", 
        				bean);
        	}
        }
        return esPublisher;
    }
    
    /**
     * Update the ES config based on the incoming properties.
     * 
     * The update is applied only if a parameter is present in the properties.
     * 
     * @param inParams object containing properties
     */
    public void update(Object inParams) {
        ObserverProps newLocalProps = null;
        ObserverProps originalPublisherProps = null;
        
        if (inParams instanceof Properties) {
            Properties inProps = (Properties) inParams;
            // The locale is set first so that any message queued during this update is localized
            // with it.
            this.locale = PropertyUtils.getLocaleFromProps(inProps);
            newLocalProps = extractIncomingProps(inProps);
            // The publisher's current values are the baseline against which both presence and
            // change are judged.
            originalPublisherProps = extractPublisherProps();
            // When no relevant key is present, the private update is not reached, so the password
            // entries stay in the incoming properties.
            if (paramValuesPresent(newLocalProps)) {
                update(inProps,
                		newLocalProps, 
                		originalPublisherProps);
            } else {
                LOG_RES.logger().debug(
                        "0030.0114");
            }
        } else {
            // Anything other than Properties is rejected with a logged error and a queued message,
            // and the publisher is left untouched.
            Object[] params = { inParams };
            LOG_RES.logger().error(
                    "0030.0094", 
                    params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0094", 
                    params);
            this.errorMsgs.add(msg.getMessage(this.locale));
        }
    }
    
    /* Tests the new values, applies changed values to the publisher and
       stores or removes the password; the password is always removed from
       the incoming properties afterwards.
    */
    private void update(Properties inProps,
            ObserverProps inNewProps, 
            ObserverProps inOrigProps) {

        if (LOG_RES.logger().isTraceEnabled()) {
            // PasswordFilter keeps the password out of the trace dump of the incoming properties.
            String props = PropertyUtils.toString(inProps, new PasswordFilter());
            LOG_RES.logger().trace(
                    "0030.0136",
                    new Object[] {
            		"current pg-config.properties: " + props,
                    inNewProps.dump("incoming props"),
                    inOrigProps.dump("original props"),
                    PropertyUtils.NL
            });
        }

        if (paramValuesChanged(inNewProps,inOrigProps)) {
            // needToTest returns true for any input, so a changed configuration is always tested
            // before it is saved.
            boolean needToTest = needToTest(inNewProps, inOrigProps);
            boolean testRc = false;
            if (needToTest) {
                testRc = testNewValues(inNewProps, inOrigProps);
            }
            // testRc stays false when the test threw, and that makes saveUpdatedProps switch
            // performance data off.
            saveUpdatedProps(inNewProps, inOrigProps, testRc);
            // set the one boolean value the observer can set
            inProps.setProperty(PERF_ENBLD, String.valueOf(getESBean().isPdEnabled()));
            // in all cases we let the user clear the password value by choosing TRUE
            // for the updated flag and blank value
            storePassword(inNewProps);
            // On cluster members the new ES settings are also loaded into the shared cache.
            if (CacheManager.isClusterMember())
                deploymentHelper.loadEsCommunicationIntoCache();
        } else {
            LOG_RES.logger().debug(
                    "0030.0101");
        }
        removePasswordFrom(inProps);
    }

    /**
     * Keys that are absent come back as null (strings and Booleans) or -1 (port and interval).
     */
    private ObserverProps extractIncomingProps(Properties inProps) {
        ObserverProps returnProps = new ObserverProps();
        returnProps.protocol = extractStringValue(inProps, PROTOCOL_PROP_KEY);
        returnProps.hostName = extractStringValue(inProps, HOST_NAME_PROP_KEY);
        returnProps.port = extractIntValue(inProps, PORT_PROP_KEY);
        returnProps.userName = extractStringValue(inProps, USER_NAME_PROP_KEY);
        returnProps.password = extractStringValue(inProps, PASSWORD_PROP_KEY);
        returnProps.pwHasValue = extractBooleanValue(inProps, UPDATE_PW_PROP_KEY);
        returnProps.publishErrorEvents = extractBooleanValue(inProps,  ERR_EVT_PUB);
        returnProps.publishLifecycleEvents = extractBooleanValue(inProps,  LC_EVT_PUB);
        returnProps.publishPolicyViolationEvents = extractBooleanValue(inProps,  PV_EVT_PUB);
        returnProps.enablePerfData = extractBooleanValue(inProps, PERF_ENBLD);
        returnProps.perfDataInterval = extractReportingIntervalProp(inProps);
        return returnProps;
    }

    /**
     * Only the connection fields, the password-changed flag and the performance settings count
     * here. The three publish-event flags and the password text do not, so properties that carry
     * only those are skipped.
     */
    private boolean paramValuesPresent(ObserverProps inProps) {
        // return true if any prop argument has a value to use to set internal props
        boolean protocolPresent = inProps.protocol != null;
        boolean hostPresent = inProps.hostName != null;
        boolean userPresent = inProps.userName != null;
        boolean pwPresent = notNullAndTrue(inProps.pwHasValue);
        boolean portPresent = inProps.port != DEFAULT_INT_PROP_VALUE;
        boolean perfPubPresent = inProps.enablePerfData != null;
        boolean intervalPresent = inProps.perfDataInterval != DEFAULT_INT_PROP_VALUE;
        return 
        (protocolPresent || 
        hostPresent || 
        userPresent || 
        pwPresent || 
        perfPubPresent || 
        intervalPresent ||
        portPresent);
    }

    /**
     * A string or Boolean that is absent from the input can still count as changed. For example, a
     * missing host (null) against a current host "es1" gives newSize 0 and oldSize 3, so
     * hostUpdated is true.
     */
    private boolean paramValuesChanged(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        boolean protocolUpdated = updatedValue(
                inNewProps.protocol, inOrigProps.protocol);
        boolean hostUpdated = updatedValue(
                inNewProps.hostName, inOrigProps.hostName);
        boolean userUpdated = updatedValue(
                inNewProps.userName, inOrigProps.userName);
        boolean portUpdated = updatedValue(
                inNewProps.port, inOrigProps.port);
        // the new value is considered the source of truth for this boolean,
        // so we check the param's value
        boolean pwUpdated = notNullAndTrue(inNewProps.pwHasValue);
        boolean perfPubUpdated = updatedValue(
                inNewProps.enablePerfData, inOrigProps.enablePerfData);
        boolean intervalUpdated = updatedValue(
                inNewProps.perfDataInterval, inOrigProps.perfDataInterval);
        boolean pubErrEvntUpdated = updatedValue(
                inNewProps.publishErrorEvents, inOrigProps.publishErrorEvents);
        boolean pubLCEvntUpdated = updatedValue(
                inNewProps.publishLifecycleEvents, inOrigProps.publishLifecycleEvents);
        boolean pubPVEvntUpdated = updatedValue(
                inNewProps.publishPolicyViolationEvents, inOrigProps.publishPolicyViolationEvents);
        return 
        (protocolUpdated || 
        hostUpdated ||
        userUpdated ||
        pwUpdated ||
        perfPubUpdated || 
        intervalUpdated ||
        portUpdated ||
        pubErrEvntUpdated || 
        pubLCEvntUpdated || 
        pubPVEvntUpdated);
    }
    
    /**
     * Returns true for every pair of inputs.
     */
    private boolean needToTest(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        boolean rc = true;
        return rc;
    }
    
    /**
     * Any exception raised while choosing the values or running the publisher test turns into a
     * false result, a logged error and a localized message.
     */
    private boolean testNewValues(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        boolean rc = false;
        if (needToTest(inNewProps,inOrigProps)) {
            try { // enclosing try to ensure any throw in methods below is treated as a failed test
                // Each helper takes the incoming value when it would be applied and otherwise
                // keeps the publisher's current value, so the test sees the configuration as it
                // will be after saving.
                String protocol = protocolForTest(inNewProps, inOrigProps);
                String userName = userForTest(inNewProps, inOrigProps);
                String hostName = hostForTest(inNewProps, inOrigProps);
                int portInt = portForTest(inNewProps, inOrigProps);
                String password = passwordForTest(inNewProps, inOrigProps);
                getESBean().test(protocol, userName, hostName, portInt, password);
                rc = true;
            } catch (Exception e) {
                LOG_RES.logger().error(
                        "0030.0424",
                        e);
                LocalizedMessage msg = LOG_RES.newMessage(
                        "0030.0424"
                );
                this.errorMsgs.add(msg.getMessage(this.locale));
                
            }
        } else {
            rc = true;
        }
        return rc;
    }

    /**
     * A null incoming name keeps the current one, while an empty incoming name replaces a
     * non-empty current one.
     */
    private String userForTest(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        boolean needToSet = needToSet(inNewProps.userName, inOrigProps.userName);
        return (needToSet) ? inNewProps.userName : inOrigProps.userName;
    }

    private int portForTest(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        // Uses the int rule, so an absent or negative incoming port (-1) leaves the current
        // publisher port in place.
        boolean needToSet = updatedValue(inNewProps.port, inOrigProps.port);
        int port = (needToSet) ? inNewProps.port : inOrigProps.port;
        return portStringToInt("" + port, getESBean().getPort());
    }

    private String hostForTest(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        boolean needToSet = needToSet(inNewProps.hostName, inOrigProps.hostName);
        return (needToSet) ? inNewProps.hostName : inOrigProps.hostName;
    }

    private String protocolForTest(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        boolean needToSet = needToSet(inNewProps.protocol, inOrigProps.protocol);
        return  (needToSet) ? inNewProps.protocol : inOrigProps.protocol;
    }

    private String passwordForTest(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        boolean needToSet = needToSet(inNewProps.password, inOrigProps.password);
        String pw = (needToSet) ? inNewProps.password : inOrigProps.password;
        // A blank result falls back to the stored password. For example, incoming "" against
        // current "secret" selects "", which is blank, so lookupPassword supplies the password for
        // the test.
        if (eitherNullOrEmpty(pw)) {
            pw = lookupPassword();
        }
        return pw;
    }
    
    /**
     * On a parse failure it returns inDefault and queues a localized message that names both the
     * bad string and the default.
     */
    private int portStringToInt(String inString, int inDefault) {
        int rc = inDefault;
        try {
            rc = Integer.parseInt(inString);
        } catch (NumberFormatException nfe) {
            rc = inDefault;
            Object params[] = { inString, "" + inDefault };
            LOG_RES.logger().error(
                    "0030.0425",
                    params);
            LocalizedMessage msg = LOG_RES.newMessage(
                    "0030.0425", 
                    params                    
            );
            this.errorMsgs.add(msg.getMessage(this.locale));
            
        }
        return rc;
    }

    /**
     * All settings are applied even when the test failed; only the final step, which handles
     * performance data, depends on the test result.
     */
    private void saveUpdatedProps(ObserverProps inNewProps,
            ObserverProps inOrigProps,
            boolean inTestWorked) {
        updateProtocol(inNewProps, inOrigProps);
        updateHostName(inNewProps, inOrigProps);
        updatePort(inNewProps, inOrigProps);
        updateUserName(inNewProps, inOrigProps);
        updatePassword(inNewProps, inOrigProps);
        updateErrorEventsPublish(inNewProps, inOrigProps);
        updateLifecycleEventsPublish(inNewProps, inOrigProps);
        updatePolicyViolationEventsPublish(inNewProps, inOrigProps);
        updateReportInterval(inNewProps, inOrigProps, inTestWorked);
    }

    private static final String NL = System.getProperty("line.separator");
    /**
     * Marks an int setting as not given; any negative value is also treated as unset by the int
     * comparison and by normalize.
     */
    private static final int DEFAULT_INT_PROP_VALUE = -1;

    /** Holder for the ES settings; unset values are null or -1. */
    /* default */ static class ObserverProps {
        /* default */ String protocol = null;
        /* default */ String hostName = null;
        /* default */ int port = DEFAULT_INT_PROP_VALUE;
        /* default */ String userName = null;
        /* default */ String password = null;
        /* default */ Boolean pwHasValue = null;
        /* default */ Boolean enablePerfData = null;
        /* default */ Boolean publishErrorEvents = null;
        /* default */ Boolean publishLifecycleEvents = null;
        /* default */ Boolean publishPolicyViolationEvents = null;
        /* default */ int perfDataInterval = DEFAULT_INT_PROP_VALUE;
        /* default */ String dump(String inLabel) {
            // Used only for the trace log. It writes one labelled line per field and shows unset
            // strings and negative ints as not set.
            StringBuilder buff = new StringBuilder();
            buff.append(inLabel).append(NL);
            buff.append("..protocol: ").append(normalize(protocol)).append(NL);
            buff.append("..host: ").append(normalize(hostName)).append(NL);
            buff.append("..user: ").append(normalize(userName)).append(NL);
            // don't leak password, but we do show whether it has a value
            buff.append("..password: not displayed").append(NL);
            buff.append("....pw has value? ").append(pwHasValue).append(NL);
            buff.append("....publishErrorEvents: ").append(publishErrorEvents).append(NL);
            buff.append("....publishLifecycleEvents: ").append(publishLifecycleEvents).append(NL);
            buff.append("....publishPolicyViolationEvents: ").append(publishPolicyViolationEvents).append(NL);
            buff.append("..enablePerfData: ").append(enablePerfData).append(NL);
            buff.append("..perfDataInterval: ").append(normalize(perfDataInterval)).append(NL);
            return buff.toString();
        }
        /* default */ String normalize(String inStr) {
            return (inStr == null) ? "not set" : inStr;
        }
        /* default */ String normalize(int inVal) {
            // Both -1 and any other negative number print as not set, while 0 prints as 0.
            return (inVal < 0) ? "not set" : String.valueOf(inVal);
        }
    }

    /**
     * Null means the key is absent, while an empty string is a real blank value that needToSet
     * treats as clearing the setting. Properties.getProperty returns null for a value that is not
     * a String.
     */
    private String extractStringValue(Properties inProps, String inKey) {
        String returnStr = null; // returning a null on purpose
        if (inProps.containsKey(inKey)) {
            returnStr = inProps.getProperty(inKey);
        }
        return returnStr;
    }

    /**
     * A value that does not parse is logged as a warning and treated like a missing key. For
     * example, "80a" gives -1.
     */
    private int extractIntValue(Properties inProps, String inKey) {
        int rc = DEFAULT_INT_PROP_VALUE;
        if (inProps.containsKey(inKey)) {
            String portString = inProps.getProperty(inKey);
            try {
                rc = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                LOG_RES.logger().warn("0205.0731", portString);
                rc = DEFAULT_INT_PROP_VALUE;
            }
        }
        return rc;
    }
    
    /**
     * Accepts either a Boolean object or a String. Boolean.valueOf yields true only for "true" in
     * any case, so "yes" gives false; a value of any other type gives null.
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
     * Same parsing rule as extractIntValue, but with its own warning message for the interval key.
     */
    private int extractReportingIntervalProp(Properties inProps) {
        // still returning the constant that means this value has not been set
        int rc = DEFAULT_INT_PROP_VALUE;
        if (inProps.containsKey(REPORT_INTERVAL)) {
            String intervalString = inProps.getProperty(REPORT_INTERVAL);
            try {
                rc = Integer.parseInt(intervalString);
            } catch (NumberFormatException nfe) {
                LOG_RES.logger().warn(
                        "0030.0109",
                        intervalString);
                rc = DEFAULT_INT_PROP_VALUE;
            }
        }
        return rc;
    }
    
    private ObserverProps extractPublisherProps() {
        ObserverProps returnProps = new ObserverProps();
        // Each getter goes through getESBean, so a failed bean lookup fails here before any
        // comparison is made.
        returnProps.protocol     = getESBean().getProtocol();
        returnProps.hostName     = getESBean().getHostName();
        returnProps.userName     = getESBean().getUsername();
        returnProps.port         = getESBean().getPort();
        returnProps.password     = lookupPassword();
        // pwHasValue is true when a non-empty password is already stored; because lookupPassword
        // returns "" on failure, a failed lookup reads as no password.
        returnProps.pwHasValue 	 = CollectionUtils.neitherNullNorEmpty(returnProps.password); 
        returnProps.publishErrorEvents = 
        	getESBean().isPubErrorEventsEnabled();
        returnProps.publishLifecycleEvents = 
        	getESBean().isPubLifecycleEventsEnabled();
        returnProps.publishPolicyViolationEvents = 
        	getESBean().isPubPolicyViolationEventsEnabled();
        returnProps.enablePerfData = getESBean().isPdEnabled();
        
        int reportInterval = getESBean().getReportInterval();
        returnProps.perfDataInterval = reportInterval;
        return returnProps;
    }
    
    /**
     * Returns "" rather than null when the lookup throws, and queues a message naming the
     * exception class and its message.
     */
    private String lookupPassword() {
        String returnString = "";
        try {
            returnString = ESClientAdapter.lookupPassword();
        } catch (Exception e) {
            Object[] params = { 
	               e.getClass().getName(),
	               e.getLocalizedMessage()
	        };
            LOG_RES.logger().error(
                   "0030.0426",
                    params
            );
            LocalizedMessage msg = LOG_RES.newMessage("0030.0426", 
                    params
            );
            this.errorMsgs.add(msg.getMessage(this.locale));
        }
        return returnString;
    }
    
    /**
     * Treats null as false, so a missing flag never counts as set.
     */
    private static boolean notNullAndTrue(Boolean inBool) {
        return (inBool == null) ? false : inBool.booleanValue();
    }
    
    /**
     * Whitespace-only strings count as empty, which is why a password of spaces falls back to the
     * stored one.
     */
    private static boolean eitherNullOrEmpty(String inString) {
        return (inString == null) ? true : (inString.trim().length() == 0);
    }
    
    /**
     * Does nothing unless the changed flag is true. With the flag true, a non-empty password is
     * stored and an empty or null one removes the stored entry.
     */
    private void storePassword(ObserverProps inProps) {
        if (notNullAndTrue(inProps.pwHasValue)) {
            String newPw = inProps.password;
            if (CollectionUtils.neitherNullNorEmpty(newPw)) {
                storePassword(PW_HANDLE, newPw);
            } else {
                removePasswordFromStorage();
            }
         }
    }
    
    /**
     * Failures are queued as the raw exception text rather than a localized message. The in-memory
     * password is cleared even if storing failed.
     */
    private void storePassword(String inHandle, String inPw) {
		try {
			IPasswordManager pwMgr = getPassMan();
			pwMgr.storePassword(inHandle, inPw);
		} catch (Exception e) {
			this.errorMsgs.add(e.toString());
		}

		// clear the in memory password so the stored one is used from now on
		getESBean().clearInMemoryPassword();
    }

    private void removePasswordFromStorage() {
        removePasswordFromStorage(PW_HANDLE);
    }
    
    /**
     * Failures are queued as raw exception text, and the update carries on.
     */
    private void removePasswordFromStorage(String inHandle) {
        try {
			IPasswordManager pwMgr = getPassMan();
			pwMgr.removePassword(inHandle);
		} catch (Exception e) {
			this.errorMsgs.add(e.toString());
		}
    }

    /**
     * The cast is unchecked. A bean of another type throws ClassCastException here, and a null
     * bean leads to a NullPointerException in the caller; both password callers catch Exception
     * and turn these into queued messages.
     */
    protected IPasswordManager getPassMan() {
        if (passMan == null) {
			ConfigUtil beanHelper = ConfigUtil.getInstance();
			Object bean = beanHelper.getBean("passman");

			if (LOG_RES.logger().isDebugEnabled()) {
				LOG_RES.logger().debug("0030.0090",
						bean);
			}		
			passMan = (IPasswordManager) bean;
        }
        return passMan;
    }
    
    /**
     * A non-empty new value counts as changed when it differs from the old one. An empty or null
     * new value counts as changed when the old one is non-empty. For example, new "" against old
     * "http" gives true, and new null against old "" gives false.
     */
    private boolean updatedValue(String inNewValue, String inOldValue) {
        boolean rc = false;
        
        int newSize = (inNewValue == null) ? 0 : inNewValue.length(); 
        int oldSize = (inOldValue == null) ? 0 : inOldValue.length(); 

        if (newSize > 0) {
            rc = ! inNewValue.equals(inOldValue);
        } else {
            rc = (oldSize > 0);
        }

        return rc; 
    }
    
    private boolean updatedValue(Boolean inNewValue, Boolean inOldValue) {
        // Compares references. The Boolean.valueOf and autoboxed values are the shared TRUE and
        // FALSE instances, and a null new value differs from any non-null old value.
        return (inNewValue != inOldValue);
    }

    /**
     * A negative new value never counts as a change. For example, new -1 against old 8080 gives
     * false, while new 0 against old 5 gives true.
     */
    private boolean updatedValue(int inNewValue, int inOldValue) {
      return ((inNewValue >= 0) && (inNewValue != inOldValue));
    }
    
    /**
     * Unlike updatedValue, a null new value never triggers a set. For example, new null against
     * old "h" gives false, new "" against old "h" gives true, and new "a" against old "a" gives
     * false.
     */
    private boolean needToSet(String newStr, String oldStr) {
        boolean needToSet = false;
        if (newStr != null) { // value is initialized to null
            if (newStr.length() == 0) { // value updated to set it to blank
                if (CollectionUtils.neitherNullNorEmpty(oldStr)) {
                    needToSet = true;
                } // else, already blank-valued
            } else if (! newStr.equals(oldStr)) {
                needToSet = true;
            } // else, the values are the same and we don't have to set anything
        } // Otherwise, no new value, so no test of the string
        return needToSet;
    }

    private boolean needToSet(Boolean newValue, Boolean oldValue) {
        // Uses the same reference inequality as updatedValue, so null against a non-null current
        // value means the flag must be set.
        boolean needToSet = true;
        if (newValue == oldValue) {
            needToSet = false; 
        }
        return needToSet;
    }
    
    private void updatePerfDataFlag(ObserverProps inProps) {
        // A null flag leaves the publisher's current setting unchanged.
        if (inProps.enablePerfData != null) {
            boolean newFlagValue = inProps.enablePerfData.booleanValue();
            getESBean().setPdEnabled(newFlagValue);
        }
    }

    private void updatePerfDataInterval(ObserverProps inProps) {
        int newInterval = inProps.perfDataInterval;
        // Only positive intervals are applied. An incoming 0 counts as a change in
        // paramValuesChanged but is not applied here.
        if (newInterval > 0) {
            getESBean().setReportInterval(newInterval);
        }
    }

    private void updateProtocol(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        // The check runs only when assertions are enabled; without them, a null publisher shows up
        // as a NullPointerException at the setter call.
        assert (getESBean() != null);
        String newProtocol = null;
        boolean needToSet = needToSet(inNewProps.protocol,
                inOrigProps.protocol);
        if (needToSet) {
            newProtocol = inNewProps.protocol;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {
                        "protocol", 
                        newProtocol
                };
                LOG_RES.logger().debug(
                        "0030.0093", 
                        params
                );
            }
            // When clearing, an empty string is passed to the publisher.
            getESBean().setProtocol(newProtocol);
        }
    }
    
    private void updateHostName(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        assert (getESBean() != null);
        String newName = null;
        boolean needToSet = needToSet(inNewProps.hostName,
                inOrigProps.hostName);
        if (needToSet) {
            newName = inNewProps.hostName;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {
                        "host name", 
                        newName
                };
                LOG_RES.logger().debug(
                        "0030.0093", 
                        params
                );
            }
            // As with the protocol, a blank incoming name replaces a non-empty current one, and a
            // null incoming name leaves it unchanged.
            getESBean().setHostName(newName);
        }
    }

    private void updatePort(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        assert (getESBean() != null);
        // Uses the int rule, so an absent or negative incoming port is never applied.
        boolean needToSet = updatedValue(inNewProps.port, inOrigProps.port);
        if (needToSet) {
            int newPort = inNewProps.port;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {
                        "port", 
                        newPort
                };
                LOG_RES.logger().debug(
                        "0030.0093", 
                        params
                        );
            }
            getESBean().setPort(newPort);
        }
    }

    private void updateUserName(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        assert (getESBean() != null);
        String newName = null;
        boolean needToSet = needToSet(inNewProps.userName,
                inOrigProps.userName);
        if (needToSet) {
            newName = inNewProps.userName;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {
                        "user name", 
                        newName
                };
                LOG_RES.logger().debug(
                        "0030.0093", 
                        params
                );
            }
            // Blank and null incoming names are handled as in updateHostName.
            getESBean().setUsername(newName);
        }
    }

    private void updatePassword(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        assert (getESBean() != null);
        // Only the in-memory copy is cleared here; storing or removing the persisted password
        // happens later in storePassword.
        if (notNullAndTrue(inNewProps.pwHasValue)) {
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {
                        "password", 
                        "***"
                };
                LOG_RES.logger().debug(
                        "0030.0093", 
                        params
                );
            }
            getESBean().clearInMemoryPassword();
        }
    }

    private void updateReportInterval(ObserverProps inNewProps,
            ObserverProps inOrigProps,
            boolean inTestWorked) {
        // A successful test applies the incoming performance flag, while a failed test forces
        // performance data off whatever the input asked for.
        if (inTestWorked) {
            updatePerfDataFlag(inNewProps);
        } else {
            // the test of the new ES values failed, so performance data is disabled
            getESBean().setPdEnabled(false);
        }
        // The interval is applied whether or not the test passed.
        updatePerfDataInterval(inNewProps);
    }

    private void updateErrorEventsPublish(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        assert (getESBean() != null);
        Boolean needToSet = needToSet(inNewProps.publishErrorEvents,
                inOrigProps.publishErrorEvents);
        if (needToSet) {
            Boolean newValue = inNewProps.publishErrorEvents; 
            // A missing flag becomes false. For example, a key absent from the input against a
            // current TRUE gives needToSet true, and publishing is switched off.
            newValue = (newValue == null) ? false : newValue.booleanValue();
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {
                        "publish error events", 
                        newValue
                };
                LOG_RES.logger().debug(
                        "0030.0093", 
                        params
                );
            }
            getESBean().setPubErrorEventsEnabled(newValue);
        }
    }
    
    private void updateLifecycleEventsPublish(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        assert (getESBean() != null);
        Boolean needToSet = needToSet(inNewProps.publishLifecycleEvents,
                inOrigProps.publishLifecycleEvents);
        if (needToSet) {
            Boolean newValue = inNewProps.publishLifecycleEvents;
            // Same null-to-false rule as error events, so an absent key with a non-null current
            // value disables lifecycle publishing.
            newValue = (newValue == null) ? false : newValue.booleanValue();
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {
                        "publish lifecycle events", 
                        newValue
                };
                LOG_RES.logger().debug(
                        "0030.0093", 
                        params
                );
            }
            getESBean().setPubLifecycleEventsEnabled(newValue);
        }
    }
    
    private void updatePolicyViolationEventsPublish(ObserverProps inNewProps,
            ObserverProps inOrigProps) {
        assert (getESBean() != null);
        Boolean needToSet = needToSet(inNewProps.publishPolicyViolationEvents,
                inOrigProps.publishPolicyViolationEvents);
        if (needToSet) {
            Boolean newValue = inNewProps.publishPolicyViolationEvents;
            // Same null-to-false rule, so an absent key with a non-null current value disables
            // policy violation publishing.
            newValue = (newValue == null) ? false : newValue.booleanValue();
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {
                        "publish policy violation events", 
                        newValue
                };
                LOG_RES.logger().debug(
                        "0030.0093", 
                        params
                );
            }
            getESBean().setPubPolicyViolationEventsEnabled(newValue);
        }
    }
}
