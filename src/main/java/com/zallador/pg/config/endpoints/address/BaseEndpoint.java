package com.zallador.pg.config.endpoints.address;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.endpoints.HttpMethod;
import com.zallador.pg.http.HttpTimeouts;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.endpoints.AddressEndpoint;

/**
 * Address endpoint holding the HTTP method, connect timeout, SSL configuration and the alias parts of its address.
 */
public class BaseEndpoint extends AddressEndpoint {

	protected HttpMethod httpMethod;
	protected long connectTimeoutDuration;
	protected boolean passSecurityHeaders = false;
	protected SSLConfig sslCfg;
	/**
	 * Insertion order matters, because getEndpoint joins the values in this order to rebuild the
	 * address.
	 */
	private Map<String, String> aliasValuesMap = new LinkedHashMap<String, String>();

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public long getConnectTimeoutDuration() {
		return connectTimeoutDuration;
	}

	/**
	 * Specify connect timeout in millis
	 * 
	 * @param connectTimeoutDuration
	 */
	public void setConnectTimeoutDuration(long connectTimeoutDuration) {
		this.connectTimeoutDuration = connectTimeoutDuration;
	}

	public boolean isPassSecurityHeaders() {
		return passSecurityHeaders;
	}

	public void setPassSecurityHeaders(boolean passSecurityHeaders) {
		this.passSecurityHeaders = passSecurityHeaders;
	}

	public void setSslConfig(SSLConfig sslCfg) {
		this.sslCfg = sslCfg;
	}

	/**
	 * @param aliasValuesMap
	 *            the aliasValuesMap to set
	 */
	public void setAliasValuesMap(Map<String, String> aliasValuesMap) {
		this.aliasValuesMap = aliasValuesMap;
	}

	/**
	 * @return the aliasValuesMap
	 */
	public Map<String, String> getAliasValuesMap() {
		return aliasValuesMap;
	}

	/**
	 * @param key
	 * @param value
	 */
	public void addToAliasValueList(String key, String value) {
		// A key that is already present keeps its first position and only its value is replaced. A
		// repeated part of the address is therefore held once.
		aliasValuesMap.put(key, value);

	}

	/**
	 * Retrieve the current endpoint
	 */
	public String getEndpoint() {
		String endpointToReturn = "";
		Iterator<Map.Entry<String, String>> entries = aliasValuesMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			String value = entry.getValue();
			endpointToReturn += value;
		}
		return endpointToReturn;

	}

	/*
	 * Members below are the ones lineage-B callers use, taken over from the later copy of this
	 * class.
	 */

	protected HttpTimeouts timeouts = new HttpTimeouts();

	private String transport;

	/**
	 * Takes the API model's method type; it is kept as the HttpMethod of the same name.
	 */
	public void setHttpMethod(MethodType httpMethod) {
		this.httpMethod = httpMethod == null ? null : HttpMethod.valueOf(httpMethod.name());
	}

	/**
	 * A null argument is replaced by defaults. The connect timeout is also kept as the connect
	 * timeout duration.
	 */
	public void setTimeouts(HttpTimeouts timeouts) {
		this.timeouts = timeouts == null ? new HttpTimeouts() : timeouts;
		this.connectTimeoutDuration = this.timeouts.getConnectionTimeoutMsec();
	}

	/**
	 * Gets the endpoint URL/Address. The values of the alias parts are used as they are.
	 *
	 * @return endpoint address
	 */
	public String getEndpoint(MessageContext msgCtx) {
		return getEndpoint();
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	// just set init flag by default which means we are not doing any significant init
	// can be overridden by subclasses
	public void init() {
		this.initialized = true;
	}

	/**
	 * Sends the message back through this address endpoint itself; an endpoint that hands its
	 * messages to a handler overrides this to bypass the handler.
	 */
	public void sendBack(MessageContext ctx) {
		send(ctx);
	}

}
