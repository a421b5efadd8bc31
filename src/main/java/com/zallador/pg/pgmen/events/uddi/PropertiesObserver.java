/*
 * Applies UDDI client and performance-data settings that arrive as Properties from a properties
 * manager, and sends any errors back to that manager as messages. update(Observable, Object)
 * checks the sender and calls update(Object), which reads the incoming values and a snapshot of
 * the current publisher and configuration state into two ObserverProps. When anything differs, it
 * may test the connection, applies the changes, persists or removes the password, redeploys
 * performance data and reconnects the publisher. The password is then stripped from the incoming
 * Properties. init() must run before any update because it creates the errorMsgs list that every
 * error path appends to. The error list, the cached beans and the locale are shared across calls.
 */
package com.zallador.pg.pgmen.events.uddi;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;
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

/**
 * Observer whose queued error messages are drained into the notifying manager at the end of each
 * update(Observable, Object) call that reaches update(Object).
 */
public class PropertiesObserver implements Observer {

    /**
     * Logger and localized-message factory for this class under the MEN_EVENTS facility; each
     * string code passed to it selects a message.
     */
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(PropertiesObserver.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

    public static final String OBSERVER_BEAN_ID            = "uddiPublisherObserver";
    /**
     * Serves both as the password-storage handle and, with the same value as PASSWORD_PROP_KEY, as
     * the key removePasswordFrom checks before stripping the password.
     */
    public static final String PW_HANDLE                   = "pg.uddiClient.password";
    /**
     * Removed from the incoming Properties together with the password.
     */
    public static final String CHECK_PW_HANDLE             = "check.pg.uddiClient.password";
    public static final String PROTOCOL_PROP_KEY           = "pg.uddiClient.protocol";
    public static final String HOST_NAME_PROP_KEY          = "pg.uddiClient.hostName";
    public static final String USER_NAME_PROP_KEY          = "pg.uddiClient.userName";
    public static final String UDDI_PORT_PROP_KEY          = "pg.uddiClient.uddiPort";
    public static final String PASSWORD_PROP_KEY           = "pg.uddiClient.password";
    /**
     * Read into pwHasValue; it signals that a password change was requested, separate from the
     * password value itself.
     */
    public static final String UPDATE_PW_PROP_KEY          = "pg.uddiClient.password.changed";
    public static final String TARGET_NAME_PROP_KEY        = "pg.policygateway.targetName";
    /**
     * Rewritten in the incoming Properties after any change, so the caller's copy matches the
     * collection setting actually in effect.
     */
    public static final String ENABLE_PERF_DATA_PROP_KEY   = "pg.PgMenConfiguration.perfDataEnabled";
    public static final String PERF_DATA_INTERVAL_PROP_KEY = "pg.PgMenConfiguration.reportInterval";

    /**
     * Password manager bean, looked up lazily by getPassMan and dropped by shutdown.
     */
    private IPasswordManager passMan;
    /**
     * Publisher bean, looked up lazily by getUddiPublisher; every setter and test call goes
     * through it.
     */
    private UddiPublisher uddiPublisher;
    /**
     * Messages waiting to be handed to the notifying manager; they are cleared only after
     * delivery.
     */
    private ArrayList<String> errorMsgs;
    /**
     * Locale taken from the most recent Properties and used to render every queued message.
     */
    private Locale locale;

    /**
     * Must be called before the first notification, otherwise adding to errorMsgs fails.
     */
    public void init() {
        errorMsgs = new ArrayList<String>();
    }

    /**
     * Clears both cached beans so that the next getter call looks them up again.
     */
    protected void shutdown() {
        uddiPublisher = null;
        passMan = null;
    }

    /**
     * Fetches the publisher on each call; the cached bean is reused once a lookup has succeeded.
     * If the publisher is missing, the message is only queued, and it reaches a manager on a later
     * call that gets as far as the flush.
     */
    public void update(Observable inSender, Object inParams) {
        uddiPublisher = getUddiPublisher(); 
        if (null == uddiPublisher) {
            LOG_RES.logger().error("0030.0100");
            LocalizedMessage msg = LOG_RES.newMessage("0030.0100");
            errorMsgs.add(msg.getMessage(locale));
        } else if (!(inSender instanceof IPropertiesManagerWithMessages)) {
            LOG_RES.logger().error("0030.0092", inSender);
        } else {
            IPropertiesManagerWithMessages mgr = (IPropertiesManagerWithMessages) inSender;
            // Messages queued here, including ones left from earlier calls, are delivered together
            // below.
            update(inParams);
            if (errorMsgs.size() > 0) {
                for (String nextMsg : errorMsgs) {
                    mgr.addMessage(nextMsg);
                }
                // remove errors once they are reported to the inSender
                errorMsgs.clear();
            }
        }
    }

    /**
     * Destroys the publisher and then re-initialises it so it picks up the settings just applied.
     * Any Throwable becomes a queued message instead of propagating to the notifier.
     */
    private void resetConnectionToUddiRegistry() {
        try {
            uddiPublisher.destroy();
            uddiPublisher.onInit();
        } catch (Throwable t) {
            errorMsgs.add(t.getMessage());
        }
    }

    /**
     * Sets the locale before extracting values, so messages from this pass use the incoming
     * locale. A non-Properties argument only queues an error. Errors queued when this is called
     * directly stay queued until the Observable overload flushes them.
     */
    public void update(Object inParams) {
        ObserverProps newLocalProps = null;
        ObserverProps originalPublisherProps = null;

         // check if the params are the expected instance type of Properties
        if (inParams instanceof Properties) {
            Properties inProps = (Properties) inParams;
            locale = PropertyUtils.getLocaleFromProps(inProps);
            // extract values from the inProps and
            newLocalProps = extractIncomingProps(inProps);
            // extract values from uddiPublisher and
            originalPublisherProps = extractPublisherProps();

            // assess if any property value is present
            if (paramValuesPresent(newLocalProps)) {
                // Runs only if at least one watched key was supplied, so unrelated property
                // notifications do nothing.
                update(inProps, newLocalProps, originalPublisherProps);
            } else {
                LOG_RES.logger().debug("0030.0114");
            }
        } else {
            Object[] params = new Object[] {inParams}; // bundle these into an array
            LOG_RES.logger().error("0030.0094", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0094", params);
            errorMsgs.add(msg.getMessage(locale));
        }
    }

    /**
     * Each step depends on the one before it: change detection, optional test, saving the fields,
     * persisting the password, then reconnecting.
     */
    private void update(Properties inProps, ObserverProps inNewProps, ObserverProps inOrigProps) {

        // The PasswordFilter and dump keep the password out of the trace output.
        if (LOG_RES.logger().isTraceEnabled()) {
            // log incoming parameters in case troubleshooting is needed
            String props = PropertyUtils.toString(inProps, new PasswordFilter());
            LOG_RES.logger().trace("0030.0136", new Object[] {"current pg-config.properties: " + props
                    , inNewProps.dump("incoming props"), inOrigProps.dump("original props"), PropertyUtils.NL});
        }

        // compare against corresponding properties from uddiPublisher to see if ANY changed
        if (paramValuesChanged(inNewProps, inOrigProps)) {
            // When no test runs, testRc is true and saving applies the incoming flag; no flag
            // keeps the current setting.
            boolean needToTest = needToTest(inNewProps, inOrigProps);
            // Example: an incoming flag of false or missing skips the test and leaves testRc true,
            // so updatePerfDataFlag applies the flag. An incoming true runs the test, and a
            // failure forces collection off.
            boolean testRc     = !needToTest;
            if (needToTest) {
                testRc = testNewValues(inNewProps, inOrigProps);
            }

            // at least one value has changed.  Apply all candidate props updated from inProps
            saveUpdatedProps(inNewProps, inOrigProps, testRc);

            // since there was a change we need to update the pg-config.properties file
            inProps.setProperty(ENABLE_PERF_DATA_PROP_KEY, String.valueOf(isPdEnabled()));
            // Runs after saveUpdatedProps, which has already cleared the in-memory password; this
            // persists the new one or removes the stored one.
            storePassword(inNewProps);

            // The connection is rebuilt only after a test that passed, so changes made without a
            // request to enable performance data never reconnect the publisher.
            if (needToTest) {
                if (testRc) {
                    resetConnectionToUddiRegistry();
                }
            }
        } else {
            // no updates
            LOG_RES.logger().debug("0030.0101");
        }

        // ALWAYS remove the uddi registry password from inProps 
        removePasswordFrom(inProps);
    }

    /**
     * Line separator used by ObserverProps.dump.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Marks an int setting as not supplied or not parseable; updatedValue(int) treats any negative
     * value the same way.
     */
    private static final int DEFAULT_INT_PROP_VALUE = -1;

    /**
     * Keys that are absent keep the ObserverProps defaults (null or -1), so "not supplied" stays
     * distinct from a supplied empty string.
     */
    private ObserverProps extractIncomingProps(Properties inProps) {

        ObserverProps returnProps = new ObserverProps();

        returnProps.protocol           =       this.extractStringValue(inProps, PROTOCOL_PROP_KEY);
        returnProps.hostName           =       this.extractStringValue(inProps, HOST_NAME_PROP_KEY);
        returnProps.uddiPort           = this.extractIntValue(inProps, UDDI_PORT_PROP_KEY);
        returnProps.userName           =       this.extractStringValue(inProps, USER_NAME_PROP_KEY);
        returnProps.password           =       this.extractStringValue(inProps, PASSWORD_PROP_KEY);
        returnProps.targetName         =       this.extractStringValue(inProps, TARGET_NAME_PROP_KEY);
        // The change flag, not the password, decides whether the password counts as supplied.
        returnProps.pwHasValue = this.extractBooleanValue(inProps, UPDATE_PW_PROP_KEY);
        returnProps.enablePerfData = this.extractBooleanValue(inProps, ENABLE_PERF_DATA_PROP_KEY);
        returnProps.perfDataInterval   =    this.extractReportingIntervalProp(inProps);

        return returnProps;
    }

    /**
     * Returns null only for a missing key; a key that is present returns its value unchanged,
     * which can be "".
     */
    private String extractStringValue(Properties inProps, String inKey) {
        String returnStr = null;
        if (inProps.containsKey(inKey)) {
            returnStr = inProps.getProperty(inKey);
        }
        return returnStr;
    }

    /**
     * Example: "8080" gives 8080, and "abc" logs a warning and gives -1, so the port is treated as
     * not supplied.
     */
    private int extractIntValue(Properties inProps, String inKey) {
        int rc = DEFAULT_INT_PROP_VALUE;
        if (inProps.containsKey(inKey)) {
            String portString = inProps.getProperty(inKey);
            try {
                rc = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                LOG_RES.logger().warn("0205.0366", portString);
                rc = DEFAULT_INT_PROP_VALUE;
            }
        }
        return rc;
    }

    /**
     * Accepts a Boolean object or a String. A String is parsed with Boolean.valueOf, so anything
     * other than a case-insensitive "true" becomes false. Any other value type gives null, meaning
     * not supplied.
     */
    private Boolean extractBooleanValue(Properties inProps, String inKey) {
        Boolean rc = null;
        if (inProps.containsKey(inKey)) {
            Object flagObj = inProps.get(inKey); 
            if (flagObj instanceof Boolean) {
                rc = (Boolean) flagObj;
            } else if (flagObj instanceof String) {
                rc = Boolean.valueOf((String)flagObj);
            }
        }
        return rc;
    }

    /**
     * Same parsing as extractIntValue for the report interval, with its own warning message.
     */
    private int extractReportingIntervalProp(Properties inProps) {
        int rc = DEFAULT_INT_PROP_VALUE;
        if (inProps.containsKey(PERF_DATA_INTERVAL_PROP_KEY)) {
            String intervalString = inProps.getProperty(PERF_DATA_INTERVAL_PROP_KEY); 
            try {
                rc = Integer.parseInt(intervalString);
            } catch (NumberFormatException nfe) {
                LOG_RES.logger().warn("0030.0109",intervalString);
                rc = DEFAULT_INT_PROP_VALUE;
            }
        }
        return rc;
    }

    /**
     * Snapshot of the current state taken from the publisher, the PolicyGateway singleton and
     * PgMenConfiguration. enablePerfData comes from a primitive boolean, so it is never null here.
     */
    private ObserverProps extractPublisherProps() {
        ObserverProps returnProps = new ObserverProps();
        returnProps.protocol           = uddiPublisher.getProtocol();
        returnProps.hostName           = uddiPublisher.getHostName();
        returnProps.userName           = uddiPublisher.getUsername();
        returnProps.uddiPort           = uddiPublisher.getUddiPort();
        returnProps.password           = lookupPassword();
        // A stored password that is blank, or a failed lookup (which returns ""), counts as no
        // password.
        returnProps.pwHasValue         = CollectionUtils.neitherNullNorEmpty(returnProps.password);
        returnProps.targetName         = PolicyGateway.getInstance().getTargetName();
        returnProps.enablePerfData     = isPdEnabled();
        int reportInterval = PgMenConfiguration.inst().getReportInterval();
        returnProps.perfDataInterval   = reportInterval;
        return returnProps;
    }

    /**
     * Merges each field, taking the new value where it would be set and the original otherwise,
     * then asks the publisher to test those values. Any exception becomes a queued message and a
     * false result.
     */
    private boolean testNewValues(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean rc = false;
        if (needToTest(inNewProps, inOrigProps)) {
            try {
                String protocol = this.protocolForTest(inNewProps, inOrigProps);
                String userName = this.userForTest(inNewProps, inOrigProps);
                String hostName = this.hostForTest(inNewProps, inOrigProps);
                int portInt = this.portForTest(inNewProps, inOrigProps);
                String password = this.passwordForTest(inNewProps, inOrigProps);
                // check the values
                uddiPublisher.test(protocol, userName, hostName, portInt, password);
                // if reach here, then the test passed
                rc = true;
            } catch (Exception e) {
                Object[] params = new Object[] {e.toString()};
                LOG_RES.logger().error("0030.0370", params);
                LocalizedMessage msg = LOG_RES.newMessage("0030.0370", params);
                errorMsgs.add(msg.getMessage(locale));
            }
        } else {
            // no test needed
            rc = true; 
        }
        return rc;
    }

    /**
     * Tests only when the incoming flag is explicitly true; a false or missing flag never triggers
     * a test, and the original props are not consulted.
     */
    private boolean needToTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        // the connection is only tested when performance data collection is requested
        return notNullAndTrue(inNewProps.enablePerfData);
    }

    /**
     * Example: a new value of "" with an original of "admin" makes needToSet true, so "" is what
     * gets tested.
     */
    private String userForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = this.needToSet(inNewProps.userName, inOrigProps.userName);
        return (needToSet) ? inNewProps.userName : inOrigProps.userName;
    }

