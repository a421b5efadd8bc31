/*
 * Receives notification data for create, update and delete events, one method each.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.apigateway.core.cluster.NotifyData;

public interface IEventHandler {

    void handleCreateEvent(NotifyData notifyData);

    void handleUpdateEvent(NotifyData notifyData);

    void handleDeleteEvent(NotifyData notifyData);
}
