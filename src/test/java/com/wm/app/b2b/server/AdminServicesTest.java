package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.ui.FilePropertiesManager;
import com.zallador.pg.util.ConfigUtil;

/**
 * An OAuth2 client registered through the deployment pipeline for a service that asks for an OAuth2
 * token, its token fetched from the package's token service and used on the service; and the administration pages'
 * back ends (provider fault, STS clients, API portals, ports) run as the package's services, each writing its
 * setting to its file under the package's config, and the general page's load balancer URL saved through the
 * properties manager.
 */
public class AdminServicesTest extends GatewayTestSupport {

	@Test
	public void oauth2ClientAndToken() throws Exception {
		startAll();
		String deployed = deploymentService("update", example("admin/oauth2-service-deploy.json", "9099", port(nativeService)));
		assertTrue(deployed, deployed.contains("\"med:statusCode\":\"OK\""));
		deployed = deploymentService("update", example("admin/oauth2-client-deploy.json", "9099", port(nativeService)));
		assertTrue(deployed, deployed.contains("{\"med:uddiKey\":\"orders-app-key\",\"med:statusCode\":\"OK\""));

		String token = service("pub/mediator/oauth2/getOAuth2AccessToken",
				"{\"client_id\":\"orders-app\",\"client_secret\":\"s3cret\"}");
		assertTrue(token, token.contains("\"scope\":\"oauth-echo-key\"") && token.contains("\"expires_in\":\"3600\""));
		assertTrue(token, !token.contains("client_secret"));
		String accessToken = token.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
		call("POST", "/invoke/pub/mediator/oauth2/getOAuth2AccessToken", Collections.<String, String>emptyMap(),
				"{\"client_id\":\"orders-app\",\"client_secret\":\"wrong\"}", 500);

		assertEquals("GET /native/items", call("GET", "/mediator/oauthEcho/items",
				Collections.singletonMap("Authorization", "Bearer " + accessToken), null, 200));
		call("GET", "/mediator/oauthEcho/items", Collections.singletonMap("Authorization", "Bearer nope"), null, 401);
		call("GET", "/mediator/oauthEcho/items", Collections.<String, String>emptyMap(), null, 401);

		// a second service, its client registered through fetchOAuth2Client (id and secret generated), then each
		// client fetched by name; an unknown name with no scope is refused
		deploymentService("update", example("admin/oauth2-service-deploy.json", "9099", port(nativeService))
				.replace("oauthEcho", "ordersEcho").replace("oauth-echo-key", "orders-echo-key"));
		Properties ports = new Properties();
		ports.setProperty("pg.http.ports", String.valueOf(host.getPort()));
		((FilePropertiesManager) ConfigUtil.getInstance().getBean("filePropertiesManager")).saveProperties(ports);
		String reports = fetchClient("\"med:clientName\":\"reports-app\",\"med:oauth2Scope\":\"orders-echo-key\"");
		assertTrue(reports, reports.matches("\\{\"med:clientId\":\"\\w{32}\",\"med:clientSecret\":\"\\w{32}\","
				+ "\"med:oauth2Scope\":\"orders-echo-key\",\"med:accessTokenRequestURI\":\\[\"http://[^\"]+:" + host.getPort()
				+ "/rest/pub.mediator.oauth2.getOAuth2AccessToken\"\\],\"med:statusMessage\":\"OK\"}"));
		assertEquals(reports, fetchClient("\"med:clientName\":\"reports-app\""));
		assertTrue(fetchClient("\"med:clientName\":\"orders-app-key\"").startsWith("{\"med:clientId\":\"orders-app\","
				+ "\"med:clientSecret\":\"s3cret\",\"med:oauth2Scope\":\"oauth-echo-key\",\"med:tokenRefreshInterval\":\"3600\""));
		assertTrue(fetchClient("\"med:clientName\":\"nobody\"").matches(".*\"med:clientId\":\"\",.*\"med:statusMessage\":\"FAILED\"}"));

		// the advertised address gives the second client its token, which its own service takes and the other refuses
		String reportsToken = call("POST", reports.replaceAll(".*:" + host.getPort() + "(/rest/[^\"]+).*", "$1"),
				Collections.<String, String>emptyMap(), "{\"client_id\":\"" + reports.replaceAll(".*clientId\":\"(\\w+).*", "$1")
						+ "\",\"client_secret\":\"" + reports.replaceAll(".*clientSecret\":\"(\\w+).*", "$1") + "\"}", 200)
				.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
		call("GET", "/mediator/ordersEcho/items", Collections.singletonMap("Authorization", "Bearer " + reportsToken), null, 200);
		call("GET", "/mediator/oauthEcho/items", Collections.singletonMap("Authorization", "Bearer " + reportsToken), null, 401);
		call("GET", "/mediator/ordersEcho/items", Collections.singletonMap("Authorization", "Bearer " + accessToken), null, 401);

		// a removed client's token is refused
		deploymentService("remove", "{\"med:remove\":{\"med:oauth2Tokens\":{\"med:undeployOAuth2ClientInput\":"
				+ "[{\"med:key\":\"orders-app-key\",\"med:client-id\":\"orders-app\"}]}}}");
		call("GET", "/mediator/oauthEcho/items", Collections.singletonMap("Authorization", "Bearer " + accessToken), null, 401);
	}

