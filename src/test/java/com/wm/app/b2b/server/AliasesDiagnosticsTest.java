/*
 * Each test drives the gateway through deploymentService and call, and checks what native services
 * on loopback echo back. The alias test deploys an example with its address rewritten to one
 * native, then redeploys against the other; the echoed text begins with first or second, so it
 * shows which endpoint is in effect. The secure alias test replaces the native with one that
 * echoes the Authorization header it received. The diagnostics test builds the zip from the
 * host.home system property and inspects its entries by name.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.zallador.pg.diag.DiagnosticManager;

/**
 * Aliases deployed with the services that use them (example/aliases), and an alias update pushed into the
 * running services; a secure alias gives a service's outbound HTTP authentication its user and password. Diagnostics:
 * the diagnostics zip written to a file and read back.
 */
public class AliasesDiagnosticsTest extends TwoNativesTestSupport {

	@Test
	public void aliasesResolveAndAnUpdateReachesTheRunningService() throws Exception {
		// The services of this deployment reach the first native, so their answers begin with
		// first.
		deploy("aliases-deploy.json", port(first));
		assertEquals("first GET /native/items ", call("GET", "/mediator/aliasEcho/items", NONE, null, 200));
		String xml = "<order><item>a</item><item>b</item></order>";
		assertTrue(call("POST", "/mediator/aliasXslt/orders", Collections.singletonMap("Content-Type", "application/xml"),
				xml, 200).matches("first POST /native/orders .*<purchase><line>a</line><line>b</line></purchase>"));
		// Only the alias update is deployed here, pointing at the second native; the same
		// aliasEcho path answering second shows the running service now uses the new endpoint.
		deploy("endpoint-alias-update.json", port(second));
		assertEquals("second GET /native/items ", call("GET", "/mediator/aliasEcho/items", NONE, null, 200));
	}

	@Test
	public void secureAliasGivesTheNativeItsUserAndPassword() throws Exception {
		nativeService = nativeService(exchange -> {
			// String.valueOf turns a missing header into the text null, so the body is never null
			// and a call without credentials is still visible in the answer.
			byte[] out = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		String deployed = deploymentService("update", example("aliases/secure-alias-deploy.json", "9097", port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\"") && !deployed.contains("FAILED"));
		// HTTP Basic sends Base64 of user:password, here the user and secret of the secure alias.
		String basic = "Basic " + Base64.getEncoder().encodeToString("alias-user:alias-secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(basic, call("GET", "/mediator/secureEcho/items", NONE, null, 200));
		// a secret that is not Base64 is refused, and the service keeps the alias's secret
		deployed = deploymentService("update", "{\"med:update\":{\"med:aliases\":{\"med:aliasDetails\":[{\"med:name\":"
				+ "\"nativeCredentials\",\"med:key\":\"nativeCredentials-key\",\"med:type\":\"secure-alias\",\"med:secure-alias\":"
				+ "{\"med:authentication-type\":\"httpAuthentication\",\"med:username\":\"alias-user\",\"med:secure-string\":\"not base64!\"}}]}}}");
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"FAILED\""));
		assertEquals(basic, call("GET", "/mediator/secureEcho/items", NONE, null, 200));
	}

	@Test
	public void diagnosticsZipHoldsTheServersDetails() throws Exception {
		// The file name carries the class name, so different test classes write to different files
		// under target.
		File zip = new File("target/" + getClass().getSimpleName() + "-diag.zip");
		// a folder among the cache configurations is left out
		Files.createDirectories(new File(System.getProperty("host.home"), "config/Caching/old").toPath());
		Files.write(zip.toPath(), new DiagnosticManager(System.getProperty("host.home")).getDiagnosticDataAsBytes(true));
		try (ZipFile entries = new ZipFile(zip)) {
			String files = text(entries, "fileList.xml");
			// The list must parse as XML with root element fileList; passing the text as the
			// message shows it on failure.
			assertEquals(files, "fileList", DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(files))).getDocumentElement().getTagName());
			assertTrue(files, files.contains("name=\"config/Caching/ZallaDor-IS-Mediator.xml\""));
			assertTrue(text(entries, "jvm/system-properties.txt").contains("java.version"));
			assertTrue(text(entries, "is/general-details.txt").contains("\tWmMediator"));
			assertNotNull(entries.getEntry("jvm/mbeans.txt"));
			assertNotNull(entries.getEntry("is/config/Caching/ZallaDor-IS-Mediator.xml"));
		}
	}

	/**
	 * A missing entry fails with its name rather than with an error from getInputStream on null.
	 */
	private static String text(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		assertNotNull(name, entry);
		return new String(read(zip.getInputStream(entry)), StandardCharsets.UTF_8);
	}

	private void deploy(String file, int nativePort) throws Exception {
		String deployed = deploymentService("update", example("aliases/" + file, "9181", nativePort)
				.replace("127.0.0.1:9182", "127.0.0.1:" + nativePort));
		// An answer can hold several entries, so it must contain OK and no FAILED anywhere.
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\"") && !deployed.contains("FAILED"));
	}
}
