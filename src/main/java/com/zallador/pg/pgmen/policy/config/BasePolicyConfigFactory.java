/*
 * Builds policy info objects from XML policy elements parsed with Apache Axiom.
 * createMonitorPolicy and createSlaPolicy read the name attribute and derive a unique policy name.
 * They then pick the older layout when a rules child sits directly under the element, and the
 * newer layout otherwise, in which rules, scope and alert settings live inside an evaluation child
 * and destinations inside a reporting child. Each path fills the info object through shared
 * extract and populate helpers and pairs it with a Schedule built from the alert interval. Log
 * policies follow a similar split on a frequency attribute, and missing required parts are logged
 * and raised as policy creation exceptions through IExceptionProvider.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.exceptions.IPgMenException;
import com.zallador.pg.exceptions.IPgMenPolicyCreationException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.LogPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * Instances hold only the service identity, and all parsing state lives in local variables, so one
 * factory can build several policies; only the name counter is shared across instances.
 */
public class BasePolicyConfigFactory {

	/**
	 * Static, so successive policy names stay distinct across every instance of this class;
	 * getAndIncrement wraps to a negative value after Integer.MAX_VALUE.
	 */
	protected static final AtomicInteger _policyCounter = new AtomicInteger();
	/**
	 * Resolved once at class initialization from the ConfigProvider singleton, so that provider
	 * must be usable before this class is first touched; it supplies the logger, the message
	 * bundle name and the class loader.
	 */
	protected static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance().getLoggingProvider()
			.getLoggingResources(BasePolicyConfigFactory.class,
					ILoggerProvider.LoggingFacility.MEN);
	/**
	 * An instance field despite its constant-style name; it is passed to every exception built in
	 * this class.
	 */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	/**
	 * Child element names are looked up in the parent element's namespace, while attribute names
	 * are built as unqualified QNames.
	 */
	protected static final String EVALUATION_ELEMENT = "evaluation";
	protected static final String REPORTING_ELEMENT = "reporting";
	protected static final String DESTINATIONS_ELEMENT = "destinations";
	protected static final String ALERT_ELEMENT = "alert";
	protected static final String ENFORCEMENT_ELEMENT = "enforcement";
	protected static final String REJECTION_ELEMENT = "rejection";
	protected static final String USE_POOL_ATTR = "usePool";
	protected static final String REJECTION_CODE_ATTR = "code";
	protected static final String SCOPE_ATTR = "scope";

	public static final String RULES_ELEMENT = "rules";

	public static final String OPERATOR_ELEMENT = "operator";

	public static final String READING_ELEMENT = "reading";

	public static final String VALUE_ELEMENT = "value";

	public static final String CONSUMERS_ELEMENT = "consumers";

	/**
	 * Attributes on each destination child; their values are upper-cased and mapped to
	 * PayloadType.
	 */
	public static final String INCLUDE_REQUEST_ATTR = "includeRequest";

	public static final String INCLUDE_RESPONSE_ATTR = "includeResponse";

	/**
	 * Read both on log policy elements and on alert elements, and upper-cased before the enum
	 * lookup.
	 */
	public static final String FREQUENCY_ATTR = "frequency";

	public static final String INTERVAL_ATTR = "interval";

	protected static final String NAME_ATTR = "name";

	public static final String STR_ALERT_MSG = "alertMessage";

	// email address
	public static final String EMAIL_ADDRS_ELEMENT = "emailAddresses";

	public static final String EMAIL_ADDR_ELEMENT = "emailAddress";

	// The internal service Name
	protected String _serviceName = null;

	// The service identifier
	protected String _serviceId = null;

	// The "user-friendly" service Name
	protected String _serviceDisplayName = null;

	/**
	 * Leaves _serviceId null.
	 */
	public BasePolicyConfigFactory(String serviceName) {
		_serviceName = serviceName;
	}

