package com.wm.app.b2b.server;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import com.sun.net.httpserver.HttpServer;

/**
 * A Kerberos realm on loopback for {@code KerberosTest} and the README's example: Apache Kerby's KDC (TCP) for
 * EXAMPLE.COM with the users alice (alice-secret) and svc (svc-secret) and the services HTTP/localhost (the gateway,
 * keys in gateway.keytab) and HTTP/127.0.0.1 (the native, native.keytab), in a folder where the KDC also writes
 * krb5.conf. {@code Kdc DIR KDCPORT NATIVEPORT} runs the KDC and the native; {@code Kdc DIR token USER PASSWORD
 * SERVICE} prints a SPNEGO token for {@code Authorization: Negotiate}.
 */
public class Kdc {

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]).getAbsoluteFile();
		System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
		if (args[1].equals("token")) {
			System.out.println(token(args[2], args[3], args[4]));
			return;
		}
		start(dir, Integer.parseInt(args[1]));
		nativeService(new File(dir, "native.keytab"), Integer.parseInt(args[2]));
		System.out.println("KDC on localhost:" + args[1] + ", native on 127.0.0.1:" + args[2] + ", files in " + dir);
	}

	static SimpleKdcServer start(File dir, int port) throws Exception {
		dir.mkdirs();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setKdcHost("localhost");
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(port);
		kdc.init();
		kdc.createPrincipal("alice", "alice-secret");
		kdc.createPrincipal("svc", "svc-secret");
		kdc.createAndExportPrincipals(new File(dir, "gateway.keytab"), "HTTP/localhost");
		kdc.createAndExportPrincipals(new File(dir, "native.keytab"), "HTTP/127.0.0.1");
		kdc.start();
		return kdc;
	}

	/** A SPNEGO token of the user (signed in with the password) for a host-based service (HTTP@host). */
	static String token(String user, String password, String service) throws Exception {
		return Subject.doAs(login(user, password, null), (PrivilegedExceptionAction<String>) () -> {
			GSSManager manager = GSSManager.getInstance();
			GSSContext context = manager.createContext(manager.createName(service, GSSName.NT_HOSTBASED_SERVICE),
					new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
			context.requestMutualAuth(false);
			return Base64.getEncoder().encodeToString(context.initSecContext(new byte[0], 0, 0));
		});
	}

	/**
	 * The native SOAP service: accepts the token of an {@code Authorization: Negotiate} header with the keytab and
	 * answers with the client's principal; without a token it accepts, 401.
	 */
	static HttpServer nativeService(File keytab, int port) throws Exception {
		Subject service = login("HTTP/127.0.0.1", null, keytab);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			GatewayTestSupport.read(exchange.getRequestBody());
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String client = null;
			if (auth != null && auth.toLowerCase().startsWith("negotiate ")) {
				byte[] token = Base64.getDecoder().decode(auth.substring(10).trim());
				try {
					client = Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
						GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
						context.acceptSecContext(token, 0, token.length);
						return context.getSrcName().toString();
					});
				} catch (Exception e) {
					System.err.println("native: token refused: " + e.getCause());
				}
			}
			if (client == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
				exchange.sendResponseHeaders(401, -1);
			} else {
				byte[] out = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><e:echoResponse "
						+ "xmlns:e=\"http://example.org/echo\"><e:text>" + client + "</e:text></e:echoResponse></s:Body>"
						+ "</s:Envelope>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
				exchange.sendResponseHeaders(200, out.length);
				exchange.getResponseBody().write(out);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Signs the principal in with the JDK's Krb5LoginModule: with its password, or as a service from a keytab. */
	private static Subject login(String principal, String password, File keytab) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		options.put("principal", principal);
		if (keytab != null) {
			options.put("useKeyTab", "true");
			options.put("keyTab", keytab.getPath());
			options.put("storeKey", "true");
			options.put("isInitiator", "false");
		}
		LoginContext login = new LoginContext("kdc", new Subject(), callbacks -> {
			((PasswordCallback) callbacks[0]).setPassword(password.toCharArray());
		}, new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		login.login();
		return login.getSubject();
	}
}
