package com.zallador.pg.service;

import com.zallador.pg.mediators.servicetype.ServiceTypeAwareSequenceMediator;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.service.type.ServiceType;

import java.util.ArrayList;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Contract for a deployed service. The in-line sequence setters accept only
 * ServiceTypeAwareSequenceMediator, while the getters return the wider SequenceMediator type.
 */
public interface Service {

    public String getName();

    public ServiceType getServiceType();

    public String getDescription();

    public void setDescription(String description);

    public String getDisplayName();

    public String getServiceKey();

    public String getDisplayVersion();

    public void setDisplayName(String displayName);

    public String getSystemVersion();

    public void setSystemVersion(String systemVersion);

    public String getUserVersion();

    public void setUserVersion(String userVersion);

    public String getUrl();

    public void setUrl(String url);

    public SequenceMediator getTargetInLineInSequence();

    public void setTargetInLineInSequence(ServiceTypeAwareSequenceMediator sequence);

    public SequenceMediator getTargetInLineOutSequence();

    public void setTargetInLineOutSequence(ServiceTypeAwareSequenceMediator sequence);

    public SequenceMediator getTargetInLineFaultSequence();

    public void setTargetInLineFaultSequence(ServiceTypeAwareSequenceMediator sequence);

    public Endpoint getTargetInLineEndpoint();

    public void setTargetInLineEndpoint(Endpoint endpoint);

    public Map<String, Object> getParameters();

    public Object getParameter(String name);

    public void addParameter(String name, Object value);

    public ArrayList<String> getTransports();

    /**
     * Paired with getTransports despite the different name.
     */
    public void setExposedTransports(ArrayList<String> transports);

    public OMElement getVSDElement();

    public void setVSDElement(OMElement vsdElement);

    public boolean isAggregatePolicyPresent();

    public void setAggregatePolicyPresent(boolean aggregatePolicyPresent);

    public PolicyScope getDefaultPolicyScope();

    public OMElement getResources();

    public void setResources(OMElement resources);

    /**
     * XSLT entries are added one at a time by name, but can only be removed all together through
     * clearXsltEntries.
     */
    public void addXsltEntry(String name, OMElement xslt);

    public void clearXsltEntries();

}
