package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenCSConfiguration;
import com.zallador.pg.pgmen.config.PgMenDESConfiguration;
import com.zallador.pg.pgmen.config.PgMenJdbcConfiguration;
import com.zallador.pg.pgmen.config.PgMenPortalConfiguration;
import com.zallador.pg.pgmen.config.PgMenSNMPConfiguration;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEventPublisher;
import com.zallador.pg.pgmen.events.des.DESEventPublisher;
import com.zallador.pg.pgmen.events.jdbc.JdbcEventPublisher;
import com.zallador.pg.pgmen.events.snmp.SnmpEventPublisher;

/**
 * Routes a failed or policy-violating service invocation to the event destinations. For each
 * destination it checks whether that kind of event is switched on.
 */
public class BadInvocationProcessor extends BaseBadInvocationProcessor {

    public BadInvocationProcessor(ServiceInvokeEvent inEvent) {
        super(inEvent);
    }

    /**
     * Only a PgMenException from the first block is caught. The per-destination calls after it
     * still run when that happens, but any other exception ends the method early.
     */
    protected void exec() throws Exception {
        try {
            // Check the type of the event if Policy Violation event may need to publish to different destinations...
            if (isPolicyViolation(svcInvokeEvent)) {
                if (pvEventsPublished()) {
                    publishPolicyViolationEvent(svcInvokeEvent);
                } else if (errorEventsPublished()) {
                    publishErrorEvent(svcInvokeEvent);
                }
            } else {
                if (errorEventsPublished()) {
                    publishErrorEvent(svcInvokeEvent);
                }
            }

        } catch (PgMenException me) {
            // The exception is logged at warn level and swallowed so that the destination calls
            // below still run.
            LOG_RES.logger().warn("0205.0032", new Object[] { me.getMessage() }, me);
        }

        // Each call below builds and sends its own event. Nothing here catches their exceptions,
        // so a failure in one call skips the calls after it.
        publishEventToAPIPortal(svcInvokeEvent);

        publishEventToJDBC(svcInvokeEvent);

        publishEventToES(svcInvokeEvent);

        publishEventToDES(svcInvokeEvent);

        publishEventToSNMP(svcInvokeEvent);

        publishEventToCS(svcInvokeEvent);
        
        publishEventToCustomDestination(svcInvokeEvent);

    }

    /**
     * Every publishEventTo method follows this pattern: pick the policy violation or error event
     * by invocation kind, then send it only if that kind is enabled for the destination. Unlike
     * exec, there is no fallback from a policy violation to an error event.
     */
    private void publishEventToAPIPortal(ServiceInvokeEvent inEvent) throws Exception {
        DCEvent evt;

        boolean shldSendEvent = false;
        // The event is built before the flag is read, so it is created even when nothing is sent.
        if (isPolicyViolation(inEvent)) {
            evt = createPolicyViolationEvent(inEvent);
            shldSendEvent = pvEventsPublishedToAPIPortal();
        } else {
            evt = createErrorEvent(inEvent);
            shldSendEvent = errorEventsPublishedToAPIPortal();
        }

        if (shldSendEvent) {
            APIPortalEventPublisher.publishIfAppropriate(evt);
        }
    }

    /**
     * @Description Publishes events to JDBC Destination
     * @param inEvent
     * @throws Exception
     */
    private void publishEventToJDBC(ServiceInvokeEvent inEvent) throws Exception {
        DCEvent evt;
        boolean shldSendEvent = false;
        if (isPolicyViolation(inEvent)) {
            evt = createPolicyViolationEvent(inEvent);
            shldSendEvent = pvEventsPublishedToJDBC();
        } else {
            evt = createErrorEvent(inEvent);
            shldSendEvent = errorEventsPublishedToJDBC();
        }
        if (shldSendEvent) {
            JdbcEventPublisher.publishIfAppropriate(evt);
        }

    }

    /**
     * Publishes events to DES Destination
     * 
     * @param inEvent
     * @throws Exception
     */
    private void publishEventToDES(ServiceInvokeEvent inEvent) throws Exception {
        DCEvent evt;
        boolean shldSendEvent = false;
        if (isPolicyViolation(inEvent)) {
            evt = createPolicyViolationEvent(inEvent);
            shldSendEvent = pvEventsPublishedToDES();
        } else {
            evt = createErrorEvent(inEvent);
            shldSendEvent = errorEventsPublishedToDES();
        }
        if (shldSendEvent) {
            DESEventPublisher.publishIfAppropriate(evt);
        }

    }
    
    /**
     * @Description Publishes events for SNMP Destination
     * @param inEvent
     * @throws Exception
     */
    private void publishEventToSNMP(ServiceInvokeEvent inEvent) throws Exception {
        DCEvent evt;
        boolean shldSendEvent = false;
        if (isPolicyViolation(inEvent)) {
            evt = createPolicyViolationEvent(inEvent);
            shldSendEvent = pvEventsPublishedToSNMP();
        } else {
            evt = createErrorEvent(inEvent);
            shldSendEvent = errorEventsPublishedToSNMP();
        }
        if (shldSendEvent) {
            // A new publisher wraps each event, and nothing is kept between invocations.
            SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
            publisher.publishIfAppropriate();
        }
    }

