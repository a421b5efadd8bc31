/*
 * Serializable event delivered to the custom destination: the ES event data plus the policy action
 * ids and a ServiceInvokeEvent built from the API id and version.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.es.ESEvent;

public class CustomDestinationEvent extends ESEvent {

    private static final long serialVersionUID = 1L;

    protected String[] policyActionIds = null;
    protected ServiceInvokeEvent sie = null;

    /**
     * The first argument is passed on as the event type; each formatter passes its own, such as
     * Monitor or Transactional.
     */
    public CustomDestinationEvent(EventType error, String typeName, String apiId, String apiVersion) {
        super(error, typeName);
        sie = new ServiceInvokeEvent(apiId, apiVersion);
    }

    public String[] getPolicyActionIds() {
        return policyActionIds;
    }

    /**
     * Keeps the array reference as given; null is accepted.
     */
    public void setPolicyActionIds(String[] policyActionIds) {
        this.policyActionIds = policyActionIds;
    }

    public ServiceInvokeEvent getSie() {
        return sie;
    }


}
