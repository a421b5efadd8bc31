package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventMarkerFactory;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.LogFrequencyType;
import com.zallador.pg.pgmen.policy.config.LogPolicyInfo;
import com.zallador.pg.util.CollectionUtils;

/**
 *
 * Process a Service Invocation event when a logging policy is placed.
 */
public class LogInvocationProcessor extends ImmediateEvalProcessor {

    protected String _requestPayload = null;
    protected String _responsePayload = null;
    
    /**
     * The payloads are captured when the processor is built and are attached unchanged to the
     * published event.
     */
    public LogInvocationProcessor( LogPolicyInfo logPolicy, ServiceInvokeEvent sie, String requestPayload, String responsePayload ) {
        super( logPolicy, sie );
        _requestPayload = requestPayload;
        _responsePayload = responsePayload;
    }

    @Override
    public boolean preEvalChecks() {
        // There are no pre-checks, so every event handed in reaches processServiceInvokeEvent.
        return true;
    }
    
    @Override
    public void processServiceInvokeEvent( final ServiceInvokeEvent sie ) {
        LOG_RES.logger().debug( "0206.0045", sie );

        // Policies of any other type are ignored without logging or publishing.
        if( policyInfo instanceof LogPolicyInfo ) {
            LogPolicyInfo logPolicy = (LogPolicyInfo) policyInfo;
            DCEvent dcEvent = null;
            
            // True if the invocation ended in a processing error or a service error.
            boolean sieFault = ( sie.isProcessingFault() || sie.isServiceFault() );
            
            //Below condition is checking the logging frequency to decide whether to log the transaction or not.
            boolean ok2Run = ( logPolicy.getFrequency() == LogFrequencyType.ALWAYS ) ||
                             ( sieFault && logPolicy.getFrequency() == LogFrequencyType.ONERROR ) ||
                             ( !sieFault && logPolicy.getFrequency() == LogFrequencyType.ONSUCCESS ) ;

            // ALWAYS publishes every invocation, ONERROR only faulted ones, and ONSUCCESS only
            // fault-free ones. Any other frequency publishes nothing.
            if( ok2Run ) {
                // The cast below relies on the Transactional type producing a TransactionEvent.
                dcEvent = EventFactory.inst().createEvent( sie, EventType.Transactional );
                // The payloads are set on the event itself.
                TransactionEvent txnEvent = (TransactionEvent) dcEvent;
                txnEvent.setRequestPayload( _requestPayload );
                txnEvent.setResponsePayload( _responsePayload );
                txnEvent.setTotalDataSize( sie.getTotalDataSize() );

                dcEvent.setServiceKey( policyInfo.getServiceKey() );
                
                // set the event source and event marker for log format
                if ( CollectionUtils.eitherNullOrEmpty( sie.getSourceName() ) ){
                    // A null or empty source name falls back to the policy's report name.
                    txnEvent.setEventSource( logPolicy.getReportName() );
                } else {
                    txnEvent.setEventSource( sie.getSourceName() );
                }
                
                // A marker is attached only when markers are enabled. Otherwise the event carries
                // none.
                if ( EventMarkerFactory.inst().isEventMarkerEnabled() ){
                    
                    EventMarker eventMarker = EventMarkerFactory.inst().createMarker(logPolicy);
                    
                    txnEvent.setEventMarker(eventMarker);
                    
                }
                
                EventPublisher.inst().publish( dcEvent, logPolicy );
            }
        }
    }
}
