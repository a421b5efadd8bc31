/*
 * Converts message content into an Axiom element. JSON text is read into a Jackson tree, written
 * out as XML by Jackson's XmlMapper, parsed into Axiom, and its root is renamed to a fixed name.
 * Content of any other type is parsed directly as XML. Both mappers are created per instance.
 */
package com.zallador.pg.content.identification;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.util.CommonUtils;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

public class SimpleXMLToJSONConvertor implements JsonConvertor{

    /**
     * Replaces whatever root name XmlMapper writes, so that XPath over converted JSON always sees
     * this root name.
     */
    private static final String FAKE_MAIN_NODE = "fake-main-node";
    private ObjectMapper mapper;
    private XmlMapper xmlMapper;

    public SimpleXMLToJSONConvertor() {
        mapper = new ObjectMapper();
        xmlMapper = new XmlMapper();
    }

    String convertToXml(Object obj) throws IOException {
        String s = xmlMapper.writeValueAsString(obj);
        return s;
    }

    Object convertJson(String json) throws IOException {
        return mapper.readTree(json);
    }

    public OMElement convertJsonToXml(String json) throws IOException, XMLStreamException {
        String s = convertToXml(convertJson(json));
        OMElement rootElement = AXIOMUtil.stringToOM(s);
        rootElement.setLocalName(FAKE_MAIN_NODE);
        return rootElement;
    }

    /*
    Non-JSON content is parsed as XML; returns null if the content cannot be converted
     */
    @Override
    public OMElement convertJsonToXML(IContent iContent) {
        try {
            if(iContent == null || iContent.getContentType() == null){
                return null;
            }
            // The check is a prefix test, so "application/json; charset=UTF-8" counts as JSON,
            // while "text/json" is parsed as XML.
            if(!iContent.getContentType().startsWith("application/json")){
                return AXIOMUtil.stringToOM(iContent.getAsString());
            }
            try {
                return convertJsonToXml(iContent.getAsString());
            } catch (JsonParseException e) {
                // Content labelled JSON that fails to parse as JSON is tried as XML only when it
                // looks like XML.
                if (CommonUtils.isXMLObject(iContent.getAsString())) {
                    return AXIOMUtil.stringToOM(iContent.getAsString());
                } else {
                    return null;
                }
            }
        }catch (Exception e){
            // Any other failure, such as malformed XML or an I/O error from the mappers, also ends
            // in null.
            return null;
        }
    }

    /**
     * Runs the conversion on a fixed sample and discards the result.
     */
    public static void main(String[] args) throws Exception {
        SimpleXMLToJSONConvertor simpleXMLToJSONConvertor = new SimpleXMLToJSONConvertor();
        simpleXMLToJSONConvertor.convertJsonToXml("{\n" +
                "  \"getQuote\": {\n" +
                "    \"request\": {\n" +
                "      \"symbol\": \"IBM\"\n" +
                "    }\n" +
                "  }\n" +
                "}");
    }
}
