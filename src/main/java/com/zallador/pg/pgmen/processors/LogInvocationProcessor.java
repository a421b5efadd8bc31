/*
 * Turns one service invocation into a transactional event and publishes it when the log policy's
 * frequency matches the outcome: ALWAYS logs every call, ONERROR only faulted ones, ONSUCCESS only
 * the rest. Two constructors serve two policy classes, and processServiceInvokeEvent picks a path
 * by the runtime type of the policy held by the superclass. The first path copies the payloads,
 * size, service key, event source and an optional event marker onto an event from EventFactory and
 * publishes through EventPublisher. The second, processLogPolicyEvent, also carries headers, query
 * parameters, custom fields, native request data and the invocation message, can store payloads
 * gzipped and Base64 encoded, and publishes through IEventPublisher.
 */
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
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.pgmen.events.IEventFactory;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 *
 * Process a Service Invocation event when a logging policy is placed.
 */
public class LogInvocationProcessor extends ImmediateEvalProcessor {

    /**
     * Set by both constructors and read on both paths; when compression is on, the event receives
     * their compressed form while these fields keep the original text.
     */
    protected String _requestPayload = null;
    protected String _responsePayload = null;
    
    public LogInvocationProcessor( LogPolicyInfo logPolicy, ServiceInvokeEvent sie, String requestPayload, String responsePayload ) {
        super( logPolicy, sie );
        _requestPayload = requestPayload;
        _responsePayload = responsePayload;
    }

    @Override
    public boolean preEvalChecks() {
        // Always passes; whether to log is decided later from the policy's frequency.
        return true;
    }
    
    @Override
    public void processServiceInvokeEvent( final ServiceInvokeEvent sie ) {
        LOG_RES.logger().debug( "0206.0045", sie );

        // Policies of any other type fall through both branches and nothing is published.
        if( policyInfo instanceof LogPolicyInfo ) {
            LogPolicyInfo logPolicy = (LogPolicyInfo) policyInfo;
            DCEvent dcEvent = null;
            
            // True if the invocation ended in a processing error or a service error.
            boolean sieFault = ( sie.isProcessingFault() || sie.isServiceFault() );
            
            //Below condition is checking the logging frequency to decide whether to log the transaction or not.
            boolean ok2Run = ( logPolicy.getFrequency() == LogFrequencyType.ALWAYS ) ||
                             ( sieFault && logPolicy.getFrequency() == LogFrequencyType.ONERROR ) ||
                             ( !sieFault && logPolicy.getFrequency() == LogFrequencyType.ONSUCCESS ) ;

            // With frequency ONERROR and an invocation with neither fault flag set, all three
            // terms are false and no event is created.
            if( ok2Run ) {
                // The cast below relies on the factory returning a TransactionEvent for
                // EventType.Transactional; any other type throws ClassCastException.
                dcEvent = EventFactory.inst().createEvent( sie, EventType.Transactional );
                // The payloads are set on the event itself.
                TransactionEvent txnEvent = (TransactionEvent) dcEvent;
                txnEvent.setRequestPayload( _requestPayload );
                txnEvent.setResponsePayload( _responsePayload );
                // On this path the size comes straight from the invocation and is never
                // recomputed.
                txnEvent.setTotalDataSize( sie.getTotalDataSize() );

                // The service key is taken from the policy, not from the invocation.
                dcEvent.setServiceKey( policyInfo.getServiceKey() );
                
                // set the event source and event marker for log format
                if ( CollectionUtils.eitherNullOrEmpty( sie.getSourceName() ) ){
                    // The policy's report name is the fallback when the invocation's source name
                    // is null or empty.
                    txnEvent.setEventSource( logPolicy.getReportName() );
                } else {
                    txnEvent.setEventSource( sie.getSourceName() );
                }
                
                // A marker built from the policy is attached only while markers are enabled in the
                // marker factory.
                if ( EventMarkerFactory.inst().isEventMarkerEnabled() ){
                    
                    EventMarker eventMarker = EventMarkerFactory.inst().createMarker(logPolicy);
                    
                    txnEvent.setEventMarker(eventMarker);
                    
                }
                
                EventPublisher.inst().publish( dcEvent, logPolicy );
            }
        } else if( policyInfo instanceof com.zallador.pg.pgmen.LogPolicyInfo ) {
            processLogPolicyEvent( sie );
        }
    }

