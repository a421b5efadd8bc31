/*
 * Decides, for a message and its configured payload identifiers, which content handler, content
 * and identifier to use. When XPath is the only identifier, the default handler is used. Otherwise
 * a handler is chosen by the content's type, and the identifier is found by that handler's
 * supported type. When the chosen handler's class is not the default handler class, the content is
 * first passed through the context's handleContent.
 */
package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.mediators.PayloadIdentifier;

import java.util.Map;
import java.util.function.Function;

import org.apache.synapse.MessageContext;

public class PayloadDecisionMaker
{

	public static PayloadIdentificationDecision makeDecision(MessageContext synCtx, Map<String, PayloadIdentifier> identifiers, boolean isReqInRespStage)
	{
		if (isReqInRespStage)
		{
			// In the response stage the request's stored content is reused instead of building
			// content from the current message.
			Function<MessageContext, IContent> contentSupplier = (ctx)->{
				return ((GatewayMessageContext) ctx).getRequestContent();
			};
			return makeDecision(synCtx, identifiers, contentSupplier);
		}
		return makeDecision(synCtx, identifiers);
	}

	public static PayloadIdentificationDecision makeDecision(MessageContext synCtx, Map<String, PayloadIdentifier> identifiers)
	{
		Function<MessageContext, IContent> contentSupplier = (ctx)->{
			return ((GatewayMessageContext) ctx).createContent();
		};
		return makeDecision(synCtx, identifiers, contentSupplier);
	}

	private static PayloadIdentificationDecision makeDecision(MessageContext synCtx, Map<String, PayloadIdentifier> identifiers, Function<MessageContext, IContent> contentSupplier)
	{
		IContent content = null;
		PayloadIdentifier identifier = null;
		IContentHandler contentHandler = null;
		// Returns before any content is created, so callers must handle a null decision.
		if ((identifiers == null) || identifiers.isEmpty())
		{
			return null;
		}
		content = contentSupplier.apply(synCtx);
		PayloadIdentifier xpathIdentifier = identifiers.get(PayloadIdentifierTypes.XPATH.toString());
		// XPath as the only identifier always goes to the default handler, whatever the content
		// type is.
		if ((identifiers.size() == 1) && (xpathIdentifier != null))
		{
			contentHandler = getContentHandlingManager().getDefaultContentHandler();
			identifier = xpathIdentifier;
		}
		else
		{
			contentHandler = getContentHandler(content);
			// The cast requires the chosen handler to implement IPayloadIdentificationHandler. The
			// identifier can be null when the map has no entry for the handler's supported type.
			identifier = getAppropriatePayloadIdentifier((IPayloadIdentificationHandler) contentHandler, identifiers);
		}

		Class defaultContentHandlerClass = getContentHandlingManager().getDefaultContentHandlerClass();
		// Classes are compared by name. When the manager reports no default class, handleContent
		// is skipped.
		if ((null != defaultContentHandlerClass) && !defaultContentHandlerClass.getName().equals(contentHandler.getClass().getName()))
		{
			content = ((GatewayMessageContext) synCtx).handleContent(content);
		}

		return new PayloadIdentificationDecision(contentHandler, content, identifier);
	}

	private static PayloadIdentifier getAppropriatePayloadIdentifier(IPayloadIdentificationHandler payloadIdentificationHandler, Map<String, PayloadIdentifier> payloadIdentifiers)
	{
		// The returned string is used as a single map key. It is not parsed as a list of types.
		String  supportedIdentifierTypes = payloadIdentificationHandler.getSupportedIdentifierTypes();
		if (supportedIdentifierTypes == null) {
			return null;
		}
		PayloadIdentifier identifier = payloadIdentifiers.get(supportedIdentifierTypes);
		if (identifier != null)
		{
			return identifier;
		}
		return null;
	}

	private static IContentHandler getContentHandler(IContent content)
	{
		// When no handler is registered for this content and task, the default handler is used, so
		// the result is never null as long as the manager has a default.
		IContentHandler contentHandler = getContentHandlingManager().getContentHandler(content, ContentHandlerTask.PAYLOAD_IDENTIFICATION);
		if (contentHandler == null)
		{
			return getContentHandlingManager().getDefaultContentHandler();
		}
		return contentHandler;
	}

	public static class PayloadIdentificationDecision
	{
		IContentHandler handler;
		IContent   content;
		PayloadIdentifier payloadIdentifier;

		PayloadIdentificationDecision(IContentHandler hld, IContent content, PayloadIdentifier id)
		{
			this.handler   = hld;
			this.content   = content;
			this.payloadIdentifier = id;
		}

		public IContentHandler getHandler()
		{
			return handler;
		}

		public IContent getContent()
		{
			return content;
		}

		public PayloadIdentifier getPayloadIdentifier()
		{
			return payloadIdentifier;
		}

		@Override
		public String toString()
		{
			StringBuilder buffer = new StringBuilder();
			if (handler != null)
			{
				buffer.append("Handler:" + handler.getClass().getName());
			}
			if (content != null)
			{
				buffer.append("Content:" + content.getClass().getName());
			}
			if (payloadIdentifier != null)
			{
				buffer.append("Payload identifier:" + payloadIdentifier);
			}
			return buffer.toString();
		}
	}

	/**
	 * The manager is fetched from the bean provider on each call and is not cached.
	 */
	private static IContentHandlingManager getContentHandlingManager()
	{
		return (IContentHandlingManager) ConfigProvider.getInstance().getBeanProvider().getBean(IContentHandlingManager.BEAN_NAME);
	}
}