    /**
     * @Description Publishes events to CentraSite Destination
     * @param inEvent
     * @throws Exception
     */
    private void publishEventToCS(ServiceInvokeEvent inEvent) throws Exception {
        DCEvent evt;
        boolean shldSendEvent = false;
        if (isPolicyViolation(inEvent)) {
            evt = createPolicyViolationEvent(inEvent);
            shldSendEvent = pvEventsPublishedToCS();
        } else {
            evt = createErrorEvent(inEvent);
            shldSendEvent = errorEventsPublishedToCS();
        }
        if (shldSendEvent) {
            SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
            publisher.publishIfAppropriate();
        }

    }

    /**
     * @Description Checks if PolicyViolation event is published to APIPortal destnation.
     * @return boolean
     * @throws Exception
     */
    private boolean pvEventsPublishedToAPIPortal() throws Exception {
        // The configuration bean is fetched from ConfigManager on every call rather than held by
        // this class.
        PgMenPortalConfiguration cfg = ConfigManager.inst().getPortalConfigurationBean();

        boolean rc = cfg.isPolicyViolationEventPublished();
        LOG_RES.logger().debug("0205.1103", new Boolean[] { rc });
        return rc;
    }

    /**
     * @Description Checks if PolicyViolation event is published to JDBC.
     * @return boolean
     * @throws Exception
     */

    private boolean pvEventsPublishedToJDBC() throws Exception {
        PgMenJdbcConfiguration cfg = ConfigManager.inst().getJdbcConfigurationBean();

        boolean rc = cfg.isPolicyViolationEventPublished();
        LOG_RES.logger().debug("0205.1115", new Boolean[] { rc });
        return rc;
    }
    
    /**
     * Checks if PolicyViolation event is published to DES
     * @return
     * @throws Exception
     */
    private boolean pvEventsPublishedToDES() throws Exception {
        PgMenDESConfiguration cfg = ConfigManager.inst().getDESConfigurationBean();
        boolean rc = cfg.isPolicyViolationEventPublished();
        LOG_RES.logger().debug("0205.1115", new Boolean[] { rc });
        return rc;
    }
    
    /**
     * @Description Checks if PolicyViolation event is published to SNMP
     * @return boolean
     * @throws Exception
     */
    private boolean pvEventsPublishedToSNMP() throws Exception {
        PgMenSNMPConfiguration cfg = ConfigManager.inst().getSNMPConfigurationBean();

        boolean rc = cfg.isPolicyViolationEventPublished();
        LOG_RES.logger().debug("0205.1115", new Boolean[] { rc });
        return rc;
    }
    /**
     * @Description Checks if PolicyViolation event is published to CS.
     * @return boolean
     * @throws Exception
     */

    private boolean pvEventsPublishedToCS() throws Exception {
        PgMenCSConfiguration cfg = ConfigManager.inst().getCSConfigurationBean();

        boolean rc = cfg.isPolicyViolationEventPublished();
        LOG_RES.logger().debug("0205.1115", new Boolean[] { rc });
        return rc;
    }

    /**
     * @Description Checks if exception event is published to APIPortal.
     * @return boolean
     * @throws Exception
     */

    private boolean errorEventsPublishedToAPIPortal() throws Exception {
        PgMenPortalConfiguration cfg = ConfigManager.inst().getPortalConfigurationBean();

        boolean rc = cfg.isErrorEventPublished();
        LOG_RES.logger().debug("0205.1104", new Boolean[] { rc });
        return rc;
    }

    /**
     * @Description Checks if Error event is published to JDBC.
     * @return boolean
     * @throws Exception
     */

    private boolean errorEventsPublishedToJDBC() throws Exception {
        PgMenJdbcConfiguration cfg = ConfigManager.inst().getJdbcConfigurationBean();

        boolean rc = cfg.isErrorEventPublished();
        LOG_RES.logger().debug("0205.1116", new Boolean[] { rc });
        return rc;
    }
    
    /**
     * Checks if Error event is published to DES
     * @return
     * @throws Exception
     */
    private boolean errorEventsPublishedToDES() throws Exception {
        PgMenDESConfiguration cfg = ConfigManager.inst().getDESConfigurationBean();
        boolean rc = cfg.isErrorEventPublished();
        LOG_RES.logger().debug("0205.1116", new Boolean[] { rc });
        return rc;
    }
    
    /**
     * @Description Checks if Error event is published to SNMP
     * @return boolean
     * @throws Exception
     */
    private boolean errorEventsPublishedToSNMP() throws Exception {
        PgMenSNMPConfiguration cfg = ConfigManager.inst().getSNMPConfigurationBean();
        boolean rc = cfg.isErrorEventPublished();
        LOG_RES.logger().debug("0205.1116", new Boolean[] { rc });
        return rc;
    }

    /**
     * @Description Checks if Error event is published to CentraSite.
     * @return boolean
     * @throws Exception
     */
    private boolean errorEventsPublishedToCS() throws Exception {
        PgMenCSConfiguration cfg = ConfigManager.inst().getCSConfigurationBean();

        boolean rc = cfg.isErrorEventPublished();
        LOG_RES.logger().debug("0205.1116", new Boolean[] { rc });
        return rc;
    }

}
