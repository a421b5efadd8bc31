/*
 * Declares one callback that saves an event as gateway audit log data.
 */
package com.zallador.pg.pgmen.events;

public interface IGatewayAuditlogPersistenceHandler {

	public void saveGatewayAuditlogData(com.zallador.apigateway.api.model.Event inEvent);
}
