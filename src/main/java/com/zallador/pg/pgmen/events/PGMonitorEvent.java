/*
 * Builds a monitoring event either from an accumulator of collected data or from a single service
 * invocation. It timestamps the event with the interval's stop time or the request time and
 * records the application names. addPolicyAttributes then fills in fields taken from a policy: the
 * API id and collection key, the first rule's expression as the monitored attribute, an alert type
 * chosen by policy type, and the alert source and description. When enabled, it also attaches an
 * event marker from a factory bean fetched through the config provider. Application names are held
 * as a list and read back as one comma-joined string.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PGMonitorEvent extends DCEvent
{
    protected Accumulator _acc = null;
    protected AlertType _alertType = null;
    protected String _alertSource = null;
    protected String _monitoredAttribute = null;
    /**
     * Stays null until a constructor or setApplicationName fills it; getApplicationName treats
     * null as an empty list.
     */
    protected List<String> _applicationNames = null;
    protected ServiceInvokeEvent _sie = null;

    private static final long serialVersionUID = 1L;

    public PGMonitorEvent(Accumulator acc)
    {
        super(acc);
        // Starts at the current time and is replaced only by a positive interval stop, so a stop
        // of 0 keeps the creation time.
        _timestamp = Calendar.getInstance();
        if (acc.getTimeInterval().getStop() > 0)
        {
            _timestamp.setTimeInMillis(acc.getTimeInterval().getStop());
        }
        _applicationNames = acc.getApplicationNames();
    }
    
    public PGMonitorEvent(Accumulator acc, ServiceInvokeEvent sie) 
    {
        // The invocation event, not the accumulator, goes to the superclass; the accumulator
        // supplies only the target EPR here.
        super(sie);
        _sie = sie;
        _timestamp = Calendar.getInstance();
        if (sie.getRequestInMillis() > 0)
        {
            _timestamp.setTimeInMillis(sie.getRequestInMillis());
        }
        _targetEPR = acc.getTargetEPR();
        // With no application name on the invocation the list stays null, and getApplicationName
        // then returns "".
        if (sie.getApplicationName() != null)
        {
            _applicationNames = new ArrayList<String>();
            _applicationNames.add(sie.getApplicationName());
        }
    }

    @Override
    public EventType getEventType()
    {
        return EventType.Monitor;
    }

    public void setAlertType(AlertType type)
    {
        _alertType = type;
    }

    public AlertType getAlertType()
    {
        return _alertType;
    }

    public String getAlertSource()
    {
        return _alertSource;
    }

    public void setAlertSource(String source)
    {
        _alertSource = source;
    }

    public String getMonitoredAttribute()
    {
        return _monitoredAttribute;
    }

    public void setMonitoredAttribute(String breachedAttribute)
    {
        _monitoredAttribute = breachedAttribute;
    }

    public List<String> getApplicationNames()
    {
        return _applicationNames;
    }

    public ServiceInvokeEvent getServiceInvokeEvent()
    {
        return _sie;
    }
    
    @Override
    public void setApplicationName(String id)
    {
        // Clearing before adding means the event holds at most one name after this call, and a
        // null or "" id leaves the list empty rather than null.
        if (_applicationNames == null)
        {
            _applicationNames = new ArrayList<String>();
        }
        _applicationNames.clear();
        if ((id != null) && (!"".equals(id)))
        {
            _applicationNames.add(id);
        }
    }

    @Override
    public String getApplicationName()
    {
        // The comma is added only when another element follows, so ["a","b","c"] gives "a,b,c"
        // with no trailing comma, and a null or empty list gives "".
        StringBuilder ids = new StringBuilder();
        int sz = (_applicationNames == null ? 0 : _applicationNames.size());
        for (int idx = 0; idx < sz; idx++)
        {
            ids.append(_applicationNames.get(idx));
            if (idx + 1 < sz)
            ids.append(",");
        }

        return ids.toString();
    }
    
    public void addPolicyAttributes(IPolicyInfo inInfo, PolicyActionKey inActionKey)
    {
        setApiId(inActionKey.getApiId());
        addConditionalPolicyAttrs(inInfo);
        // Any policy type other than SlaAlert or MonitorAlert leaves the alert type as it was
        // before this call.
        PolicyType policyType = inInfo.getPolicyType();
        if (policyType == PolicyType.SlaAlert) {
            setAlertType(AlertType.Sla);
        }
        else if (policyType == PolicyType.MonitorAlert) {
            setAlertType(AlertType.Monitor);            
        }
        addAlertedPolicyAttrs(inInfo);
        setCollectionKey(inActionKey.getApiId());
            
        /*
         * Process EventMarker
         */
        EventMarkerFactory emf = (EventMarkerFactory) ConfigProvider.getInstance().
                getBeanProvider().getBean("eventMarkerFactory");
        if (emf.isEventMarkerEnabled())
        {
            EventMarker eventMarker = emf.createMarker(inInfo);
            setEventMarker(eventMarker);
        }        
    }    
    
    private void addConditionalPolicyAttrs(IPolicyInfo inInfo)
    {
        if (inInfo instanceof ConditionalPolicyInfo)
        {
            ConditionalPolicyInfo condInfo = (ConditionalPolicyInfo) inInfo;
            List<PolicyRuleConfig> rules = condInfo.getRules().getRuleList();
            String breachedAttribute = null;
            // Only the first rule's expression is used; an empty rule list yields "" rather than
            // leaving the attribute null.
            if (!CollectionUtils.isEmpty(rules)) {
                breachedAttribute = rules.get(0).getExpression();
            }
            else {
                breachedAttribute = "";
            }
            setMonitoredAttribute(breachedAttribute);
        }
    }    
    
    private void addAlertedPolicyAttrs(IPolicyInfo inInfo) {
        if (inInfo instanceof AlertedPolicyInfo) {
            AlertedPolicyInfo alertInfo = (AlertedPolicyInfo) inInfo;
            // The alert source comes from the policy's report name, and the description from its
            // alert config's message.
            setAlertSource(inInfo.getReportName());
            AlertConfig alertCfg = alertInfo.getAlertConfig();
            // A missing alert config gives an empty description instead of null.
            String alertMsg = alertCfg == null ? "" : alertCfg.getAlertMessage();
            setDescription(alertMsg);
        }
    }        
}
