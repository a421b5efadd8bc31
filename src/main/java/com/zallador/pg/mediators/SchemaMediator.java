/*
 * Validates the XML body of each message against the XML Schemas attached to the service, for SOAP
 * messages read through Axis2 and for REST messages. On first use, init(...) builds one Schema
 * from the service's schema documents, with a resolver that serves imports from those documents by
 * target namespace, and fills a pool of SAX parsers. Each mediate(...) call then borrows a parser
 * from the pool, validates the body with a new Validator from the shared Schema, and returns the
 * parser in a finally block. Any validation or read failure is logged with the service name,
 * exchange pattern and body, and rethrown as a policy violation.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.PGRestService;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Schema Mediator.
 * This mediator will Validates XML against schema present in wsdl.
 * Doesn't work for RAW payloads
 */

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST})
public class SchemaMediator extends NamedAbstractMediator
{
    // Property key that can turn the tolerate-duplicates schema feature off; it defaults to "true"
    // when the key is absent.
    private static final String PG_SCHEMA_VALIDATION_TOLERATE_DUPLICATES = "pg.schema.validation.tolerateDuplicates";
    // Property key for the namespace-growth feature; when the key is absent, its default is taken
    // from defaultOptNameSpaceGrowth.
    private static final String PG_SCHEMA_VALIDATION_NAMESPACEGROWTH = "pg.schema.validation.namespacegrowth";

    private static final String TOLERATE_DUPLICATES = "http://apache.org/xml/features/internal/tolerate-duplicates";
    private static final String NAMESPACE_GROWTH = "http://apache.org/xml/features/namespace-growth";

    // Default for namespace growth. init(...) resets it to "false", and getSchemaSourceMap(...)
    // switches it to "true" when two schema documents share a target namespace, before init reads
    // the property.
    String defaultOptNameSpaceGrowth = "false";

	String proxyServiceName;

