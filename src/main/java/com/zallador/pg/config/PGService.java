/*
 * Builds and registers the Axis2 service that fronts a proxy service, using the WSDL, policy and
 * resource settings held in this object's fields. buildAxisService drives the work:
 * serviceFromWsdlUri turns the stored WSDL into a service through initInputStream and
 * prepareServiceBuilder, or builds a WSDL-less service with a single operation. buildAxisService
 * then adds parameters and policy, sets one shared message receiver on every operation, registers
 * the service, engages modules, wraps endpoints and recomputes endpoint addresses. The setters for
 * wsdl, wsdlURI, policyElement, resourceMap and the REST invoke flag must be called before
 * buildAxisService, because it reads those fields once. A static per-thread slot holds the current
 * ServiceInvokeEvent.
 */
package com.zallador.pg.config;

import com.zallador.pg.axis2.PGCustomURIResolver;
import com.zallador.pg.axis2.PGCustomWSDLLocator;
import com.zallador.pg.axis2.PGProxyMessageReceiver;
import com.zallador.pg.axis2.PGWSDLSupplier;
import com.zallador.pg.axis2.endpoint.PGAxisEndpoint;
import com.zallador.pg.dispatch.PGOperationTrie;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest2soap.PGSoapOperation;
import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;
import com.zallador.pg.rest2soap.schema.PGSchemaUnWrapper;
import com.zallador.pg.rest2soap.schema.PGSchemaUnwrapperResult;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.util.ModuleUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.util.OMSerializerUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.description.WSDL20ToAxisServiceBuilder;
import org.apache.axis2.description.WSDLToAxisServiceBuilder;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.util.Utils;
import org.apache.neethi.All;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.SynapseConfigUtils;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.util.resolver.ResourceMap;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.apache.ws.secpolicy.model.IssuedToken;
import org.apache.ws.secpolicy.model.SupportingToken;
import org.xml.sax.InputSource;

/**
 * PGService extends the DefaultService class to provide logging, tracing
 * and the building of the Axis2 proxy service
 */
public class PGService extends DefaultService {

    // ---------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGService.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    /**
     * One logger shared by every instance; most messages are looked up by key in the logging
     * resources rather than written as text.
     */
    protected static final WmJournalLogger logger = LOG_RES.logger();  
    
    /**
     * Qualified name of the Synapse "service" configuration element, exposed for other classes to
     * use.
     */
    public static final QName SERVICE_ELEMENT =
            new QName("http://ws.apache.org/ns/synapse", "service");

    /**
     * This is a place setting up a string for type of service
     */
    protected String type;

    /**
     * All non-schema, security relevant configuration for the service will be stored in
     * this policy element. This contains a policy element as the first oM element.
     */
    protected org.apache.axiom.om.OMElement policyElement;

    /**
     * The WSDL of the service
     */
    protected org.apache.axiom.om.OMElement wsdl;

    /**
     * The WSDL in URI form
     */
    protected URI wsdlURI;

    /**
     * A flag to indicate if REST Invocation is enabled
     */
    private boolean isRESTInvokeEnabled;

    /**
     * Trace state of the service
     */
    protected int traceState = 2;

    /**
     * When set, the WSDL builder's URI and WSDL4J resolvers use this map together with the Synapse
     * configuration; when null, the default resolvers are used.
     */
    private ResourceMap resourceMap;

    /**
     * Mediators stored by qualified name through setMediator and looked up through getMediator;
     * the constructor creates it, so it is never null.
     */
    protected HashMap<QName, Mediator> mediatorTable;

    /**
     * This is a place to hold relevant artefact jar bytes. (Only WSDL for now)
     */
    protected byte[] wsdlJarBytes;

    /**
     * Holds the service produced by the latest buildAxisService call, so it stays null until that
     * call succeeds past serviceFromWsdlUri.
     */
    private AxisService axisService;

    /**
     * The thread local event used to store event for PGMon log updates
     */
    private static ThreadLocal<ServiceInvokeEvent> currentPgMenEvent = null;

    /**
     * Returns the event stored for the calling thread only; a thread that has not called the
     * setter gets null.
     */
    public static ServiceInvokeEvent getCurrentServiceInvokeEvent() {
        return currentPgMenEvent.get();
    }

    /**
     * Stores the event for the calling thread only, so concurrent requests on different threads do
     * not see each other's events.
     */
    public static void setCurrentServiceInvokeEvent(ServiceInvokeEvent inEvt) {
        currentPgMenEvent.set(inEvt);
    }

    // ---------------------------------------------------------------------------------
    // Static initialization
    // ---------------------------------------------------------------------------------

    static {
        // Creates the single ThreadLocal once, when the class loads, before any accessor can run.
        currentPgMenEvent = null;
        currentPgMenEvent = new ThreadLocal<ServiceInvokeEvent>();
    }

    // ---------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------

    /**
     * Proxy Service constructor. Calls to the super class Constructor {@link DefaultService}
     * @param serviceType Service Type
     * @param name service name
     * @param type the type of service
     */
    public PGService(ServiceType serviceType, String name, String type) {

        // the service type is validated before it is handed to the super class
        super(getVerifiedServiceType(serviceType), name);

        // Stored as given and returned by getType; the building code here never reads it.
        this.type = type;

        // Created here so that getMediator and setMediator work before any build has run.
        mediatorTable = new HashMap<QName, Mediator>();
    }

    // ---------------------------------------------------------------------------------
    // General Overrides
    // ---------------------------------------------------------------------------------

    /**
     * Gets the verified Service Type - we need to resolve Service Type
     * at construction time as we call super() as the first line in the
     * constructor of a subclass
     * 
     * @param serviceType Proxy service type
     */
    private static ServiceType getVerifiedServiceType(ServiceType serviceType) { 
        
        // Only SOAP and REST_IN_SOAP_STACK are accepted; any other type raises
        // IllegalArgumentException before the superclass constructor runs, and a null type fails
        // with NullPointerException when name() is called in the message.
        if (serviceType == ServiceType.SOAP || serviceType == ServiceType.REST_IN_SOAP_STACK) { 
            
            return serviceType;
        }
        // The message names the type and this class so the unsupported case can be told apart in
        // logs.
        throw new IllegalArgumentException("The service type " + serviceType.name() + " is not supported by " + PGService.class);
    }