	public BasePolicyConfigFactory(String serviceName, String serviceId) {
		_serviceName = serviceName;
		_serviceId = serviceId;
	}

	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	/**
	 * Walks every child of the destinations element, and returns an empty list when there is no
	 * destinations element. Each child's local name names a DestinationConfigType: elasticsearch
	 * becomes an ESConfig, gateway a GatewayConfig, and any other known type goes to the subclass
	 * hook. An unknown name makes valueOf throw IllegalArgumentException, which aborts the whole
	 * list.
	 */
	protected List<DestinationConfig> createDestinationConfigs(OMElement elem) {
		List<DestinationConfig> destConfigs = new ArrayList<DestinationConfig>();

		QName destQ = new QName(elem.getNamespace().getNamespaceURI(),
				DESTINATIONS_ELEMENT);
		OMElement destsElem = elem.getFirstChildWithName(destQ);
		if (destsElem != null) {
			Iterator<OMElement> itDests = destsElem.getChildElements();
			OMElement elemDest = null;
			String inRequestStr;
			String inResponseStr;
			while (itDests.hasNext()) {
				elemDest = itDests.next();
				String destName = elemDest.getLocalName();
				// Upper-cased so the element name's case does not matter; for example, <Gateway>
				// and <gateway> both map to GATEWAY.
				DestinationConfigType destOption = DestinationConfigType
						.valueOf(destName.toUpperCase());
				// get in/out flags
				inRequestStr = elemDest.getAttributeValue(new QName(
						INCLUDE_REQUEST_ATTR));
				// Stays null when the attribute is absent, and that null is passed on to the
				// config setter as is.
				PayloadType includeRequestOpt = null;
				if (inRequestStr != null) {
					includeRequestOpt = PayloadType.valueOf(inRequestStr
							.toUpperCase());
				}

				inResponseStr = elemDest.getAttributeValue(new QName(
						INCLUDE_RESPONSE_ATTR));
				PayloadType includeResponseOpt = null;
				if (inResponseStr != null) {
					includeResponseOpt = PayloadType.valueOf(inResponseStr
							.toUpperCase());
				}

				if (destOption == DestinationConfigType.ELASTICSEARCH) {
					ESConfig esConfig = createElasticsearchConfig(
							includeRequestOpt, includeResponseOpt);
					destConfigs.add(esConfig);
				} else if (destOption == DestinationConfigType.GATEWAY) {

					GatewayConfig config = createESConfig(includeRequestOpt,
							includeResponseOpt);
					destConfigs.add(config);
				} else {
					// Passes the list itself so the hook can append to it; the base hook adds
					// nothing, so such destinations are dropped and can leave the list empty.
					createOtherDestinationConfigs(destOption, destConfigs,
							elem, elemDest, includeRequestOpt,
							includeResponseOpt);
				}
			}
		}

		return destConfigs;
	}

	/**
	 * Hook for subclasses to add configs for further destination types.
	 */
	protected void createOtherDestinationConfigs(
			DestinationConfigType destOption,
			List<DestinationConfig> destConfigs, OMElement elem,
			OMElement elemDest, PayloadType includeRequestOpt,
			PayloadType includeResponseOpt) {
		// no-op
	}

	protected ESConfig createElasticsearchConfig(PayloadType inRequestOpt,
			PayloadType inResponseOpt) {
		ESConfig returnCfg = new ESConfig();
		returnCfg.setIncludeRequestPayload(inRequestOpt);
		returnCfg.setIncludeResponsePayload(inResponseOpt);
		return returnCfg;
	}

	/**
	 * Builds a GatewayConfig, not an ESConfig; both builders copy only the two payload options.
	 */
	protected GatewayConfig createESConfig(PayloadType inRequestOpt,
			PayloadType inResponseOpt) {
		GatewayConfig returnCfg = new GatewayConfig();
		returnCfg.setIncludeRequestPayload(inRequestOpt);
		returnCfg.setIncludeResponsePayload(inResponseOpt);
		return returnCfg;
	}

	/**
	 * Returns null when there is no evaluation child; each caller turns that into a creation
	 * exception.
	 */
	protected OMElement extractEvaluationElem(OMElement inElem) {
		QName evalQ = new QName(inElem.getNamespace().getNamespaceURI(),
				EVALUATION_ELEMENT);
		return inElem.getFirstChildWithName(evalQ);
	}

	/**
	 * Defaults to true when the usePool attribute is missing or empty. Otherwise only a
	 * case-insensitive "true" yields true, so "yes" or "1" mean false.
	 */
	protected boolean extractPoolFlag(OMElement inElem) {
		String flagString = inElem.getAttributeValue(new QName(USE_POOL_ATTR));
		return (CollectionUtils.neitherNullNorEmpty(flagString)) ? Boolean
				.parseBoolean(flagString) : true;
	}

