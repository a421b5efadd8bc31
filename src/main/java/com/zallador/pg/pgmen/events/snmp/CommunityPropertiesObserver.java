/*
 * Compares the SNMP community-target settings found in an incoming Properties set against the live
 * "communityTarget" bean, writes any differences into that bean and then re-initializes the
 * "Snmp3rdPartySender" bean. The constructor parses the four pg.snmp.communityTarget.* keys into
 * newLocalProps, looks up both beans through ConfigUtil and copies the target's current values
 * into originalProps. A caller can test paramValuesFound or paramValuesChanged, then call
 * saveUpdatedProps to push changed values into the target, and after that activateUpdatedProps to
 * re-initialize the sender. Failures during activation are kept as localized strings that
 * getErrorMessages returns.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PasswordFilter;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Properties;

public class CommunityPropertiesObserver implements SnmpConfigurationConstants {
    /**
     * Logging resources class
     */
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(CommunityPropertiesObserver.class,
            PGLoggingResources.LoggingFacility.MEN_EVENTS);

    private SnmpEventTrapDestination sender;
    private SnmpCommunityTarget target;
    /**
     * Values parsed from the incoming properties; a key that is absent stays null, or -1 for the
     * port.
     */
    CommunityObserverProps newLocalProps = null;
    /**
     * Snapshot of the target bean's values taken at construction, used as the baseline for every
     * change check.
     */
    CommunityObserverProps originalProps = null;
    /**
     * Filled only by activateUpdatedProps; saveUpdatedProps reports failure by throwing instead.
     */
    private ArrayList<String> errorMsgs;
    public static final String NL = System.getProperty("line.separator");

    /**
     * The target must be looked up before extractOriginalProps runs, because that method reads
     * this.target and would otherwise record only defaults.
     */
    public CommunityPropertiesObserver(Properties inProps) {
        this.newLocalProps = extractIncomingProps(inProps);
        // The field is still null here, so getSender always performs the bean lookup on this first
        // call.
        this.sender = getSender();
        if (this.sender == null) {
            LOG_RES.logger().error("0205.0425");
        }
        this.target = getTarget();
        if (this.target == null) {
            LOG_RES.logger().error("0205.0426", "community");
        }

        this.originalProps = extractOriginalProps();
        this.errorMsgs = new ArrayList<String>();

        // The trace output masks secrets twice: PasswordFilter filters the raw properties and dump
        // prints the community name only as asterisks.
        if (LOG_RES.logger().isTraceEnabled()) {
            String props = PropertyUtils.toString(inProps, new PasswordFilter());
            LOG_RES.logger().trace("0030.0136", new Object[] { "current pg-config.properties: " + props,
                    newLocalProps.dump("incoming props"), originalProps.dump("original props"), PropertyUtils.NL });
        }
    }

    /**
     * <p>
     * Save updated properties to the running environment.
     * </p>
     *
     * @throws Exception
     *             if there is a problem saving the props
     */
    public void saveUpdatedProps() throws Exception {
        saveUpdatedProps(this.newLocalProps, this.originalProps);
    }

    /**
     * <p>
     * Gets localized error messages captured when updates occur.
     * </p>
     *
     * @return the error messages that occurred; empty if none
     */
    public String[] getErrorMessages() {
        // Returns a fresh array, so a caller changing it does not affect the collected messages;
        // the array is empty when no errors occurred.
        return this.errorMsgs.toArray(new String[this.errorMsgs.size()]);
    }

    /**
     * <p>
     * Get the set of properties related to the SNMP(community) end-point
     * </p>
     *
     * @param inProps
     */
    private CommunityObserverProps extractIncomingProps(Properties inProps) {
        CommunityObserverProps returnProps = new CommunityObserverProps();

        // Each key is read independently, so a partial configuration leaves the missing fields at
        // their "not set" defaults.
        returnProps.hostName = extractStringValue(inProps, "pg.snmp.communityTarget.ipAddress");
        returnProps.port = extractIntValue(inProps, "pg.snmp.communityTarget.port");
        returnProps.protocol = extractStringValue(inProps, "pg.snmp.communityTarget.transportProtocol");
        returnProps.communityName = extractStringValue(inProps, "pg.snmp.communityTarget.communityName");

        return returnProps;
    }

    private String extractStringValue(Properties inProps, String inKey) {
        String returnStr = null;
        if (inProps.containsKey(inKey)) {
            returnStr = inProps.getProperty(inKey);
        }

        return returnStr;
    }

    /**
     * A value that is not a number, such as "abc", logs a warning and yields -1, the same result
     * as an absent key, so updatePort and paramValuesFound ignore it.
     */
    private int extractIntValue(Properties inProps, String inKey) {
        int rc = -1;

        if (inProps.containsKey(inKey)) {
            String valueString = inProps.getProperty(inKey);
            try {
                rc = Integer.parseInt(valueString);
            } catch (NumberFormatException nfe) {
                LOG_RES.logger().warn("0205.0427", valueString);
                rc = -1;
            }
        }

        return rc;
    }

    /**
     * Without a target every field keeps its default, so any non-empty incoming value later counts
     * as a change.
     */
    private CommunityObserverProps extractOriginalProps() {
        CommunityObserverProps returnProps = new CommunityObserverProps();
        if (this.target != null) {
            returnProps.hostName = this.target.getIpAddress();
            returnProps.port = this.target.getPort();
            returnProps.protocol = this.target.getTransportProtocol();
            returnProps.communityName = this.target.getCommunityName();
        } else {
            LOG_RES.logger().error("0205.0426", "community");
        }

        return returnProps;
    }

    /**
     * Applies the four fields in a fixed order; with no target nothing is changed and a
     * PgMenException is thrown rather than a message being collected.
     */
    private void saveUpdatedProps(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps)
            throws PgMenException {
        if (this.target != null) {
            updateHostName(inNewProps, inOrigProps);
            updatePort(inNewProps, inOrigProps);
            updateProtocol(inNewProps, inOrigProps);
            updateCommunityName(inNewProps, inOrigProps);
        } else {
            LOG_RES.logger().error("0205.0428");
            throw new PgMenException(LOG_RES.bundleName(), "0205.0428", new Object[] {}, LOG_RES.loader());
        }
    }

    /**
     * <p>
     * Apply updates that are relevant for a pre-existing sender in the push context. This method attempts to refresh the
     * sender by re-initializing. It should be called only after the properties are updated in the sender and target
     * properties.
     *
     * </p>
     *
     */
    public void activateUpdatedProps() {
        // Only the first failing precondition is recorded; lazyInit runs only when both the sender
        // and the target exist.
        if (this.sender == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0205.0425");
            this.errorMsgs.add(msg.getMessage());
            LOG_RES.logger().error("0205.0425");
        } else if (this.target == null) {
            Object[] params = { "community" };
            LocalizedMessage msg = LOG_RES.newMessage("0205.0426", params);
            this.errorMsgs.add(msg.getMessage());
            LOG_RES.logger().error("0205.0426", params);
        } else {
            try {
                // An exception from re-initialization is caught and turned into a collected
                // message, so the caller must check getErrorMessages to detect the failure.
                this.sender.lazyInit();
            } catch (Exception e) {
                Object[] params = { e.getClass().getName(), e.getLocalizedMessage() };
                LocalizedMessage msg = LOG_RES.newMessage("0205.0430", params);
                this.errorMsgs.add(msg.getMessage());
                LOG_RES.logger().error("0205.0430", params, e);
            }
        }
    }

    /**
     * <p>
     * update the host name if needed.
     * </p>
     *
     */
    private void updateHostName(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
        assert (this.target != null);

        // A null or empty new value counts as an update when the old value is non-empty, so
        // setIpAddress is then called with that null or empty value, which clears the host.
        if (updatedValue(inNewProps.hostName, inOrigProps.hostName)) {
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { "host IP address", inNewProps.hostName };
                LOG_RES.logger().debug("0205.0429", params);
            }
            this.target.setIpAddress(inNewProps.hostName);
        }

    }

    /**
     * <p>
     * update port if needed.
     * </p>
     *
     */
    private void updatePort(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
        assert (this.target != null);

        // Port -1 (absent or unparsable) is never applied; 0 passes the check and is written if it
        // differs from the current port.
        if ((inNewProps.port >= 0) && (inNewProps.port != inOrigProps.port)) {
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { "port", inNewProps.port };
                LOG_RES.logger().debug("0205.0429", params);
            }
            this.target.setPort(inNewProps.port);
        }
    }

    /**
     * <p>
     * update protocol if needed.
     * </p>
     *
     */
    private void updateProtocol(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
        assert (this.target != null);

        if (updatedValue(inNewProps.protocol, inOrigProps.protocol)) {
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { "transport protocol", inNewProps.protocol };
                LOG_RES.logger().debug("0205.0429", params);
            }
            this.target.setTransportProtocol(inNewProps.protocol);
        }
    }

    /**
     * <p>
     * update community name if needed.
     * </p>
     *
     */
    private void updateCommunityName(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
        assert (this.target != null);
        // Uses the same rule as the host, so an empty incoming community name clears a configured
        // one.
        if (updatedValue(inNewProps.communityName, inOrigProps.communityName)) {
            if (LOG_RES.logger().isDebugEnabled()) {
                // the community name acts as a secret and is not logged
                Object[] params = { "community name", "********" };
                LOG_RES.logger().debug("0205.0429", params);
            }
            this.target.setCommunityName(inNewProps.communityName);
        }
    }

    /**
     * <p>
     * Determine whether any of the tracked parameters have values.
     * </p>
     *
     * @return true if there's at least one non-default value configured.
     */
    boolean paramValuesFound() {
        return paramValuesFound(this.newLocalProps);
    }

    private boolean paramValuesFound(CommunityObserverProps inProps) {
        // DEFAULT_STRING_PROP_VALUE is null, so each of these tests is a null check; an empty
        // string present in the properties still counts as found.
        boolean hostFound = (inProps.hostName != DEFAULT_STRING_PROP_VALUE);
        // A port that was present but unparsable also becomes -1 and therefore counts as not
        // found.
        boolean portFound = (inProps.port != DEFAULT_INT_PROP_VALUE);
        boolean protocolFound = (inProps.protocol != DEFAULT_STRING_PROP_VALUE);
        boolean communityFound = (inProps.communityName != DEFAULT_STRING_PROP_VALUE);

        return (hostFound || portFound || protocolFound || communityFound);
    }

    /**
     * <p>
     * Determine whether any of the tracked parameters have changed values.
     * </p>
     *
     * @return true if there are changed values.
     */
    public boolean paramValuesChanged() {
        boolean rc = false;
        // Without a target there is no baseline, so the result is false even when incoming values
        // exist.
        if (this.target != null) {
            if (this.originalProps == null) {
                this.originalProps = extractOriginalProps();
            }
            rc = paramValuesChanged(this.newLocalProps, this.originalProps);
        }
        return rc;
    }

    private boolean paramValuesChanged(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
        boolean hostUpdated = updatedValue(inNewProps.hostName, inOrigProps.hostName);
        boolean portUpdated = updatedValue(inNewProps.port, inOrigProps.port);
        boolean protocolUpdated = updatedValue(inNewProps.protocol, inOrigProps.protocol);
        boolean communityUpdated = updatedValue(inNewProps.communityName, inOrigProps.communityName);

        return (hostUpdated || portUpdated || protocolUpdated || communityUpdated);
    }

    protected static boolean neitherNullNorEmpty(String inStr) {
        return ((inStr != null) && (inStr.length() > 0));
    }

    /**
     * Examples: new "udp", old "tcp" gives true; new "", old "tcp" gives true, because a value was
     * cleared; new null, old null gives false; new "tcp", old "tcp" gives false.
     */
    private boolean updatedValue(String inNewValue, String inOldValue) {
        boolean rc = false;
        if (neitherNullNorEmpty(inNewValue)) {
            rc = !inNewValue.equals(inOldValue);
        } else {
            rc = neitherNullNorEmpty(inOldValue);
        }
        return rc;
    }

    /**
     * New -1 never counts as a change, while new 162 against old 161 does; paramValuesChanged and
     * updatePort thus apply the same rule for the port.
     */
    private boolean updatedValue(int inNewValue, int inOldValue) {
        boolean rc = (inNewValue >= 0) && (inNewValue != inOldValue);
        return rc;
    }

    /**
     * Gets the SNMP trap sender.
     * <p>
     *
     * @return the SNMP trap sender
     */
    protected SnmpEventTrapDestination getSender() {
        // The bean is cached once found; when the lookup returns something of another type, or
        // null, an error is logged and the field stays null, so the next call looks it up again.
        if (this.sender == null) {
            ConfigUtil beanHelper = ConfigUtil.getInstance();
            Object bean = beanHelper.getBean("Snmp3rdPartySender");
            if (bean instanceof SnmpEventTrapDestination) {
                this.sender = (SnmpEventTrapDestination) bean;
                if (LOG_RES.logger().isDebugEnabled()) {
                    LOG_RES.logger().debug("0205.0431", bean);
                }
            } else {
                LOG_RES.logger().error("0205.0432", bean);
            }
        }
        return this.sender;
    }

    /**
     * <p>
     * Gets the target.
     * </p>
     *
     * @return the target
     */
    protected SnmpCommunityTarget getTarget() {
        // Same caching and retry behaviour as getSender, applied to the "communityTarget" bean.
        if (this.target == null) {
            ConfigUtil beanHelper = ConfigUtil.getInstance();
            Object bean = beanHelper.getBean("communityTarget");
            if (bean instanceof SnmpCommunityTarget) {
                this.target = (SnmpCommunityTarget) bean;
                if (LOG_RES.logger().isDebugEnabled()) {
                    LOG_RES.logger().debug("0205.0433", bean);
                }
            } else {
                LOG_RES.logger().error("0205.0434", bean);
            }
        }
        return this.target;
    }

    // nested classes

    private static final String DEFAULT_STRING_PROP_VALUE = null;
    /**
     * Together with the null string default, this marks a field as "not set" for paramValuesFound
     * and for normalize.
     */
    private static final int DEFAULT_INT_PROP_VALUE = -1;

    /**
     * A non-static inner class holding one set of the four tracked values, either parsed from
     * properties or read from the target.
     */
    class CommunityObserverProps {

        String hostName = DEFAULT_STRING_PROP_VALUE;
        String protocol = DEFAULT_STRING_PROP_VALUE;
        String communityName = DEFAULT_STRING_PROP_VALUE;
        int port = DEFAULT_INT_PROP_VALUE;

        /**
         * Builds a multi-line, labelled listing for the trace log; the community name is printed
         * only as set or not set, never its value.
         */
        String dump(String inLabel) {
            StringBuilder buff = new StringBuilder();
            buff.append(inLabel).append(NL);
            buff.append("..host: ").append(normalize(this.hostName)).append(NL);
            buff.append("..port: ").append(normalize(this.port)).append(NL);
            buff.append("..protocol: ").append(normalize(this.protocol)).append(NL);
            // the community name acts as a secret and is masked
            buff.append("..community: ").append((this.communityName == null) ? "not set" : "********").append(NL);

            return buff.toString();
        }

        String normalize(String inStr) {
            return ((inStr == null) ? "not set" : inStr);
        }

        /**
         * Any negative port, including the -1 default, prints as "not set".
         */
        String normalize(int inVal) {
            return ((inVal < 0) ? "not set" : String.valueOf(inVal));
        }

    }
}
