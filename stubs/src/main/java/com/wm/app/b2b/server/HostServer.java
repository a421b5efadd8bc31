// Stands in for the host application server itself: it loads one package, runs its startup and shutdown
// services, serves HTTP on loopback and hands requests to the handlers registered by directive.
package com.wm.app.b2b.server;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.security.OutboundPasswordStore;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.TransportInDescription;

/**
 * The host: {@code java com.wm.app.b2b.server.HostServer [packageDir]}.
 * <p>
 * Settings (system properties): {@code host.http.port} (default 5555; 0 takes a free port), {@code host.home} (the
 * host's own folder, default {@code pg-host} in the temporary directory), {@code host.axis2.repo} (the host's Axis2
 * repository, default {@code repository} there), {@code host.log.level} (default INFO), {@code host.jms.alias} and
 * {@code host.jms.port} (an embedded JMS broker and the connection alias to it: {@code jms.LocalBroker}),
 * {@code host.https.port} (none by default; 0 takes a free port) with {@code host.https.keystore},
 * {@code host.https.keyAlias} (the server's key) and {@code host.https.truststore} (the client certificates it
 * trusts). The users it knows are read from {@code config/users.properties} in its home ({@code name=password}), its
 * keystores and truststores from {@code config/keystores.properties} there (see {@link #loadKeyStores}). The package's
 * {@code manifest.properties} names the package ({@code name}), its version ({@code version}), its startup and
 * shutdown services ({@code startup}, {@code shutdown}: {@code class.method}, static, no arguments) and the
 * services it offers ({@code service.folder:name=class.method}, {@code IData} in; a method that returns nothing
 * answers the pipeline it was given; an instance method runs on a new instance of its class). The server's own
 * service {@code wm.server.access:addUsers} adds the users of its {@code users} input ({@code name;password}).
 * <p>
 * HTTP: {@code /invoke/folder/name} runs a package service with the JSON body as its pipeline and answers the
 * pipeline as JSON; any other path goes to the handler registered for its first segment; none: 404.
 */
public class HostServer {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final File packageDir;

	private final Properties manifest = new Properties();

	private Package pkg;

	private HttpServer http;

	private ServerListenerIf httpListener;

	private SSLServerSocket https;

	private final ExecutorService relays = Executors.newCachedThreadPool();

	/** The client connections of the HTTPS port, by the local port of their relay connection to the HTTP port. */
	private final Map<Integer, SSLSocket> httpsClients = new ConcurrentHashMap<Integer, SSLSocket>();

	public HostServer(File packageDir) {
		this.packageDir = packageDir.getAbsoluteFile();
	}