	/**
	 * These maps and native payloads are set only by the second constructor and read only by
	 * processLogPolicyEvent; with the first constructor they stay null.
	 */
	protected Map<String, String> requestHeaders = null;
	protected Map<String, String> responseHeaders = null;
	protected Map<String, String> queryParameters = null;
	protected Map<String, String> customFields = null;
	protected String nativeRequestPayload = null;
	protected String nativeResponsePayload = null;
	protected Map<String, String> nativeRequestHeaders = null;
	protected Map<String, String> nativeResponseHeaders = null;

	/**
	 * Constructor
	 *
	 * @param logPolicy Log Policy Info defined in PGMen Cache
	 * @param sie Service Invoke Event captured from incoming request
	 * @param requestPayload Request Payload
	 * @param responsePayload Response Payload
	 */
	public LogInvocationProcessor(final com.zallador.pg.pgmen.LogPolicyInfo logPolicy, final ServiceInvokeEvent sie, final String requestPayload, final String responsePayload,
	        final Map<String, String> requestHeaders, final Map<String, String> responseHeaders, final Map<String, String> queryParameters,
	        final String nativeRequestPayload, final String nativeResponsePayload, final Map<String, String> nativeRequestHeaders,
	        final Map<String, String> nativeResponseHeaders, final Map<String, String> customFields) {
		super(logPolicy, sie);

		_requestPayload = requestPayload;
		_responsePayload = responsePayload;
		this.requestHeaders = requestHeaders;
		this.responseHeaders = responseHeaders;
		this.queryParameters = queryParameters;
		this.customFields = customFields;
		this.nativeRequestPayload = nativeRequestPayload;
		this.nativeResponsePayload = nativeResponsePayload;
		this.nativeRequestHeaders = nativeRequestHeaders;
		this.nativeResponseHeaders = nativeResponseHeaders;
	}

