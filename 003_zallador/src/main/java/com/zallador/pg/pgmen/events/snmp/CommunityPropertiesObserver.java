/*
 * Compares SNMP community-target settings arriving as Properties against those of the live
 * community target and, when asked, re-initialises the third-party trap sender. The constructor
 * copies four keys into newLocalProps. The target and sender are found only through getTarget and
 * getSender, which fetch named beans and cache them, so those must be called before
 * paramValuesChanged, saveUpdatedProps or activateUpdatedProps can do more than log.
 * paramValuesChanged captures the target's current values once into originalProps, which
 * saveUpdatedProps then needs; saving itself only logs each changed value at debug level. Failures
 * during activation are gathered as localized messages for getErrorMessages.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This class contains the business logic for capturing and activating any
 * changes to the configuration file the properties of the community-string
 * specific SNMP component(s).
 * 
 */
public class CommunityPropertiesObserver implements SnmpConfigurationConstants {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(CommunityPropertiesObserver.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);

	private SnmpEventTrapDestination sender;
	private SnmpCommunityTarget target;

	/**
	 * Values parsed from the incoming Properties; keys that are absent keep null, or -1 for the
	 * port.
	 */
	CommunityObserverProps newLocalProps = null;
	/**
	 * Filled lazily on the first paramValuesChanged call made while a target is present, and kept
	 * afterwards as the baseline.
	 */
	CommunityObserverProps originalProps = null;
	/**
	 * Entries are only ever appended here, so messages from repeated activations accumulate.
	 */
	private ArrayList<String> errorMsgs = new ArrayList<String>();

	public static final String NL = System.getProperty("line.separator");

	public CommunityPropertiesObserver(Properties inProps) {
		newLocalProps = extractIncomingProps(inProps);
	}

	/**
	 * Saves the community-string-specific properties captured at construction.
	 * <i>Not</i> to be called while processing events.
	 * 
	 * @throws Exception
	 *             if no community target is available
	 */
	public void saveUpdatedProps() throws Exception {
		// Passes originalProps as captured by paramValuesChanged; call that first, because the
		// update steps read the original values directly.
		saveUpdatedProps(newLocalProps, originalProps);
	}

	public String[] getErrorMessages() {
		// Returns a fresh array copy, so callers cannot alter the collected list.
		return errorMsgs.toArray(new String[errorMsgs.size()]);
	}

	private CommunityObserverProps extractIncomingProps(Properties inProps) {
		CommunityObserverProps returnProps = new CommunityObserverProps();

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

	private int extractIntValue(Properties inProps, String inKey) {
		// -1 is the unset marker, so a missing key and a non-numeric value (which is also logged
		// as a warning) look the same to later checks.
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

	private CommunityObserverProps extractOriginalProps() {
		CommunityObserverProps returnProps = new CommunityObserverProps();

		// Without a target, all four fields keep their unset defaults and the missing target is
		// logged.
		if (null != target) {
			returnProps.hostName = target.getIpAddress();
			returnProps.port = target.getPort();
			returnProps.protocol = target.getTransportProtocol();
			returnProps.communityName = target.getCommunityName();
		} else {
			LOG_RES.logger().error("0205.0426", "community");
		}

		return returnProps;
	}

	private void saveUpdatedProps(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) throws PgMenException {
		// Throws PgMenException when no target was obtained, so the caller learns that nothing was
		// saved.
		if (null != target) {
			updateHostName(inNewProps, inOrigProps);
			updatePort(inNewProps, inOrigProps);
			updateProtocol(inNewProps, inOrigProps);
			updateCommunityName(inNewProps, inOrigProps);
		} else {
			LOG_RES.logger().error("0205.0428");
			throw new PgMenException(LOG_RES.bundleName(), "0205.0428", new Object[] {}, LOG_RES.loader());
		}
	}

	public void activateUpdatedProps() {
		// Checks run in order: sender, then target. Each missing one adds a localized message and
		// is logged, and lazyInit is reached only when both exist.
		if (null == sender) {
			LocalizedMessage msg = LOG_RES.newMessage("0205.0425");
			errorMsgs.add(msg.getMessage());
			LOG_RES.logger().error("0205.0425");
		} else if (null == target) {
			Object[] params = { "community" };
			LocalizedMessage msg = LOG_RES.newMessage("0205.0426", params);
			errorMsgs.add(msg.getMessage());
			LOG_RES.logger().error("0205.0426", params);
		} else {
			// An exception from re-initialisation is caught, recorded with its class name and
			// message, and logged rather than rethrown.
			try {
				// re-init the extant sender
				sender.lazyInit();
			} catch (Exception e) {
				// Record it
				Object[] params = { e.getClass().getName(), e.getLocalizedMessage() };
				LocalizedMessage msg = LOG_RES.newMessage("0205.0430", params);
				errorMsgs.add(msg.getMessage());
				LOG_RES.logger().error("0205.0430", params, e);
			}
		}
	}

	private void updateHostName(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
		assert target != null;
		// Only logs the new value at debug level; the target itself is not modified here or in the
		// other update steps.
		if (updatedValue(inNewProps.hostName, inOrigProps.hostName)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = { "host IP address", inNewProps.hostName };
				LOG_RES.logger().debug("0205.0429", params);
			}
		}
	}

	private void updatePort(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
		assert target != null;
		// A negative new port means the value was not supplied and is not reported; for example,
		// new 163 against an original 162 is logged, while new -1 is not.
		if ((inNewProps.port >= 0) && (inNewProps.port != inOrigProps.port)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = { "port", inNewProps.port };
				LOG_RES.logger().debug("0205.0429", params);
			}
		}
	}

