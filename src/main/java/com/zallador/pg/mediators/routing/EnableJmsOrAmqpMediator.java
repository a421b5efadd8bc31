package com.zallador.pg.mediators.routing;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * The "enable JMS or AMQP" policy of an API: the connection alias and the queues or topics the API
 * takes its messages from, each with the resource, HTTP method and content type a message from it
 * is invoked with. The policy only declares these sources; in the message flow it lets every
 * message pass.
 */
public class EnableJmsOrAmqpMediator extends AbstractMediator {

	private String connectionAlias;

	private final List<EnableJmsOrAmqpConfiguration> enableJmsOrAmqpConfigurations = new ArrayList<EnableJmsOrAmqpConfiguration>();

	@Override
	public boolean mediate(MessageContext synCtx) {
		return true;
	}

	public void setConnectionAlias(String connectionAlias) {
		this.connectionAlias = connectionAlias;
	}

	/**
	 * Adds a source; sources keep the order in which they are added.
	 */
	public void addEnableJmsOrAmqpConfiguration(EnableJmsOrAmqpConfiguration configuration) {
		enableJmsOrAmqpConfigurations.add(configuration);
	}

	/**
	 * One queue or topic of the policy: its name and type ("queue" or "topic"), the message
	 * selector, and the resource, HTTP method and content type its messages are invoked with.
	 */
	public class EnableJmsOrAmqpConfiguration {

		private String enableJmsOrAmqpConfigurationId;
		private String sourceName;
		private String sourceType;
		private String selector;
		private String resource;
		private String methodType;
		private String contentType;

		public void setEnableJmsOrAmqpConfigurationId(String enableJmsOrAmqpConfigurationId) {
			this.enableJmsOrAmqpConfigurationId = enableJmsOrAmqpConfigurationId;
		}

		public String getSourceName() {
			return sourceName;
		}

		public void setSourceName(String sourceName) {
			this.sourceName = sourceName;
		}

		public String getSourceType() {
			return sourceType;
		}

		public void setSourceType(String sourceType) {
			this.sourceType = sourceType;
		}

		public void setSelector(String selector) {
			this.selector = selector;
		}

		public String getResource() {
			return resource;
		}

		public void setResource(String resource) {
			this.resource = resource;
		}

		public String getMethodType() {
			return methodType;
		}

		public void setMethodType(String methodType) {
			this.methodType = methodType;
		}

		public String getContentType() {
			return contentType;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}
	}
}
