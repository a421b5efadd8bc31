/*
 * Base implementation of Service that stores a service's descriptive data, versions, URL,
 * parameters, transports, XML elements, endpoint and its in, out and fault mediation sequences.
 * The constructor ties all three default sequences to the given service type and starts the
 * display name equal to the name. XSLT entries are registered in the global PG configuration and
 * their names are remembered here, so clearXsltEntries can later remove exactly those entries.
 */
package com.zallador.pg.config;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.mediators.servicetype.ServiceTypeAwareSequenceMediator;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.config.Entry;
import org.apache.synapse.endpoints.Endpoint;

public abstract class DefaultService implements Service {

	/**
	 * Package-visible, so code in the same package can read or set the name directly.
	 */
	String name;
	private String description;
	private final ServiceType serviceType;
	private String url;
	private String displayName;
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private String systemVersion;
	private String userVersion;
	private ServiceTypeAwareSequenceMediator targetInLineInSequence;
	private ServiceTypeAwareSequenceMediator targetInLineOutSequence;
	private ServiceTypeAwareSequenceMediator targetInLineFaultSequence;
	private Endpoint targetInLineEndpoint;
	protected ArrayList<String> transports;
	private OMElement vsdElement;
	private OMElement resources;
	private List<String> xsltEntryNames;
	private boolean isAggregatePolicyPresent = false;

	public DefaultService(ServiceType serviceType, String name) {
		this.name = name;
		this.displayName=name;
		this.serviceType = serviceType;
		// Each sequence is built for the service type up front, so the getters return non-null
		// until a setter replaces one.
		this.targetInLineInSequence = new ServiceTypeAwareSequenceMediator(serviceType);
		this.targetInLineOutSequence = new ServiceTypeAwareSequenceMediator(serviceType);
		this.targetInLineFaultSequence = new ServiceTypeAwareSequenceMediator(serviceType);
	}

	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public ServiceType getServiceType() {
		return serviceType;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		if (url != null) {
			// Only non-null values are normalized; a null is stored unchanged and clears the URL.
			url = VersioningUtils.removeLeadingAndTrailingSlash(url);
		}
		this.url = url;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	@Override
	public String getDisplayVersion() {
		// the user version takes precedence over the system version
		if(userVersion==null){
			return systemVersion;
		}
		else {
			return userVersion;
		}
	}
	
	@Override
	public String getSystemVersion() {
		return systemVersion;
	}

	@Override
	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	@Override
	public String getUserVersion() {
		return userVersion;
	}

	@Override
	public void setUserVersion(String userVersion) {
		this.userVersion = userVersion;
	}

	@Override
	public ServiceTypeAwareSequenceMediator getTargetInLineInSequence() {
		return targetInLineInSequence;
	}

	@Override
	public void setTargetInLineInSequence(
			ServiceTypeAwareSequenceMediator inSeq) {
		this.targetInLineInSequence = inSeq;
	}

	@Override
	public ServiceTypeAwareSequenceMediator getTargetInLineOutSequence() {
		return targetInLineOutSequence;
	}

	@Override
	public void setTargetInLineOutSequence(
			ServiceTypeAwareSequenceMediator outSeq) {
		this.targetInLineOutSequence = outSeq;
	}

	@Override
	public ServiceTypeAwareSequenceMediator getTargetInLineFaultSequence() {
		return targetInLineFaultSequence;
	}

	@Override
	public void setTargetInLineFaultSequence(
			ServiceTypeAwareSequenceMediator faultSeq) {
		this.targetInLineFaultSequence = faultSeq;
	}

	@Override
	public Endpoint getTargetInLineEndpoint() {
		return targetInLineEndpoint;
	}

	@Override
	public void setTargetInLineEndpoint(Endpoint createEndpoint) {
		this.targetInLineEndpoint = createEndpoint;
	}

	@Override
	public String getServiceKey() {
		// The key is stored in the parameter map under cs_service_key. A missing key returns null,
		// and a stored non-String value makes the cast throw ClassCastException.
		return (String) getParameter("cs_service_key");
	}

	@Override
	public void addParameter(String propertyKey, Object propertyValue) {
		// Adding an existing key replaces its previous value.
		this.parameters.put(propertyKey, propertyValue);
	}

	@Override
	public Object getParameter(String key) {
		return this.parameters.get(key);
	}

	@Override
	public Map<String, Object> getParameters() {
		// Returns the live map, so changes made by callers alter this service's parameters.
		return this.parameters;
	}

	@Override
	public void setExposedTransports(ArrayList<String> transports) {
		// Stores the caller's list itself, so later changes to that list show through
		// getTransports.
		this.transports=transports;		
	}

	@Override
	public ArrayList<String> getTransports() {
		return this.transports;
	}

	@Override
	public OMElement getVSDElement() {
		return vsdElement;
	}

	@Override
	public void setVSDElement(OMElement vsdElement) {
		this.vsdElement=vsdElement;
	}

	@Override
	public boolean isAggregatePolicyPresent() {
		return isAggregatePolicyPresent;
	}

	@Override
	public void setAggregatePolicyPresent(boolean isAccPoliciesPresent) {
		this.isAggregatePolicyPresent = isAccPoliciesPresent;		
	}
	
	public PolicyScope getDefaultPolicyScope() {
		// Services default to service-level policy scope; subclasses may override this.
		return PolicyScope.Service;
	}

	@Override
	public OMElement getResources() {
		return resources;
	}

	@Override
	public void setResources(OMElement resources) {
		this.resources = resources;
	}

	@Override
	public void addXsltEntry(String entryName, OMElement entryValue) {
		// The name list is created lazily, on the first XSLT entry.
		if (xsltEntryNames == null)
			xsltEntryNames = new ArrayList<String>();
		xsltEntryNames.add(entryName);
		// Each entry is wrapped in a Synapse Entry and added to the shared PG configuration under
		// the same name that is recorded here.
		Entry xsltEntry = new Entry(entryName);
		xsltEntry.setValue(entryValue);
		PolicyGateway.getPGConfiguration().addEntry(entryName, xsltEntry);		
	}

	@Override
	public void clearXsltEntries() {
		if (xsltEntryNames != null) {
			// Only names recorded by this service are removed from the shared configuration. The
			// list is then emptied, so a second call does nothing.
			for (String entryName : xsltEntryNames) {
				PolicyGateway.getPGConfiguration().removeEntry(entryName);
			}
			xsltEntryNames.clear();
		}		
	}


}
