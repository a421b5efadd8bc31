package com.zallador.apigateway.core.security.http;

import java.net.URI;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * An HTTP client with the JVM's default trust: a new client per request, checking server
 * certificates and host names.
 */
public class BasicHttpClient extends AbstractHttpClient {

	@Override
	protected CloseableHttpClient getClient(URI url) throws Exception {
		return HttpClients.createSystem();
	}
}