    /**
     * This method will generate and axis2 service,essentially an AxisService
     * object representing this proxy service.
     * @param synCfg The Synapse Configuration
     * @param axisCfg The Axis Configuration
     * @return AxisService object                               
     */
    public AxisService buildAxisService(SynapseConfiguration synCfg, AxisConfiguration axisCfg)
            throws AxisFault {

        // Computed once so that every log line for this build uses the same versioned name.
        String nameToLog = VersioningUtils.getServiceNameWithVersion(this);
        logger.debug("0050.0051", nameToLog);
        if (trace()) {
            logger.info("0050.0053", (wsdlURI != null) ? " URI = " + wsdlURI : " <Inlined>");
        }
        // a failure while building from the WSDL is reported as a failure to create the service
        try {
        	// Any exception from the WSDL path, including a PGException raised inside it, is
        	// wrapped in a SynapseException, so callers only see SynapseException for this step.
        	axisService = serviceFromWsdlUri(synCfg);
        } catch (Exception e) {
            throw new SynapseException("Could not create a proxy service", e);
        }	
        // Kept as a guard on the result, so nothing below ever runs on a null service.
        if (axisService == null) {
            throw new SynapseException("Could not create a proxy service");
        }

        // The proxy name replaces whatever name the WSDL builder derived from the WSDL.
        axisService.setName(getName());
        if (getDescription() != null) {
            axisService.setDocumentation(getDescription());
        }
        // Without an explicit transport list the service keeps the Axis2 default;
        // isEnableAllTransports in getRecalulatedEPRS then decides which transports get addresses.
        if (transports != null && transports.size() != 0) {
            if (trace()) {
                logger.info("0050.0062", new Object[]{nameToLog, transports});
            }
            axisService.setExposedTransports(transports);
        }
        // Set on every service, whatever its WSDL or policy.
        axisService.addParameter("cacheCryptoInstances", "true");
        // If required this will make JAAS not to reload the confuguration again and again. 
        axisService.addParameter("autoRefreshJaasConfig", "false");

        // Either a null property set or a missing key leaves the service in its default mode,
        // because parseBoolean returns false for null.
        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
		if (cfgProps != null) {        
			// The three caching and JSON parameters are added together, only when the property
			// reads "true" in any letter case.
			if (Boolean.parseBoolean(cfgProps.getProperty("pg.rest.json.use.cache"))) {
				axisService.addParameter("operationMode", "caching");
				axisService.addParameter("wrapJsonPayload", "true");
				axisService.addParameter("discardCharsInMixedContentElements", "true");
			}
		}
		// User parameters are added after the fixed ones above, so a user parameter with the same
		// name replaces the fixed value.
		processParameters(axisService);
        // Policy must be applied before registration and module engagement; handlePolicyElement
        // also sets the service's parent configuration.
        handlePolicyElement(axisService, axisCfg);

        // One receiver instance, bound to this proxy, serves every operation of the service,
        // including the single "mediate" operation of a WSDL-less service.
        final PGProxyMessageReceiver msgRcvr = new PGProxyMessageReceiver(this);
        msgRcvr.setName(getName());
        // Runs before registerService, so the service is never registered with operations that
        // lack this receiver.
        Iterator iter = axisService.getOperations();
        while (iter.hasNext()) {
            AxisOperation op = (AxisOperation) iter.next();
            op.setMessageReceiver(msgRcvr);
        }
        // Registration failure throws PGException after removing any partly added service, so
        // modules are never engaged on an unregistered service.
        registerService(axisCfg, axisService);

        // Modules are engaged after registration; engageModules adds rampart only when a policy
        // element is present.
        engageModules(axisCfg, axisService);

        // Add virtual server information that is needed by PGEndpoint ...
        axisService.addParameter("pg.vs.displayName", getDisplayName());
        // These three parameters hold the same values that getEPRForTransports later uses to build
        // the endpoint path.
        axisService.addParameter("pg.vs.url", getUrl());
        axisService.addParameter("pg.vs.displayVersion", getDisplayVersion());

        // wrap each endpoint into a PGAxisEndpoint
        Map<String, AxisEndpoint> axisEndpoints = axisService.getEndpoints();
        // Each existing endpoint is replaced under the same key by a PGAxisEndpoint built around
        // it, so the endpoint names stay unchanged.
        if (axisEndpoints != null && !axisEndpoints.isEmpty()) {
            for(Map.Entry<String, AxisEndpoint> axisEndpointEntry : axisEndpoints.entrySet()) {
                // The wrapper also receives the URL, display name and version so that it can work
                // out its own address.
                PGAxisEndpoint pgEndpoint = new PGAxisEndpoint(axisEndpointEntry.getValue(), getUrl(), getDisplayName(), getDisplayVersion());
                axisService.addEndpoint(axisEndpointEntry.getKey(),pgEndpoint);
            }
        }

        // Only SocketException is caught here; other failures while computing addresses propagate
        // to the caller.
        try {

            //no need to update the EPR for native soap services
            if (axisService.getParameter("pg.soapservice") == null) {
                // The "pg.soapservice" marker is set only for services built from WSDL 1.1, so
                // addresses are recomputed for WSDL 2.0 and WSDL-less services only.
                axisService.setEPRs(getRecalulatedEPRS(axisService));
            }

        } catch (SocketException e) {

            // The failure is logged and the service is still returned, keeping whatever endpoint
            // addresses Axis2 had assigned.
            logger.error("0050.0212", new Object[]{getDisplayName(), e.getMessage()}, e);
        }

        // The same instance is also kept in the axisService field for getAxisService.
        return axisService;
    }

