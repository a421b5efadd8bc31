package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.data.IDataFactory;
import com.zallador.pg.upgrade.AbstractMediatorUpgrade;
import com.zallador.pg.upgrade.PGMigrator;
import com.zallador.pg.upgrade.PGUpgradeException;


/**
 * The upgrade of an older package at start. The package's home holds the task {@code mediatorUpgrade.xml}
 * naming an archive of an older package (here zipped from {@code example/upgrade/old}: a version 8.2 manifest, its
 * pg-config.properties, serviceConfig.xml and a proxies folder). The start merges the older settings into the
 * package before the gateway reads them, removes the task, and the gateway then runs with them: the older package's
 * API key header admits the client.
 */
public class UpgradeTest extends GatewayTestSupport {

	@Test
	public void upgradeOlderPackageAtStart() throws Exception {
		nativeService = nativeService(exchange -> {
			byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		int port = port(nativeService);
		copyPackage();
		Path old = Paths.get("example", "upgrade", "old");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("WmMediator-old.zip")));
				Stream<Path> files = Files.walk(old)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(old.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
			}
		}
		Files.copy(Paths.get("example", "upgrade", "mediatorUpgrade.xml"), home.resolve("mediatorUpgrade.xml"));
		start();

		assertFalse(Files.exists(home.resolve("mediatorUpgrade.xml")));
		String props = new String(Files.readAllBytes(home.resolve("config/resources/pg-config.properties")),
				StandardCharsets.UTF_8);
		assertTrue(props, props.contains("pg.apikey.header=x-Old-APIKey") && props.contains("pg.xslt.enableDOM=false"));
		// a key the new package lacks is dropped; the old registry key moves to the new one
		assertFalse(props, props.contains("pg.removed.key") || props.contains("pg.wrapperFactory"));
		assertTrue(props, props.contains("pg.uddiClient.hostName=uddi.old"));
		String faults = new String(Files.readAllBytes(home.resolve("config/resources/serviceConfig.xml")),
				StandardCharsets.UTF_8);
		assertTrue(faults, faults.contains("Old package: native service down")
				&& faults.contains("sendNativeProviderFault=\"false\""));

		String deployed = deploymentService("update", example("policies/api-key-deploy.json", "9098", port)
				.replace("127.0.0.1:9099", "127.0.0.1:" + port));
		assertTrue(deployed, deployed.contains("{\"med:key\":\"keyRest-client-key\",\"med:statusCode\":\"OK\""));
		assertEquals("GET /native/items", call("GET", "/mediator/keyRest/items",
				Collections.singletonMap("x-Old-APIKey", "k-rest-51"), null, 200));
		call("GET", "/mediator/keyRest/items", Collections.singletonMap("x-Gateway-APIKey", "k-rest-51"), null, 500);
	}

	/**
	 * Migration from an older install ({@code example/migrate/old}): the migration tool has carried its files
	 * into the new install under the new package and runs the package's migrator; all five steps run, the broken
	 * definition is reported and kept, and the gateway started on the migrated package reads the migrated registered
	 * names and alias association: the API key of orders passes there and not on another service, another service's
	 * key does not pass on orders, and the alias the association names reaches orders, at the start and on update.
	 */
	@Test
	public void migrateOlderInstall() throws Exception {
		nativeService = nativeService("native");
		copyPackage();
		Path install = Files.createTempDirectory(home.getParent(), "install"), pkg = install.resolve("packages/WmMediator");
		copy(Paths.get("example", "migrate", "old"), install);
		copy(home, pkg);
		Path address = pkg.resolve("config/aliases/pg-alias.xml");
		Files.write(address, read(address).replace("127.0.0.1:9099", "127.0.0.1:" + port(nativeService))
				.getBytes(StandardCharsets.UTF_8));
		MigrationApp.setUserFeedbackProvider(new MigrationApp.UserFeedbackProvider(
				new InstallationData(Paths.get("example", "migrate", "old").toString(), install.toString(), "9.7")));
		new PGMigrator().migrate(IDataFactory.create());

		List<MigrationEvent> events = MigrationApp.getMigrationEvents();
		assertEquals(3, events.size());
		assertTrue(events.get(0).isSuccess() && events.get(1).isSuccess());
		assertTrue(events.get(2).getMessage(), !events.get(2).isSuccess() && events.get(2).getMessage().contains("definition"));
		String props = read(pkg.resolve("config/resources/pg-config.properties"));
		assertTrue(props, props.contains("pg.apikey.header=x-Old-APIKey") && !props.contains("pg.old.only"));
		assertTrue(Files.exists(install.resolve("config/Caching/ZallaDor-IS-Mediator.xml.bak"))
				&& !Files.exists(install.resolve("config/Caching/ZallaDor-IS-Mediator.xml")));
		assertTrue(Files.exists(pkg.resolve("config/proxies/BrokenContext/BrokenContext.xml"))
				&& !Files.exists(pkg.resolve("config/proxies/OrdersContext")));

		home = pkg;
		start();
		Map<String, String> key = Collections.singletonMap("x-Old-APIKey", "k-orders-1");
		assertEquals("native GET /native/items ", call("GET", "/mediator/orders/items", key, null, 200));
		deploymentService("update", example("policies/api-key-deploy.json", "9099", port(nativeService)));
		call("GET", "/mediator/orders/items", Collections.singletonMap("x-Old-APIKey", "k-rest-51"), null, 500);
		call("GET", "/mediator/keyRest/items", key, null, 500);
		deploymentService("update", example("migrate/alias-update.json", "9099", port(nativeService)));
		assertEquals("native GET /v2/native/items ", call("GET", "/mediator/orders/items", key, null, 200));
	}

	/** A step of the upgrade that fails is the cause of the upgrade's failure. */
	@Test
	public void aFailedUpgradeStepIsTheCause() throws Exception {
		IOException failure = new IOException("disk full");
		try {
			new AbstractMediatorUpgrade(null, null, null) {
				protected void onUpdate() throws Exception {
					throw failure;
				}
			}.execUpdate();
		} catch (PGUpgradeException e) {
			assertSame(failure, e.getCause());
			return;
		}
		fail("no failure");
	}

	/** The host reads its password store once: the older install's (its API key) before either start. */
	@BeforeClass
	public static void hostPasswords() throws Exception {
		Path config = Files.createDirectories(Paths.get("target", "pg-host-UpgradeTest", "config"));
		Files.copy(Paths.get("example", "migrate", "old", "config", "passman.properties"),
				config.resolve("passman.properties"), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}
}
