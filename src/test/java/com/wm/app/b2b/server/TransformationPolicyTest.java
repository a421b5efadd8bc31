package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;


/**
 * The transformation and validation examples of example/policies deployed through the package's
 * deployment service and called through the gateway (REST services, an OData service for the URL rewrite, a SOAP service for the validation). The native service answers with an XML document naming the
 * content type and the body it got, and a header saying which headers the gateway added.
 */
public class TransformationPolicyTest extends GatewayTestSupport {

	private int nativePort;

	@Before
	public void startNativeAndGateway() throws Exception {
		nativeService = nativeService(exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] out = ("<echo><type>" + type + "</type><added>" + exchange.getRequestHeaders().getFirst("X-Added")
					+ "</added><body>" + new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)
							.replace("&", "&amp;").replace("<", "&lt;") + "</body></echo>").getBytes(StandardCharsets.UTF_8);
			respond(exchange, 200, "application/xml", out);
		});
		nativePort = port(nativeService);
		copyPackage();
		start();
	}

	@Test
	public void xsltConversionHeadersAndUrlRewrite() throws Exception {
		Map<String, String> xml = headers("application/xml", "application/xml");
		deploy("xslt-deploy.json", "9095");
		// the request's XSLT turns the order into a purchase, the response's XSLT the native answer into a receipt
		String receipt = call("POST", "/mediator/xslt/orders", xml, "<order><item>a</item><item>b</item></order>", 200);
		assertTrue(receipt, receipt.endsWith("<receipt><received>&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;"
				+ "&lt;purchase&gt;&lt;line&gt;a&lt;/line&gt;&lt;line&gt;b&lt;/line&gt;&lt;/purchase&gt;</received></receipt>"));

		// JSON in, XML to the native service, its XML answer back as JSON
		deploy("convert-deploy.json", "9095");
		String converted = call("POST", "/mediator/convert/orders", headers("application/json", "application/json"),
				"{\"order\":{\"item\":\"a\",\"qty\":2}}", 200);
		assertTrue(converted, converted.startsWith("{\"echo\":{\"type\":\"application/xml; charset=UTF-8\""));
		assertTrue(converted, converted.contains("\"body\":\"<order><item>a<\\/item><qty>2<\\/qty><\\/order>\""));
		assertTrue(last.getContentType(), last.getContentType().startsWith("application/json"));

		// a header added on the way in, another on the way out
		deploy("headers-deploy.json", "9099");
		String echoed = call("GET", "/mediator/headers/items", headers(null, "application/xml"), null, 200);
		assertTrue(echoed, echoed.contains("<added>by-gateway</added>"));
		assertEquals("gateway", last.getHeaderField("X-Answered-By"));

		// an OData service's responses lose the native service's address
		deploy("urlrewrite-deploy.json", "9099");
		String rewritten = call("POST", "/mediator/urlrewrite/Items", headers("application/json", "application/xml"),
				"{\"link\":\"http://127.0.0.1:" + nativePort + "/native/Items(1)\"}", 200);
		assertTrue(rewritten, rewritten.contains("<body>{\"link\":\"/Items(1)\"}</body>"));
	}

	@Test
	public void validationRejectsAnInvalidRequest() throws Exception {
		deploy("validate-deploy.json", "9099");
		Map<String, String> xml = headers("application/xml", "application/xml");
		String passed = call("POST", "/mediator/validate/orders", xml,
				"<order><item><name>a</name><qty>2</qty></item></order>", 200);
		assertTrue(passed, passed.contains("&lt;qty>2&lt;/qty>"));
		String rejected = call("POST", "/mediator/validate/orders", xml,
				"<order><item><name>a</name><qty>-1</qty></item></order>", 500);
		assertTrue(rejected, rejected.startsWith("<Exception>The request was rejected: 0070.0026"));
		assertTrue(rejected, rejected.contains("cvc-minInclusive-valid"));
		// the rejected order comes back escaped once, and a JSON body that does not parse is refused too
		String text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(rejected.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getTextContent();
		assertTrue(text, text.contains("<order><item><name>a</name><qty>-1</qty>"));
		String unparsed = call("POST", "/mediator/validate/orders", headers("application/json", "application/xml"),
				"{\"order\":{\"item\":", 500);
		assertTrue(unparsed, unparsed.contains("0070.0026"));

		// a header that the policy does not allow is refused
		deploy("validate-headers-deploy.json", "9099");
		Map<String, String> client = headers(null, "application/json");
		client.put("X-Client", "alpha");
		call("GET", "/mediator/vheaders/items", client, null, 200);
		client.put("X-Client", "beta");
		String refused = call("GET", "/mediator/vheaders/items", client, null, 400);
		assertTrue(refused, refused.startsWith("{\"Exception\":\"The request was rejected: "));

		// a SOAP service validates against the schema of its WSDL and answers with a SOAP fault
		deploy("soap-validate-xslt-deploy.json", "9098");
		Map<String, String> soap = new HashMap<String, String>();
		soap.put("Content-Type", "text/xml; charset=UTF-8");
		soap.put("SOAPAction", "\"urn:echo\"");
		String fault = call("POST", "/ws/soapEcho", soap, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/"
				+ "soap/envelope/\" xmlns:e=\"http://example.org/echo\"><soapenv:Body><e:echo><e:wrong>hello</e:wrong>"
				+ "</e:echo></soapenv:Body></soapenv:Envelope>", 500);
		assertTrue(fault, fault.contains("<soapenv:Fault>"));

		// a SOAP request whose media type is written in other letter case passes the content-type check
		String deployed = deploymentService("update", example("soap-deploy.json", "9098", nativePort).replace("<inSequence>",
				"<inSequence><validateAPISpec><validateSchema>false</validateSchema><validateHTTPHeaders>false</validateHTTPHeaders>"
				+ "<validateContentTypes>true</validateContentTypes></validateAPISpec>"));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		soap.put("Content-Type", "Text/XML; charset=UTF-8");
		String answer = call("POST", "/ws/soapEcho", soap, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/"
				+ "soap/envelope/\" xmlns:e=\"http://example.org/echo\"><soapenv:Body><e:echo><e:text>hello</e:text>"
				+ "</e:echo></soapenv:Body></soapenv:Envelope>", 200);
		assertTrue(answer, answer.contains("e:text>hello"));
	}

	@Test
	public void odataResourceFilterAdmitsOnlyTheAllowedEntitySet() throws Exception {
		// a filter on "/Items/*" admits the entity set and its entities, not a set whose name only starts alike
		String deployed = deploymentService("update", example("policies/urlrewrite-deploy.json", "9099", nativePort)
				.replace("<inSequence>", "<inSequence><resourceFilters><resourceFilter paths=\\\"/Items/*\\\"/></resourceFilters>"));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		Map<String, String> xml = headers(null, "application/xml");
		call("GET", "/mediator/urlrewrite/Items(1)", xml, null, 200);
		call("GET", "/mediator/urlrewrite/ItemsArchive", xml, null, 404);
	}

	private void deploy(String file, String port) throws Exception {
		String deployed = deploymentService("update", example("policies/" + file, port, nativePort));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
	}

	private static Map<String, String> headers(String contentType, String accept) {
		Map<String, String> headers = new HashMap<String, String>();
		if (contentType != null) {
			headers.put("Content-Type", contentType);
		}
		headers.put("Accept", accept);
		return headers;
	}
}