    /**
     * This method will add parameters(Non Child to LifeCycle object) to AXIS 2 Service
     * @param axisService
     */
    private void processParameters(AxisService axisService) {
        // Each entry becomes a fresh Axis2 Parameter carrying the same name and value object.
        Map<String, Object> parameters = getParameters();
        for (String name : parameters.keySet()) {
            Object value = parameters.get(name);
            Parameter p = new Parameter();
            p.setName(name);
            p.setValue(value);
            try {
                // A failure is logged with the parameter name, and the loop goes on with the
                // remaining parameters.
                axisService.addParameter(p);
            } catch (AxisFault af) {
                //should not happen as exception is thrown only if a parameter is locked
                //and we are creating a completely new service/parameter here
                logger.error("0050.0069", new Object[]{name, af});
            }
        }
    }

    /**
     * Create an AxisService object from the stored WSDL (which can be retrieved as an URI).
     * @param inSynCfg The Synapse Configuration
     * @return Axis service                             
     */
    private AxisService serviceFromWsdlUri(SynapseConfiguration inSynCfg) {
        
    	// Stays null only if the WSDL branch is skipped; the WSDL-less branch always assigns a new
    	// service.
    	AxisService returnSvc         = null;
        OMElement       wsdlElement     = wsdl;
        // A missing URI gives an empty base URI for the builder and the resolvers.
        String          wsdlUriString   = wsdlURI == null ? "" :  wsdlURI.toString();

        // Presence of an inline WSDL element decides the path; wsdlURI alone does not load a WSDL
        // here.
        if (wsdlElement != null) {
            if (trace()) {
                logger.info("0050.0060");
                if (logger.isTraceEnabled()) {
                     logger.trace("WSDL : " + wsdlElement.toString()); 
                }
            }
            // The WSDL is serialized to bytes and reread, because the builders take a stream
            // rather than a tree.
            InputStream wsdlInputStream = initInputStream(wsdlElement);
            if (wsdlInputStream != null) {

                try {
                    OMNamespace wsdlNamespace = wsdlElement.getNamespace();

                    if (trace()) {
                        logger.trace("0050.0056", wsdlNamespace != null ? wsdlNamespace.getNamespaceURI() : null);
                    }

                    // A WSDL root without a namespace is rejected through handleException, which
                    // throws PGException.
                    if (wsdlNamespace != null) {
                        WSDLToAxisServiceBuilder wsdlToAxisServiceBuilder = prepareServiceBuilder(
                                inSynCfg, wsdlNamespace, wsdlInputStream, wsdlUriString);
                        // Validation is turned off on the shared Axis2 configuration, not just on
                        // this service, before the builder reads that configuration.
                        inSynCfg.getAxisConfiguration().addParameter("enableWSDLValidation", "false");
                        wsdlToAxisServiceBuilder.useAxisConfiguration(inSynCfg.getAxisConfiguration());
                        if (logger.isDebugEnabled()) {
                            logger.debug("0050.0647", new Object[]{"Service"});
                        }
                        // Parses the WSDL into operations, bindings and endpoints; parse failures
                        // arrive as AxisFault and are handled below.
                        returnSvc = wsdlToAxisServiceBuilder.populateService();
                        returnSvc.setWsdlFound(true);

                        // These three parameters make Axis2 serve the user's WSDL through the
                        // custom supplier, with port addresses rewritten.
                        PGWSDLSupplier pgWsdlsupp = new PGWSDLSupplier();
                        returnSvc.addParameter("WSDLSupplier",pgWsdlsupp);
                        returnSvc.addParameter("useOriginalwsdl","true");
                        returnSvc.addParameter("modifyUserWSDLPortAddress","true");
                        // Only WSDL 1.1 services get the binding flags, the REST operation map and
                        // the SOAP service marker; only WSDL 2.0 services get the HTTP location
                        // table.
                        if (wsdlToAxisServiceBuilder instanceof WSDL11ToAxisServiceBuilder) {
                            // Making the ignoreUncited flag False to make sure that the processing of
                            // all wsdl messages are done.
                            Collection<AxisEndpoint> endpoints = returnSvc.getEndpoints().values();
                            // Every binding operation of every endpoint has ignoreUncited set to
                            // false, as the existing comment above explains.
                            for (AxisEndpoint endpoint : endpoints) {
                                Iterator children = endpoint.getBinding().getChildren();
                                while (children.hasNext()) {
                                    AxisBindingOperation axisBindingOperation = (AxisBindingOperation) children.next();
                                    axisBindingOperation.setProperty("whttp:ignoreUncited", Boolean.FALSE);
                                }
                            }
    
                            // This is the place that we need to generate json mapping for
                            // REST In SOAP case
                            // There are soap operations map per service but there are
                            // multiple request part maps per operation
                            if (isRESTInvokeEnabled()) {
                                // Stored under "pg:soapOperation", keyed by operation local name;
                                // operations whose schema walk failed are missing from the map.
                                Map<String, PGSoapOperation> saMap = buildPGSoapOperationsMap(returnSvc);
                                returnSvc.addParameter("pg:soapOperation", saMap);
                            }

							// If there's only one endpoint it is also added as "nonUsedEndpoint"
							if (returnSvc.getEndpoints() != null && returnSvc.getEndpoints().size() == 1) {
								// The same endpoint object then sits under two keys, so the
								// endpoint wrapping in buildAxisService wraps it twice, once per
								// key.
								Iterator<AxisEndpoint> axisEprItr = returnSvc.getEndpoints().values().iterator();
								returnSvc.addEndpoint("nonUsedEndpoint", axisEprItr.next());
							}
							
							// Marks the service as built from a user supplied WSDL 1.1
							returnSvc.addParameter("pg.soapservice", "soap");
                        } else if (wsdlToAxisServiceBuilder instanceof  WSDL20ToAxisServiceBuilder) {
                            //repopulate the HTTP location table
                            rePopulateHTTPLocationTable(returnSvc);
                        }
                    } else {
                        // handleException always throws, so a namespace-less WSDL never yields a
                        // service.
                        handleException("0050.0057", null);
                    }
                } catch (AxisFault af) {
                    // The "name" attribute of the WSDL root identifies the service in the log line
                    // and the exception; it is null if the root has no such attribute.
                    String svcName = wsdlElement.getAttributeValue(new QName("name"));
                    logger.error("0050.0049", new Object[]{svcName, af.getMessage()}, af);
                    throw new PGException(PGService.class, "0050.0049", new Object[]{svcName, af.getMessage()}, af);
                }
            }

        // we will have no WSDL if the proxy is WSDL-less
        } else {
        
            if (trace()) {
                logger.info("0050.0061", VersioningUtils.getServiceNameWithVersion(this));
            }
            // Without a WSDL the service starts empty and gets no endpoints, schema or WSDL
            // parameters from this method.
            returnSvc = new AxisService();

            // a single "mediate" operation is added to the WSDL-less service
            AxisOperation mediateOperation = new InOutAxisOperation(new QName("mediate"));
            // The in-out "mediate" operation is the only operation, so every request to a
            // WSDL-less proxy reaches the receiver through it.
            returnSvc.addOperation(mediateOperation);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("0050.0648", new Object[]{VersioningUtils.getServiceNameWithVersion(returnSvc)});
        }
        return returnSvc;
    }