	/**
	 * Builds and publishes the transaction event when the log policy's frequency matches the outcome of the invocation.
	 */
	private void processLogPolicyEvent(final ServiceInvokeEvent sie) {
		// The gateway charset is used below to encode text before compression and to measure the
		// message size.
		String charsetEnc = RuntimeHttpUtils.getAPIGatewayCharsetEncoding();
		if (policyInfo instanceof com.zallador.pg.pgmen.LogPolicyInfo) {
			com.zallador.pg.pgmen.LogPolicyInfo logPolicy = (com.zallador.pg.pgmen.LogPolicyInfo) policyInfo;
			DCEvent dcEvent = null;
			boolean sieFault = sie.isProcessingFault() || sie.isServiceFault();
			boolean ok2Run = logPolicy.getFrequency() == LogFrequencyType.ALWAYS
					|| (sieFault && logPolicy.getFrequency() == LogFrequencyType.ONERROR)
					|| (!sieFault && logPolicy.getFrequency() == LogFrequencyType.ONSUCCESS);
			if (ok2Run) {
				// The event factory is taken from the bean provider on each call, not from
				// EventFactory as on the other path.
				IEventFactory eventFactory = (IEventFactory) ConfigProvider.getInstance().getBeanProvider().getBean("eventFactory");
				dcEvent = eventFactory.createEvent(sie, EventType.Transactional);

				// Relies on the factory producing a PGTransactionEvent for
				// EventType.Transactional; otherwise the cast throws ClassCastException.
				PGTransactionEvent txnEvent = (PGTransactionEvent) dcEvent;
				txnEvent.setOrigin(sie.getOrigin());
				txnEvent.setMessageType(sie.getMessageType());
				// Provisional size, replaced further down by the message's encoded length when a
				// non-empty message exists.
				txnEvent.setTotalDataSize(sie.getTotalDataSize());

				// A text message takes precedence; the binary message is read only when there is
				// no text.
				String message = sie.getTextMessage();

				if (message == null) {
					// In a response for an image/jpeg, for example, the message is binary data that is
					// stored in a ByteBuffer.
					ByteBuffer byteBufferMessage = sie.getBinaryMessage();
					if (byteBufferMessage != null) {
						byte[] bytes;
						if (byteBufferMessage.hasArray()) {
							// only the readable part of the backing array
							int start = byteBufferMessage.arrayOffset() + byteBufferMessage.position();
							// Copies without moving the buffer's position; with arrayOffset 0,
							// position 4 and 10 bytes remaining, indexes 4 to 13 are copied.
							bytes = Arrays.copyOfRange(byteBufferMessage.array(), start, start + byteBufferMessage.remaining());
						} else {
							bytes = new byte[byteBufferMessage.remaining()];
							// Without an accessible array, get advances the buffer's position to
							// its limit, so the bytes are consumed from the invocation's buffer.
							byteBufferMessage.get(bytes);
						}
						// Binary content is decoded as UTF-8 here, independently of the gateway
						// charset used further down.
						message = new String(bytes, Charset.forName("UTF-8"));
					}
				}

				txnEvent.setRequestHeaders(requestHeaders);
				txnEvent.setResponseHeaders(responseHeaders);
				txnEvent.setQueryParameters(queryParameters);
				txnEvent.setCustomFields(customFields);
				txnEvent.setNativeRequestHeaders(nativeRequestHeaders);
				txnEvent.setNativeResponseHeaders(nativeResponseHeaders);
				txnEvent.setNativeHttpMethod(sie.getNativeHttpMethod());
				txnEvent.setNativeURL(sie.getNativeURL());
				// The cast requires getExternalCalls to return an ArrayList.
				txnEvent.setExternalCalls((ArrayList) sie.getExternalCalls());
				// Payloads are stored gzipped and Base64 encoded when the policy asks for it
				if (!"true".equalsIgnoreCase(logPolicy.getStoreAsZip())) {
					// Compression is on only for a value equal to "true" ignoring case; null or
					// any other value lands here, and all four payloads are set as they are, nulls
					// included.
					txnEvent.setRequestPayload(_requestPayload);
					txnEvent.setResponsePayload(_responsePayload);
					txnEvent.setNativeRequestPayload(nativeRequestPayload);
					txnEvent.setNativeResponsePayload(nativeResponsePayload);
				} else {
					try {
						// In this branch null payloads are left unset on the event, and the
						// message is compressed too, so its later size counts the Base64 text.
						if (message != null) {
							message = gzip(message.getBytes(Charset.forName(charsetEnc)));
						}
						if (_requestPayload != null) {
							txnEvent.setRequestPayload(gzip(_requestPayload.getBytes(Charset.forName(charsetEnc))));
						}
						if (_responsePayload != null) {
							txnEvent.setResponsePayload(gzip(_responsePayload.getBytes(Charset.forName(charsetEnc))));
						}
						if (nativeRequestPayload != null) {
							txnEvent.setNativeRequestPayload(gzip(nativeRequestPayload.getBytes(Charset.forName(charsetEnc))));
						}
						if (nativeResponsePayload != null) {
							txnEvent.setNativeResponsePayload(gzip(nativeResponsePayload.getBytes(Charset.forName(charsetEnc))));
						}
					} catch (IOException e) {
						// An IOException from compression is rethrown as the provider's exception
						// with code "0200.010" and the original message, so nothing is published.
						throw IExceptionProvider.inst().getException(null, LogInvocationProcessor.class, "0200.010", e.getMessage());
					}
				}

				// An empty message is neither set nor used for the size, which then keeps the
				// invocation's value; otherwise the size becomes the encoded length, e.g. a
				// 24-character Base64 string counts 24 bytes in UTF-8.
				if (message != null && !"".equals(message)) {
					txnEvent.setMessagePayload(message);
					txnEvent.setTotalDataSize(message.getBytes(Charset.forName(charsetEnc)).length);
				}

				// set the API id on the event
				dcEvent.setApiId(policyInfo.getApiId());
				// if the event has a source then use it otherwise; let's use the
				// name of the report defined in the policy info.
				if (CollectionUtils.eitherNullOrEmpty(sie.getSourceName())) {
					// Same fallback as the other path: the report name is used when the source
					// name is null or empty.
					txnEvent.setEventSource(logPolicy.getReportName());
				} else {
					txnEvent.setEventSource(sie.getSourceName());
				}

				// Published through IEventPublisher together with the policy.
				IEventPublisher.inst().publish(dcEvent, logPolicy);
			}
		}
	}

	/**
	 * Returns an empty string for null or empty input without compressing; otherwise the gzip
	 * bytes are Base64 encoded with the standard alphabet and padding, so a 30-byte gzip result
	 * becomes 40 characters.
	 */
	private String gzip(byte[] body) throws IOException {
		String rc = "";
		if (body != null && body.length != 0) {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); GZIPOutputStream gos = new GZIPOutputStream(baos)) {
				gos.write(body);
				// the gzip stream must be closed so its trailer is written before the bytes are read
				gos.close();
				byte[] data = baos.toByteArray();
				baos.close();
				rc = Base64.getEncoder().encodeToString(data);
			}
		}
		return rc;
	}
}
