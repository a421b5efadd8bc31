package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/**
 * NTLM relay of the README's example {@code example/policies/ntlm-relay-deploy.json} (mode "transparent"):
 * the client's NTLM handshake goes to the native over one connection while the gateway hands the native's challenge
 * to the client on the client's own connection. The native answers an authenticate message only on the connection
 * it challenged, and only for the domain EXAMPLE.
 */
public class NtlmRelayTest extends GatewayTestSupport {

	@Test
	public void clientHandshakeRelayedToNative() throws Exception {
		Set<InetSocketAddress> challenged = Collections.newSetFromMap(new ConcurrentHashMap<InetSocketAddress, Boolean>());
		nativeService = nativeService(exchange -> {
			read(exchange.getRequestBody());
			String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] message = auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5)) : new byte[9];
			byte[] out = new byte[0];
			if (message[8] == 1) {
				// negotiate: a challenge (flags unicode, NTLM, always sign, extended security) bound to this connection
				challenged.add(exchange.getRemoteAddress());
				exchange.getResponseHeaders().add("WWW-Authenticate", ntlmChallenge());
			} else if (message[8] == 3 && challenged.contains(exchange.getRemoteAddress())
					&& "EXAMPLE\\dave".equals(field(message, 28) + "\\" + field(message, 36))) {
				out = ("NTLM " + field(message, 28) + "\\" + field(message, 36)).getBytes(StandardCharsets.UTF_8);
			} else {
				exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
			}
			exchange.sendResponseHeaders(out.length == 0 ? 401 : 200, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		copyPackage();
		start();
		assertTrue(deploymentService("update", example("policies/ntlm-relay-deploy.json", "9097", port(nativeService)))
				.contains("{\"med:key\":\"ntlmRelay-key\",\"med:statusCode\":\"OK\""));
		assertEquals("200 NTLM EXAMPLE\\dave", handshake("EXAMPLE"));
		// the native refuses the domain: its refusal reaches the client
		assertTrue(handshake("OTHER").startsWith("401 "));
	}

	/** Runs the client's handshake on one connection to the gateway; gives the last answer's status and body. */
	private String handshake(String domain) throws Exception {
		NTLMScheme ntlm = new NTLMScheme();
		NTCredentials credentials = new NTCredentials("dave", "pw", "client", domain);
		DefaultBHttpClientConnection client = new DefaultBHttpClientConnection(8192);
		client.bind(new Socket("127.0.0.1", host.getPort()));
		try {
			HttpResponse response = null;
			String challenge = "NTLM";
			for (int step = 0; step < 2 && challenge != null; step++) {
				// negotiate, then the answer to the native's challenge
				BasicHttpRequest request = new BasicHttpRequest("GET", "/mediator/ntlmRelay/items");
				ntlm.processChallenge(new BasicHeader("WWW-Authenticate", challenge));
				request.addHeader(ntlm.authenticate(credentials, request));
				request.addHeader("Host", "127.0.0.1");
				client.sendRequestHeader(request);
				client.flush();
				response = client.receiveResponseHeader();
				client.receiveResponseEntity(response);
				challenge = response.getStatusLine().getStatusCode() == 401
						? response.getFirstHeader("WWW-Authenticate").getValue() : null;
			}
			return response.getStatusLine().getStatusCode() + " "
					+ (response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
		} finally {
			client.close();
		}
	}

	/** A string field of an NTLM message (UTF-16LE): length at {@code at}, offset at {@code at + 4}. */
	private static String field(byte[] message, int at) {
		int length = message[at] & 0xff, offset = (message[at + 4] & 0xff) | (message[at + 5] & 0xff) << 8;
		return new String(message, offset, length, StandardCharsets.UTF_16LE);
	}
}
