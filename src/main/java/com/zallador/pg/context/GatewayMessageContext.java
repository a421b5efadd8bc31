package com.zallador.pg.context;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.mediators.lazyprocessing.LazyMediatorProcessor;
import com.zallador.pg.service.Service;

import java.util.Map;

/**
 * Major interface that provides access to functionality provided by the Gateway
 * message context.
 *
 */
public interface GatewayMessageContext {

	/**
	 * Get the gateway service underlying the current message
	 * 
	 * @return the service
	 */
	public Service getService();

	/**
	 * Gets the transport name by which the request is arrived
	 * 
	 * @return the transport name
	 */
	public String getIncomingTransportName();

	/**
	 * Get the service name
	 * 
	 * @return the service name
	 */
	public String getServiceName();

	/**
	 * Get service display name
	 * 
	 * @return service display name
	 */
	public String getServiceDisplayName();

	/**
	 * Get the service name with the service version.
	 * 
	 * @return the service name with version
	 */
	public String getServiceNameWithVersion();

	/**
	 * Get the response code pertaining to this message
	 * 
	 * @return the response code pertaining to this message, in case of requests, it
	 *         will be null
	 */
	public Integer getResponseCode();

	/**
	 * Computes if the message is a response to an earlier request.
	 * 
	 * @return true if the message is a response
	 */
	public boolean isResponse();

	/**
	 * Creates an empty content object
	 * 
	 * @return an empty content object
	 */
	public IContent createContent();

	/**
	 * Given the content asks the message context to handle it. Typically, the
	 * context will leverage a parser and will return a content object containing
	 * the tree for the content.
	 * 
	 * @param content the pre-parsing content object
	 * @return the Content object containing the tree
	 */
	public IContent handleContent(IContent content);

	/**
	 * Get the content as originally received without being parsed
	 * @return the raw contents
	 */
	public IContent getContent();

	/**
	 * Get all request headers for REST messages only
	 * 
	 * @return request headers
	 */
	public Map<String, String> getRequestHeaders();

	/**
	 * Set the content of the message context. Used by policies, to communicate with
	 * the underlying Synapse message context. The payload is considered to be as
	 * received from the policy.
	 * 
	 * @param content the contents to be configured
	 */
	void setContent(IContent content);

	/**
	 * Get the value of a property configured in the synapse message context
	 * 
	 * @param property the name of the property
	 * @return value of the property
	 */
	public Object getProperty(String property);

	/**
	 * Set a property in the underlying synapse message context
	 * 
	 * @param property the property name
	 * @param value    the value of the property
	 */
	public void setProperty(String property, Object value);

	/**
	 * Allows streams to be handled lazily. Not implemented by default. Used only
	 * at mediator level, especially where content needs to be accessed.
	 * 
	 * @return the lazy mediator object that could be used to hand over control to
	 *         core while passing the content or other settings to be used during
	 *         lazy streaming.
	 */
	public default LazyMediatorProcessor getLazyMediatorProcessor() {
		// Returns null unless an implementation overrides it, so callers must check for null
		// before handing over control.
		return null;
	};

	/**
	 * Builds the content from the provided object. For stream based message
	 * contexts, this method wraps the input object as content of the appropriate
	 * type. Not implemented by default.
	 * 
	 * @param obj the object to wrap
	 * @return the wrapped content object
	 */
	public default IContent getContent(Object obj) {
		// Returns null unless overridden, so callers cannot rely on getting a wrapped object from
		// every context type.
		return null;
	}

	/**
	 * Sets the failure reason. All relevant faults should be passed to the core. To
	 * be able to handle faults appropriately. To know the actual reason for the
	 * failure, the call errorhandler can query the context variable for failure
	 * reason to know errors more specifically.
	 * 
	 * @param fault the failure reason
	 */
	public void setFailureReason(Exception fault);

	/**
	 * Get the resource from the underlying message being processed. Primarily
	 * applies only to REST.
	 * 
	 * @return the resource
	 */
	public String getResource();

	/**
	 * Utility to get the {@link Application} object identified by the gateway
	 * component.
	 * 
	 * @return the {@link Application} object or null if unavailable
	 */
	public default Application getIdentifiedApp() {
		// Returns null when the property is unset. It throws ClassCastException if the property
		// holds anything other than an Application.
		return (Application) getProperty("gateway.identifiedApplication");
	}

	/**
	 * Returns the initial request content, i.e., before any managed
	 * service/policies have been invoked. Not implemented by default.
	 * 
	 * @return The initial request
	 */
	public default IContent getRequestContent() {
		// Returns null unless overridden, so a null result does not tell a missing request apart
		// from a context that does not support this.
		return null;
	}
}
