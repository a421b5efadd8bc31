/*
 * Masks an XML payload in place. The content's string form is encoded with the gateway charset and
 * parsed into a namespace-aware DOM. That DOM goes to MaskingUtils.maskXml with the masker's
 * namespace map and criteria, and the result is serialized back and written into the same content
 * object through convertFromString. A null masker leaves the content untouched, and any exception
 * along the way is logged while the same content object is still returned.
 */
package com.zallador.pg.content.masking;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.PayloadMasker;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.MaskingUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.synapse.MessageContext;
import org.w3c.dom.Document;

public class DefaultPayloadMaskingHandler implements IPayloadMaskingHandler<String> {
    // Logging related initialization
    final static ILoggingResources LOG_RES=ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(DefaultPayloadMaskingHandler.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
    static ILogger logger=LOG_RES.logger();

    @Override
    public IContent maskContent(IContent content, PayloadMasker payloadMasker) {

        if(payloadMasker==null){
            return content;
        }

        try {
            Document source = null;
            
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps namespace URIs on the parsed nodes; the masker's namespace
            // map is passed to maskXml next to the criteria.
            domFactory.setNamespaceAware(true);
            // payload comes from outside, do not resolve external entities or DTDs
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = domFactory.newDocumentBuilder();
            // The same gateway charset is used for these bytes, for the transformer's output
            // encoding and for decoding the output stream, so the text goes out and back with one
            // encoding.
            source = documentBuilder
                    .parse(new ByteArrayInputStream(content.getAsString().getBytes(BaseUtils.getAPIGatewayCharsetEncoding())));

            Document maskedXmlDoc = MaskingUtils.maskXml(source, payloadMasker.getNsMap(), payloadMasker.getMaskingCriteria());
            // A transformer made without a stylesheet copies the masked DOM unchanged into the
            // stream; OMIT_XML_DECLARATION is not set, so the default XML declaration is written.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, BaseUtils.getAPIGatewayCharsetEncoding());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(maskedXmlDoc), new StreamResult(outputStream));
            // Surrounding whitespace of the serialized form is trimmed before it replaces the
            // content.
            String maskedContent = outputStream.toString(BaseUtils.getAPIGatewayCharsetEncoding()).trim();
            content.convertFromString(maskedContent);
        } catch(Exception e) {
            logger.errorString(() -> "Error while masking content : "+ e.getMessage());
            logger.debugStackTrace(() -> e.getMessage(), e);
        }

        return content;
    }

    @Override
    public void handle(MessageContext messageContext, IContent content) {

    }

    @Override
    public void prepateInput(PayloadMasker payloadMasker) {
        
    }

    @Override
    public String getSupportedIdentifierTypes() {
        return PayloadIdentifierTypes.XPATH.toString();
    }

}