	/**
	 * Returns null, with a debug log, when the frequency attribute is absent. A present value is
	 * upper-cased, so "always" maps to ALWAYS, and an unknown value throws
	 * IllegalArgumentException.
	 */
	protected LogFrequencyType extractFrequency(OMElement inElem,
			String inPolicyName) {
		String frequency = inElem
				.getAttributeValue(new QName(FREQUENCY_ATTR));
		LogFrequencyType returnType = null;
		if (frequency == null) {
			if (LOG_RES.logger().isDebugEnabled()) {
				LOG_RES.logger().debug(
						"0200.0035",
						new Object[] { inPolicyName,
								logElementToString(inElem) });
			}
		} else {
			returnType = LogFrequencyType.valueOf(frequency.toUpperCase());
		}
		return returnType;
	}

	/**
	 * Requires a reporting child: its usePool flag sets asynchronous reporting, and its
	 * destinations child supplies the destination configs.
	 */
	protected void extractReportingDetails(OMElement inElem,
			String inPolicyName, IPolicyInfo inPolicyInfo) {
		OMElement reportElem = extractReportingElem(inElem);
		if (reportElem == null) {
			Object[] params = new Object[] { inPolicyName,
					logElementToString(inElem) };
			LOG_RES.logger().error("0200.0050", params);
			throw IExceptionProvider
					.inst()
					.getException(
							IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
							getBundleName(),
							"0200.0050",
							params, CLASS_LOADER);
		}

		// Set before destinations are parsed, so a later destination error still leaves this flag
		// applied to the info object.
		inPolicyInfo.setReportingAsynchronous(extractPoolFlag(reportElem));

		populateDestinationInfo(reportElem, inPolicyName, inPolicyInfo);

	}

	/**
	 * Fails with a creation exception when no destination config results, whether the destinations
	 * element is missing, empty, or holds only types the hook ignores. Otherwise each config is
	 * handed to the info object in document order.
	 */
	protected void populateDestinationInfo(OMElement inElem,
			String inPolicyName, IPolicyInfo inPolicyInfo) {
		List<DestinationConfig> destConfigs = createDestinationConfigs(inElem);
		if (destConfigs.isEmpty()) {
			Object[] params = new Object[] { inPolicyName,
					logElementToString(inElem) };
			LOG_RES.logger().error("0200.0028", params);
			throw IExceptionProvider
					.inst()
					.getException(
							IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
							getBundleName(),
							"0200.0028",
							params, CLASS_LOADER);
		}
		for (DestinationConfig dc : destConfigs) {
			inPolicyInfo.setDestinationConfig(dc);
		}
	}

	protected OMElement extractReportingElem(OMElement inElem) {
		QName reportQ = new QName(inElem.getNamespace().getNamespaceURI(),
				REPORTING_ELEMENT);
		return inElem.getFirstChildWithName(reportQ);
	}

	/**
	 * The old log-policy layout is recognized by a frequency attribute on the policy element
	 * itself; when the attribute is absent, extractFrequency also writes a debug log.
	 */
	protected boolean isOldLogPolicySchema(OMElement inElem, String inPolicyName) {
		return (extractFrequency(inElem, inPolicyName) != null);
	}

	/**
	 * The null branch only matters when this is called without the isOldLogPolicySchema check, and
	 * then defaults the frequency to ALWAYS. Destinations are read from the policy element
	 * directly, with no reporting wrapper.
	 */
	protected void populatePolicyFromOldSchema(OMElement inElem,
			String inPolicyName, LogPolicyInfo inPolicyInfo) {
		LogFrequencyType freqType = extractFrequency(inElem, inPolicyName);
		if (freqType == null) {
			inPolicyInfo.setFrequency(LogFrequencyType.ALWAYS);
		} else {
			inPolicyInfo.setFrequency(freqType);
		}

		populateDestinationInfo(inElem, inPolicyName, inPolicyInfo);
	}

	/**
	 * Evaluation is processed before reporting, so a policy missing both reports the missing
	 * evaluation element.
	 */
	protected void populatePolicyFromNewSchema(OMElement inElem,
			String inPolicyName, LogPolicyInfo inPolicyInfo) {
		extractEvaluationDetails(inElem, inPolicyName, inPolicyInfo);

		extractReportingDetails(inElem, inPolicyName, inPolicyInfo);
	}

