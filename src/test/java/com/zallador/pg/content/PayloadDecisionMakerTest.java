/*
 * Loads selected beans from the packaged Spring configuration into a context set on ConfigUtil. It
 * then runs PayloadDecisionMaker.makeDecision on a message context holding a stub content of a
 * chosen media type and body. The identified helper reduces each decision to one string: the
 * identifier kind, the evaluate result and the matched value, so each assertion checks the choice
 * and the read together. Two further tests call WebServicesContent and ContentHandlerUtils
 * directly on how converted content is taken back.
 */
package com.zallador.pg.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.xml.sax.SAXParseException;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.util.ConfigUtil;

/**
 * Payload identification (content routing, variables, payload-based application finding): the content handling
 * manager as package/config/resources/pg-config.xml wires it picks the handler by the payload's media type, the
 * identifier of that handler's kind is used, and the handler reads the value; a payload with only an XPath
 * identifier, or of a media type without a handler, goes to the XML handler. A transformation result for a
 * payload of a media type other than XML or JSON is kept as it is.
 */
public class PayloadDecisionMakerTest {

	@BeforeClass
	public static void wireContentHandling() {
		// Bean definitions are read without creating the beans, and only the four needed are
		// copied, so no other bean in the file is instantiated. The relative path resolves only
		// when the working directory is the project root.
		DefaultListableBeanFactory definitions = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(definitions)
				.loadBeanDefinitions(new FileSystemResource("package/config/resources/pg-config.xml"));
		GenericApplicationContext context = new GenericApplicationContext();
		for (String name : new String[] { IContentHandlingManager.BEAN_NAME, "jsonPathHandler", "textHandler",
				"defaultPayloadIdentificationHandler" }) {
			context.registerBeanDefinition(name, definitions.getBeanDefinition(name));
		}
		context.refresh();
		ConfigUtil.getInstance().setBeanContext(context);
	}

	/** The kind of the identifier used and the value it reads from the payload, or "none". */
	private static String identified(final String contentType, final String body, String... identifiers)
			throws Exception {
		// Stub content: media type and body are fixed by the arguments, every setter is a no-op,
		// and getContent returns the body as UTF-8 bytes.
		IContent content = new IContent() {
			public void setContentType(String type) {
			}

			public String getContentType() {
				return contentType;
			}

			public void setContent(Object content) {
			}

			public Object getContent() {
				return body.getBytes(StandardCharsets.UTF_8);
			}

			public void setEncoding(String encoding) {
			}

			public ParserTypes getParserType() {
				return null;
			}
		};
		Map<String, PayloadIdentifier> byType = new HashMap<String, PayloadIdentifier>();
		for (String identifier : identifiers) {
			String type = identifier.substring(0, identifier.indexOf(':'));
			byType.put(type, new PayloadIdentifier(type, identifier.substring(type.length() + 1)));
		}
		PGAxis2MessageContext synCtx = new PGAxis2MessageContext(new MessageContext(), new SynapseConfiguration(),
				null);
		synCtx.setContent(content);
		PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.makeDecision(synCtx, byType);
		PayloadIdentifier chosen = decision.getPayloadIdentifier();
		// No identifier fits the chosen handler, reported as none.
		if (chosen == null) {
			return "none";
		}
		@SuppressWarnings("unchecked")
		IPayloadIdentificationHandler<Object> handler = (IPayloadIdentificationHandler<Object>) decision.getHandler();
		Object input = handler.prepareInput(chosen);
		// The matched value is asked for with false as the last argument; a failed match shows as
		// null, as in regex false null.
		return chosen.getType() + " " + handler.evaluate(decision.getContent(), input) + " "
				+ handler.getMatchingValue(decision.getContent(), input, false);
	}

	@Test
	public void mediaTypePicksTheHandlerAndItsIdentifier() throws Exception {
		String[] all = { "jsonPath:$.order.type", "xpath://type", "regex:type=\\w+" };
		// JSON, XML and plain text each pick the identifier of their handler's kind from the same
		// three. A plain-text body without type=... gives false and null, and a JSON body offered
		// only a regex identifier gets none.
		assertEquals("jsonPath true gold", identified("application/json", "{\"order\":{\"type\":\"gold\"}}", all));
		assertEquals("xpath true gold", identified("application/xml", "<order><type>gold</type></order>", all));
		assertEquals("regex true type=gold", identified("text/plain", "order type=gold", all));
		assertEquals("regex false null", identified("text/plain", "order", all));
		assertEquals("none", identified("application/json", "{\"order\":{}}", "regex:type"));
	}

	@Test
	public void xpathAloneOrAnUnmappedTypeGoesToTheXmlHandler() throws Exception {
		// With only an XPath identifier, the XML handler reads even a JSON or plain-text media
		// type. A +xml vendor type offered both identifiers also takes XPath, and offered only
		// jsonPath it gets none.
		assertEquals("xpath true gold", identified("application/json", "{\"order\":{\"type\":\"gold\"}}", "xpath://order/type"));
		assertEquals("xpath true gold", identified("text/plain", "<order><type>gold</type></order>", "xpath://type"));
		assertEquals("xpath true gold", identified("application/vnd.x+xml", "<order><type>gold</type></order>",
				"jsonPath:$.order.type", "xpath://type"));
		assertEquals("none", identified("application/vnd.x+xml", "<order/>", "jsonPath:$.order.type"));
	}

	@Test
	public void aTransformationResultOfAnotherMediaTypeIsKept() throws Exception {
		MessageContext axisCtx = new MessageContext();
		// A REST Axis2 context whose ContentType is text/plain; convertXML must hand the plain
		// string back unchanged.
		axisCtx.setDoingREST(true);
		axisCtx.setProperty("ContentType", "text/plain");
		IContent text = new WebServicesContent(new PGAxis2MessageContext(axisCtx, new SynapseConfiguration(), null));
		assertEquals("plain words", ContentHandlerUtils.convertXML("plain words", text));
	}

	@Test
	public void aMalformedSoapMessageIsNotTakenAsTheNewContent() throws Exception {
		// convertFromString on an unterminated envelope must throw a RuntimeException whose cause
		// is the parser's SAXParseException, instead of taking the text as new content.
		try {
			new WebServicesContent(new PGAxis2MessageContext(new MessageContext(), new SynapseConfiguration(), null))
					.convertFromString("<Envelope><Body>");
			fail("malformed envelope accepted");
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SAXParseException);
		}
	}
}
