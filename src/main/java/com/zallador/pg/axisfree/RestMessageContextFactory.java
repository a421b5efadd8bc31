/*
 * Builds a RestMessageContext for one incoming REST call from the server's ProtocolState.
 * createInstance pulls the global configuration and Synapse environment from PolicyGateway,
 * attaches the service-finder match for the request URL, and copies over the caller identity, a
 * correlation id, endpoints, HTTP method, body, headers and content type. It also attaches the
 * response object. The service finder is shared state set through setServiceFinder, and it must be
 * set before createInstance runs. The serialization handler is stored and initialised last, after
 * the context is filled.
 */
package com.zallador.pg.axisfree;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGSynapseEnvironment;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.endpoints.HttpMethod;
import com.zallador.pg.pgmen.PGAxisFreeMen;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.PGRestServiceFinder;
import com.zallador.pg.service.ServiceFinderMatch;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.User;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.commons.io.IOUtils;

/**
 * Creates REST message contexts.
 * 
 */
public final class RestMessageContextFactory {

	/**
	 * Injected through setServiceFinder and read only by putServiceFinderMatch during
	 * createInstance.
	 */
	private PGRestServiceFinder serviceFinder;

	/**
	 * Creates a new instance.
	 *
	 * @param state
	 *            the protocol state
	 * @return the new instance
	 * @throws IOException
	 *             If errors occur during cloning the request input stream.
	 */
	public RestMessageContext createInstance(final ProtocolState state)
			throws IOException {
		PGConfiguration config = PolicyGateway.getPGConfiguration();
		PGSynapseEnvironment env = PolicyGateway.getPGSynapseEnvironment();
		RestMessageContext msgCtx = new RestMessageContext(config, env);

		ServiceFinderMatch match = putServiceFinderMatch(state);
		msgCtx.setProperty("client.request.url-parts", match);

		InvokeState invState = state.getInvokeState();
		User user = invState.getUser();
		msgCtx.setProperty("is.currentUser", user.getName());

		String corrID = getCorrelationId();
		// The stored id is the generated id with the fixed prefix "MED" in front.
		msgCtx.setProperty("MedCorrelationID", "MED" + corrID);

		String fromEndpoint = state.getProtocol() + "://" + state.getHostAddr()
				+ ":" + state.getPort() + "/" + state.getHttpRequestUrl();
		msgCtx.setFrom(new EndpointReference(fromEndpoint));
		msgCtx.setTo(new EndpointReference(fromEndpoint));
		msgCtx.setTracingState(1);
		msgCtx.setDoingGET(true);
		msgCtx.setFaultResponse(false);
		msgCtx.setMessageID("");
		msgCtx.setSessionId(invState.getSession().getSessionID());

		HttpMethod httpMethod = getHttpMethod(state);
		msgCtx.setProperty("HTTP_METHOD_OBJECT", httpMethod.name());
		msgCtx.setProtocol(state.getProtocol());
		msgCtx.setProperty("TransportInURL", state.getReqHdr().getRequestUrl());

		HTTPRequest request = state.getRequest();
		InputStream clonedStream = request.getInputStream().getClonedStream(-1L);
		// When no cloned stream comes back, the body stays unset rather than empty.
		if (clonedStream != null) msgCtx.setHttpRequestBody(IOUtils.toByteArray(clonedStream));
		msgCtx.setProperty("TRANSPORT_HEADERS", request.getHeader().getFieldsMap());
		// The same header fields are exposed twice: the plain map, and a read-only wrapper for
		// incoming headers.
		msgCtx.setProperty("incoming.transport.headers",
				Collections.unmodifiableMap(request.getHeader().getFieldsMap()));

		msgCtx.setProperty("REMOTE_ADDR", state.getRemoteHost());
		String contentType = request.getHeader().getFieldValue("Content-Type");
		msgCtx.setContentType(contentType);
		msgCtx.setProperty("Content-Type", contentType);
		// This reads the value back from the context, so messageType holds whatever setContentType
		// stored.
		msgCtx.setProperty("messageType", msgCtx.getContentType());
		msgCtx.setProperty("pg.service.consumer.name", null);

		HTTPResponse response = state.getResponse();
		// Any Set-Cookie header already on the response is removed before the response is handed
		// to the context.
		response.getHeader().clearField("Set-Cookie");
		msgCtx.setHttpResponse(response);
		msgCtx.setPgMenWrapper(new PGAxisFreeMen());

		PGMessageSerializationHandlerAxisFree serialHandler = new PGMessageSerializationHandlerAxisFree();
		msgCtx.setProperty("messageSerializationHandlerKey", serialHandler);
		// This runs after every property above is set, so the handler sees the fully populated
		// context.
		serialHandler.saveInitialSenderContext(msgCtx);

		return msgCtx;
	}

	/**
	 * Derives the id from the current thread's id, passed as a string to the generator.
	 */
	private static String getCorrelationId() {
		Long threadID = Thread.currentThread().getId();
		PGUuidStringGenerator generator = new PGUuidStringGenerator();
		return generator.getPGCorrelationID(threadID.toString());
	}

	private static HttpMethod getHttpMethod(final ProtocolState state) {
		// Reads the method from the nested transport, then http properties of the protocol state.
		Values transport = (Values) state.getProtocolProperty("transport");
		Values http = (Values) transport.getValue("http");
		String method = (String) http.getValue("method");
		try {
			// Enum lookup is case-sensitive. Any method string that is not exactly a constant name
			// falls back to CUSTOM.
			return HttpMethod.valueOf(method);
		} catch (IllegalArgumentException e) {
			return HttpMethod.CUSTOM;
		}
	}

	/**
	 * Resolves the service for the request URL. setServiceFinder must already have been called,
	 * since the finder is used without a check.
	 */
	private ServiceFinderMatch putServiceFinderMatch(final ProtocolState state) {
		String requestUrl = state.getRequestUrl();
		PGRestServiceFinder finder = getServiceFinder();
		return finder.findServiceFromURL(requestUrl);
	}

	/**
	 * Gets the REST service finder.
	 * 
	 * @return the REST service finder
	 */
	public PGRestServiceFinder getServiceFinder() {
		return serviceFinder;
	}

	/**
	 * Sets the REST service finder.
	 * 
	 * @param serviceFinder
	 *            the REST service finder
	 */
	public void setServiceFinder(final PGRestServiceFinder serviceFinder) {
		this.serviceFinder = serviceFinder;
	}
}
