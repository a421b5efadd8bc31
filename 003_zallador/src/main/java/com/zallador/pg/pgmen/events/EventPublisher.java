/*
 * Routes audit log events to each destination that is switched on for the event's object type.
 * Only audit events are handled, and other event types are dropped without notice. For an audit
 * event it checks the gateway, database, search-index and DES destinations in turn, then the
 * custom destinations taken from the configured policy actions. Each enabled destination gets its
 * own call to the inherited publishEventAsync with a fresh destination config, so one event can be
 * sent several times.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.CustomDestinationConfig;
import com.zallador.pg.pgmen.policy.config.DESConfig;
import com.zallador.pg.pgmen.policy.config.ESConfig;
import com.zallador.pg.pgmen.policy.config.GatewayAuditlogConfig;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;
import com.zallador.pg.utils.BaseUtils;

import java.util.List;
import java.util.Optional;

/**
 * Publishes audit log events to the destinations enabled for their object type.
 */
public class EventPublisher extends BaseEventPublisher {

   /**
    * Created lazily by inst(). The method is synchronized so that concurrent first calls still
    * produce a single instance.
    */
   private static EventPublisher _me = null;

   /**
    * Singleton instance getter.
    * 
    */
   public static synchronized EventPublisher inst() {
      if (_me == null) {
         _me = new EventPublisher();
      }
      return _me;
   }

   
   /**
    * {@inheritDoc}
    */
   public void publishEventAsync(Event inEvent) throws RuntimeException {
   
	   // Any event that is not an audit log event falls through and is ignored.
	   if(inEvent instanceof AuditlogEvent) {
		   publishAuditlogs((AuditlogEvent) inEvent);
	   }
   }
   
   private void publishAuditlogs(AuditlogEvent inEvent) {
	   // The enablement settings are looked up by the name of the event's object type. Optional.of
	   // rejects null, so the get() calls below never see an empty value.
	   Optional<AuditlogEventEnabled> auditlogEventEnabled = Optional.of(AuditlogEventEnabled.valueOf(inEvent.getObjectType().name()));
	   
	   if(auditlogEventEnabled.get().isGatewayDestAuditlogEventEnabled()) {
		   publishEventAsync(inEvent , new GatewayAuditlogConfig());
	   }
	   
	   if(auditlogEventEnabled.get().isDBDestAuditlogEventEnabled()) {
		   publishEventAsync(inEvent , new JdbcConfig());
	   }
	   
	   if(auditlogEventEnabled.get().isESDestAuditlogEventEnabled()) {
		   publishEventAsync(inEvent , new ESConfig());
	   }
	   
	   if(auditlogEventEnabled.get().isDESDestAuditlogEventEnabled()) {
		   publishEventAsync(inEvent , new DESConfig());
	   }
	   
	   List<PolicyAction> customDestinations = BaseUtils.getCustomDestinations();
	   
	   List<String> destinations = auditlogEventEnabled.get().getCustomDestAuditlogEvents(customDestinations);
	   // All matching custom destinations share a single config whose policy action IDs hold every
	   // name. When the list is empty, no custom publication happens.
	   if(!destinations.isEmpty()) {
		   CustomDestinationConfig customDestinationConfig = new CustomDestinationConfig();
		   customDestinationConfig.setPolicyActionIds(
				   destinations.toArray(new String[0]));
		   publishEventAsync(inEvent , customDestinationConfig);
	   }
	   
   }

}