	/** The answer of fetchOAuth2Client to one input with the given fields. */
	private String fetchClient(String fields) throws Exception {
		return deploymentService("fetchOAuth2Client", "{\"med:fetchOAuth2Client\":{\"med:fetchOAuth2ClientRequestInfo\":"
				+ "{\"med:fetchOAuth2ClientInput\":[{" + fields + "}]}}}")
				.replaceAll(".*\"med:fetchOAuth2ClientOutput\":\\[(.*)\\]}}}", "$1");
	}

	@Test
	public void administrationPages() throws Exception {
		startAll();
		// provider fault page: serviceConfig.xml
		service("ServiceFaultConfigController/saveServiceFaultConfig",
				"{\"pg.providerFault.reason\":\"Backend down\",\"pg.providerFault.enabled\":\"false\"}");
		assertEquals("{\"pg.providerFault.reason\":\"Backend down\",\"pg.providerFault.enabled\":false}",
				service("ServiceFaultConfigController/getServiceFaultConfig", "{}"));
		assertTrue(read("config/resources/serviceConfig.xml").contains("\"Backend down\""));

		// STS clients: one file each under resources/security/sts
		String saved = service("STSConfigRetriever/saveConfig", "{\"name\":\"\",\"stsName\":\"corpSTS\","
				+ "\"endpoint\":\"http://127.0.0.1:9300/sts\",\"tokenType\":\"SAML_20\",\"trustVersion\":\"VERSION_05_12\"}");
		assertTrue(saved, saved.contains("\"status\":\"saved\""));
		assertTrue(service("STSConfigRetriever/loadConfigs", "{}")
				.contains("\"name\":\"corpSTS\",\"endpoint\":\"http://127.0.0.1:9300/sts\""));
		assertTrue(read("config/resources/security/sts/corpSTS.xml").contains("http://127.0.0.1:9300/sts"));

		// API portals: one file each under resources/apiportal; the portal (the native here) is reached on save
		saved = service("APIPortalConfigHelper/saveConfig", "{\"ID\":\"portal1\",\"name\":\"Portal\",\"url\":"
				+ "\"http://127.0.0.1:" + port(nativeService) + "/portal\",\"tenant\":\"default\",\"userName\":\"gw\",\"password\":\""
				+ Base64.getEncoder().encodeToString("pw".getBytes(StandardCharsets.UTF_8)) + "\"}");
		assertTrue(saved, saved.contains("\"status\":\"saved\""));
		assertTrue(service("APIPortalConfigHelper/getAllConfigs", "{}").contains("\"ID\":\"portal1\",\"name\":\"Portal\""));
		assertTrue(read("config/resources/apiportal/portal1.xml").contains("<userName>gw</userName>"));

		// ports page: the host's listener is the gateway's HTTP port
		assertEquals("{\"primaryPort\":" + host.getPort() + "}", service("PortsConfigRetriever/getPrimaryPort", "{}"));
		assertTrue(service("PortsConfigRetriever/loadPorts", "{}")
				.contains("\"SelectedHttpPorts\":[{\"port\":\"" + host.getPort() + "\"}]"));

		// general page: the load balancer URL goes to pg-config.properties and to the HTTP transport
		Properties general = new Properties();
		general.setProperty("form-tag", "general-config-edit");
		general.setProperty("pg.lb.http.url", "http://lb.example.org:8080/");
		FilePropertiesManager properties = (FilePropertiesManager) ConfigUtil.getInstance().getBean("filePropertiesManager");
		assertTrue(properties.saveProperties(general));
		assertEquals("http://lb.example.org:8080", PolicyGateway.getPGConfiguration().getAxisConfiguration()
				.getTransportIn("http").getParameter("redirectLocation").getValue());
		Properties file = new Properties();
		try (InputStream in = new FileInputStream(home.resolve("config/resources/pg-config.properties").toFile())) {
			file.load(in);
		}
		assertEquals("http://lb.example.org:8080/", file.getProperty("pg.lb.http.url"));
		assertEquals(String.valueOf(host.getPort()), file.getProperty("pg.http.ports"));
	}

	private String service(String name, String pipeline) throws Exception {
		return call("POST", "/invoke/" + name, Collections.singletonMap("Content-Type", "application/json"), pipeline, 200);
	}

	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(home.resolve(file)), StandardCharsets.UTF_8);
	}

	private void startAll() throws Exception {
		nativeService = nativeService(exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath())
					.getBytes(StandardCharsets.UTF_8);
			respond(exchange, 200, "text/plain", body);
		});
		copyPackage();
		start();
	}
}
