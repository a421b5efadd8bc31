/*
 * Converts a JSON request body into an Axiom XML tree wrapped in a SOAP 1.2 envelope.
 * processJSONString decodes the stream with the charset from the message context, calls parse and
 * puts the result into the envelope body. parse reads the JSON as StAX events, using either the
 * BadgerFish or the mapped Jettison convention, and replays each event into a namespace-repairing
 * Woodstox writer that builds an XML string. It then re-parses that string with Axiom. In mapped
 * mode, element and attribute namespaces come from the two maps keyed by local name, so those maps
 * must be set before parse runs.
 */
package com.zallador.pg.rest2soap.contentTypes.json;

import com.ctc.wstx.stax.WstxOutputFactory;

import com.zallador.pg.utils.Utils;
import com.zallador.wsstack.json.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMMetaFactory;
import org.apache.axiom.om.util.StAXParserConfiguration;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.badgerfish.BadgerFishXMLInputFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONTokener;
import org.codehaus.jettison.mapped.MappedXMLInputFactory;

public class JSONToXMLBuilder {
	/**
	 * Maps an element local name to the prefix and URI used in mapped mode. The lookup uses only
	 * the local name, so elements with the same name at any depth get the same namespace; the
	 * default empty map leaves every element in no namespace.
	 */
	private Map<String,XMLNamespaces> allNamespaces = new HashMap<String,XMLNamespaces>();
	/**
	 * Attribute counterpart of allNamespaces; its setter stores the argument as given, null
	 * included.
	 */
	private Map<String,XMLNamespaces> allAttributeNameSpaces = new HashMap<String,XMLNamespaces>();
	  /**
	   * Fixed at construction; it picks both the reader convention and the element-writing branch
	   * in parse.
	   */
	  private boolean isBadgerfish;

	    public JSONToXMLBuilder(boolean bdgrFish){
	        this.isBadgerfish = bdgrFish;
	    }

	    /**
	     * Returns the whole envelope, not just the converted element, and wraps the three checked
	     * parse exceptions in AxisFault.
	     */
	    public OMElement processJSONString(InputStream inputStream, MessageContext messageContext) throws AxisFault {

	        String charSetEncoding = (String) messageContext.getProperty("CHARACTER_SET_ENCODING");
	        // A missing or whitespace-only charset property falls back to UTF-8.
	        if (StringUtils.isBlank(charSetEncoding)) {
	            charSetEncoding = "UTF-8";
	        }

	        SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
	        // Default envelope with an empty body that receives the converted element.
	        SOAPEnvelope envelope = factory.getDefaultEnvelope();

			String jsonString = JsonUtils.getJSONContent(inputStream, messageContext, charSetEncoding);
	        try{
	            OMElement jsonElement = parse(jsonString);
	            envelope.getBody().addChild(jsonElement);
	            return envelope;
	        } catch (JSONException e) {
	        	throw AxisFault.makeFault(e);
	        } catch (XMLStreamException e) {
	        	throw AxisFault.makeFault(e);
	        } catch (IOException e) {
	        	throw AxisFault.makeFault(e);
	        }
	    }