	/**
	 * Unlike the monitor and SLA overloads, this reads no rules or alert. A frequency on the
	 * evaluation element overrides the info's frequency only when it is present.
	 */
	protected void extractEvaluationDetails(OMElement inElem,
			String inPolicyName, LogPolicyInfo inPolicyInfo) {
		OMElement evalElem = extractEvaluationElem(inElem);
		if (evalElem == null) {
			Object[] params = new Object[] { inPolicyName,
					logElementToString(inElem) };
			LOG_RES.logger().error("0200.0048", params);
			throw IExceptionProvider
					.inst()
					.getException(
							IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
							getBundleName(),
							"0200.0048",
							params, CLASS_LOADER);
		}
		inPolicyInfo.setEvaluationAsynchronous(extractPoolFlag(evalElem));

		LogFrequencyType freqType = extractFrequency(evalElem, inPolicyName);
		if (freqType != null) {
			inPolicyInfo.setFrequency(freqType);
		}
	}

	/**
	 * Any failure other than an IPgMenPolicyCreationException, such as an unknown enum name or a
	 * non-numeric interval, is logged and wrapped in a creation exception. That exception carries
	 * the policy name (null if the failure came before naming) and the original cause.
	 */
	public ScheduledPolicyInfo createMonitorPolicy(OMElement monElem) {
		if (LOG_RES.logger().isDebugEnabled()) {
			LOG_RES.logger().debug("0200.0030",
					new Object[] { logElementToString(monElem) });
		}
		ScheduledPolicyInfo returnInfo = null;
		String policyName = null;
		String reportName = null;
		try {
			// A null element leaves reportName null, so it falls into the missing-name error below
			// rather than throwing a NullPointerException here.
			if (monElem != null) {
				reportName = monElem.getAttributeValue(new QName(
						NAME_ATTR));
			}

			if (reportName == null || reportName.length() == 0) {
				Object[] params = new Object[] { _serviceName,
						logElementToString(monElem) };
				LOG_RES.logger().error("0200.0031", params);
				throw IExceptionProvider
						.inst()
						.getException(
								IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
								getBundleName(),
								"0200.0031",
								params, CLASS_LOADER);
			}
			// With the shared counter at 0, report name "cpu" becomes "cpu-0", and the next call
			// gives "cpu-1".
			policyName = createPolicyName(reportName);

			MonitorPolicyInfo policyInfo = new MonitorPolicyInfo(policyName,
					PolicyType.MonitorAlert);
			policyInfo.setReportName(reportName);

			// if policy is using old schema provide backward compatibility
			if (isOldMonitorPolicySchema(monElem)) {
				returnInfo = policyFromOldSchema(monElem, policyName, policyInfo);
			} else {
				returnInfo = policyFromNewSchema(monElem, policyName, policyInfo);
			}
			return returnInfo;
		} catch (Throwable t) {
			// Creation exceptions raised above were already logged, so they pass through
			// unwrapped.
			if (t instanceof IPgMenPolicyCreationException)
				throw t;
			final Object[] params = new Object[] { policyName, t.getMessage(),
					logElementToString(monElem) };
			LOG_RES.logger().error("0200.0027", params, t);
			throw IExceptionProvider
					.inst()
					.getException(
							IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
							getBundleName(),
							"0200.0027",
							params, t, CLASS_LOADER);
		}
	}

	/**
	 * The old monitor layout is detected by a rules child directly under the policy element; in
	 * the new layout, rules sit inside evaluation.
	 */
	protected boolean isOldMonitorPolicySchema(OMElement inElem) {
		return (extractRulesElem(inElem) != null);
	}

	protected OMElement extractRulesElem(OMElement inElem) {
		QName evalQ = new QName(inElem.getNamespace().getNamespaceURI(),
				RULES_ELEMENT);
		return inElem.getFirstChildWithName(evalQ);
	}

	/**
	 * A missing rules child passes null to createRules, which yields an empty rule set rather than
	 * an error.
	 */
	protected void populateRulesInfo(OMElement inElem, String inPolicyName,
			ConditionalPolicyInfo inPolicyInfo) {
		QName rulesQ = new QName(inElem.getNamespace().getNamespaceURI(),
				RULES_ELEMENT);
		OMElement rulesElem = inElem.getFirstChildWithName(rulesQ);

		PolicyRulesConfig rulesCfg = createRules(inPolicyName, rulesElem);
		inPolicyInfo.setRules(rulesCfg);
	}

