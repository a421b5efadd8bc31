/*
 * Keeps a JSON payload as a string under the "jsonString" property of an Axis2 MessageContext and
 * turns it back into SOAP envelopes or elements. Parsing, caching and builder-type lookups go to
 * the COMMON_UTILS bean, fetched from ConfigProvider on each call, and any exception from it is
 * rewrapped as an AxisFault that carries only the message. The unwrapped build and validateContent
 * set the service's "wrapJsonPayload" parameter to "false" for the length of the call, then set it
 * to "true" in a finally block. This lets the multi-root builders and formatters run in unwrapped
 * mode. The read methods need text already cached by putToCache.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.utils.ICommonUtils;
import com.zallador.wsstack.json.multiroot.JsonMultiRootBadgerfishBuilder;
import com.zallador.wsstack.json.multiroot.JsonMultiRootBadgerfishFormatter;
import com.zallador.wsstack.json.multiroot.JsonMultiRootBuilder;
import com.zallador.wsstack.json.multiroot.JsonMultiRootFormatter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportUtils;

public final class RESTUtil {
    /**
     * Property key that holds the raw JSON text; the other methods use the same "jsonString"
     * literal directly.
     */
    public static final String JSON_STRING_PROP_NAME = "jsonString";

    private RESTUtil(){}
    
    /**
     * Re-parses the cached string into an envelope and returns the first child of its body. The
     * text is encoded with the context's charset from TransportUtils, so the bytes given to the
     * parser match the encoding it reads with.
     */
    public static OMElement getFromCache(MessageContext axisCtx) throws AxisFault {
        String contentStr = (String )axisCtx.getProperty(JSON_STRING_PROP_NAME);

        return getFromStream(axisCtx, new ByteArrayInputStream(contentStr.getBytes(Charset.forName(TransportUtils.getCharSetEncoding(axisCtx))))).getBody().getFirstElement();
     }
    
    /**
	 * For unwrapped JSON messages we have to use the appropriate
	 * JsonMultiRoot builder. If the builder type for the message is not
	 * "application/json/badgerfish" or "application/json",
	 * the existing envelope of the message context is returned.
	 * 
	 * 
	 * @param axisCtx	the messageContext
	 * @return the built SOAPEnvelope or the existing SOAP envelope if no multi-root builder applies
	 * @throws AxisFault
	 */
    public static SOAPEnvelope getUnWrappedFromCache(MessageContext axisCtx) throws AxisFault {
        String contentStr = (String)axisCtx.getProperty(JSON_STRING_PROP_NAME);
        // The content type is mapped to a builder type, and that builder type picks the multi-root
        // builder.
        String contentType = (String) axisCtx.getProperty("ContentType");

        AxisService axisService = axisCtx.getAxisService();
        try {
            	// The parameter is set on the shared AxisService, not on this message, and the
            	// finally block sets it to "true" whether the build succeeds or throws.
            	if (axisService != null)
                    axisService.addParameter("wrapJsonPayload", "false");	// force unwrapped

                Builder builder = null;
                
                final String builderType = getBuilderType(contentType);
                
                if("application/json".equals(builderType)){
                    builder = new JsonMultiRootBuilder();
                }else if("application/json/badgerfish".equals(builderType)){
                    builder = new JsonMultiRootBadgerfishBuilder();               	
                }
                
                // A fresh envelope is built from the cached text only for the two JSON builder
                // types; any other type falls through to the context's current envelope.
                if(builder!=null) {   
					SOAPEnvelope envelope = (SOAPEnvelope) builder.processDocument(
						new ByteArrayInputStream(contentStr.getBytes(Charset.forName(TransportUtils.getCharSetEncoding(axisCtx)))), builderType, axisCtx);
					return envelope;
                }
                
                return axisCtx.getEnvelope();
            } finally {
        		if (axisService != null)
                        axisService.addParameter("wrapJsonPayload", "true");	// reset to wrapped (default)
            } 
        } 
    
    public static SOAPEnvelope getAsEnvFromCache(MessageContext axisCtx) throws AxisFault {
        String contentStr = (String )axisCtx.getProperty("jsonString");
        
        // A missing or empty cache gives an empty SOAP 1.2 default envelope, and no parse is
        // attempted.
        if (contentStr ==null || contentStr.isEmpty()) {
        	SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
        	return factory.getDefaultEnvelope();
        }

        
        return getFromStream(axisCtx, new ByteArrayInputStream(contentStr.getBytes(Charset.forName(TransportUtils.getCharSetEncoding(axisCtx)))));
     }
    
    public static String getAsStringFromCache(MessageContext axisCtx) throws AxisFault {
        // Returns the cached text as stored, or null when nothing was cached.
        return (String )axisCtx.getProperty("jsonString");
     }

    /**
     * Any exception from the COMMON_UTILS parser becomes an AxisFault that holds only its message.
     */
    private static SOAPEnvelope getFromStream(MessageContext axisCtx, InputStream is) throws AxisFault {
    	ICommonUtils utils = (ICommonUtils) ConfigProvider.getInstance()
				.getBeanProvider().getBean("COMMON_UTILS");
    	SOAPEnvelope soapEnvelope=null;

    	try {
    		soapEnvelope=utils.getFromStream(axisCtx,is);
		} catch (Exception e) {
			throw new AxisFault(e.getMessage());
		}
    	return soapEnvelope;
    }
    
    /**
     * FactoryConfigurationError is an Error, not an Exception, so the catch below lets it through
     * unchanged; every other failure is rewrapped as an AxisFault.
     */
    public static SOAPEnvelope getEnvelopeFromStream(InputStream is) throws  AxisFault, XMLStreamException, FactoryConfigurationError{
    	ICommonUtils utils = (ICommonUtils) ConfigProvider.getInstance()
				.getBeanProvider().getBean("COMMON_UTILS");
		SOAPEnvelope soapEnvelope=null;
    	try {
    		soapEnvelope=(SOAPEnvelope) utils.getEnvelopeFromStream(is);
		} catch (Exception e) {
			throw new AxisFault(e.getMessage());
		}
    	return soapEnvelope;
    }

    public static void putToCache(MessageContext axisCtx, boolean unwrap) throws AxisFault {
    	ICommonUtils utils = (ICommonUtils) ConfigProvider.getInstance()
				.getBeanProvider().getBean("COMMON_UTILS");
    	try {
    		// The unwrap flag is passed through to COMMON_UTILS as given.
    		utils.putToCache(axisCtx,unwrap);
		} catch (Exception e) {
			throw new AxisFault(e.getMessage());
		}
    }

    public static void putToCache(MessageContext axisCtx) throws AxisFault {
    	ICommonUtils utils = (ICommonUtils) ConfigProvider.getInstance()
				.getBeanProvider().getBean("COMMON_UTILS");
    	try {
    	    utils.putToCache(axisCtx);
		} catch (Exception e) {
			throw new AxisFault(e.getMessage());
		}
    }

    /**
     * Serializes the current message with the multi-root JSON formatter chosen by messageType and
     * discards the bytes, so the only outcome is whether formatting throws. Any other message type
     * does nothing.
     */
    public static void validateContent(MessageContext axisCtx, String messageType) throws AxisFault {

        AxisService axisService = axisCtx.getAxisService();
        try {
        	if (axisService != null)
        		axisService.addParameter("wrapJsonPayload", "false");	// force unwrapped
        	
            MessageFormatter formatter = null;
            
            if ("application/json".equals(messageType)){
                    formatter = new JsonMultiRootFormatter();
            }else if ("application/json/badgerfish".equals(messageType)){
            		formatter = new JsonMultiRootBadgerfishFormatter();
            }

			if (formatter != null) {
				OMOutputFormat format = new OMOutputFormat();
				// The formatter encodes with the context's charset, the same one the cache readers
				// use to decode.
				format.setCharSetEncoding(TransportUtils.getCharSetEncoding(axisCtx));
	            formatter.getBytes(axisCtx, format);
			}
       	
        }
        finally {
    		if (axisService != null)
                axisService.addParameter("wrapJsonPayload", "true");	// reset to wrapped (default)
    	}
    }

    public static void putToCache(MessageContext axisCtx, String jsonContent) throws AxisFault {
        // Stores the text as given and overwrites any earlier value.
        axisCtx.setProperty("jsonString", jsonContent);
    }

    public static boolean isContentCached(MessageContext axisCtx) {
        // True for any non-null value, including an empty string, which getAsEnvFromCache then
        // treats as no content.
        return (axisCtx.getProperty("jsonString") != null);
    }
    
	private static String getBuilderType(String contentType) {
		// Looks up the COMMON_UTILS bean on every call and lets it map the content type to a
		// builder type string.
		ICommonUtils utils = (ICommonUtils) ConfigProvider.getInstance().getBeanProvider().getBean("COMMON_UTILS");
		return utils.getBuilderType(contentType);
	}
}
