// Stands in for the host server's com.wm.net.HttpContext: an HTTP client kept across calls of a session.
package com.wm.net;

import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Values;
import com.wm.data.IDataCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends HTTP requests with {@link HttpURLConnection}: credentials by URL path (basic or bearer), digest
 * authentication, headers for the next request, timeouts and a truststore from the connection context. A status of
 * 400 or more raises {@link NetException} with the error body; the response header is kept either way. An NTLM
 * challenge is answered with the credentials the current invocation carries ("Mediator-User", "Mediator-Pass",
 * "Mediator-Domain"), through HttpClient's NTLM scheme. A request answered with a challenge that a handler registered
 * with {@link HttpAuthManager} takes is sent again over one connection held for its handshake, each step answered by
 * the handler (which may ask the caller's own client).
 */
public class HttpContext {

	/** URL path prefix to {user, password}; user "bearer" sends the password as a bearer token. */
	private final Map<String, String[]> auth = new ConcurrentHashMap<String, String[]>();

	private Values connectionContext = new Values();

	private Values tempHdr;

	private HttpHeader responseHeader;

	private String baseURL;

	private HttpURLConnection connection;

	/** The last digest challenge's parameters (realm, nonce, qop, opaque, algorithm). */
	private Object digestScheme;

	private int nonceCount;

	/** The NTLM message for the next request of a handshake. */
	private String ntlmAuthorization;

	public void addAuth(String user, String password, String urlPath) {
		auth.put(urlPath == null ? "/" : urlPath, new String[] { user, password });
	}

	/**
	 * Returns the path of the URL, e.g. "/a/b" for "http://h:1/a/b?x".
	 */
	public String getURLPath(String url) {
		try {
			String path = new URL(url).getPath();
			return path.length() == 0 ? "/" : path;
		} catch (java.net.MalformedURLException e) {
			// the request to such a URL fails when it is sent; its credentials cover the root
			return "/";
		}
	}

	/**
	 * Sets "timeout" and "connectTimeout" (milliseconds), "isDigestAuthentication" with "digestUser" and
	 * "digestPassword", and "trustStore" (an alias of {@link ISKeyStoreManager}).
	 */
	public void setConnectionContext(Values context) {
		this.connectionContext = context == null ? new Values() : context;
	}

	/**
	 * Sets header fields for the next request only.
	 */
	public void setTempHdr(Values header) {
		this.tempHdr = header;
	}

	public Object getDigestScheme() {
		return digestScheme;
	}

	public void setDigestScheme(Object scheme) {
		this.digestScheme = scheme;
	}

	public HttpHeader getResponseHeader() {
		return responseHeader;
	}

	/**
	 * Returns the URL of the last request, as it was given.
	 */
	public String getBaseURL() {
		return baseURL;
	}

	public InputStream get(String url, String query) throws IOException {
		return send("GET", withQuery(url, query), null, null);
	}

	public InputStream head(String url, String query) throws IOException {
		return send("HEAD", withQuery(url, query), null, null);
	}

	public InputStream options(String url) throws IOException {
		return send("OPTIONS", url, null, null);
	}

	public InputStream del(String url) throws IOException {
		return send("DELETE", url, null, null);
	}

	public InputStream trace(String url) throws IOException {
		return send("TRACE", url, null, null);
	}

	public InputStream post(String url, InputStream body, String contentType) throws IOException {
		return send("POST", url, read(body), contentType);
	}

	public InputStream post(String url, String body, String contentType) throws IOException {
		return send("POST", url, bytes(body), contentType);
	}

	public InputStream post(String url, byte[] body, String contentType) throws IOException {
		return send("POST", url, body, contentType);
	}

	public InputStream put(String url, InputStream body, String contentType) throws IOException {
		return send("PUT", url, read(body), contentType);
	}

	public InputStream put(String url, String body, String contentType) throws IOException {
		return send("PUT", url, bytes(body), contentType);
	}

	public InputStream put(String url, byte[] body, String contentType) throws IOException {
		return send("PUT", url, body, contentType);
	}

	public InputStream patch(String url, InputStream body, String contentType) throws IOException {
		return send("PATCH", url, read(body), contentType);
	}

	public InputStream patch(String url, String body, String contentType) throws IOException {
		return send("PATCH", url, bytes(body), contentType);
	}

	public InputStream patch(String url, byte[] body, String contentType) throws IOException {
		return send("PATCH", url, body, contentType);
	}

	/**
	 * Ends the use of the last connection (it may be kept alive for the next request).
	 */
	public void disconnect() {
		connection = null;
	}

	/**
	 * Closes the last connection.
	 */
	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private static String withQuery(String url, String query) {
		if (query == null || query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? '?' : '&') + query;
	}

	private static byte[] bytes(String body) {
		return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	private InputStream send(String method, String url, byte[] body, String contentType) throws IOException {
		baseURL = url;
		Values headers = tempHdr;
		tempHdr = null;
		HttpURLConnection conn = open(method, url, body, contentType, headers, digestScheme);
		int status = conn.getResponseCode();
		String challenge = conn.getHeaderField("WWW-Authenticate");
		if (status == 401 && challenge != null && challenge.regionMatches(true, 0, "Digest", 0, 6)
				&& Boolean.TRUE.equals(connectionContext.get("isDigestAuthentication"))) {
			digestScheme = parseChallenge(challenge.substring(6));
			nonceCount = 0;
			drain(conn.getErrorStream());
			conn = open(method, url, body, contentType, headers, digestScheme);
			status = conn.getResponseCode();
		}
		if (status == 401 && handled(challenges(conn.getHeaderFields()), false) >= 0) {
			// a registered handler answers the challenge: the request and its handshake go again over one connection
			drain(conn.getErrorStream());
			return sendBound(method, url, body, contentType, headers);
		}
		com.wm.app.b2b.server.InvokeState state = com.wm.app.b2b.server.InvokeState.getCurrentState();
		Object ntlmUser = state == null ? null : state.getPrivateData("Mediator-User");
		if (status == 401 && ntlmUser != null && ntlmChallenge(conn) != null) {
			org.apache.http.impl.auth.NTLMScheme ntlm = new org.apache.http.impl.auth.NTLMScheme();
			org.apache.http.auth.NTCredentials credentials = new org.apache.http.auth.NTCredentials(ntlmUser.toString(),
					(String) state.getPrivateData("Mediator-Pass"), null, (String) state.getPrivateData("Mediator-Domain"));
			org.apache.http.HttpRequest request = new org.apache.http.message.BasicHttpRequest(method, url);
			try {
				// negotiate, then answer the server's challenge
				for (int step = 0; step < 2 && status == 401 && ntlmChallenge(conn) != null; step++) {
					ntlm.processChallenge(new org.apache.http.message.BasicHeader("WWW-Authenticate", ntlmChallenge(conn)));
					ntlmAuthorization = ntlm.authenticate(credentials, request).getValue();
					drain(conn.getErrorStream());
					conn = open(method, url, body, contentType, headers, null);
					status = conn.getResponseCode();
				}
			} catch (org.apache.http.auth.AuthenticationException | org.apache.http.auth.MalformedChallengeException e) {
				throw new IOException(e);
			} finally {
				ntlmAuthorization = null;
			}
		}
		connection = conn;
		return respond(url, status, conn.getResponseMessage(), conn.getHeaderFields(),
				status >= 400 ? conn.getErrorStream() : conn.getInputStream());
	}

	/**
	 * Keeps the response header; raises {@link NetException} with the body for a status of 400 or more, else
	 * returns the body.
	 */
	private InputStream respond(String url, int status, String message, Map<String, List<String>> fields,
			InputStream in) throws NetException {
		HttpHeader header = new HttpHeader();
		header.setResponse(status, message);
		for (Map.Entry<String, List<String>> field : fields.entrySet()) {
			if (field.getKey() != null) {
				for (String value : field.getValue()) {
					header.addField(field.getKey(), value);
				}
			}
		}
		responseHeader = header;
		InputStream body = in == null ? new ByteArrayInputStream(new byte[0]) : in;
		if (status >= 400) {
			throw new NetException("HTTP " + status + " " + message + ": " + url, body);
		}
		return body;
	}

	/**
	 * Sends the request over one connection of its own and, while the server challenges it with a scheme a handler
	 * of {@link HttpAuthManager} answers, sends it again on that connection with the handler's answer. A challenge
	 * without a token after the handshake has begun (the server refused its last message) ends it.
	 */
	private InputStream sendBound(String method, String url, byte[] body, String contentType, Values headers)
			throws IOException {
		URL target = new URL(url);
		int port = target.getPort() < 0 ? target.getDefaultPort() : target.getPort();
		java.net.Socket socket = "https".equalsIgnoreCase(target.getProtocol())
				? (connectionContext.getString("trustStore") != null ? trusting(connectionContext.getString("trustStore"))
						: javax.net.ssl.SSLSocketFactory.getDefault()).createSocket()
				: new java.net.Socket();
		String connectTimeout = connectionContext.getString("connectTimeout");
		socket.connect(new java.net.InetSocketAddress(target.getHost(), port),
				connectTimeout == null ? 0 : Integer.parseInt(connectTimeout.trim()));
		String timeout = connectionContext.getString("timeout");
		if (timeout != null) {
			socket.setSoTimeout(Integer.parseInt(timeout.trim()));
		}
		org.apache.http.impl.DefaultBHttpClientConnection bound = new org.apache.http.impl.DefaultBHttpClientConnection(8192);
		bound.bind(socket);
		connection = null;
		try {
			boolean started = connectionBound(field(headers, "Authorization"));
			for (String authorization = null;;) {
				org.apache.http.message.BasicHttpEntityEnclosingRequest request = new org.apache.http.message.BasicHttpEntityEnclosingRequest(
						method, target.getFile().length() == 0 ? "/" : target.getFile());
				request.setHeader("Host", port == target.getDefaultPort() ? target.getHost() : target.getHost() + ":" + port);
				if (headers != null) {
					IDataCursor cursor = headers.getCursor();
					for (boolean more = cursor.first(); more; more = cursor.next()) {
						if (cursor.getValue() != null && !"Host".equalsIgnoreCase(cursor.getKey())
								&& !"Content-Length".equalsIgnoreCase(cursor.getKey())) {
							request.setHeader(cursor.getKey(), cursor.getValue().toString());
						}
					}
					cursor.destroy();
				}
				if (contentType != null) {
					request.setHeader("Content-Type", contentType);
				}
				if (authorization != null) {
					request.setHeader("Authorization", authorization);
				}
				boolean withBody = body != null && !"GET".equals(method) && !"HEAD".equals(method);
				if (withBody) {
					request.setHeader("Content-Length", String.valueOf(body.length));
					request.setEntity(new org.apache.http.entity.ByteArrayEntity(body));
				}
				bound.sendRequestHeader(request);
				if (withBody) {
					bound.sendRequestEntity(request);
				}
				bound.flush();
				org.apache.http.HttpResponse response = bound.receiveResponseHeader();
				if (!"HEAD".equals(method)) {
					bound.receiveResponseEntity(response);
				}
				byte[] content = response.getEntity() == null ? new byte[0]
						: org.apache.http.util.EntityUtils.toByteArray(response.getEntity());
				Map<String, List<String>> fields = new java.util.LinkedHashMap<String, List<String>>();
				for (org.apache.http.Header field : response.getAllHeaders()) {
					fields.computeIfAbsent(field.getName(), name -> new java.util.ArrayList<String>()).add(field.getValue());
				}
				int status = response.getStatusLine().getStatusCode();
				authorization = status == 401 ? answer(challenges(fields), started) : null;
				if (authorization == null || authorization.length() == 0) {
					return respond(url, status, response.getStatusLine().getReasonPhrase(), fields,
							new ByteArrayInputStream(content));
				}
				started = true;
			}
		} catch (org.apache.http.HttpException e) {
			throw new IOException(e);
		} finally {
			bound.close();
		}
	}

	/**
	 * Asks the handler of {@link HttpAuthManager} for the first challenge one answers, with the challenge after it;
	 * null when no handler answers.
	 */
	private static String answer(List<String> challenges, boolean started) {
		int i = handled(challenges, started);
		if (i < 0) {
			return null;
		}
		AuthenticationHandler handler = HttpAuthManager.getHandler(challenges.get(i).trim());
		try {
			return handler.getHttpAuth(challenges.get(i).trim(), i + 1 < challenges.size() ? challenges.get(i + 1).trim() : null);
		} finally {
			handler.tearDown();
		}
	}

	/**
	 * The index of the first challenge a handler of {@link HttpAuthManager} answers, or -1; a challenge without a
	 * token is passed over once the handshake has begun.
	 */
	private static int handled(List<String> challenges, boolean started) {
		for (int i = 0; i < challenges.size(); i++) {
			String challenge = challenges.get(i).trim();
			if (!(started && challenge.indexOf(' ') < 0) && HttpAuthManager.getHandler(challenge) != null) {
				return i;
			}
		}
		return -1;
	}

	/** The WWW-Authenticate values of an answer, in order. */
	private static List<String> challenges(Map<String, List<String>> fields) {
		List<String> challenges = new java.util.ArrayList<String>();
		for (Map.Entry<String, List<String>> field : fields.entrySet()) {
			if ("WWW-Authenticate".equalsIgnoreCase(field.getKey())) {
				challenges.addAll(field.getValue());
			}
		}
		return challenges;
	}

	/** Tells whether an Authorization value is a message of a handshake bound to its connection (NTLM, Negotiate). */
	private static boolean connectionBound(String authorization) {
		return authorization != null
				&& (authorization.regionMatches(true, 0, "NTLM ", 0, 5) || authorization.regionMatches(true, 0, "Negotiate ", 0, 10));
	}

	/** The value of a header field, whatever the case of its name; null without one. */
	private static String field(Values headers, String name) {
		String value = null;
		if (headers != null) {
			IDataCursor cursor = headers.getCursor();
			for (boolean more = cursor.first(); more && value == null; more = cursor.next()) {
				if (name.equalsIgnoreCase(cursor.getKey()) && cursor.getValue() != null) {
					value = cursor.getValue().toString();
				}
			}
			cursor.destroy();
		}
		return value;
	}

	private HttpURLConnection open(String method, String url, byte[] body, String contentType, Values headers,
			Object digest) throws IOException {
		URL target = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		setMethod(conn, method);
		conn.setInstanceFollowRedirects(true);
		String timeout = connectionContext.getString("timeout");
		if (timeout != null) {
			conn.setReadTimeout(Integer.parseInt(timeout.trim()));
		}
		String connectTimeout = connectionContext.getString("connectTimeout");
		if (connectTimeout != null) {
			conn.setConnectTimeout(Integer.parseInt(connectTimeout.trim()));
		}
		if (conn instanceof HttpsURLConnection && connectionContext.getString("trustStore") != null) {
			((HttpsURLConnection) conn).setSSLSocketFactory(trusting(connectionContext.getString("trustStore")));
		}
		String[] credentials = credentialsFor(target.getPath());
		if (credentials != null && "bearer".equalsIgnoreCase(credentials[0])) {
			conn.setRequestProperty("Authorization", "Bearer " + credentials[1]);
		} else if (credentials != null) {
			String pair = credentials[0] + ":" + (credentials[1] == null ? "" : credentials[1]);
			conn.setRequestProperty("Authorization",
					"Basic " + java.util.Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		if (digest instanceof Map && connectionContext.getString("digestUser") != null) {
			conn.setRequestProperty("Authorization", digestAuthorization(method, target, (Map<?, ?>) digest));
		}
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		if (headers != null) {
			IDataCursor cursor = headers.getCursor();
			if (cursor.first()) {
				do {
					if (cursor.getValue() != null) {
						conn.setRequestProperty(cursor.getKey(), cursor.getValue().toString());
					}
				} while (cursor.next());
			}
			cursor.destroy();
		}
		if (ntlmAuthorization != null) {
			conn.setRequestProperty("Authorization", ntlmAuthorization);
		}
		if (body != null && !"GET".equals(method) && !"HEAD".equals(method)) {
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
		return conn;
	}

	/**
	 * Sets the method; PATCH, which HttpURLConnection refuses, goes as POST with X-HTTP-Method-Override unless the
	 * field can be set directly.
	 */
	private static void setMethod(HttpURLConnection conn, String method) throws IOException {
		try {
			conn.setRequestMethod(method);
		} catch (java.net.ProtocolException e) {
			try {
				java.lang.reflect.Field field = HttpURLConnection.class.getDeclaredField("method");
				field.setAccessible(true);
				field.set(conn, method);
			} catch (Exception reflectionFailed) {
				conn.setRequestMethod("POST");
				conn.setRequestProperty("X-HTTP-Method-Override", method);
			}
		}
	}

	private String[] credentialsFor(String path) {
		String best = null;
		for (String prefix : auth.keySet()) {
			if ((path.length() == 0 ? "/" : path).startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		return best == null ? null : auth.get(best);
	}

	private static javax.net.ssl.SSLSocketFactory trusting(String alias) throws IOException {
		try {
			ISKeyStoreManager manager = ISKeyStoreManager.getInstance();
			if (!manager.isStoresLoaded) {
				manager.loadAllStores();
			}
			KeyStore trust = manager.getTrustStore(alias);
			if (trust == null) {
				throw new IOException("Truststore not found: " + alias);
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trust);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, factory.getTrustManagers(), null);
			return context.getSocketFactory();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> parseChallenge(String text) {
		Map<String, String> params = new HashMap<String, String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)")
				.matcher(text);
		while (m.find()) {
			params.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
		}
		return params;
	}

	private String digestAuthorization(String method, URL target, Map<?, ?> challenge) throws IOException {
		String user = connectionContext.getString("digestUser");
		String password = connectionContext.getString("digestPassword");
		String realm = (String) challenge.get("realm");
		String nonce = (String) challenge.get("nonce");
		String qop = (String) challenge.get("qop");
		String opaque = (String) challenge.get("opaque");
		String uri = target.getFile().length() == 0 ? "/" : target.getFile();
		String ha1 = md5(user + ":" + realm + ":" + (password == null ? "" : password));
		String ha2 = md5(method + ":" + uri);
		StringBuilder header = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"")
				.append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append('"');
		if (qop != null && qop.contains("auth")) {
			String nc = String.format("%08x", Integer.valueOf(++nonceCount));
			String cnonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
			header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\", response=\"")
					.append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (opaque != null) {
			header.append(", opaque=\"").append(opaque).append('"');
		}
		return header.toString();
	}

	private static String md5(String text) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", Integer.valueOf(b & 0xff)));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** The NTLM challenge of a 401 answer, or null. */
	private static String ntlmChallenge(HttpURLConnection conn) {
		for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
			if ("WWW-Authenticate".equalsIgnoreCase(field.getKey())) {
				for (String challenge : field.getValue()) {
					if (challenge.regionMatches(true, 0, "NTLM", 0, 4)) {
						return challenge;
					}
				}
			}
		}
		return null;
	}

	private static void drain(InputStream in) throws IOException {
		if (in != null) {
			read(in);
			in.close();
		}
	}
}