	/**
	 * Builds the alert config and derives the evaluation schedule from it: an interval attribute
	 * of 15 gives a Schedule firing every 15 minutes with no initial delay. With no alert child,
	 * the schedule uses whatever interval a new AlertConfig holds.
	 */
	protected Schedule populateAlertInfo(OMElement inElem, String inPolicyName,
			AlertedPolicyInfo inPolicyInfo) {
		QName alertQ = new QName(inElem.getNamespace().getNamespaceURI(),
				ALERT_ELEMENT);
		OMElement alertElem = inElem.getFirstChildWithName(alertQ);

		AlertConfig alertCfg = createAlertConfig(inPolicyName, alertElem);
		inPolicyInfo.setAlertConfig(alertCfg);

		Schedule returnSched = new Schedule();
		returnSched.setFrequency(alertCfg.getInterval());
		returnSched.setUnit(TimeUnit.Minutes);
		returnSched.setInitialDelay(0);

		return returnSched;
	}

	/**
	 * Processes evaluation first (scope, rules, alert and schedule), then the optional enforcement
	 * element, then the required reporting element.
	 */
	protected ScheduledPolicyInfo policyFromNewSchema(OMElement inElem,
			String inPolicyName, MonitorPolicyInfo inPolicyInfo) {
		Schedule sched = extractEvaluationDetails(inElem, inPolicyName,
				inPolicyInfo);

		extractEnforcementDetails(inElem, inPolicyInfo);

		extractReportingDetails(inElem, inPolicyName, inPolicyInfo);

		return new ScheduledPolicyInfo(inPolicyInfo, sched);
	}

	/**
	 * Enforcement is optional: with no enforcement or rejection element, or no code attribute, the
	 * rejection code is left as it was.
	 */
	protected void extractEnforcementDetails(OMElement inElem,
			ConditionalPolicyInfo inPolicyInfo) {
		OMElement enforcementElem = extractEnforcementElem(inElem);
		if (enforcementElem != null) {
			String errorCode = extractRejectionCode(enforcementElem);
			if (errorCode != null) {
				inPolicyInfo.setRejectionCode(errorCode);
			}
		}
	}

	protected OMElement extractEnforcementElem(OMElement inElem) {
		QName collectionQ = new QName(inElem.getNamespace()
				.getNamespaceURI(), ENFORCEMENT_ELEMENT);
		return inElem.getFirstChildWithName(collectionQ);
	}

	/**
	 * Returns the raw code attribute, or null when the rejection child or the attribute is
	 * missing.
	 */
	protected String extractRejectionCode(OMElement inElem) {
		OMElement RejectionElem = extractRejectionElem(inElem);
		String returnCode = null;
		if (RejectionElem != null) {
			returnCode = RejectionElem
					.getAttributeValue(new QName(REJECTION_CODE_ATTR));
		}
		return returnCode;
	}

	protected OMElement extractRejectionElem(OMElement inElem) {
		QName collectionQ = new QName(inElem.getNamespace()
				.getNamespaceURI(), REJECTION_ELEMENT);
		return inElem.getFirstChildWithName(collectionQ);
	}

	/**
	 * Evaluation is required here. The pool flag and scope come from its attributes, rules and
	 * alert come from its children, and the returned Schedule comes from the alert interval.
	 */
	protected Schedule extractEvaluationDetails(OMElement inElem,
			String inPolicyName, MonitorPolicyInfo inPolicyInfo) {
		OMElement evalElem = extractEvaluationElem(inElem);
		if (evalElem == null) {
			Object[] params = new Object[] { inPolicyName,
					logElementToString(inElem) };
			LOG_RES.logger().error("0200.0048", params);
			throw IExceptionProvider
					.inst()
					.getException(
							IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
							getBundleName(),
							"0200.0048",
							params, CLASS_LOADER);
		}

		populateEvaluationAttrs(evalElem, inPolicyInfo);

		populateRulesInfo(evalElem, inPolicyName, inPolicyInfo);

		return populateAlertInfo(evalElem, inPolicyName, inPolicyInfo);
	}

	protected void populateEvaluationAttrs(OMElement inElem,
			MonitorPolicyInfo inPolicyInfo) {
		inPolicyInfo.setEvaluationAsynchronous(extractPoolFlag(inElem));

		inPolicyInfo.setScope(extractScope(inElem));
	}

