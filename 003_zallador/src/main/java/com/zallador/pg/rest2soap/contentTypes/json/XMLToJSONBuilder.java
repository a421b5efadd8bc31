/*
 * Serializes an Axiom element as JSON onto an output stream, using BadgerFish or a mapped writer
 * chosen at construction. The mapped writer ignores namespaces and receives the schema map and
 * SOAP-to-REST configurations, which it reads when each conversion starts, so setters must run
 * before convertXMLToJson. For a SOAP envelope, the first body element is converted. A fault with
 * non-empty reason text is replaced by a REST error body written straight to the stream.
 * Configurations can drop the root element and emit only its children.
 */
package com.zallador.pg.rest2soap.contentTypes.json;

import com.zallador.apigateway.api.model.soap.SOAPToRestConfigurations;
import com.zallador.pg.mediators.utils.AxisFreeUtil;
import com.zallador.pg.rest2soap.ElementSchemaData;
import com.zallador.pg.rest2soap.contentTypes.json.parser.NoMixedNodesMappedXmlStreamWriter;
import com.zallador.pg.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axis2.AxisFault;
import org.codehaus.jettison.badgerfish.BadgerFishConfiguration;
import org.codehaus.jettison.badgerfish.BadgerFishXMLStreamWriter;
import org.codehaus.jettison.mapped.Configuration;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.springframework.http.MediaType;

public class XMLToJSONBuilder {

    public XMLToJSONBuilder(boolean isBadgerFsh) {
        this.isBadgerfish = isBadgerFsh;
    }

    /**
     * Public and replaceable through setters; each conversion hands the current instances to the
     * mapped writer.
     */
    public Map<String, ElementSchemaData> elementSchemaDataMap = new HashMap<>();
    public SOAPToRestConfigurations configurations = new SOAPToRestConfigurations();
    private boolean isBadgerfish;

    protected XMLStreamWriter getJSONWriter(Writer writer) {
        Configuration configuration = new Configuration();
        // Namespace prefixes and URIs are left out of the JSON keys.
        configuration.setIgnoreNamespaces(true);
        MappedNamespaceConvention mnc = new MappedNamespaceConvention(configuration);
        return new NoMixedNodesMappedXmlStreamWriter(mnc, writer, elementSchemaDataMap, configurations);
    }

    protected XMLStreamWriter getBadgerfishJSONWriter(Writer writer) {
        BadgerFishConfiguration configuration = new BadgerFishConfiguration();
        return new BadgerFishXMLStreamWriter(writer, configuration);
    }

    public void convertXMLToJson(OMElement omelement, OutputStream out) throws AxisFault {
        try {
        	String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
            // The gateway charset encodes both the JSON output and the fault error body.
            OutputStreamWriter writer = new OutputStreamWriter(out, apiGatewayCharsetEncoding);

            XMLStreamWriter jsonWriter;
            if (isBadgerfish) {
                jsonWriter = getBadgerfishJSONWriter(writer);
            } else {
                jsonWriter = getJSONWriter(writer);
            }
            jsonWriter.writeStartDocument();

	    	OMElement root;
	    	if (omelement instanceof SOAPEnvelope) {
	    		SOAPEnvelope soapEnvelope = (SOAPEnvelope)omelement;
	    		SOAPBody body = soapEnvelope.getBody();
	    		// The first element of the body becomes the root; any later body elements are not
	    		// converted.
	    		root = body.getFirstElement();
	    		// check if root is SOAP Fault
	    		if (root instanceof SOAPFault) {
	    			SOAPFault soapFaultRoot = (SOAPFault)root;
	    			SOAPFaultReason soapFaultReason = soapFaultRoot.getReason();
	    			if (soapFaultReason != null) {
	    				String faultReasonString = soapFaultReason.getText();
	    				if ((faultReasonString != null) && (!faultReasonString.isEmpty())) {
	    					// Fault path: the error text goes to the stream and returns before
	    					// writeEndDocument. A fault with no reason, or an empty one, falls
	    					// through and is serialized like any element.
	    					String restErrorResponse = AxisFreeUtil.restErrorResponse(MediaType.parseMediaTypes("application/json"), faultReasonString);
	    					out.write(restErrorResponse.getBytes(apiGatewayCharsetEncoding));
	    			        return;
	    				}	
	    			}
	    		}
	    	} else {
	    		root = omelement;
	    	}
	    	// SOAP to REST Configuration changes
	    	if (!configurations.isRemoveRootElement()) {
	    		root.serialize(jsonWriter);
	    	}
	    	else {
	    		root.toString();
	        	// Each child is serialized as its own top-level JSON member, and
	        	// serializeAndConsume streams it without caching the child in the tree.
	        	Iterator<OMElement> rootNodes = root.getChildElements();
	        	while (rootNodes.hasNext()) {
	        		OMElement element = rootNodes.next();
	        		element.serializeAndConsume(jsonWriter);
	        	}
	    	}
            jsonWriter.writeEndDocument();
        } catch (IOException e) {
            throw AxisFault.makeFault(e);
        } catch (XMLStreamException e) {
            throw AxisFault.makeFault(e);
        } catch (IllegalStateException e){
            // IllegalStateException from the writer is reported as a namespace problem in mapped
            // JSON.
            throw new AxisFault("Mapped formatted JSON with namespaces are not supported in Axis2. Make sure that your request doesn't include namespaces or use the Badgerfish convention");
        }
    }

    public void setElementSchemaDataMap(Map<String, ElementSchemaData> elementSchemaDataMap) {
        this.elementSchemaDataMap = elementSchemaDataMap;
    }

    public void setConfigurations(SOAPToRestConfigurations configurations) {
        this.configurations = configurations;
    }
}