    /**
     * This method will re-generate the HTTP Location table
     * @param returnSvc
     */
    private void rePopulateHTTPLocationTable(AxisService returnSvc) throws AxisFault{

        // For a non-REST type only the false flag is stored, and no location table or trie is
        // built.
        if(!isREST20()) {
            returnSvc.addParameter("pg:isREST20", Boolean.valueOf(false));
            return ;
        }

        // One location table is built per endpoint binding, while a single trie collects the
        // locations of all endpoints.
        Map<String, AxisEndpoint> endpoints = returnSvc.getEndpoints();

        if (logger.isDebugEnabled()) {
            logger.debug("0050.0649", new Object[]{VersioningUtils.getServiceNameWithVersion(returnSvc)});
        }
        // Every normalized location from all endpoints is added to this one trie, whose root node
        // is stored on the service below.
        PGOperationTrie trieBuilder = new PGOperationTrie();

        Collection<AxisEndpoint> values = endpoints.values();
        for (AxisEndpoint axisEndpoint : values) {

            AxisBinding binding = axisEndpoint.getBinding();
            // A fresh reverse-ordered table is created for each binding, so entries from different
            // bindings are never mixed.
            Map httpLocTable = createHttpLocationTable();
            Iterator children = binding.getChildren();

            while(children.hasNext()) {
                AxisBindingOperation axisBindingOperation = (AxisBindingOperation)children.next();

                // Example: "/orders/" is not "/", so the binding property becomes "orders/", while
                // the local copy stays "/orders/", keeps its slash and loses the trailing one,
                // giving the key "GET/orders" for method GET.
                String httpLocation = (String)axisBindingOperation.getProperty("whttp:location");
                // A missing or empty location is treated as the root "/", which the trailing-slash
                // step below reduces to an empty string, so the key is just the method.
                if (httpLocation == null || httpLocation.isEmpty()) {
                    httpLocation = "/";
                }
                // Only the binding property loses its leading slash; the local copy keeps it for
                // the trie and the table key.
                if (httpLocation.charAt(0) == '/' && !httpLocation.equals("/")) {
                    //trim the leading forward slash
                    axisBindingOperation.setProperty("whttp:location", httpLocation.substring(1));
                }

                // The method is read before normalization and prefixed directly, with no
                // separator, to the normalized location to form the table key.
                String httpMethod = (String)axisBindingOperation.getProperty("whttp:method");
                // Locations that start with a query, such as "?id={id}", are left unprefixed, so
                // their key is the method followed by "?id={id}".
                if (httpLocation.charAt(0) != '?' && httpLocation.charAt(0) != '/') {
                    httpLocation = '/' + httpLocation;
                }
                // Trailing slashes are removed so that "/orders" and "/orders/" give the same key
                // and trie path.
                if (httpLocation.charAt(httpLocation.length()-1) == '/') {
                    httpLocation = httpLocation.substring(0,httpLocation.length()-1);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("0050.0667", new Object[]{httpLocation});
                }
                // The trie receives locations without the method, so the same path under two
                // methods is added twice.
                trieBuilder.addToTrie(httpLocation);
                // A later binding operation with the same method and location replaces the earlier
                // one in the table.
                httpLocTable.put((httpMethod + httpLocation) ,axisBindingOperation.getAxisOperation());
            }
            // Stored on the binding, not the service, under the property name "HTTPLocationTable".
            binding.setProperty("HTTPLocationTable", httpLocTable);
        }
        // The root node is stored only after all endpoints are processed, so it covers every
        // location.
        returnSvc.addParameter("pg:restTrieRootNode", trieBuilder.getRootNode());
        if (logger.isDebugEnabled()) {
            logger.debug("0050.0668", new Object[]{trieBuilder.getRootNode()});
        }
        //populate rest flag
        returnSvc.addParameter ("pg:isREST20", Boolean.valueOf(true));
    }

    private Map createHttpLocationTable() {

        // Keys are kept in reverse natural order, so "GET/orders/{id}" comes before "GET/orders":
        // of two keys where one is a prefix of the other, the longer one comes first.
        Map httpLocationTable = new TreeMap<> (new Comparator() {

            // Keys must be Comparable, which holds for the String keys used here; other key types
            // would fail with ClassCastException.
            @Override
            public int compare(Object o1, Object o2) {
                //this is order set up in reverse ...
                return -1 * ((Comparable) o1).compareTo(o2);
            }
        });

        return httpLocationTable;
    }

    /**
     * This method will generate an Input Stream for the application WSDL defined on
     * Virtual Service
     * @param inElement
     * @return InputStream
     */
    private InputStream initInputStream(OMElement inElement) {

        // handleException always throws, so on a serialization error this method never returns
        // null.
        InputStream  returnStream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            if (trace()) {
                logger.trace("0050.0054");
            }
            // The whole element tree is written into memory before the input stream is built from
            // the bytes.
            inElement.serialize(baos);
            returnStream = new ByteArrayInputStream(baos.toByteArray());

        } catch (XMLStreamException e) {
            // The versioned service name and the error text are handed to the message.
            handleException("0050.0055", new String[]{VersioningUtils.getServiceNameWithVersion(this),e.toString()});
        }

