/*
 * Builds a monitoring event either from an accumulated collection or from a single service
 * invocation, then enriches it from a policy through addPolicyAttributes. The accumulator
 * constructor takes its timestamp from the collection interval's stop time, while the invocation
 * constructor uses the request time and records at most one consumer name. Consumer names are kept
 * as a list: setConsumerName replaces the whole list and getConsumerName joins it with commas.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Extending only to implement a bit more functionality on monitoring attributes.
 */
public class MonitorEvent extends DCEvent {

    private final static long serialVersionUID = 1;
	protected Accumulator _acc = null;
	protected AlertType _alertType = null;
	protected String _alertSource = null;
	protected String _monitoredAttribute = null;

	/** List stores the consumer names related to this event. **/
	protected List<String> _consumerNames = null;


	public MonitorEvent(Accumulator acc) {
		super(acc);
		// The timestamp defaults to the current time and is replaced only when the interval stop
		// is positive, so a stop of 0 keeps the creation time.
		_timestamp = Calendar.getInstance();
		if (acc.getTimeInterval().getStop() > 0) {
			_timestamp.setTimeInMillis(acc.getTimeInterval().getStop());
		}
		_consumerNames = acc.getConsumerNames();
	}

	public MonitorEvent(Accumulator acc, ServiceInvokeEvent sie) {
		super(sie);
		_timestamp = Calendar.getInstance();
		if (sie.getRequestInMillis() > 0) {
			_timestamp.setTimeInMillis(sie.getRequestInMillis());
		}
		// The target endpoint comes from the accumulator, while the remaining base attributes are
		// taken from the invocation by the superclass constructor.
		_targetEPR = acc.getTargetEPR();
		if (sie != null && CollectionUtils.neitherNullNorEmpty(sie.getConsumerName())) {
			_consumerNames = new ArrayList<String>();
			_consumerNames.add(sie.getConsumerName());
		}
	}

	@Override
	public EventType getEventType() {
		return EventType.Monitor;
	}


	public void setAlertType(AlertType type) { _alertType = type; }

	public AlertType getAlertType() { return _alertType; }

	public String getAlertSource() { return _alertSource; }
	public void setAlertSource(String source) { _alertSource = source; }

	public String getMonitoredAttribute() { return _monitoredAttribute; }
	public void setMonitoredAttribute(String breachedAttribute) {
		_monitoredAttribute = breachedAttribute;
	}

	/** List stores the consumer names related to this event. **/
	public List<String> getConsumerNames() { return _consumerNames; }
	/** Overridden to maintain the list attribute, which is replaced by the single given consumer name. **/
	@Override
	public void setConsumerName(String id) {
		// Creates the list on demand and clears it, so after this call it holds at most one name;
		// a null or empty id leaves it empty.
		if (this._consumerNames == null) {
			this._consumerNames = new ArrayList<String>();
		}
		this._consumerNames.clear();
		if (CollectionUtils.neitherNullNorEmpty(id)) {
			this._consumerNames.add(id);
		}
	}
	/** Overriden to show the comma separated List of consumer names. **/
	@Override
	public String getConsumerName() {
		StringBuilder ids = new StringBuilder();
		// A null list gives an empty string; for the names a and b the loop appends a comma only
		// between entries, yielding "a,b".
		int sz = (_consumerNames == null) ? 0 : _consumerNames.size();
		for (int idx = 0; idx < sz; idx++) {
			ids.append(_consumerNames.get(idx));
			if ((idx + 1) < sz) {
				ids.append(",");
			}
		}
		return ids.toString();
	}

	public void addPolicyAttributes(IPolicyInfo inInfo, PolicyActionKey inActionKey) {
		setServiceKey(inInfo.getServiceKey());
		setServiceName(inInfo.getServiceName());
		// Sets the monitored attribute from conditional policies before the alert fields are
		// filled in.
		addConditionalPolicyAttrs(inInfo);
		// what type of alert?
		PolicyType policyType = inInfo.getPolicyType();
		// Policy types other than these two leave any previously set alert type unchanged.
		if (policyType == PolicyType.SlaAlert) {
			this.setAlertType(AlertType.Sla);
		} else if (policyType == PolicyType.MonitorAlert) {
			this.setAlertType(AlertType.Monitor);
		}
		addAlertedPolicyAttrs(inInfo);
		// A null action key leaves the collection key as it was.
		if (inActionKey != null) {
			this.setCollectionKey(inActionKey.getCollectionKey());
		}
		if (EventMarkerFactory.inst().isEventMarkerEnabled()) {
			EventMarker eventMarker = EventMarkerFactory.inst().createMarker(inInfo);
			this.setEventMarker(eventMarker);
		}
	}

	private void addConditionalPolicyAttrs(IPolicyInfo inInfo) {
		if (inInfo instanceof ConditionalPolicyInfo) {
			ConditionalPolicyInfo condInfo = (ConditionalPolicyInfo) inInfo;
			List<PolicyRuleConfig> rules = condInfo.getRules().getRuleset();
			String breachedAttribute = null;
			// Only the first rule's expression is used; a null or empty ruleset records an empty
			// string instead.
			if (rules != null && rules.size() > 0) {
				breachedAttribute = rules.get(0).getExpression();
			} else {
				breachedAttribute = "";
			}
			this.setMonitoredAttribute(breachedAttribute);
		}
	}

	private void addAlertedPolicyAttrs(IPolicyInfo inInfo) {
		if (inInfo instanceof AlertedPolicyInfo) {
			AlertedPolicyInfo alertInfo = (AlertedPolicyInfo) inInfo;
			this.setAlertSource(inInfo.getReportName());
			AlertConfig alertCfg = alertInfo.getAlertConfig();
			// A missing alert configuration gives an empty description rather than null.
			String alertMsg = (alertCfg == null) ? "" : alertCfg.getAlertMessage();
			this.setDescription(alertMsg);
		}
	}

}
