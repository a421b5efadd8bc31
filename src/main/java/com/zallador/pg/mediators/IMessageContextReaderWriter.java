/*
 * Default methods pick a reader or writer for a Synapse message context by its runtime class:
 * WebSocket first, then REST, with every other context handled as SOAP. Each call builds a new
 * object bound to the context and a policy stage key. The one-argument forms take that key from
 * getPolicyStageKey, and the two-argument forms take it from the caller.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.mediators.utils.MessageContextSoapReader;
import com.zallador.pg.mediators.utils.MessageContextSoapWriter;
import com.zallador.pg.mediators.utils.MessageContextWebSocketReader;
import com.zallador.pg.mediators.utils.MessageContextWebSocketWriter;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.websocket.WebSocketMessageContext;

import org.apache.synapse.MessageContext;

public interface IMessageContextReaderWriter extends IBaseMessageContextReaderWriter {
    default MessageContextReader getMessageContextReader(MessageContext synCtx) {
        MessageContextReader messageContextReader = null;
        // The WebSocket test comes first, so a context class that passed both checks would get the
        // WebSocket reader.
        if (synCtx instanceof WebSocketMessageContext) {
            messageContextReader = new MessageContextWebSocketReader(this.getPolicyStageKey(), synCtx);
        } else if (synCtx instanceof RestMessageContext) {
            messageContextReader = new MessageContextRestReader(this.getPolicyStageKey(), synCtx);
        } else {
            // Anything that is neither WebSocket nor REST gets the SOAP reader, including a null
            // context, since instanceof is false for null.
            messageContextReader = new MessageContextSoapReader(this.getPolicyStageKey(), synCtx);
        }

        return messageContextReader;
    }

    /**
     * Mirrors getMessageContextReader with the same branch order, so a reader and a writer made
     * for one context and stage key are always of matching kinds.
     */
    default MessageContextWriter getMessageContextWriter(MessageContext synCtx) {
        MessageContextWriter messageContextWriter = null;
        if (synCtx instanceof WebSocketMessageContext) {
            messageContextWriter = new MessageContextWebSocketWriter(this.getPolicyStageKey(), synCtx);
        } else if (synCtx instanceof RestMessageContext) {
            messageContextWriter = new MessageContextRestWriter(this.getPolicyStageKey(), synCtx);
        } else {
            messageContextWriter = new MessageContextSoapWriter(this.getPolicyStageKey(), synCtx);
        }
        return messageContextWriter;
    }

    /**
     * Overload for when the caller names the stage key instead of using the implementer's own.
     */
    default MessageContextReader getMessageContextReader(MessageContext synCtx, String stageKey) {
        MessageContextReader messageContextReader = null;
        if (synCtx instanceof WebSocketMessageContext) {
            messageContextReader = new MessageContextWebSocketReader(stageKey, synCtx);
        } else if (synCtx instanceof RestMessageContext) {
            messageContextReader = new MessageContextRestReader(stageKey, synCtx);
        } else {
            messageContextReader = new MessageContextSoapReader(stageKey, synCtx);
        }

        return messageContextReader;
    }

    /**
     * Writer counterpart of the overload above, with the same three-way dispatch.
     */
    default MessageContextWriter getMessageContextWriter(MessageContext synCtx, String stageKey) {
        MessageContextWriter messageContextWriter = null;
        if (synCtx instanceof WebSocketMessageContext) {
            messageContextWriter = new MessageContextWebSocketWriter(stageKey, synCtx);
        } else if (synCtx instanceof RestMessageContext) {
            messageContextWriter = new MessageContextRestWriter(stageKey, synCtx);
        } else {
            messageContextWriter = new MessageContextSoapWriter(stageKey, synCtx);
        }
        return messageContextWriter;
    }

}
