package com.zallador.pg.config;

import com.zallador.pg.rest.RestMessageContext;

import java.io.IOException;

import org.apache.synapse.MessageContext;

/**
 * Defines the Analytics Manager.
 *
 */
public interface IAnalyticsManager {


    /**
     * Used to update the native request event
     * @param nativeRequestEvent MessageContext
     */
    void updateNativeRequestEvent(MessageContext nativeRequestEvent);

    /**
     * Used to update the native response event
     * @param nativeResponseEvent MessageContext
     */
    void updateNativeResponseEvent(MessageContext nativeResponseEvent);

    /**
     * Used to update the error event
     * @param messageContext the message context
     * @param e the error exception
     */
    void updateErrorEvent(RestMessageContext messageContext, Exception e);

    /**
     * Used to create a new request event
     * @param event Event
     * @throws IOException
     */
    public void createNewRequestEvent(RestMessageContext event) throws IOException;

    /**
     * Used to update the response event
     * @param event Event
     */
    public void updateResponseEvent(RestMessageContext event);

    /**
     * Check for rejection by policy.
     *
     * @param event the event
     */
    public void checkForRejectionByPolicy(RestMessageContext event);



}
