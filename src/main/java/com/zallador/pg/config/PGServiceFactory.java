package com.zallador.pg.config;

import com.zallador.pg.config.endpoints.PGEndpointFactory;
import com.zallador.pg.consumers.RegisteredConsumersParser;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.EncryptResponseMediator;
import com.zallador.pg.mediators.EnforcingMediator;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.mediators.NonPremptiveAuthMediator;
import com.zallador.pg.mediators.PGOutboundMediator;
import com.zallador.pg.mediators.RemoveAddressingHeadersMediator;
import com.zallador.pg.mediators.RequestCompressorMediator;
import com.zallador.pg.mediators.RequestResponseProcessingMediator;
import com.zallador.pg.mediators.ResponseCompressorMediator;
import com.zallador.pg.mediators.RestResourceFilterMediator;
import com.zallador.pg.mediators.factory.IMediatorFactoryProvider;
import com.zallador.pg.mediators.factory.SequenceMediatorFactory;
import com.zallador.pg.mediators.routing.ContentMediator;
import com.zallador.pg.mediators.routing.ContextMediator;
import com.zallador.pg.mediators.routing.DynamicRoutingMediator;
import com.zallador.pg.mediators.servicetype.ServiceTypeAwareSequenceMediator;
import com.zallador.pg.service.PGODataService;
import com.zallador.pg.service.PGODataServiceFactory;
import com.zallador.pg.service.PGRestService;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.rest.PGRestServiceFactory;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.ServiceTypeUtils;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import io.swagger.models.Swagger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.ResourceMapFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

/**
 * A service factory for PG services. It can be used to create a PG service from
 * an xml based wmP2P Service Definition file.
 *
 */
public class PGServiceFactory implements IServiceFactory {

    /** Spring bean id */
    public static final String BEAN_NAME = "pgServiceFactory";