	private void updateProtocol(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
		assert target != null;
		if (updatedValue(inNewProps.protocol, inOrigProps.protocol)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = { "transport protocol", inNewProps.protocol };
				LOG_RES.logger().debug("0205.0429", params);
			}
		}
	}

	private void updateCommunityName(CommunityObserverProps inNewProps, CommunityObserverProps inOrigProps) {
		assert target != null;
		if (updatedValue(inNewProps.communityName, inOrigProps.communityName)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = { "community name", inNewProps.communityName };
				LOG_RES.logger().debug("0205.0429", params);
			}
		}
	}

	boolean paramValuesFound() {
		return paramValuesFound(newLocalProps);
	}

	private boolean paramValuesFound(CommunityObserverProps inProps) {
		// Comparing by reference with the null default just tests whether the key was present. An
		// empty string still counts as found, while a non-numeric port, stored as -1, does not.
		boolean hostFound = inProps.hostName != DEFAULT_STRING_PROP_VALUE;
		boolean portFound = inProps.port != DEFAULT_INT_PROP_VALUE;
		boolean protocolFound = inProps.protocol != DEFAULT_STRING_PROP_VALUE;
		boolean communityFound = inProps.communityName != DEFAULT_STRING_PROP_VALUE;

		// True if at least one of the four keys was supplied.
		return (hostFound || portFound || protocolFound || communityFound);
	}

	public boolean paramValuesChanged() {
		boolean rc = false;

		// Without a target the answer is false, and originalProps stays null.
		if (null != target) {
			if (null == originalProps) {
				originalProps = extractOriginalProps();
			}

			rc = paramValuesChanged(newLocalProps, originalProps);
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
		return (inStr != null) && (inStr.length() > 0);
	}

	/**
	 * Compares the incoming new string value with the original one and reports
	 * whether it differs; an empty new value counts as a change only if the
	 * original one was set.
	 */
	private boolean updatedValue(String inNewValue, String inOldValue) {
		boolean rc = false;

		if (neitherNullNorEmpty(inNewValue)) {
			// Worked cases: new "udp" against old "tcp" gives true; new "" against old "tcp" gives
			// true, since a set value was cleared; new null against old null, or "" against "",
			// gives false.
			rc = !inNewValue.equals(inOldValue);
		} else {
			rc = neitherNullNorEmpty(inOldValue);
		}

		return rc;
	}

	private boolean updatedValue(int inNewValue, int inOldValue) {
		// Mirrors updatePort: a negative new value counts as unset, so new -1 against old 162
		// yields false.
		return (inNewValue >= 0) && (inNewValue != inOldValue);
	}

	protected final SnmpEventTrapDestination getSender() {
		// Cached after the first lookup that returns a SnmpEventTrapDestination; if the bean is
		// missing or of another type, null is returned and the lookup repeats on the next call.
		if (null == sender) {
			BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
			Object bean = beanHelper.getBean("Snmp3rdPartySender");
			if (bean instanceof SnmpEventTrapDestination) {
				sender = (SnmpEventTrapDestination) bean;
				if (LOG_RES.logger().isDebugEnabled()) {

				}
			}
		}

		return sender;
	}

	protected SnmpCommunityTarget getTarget() {
		// Same lazy, cached lookup as getSender, here for the "communityTarget" bean typed as
		// SnmpCommunityTarget.
		if (null == target) {
			BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
			Object bean = beanHelper.getBean("communityTarget");
			if (bean instanceof SnmpCommunityTarget) {
				target = (SnmpCommunityTarget) bean;
				if (LOG_RES.logger().isDebugEnabled()) {

				}
			}
		}

		return target;
	}

	/**
	 * Markers for values that were not supplied: extracted fields start at these, and
	 * paramValuesFound tests against them.
	 */
	private static final String DEFAULT_STRING_PROP_VALUE = null;
	private static final int DEFAULT_INT_PROP_VALUE = -1;

	/**
	 * Nested class to shunt property-specific values around easily
	 * 
	 */
	class CommunityObserverProps {
		String hostName = DEFAULT_STRING_PROP_VALUE;
		String protocol = DEFAULT_STRING_PROP_VALUE;
		String communityName = DEFAULT_STRING_PROP_VALUE;
		int port = DEFAULT_INT_PROP_VALUE;

		/**
		 * Builds a multi-line text with one labelled line per field, separated by the platform
		 * line separator.
		 */
		String dump(String inLabel) {
			StringBuilder buff = new StringBuilder();
			buff.append(inLabel).append(NL);
			buff.append("..host: ").append(normalize(hostName)).append(NL);
			buff.append("..port: ").append(normalize(port)).append(NL);
			buff.append("..protocol: ").append(normalize(protocol)).append(NL);
			buff.append("..community: ").append(communityName).append(NL);
			return buff.toString();
		}

		String normalize(String inStr) {
			return (null == inStr) ? "not set" : inStr;
		}

		String normalize(int inVal) {
			// Negative ports print as "not set", matching the -1 unset marker.
			return (inVal < 0) ? "not set" : String.valueOf(inVal);
		}
	};

}