	/**
	 * Unlike the other enum lookups, this does not upper-case, so the attribute must match a
	 * PolicyScope constant exactly. Missing or empty means Service, and an unmatched value throws
	 * IllegalArgumentException.
	 */
	protected PolicyScope extractScope(OMElement inElem) {
		String scope = inElem.getAttributeValue(new QName(SCOPE_ATTR));
		return (CollectionUtils.neitherNullNorEmpty(scope)) ? PolicyScope.valueOf(scope)
				: PolicyScope.Service;
	}

	/**
	 * Same flow as createMonitorPolicy but with an SlaPolicyInfo, whose overloads additionally
	 * require consumers.
	 */
	public ScheduledPolicyInfo createSlaPolicy(OMElement slaElem) {
		if (LOG_RES.logger().isDebugEnabled()) {
			LOG_RES.logger().debug("0200.0030",
					new Object[] { logElementToString(slaElem) });
		}
		ScheduledPolicyInfo returnInfo = null;
		String policyName = null;
		String reportName = null;
		try {
			reportName = slaElem.getAttributeValue(new QName(NAME_ATTR));
			if (reportName == null || reportName.length() == 0) {
				Object[] params = new Object[] { _serviceName,
						logElementToString(slaElem) };
				LOG_RES.logger().error("0200.0031", params);
				throw IExceptionProvider.inst().getException(
						IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
						getBundleName(), "0200.0031",
						params, CLASS_LOADER);
			}
			policyName = createPolicyName(reportName);

			SlaPolicyInfo policyInfo = new SlaPolicyInfo(policyName,
					PolicyType.SlaAlert);
			policyInfo.setReportName(reportName);

			// if policy is using old schema provide backward compatibility
			if (isOldSlaPolicySchema(slaElem)) {
				returnInfo = policyFromOldSchema(slaElem, policyName, policyInfo);
			} else {
				returnInfo = policyFromNewSchema(slaElem, policyName, policyInfo);
			}
			return returnInfo;
		} catch (Throwable t) {
			if (t instanceof IPgMenPolicyCreationException)
				throw t;

			LOG_RES.logger().error(
					"0200.0027",
					new Object[] { policyName, t.getMessage(),
							logElementToString(slaElem) }, t);
			throw IExceptionProvider.inst().getException(
					IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
					getBundleName(), "0200.0027",
					new Object[] { policyName, t.getMessage(),
							logElementToString(slaElem) }, t, CLASS_LOADER);
		}
	}

	/**
	 * Same test as for monitor policies: a rules child directly under the policy element.
	 */
	protected boolean isOldSlaPolicySchema(OMElement inElem) {
		return (extractRulesElem(inElem) != null);
	}

	/**
	 * In the old SLA layout everything sits directly under the policy element. Destinations and
	 * consumers are both required, with destinations checked first, while the alert child is
	 * optional.
	 */
	protected ScheduledPolicyInfo policyFromOldSchema(OMElement inElem,
			String inPolicyName, SlaPolicyInfo inPolicyInfo) {
		populateDestinationInfo(inElem, inPolicyName, inPolicyInfo);

		populateRulesInfo(inElem, inPolicyName, inPolicyInfo);

		extractEnforcementDetails(inElem, inPolicyInfo);

		Schedule sched = populateAlertInfo(inElem, inPolicyName, inPolicyInfo);

		populateConsumersInfo(inElem, inPolicyName, inPolicyInfo);

		return new ScheduledPolicyInfo(inPolicyInfo, sched);
	}

	protected ScheduledPolicyInfo policyFromOldSchema(OMElement inElem,
			String inPolicyName, MonitorPolicyInfo inPolicyInfo) {
		populateDestinationInfo(inElem, inPolicyName, inPolicyInfo);

		populateRulesInfo(inElem, inPolicyName, inPolicyInfo);

		extractEnforcementDetails(inElem, inPolicyInfo);

		Schedule sched = populateAlertInfo(inElem, inPolicyName,
				inPolicyInfo);

		return new ScheduledPolicyInfo(inPolicyInfo, sched);
	}