        return returnStream;
    }

    /**
     * This method will resolve the type of builder needed based on the type of
     * WSDL defined for the service
     * @param inSynCfg Synapse Configuration
     * @param inNamespace
     * @param inStream
     * @param inUriString
     * @return WSDLToAxisServiceBuilder object                          
     */
    private WSDLToAxisServiceBuilder prepareServiceBuilder(SynapseConfiguration inSynCfg,
                                                           OMNamespace inNamespace, InputStream inStream, String inUriString) {

        // The document namespace alone selects the builder; the WSDL content is not inspected
        // here.
        Object o = null;
        // is this a WSDL-2.0 document?
        boolean isWSDL11 = false;
        // The WSDL 2.0 namespace gets a WSDL 2.0 builder with no service or endpoint name
        // preselected.
        if ("http://www.w3.org/ns/wsdl".equals(inNamespace.getNamespaceURI())) {
            o = new WSDL20ToAxisServiceBuilder(inStream, null, null);

        // or is it a WSDL-1.1. document?
        } else if ("http://schemas.xmlsoap.org/wsdl/".equals(inNamespace.getNamespaceURI())) {
            o = new WSDL11ToAxisServiceBuilder(inStream);
            isWSDL11=true;

        // unsupported WSDL namespace
        } else {
            handleException("0050.0057", null);
        }

        // On the unsupported branch handleException has already thrown, so this check only guards
        // against a builder that was not created.
        if (o == null) {
            throw new PGException(PGService.class, "0050.0058");
        }

        ((WSDLToAxisServiceBuilder) o).setBaseUri(inUriString);

        if (trace()) {
            logger.trace("0050.0059");
        }
        // With a resource map, imports and schemas are resolved through the map and the Synapse
        // configuration; without one, default resolvers are used.
        if (resourceMap != null) {
            ((WSDLToAxisServiceBuilder)o).setCustomResolver(new PGCustomURIResolver(resourceMap, inSynCfg));
            // Only WSDL 1.1 builders get a WSDL4J locator; it wraps the same stream and base URI
            // that were passed to the builder.
            if(isWSDL11) {
                ((WSDL11ToAxisServiceBuilder)o).setCustomWSLD4JResolver
                    (new PGCustomWSDLLocator(new InputSource(inStream), inUriString, resourceMap, inSynCfg));
            }
        } else {
            ((WSDLToAxisServiceBuilder)o).setCustomResolver(new PGCustomURIResolver());
            if(isWSDL11) {
                ((WSDL11ToAxisServiceBuilder)o).setCustomWSLD4JResolver
                    (new PGCustomWSDLLocator(new InputSource(inStream), inUriString));
            }
        }

        // The returned builder is ready to have useAxisConfiguration and populateService called on
        // it.
        return ((WSDLToAxisServiceBuilder) o);
    }

    /**
     * This method will operate on applying the policy on Axis2 service
     * @param inSvc    Proxy Service
     * @param inAxisCfg Axis2 configuration
     */
    private void handlePolicyElement(AxisService inSvc, AxisConfiguration inAxisCfg) {

    	// Without a policy element this method does nothing, and engageModules then also skips
    	// rampart.
    	String nameToLog = VersioningUtils.getServiceNameWithVersion(this);
        if (policyElement != null) {

            if (trace()) {
                OMAttribute id = policyElement.getAttribute(new QName("", "id"));
                logger.info("0050.0066", new Object[]{id != null ? id.getAttributeValue() : null, nameToLog});
            }
            // Only the first child element is parsed as the policy, whereas the XPath searches
            // below scan the whole policy element.
            org.apache.axiom.om.OMElement policyEl = policyElement.getFirstElement();
            // This parse runs outside the try block, so its failures escape without the
            // handleException wrapping used below.
            Policy svcEffectivePolicy = PolicyEngine.getPolicy(SynapseConfigUtils.getStreamSource(policyEl).getInputStream());

            //enable user to use sp-12 or 10 security policy RST template.
            String rstTemplateStr = "//sp:RequestSecurityTokenTemplate";
            // Any failure in the template search, the policy walk or applying the policy is turned
            // into PGException by handleException.
            try {
                OMElement rstElement = null;
                SynapseXPath xpath = new SynapseXPath(rstTemplateStr);
                xpath.addNamespace("sp", "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702");
                // The 2007 security policy namespace is tried first and the 2005 one only when it
                // matches nothing.
                List<Object> rstObjects = xpath.selectNodes(policyElement);

                // A null or empty result from the first search triggers the second search with the
                // older namespace.
                if(rstObjects == null || rstObjects.isEmpty()) {
                    // the xml being submitted may have the namespace sp pointing to the old url.
                    //lets try that again ..
                    SynapseXPath xpath1 = new SynapseXPath(rstTemplateStr);
                    xpath1.addNamespace("sp", "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
                    rstObjects = xpath1.selectNodes(policyElement);
                }

                // When several templates are found, the loop keeps overwriting, so the last
                // OMElement match wins.
                if (rstObjects != null && !rstObjects.isEmpty()) {
                    for (Object rstObj : rstObjects) {
                        if (rstObj instanceof OMElement) {
                            // Matches that are not elements, such as text or attribute nodes, are
                            // skipped.
                            rstElement = (OMElement)rstObj;
                        }
                    }
                }

                // The template is applied only when the policy's first component is ExactlyOne,
                // whose first is All, whose first is SupportingToken, whose first token is
                // IssuedToken; any other layout leaves the policy unchanged.
                if (rstElement != null && svcEffectivePolicy.getPolicyComponents() != null
                        && !svcEffectivePolicy.getPolicyComponents().isEmpty()
                        && svcEffectivePolicy.getPolicyComponents().get(0) instanceof ExactlyOne) {

                    ExactlyOne exactlyOne = (ExactlyOne) svcEffectivePolicy.getPolicyComponents().get(0);
                    // Each level checks only its first component, so an IssuedToken in any later
                    // position is not given the template.
                    if (exactlyOne.getPolicyComponents() != null && !exactlyOne.isEmpty()
                            && exactlyOne.getPolicyComponents().get(0) instanceof All) {

                        All all = (All) exactlyOne.getPolicyComponents().get(0);
                        if (all != null && !all.isEmpty()
                                && all.getPolicyComponents().get(0) instanceof SupportingToken) {

                            // At this level only the first token of the supporting token is
                            // examined.
                            SupportingToken supportingToken = (SupportingToken) all.getPolicyComponents().get(0);
                            if (supportingToken.getTokens() != null && !supportingToken.getTokens().isEmpty()
                                    && supportingToken.getTokens().get(0) instanceof IssuedToken) {

                                IssuedToken issuedToken = (IssuedToken) supportingToken.getTokens().get(0);
                                // The template element is taken from the submitted policy XML,
                                // replacing the template of the parsed token.
                                issuedToken.setRstTemplate(rstElement);
                            }
                        }
                    }
                }
                // When the service has no PolicyInclude, the parsed policy is silently not
                // applied.
                PolicyInclude pi = inSvc.getPolicyInclude();
                if (pi != null && svcEffectivePolicy != null) {
                    if (trace() && logger.isTraceEnabled()) {
                        logger.trace("Effective policy applied : " + svcEffectivePolicy);
                    }
                    // add the policy as the service level policy
                    pi.addPolicyElement(3, svcEffectivePolicy);
                    //also set the parent, since now we know it
                    inSvc.setParent(inAxisCfg);
                    // Axis2 computes the effective policy from the PolicyInclude after the parent
                    // configuration is set, so the parent must be assigned first.
                    inSvc.applyPolicy(pi.getEffectivePolicy());
                }
            } catch (Exception e) {
                // Only the localized message of the cause is kept in the PGException built by
                // handleException.
                handleException("0050.0065", new String[]{e.getLocalizedMessage()});
            }
        }
    }

   
    /**
     * Adds the service to the Axis2 configuration and marks it active; a failure undoes any
     * partial registration before throwing.
     */
    private void registerService(AxisConfiguration inAxisCfg, AxisService inSvc) {

        try {
            logger.info("0050.0063", VersioningUtils.getServiceNameWithVersion(this));
            // setActive runs only after addService succeeds, so a failed registration never leaves
            // an active service.
            inAxisCfg.addService(inSvc);
            inSvc.setActive(true);
        } catch (AxisFault axisFault) {

            // remove in case it has been added to the configuration
            try {
                // Removal happens only if a service with this name is now present in the
                // configuration.
                if (inAxisCfg.getService(inSvc.getName()) != null) {
                    if (trace()) {
                        logger.info("0050.0064", new Object[]{VersioningUtils.getServiceNameWithVersion(this), axisFault.getMessage()});
                    }
                    // A failure during this cleanup is ignored, so the original registration error
                    // is the one reported.
                    inAxisCfg.removeService(inSvc.getName());
                }
            } catch (AxisFault ignore) {
               
            }
            // The failure is logged as fatal and thrown as PGException carrying the original
            // AxisFault.
            logger.fatal("0050.0049", new Object[]{VersioningUtils.getServiceNameWithVersion(this), axisFault.getMessage()}, axisFault);
            throw new PGException(
                    PGService.class, axisFault, "0050.0049", VersioningUtils.getServiceNameWithVersion(this), axisFault.getMessage());
        }
    }

    /**
     * Builds, for each operation, the data a REST request needs to become a SOAP call: SOAP
     * action, qualified root element name and a prefix and namespace entry per request part.
     */
    private Map<String, PGSoapOperation> buildPGSoapOperationsMap(AxisService service) {

        // Each operation is handled on its own, so one failure does not stop the others.
        Iterator<AxisOperation> operations = service.getOperations();

        Map<String, PGSoapOperation> returnMap = new HashMap<String, PGSoapOperation>();

        while (operations.hasNext()) {

            AxisOperation operation = operations.next();

            try {
                PGSoapOperation soapOperation = new PGSoapOperation();
                //key : local name of the element.
                //value : namespace uri associated with each local name
                HashMap<String, XMLNamespaces> xmlToJSNNamespaceMap = new HashMap<String, XMLNamespaces>();

                // A null SOAP action leaves the operation's action unset.
                String soapAction = operation.getSoapAction();
                if (soapAction != null) {
                    soapOperation.setSoapAction(soapAction);
                }
                PGSchemaUnWrapper ext = new PGSchemaUnWrapper();

                // Only the "In" message schema is walked, with "_input" as the suffix argument.
                AxisMessage message = operation.getMessage("In");
                // The walk supplies the wrapper element name, the element form and the list of
                // parts.
                PGSchemaUnwrapperResult info = ext.walkSchema(message, "_input");
                QName operationQName = info.getOperationQName();
                // Without a wrapper element name, the operation's own QName becomes the root
                // element name.
                if (operationQName == null) {
                    operationQName = operation.getName();
                }
                //the map of prefixes is maintained by direct namespace insertion
                //so that the supplied prefixes are reproduced exactly
                Map<String, String> namespacesPrefixMap = new HashMap<String, String>();

                // An empty prefix is replaced by a generated one, so the root element always goes
                // out with an explicit prefix.
                String rootElementPrefix = operationQName.getPrefix();
                if (rootElementPrefix != null && rootElementPrefix.isEmpty()) {
                    rootElementPrefix = OMSerializerUtil.getNextNSPrefix();
                }

                // The root QName is rebuilt with the final prefix, and its namespace is recorded
                // first, so parts in the same namespace reuse this prefix.
                QName qnameToSet = new QName(operationQName.getNamespaceURI(),
                        operationQName.getLocalPart(), rootElementPrefix);
                // Maps namespace URI to prefix; the request part map built alongside is keyed by
                // local name, so two parts with the same local name keep only the last entry.
                namespacesPrefixMap.put(operationQName.getNamespaceURI(),  rootElementPrefix);
                soapOperation.setQualifiedOperationName(qnameToSet);

                XMLNamespaces root = new XMLNamespaces(rootElementPrefix, operationQName.getNamespaceURI());
                // The root element gets an entry under its own local name in the part map.
                xmlToJSNNamespaceMap.put(operationQName.getLocalPart(), root);

                String elementForm = info.getElementForm();
                //default is unqualified
                boolean isQualified = false;
                // Any element form other than exactly "qualified", including null, is treated as
                // unqualified.
                if ("qualified".equals(elementForm)) {
                    isQualified = true;
                }

                // A null parts list leaves the map with only the root entry.
                List<QName> partsList = info.getPartsList();
                if (partsList != null) {
                    Iterator<QName> iterator = partsList.iterator();

                    while (iterator.hasNext()) {
                        QName next = iterator.next();
                        String localPart = next.getLocalPart();
                        String namespaceURI = next.getNamespaceURI();

                        // Example: with root namespace urn:a, part {urn:a}id gets the root prefix
                        // only when the form is qualified, while part {urn:b}code always gets its
                        // own entry.
                        if (namespacesPrefixMap.containsKey(namespaceURI)) {
                            // Unqualified parts in an already known namespace get no entry.
                            if (isQualified) {
                                XMLNamespaces ns = new XMLNamespaces(
                                        namespacesPrefixMap.get(namespaceURI) , namespaceURI);
                                xmlToJSNNamespaceMap.put(localPart, ns);
                            }
                        } else {
                            // Parts with no namespace get no entry, whatever the element form.
                            if(!namespaceURI.isEmpty()) {
                                String prefix = next.getPrefix();
                                // An empty part prefix is replaced by a generated one, just as for
                                // the root element.
                                if(prefix!=null && prefix.isEmpty()) {
                                    prefix = OMSerializerUtil.getNextNSPrefix();
                                }
                                XMLNamespaces ns = new XMLNamespaces(prefix, namespaceURI);
                                xmlToJSNNamespaceMap.put(localPart, ns);
                                // Recording the prefix makes later parts in the same namespace
                                // take the first branch and reuse it.
                                namespacesPrefixMap.put(namespaceURI, prefix);
                            }
                        }
                    }
                }
                // Only operations that reach this point without an exception appear in the
                // returned map.
                soapOperation.setRequestParts(xmlToJSNNamespaceMap);
                // Keyed by the operation's local name, so operations whose names differ only by
                // namespace overwrite each other.
                returnMap.put(operation.getName().getLocalPart(), soapOperation);
            } catch (Exception e) {
                //should never happen!!
                logger.warn("0050.0681", e.getMessage());
            }
        }

        return returnMap;
    }

    /**
     * Lists at most one address per inbound transport, taken either from every configured
     * transport or only from the exposed ones.
     */
    private String[] getRecalulatedEPRS(AxisService returnService) throws SocketException {

        AxisConfiguration axisConfiguration = returnService.getAxisConfiguration();
        // The IP address is passed to each transport listener so that it can build host-specific
        // endpoint addresses.
        String requestIP = Utils.getIpAddress(axisConfiguration);
        // Without a configuration the method returns null, which buildAxisService then passes to
        // setEPRs.
        if (axisConfiguration == null) {
            return null;
        }
        ArrayList<String> eprList = new ArrayList();
        // When all transports are enabled the exposed list is ignored and every inbound transport
        // in the configuration is tried.
        if (returnService.isEnableAllTransports()) { //iterate over all active transports
            Iterator itr = axisConfiguration.getTransportsIn().values().iterator();
            while (itr.hasNext()) {
                TransportInDescription transportIn = (TransportInDescription) itr.next();
                String address = getEPRForTransports(transportIn, requestIP);
                if (address != null) {
                    eprList.add (address);
                }
            }
        } else { //iterate over each transport...
            // Exposed transport names that the configuration does not know are skipped.
            List<String> trs = returnService.getExposedTransports();

            for (String trsName : trs) {
                TransportInDescription transportIn = axisConfiguration.getTransportIn(trsName);
                // Transports that produce no address are left out, so the returned array can be
                // shorter than the transport list.
                if (transportIn != null) {
                    String address = getEPRForTransports(transportIn, requestIP);
                    if (address != null) {
                        eprList.add (address);
                    }
                }
            }
        }

        // The list order follows the configuration's transport iteration, or the exposed list, as
        // chosen above.
        String[] returnEPRS = eprList.toArray(new String[eprList.size()]);
        return returnEPRS;
    }

    /**
     * Returns the first non-null address the transport listener gives for this service's path, or
     * null when there is none.
     */
    private String getEPRForTransports(TransportInDescription inDescription, String requestIP) {

        String returnURI = null;
        TransportListener listener = inDescription.getReceiver();

        if (listener != null) {
            try {
                // Example: URL "vs", display name "Orders" and version "1.0" give the path
                // "vs/Orders/1.0"; without a URL the path is "Orders/1.0".
                String computedURL = getDisplayName();
                if (getUrl() != null) {
                    // The URL is joined to the display name with a single slash; a null URL leaves
                    // the display name alone.
                    computedURL = getUrl() + "/" + computedURL;
                }
                computedURL = computedURL + "/" + getDisplayVersion();
                // The finished path is passed through VersioningUtils.removeLeadingSlash before
                // the listener sees it.
                computedURL = VersioningUtils.removeLeadingSlash(computedURL);
                // The listener decides the scheme, host and port; this code only supplies the
                // service path and the IP address.
                EndpointReference[] eprsForService = listener.getEPRsForService(computedURL, requestIP);
                if (eprsForService != null) {

                    // Null entries in the array are skipped, and the loop stops at the first
                    // usable address.
                    for (EndpointReference endpointReference : eprsForService) {
                        if (endpointReference != null) {
                            // Later EPRs from the same listener are ignored.
                            return endpointReference.getAddress();
                        }
                    }
                }
            } catch (AxisFault axisFault) {
                // An AxisFault is logged with the display name, and null is returned so that the
                // caller just skips this transport.
                logger.error("0050.0212", new Object[]{getDisplayName(), axisFault.getMessage()}, axisFault);
            }
        }
        // Reached when there is no listener, no EPRs, only null EPRs, or a fault.
        return returnURI;
    }

    // ---------------------------------------------------------------------------------
    // Engaging Modules
    // ---------------------------------------------------------------------------------

    protected void engageModules(AxisConfiguration inAxisCfg, AxisService inSvc) {

        // The product and policy engine modules are always engaged, in that order, before the
        // optional rampart module.
        List<String> modulesToBeEngaged = new ArrayList(4);
        modulesToBeEngaged.add(ModuleUtils.getProductModuleName());
        modulesToBeEngaged.add(ModuleUtils.getPolicyEngineModuleName());

        // Security processing is engaged only for services that carry a policy element.
        if (policyElement != null) {
            modulesToBeEngaged.add("rampart");
        }
        // A missing module is logged and skipped, while an engagement failure throws through
        // handleException and stops the loop.
        for (String module : modulesToBeEngaged) {
            engageModule(inAxisCfg, inSvc, module);
            if (logger.isTraceEnabled()) {
                logger.trace("0050.0650", new Object[]{module});
            }
        }
    }

    /**
     * Should we engage the addressing module ? Only if addressing has been
     * enabled in the configuration properties.
     *
     * @param axisCfg axis2 configuration
     * @param axisSvc service
     *
      * @return if pg specific addressing is being engaged
     */
    protected boolean shouldEngageAddressingModule(AxisConfiguration axisCfg, AxisService axisSvc) {

         // True only when the property exists and reads "true" in any letter case; missing
         // properties or an unset property store give false.
         Properties props = PGPropertyPlaceholderConfigurer.getAllProperties();
         return props != null && Boolean.parseBoolean(props.getProperty("pg.proxy.addressing.enabled"));
    }

    protected void engageModule(AxisConfiguration inAxisCfg, AxisService inSvc, String moduleName) {

        try {
            // The module must already be known to the Axis2 configuration; this method never loads
            // modules.
            AxisModule mod = inAxisCfg.getModule(moduleName);
            // A missing module is logged as fatal but does not stop the build.
            if (mod == null) {
                logger.fatal("0050.0052", moduleName);
            } else {
                inSvc.engageModule(mod);
            }
        } catch (AxisFault axisFault) {
            // handleException logs the error and throws PGException with the module name and the
            // cause.
            handleException("0050.0050", new String[]{moduleName}, axisFault);
        }
    }

    // ---------------------------------------------------------------------------------
    // Getters and Setters
    // ---------------------------------------------------------------------------------

    public AxisService getAxisService() {
        // Null until buildAxisService has run; afterwards it returns the service from the latest
        // build.
        return axisService;
    }

    public Mediator getMediator(QName mediatorName) {
        // Returns null for a name that has never been set.
        return mediatorTable.get(mediatorName);
    }

    public void setMediator(QName mediatorName, Mediator mediator) {
        // Setting the same name again replaces the earlier mediator.
        mediatorTable.put(mediatorName, mediator);
    }

    public int getTraceState() {
        return traceState;
    }

    public void setTraceState(int traceState) {
        // Only the value 1 turns tracing on, as checked in trace(); the default of 2 leaves it
        // off.
        this.traceState = traceState;
    }

    public void setName(String name) {
        // Assigns the inherited name field directly.
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public org.apache.axiom.om.OMElement getWSDL() {
        return wsdl;
    }

    public void setWSDL(org.apache.axiom.om.OMElement wsdl) {
        this.wsdl = wsdl;
    }

    public URI getWsdlURI() {
        return wsdlURI;
    }

    public void setWsdlURI(URI wsdlURI) {
        this.wsdlURI = wsdlURI;
    }

    public byte[] getWsdlJarBytes() {
        return wsdlJarBytes;
    }

    public void setWsdlJarBytes(byte[] jarBytes) {
        this.wsdlJarBytes = jarBytes;
    }

    public ResourceMap getResourceMap() {
        return resourceMap;
    }
    
    public void setResourceMap(ResourceMap resourceMap) {
        this.resourceMap = resourceMap;
    }
    
    // ---------------------------------------------------------------------------------
    // Logging, Tracing, and Diagnostics
    // ---------------------------------------------------------------------------------

    protected static void handleException(String key, Object[] msg) {
        // Always throws after logging, so a call to it ends the calling method.
        logger.error(key, msg);
        throw new PGException(PGService.class, key, msg);
    }

    protected static void handleException(String key, Object[] msg, Throwable t) {
        // Like the two-argument form, but the cause is kept in both the log and the exception.
        logger.error(key, msg, t);
        throw new PGException(PGService.class, t, key, msg);
    }

    protected boolean trace() {
        // Any value other than 1 means tracing is off.
        return traceState == 1;
    }

    /**
     * Gets the policyElement - this should only contain policy xml
     * @return Returns the policyElement.
     */
    public org.apache.axiom.om.OMElement getPolicyElement() {
        return policyElement;
    }

    /**
     * @param policyElement     The policyElement to set.
     */
    public void setPolicyElement(org.apache.axiom.om.OMElement policyElement) {
        this.policyElement = policyElement;
    }

    /**
     * Is the Service Type REST_IN_SOAP_STACK ? 
     * 
     * @return whether the Service Type is REST_IN_SOAP_STACK
     */
    public boolean isREST20() {

        // Selects the WSDL 2.0 path that builds the HTTP location table and the trie; other types
        // only get the false flag.
        return (getServiceType() == ServiceType.REST_IN_SOAP_STACK);
    }

    /**
     * sets the REST Invoke Enablement
     */
    public void setRESTInvokeEnabled(boolean isRESTInvokeEnabled) {
        // Must be set before buildAxisService, since the REST operation map is built only during a
        // WSDL 1.1 build.
        this.isRESTInvokeEnabled = isRESTInvokeEnabled;
    }

    /**
     * Gets the REST Invoke Enablement
     * 
     * @return whether the REST Invoke Enabled is enabled
     */
    public boolean isRESTInvokeEnabled() {
        // Read once, during the WSDL 1.1 build, to decide whether the "pg:soapOperation" map is
        // created.
        return isRESTInvokeEnabled;
    }
}
