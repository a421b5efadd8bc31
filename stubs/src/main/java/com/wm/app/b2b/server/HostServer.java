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
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.TransportInDescription;

/**
 * The host: {@code java com.wm.app.b2b.server.HostServer [packageDir]}.
 * <p>
 * Settings (system properties): {@code host.http.port} (default 5555; 0 takes a free port), {@code host.home} (the
 * host's own folder, default {@code pg-host} in the temporary directory), {@code host.axis2.repo} (the host's Axis2
 * repository, default {@code repository} there), {@code host.log.level} (default INFO), {@code host.jms.alias} and
 * {@code host.jms.port} (an embedded JMS broker and the connection alias to it: {@code jms.LocalBroker}). The
 * users it knows are read from {@code config/users.properties} in its home ({@code name=password}). The package's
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
	}

	/**
	 * Closes the HTTP port and runs the package's shutdown service.
	 */
	public void stop() {
		if (http != null) {
			http.stop(0);
			((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
			http = null;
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
		HTTPState state = new HTTPState("http", local.getAddress().getHostAddress(), local.getPort(),
				remote.getAddress().getHostAddress(), remote.getHostString(),
				new HTTPRequest(requestHeader, exchange.getRequestBody()), new HTTPResponse(), invokeState);
		state.setSocket(socket(exchange));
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
			Server.logError(e);
			state.getResponse().getHeader().setResponse(500, "Internal Server Error");
			state.getResponse().write(String.valueOf(e).getBytes("UTF-8"));
		} finally {
			InvokeState.setCurrentState(null);
		}
		respond(exchange, state.getResponse());
	}

	/**
	 * The socket of the client's connection, which stays with this request until its answer is sent (the server hands
	 * the connection to one exchange at a time, in blocking mode). The JDK's server keeps it inside the exchange,
	 * open to the host only with {@code --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED}; null without
	 * that, and for HTTPS, whose bytes the server ciphers itself (no socket speaks TLS).
	 */
	private static java.net.Socket socket(HttpExchange exchange) {
		if (exchange instanceof com.sun.net.httpserver.HttpsExchange) {
			return null;
		}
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