	/**
	 * Consumers are checked first, so a new-layout SLA policy lacking both consumers and
	 * evaluation reports the missing consumers.
	 */
	protected ScheduledPolicyInfo policyFromNewSchema(OMElement inElem,
			String inPolicyName, SlaPolicyInfo inPolicyInfo) {
		populateConsumersInfo(inElem, inPolicyName, inPolicyInfo);

		Schedule sched = extractEvaluationDetails(inElem, inPolicyName,
				inPolicyInfo);

		extractEnforcementDetails(inElem, inPolicyInfo);

		extractReportingDetails(inElem, inPolicyName, inPolicyInfo);

		return new ScheduledPolicyInfo(inPolicyInfo, sched);
	}

	/**
	 * Same steps as the MonitorPolicyInfo overload, typed for SlaPolicyInfo.
	 */
	protected Schedule extractEvaluationDetails(OMElement inElem,
			String inPolicyName, SlaPolicyInfo inPolicyInfo) {
		OMElement evalElem = extractEvaluationElem(inElem);
		if (evalElem == null) {
			Object[] params = new Object[] { inPolicyName,
					logElementToString(inElem) };
			LOG_RES.logger().error("0200.0048", params);
			throw IExceptionProvider.inst().getException(
					IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
					getBundleName(), "0200.0048",
					params, CLASS_LOADER);
		}

		populateEvaluationAttrs(evalElem, inPolicyInfo);

		populateRulesInfo(evalElem, inPolicyName, inPolicyInfo);

		return populateAlertInfo(evalElem, inPolicyName, inPolicyInfo);

	}

	protected void populateEvaluationAttrs(OMElement inElem,
			SlaPolicyInfo inPolicyInfo) {
		inPolicyInfo.setEvaluationAsynchronous(extractPoolFlag(inElem));
		inPolicyInfo.setScope(extractScope(inElem));

	}

	/**
	 * The consumers element may be missing, but the resulting empty list is then an error, as is
	 * an element whose children hold only blank text.
	 */
	protected void populateConsumersInfo(OMElement inElem,
			String inPolicyName, SlaPolicyInfo inPolicyInfo) {
		QName consumersQ = new QName(inElem.getNamespace()
				.getNamespaceURI(), CONSUMERS_ELEMENT);
		OMElement consumersElem = inElem.getFirstChildWithName(consumersQ);

		List<String> consumerNames = createConsumerList(consumersElem);
		if (consumerNames.isEmpty()) {
			Object[] params = new Object[] { inPolicyName,
					logElementToString(inElem) };
			LOG_RES.logger().error("0200.0032", params);
			throw IExceptionProvider.inst().getException(
					IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
					getBundleName(), "0200.0032",
					params, CLASS_LOADER);
		}
		inPolicyInfo.setConsumers(consumerNames);
	}

	/**
	 * Appends the shared counter so that repeated report names still yield distinct policy names.
	 */
	protected String createPolicyName(String reportName) {
		return reportName + "-" + _policyCounter.getAndIncrement();
	}

	/**
	 * The alert message is optional and only warned about when missing or empty. Frequency is
	 * required and throws a creation exception when absent. Interval goes through
	 * Integer.parseInt, so a missing or non-numeric interval throws NumberFormatException for the
	 * caller's catch to wrap.
	 */
	protected AlertConfig createAlertConfig(String policyName, OMElement alertElem) {
		AlertConfig alertCfg = new AlertConfig();
		if (alertElem != null) {
			String msg = alertElem.getAttributeValue(new QName(STR_ALERT_MSG));
			if (msg == null || msg.length() == 0) {
				LOG_RES.logger().warn(
						"0200.0033",
						new Object[] { policyName, logElementToString(alertElem) });
			}
			// Stored even when null or empty.
			alertCfg.setAlertMessage(msg);

			String freq = alertElem
					.getAttributeValue(new QName(FREQUENCY_ATTR));
			if (freq == null) {
				LOG_RES.logger().warn(
						"0200.0034",
						new Object[] { policyName, logElementToString(alertElem) });
				throw IExceptionProvider.inst().getException(
						IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION,
						getBundleName(), "0200.0034",
						new Object[] { policyName, logElementToString(alertElem) },
						CLASS_LOADER);
			}
			alertCfg.setFrequency(AlertFrequencyType.valueOf(freq.toUpperCase()));

			String intervalStr = alertElem.getAttributeValue(new QName(INTERVAL_ATTR));
			int interval = Integer.parseInt(intervalStr);
			alertCfg.setInterval(interval);

		}

		return alertCfg;
	}