    /**
     * Chooses the port by the int rule, so -1 falls back to the original, then converts it through
     * portStringToInt with the publisher's current port as the fallback.
     */
    private int portForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = this.updatedValue(inNewProps.uddiPort, inOrigProps.uddiPort);
        int port = (needToSet) ? inNewProps.uddiPort : inOrigProps.uddiPort;
        return portStringToInt("" + port, uddiPublisher.getUddiPort());
    }

    private String hostForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = this.needToSet(inNewProps.hostName, inOrigProps.hostName);
        return (needToSet) ? inNewProps.hostName : inOrigProps.hostName;
    }

    private String protocolForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = this.needToSet(inNewProps.protocol, inOrigProps.protocol);
        return (needToSet) ? inNewProps.protocol : inOrigProps.protocol;
    }

    /**
     * Example: no new password and a blank original gives a blank value, so the stored password is
     * fetched through lookupPassword.
     */
    private String passwordForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = this.needToSet(inNewProps.password, inOrigProps.password);
        String pw = (needToSet) ? inNewProps.password : inOrigProps.password;
        if (eitherNullOrEmpty(pw)) {
            pw = lookupPassword();
        }
        return pw;
    }

    /**
     * An unparseable string falls back to inDefault, and both values are queued in a message.
     */
    private int portStringToInt(String inString, int inDefault) {
        int rc = inDefault;
        try {
            rc = Integer.parseInt(inString);
        } catch (NumberFormatException nfe) {
            rc = inDefault;
            Object[] params = new Object[] {inString, "" + inDefault};
            LOG_RES.logger().error("0030.0371", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0371", params);
            errorMsgs.add(msg.getMessage(locale));
        }
        return rc;
    }

    /**
     * Non-publisher settings, including performance-data deploy and undeploy, are handled before
     * the publisher's connection fields are set.
     */
    private void saveUpdatedProps(ObserverProps inNewProps, ObserverProps inOrigProps
            , boolean inTestWorked) {

        this.updateNonPublisherProps(inNewProps, inOrigProps, inTestWorked); 
        this.updateProtocol(inNewProps, inOrigProps); 
        this.updateHostName(inNewProps, inOrigProps); 
        this.updateUddiPort(inNewProps, inOrigProps); 
        this.updateUserName(inNewProps, inOrigProps);
        this.updatePassword(inNewProps, inOrigProps);
    }

    /**
     * Never throws; on failure it queues a message and returns "", which callers treat as no
     * password.
     */
    private String lookupPassword() {
        String returnString = "";
        try {
            returnString = UddiClientAdapter.lookupPassword();
        } catch (Exception e) {
            Object[] params = new Object[] {e.getClass().getName(), e.getLocalizedMessage()};
            LOG_RES.logger().error("0030.0366", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0366", params);
            errorMsgs.add(msg.getMessage(locale));
        }
        return returnString;
    }

    /**
     * An incoming "" that replaces a non-empty value is passed to the setter to restore the
     * default.
     */
    private void updateProtocol(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert(null != uddiPublisher);
        String newProtocol = null;
        boolean needToSet = this.needToSet(inNewProps.protocol, inOrigProps.protocol);
        if (needToSet) {
            newProtocol = inNewProps.protocol;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {"protocol", newProtocol};
                LOG_RES.logger().debug("0030.0093", params);
            }
            uddiPublisher.setProtocol(newProtocol);
        } 
    }

    private void updateHostName(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert(null != uddiPublisher);
        String newName = null;
        boolean needToSet = this.needToSet(inNewProps.hostName, inOrigProps.hostName);
        if (needToSet) {
            newName = inNewProps.hostName;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {"host name", newName};
                LOG_RES.logger().debug("0030.0093", params);
            }
            uddiPublisher.setHostName(newName);
        } 
    }

    /**
     * Example: a new 8080 with an old 80 is applied; -1 (not supplied or unparseable) leaves the
     * port unchanged.
     */
    private void updateUddiPort(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert(null != uddiPublisher);
        boolean needToSet = this.updatedValue(inNewProps.uddiPort, inOrigProps.uddiPort);
        if (needToSet) {
            int newPort = inNewProps.uddiPort;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {"uddiPort", newPort};
                LOG_RES.logger().debug("0030.0093", params);
            }
            uddiPublisher.setUddiPort(newPort);
        } 
    }

    private void updateUserName(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert(null != uddiPublisher);
        String newName = null;
        boolean needToSet = this.needToSet(inNewProps.userName, inOrigProps.userName);
        if (needToSet) {
            newName = inNewProps.userName;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {"user name", newName};
                LOG_RES.logger().debug("0030.0093", params);
            }
            uddiPublisher.setUsername(newName);
        } 
    }

    /**
     * The password itself is never set on the publisher; clearing it makes the publisher use the
     * password that storePassword persists afterwards.
     */
    private void updatePassword(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert(null != uddiPublisher);
        if (notNullAndTrue(inNewProps.pwHasValue)) {
            if (LOG_RES.logger().isDebugEnabled()) {
                String pwFilter = "***";
                Object[] params = new Object[] {"password", pwFilter};
                LOG_RES.logger().debug("0030.0093", params);
            }
            // password is handled by the IPasswordManager mechanism so that it can be properly persisted 
            // It just needs to be cleared...the persisted password will be fetched later
            uddiPublisher.clearInMemoryPassword();
        } 
    }

    /**
     * A failed test forces collection off whatever flag was requested, and the deployer step below
     * reads the resulting setting.
     */
    private void updateNonPublisherProps(ObserverProps inNewProps, ObserverProps inOrigProps
            , boolean inTestWorked) {

        updateTargetName(inNewProps, inOrigProps);
        // A failed test forces collection off, whatever flag was requested. The
        // interval below is applied either way.
        if (inTestWorked) {
            updatePerfDataFlag(inNewProps);
        } else {
            setPdEnabled(false);
        }

        updatePerfDataInterval(inNewProps);
        notifyPerfDataDeployer(inNewProps, inOrigProps, inTestWorked);
    }

    /**
     * The target name lives on the PolicyGateway singleton, not on the publisher.
     */
    private void updateTargetName(ObserverProps inNewProps, ObserverProps inOrigProps) {
        String newName = null;
        boolean needToSet = this.needToSet(inNewProps.targetName, inOrigProps.targetName);
        if (needToSet) {
            newName = inNewProps.targetName;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {"target name", newName};
                LOG_RES.logger().debug("0030.0093", params);
            }
            PolicyGateway.getInstance().setTargetName(newName);
        } 
    }

    /**
     * Null means not supplied and never sets. "" sets only when the old value is non-empty.
     * Otherwise any difference sets. Example: "http" over "https" gives true; "" over null gives
     * false.
     */
    private boolean needToSet(String inNewStr, String inOldStr) {
        boolean needToSet = false;
        if (inNewStr != null) {
            if (inNewStr.length() == 0) {
                // an empty value resets to the default
                if (CollectionUtils.neitherNullNorEmpty(inOldStr)) {
                    needToSet = true; // changing from a non-default to the default value
                } // else: already set to default
            } else if (!inNewStr.equals(inOldStr)) {
                // new value poses a change
                needToSet = true;
            }
        }
        return needToSet;
    }

    /**
     * A missing flag leaves the shared collection setting as it is.
     */
    private void updatePerfDataFlag(ObserverProps inProps) {
        if (null != inProps.enablePerfData) {
            boolean newFlagValue = inProps.enablePerfData;
            this.setPdEnabled(newFlagValue);
        }
    }

    /**
     * Only positive intervals are applied. Example: "30" sets 30, while "0", a missing key and an
     * unparseable value are all ignored.
     */
    private void updatePerfDataInterval(ObserverProps inProps) {
        int newInterval = inProps.perfDataInterval;
        if (newInterval > 0) {
            PgMenConfiguration.inst().setReportInterval(newInterval);
        }
    }

    /**
     * Undeploys first, based on the old state, then deploys based on the setting that holds after
     * the flag update.
     */
    private void notifyPerfDataDeployer(ObserverProps inNewProps, ObserverProps inOrigProps, boolean inTestWorked) {
        // undeploy the performance data if it was enabled (or not set) before
        this.undeployPerfDataIfNeeded(inOrigProps);

        // The performance data should be deployed ONLY if it is enabled by component props 
        this.deployPerfDataIfNeeded(inNewProps, inTestWorked);
    }

    /**
     * Because the original snapshot's flag is never null, this undeploys whenever collection was
     * enabled before the change.
     */
    private void undeployPerfDataIfNeeded(ObserverProps inProps) {
        if (this.pdEnabledOrNull(inProps)) {
            PerformanceDataDeployer pdDeployer = new PerformanceDataDeployer(false);
            pdDeployer.run();
        } else {
            LOG_RES.logger().debug("0030.0369");
        }
    }

    /**
     * Reads the shared setting instead of the incoming flag. When deployment fails, the
     * exception's class name and message, or the text "null" if none was captured, go into a
     * queued message.
     */
    private void deployPerfDataIfNeeded(ObserverProps inProps, boolean inTestWorked) {
        // Deploys when the test passed and collection is enabled after the flag update; a missing
        // (null) flag keeps the current setting.
        if (inTestWorked && isPdEnabled()) {
            PerformanceDataDeployer pdDeployer = new PerformanceDataDeployer(true); // deploy, not undeploy
            pdDeployer.run();
            if (!pdDeployer.isSuccess()) {
                Throwable exc = pdDeployer.getThrownException();
                Object[] params = new Object[2];
                if (exc != null) {
                    params[0] = exc.getClass().getName();
                    params[1] = exc.getLocalizedMessage();
                } else {
                    params[0] = "null";
                    params[1] = "null";
                }
                LOG_RES.logger().error("0030.0367", params);
                LocalizedMessage msg = LOG_RES.newMessage("0030.0367", params);
                errorMsgs.add(msg.getMessage(locale));
            }
        } else {
            LOG_RES.logger().debug("0030.0368", String.valueOf(inTestWorked));
        }
    }

    // true when the pdEnabled flag is:
    // a) explicitly true OR
    // b) not set at all (i.e., null)
    //
    private boolean pdEnabledOrNull(ObserverProps inProps) {
        return (inProps != null) && nullOrTrue(inProps.enablePerfData);
    }

    private boolean pdEnabledButNotNull(ObserverProps inProps) {
        return (inProps != null) && notNullAndTrue(inProps.enablePerfData);
    }

    /**
     * Both accessors read and write the PgMenConfiguration singleton, so the setting is shared
     * beyond this observer.
     */
    private boolean isPdEnabled() {
        return PgMenConfiguration.inst().isPdCollectionEnabled();
    }

    private void setPdEnabled(boolean inFlag) {
        PgMenConfiguration.inst().setPdCollectionEnabled(inFlag);
    }

    /**
     * Strings count as present even when empty, and the password counts only through its change
     * flag. Example: a bare "pg.uddiClient.hostName=" entry is enough to go ahead.
     */
    private boolean paramValuesPresent(ObserverProps inProps) {
        boolean protocolPresent    = inProps.protocol      != null;
        boolean hostPresent        = inProps.hostName      != null;
        boolean targetPresent      = inProps.targetName    != null;
        boolean userPresent        = inProps.userName      != null;
        boolean pwPresent          = notNullAndTrue(inProps.pwHasValue);
        boolean portPresent        = inProps.uddiPort      != DEFAULT_INT_PROP_VALUE;
        boolean perfPubPresent     = inProps.enablePerfData != null;
        boolean intervalPresent    = inProps.perfDataInterval 
                                       != DEFAULT_INT_PROP_VALUE;
        return protocolPresent || hostPresent || targetPresent || userPresent 
            || pwPresent || perfPubPresent || intervalPresent || portPresent;
    }

    /**
     * Any single field differing is enough. The password counts as changed whenever its change
     * flag is true, whatever the value.
     */
    private boolean paramValuesChanged(ObserverProps inNewProps, ObserverProps inOrigProps) {

        boolean protocolUpdated = this.updatedValue(inNewProps.protocol        
                                                          , inOrigProps.protocol);
        boolean hostUpdated = this.updatedValue(inNewProps.hostName        
                                                          , inOrigProps.hostName);
        boolean targetUpdated = this.updatedValue(inNewProps.targetName      
                                                          , inOrigProps.targetName);
        boolean userUpdated = this.updatedValue(inNewProps.userName        
                                                          , inOrigProps.userName);
        boolean portUpdated = this.updatedValue(inNewProps.uddiPort        
                                                          , inOrigProps.uddiPort);
        boolean pwUpdated   = notNullAndTrue(inNewProps.pwHasValue);
        boolean perfPubUpdated  = this.updatedValue(inNewProps.enablePerfData  
                                                          , inOrigProps.enablePerfData);
        boolean intervalUpdated = this.updatedValue(inNewProps.perfDataInterval   
                                                          , inOrigProps.perfDataInterval);
        return protocolUpdated || hostUpdated || targetUpdated || userUpdated 
            || pwUpdated || perfPubUpdated || intervalUpdated || portUpdated;
    }

    /**
     * Null-tolerant check on a tri-state flag: true only for an explicit true.
     */
    private static boolean notNullAndTrue(Boolean inBool) {
        return inBool != null && inBool;
    }

    /**
     * Treats a missing flag the same as true.
     */
    private static boolean nullOrTrue(Boolean inBool) {
        return inBool == null || inBool;
    }

    /**
     * Trims first, so a value of only whitespace counts as empty.
     */
    private static boolean eitherNullOrEmpty(String inString) {
        return inString == null || inString.trim().length() == 0;
    }

    /**
     * Null and "" are equivalent. Unlike needToSet, a null new value counts as a change whenever
     * the old value is non-empty.
     */
    private boolean updatedValue(String inNewValue, String inOldValue) {
        boolean rc = false;
        int newSize = (inNewValue == null) ? 0 : inNewValue.length();
        int oldSize = (inOldValue == null) ? 0 : inOldValue.length();
        if (newSize > 0) {
            rc = !inNewValue.equals(inOldValue);
        } else {
            rc = oldSize > 0;//if new value is null or empty and old value was not empty it has been updated
        }
        return rc;
    }

    /**
     * Unboxes the old value, so it relies on the original snapshot's flag, which
     * extractPublisherProps always fills in.
     */
    private boolean updatedValue(Boolean inNewValue, Boolean inOldValue) {
        boolean rc = false;
        if (inNewValue != null) {
            rc = inNewValue.booleanValue() != inOldValue.booleanValue();
        }
        return rc;
    }

    /**
     * A negative new value means not supplied, so it never counts as a change.
     */
    private boolean updatedValue(int inNewValue, int inOldValue) {
        return inNewValue >= 0 && inNewValue != inOldValue;
    }

    /**
     * Store a password
     *
     * The UDDI password is stored in or removed from the password storage when it has changed.
     *
     * @param inProps  Handle for the props containing the candidate password
     */
    private void storePassword(ObserverProps inProps) {
        // Example: change flag true with "pw1" stores it; change flag true with "" or null removes
        // the stored entry; no flag changes nothing.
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
     * Store a password in the IPasswordManager's password storage
     *
     * @param inHandle the handle where the password is to be stored
     * @param inPw     the password
     */
    private void storePassword(String inHandle, String inPw) {
        // A storage failure is queued as a message, and the in-memory password is cleared either
        // way.
        try {
            IPasswordManager pwMgr = getPassMan();
            pwMgr.storePassword(inHandle, inPw);
        } catch (Exception e) {
            errorMsgs.add(e.toString());
        }
        // the password that was cleared will have now been 'stored' 
        // so clear it again. This way, it is only in memory until commands 
        // processed by the UDDI client need it 
        uddiPublisher.clearInMemoryPassword();
    }

    private void removePasswordFromStorage() {
        this.removePasswordFromStorage(PW_HANDLE);
    }

    /**
     * Removal failures become queued messages instead of exceptions.
     */
    private void removePasswordFromStorage(String inHandle) {
        try {
            IPasswordManager pwMgr = getPassMan();
            pwMgr.removePassword(inHandle);
        } catch (Exception e) {
            errorMsgs.add(e.toString());
        }
    }

    /**
     * Strips the password, its check key and its change flag, but only when the password key
     * itself is present; a change flag sent alone stays in the Properties.
     */
    private void removePasswordFrom(Properties inProps) {
        if (inProps.containsKey(PW_HANDLE)) {
            inProps.remove(PW_HANDLE);
            inProps.remove(CHECK_PW_HANDLE);
            inProps.remove(UPDATE_PW_PROP_KEY);
        }
    }

    /**
     * Looks up the UDDI publisher bean on first use
     */
    public UddiPublisher getUddiPublisher() {
        // Caches the bean only if it really is a UddiPublisher; otherwise it logs, returns null
        // and tries the lookup again on the next call.
        if (null == uddiPublisher) {
            ConfigUtil beanHelper = ConfigUtil.getInstance();
            Object bean           = beanHelper.getBean("uddiPublisher");

            if (bean instanceof UddiPublisher) {
                uddiPublisher = (UddiPublisher) bean;
                if (LOG_RES.logger().isDebugEnabled()) {
                    LOG_RES.logger().debug("0030.0091", bean);
                }
            } else {
                LOG_RES.logger().error("0030.0099", bean);
            }
        }
        return uddiPublisher;
    }

    /**
     * Looks up the password manager bean on first use
     */
    protected IPasswordManager getPassMan() {
        // Casts the "passman" bean without a type check and caches it after the first lookup.
        if (null == passMan) {
            ConfigUtil beanHelper = ConfigUtil.getInstance();
            Object bean           = beanHelper.getBean("passman");
            if (LOG_RES.logger().isDebugEnabled()) {
                LOG_RES.logger().debug("0030.0090", bean);
            }
            passMan = (IPasswordManager) bean;
        }
        return passMan;
    }

    /**
     * Holds one set of settings, either incoming or current; null and -1 mean not set, which the
     * change and presence checks depend on.
     */
    static class ObserverProps {
        
        // default values for these props reflect the fact that they have not been set
        String protocol         = null;
        String hostName         = null;
        int    uddiPort         = DEFAULT_INT_PROP_VALUE;
        String userName         = null;
        String password         = null;
        String targetName       = null;
        Boolean pwHasValue      = null;
        Boolean enablePerfData  = null;
        int perfDataInterval    = DEFAULT_INT_PROP_VALUE;

        /**
         * Builds a multi-line text for trace logging; the password value is never included, only
         * whether it has a value.
         */
        String dump(String inLabel) {
            StringBuilder buff = new StringBuilder();
            buff.append(inLabel).append(NL);
            buff.append("..protocol: ").append(this.normalize(protocol)).append(NL);
            buff.append("..host: ").append(this.normalize(hostName)).append(NL);
            buff.append("..user: ").append(this.normalize(userName)).append(NL);
            buff.append("..password: ").append("not displayed").append(NL);
            buff.append("....pw has value? ").append(pwHasValue).append(NL);
            buff.append("..targetName: ").append(this.normalize(targetName)).append(NL);
            buff.append("..enablePerfData: ").append(enablePerfData).append(NL);
            buff.append("..perfDataInterval: ").append(this.normalize(perfDataInterval)).append(NL);
            return buff.toString();
        }

        String normalize(String inStr) {
            return inStr == null ? "not set" : inStr;
        }

        /**
         * Negative values, including the -1 marker, are shown as not set.
         */
        String normalize(int inVal) {
            return inVal < 0 ? "not set" : String.valueOf(inVal);
        }
    }
}