    private final static PGLoggingResources LOG_RES = new PGLoggingResources(
            PGServiceFactory.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    /** The logger */
    private final static WmJournalLogger logger = LOG_RES.logger();

    /** String constants */
    public static final String SERVICE_VIRTUAL = "virtual";
    public static final String SERVICE_ESB = "esb";
    public static final String WSDL_ELEMENT = "wsdl";
    public static final String RESOURCES_ELEMENT = "resources";
    public static final String XSLT_ELEMENT = "xslt";
    public static final String POLICY_ELEMENT = "policy";
    public static final String DEFINITION_ELEMENT = "definition";

    /** QNames */
    public static final QName Q_NAME_ATTRIBUTE = new QName("", "name");
    public static final QName Q_TYPE_ATTRIBUTE = new QName("", "type");
    public static final QName Q_SERVICE_KEY_ATTRIBUTE = new QName("", "cs_service_key");
    public static final QName Q_STATISTICS_ATTRIBUTE = new QName("", "statistics");
    public static final QName Q_TRANSPORTS_ATTRIBUTE = new QName("", "transports");
    public static final QName Q_TRACE_ATTRIBUTE = new QName("", "trace");
    public static final QName Q_URI_ATTRIBUTE = new QName("", "uri");
    public static final QName Q_URL_ATTRIBUTE = new QName("", "url");
    public static final QName Q_KEY_ATTRIBUTE = new QName("", "vs_key");
    public static final QName Q_USER_VERSION_ATTRIBUTE = new QName("", "user_version");
    public static final QName Q_SYSTEM_VERSION_ATTRIBUTE = new QName("", "system_version");

    public static final QName Q_DESCRIPTION_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "description");
    public static final QName Q_RESOURCES_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", RESOURCES_ELEMENT);
    public static final QName Q_POLICY_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "policy");
    public static final QName Q_WSDL_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", WSDL_ELEMENT);
    public static final QName Q_XSLT_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", XSLT_ELEMENT);
    public static final QName Q_ID_ATTR = new QName("id");
    public static final QName Q_VARIABLES_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "variables");
    public static final QName Q_VARIABLE_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "variable");
    public static final QName Q_PARAMETER_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "parameter");
    public static final QName Q_DEFINITION_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", DEFINITION_ELEMENT);
    public static final QName Q_SEQUENCE = new QName(
            "http://ws.apache.org/ns/synapse", "sequence");
    public static final QName Q_INSEQUENCE_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "inSequence");
    public static final QName Q_OUTSEQUENCE_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "outSequence");
    public static final QName Q_FAULTSEQUENCE_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "faultSequence");
    public static final QName Q_MAKEFAULT_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "makefault");
    public static final QName Q_FAULTCODE_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "code");
    public static final QName Q_FAULTREASON_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "reason");
    public static final QName Q_ENDPOINT_ELEMENT = new QName(
            "http://ws.apache.org/ns/synapse", "endpoint");
    public static final QName Q_CONSUMERS_EL = new QName("http://ws.apache.org/ns/synapse",
            "consumers");
    public static final QName Q_SEND_ELEMENT = new QName("http://ws.apache.org/ns/synapse",
            "send");

    // Used in validations of inseqeunces
    /** inSeqSendXPath*/
    protected static AXIOMXPath inSeqSendXPath = null;
    /** endpointXPath*/
    protected static AXIOMXPath endpointXPath = null;
    /** outSeqXPath */
    protected static AXIOMXPath outSeqXPath = null;

    static {
        // If compiling any of these expressions fails, the failure is only logged and the
        // remaining fields stay null. Each validate method then catches the resulting exception
        // and returns false, so every service creation fails validation.
        try {
            // The expression starts with //, so it searches from the document root even when
            // evaluated against the definition element. It matches a send at any depth inside an
            // inSequence.
            inSeqSendXPath = new AXIOMXPath("//syn:" + Q_DEFINITION_ELEMENT.getLocalPart() +
                    "//syn:" + Q_INSEQUENCE_ELEMENT.getLocalPart() + "//syn:send");
            inSeqSendXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");

            endpointXPath = new AXIOMXPath("//syn:" + Q_DEFINITION_ELEMENT.getLocalPart() +
                    "//syn:" + Q_ENDPOINT_ELEMENT.getLocalPart());
            endpointXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");

            outSeqXPath = new AXIOMXPath("//syn:" + Q_DEFINITION_ELEMENT.getLocalPart() +
                    "//syn:" + Q_OUTSEQUENCE_ELEMENT.getLocalPart());
            outSeqXPath.addNamespace("syn", "http://ws.apache.org/ns/synapse");

        } catch (JaxenException je) {
            logger.error("0050.0209", new Object[] {
                je.getMessage() }, je);
        }
    }

    /** mediatorFactoryProvider */
    // dependency injection
    private IMediatorFactoryProvider mediatorFactoryProvider;

    /** registeredConsumersParser */
    private RegisteredConsumersParser registeredConsumersParser;

    /**
     *  Sets up mediatorFactoryProvider
     *
     * @param mediatorFactoryProvider an IMediatorFactoryProvider instance
     */
    public void setMediatorFactoryProvider(IMediatorFactoryProvider mediatorFactoryProvider) {
        this.mediatorFactoryProvider = mediatorFactoryProvider;
    }

    /**
     * Releases the mediator factory provider
     */
    private void shutdown() {
        mediatorFactoryProvider = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.pg.config.IServiceFactory#transform(java.lang.String)
     */
    public OMElement transform(String inXml) {
        if (inXml == null)
            throw createAndLogException("0050.0031", "vsd XML");

        // Logs the whole VSD at trace level, both before and after transformation.
        logger.trace("0050.0276", new Object[] {
            inXml });

        // The transformer bean is optional. When it is absent, the input XML is parsed unchanged.
        VSTransformer transformer = (VSTransformer) ConfigUtil.getInstance().getBean("vsdTransformer");
        if (transformer != null) {

            inXml = transformer.transform(inXml);

            logger.trace("0050.0651", new Object[] {
                inXml });
        }

        OMElement vsdElement;
        try {
            vsdElement = createOMElement(inXml);
        } catch (OMException | XMLStreamException | UnsupportedEncodingException xmle) {
            throw createAndLogException("0050.0035", xmle.getMessage());
        }

        if (vsdElement == null)
            throw createAndLogException("0050.0036", null);

        return vsdElement;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zallador.pg.config.IServiceFactory#createService(org.apache.axiom
     * .om.OMElement)
     */
    public Service createService(OMElement elem) {
        Service service = null;
        String displayName = null;

        try {

            // to create a service, the vspace contents must have a top-level
            // element called service
            if (!PGService.SERVICE_ELEMENT.equals(elem.getQName())) {
                throw createAndLogException("0050.0029",
                        elem.getDefaultNamespace().getNamespaceURI());
            }

            displayName = extractDisplayName(elem);
            String serviceName = extractName(elem);

            if (PGODataServiceFactory.isODataService(elem)) {
                PGODataService odataService = new PGODataService(serviceName);
                PGODataServiceFactory.process(odataService, elem);
                service = odataService;
            } else if (PGRestServiceFactory.isRestService(elem)) {
                PGRestService restService = new PGRestService(serviceName);
                PGRestServiceFactory.process(restService, elem);
                service = restService;
            } else {
                String typeString = extractServiceType(elem);
                // Reads definition and inSequence without null checks. For a plain service, a
                // missing definition or inSequence shows up as a NullPointerException here. The
                // catch below wraps it as 0050.0039 before the explicit definition check further
                // down is reached.
                ServiceType serviceType = extractServiceTypeForAxisStack(elem);
                service = new PGService(serviceType ,serviceName, typeString);
            }

            //Store VSD into into service object for future use
            service.setVSDElement(elem);

            setServiceInfoBeforeCreationHandlers(service, displayName);

            executeCreationHandlers(service, elem);

            extractTransports(service, elem);

            OMElement resourcesEl = extractResources(service, elem);

            extractXslt(service, resourcesEl);

            if (service instanceof PGService) {

                PGService pgService = (PGService) service;

                extractTraceAttribute(pgService, elem);

                // Must run before setUpInOutFaultSequences. The out and fault sequences add an
                // EncryptResponseMediator only when getPolicyElement() is non-null at that point.
                extractPolicy(pgService, resourcesEl);

                extractParameters(pgService, resourcesEl, displayName);
            }

            OMElement definition = elem.getFirstChildWithName(Q_DEFINITION_ELEMENT);
            if (definition == null)
                throw createAndLogException("0050.0031", Q_DEFINITION_ELEMENT.getLocalPart());

            // Runs before the sequences are built. The consumers element is detached from the
            // definition, so the sequence factories never see it.
            extractConsumers(definition);

            setUpInOutFaultSequences(service, definition, serviceName);

            extractEndpoint(service, definition);

            // The in sequence must contain a send with an endpoint, or the
            // definition must contain an endpoint
            if (!validateInSequence(definition))
                throw createAndLogException("0050.0033",
                        VersioningUtils.getServiceNameWithVersion(service));

            // Each vspace must have an outSequence containing a send
            if (!validateOutSequence(definition))
                throw createAndLogException("0050.0034",
                        VersioningUtils.getServiceNameWithVersion(service));

            if (service instanceof PGService) {

                PGService proxy = (PGService) service;

                // Only PGService instances need a wsdl resource. REST and OData services skip it.
                OMElement wsdlEl = extractWsdl(proxy, resourcesEl);

                handleWsdlVariations(proxy, wsdlEl);

                // Built from the wsdl wrapper element, not from the inner definitions element that
                // handleWsdlVariations may have chosen.
                proxy.setResourceMap(ResourceMapFactory.createResourceMap(wsdlEl));
            }

        } catch (Exception e) {

            // Prefers the created service's name. Before a service exists it falls back to the
            // display name, then to "unknown".
            String serviceName = service == null ? displayName != null ? displayName : "unknown"
                    : service.getName();

            // Serialise to disk if configured
            PGConfiguration config = getConfig();
            if (config.isBackupFailedServices()) {
                logger.debug("0050.0334", new Object[] {
                    serviceName, config.getFailedServicesDirPath() });
                backupFailedService(serviceName, elem);
            }

            // notify configuration failure
            throw createAndLogException("0050.0039", new Object[] {
                e.getLocalizedMessage(), serviceName }, e);
        }

        return service;
    }

    /**
     * Set up service info before creation handlers
     *
     * @param service a Service
     * @param displayName a String
     */
    private void setServiceInfoBeforeCreationHandlers(Service service, String displayName) {
        OMElement elem = service.getVSDElement();
        extractDescription(service, elem);
        // serviceName and displayName will be same for ODATA service
        service.setDisplayName(displayName);

        OMAttribute urlAttribute = extractURL(elem);
        if (urlAttribute != null) {
            String urlAttributeValue = urlAttribute.getAttributeValue();
            // Only assign url if it is given
            if (!urlAttributeValue.isEmpty())
                service.setUrl(urlAttributeValue);
        }

        OMAttribute systemVersion = extractSystemVersion(elem);
        if (systemVersion != null) {
            service.setSystemVersion(systemVersion.getAttributeValue());
        }

        OMAttribute userVersion = extractUserVersion(elem);
        if (userVersion != null) {
            service.setUserVersion(userVersion.getAttributeValue());
        }
    }

    /**
     * Returns the creation handlers for the given service
     *
     * @return List<ICreationHandler>
     */
    private List<ICreationHandler> getCreationHandlers(Service service) {
        ServiceType type = service.getServiceType();
        List<ICreationHandler> result = new ArrayList<ICreationHandler>();
        // Keeps the configured handler order, dropping handlers whose class does not support this
        // service's type.
        for (ICreationHandler handler : getConfig().getCreationHandlers()) {
            if (ServiceTypeUtils.supports(handler.getClass(), type)) {
                result.add(handler);
            }
        }
        return result;
    }

    /**
     * Backs up the failed service
     *
     * @param serviceName a String
     * @param vsdElement an OMElement
     */
    public void backupFailedService(final String serviceName, final OMElement vsdElement) {

        // A null VSD, or a backup directory that does not exist, means nothing is written and no
        // error is raised.
        if (vsdElement != null) {

            final File dir = getConfig().getBackupDir();
            if (dir.exists()) {
                logger.debug("0050.0334", new Object[] {
                    serviceName, dir.getPath() });
                // Overrides only the location so the VSD is written under the backup directory, in
                // a subdirectory named after the service.
                final VirtualServicePersister pers = new VirtualServicePersister() {
                    protected File getProxyLocation() {
                        return new File(dir, serviceName);
                    }
                };
                pers.storeVSD(serviceName, vsdElement);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zallador.pg.config.IServiceFactory#extractName(org.apache.axiom
     * .om.OMElement)
     */
    public String extractName(OMElement elem) {
        // The vs_key attribute, when present, wins over the display name. Without it the name
        // attribute is required and its absence throws 0050.0031.
        String key = extractVirtualServiceKey(elem);
        if (key == null) {
            // If no key is supplied then service will be saved using display name
            return extractDisplayName(elem);
        } else {
            return key;
        }
    }

    /**
     * Extracts and returns a virtual service key
     *
     * @param elem an OMElement
     *
     * @return the key, or null if not set
     */
    private String extractVirtualServiceKey(OMElement elem) {
        return elem.getAttributeValue(Q_KEY_ATTRIBUTE);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.pg.config.IServiceFactory#extractDisplayName(org.
     * apache.axiom.om.OMElement)
     */
    public String extractDisplayName(OMElement elem) {
        String name = elem.getAttributeValue(Q_NAME_ATTRIBUTE);
        if (name == null)
            throw createAndLogException("0050.0031", null);
        return name;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.pg.config.IServiceFactory#extractServiceKey()
     */
    public String extractServiceKey(OMElement elem) {
        return elem.getAttributeValue(Q_SERVICE_KEY_ATTRIBUTE);
    }

    /**
     * Extracts and returns URL
     *
     * @param elem an OMElement
     *
     * @return OMAttribute
     */
    private OMAttribute extractURL(OMElement elem) {
        // If url attribute is not set in VSD then it will return null
        return elem.getAttribute(Q_URL_ATTRIBUTE);
    }

    /**
     * Extracts and returns system version of a service
     *
     * @param elem an OMElement
     *
     * @return OMAttribute
     */
    private OMAttribute extractSystemVersion(OMElement elem) {
        return elem.getAttribute(Q_SYSTEM_VERSION_ATTRIBUTE);
    }

    /**
     * Extracts and returns virtual service version
     *
     * @param elem an OMElement
     *
     * @return OMAttribute
     */
    private OMAttribute extractUserVersion(OMElement elem) {
        return elem.getAttribute(Q_USER_VERSION_ATTRIBUTE);
    }

    /**
     * Extracts and returns the type of the service
     *
     * @param elem an OMElement
     *
     * @return a String indicating the type
     */
    private String extractServiceType(OMElement elem) {
        OMAttribute type = elem.getAttribute(Q_TYPE_ATTRIBUTE);
        // A missing type attribute defaults to SERVICE_VIRTUAL.
        return type == null ? SERVICE_VIRTUAL : type.getAttributeValue();
    }

    /**
     * Returns the Service type for Axis stack based on inSequence contents
     *
     * @param vsdElement an OMElement
     *
     * @return ServiceType
     */
    private ServiceType extractServiceTypeForAxisStack(OMElement vsdElement) {
        OMElement definition = vsdElement.getFirstChildWithName(Q_DEFINITION_ELEMENT);

        OMElement inSequenceElement = definition.getFirstChildWithName(Q_INSEQUENCE_ELEMENT);

        String inseqString = inSequenceElement.toString();

        // A plain text search of the serialized inSequence. The placeholder anywhere inside it,
        // even in an attribute or text, marks the service as REST in the SOAP stack.
        if (inseqString.contains("${sys:resource_path}"))
            return ServiceType.REST_IN_SOAP_STACK;
        else
            return ServiceType.SOAP;
    }

    /**
     * Executes creation handlers
     *
     * @param service an PGService
     * @param vsd an OMElement
     */
    private void executeCreationHandlers(Service service, OMElement vsd) {
        List<ICreationHandler> creationHandlers = getCreationHandlers(service);
        for (ICreationHandler creationHandler : creationHandlers) {
            try {
                creationHandler.handleCreate(vsd, service);
            } catch (DeploymentException de) {
                throw createAndLogException("0050.0037", service.getName());
            } catch (Throwable t) {
                // catch everything as per contract of the interface to allow
                // subsequent handlers to be called.
                String serviceName = VersioningUtils.getServiceNameWithVersion(service);
                logger.error("0050.0047", new Object[] {
                    "creationHandler", serviceName, t.getMessage() }, t);
            }

        }
    }

    /**
     * Extracts the transports from the vspace definition if available
     *
     * @param service an PGService
     *
     * @param elem an OMElement
     */
    private void extractTransports(Service service, OMElement elem) {
        OMAttribute trans;
        String transports;
        trans = elem.getAttribute(Q_TRANSPORTS_ATTRIBUTE);

        if (trans != null) {
            transports = trans.getAttributeValue();

            // A missing attribute or the value "all" leaves the exposed transports unset.
            // Otherwise the value is split on spaces and commas. Example: "http, https" gives
            // [http, https].
            if (transports != null && !"all".equals(transports)) {
                StringTokenizer st = new StringTokenizer(transports, " ,");
                ArrayList<String> transportList = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (token.length() == 0)
                        continue;
                    transportList.add(token);
                }
                service.setExposedTransports(transportList);
            }
        }
    }

    /**
     * Extracts the trace attribute (enable/disable) tracing for the given service
     *
     * @param service an PGService
     *
     * @param elem an OMElement
     */
    private void extractTraceAttribute(PGService service, OMElement elem) {
        OMAttribute trace = elem.getAttribute(Q_TRACE_ATTRIBUTE);

        if (trace != null) {
            String traceValue = trace.getAttributeValue();
            if (traceValue != null) {
                // Only the exact values enable (1) and disable (0) change the trace state. Any
                // other value leaves it as it was.
                if (traceValue.equals("enable")) {
                    service.setTraceState(1);
                } else if (traceValue.equals("disable")) {
                    service.setTraceState(0);
                }
            }
        }
    }

    /**
     * Extracts the description element of this virtual service.
     *
     * @param service an PGService
     *
     * @param elem an OMElement
     */
    private void extractDescription(Service service, OMElement elem) {
        OMElement descriptionElement = elem.getFirstChildWithName(Q_DESCRIPTION_ELEMENT);
        if (descriptionElement != null) {
            // The description text is stored trimmed.
            service.setDescription(descriptionElement.getText().trim());
        }
    }

    /**
     * Returns the resources element from the OMElement and sets it on the
     * given service.
     *
     * @param service an PGService
     * @param elem an OMElemen
     * @return resources element
     */
    private OMElement extractResources(Service service, OMElement elem) {
        OMElement resources = elem.getFirstChildWithName(Q_RESOURCES_ELEMENT);
        if (resources == null)
            throw createAndLogException("0050.0031", RESOURCES_ELEMENT);
        service.setResources(resources);
        return resources;
    }

    /**
     * Extracts policy element from within the resources element and
     * adds it to the given service. Assumes that the given resources element
     * has not had the policy element removed.
     *
     * @param service an PGService
     * @param elem an OMElement
     */
    private void extractPolicy(PGService service, OMElement elem) {
        OMElement policy = elem.getFirstChildWithName(Q_POLICY_ELEMENT);
        // policy element is optional
        service.setPolicyElement(policy);
    }

    /**
     * Extracts the wsdl element from within the resources element and
     * adds it to the given service. Assumes that the given resources element
     * has not had the wsdl element removed.
     *
     * @param service an PGService
     * @param elem an OMElement
     *
     * @return an OMElement corresponding to a WSDL definition top-level (wsdl)
     *         element.
     */
    private OMElement extractWsdl(PGService service, OMElement elem) {
        OMElement wsdl = elem.getFirstChildWithName(Q_WSDL_ELEMENT);
        if (wsdl == null)
            throw createAndLogException("0050.0031", RESOURCES_ELEMENT + "/" + WSDL_ELEMENT);
        service.setWSDL(wsdl);
        return wsdl;
    }

    /***
     * Extracts and adds any xslt entries to the given PGService
     * assuming that the given OMElement is a synapse config resources element
     * containing xslt elements
     *
     * @param service an PGService
     * @param elem  an OMElement
     */
    private void extractXslt(Service service, OMElement elem) {
        Iterator xslts = elem.getChildrenWithName(Q_XSLT_ELEMENT);
        if (xslts != null) {
            while (xslts.hasNext()) {
                OMElement xsltEntry = (OMElement) xslts.next();
                // The key is null if the xslt entry has no id attribute. Only the first child
                // element of the entry is stored.
                String key = xsltEntry.getAttributeValue(Q_ID_ATTR);

                OMElement xslt = xsltEntry.getFirstElement();
                service.addXsltEntry(key, xslt);
            }
        }
    }

    /**
     * Extracts properties and parameter elements from within the resources
     * element and pass them on to the given PGService, These can be
     * used to register properties/parameters for the Synapse configuration.
     * e.g. eventing properties
     *
     * @param proxy an PGService
     * @param elem an OMElement
     * @param name a String
     */
    private void extractParameters(PGService proxy, OMElement elem, String name) {
        for (Iterator props = elem.getChildrenWithName(Q_PARAMETER_ELEMENT); props.hasNext();) {
            Object o = props.next();
            if (!(o instanceof OMElement)) {
                throw createAndLogException("0050.0038", name);
            }

            OMElement prop = (OMElement) o;
            OMAttribute pname = prop.getAttribute(new QName("", "name"));
            // A parameter without a name attribute aborts creation with 0050.0038.
            if (pname == null) {
                throw createAndLogException("0050.0038", name);
            }

            // A parameter without a child element is stored as trimmed text. Otherwise its first
            // child element is stored and any surrounding text is ignored.
            OMElement propertyValue = prop.getFirstElement();
            if (propertyValue == null) {
                proxy.addParameter(pname.getAttributeValue(), prop.getText().trim());
            } else {
                proxy.addParameter(pname.getAttributeValue(), propertyValue);
            }
        }
    }

    /**
     * Extracts and parses any consumers element. Consumers metadata may be of
     * interesting to advanced policy.
     *
     * @param elem  an OMElement
     */
    private void extractConsumers(OMElement elem) {
        OMElement consEl = elem.getFirstChildWithName(Q_CONSUMERS_EL);
        if (consEl != null) {
            RegisteredConsumersParser consumersParser = getRegisteredConsumersParser();
            consumersParser.parseXML(consEl);
            // Detaching also removes the element from the VSD tree held by the service, because
            // definition is a child of that element.
            consEl.detach();
        }
    }

    /**
     * Sets up inSequence/outSequence and FaultSequence for the given service
     *
     * @param proxy an PGService
     * @param definition an OMElement
     *
     * @param serviceName a String
     */
    private void setUpInOutFaultSequences(Service proxy, OMElement definition, String serviceName) {

        // One outbound mediator instance is shared by the in, out and fault sequences.
        PGOutboundMediator outboundMediator = new PGOutboundMediator();
        SequenceMediatorFactory seqMedFact = (SequenceMediatorFactory) mediatorFactoryProvider.getMediatorFactory(Q_SEQUENCE);

        // Useful point to introduce additional mediators. e.g. encryption of
        // message body
        Collection<Class<?>> possibleSendMediators = new ArrayList<Class<?>>();
        possibleSendMediators.add(SendMediator.class);
        possibleSendMediators.add(ContentMediator.class);
        possibleSendMediators.add(ContextMediator.class);

        setUpInSequence(proxy, definition, outboundMediator,
                        seqMedFact, serviceName, possibleSendMediators);
        setUpOutSequence(proxy, definition, outboundMediator,
                        seqMedFact, possibleSendMediators);
        setUpFaultSequence(proxy, definition, outboundMediator,
                        seqMedFact, possibleSendMediators, serviceName);
    }

    /**
     * Sets up inSequence for the given service
     *
     * @param proxy an PGService
     * @param elem an OMElement
     *
     * @param outboundMediator a PGOutboundMediator instance
     * @param medFact a SequenceMediatorFactory instance
     *
     * @param serviceName a String
     * @param possibleSendMediators the classes of the mediators whose
     *        position are of interest.
     *
     */
    @SuppressWarnings("resource")
    private void setUpInSequence(Service proxy,
                                OMElement elem,
                                PGOutboundMediator outboundMediator,
                                SequenceMediatorFactory medFact,
                                String serviceName,
                                Collection<Class<?>> possibleSendMediators) {

        OMElement inSequenceElement = elem.getFirstChildWithName(Q_INSEQUENCE_ELEMENT);
        // An inSequence is mandatory. Missing it aborts creation with 0050.0032 "in".
        if (inSequenceElement == null)
            throw createAndLogException("0050.0032", "in");

        Properties prop = new Properties();
        prop.put("VirtualService_Name", serviceName);
        // These properties are handed to the sequence factory so the in sequence can refer to the
        // service by key and by versioned display name. The fault sequence receives the same two
        // properties.
        prop.put("VirtualService_Display_Name", VersioningUtils.getServiceNameWithVersion(proxy));

        ServiceTypeAwareSequenceMediator inSeq = (ServiceTypeAwareSequenceMediator) medFact
                .createMediator(inSequenceElement, prop);
        inSeq.setServiceType(proxy.getServiceType());


        // Create non-preemptive and enforcing mediators

        if(engageNonPreemptiveMediator(elem)) {
            List<Mediator> medList = inSeq.getList();
            // Added at index 0 before the RequestCompressorMediator is prepended, so the
            // compressor still ends up ahead of it.
            medList.add(0,new NonPremptiveAuthMediator());
        }

        addSwaggerDocumentMediatorIfRequired(elem, inSeq);

        // The order of these insertions sets the final order. The outbound mediator goes in just
        // before the first send-like mediator. The enforcer then goes in at that send's new index,
        // so it lands between them: [..., outbound, enforcer, send].
        prependMediatorToSequence(outboundMediator, inSeq, possibleSendMediators);

        EnforcingMediator enforcer = new EnforcingMediator(serviceName);
        enforcer.setDisplayName(VersioningUtils.getServiceNameWithVersion(proxy));
        prependMediatorToSequence(enforcer, inSeq, possibleSendMediators);

        // Handle/remove the compressed part of inbound message
        prependMediatorToSequence(new RequestCompressorMediator(), inSeq);

        // The in sequence also moves its headers mediator and send to the end. See
        // reorderMediators.
        reorderMediators(inSeq, true);
        proxy.setTargetInLineInSequence(inSeq);
    }

    /**
     * Adds a RestResourceFilterMediator to the sequence for REST services.
     *
     * @param elem an OMElement
     * @param inSeq a SequenceMediator instance
     *
     */
    private void addSwaggerDocumentMediatorIfRequired(OMElement elem, SequenceMediator inSeq) {
        boolean restService = PGRestServiceFactory.isRestService(elem);
        if(!restService)
        {
            return;
        }
        Swagger swaggerModel = PGRestServiceFactory.getSwaggerModel();
        RestResourceFilterMediator mediator = new RestResourceFilterMediator(swaggerModel);
        // Appended at the end of the in sequence. The later reorder moves the headers mediator and
        // send back behind it.
        inSeq.getList().add(mediator);
    }

    /**
     * Return true if the vsd has non-preemptive authentication settings like
     * HTTP Token or content based HTTPToken;
     *
     * @param elem an OMElement
     * @return true if the non-preemptive authentication mediator is needed
     */
    private boolean engageNonPreemptiveMediator(OMElement elem) {
        boolean result = false;
        try {
            // These paths are absolute from a service root element. Only the first definition, the
            // first inSequence and the first id-consumer are examined.
            String xpathReqBasAuthStr = "/syn:service/syn:definition[1]/syn:inSequence[1]"
                    + "/syn:requireHTTPAuthToken[1]";

            String xpathIdenConUsingHttpAuthStr = "/syn:service/syn:definition[1]/syn:inSequence[1]"
                    + "/syn:id-consumer[1][@rule='HttpToken']";

            String xpathIdenConAnonNotAllowed = "/syn:service/syn:definition[1]/syn:inSequence[1]"
                    + "/syn:id-consumer[1][@allow-anon='false']";

            SynapseXPath xpath = new SynapseXPath(xpathReqBasAuthStr);
            String prefix = "syn";
            String nsUri = "http://ws.apache.org" + "/ns/synapse";
            xpath.addNamespace(prefix, nsUri);
            Object reqBasicAuthNode = xpath.selectSingleNode(elem);
            if (reqBasicAuthNode != null) {
                result = true;
            } else {
                // Check for identity consumer
                xpath = new SynapseXPath(xpathIdenConUsingHttpAuthStr);
                xpath.addNamespace(prefix, nsUri);
                Object idenConsUsingHttpAuthNode = xpath.selectSingleNode(elem);
                xpath = new SynapseXPath(xpathIdenConAnonNotAllowed);
                xpath.addNamespace(prefix, nsUri);
                Object idenConAnonNotAllowed = xpath.selectSingleNode(elem);
                // The identity-consumer case needs both conditions on that first id-consumer: rule
                // HttpToken and allow-anon false. Either one alone gives false.
                result = idenConAnonNotAllowed != null && idenConsUsingHttpAuthNode != null ? true
                        : false;
            }
        } catch (Exception e) {
            // Any exception in this code will be caught and logged here only
            logger.error("0050.0032", e.getLocalizedMessage());
        }
        return result;
    }


    /**
     * Sets up outSequence for the given service
     *
     * @param service a PGService
     * @param elem an OMElement
     *
     * @param outboundMediator a PGOutboundMediator instance
     *
     * @param medFact a SequenceMediatorFactory instance
     *
     * @param possibleSendMediators the classes of the mediators whose
     *        position is of interest.
     */
    private void setUpOutSequence(Service service, OMElement elem,
                                  PGOutboundMediator outboundMediator,
                                  SequenceMediatorFactory medFact,
                                  Collection<Class<?>> possibleSendMediators) {
        OMElement outSequenceElement = elem.getFirstChildWithName(Q_OUTSEQUENCE_ELEMENT);
        if (outSequenceElement != null) {
            ServiceTypeAwareSequenceMediator outSeq = (ServiceTypeAwareSequenceMediator) medFact
                    .createMediator(outSequenceElement, new Properties());
            outSeq.setServiceType(service.getServiceType());
            prependMediatorToSequence(outboundMediator, outSeq, possibleSendMediators);
            service.setTargetInLineOutSequence(outSeq);

            // Important to ensure that the message (specifically the body
            // i.e. payload) is
            // encrypted before compressing
            if (service instanceof PGService &&
                    ((PGService) service).getPolicyElement() != null) {
                // Each index-0 prepend goes ahead of the ones made before it. Before
                // reorderMediators runs, the head of outSeq reads ResponseCompressor,
                // RemoveAddressingHeaders, EncryptResponse. Only the encrypt step depends on a
                // policy element, so extractPolicy must run before the sequences are set up.
                prependMediatorToSequence(new EncryptResponseMediator(), outSeq);
            }
            // Add mediator on outbound path for removing all the addressing headers
            prependMediatorToSequence(new RemoveAddressingHeadersMediator(), outSeq);

            // If required by messaging endpoint, compress payload on outbound
            // route
            prependMediatorToSequence(new ResponseCompressorMediator(), outSeq);

            // Execute out-sequence in specific (desired) order
            reorderMediators(outSeq, false);
        } else {
            // An outSequence is mandatory. The fault sequence, by contrast, is optional.
            throw createAndLogException("0050.0032", "out");
        }
    }

    /**
     * Sets up faultSequence for the given service
     *
     * @param service a PGService
     * @param elem an OMElement
     *
     * @param possibleSendMediators the classes whose relative order we are
     *        interested in when performing special re-ordering operations.
     * @param outboundMediator a PGOutboundMediator instance
     * @param medFact a SequenceMediatorFactory instance
     * @param serviceName a String
     */
    @SuppressWarnings("resource")
    private void setUpFaultSequence(Service service, OMElement elem,
                                   PGOutboundMediator outboundMediator,
                                   SequenceMediatorFactory medFact,
                                   Collection<Class<?>> possibleSendMediators,
                                   String serviceName) {

        OMElement faultSequenceElement = elem.getFirstChildWithName(Q_FAULTSEQUENCE_ELEMENT);
        if (faultSequenceElement != null) {
            Properties prop = new Properties();
            prop.put("VirtualService_Name", serviceName);
            prop.put("VirtualService_Display_Name", VersioningUtils.getServiceNameWithVersion(service));
            ServiceTypeAwareSequenceMediator faultSeq =
                (ServiceTypeAwareSequenceMediator) medFact.createMediator(faultSequenceElement,
                    prop);
            faultSeq.setServiceType(service.getServiceType());
            // The fault sequence is never passed to reorderMediators. Its mediators keep the order
            // produced by these prepends.
            prependMediatorToSequence(outboundMediator, faultSeq, possibleSendMediators);
            service.setTargetInLineFaultSequence(faultSeq);
            if (service instanceof PGService &&
                    ((PGService) service).getPolicyElement() != null) {
                prependMediatorToSequence(new EncryptResponseMediator(), faultSeq);
            }
            // Add mediator on fault path for removing all the addressing headers
            prependMediatorToSequence(new RemoveAddressingHeadersMediator(), faultSeq);

            // If required by messaging endpoint, compress payload on outbound
            // route
            prependMediatorToSequence(new ResponseCompressorMediator(), faultSeq);
        }
    }

    /**
     * Extracts and set the endpoint element containing WSDL/URL information for
     * a target endpoint;
     *
     * @param service an PGService
     * @param elem an OMElement
     */
    private void extractEndpoint(Service service, OMElement elem) {
        OMElement endpointElement = elem.getFirstChildWithName(Q_ENDPOINT_ELEMENT);
        // The endpoint element is optional here. validateInSequence later requires either this
        // element or an endpoint inside the inSequence send.
        if (endpointElement != null) {
            PGEndpointFactory factory = PGEndpointFactory.get();
            Endpoint endPoint = factory.getEndpointFromElement(endpointElement, true);
            service.setTargetInLineEndpoint(endPoint);
        }
    }

    /**
     * Extracts the WSDL-related information from the vspace definition XML
     *
     * @param service an PGService
     * @param wsdl an OMElement
     */
    private void handleWsdlVariations(PGService service, OMElement wsdl) {
        OMAttribute wsdlURI = wsdl.getAttribute(Q_URI_ATTRIBUTE);
        // An explicit uri attribute takes precedence over inline content. A malformed URI aborts
        // creation.
        if (wsdlURI != null) {
            try {
                service.setWsdlURI(new URI(wsdlURI.getAttributeValue()));
            } catch (URISyntaxException e) {
                throw createAndLogException("0050.0037", e.getLocalizedMessage());
            }
        } else {
            // Without a uri, the inline WSDL 1.1 definitions element is used first, then the WSDL
            // 2.0 description. If neither is present, the wrapper element stored by extractWsdl
            // stays as the WSDL.
            OMElement wsdl11 = wsdl.getFirstChildWithName(new QName(
                    "http://schemas.xmlsoap.org/wsdl/", "definitions"));
            if (wsdl11 != null) {
                service.setWSDL(wsdl11);
            } else {
                OMElement wsdl20 = wsdl.getFirstChildWithName(new QName("http://www.w3.org/ns/wsdl",
                        "description"));
                if (wsdl20 != null)
                    service.setWSDL(wsdl20);
            }
        }
    }

    /**
     * Prepends mediator to a SequenceMediator passed in
     *
     * @param mediator The mediator which is to be added to the start of the
     *        sequence.
     *
     * @param seq the SequenceMediator to use
     */
    private void prependMediatorToSequence(Mediator mediator,
                                           SequenceMediator seq) {
        // A null mediator or sequence is ignored.
        if (mediator != null && seq != null) {
            List<Mediator> list = seq.getList();
            list.add(0, mediator);
        }
    }

    /**
     * As above, but will prepend the given mediator in the correct position
     * relative to any specific mediators in the list. As this method handles a
     * "set" of possible Mediator types (either send, header or message
     * payload handling), it allows such operations to proceed without
     * having to "know" what other class is also present.
     *
    *
     * @param mediatorToAdd the mediator to add into the sequence
     *
     * @param seq the SequenceMediator to add to
     *
     * @param classTypes the list of classTypes to use when checking for the
     *        "send" mediator presence.
     */
    private static void prependMediatorToSequence(Mediator mediatorToAdd,
                                                  SequenceMediator seq,
                                                  Collection<Class<?>> classTypes) {
        // Inserts mediatorToAdd directly before the first mediator that is an instance of any of
        // classTypes, and returns after one insertion. If no mediator in the sequence matches, the
        // sequence is left unchanged. Example: with [Log, Send] and SendMediator.class in
        // classTypes, the result is [Log, mediatorToAdd, Send].
        if (mediatorToAdd != null && seq != null && !CollectionUtils.eitherNullOrEmpty(classTypes)) {
            List<Mediator> list = seq.getList();

            for (int idx = 0; idx < list.size(); idx++) {
                Object medObj = list.get(idx);
                for (Class<?> classType : classTypes) {
                    if (classType.isAssignableFrom(medObj.getClass())) {
                        list.add(idx, mediatorToAdd);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Re-orders the RequestResponseProcessingMediators within the given
     * SequenceMediator. We expect a static order of mediators to be present in
     * each SequenceMediator with the following criteria. 1. The compression
     * mediator should be the top-most RequestResponseProcessingMediator in the
     * inSequence 2. All other RequestResponseProcessingMediators should be
     * inserted between this and the Send mediator in the inSequence. This
     * method enforces those criteria on the specified inSeq.
     *
     * @param inSeq an inSequence SequenceMediator
     *
     * @param isInseq true if the the SequenceMediator is an inSequence and
     * Send mediator is the last mediator in the inSequence
     */
    private static void reorderMediators(SequenceMediator inSeq, boolean isInseq) {
        // Collects the RequestResponseProcessingMediators, sorts them by their natural order, and
        // puts them back as one block at the index of the first one found. Example: [A, R2, B, R1]
        // with R1 before R2 becomes [A, R1, R2, B]. Mediators of other types keep their relative
        // order.
        List<Mediator> list = inSeq.getList();

        Mediator headersMediator = null;
        Mediator sendMediator = null;
        List<RequestResponseProcessingMediator> orderedMedList = new ArrayList<RequestResponseProcessingMediator>();
        int oldPosition = -1;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Mediator mediator = list.get(i);
            if (mediator instanceof HTTPHeadersMediator) {
                headersMediator = mediator;
            }
            if (mediator instanceof SendMediator ||
                mediator instanceof ContentMediator ||
                mediator instanceof ContextMediator ||
                mediator instanceof DynamicRoutingMediator) {
                // If several send-like mediators are present, only the last one seen is kept here.
                // Only that one is moved to the end. The same applies to headersMediator.
                sendMediator = mediator;
            }
            if(mediator instanceof RequestResponseProcessingMediator) {
                if(oldPosition == -1) {
                    oldPosition = i;
                }
                orderedMedList.add((RequestResponseProcessingMediator)mediator);
            }
        }

        if (oldPosition != -1) {
            Collections.sort(orderedMedList);
            list.removeAll(orderedMedList);
            // Every removed mediator sat at or after oldPosition, so the shortened list is never
            // shorter than oldPosition. When the sizes are equal, appending gives the same result
            // as inserting.
            if(list.size() > oldPosition) {
                list.addAll(oldPosition, orderedMedList);
            } else {
                list.addAll(orderedMedList);
            }
        }

        // Runs after the sort, so mediators appended earlier end up ahead of the headers mediator
        // and the send. This includes the REST resource filter. The send always ends up last.
        if (isInseq) {
            //For inseqeunces HTTPHeadersMediator and SendMediator
            //should be positioned the end of the in-sequence.
            if (headersMediator != null) {
                list.remove(headersMediator);
            }
            if (sendMediator != null) {
                list.remove(sendMediator);
            }
            if (headersMediator != null) {
                list.add(headersMediator);
            }
            if (sendMediator != null) {
                list.add(sendMediator);
            }
        }
    }

    /**
     * Validates that the in sequence has a send with an endpoint, or that the
     * definition has an endpoint
     *
     * @param definition an OMElement
     *
     * @return true if valid
     */
    private boolean validateInSequence(OMElement definition) {
        boolean support = false;
        try {
            // selectSingleNode yields the first matching send in document order. Only a direct
            // endpoint child of that send counts here.
            Object sendEl = inSeqSendXPath.selectSingleNode(definition);
            if (sendEl != null && sendEl instanceof OMElement) {
                // only want to record the fact that the inSequence contains a
                // send with some target endpoint information.
                // However, the send doesn't need to contain target endpoint
                // information, just some call parameters
                // But if this is present, we MUST see well-formed target
                // endpoint information
                OMElement endpoint = ((OMElement) sendEl).getFirstChildWithName(Q_ENDPOINT_ELEMENT);
                if (endpoint != null) {
                    return true;
                }
            }

            // A virtual service does not need a send in its inSequence if it
            // specifies its own local inbound endpoint.
            // Sort of the equivalent of virtual hosting while not specifying the
            // host.
            Object endpointEl = endpointXPath.selectSingleNode(definition);
            if (endpointEl != null && endpointEl instanceof OMElement) {
                support = true;
            }

        } catch (Exception e) {
            // Any exception in this code will be caught and logged here only
            logger.error("0050.0037", e.getMessage());
        }

        return support;
    }

    /**
     * Validate the out sequences exists or not
     *
     * @param definition an OMElement
     *
     * @return true if the out sequence exists and contains a send
     */
    private boolean validateOutSequence(OMElement definition) {
        boolean support = false;
        try {
            Object outSeq = outSeqXPath.selectSingleNode(definition);
            if (outSeq != null && outSeq instanceof OMElement) {
                // only want to record the fact that the outSeq contains a send.
                OMElement sendEl = ((OMElement) outSeq).getFirstChildWithName(Q_SEND_ELEMENT);
                if (sendEl != null) {
                    support = true;
                }
            }

        } catch (Exception e) {
            // Any exception in this code will be caught and logged here only
            logger.error("0050.0037", e.getMessage());
        }

        return support;
    }


    /**
     * Parses the given XML string into an OMElement
     *
     * @param xml the XML string
     * @return the document element
     */
    static public OMElement createOMElement(String xml) throws OMException, XMLStreamException,
            UnsupportedEncodingException {

        // The string is encoded as UTF-8 bytes before parsing.
        ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        XMLStreamReader reader = StAXUtils.createXMLStreamReader(bais);
        StAXOMBuilder builder = new StAXOMBuilder(reader);
        return builder.getDocumentElement();
    }

    /**
     * Create PGException with given key and message using PGException(Class,
     * String, Object[])
     *
     * @param key
     * @param msg
     * @return
     */
    private PGException createAndLogException(String key, String msg) {
        // No cause is attached when this overload is used.
        return createAndLogException(key, new Object[] {
            msg }, null);
    }

    /**
     * Logs the given key and message and creates a PGException using
     * PGException(Class, String, Object[])
     *
     * @param key
     * @param msg
     * @param t
     * @return
     */
    private PGException createAndLogException(String key, Object[] msg, Throwable t) {
        logger.error(key, msg, t);
        return new PGException(PGServiceFactory.class, key, msg);
    }

    /**
     * Gets an instance of configuration
     *
     * @return the configuration
     */
    private PGConfiguration getConfig() {
        return (PGConfiguration) ConfigUtil.getInstance().getBean(
                "pgconfiguration");
    }

    /**
     * Sets an instance of registered consumers parser
     *
     * @param registeredConsumersParser a RegisteredConsumersParser instance
     */
    public void setRegisteredConsumersParser(RegisteredConsumersParser registeredConsumersParser) {
        this.registeredConsumersParser = registeredConsumersParser;
    }

    /**
     * Gets an instance of registered consumers parser
     *
     * @return a RegisteredConsumersParser instance
     */
    public RegisteredConsumersParser getRegisteredConsumersParser() {
        return registeredConsumersParser;
    }
}