	// Pool of parsers that is also the monitor for borrowing and returning them; mediate(...)
	// blocks while it is empty.
	List<SAXParser> parsers = new ArrayList<SAXParser>();
    static final PGLoggingResources LOG_RES = new PGLoggingResources(SchemaMediator.class,
            PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    // Combined schema of the service, built once by init(...) and shared by every call to
    // mediate(...).
    private Schema cachedSchema;

	// Set last in init(...), so a non-null value means the schema and the pool are both ready;
	// mediate(...) calls init(...) while it is null.
	private volatile SAXParserFactory spf = null;

    /**
     * Abstract Mediator expects an Unique name
     * 
     * @param name
     *            Mediator
     */
    public SchemaMediator(String name)
    {
        super(name);
    }
    
    // Used when the proxy service name is known at construction; otherwise the name is set through
    // setProxyServiceName(...).
    public SchemaMediator(String name,String proxyServiceName)
    {
        super(name);
        this.proxyServiceName=proxyServiceName;
    }

    // Returns true once the body validates, and true without validating when a non-Axis2 context
    // carries no XML body; every other failure ends in a PolicyViolationException.
    @Override
    public boolean mediate(MessageContext synCtx)
    {
        boolean result = false;
        String corrId = "";
        String bodyStr = null;
        
        if (synCtx instanceof Axis2MessageContext)
        {
        	bodyStr = getBodyString(synCtx);        
        }
        else
        {
        	bodyStr = getAxisFreeBodyString(synCtx);
        	//not xml payload ... ignore
        	if (bodyStr == null) return true;
        }
        // init(...) is synchronized and returns at once if the schema already exists, so
        // concurrent first calls build the schema and the pool only once.
        if (spf == null) init(synCtx);

		SAXParser saxParser = null;
		try
        {
			// Waits until another call returns a parser, and loops because the list can be emptied
			// again between the notify and this thread taking the lock.
			synchronized (parsers) {
				do {
					if (parsers.size() == 0)
						parsers.wait();
					if (parsers.size() > 0)
						saxParser = parsers.remove(0);
				} while (saxParser == null);
			}
			// The body string is re-encoded as UTF-8 bytes and parsed by the borrowed parser's
			// reader, which carries the schema and the entity settings made in init(...).
			SAXSource bodySrc = new SAXSource(saxParser.getXMLReader(),
					new InputSource(new ByteArrayInputStream(
							bodyStr.getBytes("UTF-8"))));
            // A new Validator is made per message because a Validator is not meant for concurrent
            // use, while the Schema can be shared.
            Validator validator = cachedSchema.newValidator();
            validator.validate(bodySrc);
            result = true;

            // Correlation ID and trace output are only computed when trace is on; non-Axis2
            // messages get no trace line.
            if (logger.isTraceEnabled())
            {
                corrId = pgUgen.getCorrelationIDFromMsgCntx(synCtx);
                if (synCtx instanceof Axis2MessageContext)
                {
                    org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) synCtx)
                            .getAxis2MessageContext();
                    logger.trace("0070.0034", new Object[] { corrId, synCtx.getTo(),
                            axis2MC.getAxisOperation().getMessageExchangePattern(), bodyStr });
                }
            }
        } catch (PolicyViolationException pve)
        {
            // Policy violations pass through unchanged, so they are not wrapped a second time by
            // the generic handler below.
            logger.trace("0070.9999", new Object[] { corrId, pve.getLocalizedMessage() }, pve);
            throw pve;
        } catch (Exception e)
        {
            String proxyName = VersioningUtils.getServiceNameWithVersion(synCtx);
            // Non-Axis2 contexts have no Axis operation, so "axis-free" stands in the log and the
            // message for the exchange pattern.
            String msgExchangePattern = "axis-free";
            if (synCtx instanceof Axis2MessageContext) {
            	org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
            	AxisOperation ao = axis2MC.getAxisOperation();
            	msgExchangePattern = ao.getMessageExchangePattern();
            }
            logger.error("0070.0026", new Object[] { proxyName, msgExchangePattern, bodyStr }, e);
            String msg = LOG_RES.newMessage("0070.0026", new Object[] { proxyName, msgExchangePattern, bodyStr }).getMessage();
					throw getPolicyViolationException(synCtx, ((Object) this).getClass(),
							"0070.0026", msg, e);

		} finally {
			// clean up and return the parser back
			if (saxParser != null) {
				// The parser is reset before it goes back to the pool, so no state from this
				// message reaches the next borrower.
				saxParser.reset();
				synchronized (parsers) {
					parsers.add(saxParser);
					parsers.notify();
				}
			}
		}
        return result;
    }

    // Assumes every non-Axis2 context is a RestMessageContext. It returns the response body as XML
    // for responses and the request body otherwise; mediate(...) reads a null result as a non-XML
    // payload.
    private String getAxisFreeBodyString(MessageContext synCtx) {
		RestMessageContext rmc = (RestMessageContext) synCtx;
		if (rmc.isResponse()) {
			return rmc.getResponseBodyAsXml();
		}
		return rmc.getRequestBodyAsXml();
    }

	// Returns the first child element of the SOAP body as a string, "" when the envelope, body or
	// element is missing, and null only when there is no Axis2 context.
	private String getBodyString(MessageContext synCtx) {
		MessageContext _synCtx = synCtx;
		Axis2MessageContext c2ctx = ((Axis2MessageContext) _synCtx);
		org.apache.axis2.context.MessageContext axis2MC = c2ctx.getAxis2MessageContext();
		
        String bodyStr = null;
        if (axis2MC != null)
        {
            SOAPEnvelope soapEnv = axis2MC.getEnvelope();

            if (soapEnv != null)
            {
                SOAPBody body = soapEnv.getBody();

                if (body != null)
                {
                    OMElement bodyEl = body.getFirstElement();

                    if (bodyEl != null)
                    {
                        bodyStr = bodyEl.toString();
                    }
                }
            }

            if (bodyStr == null)
            {
                bodyStr = "";
            }
        }
        return bodyStr;
    }

    /**
	 * Builds the schema from the schemas of the service once and prepares
	 * the pool of parsers used by mediate(...).
	 */
	protected synchronized void init(MessageContext synCtx) {
		if (cachedSchema != null)
			return;
        // Reset before getSchemaSourceMap(...), which can raise it to "true" on duplicate target
        // namespaces, so the property read below gets the right default.
        defaultOptNameSpaceGrowth = "false";
        String serviceName=null;

		try {
            List<Source> allSources = new ArrayList<Source>();
            Map<String, String> sourceMap = null;
             serviceName =VersioningUtils.getServiceNameWithVersion(synCtx);
            // Fills allSources with one DOMSource per schema document and returns the serialized
            // documents keyed by target namespace, for the resource resolver.
            sourceMap=getSchemaSourceMap(synCtx, allSources);

			SchemaFactory sFac = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// "http://www.w3.org/2001/XMLSchema"
            
            if(PGPropertyPlaceholderConfigurer.getAllProperties()!=null) {
            // The property wins when set; otherwise the duplicate-namespace flag decides, so
            // schemas that split one namespace over several documents turn namespace growth on.
            String isNamespacegrowth=PGPropertyPlaceholderConfigurer.getAllProperties().getProperty(PG_SCHEMA_VALIDATION_NAMESPACEGROWTH, defaultOptNameSpaceGrowth);
                boolean nameSpaceGrowth = Boolean.parseBoolean(isNamespacegrowth);
                 sFac.setFeature(NAMESPACE_GROWTH, nameSpaceGrowth);
           }
			// imports are resolved from the serialized schemas by namespace;
			// honour every schemaLocation so no import of a namespace is skipped
			sFac.setResourceResolver(new SchemaResourceResolver(sourceMap));
			sFac.setFeature("http://apache.org/xml/features/honour-all-schemaLocations", true);
            //Tolerate schemas having the same global definitions; otherwise an exception like "x is already defined" is thrown.
            //Can be switched off with the PG_SCHEMA_VALIDATION_TOLERATE_DUPLICATES property.
            boolean shldTolerateDuplicationNamesInschema = true;
            if(PGPropertyPlaceholderConfigurer.getAllProperties()!=null){
            String shldTolerateDuplicateProp=PGPropertyPlaceholderConfigurer.getAllProperties().getProperty(PG_SCHEMA_VALIDATION_TOLERATE_DUPLICATES, "true");
            shldTolerateDuplicationNamesInschema=Boolean.parseBoolean(shldTolerateDuplicateProp);
            }
			
			sFac.setFeature(TOLERATE_DUPLICATES, shldTolerateDuplicationNamesInschema);
			
			// Every schema document is passed at once, so cross-document references can resolve
			// against documents given directly as well as through the resolver.
			cachedSchema = sFac.newSchema(allSources.toArray(new Source[allSources.size()]));
            logger.debug("0070.0033", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(synCtx), serviceName });
			
			//now prepare the pool of parsers that can be reused by .mediate()
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// message bodies are untrusted: never load external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setSchema(cachedSchema);
			// Pool size comes from the gateway configuration bean; a value below 1 becomes 1 (for
			// example 0 gives one parser), so mediate(...) never waits on a pool that can never
			// fill.
			PGConfiguration pgConfig = (PGConfiguration) ConfigUtil.getInstance().getBean("pgconfiguration");
			int pCount = pgConfig.getSchemaValidationPoolSize();
			if (pCount < 1) pCount = 1;
			for (int idx = 0; idx < pCount; idx++) {
				SAXParser saxParser = factory.newSAXParser();
				// Each parser is added under the pool's lock with a notify, so a caller already
				// waiting in mediate(...) can take it at once.
				synchronized (parsers) {
					parsers.add(saxParser);
					parsers.notify();
				}
			}
			// Published last, once the schema and the pool are ready.
			spf = factory;

		} catch (IOException e) {
            // All three failure types are logged and reported the same way, as message "0070.0032"
            // naming the service.
            logger.error("0070.0032", new Object[] { serviceName },e);
			throw getPolicyViolationException(synCtx, ((Object) this).getClass(), "0070.0032",
					e, new Object[] { serviceName });
		} catch (ParserConfigurationException e) {
            logger.error("0070.0032", new Object[] { serviceName }, e);
			throw getPolicyViolationException(synCtx, ((Object) this).getClass(), "0070.0032",
					e, new Object[] { serviceName });
		} catch (SAXException e) {
            logger.error("0070.0032", new Object[] { serviceName }, e);
			throw getPolicyViolationException(synCtx, ((Object) this).getClass(), "0070.0032",
					e, new Object[] { serviceName });
		}
	}

    // Serializes each schema document of the service into an indented string, adds it to sourceMap
    // under its targetNamespace and adds its DOMSource to allSources.
    private Map<String, String> getSchemaSourceMap(MessageContext synCtx, List<Source> allSources) throws IOException
    {
        List<XmlSchema> schemas = getSchema(synCtx);
        String systemID = null;
        Map<String, String> sourceMap = new HashMap<String, String>();
        for (Object object : schemas)
        {
            // Entries that are not XmlSchema instances are skipped.
            if (object instanceof XmlSchema)
            {
                XmlSchema xs = (XmlSchema)object;
                Document[] d_arr = xs.getAllSchemas();
                for (Document d : d_arr)
                {
                    Source src = new DOMSource(d);
                    StringWriter sw = new StringWriter();
                    // systemID is never assigned, so every source gets a null system ID.
                    src.setSystemId(systemID);
                    OutputFormat format = new OutputFormat(d);
                    format.setLineWidth(65);
                    format.setIndenting(true);
                    format.setIndent(2);
                    XMLSerializer serializer = new XMLSerializer(sw, format);
                    serializer.serialize(d);
                    String s = sw.toString();
                    Element documentElement = d.getDocumentElement();
                    String tName = documentElement.getAttribute("targetNamespace");

                    // Documents without a targetNamespace stay out of the map, so the resolver
                    // cannot serve them for imports, but they are still added to allSources.
                    if(null == tName || tName.equals(""))
                    {
                        
                        logger.debugString("targetNamespace not found. Not adding the entry to sourceMap");
                    }
                    else
                    {
                      // With a repeated namespace the later document replaces the earlier one in
                      // the map, and namespace growth is flagged on.
                      if(sourceMap.containsKey(tName))
                      {
                          defaultOptNameSpaceGrowth = "true";
                          logger.info("0070.0172", new Object[] {tName});
                      }
                        sourceMap.put(tName, s);
                    }
                    logger.trace("0070.0038", new Object[] { pgUgen
                            .getCorrelationIDFromMsgCntx(synCtx), VersioningUtils.getServiceNameWithVersion(synCtx), sw.toString() });
                    allSources.add(src);

                }
            }

        }
        
        return sourceMap;
    }

    // Axis2 contexts take the schemas from the AxisService; other contexts take them from the
    // PGRestService stored under the "PGService" property.
    private List<XmlSchema> getSchema(MessageContext synCtx)
    {
        List<XmlSchema> schemas;
        if (synCtx instanceof Axis2MessageContext)
        {
            org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext)synCtx).getAxis2MessageContext();
            AxisService axisSvc = axis2MC.getAxisService();
            schemas = axisSvc.getSchema();
        }
        else
        {
            PGRestService pgRestService = (PGRestService)synCtx.getProperty("PGService");
            schemas = pgRestService.getSchema();

        }
        return schemas;
    }

	public String getProxyServiceName() {
		return proxyServiceName;
	}

	public void setProxyServiceName(String proxyServiceName) {
		this.proxyServiceName = proxyServiceName;
	}

    // Serves imported schemas from the serialized map by namespace URI only, ignoring systemId and
    // publicId, so imports never go to the schemaLocation.
    class SchemaResourceResolver implements LSResourceResolver
    {
        /*
         * we will cache sourceMap of resolve the imported Resource Schemas
         */
        private Map<String, String> sourceMap;

        /**
         * Constructor for SchemaResourceResolver
         * @param sourceMap serialized schemas keyed by target namespace
         * 
         */
        public SchemaResourceResolver(Map<String, String> sourceMap)
        {
            this.sourceMap = sourceMap;
        }

        /**
         * Implementation of LSResourceResolver
         * @param type 
         * @param baseURI 
         * @param systemId 
         * @param publicId 
         * @param namespaceURI 
         * 
         */
        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
                String baseURI)
        {
            // An unknown namespace gives null string data, since the map lookup returns null.
            return new SchemaLSInput(publicId, systemId, baseURI, sourceMap.get(namespaceURI));
        }
    }

    /**
     * SchemaLSInput represents a resolved input to read the schema from.
     * 
     */
    class SchemaLSInput implements LSInput
    {
        /*
         * publicId of the resource
         */
        private String publicId;

        /*
         * system Id of the resource
         */
        private String systemId;

        /*
         * baseUri of the resource
         */
        private String baseURI;

        /*
         * stringData of the resource
         */
        private String stringData;

        public SchemaLSInput(String publicId, String systemId, String baseURI, String stringData)
        {
            this.publicId = publicId;
            this.systemId = systemId;
            this.baseURI = baseURI;
            this.stringData = stringData;
        }

        public String getBaseURI()
        {
            return this.baseURI;
        }

        public InputStream getByteStream()
        {
            return null;
        }

        public boolean getCertifiedText()
        {
            return false;
        }

        public Reader getCharacterStream()
        {
            return null;
        }

        public String getEncoding()
        {
            return null;
        }

        public String getPublicId()
        {
            return this.publicId;
        }

        public String getStringData()
        {
            return this.stringData;
        }

        public String getSystemId()
        {
            return this.systemId;
        }

        /**
         * setBaseURI is the only setter that stores its value; every other setter ignores its
         * argument.
         */
        public void setBaseURI(String baseURI)
        {
            this.baseURI = baseURI;

        }

        public void setByteStream(InputStream byteStream)
        {
        }

        public void setCertifiedText(boolean certifiedText)
        {
        }

        public void setCharacterStream(Reader characterStream)
        {
        }

        public void setEncoding(String encoding)
        {
        }

        public void setPublicId(String publicId)
        {
        }

        public void setStringData(String stringData)
        {
        }

        public void setSystemId(String systemId)
        {
        }

    }

}
