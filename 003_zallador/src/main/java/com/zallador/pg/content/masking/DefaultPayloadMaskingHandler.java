/*
 * Masks XML payloads. maskContent parses the content's string form into a namespace-aware DOM and
 * passes it, with the masker's namespace map and criteria, to MaskingUtils.maskXml. It then
 * serialises the masked document back to a string in the gateway charset and writes it into the
 * same content object. A null masker leaves the content untouched, and exceptions are logged by
 * message code rather than thrown. handle and prepateInput have empty bodies, so maskContent is
 * the only working path.
 */
package com.zallador.pg.content.masking;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PayloadMasker;
import com.zallador.pg.mediators.routing.RuleMediator;
import com.zallador.pg.utils.MaskingUtils;
import com.zallador.pg.utils.Utils;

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

    final static PGLoggingResources LOG_RES =
            new PGLoggingResources(RuleMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);



    static PGLogger logger = LOG_RES.logger();

    @Override
    public void handle(MessageContext messageContext, IContent content){
        // Nothing to do in the handle method.

    }
    
    /**
     * Returns the same IContent instance it was given, changed in place; with no masker there is
     * nothing to mask.
     */
    public IContent maskContent(IContent content, PayloadMasker payloadMasker) {
        if(payloadMasker == null){
            return content;
        }
        try {
            Document source = null;
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness must be set before the builder is created; without it, prefixed
            // names would be parsed with no namespace URIs.
            domFactory.setNamespaceAware(true);
            // do not resolve external entities or DTDs from the payload
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder  = domFactory.newDocumentBuilder();
            // The string is encoded with the gateway charset, the same one set on the transformer
            // and used to decode the output, so text goes through a single encoding both ways.
            source = documentBuilder.parse(new ByteArrayInputStream(content.getAsString().getBytes(Utils.getAPIGatewayCharsetEncoding())));
            Document maskedXmlDoc = MaskingUtils.maskXml(source, payloadMasker.getNsMap(), payloadMasker.getMaskingCriteria());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, Utils.getAPIGatewayCharsetEncoding());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(maskedXmlDoc), new StreamResult(outputStream));
            // Trimming drops any whitespace the transformer leaves around the serialised document.
            String maskedContent = outputStream.toString(Utils.getAPIGatewayCharsetEncoding()).trim();
            content.convertFromString(maskedContent);
        } catch (Exception e) {
            logger.error("0103.0067");
        }

        return content;
    }

    public void prepateInput(PayloadMasker payloadMasker) {
        //Currently not doing anything
    }

    /**
     * Reports XPath as the identifier type, which matches the XML masking done here.
     */
    public String getSupportedIdentifierTypes() {
        return PayloadIdentifierTypes.XPATH.toString();
    }
}
