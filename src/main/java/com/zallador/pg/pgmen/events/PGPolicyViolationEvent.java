/*
 * Marks a policy violation found during a service invocation: event and alert types are fixed to
 * PolicyViolation, and its only own state is an alert source set by the caller.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

public class PGPolicyViolationEvent extends DCEvent
{
    protected String _alertSource = null;

    private static final long serialVersionUID = 1L;

    public PGPolicyViolationEvent(ServiceInvokeEvent sie)
    {
        super(sie);
    }

    @Override
    public EventType getEventType()
    {
        return EventType.PolicyViolation;
    }

    /**
     * Constant, so unlike the monitor event there is no setter for the alert type.
     */
    public AlertType getAlertType()
    {
        return AlertType.PolicyViolation;
    }

    public String getAlertSource()
    {
        return _alertSource;
    }

    public void setAlertSource(String inSource)
    {
        _alertSource = inSource;
    }
}