	protected List<String> createConsumerList(OMElement consumersElem) {
		List<String> consumers = new ArrayList<String>();

		if (consumersElem != null) {
			Iterator<OMElement> itConsumers = consumersElem.getChildElements();
			OMElement elemConsumer = null;
			String name;
			while (itConsumers.hasNext()) {
				elemConsumer = itConsumers.next();
				// Each child's non-empty trimmed text becomes one consumer name; the child element
				// names are not checked.
				name = elemConsumer.getText().trim();
				if (name.length() > 0) {
					consumers.add(name);
				}
			}
		}

		return consumers;
	}

	/**
	 * Each rule child needs reading, operator and value attributes, with reading and operator
	 * upper-cased to enum constants. The rule child element names are not checked.
	 */
	protected PolicyRulesConfig createRules(String policyName, OMElement rulesElem) {
		try {
			PolicyRulesConfig rulesConfig = new PolicyRulesConfig();
			if (rulesElem != null) {
				Iterator<OMElement> itRules = rulesElem.getChildElements();
				OMElement elemRule = null;
				while (itRules.hasNext()) {
					elemRule = itRules.next();
					String reading = elemRule.getAttributeValue(new QName(READING_ELEMENT));
					String op = elemRule.getAttributeValue(new QName(OPERATOR_ELEMENT));
					String exprValue = elemRule.getAttributeValue(new QName(VALUE_ELEMENT));
					PolicyRuleConfig ruleCfg = new PolicyRuleConfig();
					// Operator is resolved before reading. A missing attribute throws
					// NullPointerException and an unknown one IllegalArgumentException, and both
					// are wrapped below as an expression exception.
					ruleCfg.setOperator(OperatorType.valueOf(op.toUpperCase()));
					ruleCfg.setReading(ReadingType.valueOf(reading.toUpperCase()));

					// Null and empty values both count as size 0.
					int sz = (exprValue == null) ? 0 : exprValue.length();

					if (sz == 0) {
						// The message concatenates the three raw strings without separators, so a
						// missing value shows as a trailing "null".
						throw new IllegalStateException(reading + op + exprValue);
					}

					ruleCfg.setValue(exprValue);

					rulesConfig.addRule(ruleCfg);
				}
			}
			return rulesConfig;
		} catch (Throwable t) {
			// Exceptions implementing IPgMenException pass through. Everything else, including the
			// IllegalStateException above, becomes a POLICY_EXPRESSION_EXCEPTION rather than a
			// creation exception.
			if (t instanceof IPgMenException)
				throw t;
			
			LOG_RES.logger().error(
					"0200.0036",
					new Object[] { t.getMessage(), policyName,
							logElementToString(rulesElem) }, t);
			throw IExceptionProvider
					.inst()
					.getException(
							IExceptionProvider.ExceptionType.POLICY_EXPRESSION_EXCEPTION,
							getBundleName(),
							"0200.0036",
							new Object[] { t.getMessage(), policyName,
									logElementToString(rulesElem) }, t, CLASS_LOADER);
		}
	}

	/**
	 * Formats elements for log and exception parameters; null yields an empty string, so callers
	 * can pass elements that were not found.
	 */
	protected static String logElementToString(OMElement om) {
		if (om == null) {
			return "";
		}

		String eol = System.getProperty("line.separator");

		StringBuilder strOM = new StringBuilder(om.toString());

		int start = 0;
		int pos = 0;
		String om_eol = "\n";
		// Replaces "\n" in the element's serialized text with the platform line separator. After
		// each replacement the search resumes two characters past the match, which is just past
		// the inserted text when the separator is \r\n.
		while (pos >= 0) {
			pos = strOM.indexOf(om_eol, start);
			if (pos >= 0) {
				strOM.replace(pos, pos + 1, eol);
				start = pos + 2;
			}
		}

		return strOM.toString();
	}

	public void setServiceDisplayName(String _serviceDisplayName) {
		this._serviceDisplayName = _serviceDisplayName;
	}

	/**
	 * Falls back to the internal service name until a display name is set; setting null restores
	 * the fallback.
	 */
	public String getServiceDisplayName() {
		if (_serviceDisplayName == null)
			return _serviceName;

		return _serviceDisplayName;
	}

}