	public static void main(String[] args) throws Exception {
		final HostServer host = new HostServer(new File(args.length > 0 ? args[0] : "package"));
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				host.stop();
			}
		});
		System.out.println("Host listening on http://127.0.0.1:" + host.getPort() + "/");
	}

	/**
	 * Builds the Axis2 configuration, loads the package, runs its startup service and opens the HTTP port.
	 */
	public void start() throws Exception {
		if (!org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			// the server log: the console, at the level of host.log.level (default INFO)
			org.apache.log4j.BasicConfigurator.configure();
			org.apache.log4j.Logger.getRootLogger().setLevel(
					org.apache.log4j.Level.toLevel(System.getProperty("host.log.level", "INFO")));
		}
		try (InputStream in = new FileInputStream(new File(packageDir, "manifest.properties"))) {
			manifest.load(in);
		}
		File home = new File(System.getProperty("host.home",
				new File(System.getProperty("java.io.tmpdir"), "pg-host").getPath()));
		File repo = new File(System.getProperty("host.axis2.repo", new File(home, "repository").getPath()));
		repo.mkdirs();
		Server.setResources(new Resources(home));
		Server.getResources().getCachingDir().mkdirs();
		// the users the server knows: config/users.properties in its home
		UserManager.load(new File(Server.getResources().getConfigDir(), "users.properties"));
		loadKeyStores(Server.getResources().getConfigDir());
		// BouncyCastle last among the providers, so that WSS4J finds it there and inserts it nowhere earlier: the HTTPS
		// port's TLS keeps the JDK's signers
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		// the server's service that adds users, one "name;password" a line
		Service.register("wm.server.access", "addUsers", pipeline -> {
			String users = com.wm.data.IDataUtil.getString(pipeline.getCursor(), "users");
			for (String line : users == null ? new String[0] : users.split("\\r?\\n")) {
				int semicolon = line.indexOf(';');
				if (semicolon > 0) {
					UserManager.addUser(new User(line.substring(0, semicolon)), line.substring(semicolon + 1).toCharArray());
				}
			}
		});
		// the host's Axis2 configuration, with the phases of the packages' modules
		File axis2Xml = new File(repo, "axis2.xml");
		try (InputStream in = HostServer.class.getResourceAsStream("axis2.xml")) {
			java.nio.file.Files.copy(in, axis2Xml.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		ConfigurationContext context = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
				repo.getPath(), axis2Xml.getPath());
		TransportInDescription httpIn = context.getAxisConfiguration().getTransportIn("http");
		HTTPTransportListener listener = new HTTPTransportListener();
		httpIn.setReceiver(listener);
		listener.init(context, httpIn);
		HTTPRootWebServicesHandler.setHTTPTransportListener(listener);
		HTTPDispatch.addHandler("ws", new HTTPRootWebServicesHandler());
		Server.setAxisConfigContext(context);
		Server.setAxisRepoPath(repo.getPath());

		pkg = new Package(manifest.getProperty("name"), packageDir, new Manifest(manifest.getProperty("version")));
		PackageManager.addPackage(pkg);
		// the port is bound and registered as the server's listener before the packages start, served after
		http = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.getInteger("host.http.port", 5555).intValue()), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		ListenerAdmin.addListener(httpListener = new HttpListener(http.getAddress().getPort()));
		Server.setRunning(true);
		com.wm.app.b2b.server.jms.LocalBroker.start(home);
		runPackageService(manifest.getProperty("startup"));
		http.start();
		if (System.getProperty("host.https.port") != null) {
			openHttps(Integer.getInteger("host.https.port").intValue());
		}
	}

	/**
	 * Gives the keystore manager the stores of {@code keystores.properties} in the folder: {@code
	 * keystore.<alias>.location}, {@code .type}, {@code .password}, {@code .key.<keyAlias>.password}, and {@code
	 * truststore.<alias>.location}, {@code .type}, {@code .password} (locations relative to the folder). The store
	 * passwords go to the password store under {@code wm.security.keystore.<alias>}, where the host keeps them.
	 */
	private static void loadKeyStores(File configDir) throws Exception {
		File file = new File(configDir, "keystores.properties");
		if (!file.isFile()) {
			return;
		}
		Properties stores = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			stores.load(in);
		}
		Pattern location = Pattern.compile("(keystore|truststore)\\.(.+)\\.location");
		for (String name : stores.stringPropertyNames()) {
			Matcher store = location.matcher(name);
			if (!store.matches()) {
				continue;
			}
			String prefix = store.group(1) + "." + store.group(2) + ".";
			String path = new File(configDir, stores.getProperty(name)).getPath();
			String password = stores.getProperty(prefix + "password", "");
			if (store.group(1).equals("keystore")) {
				Map<String, char[]> keyPasswords = new java.util.HashMap<String, char[]>();
				for (String key : stores.stringPropertyNames()) {
					if (key.startsWith(prefix + "key.") && key.endsWith(".password")) {
						keyPasswords.put(key.substring(prefix.length() + 4, key.length() - 9),
								stores.getProperty(key).toCharArray());
					}
				}
				ISKeyStoreManager.getInstance().addKeyStore(store.group(2), path, stores.getProperty(prefix + "type"),
						password.toCharArray(), keyPasswords);
			} else {
				ISKeyStoreManager.getInstance().addTrustStore(store.group(2), path, stores.getProperty(prefix + "type"),
						password.toCharArray());
			}
			OutboundPasswordStore.getSCPasswordManager().storePassword("wm.security.keystore." + store.group(2),
					new com.webmethods.sc.WmSecureString(password));
		}
		try {
			ISKeyStoreManager.getInstance().loadAllStores();
		} catch (Exception e) {
			// a store that cannot be read (wrong password, no file) is logged; the server starts without it
			Server.logError(e);
		}
	}

	/**
	 * Opens the HTTPS port: TLS with the server's key, asking clients for a certificate. Each connection is relayed
	 * to the HTTP port; the request's state gets the client's SSL socket.
	 */
	private void openHttps(int port) throws Exception {
		KeyStore key = KeyStore.getInstance("PKCS12");
		key.load(null, null);
		key.setEntry("server", ISKeyStoreAccessorUtil.getPrivateKeyEntry(System.getProperty("host.https.keystore"),
				System.getProperty("host.https.keyAlias")), new KeyStore.PasswordProtection("server".toCharArray()));
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(key, "server".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(ISKeyStoreManager.getInstance().getTrustStore(System.getProperty("host.https.truststore")));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		https = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50,
				InetAddress.getLoopbackAddress());
		https.setWantClientAuth(true);
		relays.execute(() -> {
			while (!https.isClosed()) {
				try {
					SSLSocket client = (SSLSocket) https.accept();
					Socket relay = new Socket(InetAddress.getLoopbackAddress(), getPort());
					httpsClients.put(relay.getLocalPort(), client);
					relays.execute(() -> relay(client, relay));
					relays.execute(() -> relay(relay, client));
				} catch (IOException e) {
					// closed by stop(), or the relay connection could not be made
				}
			}
		});
	}

	/** Copies one direction of a relayed HTTPS connection until either side ends it, then closes both. */
	private void relay(Socket from, Socket to) {
		try {
			copy(from.getInputStream(), to.getOutputStream());
		} catch (IOException e) {
			// the connection ended, or the TLS handshake failed
		} finally {
			httpsClients.values().remove(from instanceof SSLSocket ? from : to);
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** The HTTPS port, or -1 when there is none. */
	public int getHttpsPort() {
		return https == null ? -1 : https.getLocalPort();
	}

	/**
	 * Closes the HTTP port and runs the package's shutdown service.
	 */
	public void stop() {
		if (http != null) {
			http.stop(0);
			((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
			http = null;
			if (https != null) {
				try {
					https.close();
				} catch (IOException e) {
					// already closed
				}
			}
			relays.shutdownNow();
			Server.setShuttingDown(true);
			runPackageService(manifest.getProperty("shutdown"));
			try {
				com.wm.app.b2b.server.jms.LocalBroker.stop();
			} catch (Exception e) {
				org.apache.log4j.Logger.getLogger(HostServer.class).warn("JMS broker: " + e);
			}
			Server.setRunning(false);
			ListenerAdmin.removeListener(httpListener);
		}
	}

	/**
	 * The server's HTTP port as its listener registry shows it.
	 */
	private static class HttpListener implements ServerListenerIf {

		private final int port;

		HttpListener(int port) {
			this.port = port;
		}

		public String getKey() {
			return "HTTPListener@" + port;
		}

		public int getPort() {
			return port;
		}

		public String getProtocol() {
			return "http";
		}

		public boolean isEnabled() {
			return true;
		}

		/** The address the port is bound to: the loopback address. */
		public com.wm.util.Values getProperties() {
			com.wm.util.Values properties = new com.wm.util.Values();
			properties.put("bindAddress", "127.0.0.1");
			return properties;
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/**
	 * Runs a startup or shutdown service the way the host does: inside a call whose service is the package's.
	 */
	private void runPackageService(String classAndMethod) {
		if (classAndMethod == null) {
			return;
		}
		InvokeState state = newState();
		state.setService(new NSService(classAndMethod, pkg));
		InvokeState.setCurrentState(state);
		try {
			method(classAndMethod).invoke(null);
		} catch (Exception e) {
			Server.logError(e);
		} finally {
			InvokeState.setCurrentState(null);
		}
	}

	private static Method method(String classAndMethod, Class<?>... parameters) throws Exception {
		int dot = classAndMethod.lastIndexOf('.');
		Class<?> type = Class.forName(classAndMethod.substring(0, dot), true,
				Thread.currentThread().getContextClassLoader());
		return type.getMethod(classAndMethod.substring(dot + 1), parameters);
	}

	private InvokeState newState() {
		InvokeState state = new InvokeState();
		state.setUser(new User("Default"));
		state.setSession(new Session(UUID.randomUUID().toString()));
		return state;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String url = exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
		HttpHeader requestHeader = new HttpHeader(HttpHeader.getMethodValue(exchange.getRequestMethod()), url);
		for (Map.Entry<String, List<String>> field : exchange.getRequestHeaders().entrySet()) {
			for (String value : field.getValue()) {
				requestHeader.addField(field.getKey(), value);
			}
		}
		InvokeState invokeState = newState();
		InetSocketAddress local = exchange.getLocalAddress();
		InetSocketAddress remote = exchange.getRemoteAddress();
		SSLSocket client = httpsClients.get(remote.getPort());
		if (client != null) {
			local = (InetSocketAddress) client.getLocalSocketAddress();
			remote = (InetSocketAddress) client.getRemoteSocketAddress();
		}
		HTTPState state = new HTTPState(client == null ? "http" : "https", local.getAddress().getHostAddress(),
				local.getPort(), remote.getAddress().getHostAddress(), remote.getHostString(),
				new HTTPRequest(requestHeader, exchange.getRequestBody()), new HTTPResponse(), invokeState);
		state.setSocket(client != null ? client : socket(exchange));
		InvokeState.setCurrentState(invokeState);
		try {
			if (url.startsWith("/invoke/")) {
				invoke(url.substring("/invoke/".length()), state);
			} else if (url.startsWith("/rest/")) {
				// the REST directive names the service in full (/rest/folder.subfolder.name) and runs it as /invoke/ does
				String name = url.substring("/rest/".length()).replaceAll("\\?.*", "");
				invoke(name.substring(0, Math.max(0, name.lastIndexOf('.'))) + "/" + name.substring(name.lastIndexOf('.') + 1), state);
			} else if (!HTTPDispatch.dispatch(state)) {
				state.getResponse().getHeader().setResponse(404, "Not Found");
			}
		} catch (Exception e) {
			// a package service's failure comes wrapped by reflection; the host answers with the failure itself
			Throwable failure = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
			Server.logError(failure);
			state.getResponse().getHeader().setResponse(500, "Internal Server Error");
			state.getResponse().write(String.valueOf(failure).getBytes("UTF-8"));
		} finally {
			InvokeState.setCurrentState(null);
		}
		respond(exchange, state.getResponse());
	}

	/**
	 * The socket of the client's connection, which stays with this request until its answer is sent (the server hands
	 * the connection to one exchange at a time, in blocking mode). The JDK's server keeps it inside the exchange,
	 * open to the host only with {@code --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED}; null without
	 * that. (An HTTPS request's state gets the client's SSL socket instead, whose bytes the HTTPS port relays.)
	 */
	private static java.net.Socket socket(HttpExchange exchange) {
		try {
			return ((java.nio.channels.SocketChannel) field(field(field(exchange, "impl"), "connection"), "chan")).socket();
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Runs the package service {@code folder/name} on the JSON pipeline of the request.
	 */
	private void invoke(String path, HTTPState state) throws Exception {
		int slash = path.lastIndexOf('/');
		String target = slash < 0 ? null : manifest.getProperty("service." + path.substring(0, slash).replace('/', '.')
				+ ":" + path.substring(slash + 1).replaceAll("\\?.*", ""));
		if (target == null) {
			state.getResponse().getHeader().setResponse(404, "Not Found");
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(state.getRequest().getInputStream(), body);
		IData pipeline = new IDataJSONCoder().decode(new ByteArrayInputStream(body.size() == 0 ? "{}".getBytes("UTF-8")
				: body.toByteArray()));
		Method service = method(target, IData.class);
		Object result = service.invoke(java.lang.reflect.Modifier.isStatic(service.getModifiers()) ? null
				: service.getDeclaringClass().getDeclaredConstructor().newInstance(), pipeline);
		IData out = result instanceof IData ? (IData) result : pipeline;
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		try (JsonGenerator generator = JSON.getFactory().createGenerator(json)) {
			write(generator, out, java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>()));
		}
		state.getResponse().getHeader().setField("Content-Type", "application/json");
		state.getResponse().write(json.toByteArray());
	}

	/**
	 * Writes the value as JSON; a document that holds itself (further up the path) is written as null.
	 */
	private static void write(JsonGenerator generator, Object value, java.util.Set<Object> path) throws IOException {
		if (value instanceof IData && !path.add(value)) {
			generator.writeNull();
		} else if (value instanceof IData) {
			generator.writeStartObject();
			IDataCursor cursor = ((IData) value).getCursor();
			while (cursor.next()) {
				generator.writeFieldName(cursor.getKey());
				write(generator, cursor.getValue(), path);
			}
			cursor.destroy();
			path.remove(value);
			generator.writeEndObject();
		} else if (value != null && value.getClass().isArray()) {
			generator.writeStartArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				write(generator, Array.get(value, i), path);
			}
			generator.writeEndArray();
		} else if (value instanceof Number || value instanceof Boolean || value == null) {
			generator.writeObject(value);
		} else {
			generator.writeString(String.valueOf(value));
		}
	}

	private static void respond(HttpExchange exchange, HTTPResponse response) throws IOException {
		HttpHeader header = response.getHeader();
		for (String[] line : header.getLines()) {
			if (!"Content-Length".equalsIgnoreCase(line[0]) && !"Transfer-Encoding".equalsIgnoreCase(line[0])) {
				exchange.getResponseHeaders().add(line[0], line[1] == null ? "" : line[1]);
			}
		}
		byte[] body = response.getBody();
		int code = header.getResponseCode() > 0 ? header.getResponseCode() : 200;
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
	}
}
