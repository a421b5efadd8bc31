package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.ws.security.message.WSSecTimestamp;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Inbound and outbound authentication with the host's keystores ({@code config/keystores.properties} in its folder, made here with keytool):
 * inbound WS-Security (signature, timestamp, username token), outbound X.509 signing, and client certificates on the
 * host's HTTPS port.
 */
public class HostKeystoreTest extends GatewayTestSupport {

	private static final File CONFIG = new File("target/pg-host-HostKeystoreTest/config");

	@BeforeClass
	public static void keystores() throws Exception {
		keystores(CONFIG);
	}

	/**
	 * The host's stores in its config folder: keystore gw (key gateway, the native service's certificate), its copy,
	 * truststore clients (the client's certificate); client.jks and native.jks beside them.
	 */
	static void keystores(File config) throws Exception {
		config.mkdirs();
		for (String file : new String[] { "gateway.jks", "client.jks", "native.jks", "trust.jks", "gateway-copy.jks" }) {
			new File(config, file).delete();
		}
		keytool(config, "-genkeypair", "-keyalg", "RSA", "-alias", "gateway", "-dname", "CN=gateway", "-ext", "san=ip:127.0.0.1",
				"-keystore", "gateway.jks", "-storetype", "JKS", "-storepass", "gw-store", "-keypass", "gw-key");
		// the client's certificate in the truststore, the native service's in the gateway's keystore
		for (String key : new String[] { "client", "native" }) {
			keytool(config, "-genkeypair", "-keyalg", "RSA", "-alias", key, "-dname", "CN=" + key, "-keystore", key + ".jks",
					"-storetype", "JKS", "-storepass", key + "-pw", "-keypass", key + "-pw");
			keytool(config, "-exportcert", "-alias", key, "-keystore", key + ".jks", "-storepass", key + "-pw", "-file", "key.cer",
					"-rfc");
			keytool(config, "-importcert", "-noprompt", "-alias", key, "-file", "key.cer", "-keystore",
					key.equals("client") ? "trust.jks" : "gateway.jks", "-storetype", "JKS", "-storepass",
					key.equals("client") ? "trust-pw" : "gw-store");
			new File(config, "key.cer").delete();
		}
		// Rampart keeps a keystore's crypto for the life of the JVM by its file: the test without a truststore signs
		// from a copy
		Files.copy(new File(config, "gateway.jks").toPath(), new File(config, "gateway-copy.jks").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		String stores = "";
		for (String[] store : new String[][] { { "gw", "gateway.jks" }, { "copy", "gateway-copy.jks" } }) {
			String key = "keystore." + store[0] + ".";
			stores += key + "location=" + store[1] + "\n" + key + "type=JKS\n" + key + "password=gw-store\n" + key
					+ "key.gateway.password=gw-key\n";
		}
		Files.write(new File(config, "keystores.properties").toPath(), (stores + "truststore.clients.location=trust.jks\n"
				+ "truststore.clients.type=JKS\ntruststore.clients.password=trust-pw\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void keytool(File config, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(Arrays.toString(args), 0,
				new ProcessBuilder(command).directory(config).inheritIO().start().waitFor());
	}

	/** Starts the gateway on a copy of the package whose settings name the host's stores and the signing key. */
	private void startWithKeystore(String keyStore, String trustStore) throws Exception {
		copyPackage();
		Files.write(home.resolve("config/resources/pg-config.properties"), ("pg.keystore.keyStoreHandle=" + keyStore + "\n"
				+ "pg.keystore.trustStoreHandle=" + trustStore + "\npg.rampartdeploymenthandler.signingCertAlias=gateway\n")
						.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		start();
	}

	/**
	 * A native SOAP service echoing the request's text, and what it saw when the request came signed; a signing one
	 * first gives as many unsigned answers as {@code unsigned} says.
	 */
	private void startSoapNative(boolean sign, int unsigned) throws Exception {
		AtomicInteger unsignedAnswers = new AtomicInteger(unsigned);
		nativeService = nativeService(exchange -> {
			String in = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
			boolean signAnswer = sign && unsignedAnswers.getAndDecrement() <= 0;
			String text = in.replaceAll("(?s).*<e:text>([^<]*)</e:text>.*", "$1") + (signAnswer ? " "
					+ (in.contains("BinarySecurityToken") && in.contains("SignatureValue") && in.contains("Timestamp")) : "");
			String answer = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><e:echoResponse "
					+ "xmlns:e=\"http://example.org/echo\"><e:text>" + text + "</e:text></e:echoResponse></s:Body></s:Envelope>";
			byte[] out;
			try {
				out = (signAnswer ? secure(answer, null) : answer).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			respond(exchange, 200, "text/xml; charset=UTF-8", out);
		});
	}

	/** After a WS-Security call the HTTPS port still asks for and checks a client certificate. */
	@Test
	public void inboundSignatureTimestampAndUsernameTokenThenClientCertificate() throws Exception {
		startSoapNative(false, 0);
		System.setProperty("host.https.port", "0");
		System.setProperty("host.https.keystore", "gw");
		System.setProperty("host.https.keyAlias", "gateway");
		System.setProperty("host.https.truststore", "clients");
		try {
			startWithKeystore("gw", "clients");
		} finally {
			System.clearProperty("host.https.port");
		}
		// the callback answers from the password store, where wssOut's outbound username token put svc's password
		String out = example("wss/wss-out-deploy.json", "9096", port(nativeService));
		assertTrue(out, deploymentService("update", out).contains("\"med:statusCode\":\"OK\""));
		String in = example("wss/wss-in-deploy.json", "9098", port(nativeService));
		assertTrue(in, deploymentService("update", in).contains("\"med:statusCode\":\"OK\""));
		String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
		String answer = call("POST", "/ws/wssIn", soapHeaders(), secure(request, "svc-secret"), 200);
		assertTrue(answer, answer.contains("<e:text>hello</e:text>") && answer.contains("SignatureValue"));
		assertTrue(call("POST", "/ws/wssIn", soapHeaders(), secure(request, "wrong"), 500).contains("FailedAuthentication"));
		KeyStore client = load("client.jks", "client-pw");
		String certificate = Base64.getEncoder().encodeToString(client.getCertificate("client").getEncoded());
		String deployed = deploymentService("update", example("policies/client-cert-deploy.json", "9099",
				port(nativeService)).replace("CLIENT-CERTIFICATE", certificate));
		assertTrue(deployed, deployed.contains("{\"med:key\":\"cert-app-key\",\"med:statusCode\":\"OK\""));
		assertEquals(500, https(null));
		assertEquals(200, https(client));
	}

	/** Refused answers (unsigned) give their connections back: a signed answer after three of them passes. */
	@Test
	public void outboundX509Signing() throws Exception {
		startSoapNative(true, 3);
		// no truststore: the native's certificate is in the keystore
		startWithKeystore("copy", "");
		String out = example("wss/wss-x509-deploy.json", "9096", port(nativeService));
		assertTrue(out, deploymentService("update", out).contains("\"med:statusCode\":\"OK\""));
		String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
		for (int i = 0; i < 3; i++) {
			call("POST", "/ws/wssX509", soapHeaders(), request, 500);
		}
		assertTrue(call("POST", "/ws/wssX509", soapHeaders(), request, 200).contains("<e:text>hello true</e:text>"));
	}

	/** GET /mediator/certEcho/items on the HTTPS port, with the client's key when given; the status. */
	private int https(KeyStore clientKey) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(clientKey, "client-pw".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(load("gateway.jks", "gw-store"));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(clientKey == null ? null : keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL(
				"https://127.0.0.1:" + host.getHttpsPort() + "/mediator/certEcho/items").openConnection();
		connection.setSSLSocketFactory(tls.getSocketFactory());
		return connection.getResponseCode();
	}

	private static KeyStore load(String file, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(CONFIG, file))) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	/**
	 * A client's request (with svc's username token and password) or, without a password, the native service's answer:
	 * with a timestamp, body, timestamp and token signed with the client's key (certificate sent along) or the native's
	 * (named by issuer and serial number).
	 */
	private static String secure(String message, String password) throws Exception {
		String key = password == null ? "native" : "client";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(message)));
		WSSecHeader header = new WSSecHeader();
		header.setMustUnderstand(true);
		header.insertSecurityHeader(doc);
		WSSecTimestamp timestamp = new WSSecTimestamp();
		timestamp.build(doc, header);
		List<WSEncryptionPart> parts = new ArrayList<WSEncryptionPart>(Arrays.asList(
				new WSEncryptionPart("Body", WSConstants.URI_SOAP11_ENV, ""), new WSEncryptionPart(timestamp.getId())));
		if (password != null) {
			WSSecUsernameToken token = new WSSecUsernameToken();
			token.setPasswordType(WSConstants.PASSWORD_TEXT);
			token.setUserInfo("svc", password);
			token.build(doc, header);
			parts.add(new WSEncryptionPart(token.getId()));
		}
		Merlin crypto = new Merlin();
		crypto.setKeyStore(load(key + ".jks", key + "-pw"));
		WSSecSignature signature = new WSSecSignature();
		signature.setUserInfo(key, key + "-pw");
		signature.setKeyIdentifierType(password == null ? WSConstants.ISSUER_SERIAL : WSConstants.BST_DIRECT_REFERENCE);
		signature.setParts(parts);
		signature.build(doc, crypto, header);
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	private static Map<String, String> soapHeaders() {
		Map<String, String> soap = new HashMap<String, String>();
		soap.put("Content-Type", "text/xml; charset=UTF-8");
		soap.put("SOAPAction", "\"urn:echo\"");
		return soap;
	}
}