	    /**
	     * Goes JSON text, then StAX events, then an XML string, then an Axiom tree; the string
	     * round trip detaches the result from the Jettison reader.
	     */
	    public OMElement parse(String payload) throws JSONException, XMLStreamException, IOException{
	        StringWriter sw = new StringWriter();
	        XMLStreamReader reader = null;
	        if(isBadgerfish){
	            reader = getBadgerfishReader(payload);
	        }else{
	            reader = getJSONReader(payload);
	        }
	        XMLOutputFactory factory = new WstxOutputFactory();
	        // Repairing mode lets the writer emit xmlns declarations itself for any prefix and URI
	        // passed to writeStartElement or writeAttribute, so namespaces taken from the maps are
	        // declared without explicit writeNamespace calls.
	        factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
	        XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(sw);
	        xmlStreamWriter.writeStartDocument();
	        while(reader.hasNext()){
	            int x = reader.next();
	            switch(x){
	                case XMLStreamReader.START_ELEMENT:
	                    if(isBadgerfish){
	                        // BadgerFish events already carry prefix and namespace from the JSON,
	                        // so they are copied unchanged.
	                        xmlStreamWriter.writeStartElement(reader.getPrefix(),reader.getLocalName(),reader.getNamespaceURI());
	                    }else{
	                    	// Empty prefix and URI put the element in no namespace unless the map
	                    	// has an entry; with {"order" -> ("p","urn:x")}, element order is
	                    	// written as p:order bound to urn:x.
	                    	String prefix = "";
	                    	String uri = "";
	                    	String localName = reader.getLocalName();
							XMLNamespaces xmlNamespaces = getAllNamespaces().get(localName);
	                    	if (xmlNamespaces != null) {
	                    		prefix = xmlNamespaces.getPrefix();
	                    		uri = xmlNamespaces.getUri();
	                    	}
	                        xmlStreamWriter.writeStartElement(prefix,localName,uri);
	                    }
	                    int namespaceCount = reader.getNamespaceCount();
	                    // Declarations the reader reports are copied in reverse of the reader's
	                    // index order.
	                    for(int i = namespaceCount-1; i >= 0;i--){
	                        xmlStreamWriter.writeNamespace(reader.getNamespacePrefix(i),reader.getNamespaceURI(i));
	                    }
	                    int attributeCount = reader.getAttributeCount();
	                    for(int i = 0; i < attributeCount;i++){
	                    	String prefix = reader.getAttributePrefix(i);
	                    	String uri = reader.getAttributeNamespace(i);
	                    	String localName = reader.getAttributeLocalName(i);
	                    	// A map entry for the attribute's local name replaces the reader's
	                    	// prefix and namespace; otherwise the reader's values are kept.
	                    	XMLNamespaces attXmlNameSpace = getAllAttributeNameSpaces().get(reader.getAttributeLocalName(i));
	                    	if (attXmlNameSpace != null) {
	                    		prefix =attXmlNameSpace.getPrefix();
	                    		uri = attXmlNameSpace.getUri();
	                    	}
	                        xmlStreamWriter.writeAttribute(prefix,uri,localName,reader.getAttributeValue(i));
	                    }
	                    break;

	                case XMLStreamReader.END_ELEMENT:
	                    xmlStreamWriter.writeEndElement();
	                    break;

	                case XMLStreamReader.PROCESSING_INSTRUCTION:
	                    xmlStreamWriter.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
	                    break;

	                case XMLStreamReader.CHARACTERS:
	                    String text = reader.getText();
	                    // Text fully wrapped in CDATA markers becomes a real CDATA section:
	                    // "<![CDATA[a<b]]>" yields writeCData("a<b"), via substring(9, length -
	                    // 3).
	                    if (isCDataSection(text)) {
	                        xmlStreamWriter.writeCData(text.substring(CDATA_START.length(), text.length() - CDATA_END.length()));
	                    } else {
	                        xmlStreamWriter.writeCharacters(text);
	                    }
	                    break;

	                case XMLStreamReader.COMMENT:
	                    xmlStreamWriter.writeComment(reader.getText());
	                    break;

	                case XMLStreamReader.DTD:
	                    xmlStreamWriter.writeDTD(reader.getText());
	                    break;

	                case XMLStreamReader.ENTITY_REFERENCE:
	                    xmlStreamWriter.writeEntityRef(reader.getLocalName());
	                    break;

	                case XMLStreamReader.CDATA:
	                    xmlStreamWriter.writeCData(reader.getText());
	                    break;

	                // Whitespace-only events are dropped.
	                case XMLStreamReader.SPACE:
	                    break;

	                case XMLStreamReader.START_DOCUMENT:
	                    break;

	                case XMLStreamReader.END_DOCUMENT:
	                    break;

	                // Any other event type raises a RuntimeException, which processJSONString does
	                // not convert to AxisFault.
	                default:
	                    throw new RuntimeException("Error in converting JSON to XML");
	            }
	        }
	        xmlStreamWriter.writeEndDocument();
	        xmlStreamWriter.flush();
	        xmlStreamWriter.close();
	        // Encoded as UTF-8 whatever the request charset was, because the JSON was already
	        // decoded into a Java string.
	        InputStream is = new ByteArrayInputStream(sw.toString().getBytes("UTF-8"));
	        // NON_COALESCING keeps CDATA sections apart from adjacent text, so the sections
	        // written above reach the Axiom tree.
	        XMLStreamReader xmlStreamReader = StAXUtils.createXMLStreamReader(StAXParserConfiguration.NON_COALESCING, is);
	        OMMetaFactory omFactory = OMAbstractFactory.getMetaFactory();
	        return omFactory.createStAXOMBuilder(omFactory.getOMFactory(), xmlStreamReader).getDocumentElement();
	    }

	    private static final String CDATA_START = "<![CDATA[";
	    private static final String CDATA_END = "]]>";

	    /**
	     * True only when the text starts with the opening marker and the first closing marker
	     * after it sits exactly at the end. "<![CDATA[a]]>b]]>" fails because the first "]]>" is
	     * at 10, not 14; "<![CDATA[]]>", 12 characters, passes and yields an empty section.
	     */
	    private static boolean isCDataSection(String text) {
	        return text != null
	                && text.length() >= CDATA_START.length() + CDATA_END.length()
	                && text.startsWith(CDATA_START)
	                && text.indexOf(CDATA_END, CDATA_START.length()) == text.length() - CDATA_END.length();
	    }

	    protected XMLStreamReader getJSONReader(String payload) throws JSONException, XMLStreamException {
	        HashMap<String, String> xmlToJSNNamespaceMap = new HashMap<String, String>();
	        // Only the empty namespace is mapped, to an empty JSON prefix; output namespaces come
	        // from allNamespaces instead.
	        xmlToJSNNamespaceMap.put("", "");
	        MappedXMLInputFactory inputFactory = new MappedXMLInputFactory(xmlToJSNNamespaceMap);
	        return inputFactory.createXMLStreamReader( new JSONTokener(payload));
	    }

	    protected XMLStreamReader getBadgerfishReader(String payload) throws JSONException, XMLStreamException{
	        BadgerFishXMLInputFactory inputFactory = new BadgerFishXMLInputFactory();
	        return inputFactory.createXMLStreamReader( new JSONTokener(payload));
	    }

	    public void setAllNamespaces(Map<String,XMLNamespaces> allNamespaces){
	    	// A null map is ignored, so the previous map stays in use.
	    	if(allNamespaces!=null){
	    		this.allNamespaces = allNamespaces;
	    	}
	    }

	    public Map<String,XMLNamespaces> getAllNamespaces(){
	    	return allNamespaces;
	    }

	    public Map<String,XMLNamespaces> getAllAttributeNameSpaces() {
	    	return allAttributeNameSpaces;
	    }

	    public void setAllAttributeNameSpaces(Map<String, XMLNamespaces> allAttributeNameSpaces) {
	    	this.allAttributeNameSpaces = allAttributeNameSpaces;
	    }

}
