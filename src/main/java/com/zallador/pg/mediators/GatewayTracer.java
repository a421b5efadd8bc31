package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.runtime.tracer.CorrelationIDInfo;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.apigateway.runtime.tracer.TraceSpan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang.RandomStringUtils;

/**
 * This class is used for service message tracing by tracing each of the mediator executed and messages processed by each of the mediators. 
 * Tracing involves capturing the input and output of the individual mediators along with service processing time (start time, end time for service processing, mediator processing)
 * For service messages for which tracing is enabled, spans are collected per thread. Effectively, the spans capture the mediator execution flow across the different mediators.
 * A request/response trace span captures the invocation request details and the response received by the invoked system 
 */

public class GatewayTracer {
   
	/**
	 * Holds the tracers created on this thread, keyed by mediator name or request/response type.
	 * Mediator names and types share one key space, and a later tracer with the same key replaces
	 * the earlier one.
	 */
	private Map<String, ITracer> tracerMap = new HashMap<String, ITracer>();
	
	/**
	 * One tracer per thread. The nested tracer classes always reach it through instance.get(), so
	 * spans started on one thread are never seen on another.
	 */
	public static final ThreadLocal<GatewayTracer> instance
		= ThreadLocal.withInitial(() -> {return new GatewayTracer();});

	/**
	 * The head of the deque is the current span. createSession pushes a root span, so tracer
	 * constructors can call getCurrentSpan().getSpanId() during a session.
	 */
	private Deque<TraceSpan> spanStack = new ArrayDeque<TraceSpan>();
	private List<TraceSpan> spans = new ArrayList<TraceSpan>();
	/**
	 * The span most recently ended at the current nesting level. It becomes the previous-sibling
	 * id of the next span started there.
	 */
	private TraceSpan prevSpan = null;
	private boolean active = false;
	private List<TraceSource<?>> sources = Collections.emptyList();
	private Object metadata;
	private long startTimestamp;
	
	// initialize Gateway Tracer session 
	public void createSession(List<TraceSource<?>> sources) {
	    spanStack.clear();
	    spans.clear();
	    tracerMap.clear();
	    prevSpan = null;
	    this.sources = sources;
	    startTimestamp = System.currentTimeMillis();
	    spanStack.addFirst(new SimpleTraceTree.SimpleTraceSpan("root", null, null));
	    active = true;
	}
	
	public void setActive(boolean active) {
	    this.active = active;
	}
	
	public boolean isActive() {
	    return active;
	}
	
	// spanId~parentId~prevSpanId of the current span
	public String getTracerId() {
	    TraceSpan currentSpan = getCurrentSpan();
	    if (currentSpan == null) {
		return "log~root~first";
	    }
	    return currentSpan.getSpanId() + "~"
	            + currentSpan.getParentId() + "~"
	            + (currentSpan.getPrevSpanId() == null ? "first" : currentSpan.getPrevSpanId());
	}
	
	/**
	 * Clearing prevSpan means the first span nested inside this child records no previous sibling.
	 */
	public void startSpan(TraceSpan child) {
	    spanStack.addFirst(child);
	    prevSpan = null;
	}
	
	public TraceSpan getCurrentSpan() {
	    if (spanStack.isEmpty()) {
		return null;
	    }
	    return spanStack.peekFirst();
	}
	
	/**
	 * Moves the head span to the finished list and makes it the previous sibling for the next span
	 * at the parent level. Does nothing on an empty stack.
	 */
	public void endSpan() {
	    if (!spanStack.isEmpty()) {
		TraceSpan currSpan = spanStack.removeFirst();
		spans.add(currSpan);
		prevSpan = currSpan;
	    }
	}
	
	public TraceSpan getPrevSpan() {
	    return prevSpan;
	}
	
	/**
	 * Drains every span still open, including the root, so tracers that were never closed still
	 * appear. Dates and source spans are added only while active. Afterwards every tracer call is
	 * a no-op until the next createSession.
	 */
	public void endSession(CorrelationIDInfo info) {
	    while(!spanStack.isEmpty())
		spans.add(spanStack.removeFirst());

	    if(active){
		info.setStartDate(startTimestamp);
		info.setEndDate(System.currentTimeMillis());
		sources.forEach((s)->{spans.addAll(s.getTraceSpans(info));});
	    }
	    active = false;
	    prevSpan = null;
	}
	
	/**
	 * Returns the live list, not a copy. It stays filled after endSession until the next
	 * createSession clears it.
	 */
	public List<TraceSpan> getSpans() {
	    return spans;
	}
	
	/**
	 * Reads the thread's tracer, not this instance. Returns null when inactive or when the current
	 * span is not a mediator span.
	 */
	public String getCurrentSpanName() {
	    if (GatewayTracer.instance.get().isActive()) {
		    
		TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
		if (curr instanceof MediatorTraceSpan) {
		    return ((MediatorTraceSpan)curr).getName();
		}
	    }
	    return null;
	}
	
	/**
	 * The supplier is evaluated only when tracing is active and the top span is a mediator span.
	 * This keeps costly values from being computed while tracing is off.
	 */
	public void input(String key, Supplier<Object> val) {
	    if (GatewayTracer.instance.get().isActive()) {
		    
		TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
		if (curr instanceof MediatorTraceSpan) {
		    ((MediatorTraceSpan)curr).input(key, val.get());
		}
	    }
	}
	
	/**
	 * Targets the tracer registered under this name, whatever span is on top. The name must belong
	 * to a MediatorTracer, otherwise the cast fails. An unknown name or an inactive tracer is a
	 * silent no-op.
	 */
	public void input(String key, Supplier<Object> val, String mediatorTracerId) {
	    if (!isActive()) {
	        return;
	    }
	    MediatorTracer tracer = (MediatorTracer) tracerMap.get(mediatorTracerId);
	    if (tracer == null) {
	        return;
	    }
	    tracer.input(key, val);
	}

	public void config(String key, Supplier<Object> val) {
	    if (GatewayTracer.instance.get().isActive()) {
		    
		TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
		if (curr instanceof MediatorTraceSpan) {
		    ((MediatorTraceSpan)curr).config(key, val.get());
		}
	    }
	}

	
	public void config(String key, Supplier<Object> val, String mediatorTracerId) {
	    if (!isActive()) {
	        return;
	    }
	    MediatorTracer tracer = (MediatorTracer) tracerMap.get(mediatorTracerId);
	    if (tracer == null) {
	        return;
	    }
	    tracer.config(key, val);
	}
	
	public void output(String key, Supplier<Object> val) {
	    if (GatewayTracer.instance.get().isActive()) {
		    
		TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
		if (curr instanceof MediatorTraceSpan) {
		    ((MediatorTraceSpan)curr).output(key, val.get());
		}
	    }
	}

    public Object getInputValueFromCurrentSpan(String key) {
		if (GatewayTracer.instance.get().isActive()) {
			TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
			return curr instanceof MediatorTraceSpan ? ((MediatorTraceSpan)curr).getInputs().get(key) : null;
		}
		return null;
	}

	public Object getOutputValueFromCurrentSpan(String key) {
		if (GatewayTracer.instance.get().isActive()) {
			TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
			return curr instanceof MediatorTraceSpan ? ((MediatorTraceSpan)curr).getOutputs().get(key) : null;
		}
		return null;
	}
	
	public void output(String key, Supplier<Object> val, String mediatorTracerId) {
	    if (!isActive()) {
	        return;
	    }
	    MediatorTracer tracer = (MediatorTracer) tracerMap.get(mediatorTracerId);
	    if (tracer == null) {
	        return;
	    }
	    tracer.output(key, val);
	}
	
	public void request(String key, Supplier<Object> val) {
	    request(key, val, false);
	}
	
	/**
	 * With computeOnlyIfAbsent the supplier itself is handed to the span, which decides whether to
	 * evaluate it. Otherwise the value is computed at once and overwrites the entry.
	 */
	public void request(String key, Supplier<Object> val, boolean computeOnlyIfAbsent) {
	    if (GatewayTracer.instance.get().isActive()) {
		    
		TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
		if (curr instanceof RequestResponseTraceSpan) {
		    if (computeOnlyIfAbsent) {
			((RequestResponseTraceSpan)curr).requestIfAbsent(key, val);
		    } else {
			((RequestResponseTraceSpan)curr).request(key, val.get());
		    }
		}
	    }
	}
	
	/**
	 * The id must belong to a RequestResponseTracer, otherwise the cast fails.
	 */
	public void request(String key, Supplier<Object> val, String reqResTracerId) {
        if (!isActive()) {
            return;
        }
        RequestResponseTracer tracer = (RequestResponseTracer) tracerMap.get(reqResTracerId);
        if (tracer == null) {
            return;
        }
        tracer.request(key, val);
    }
	
	public void response(String key, Supplier<Object> val) {
	    if (GatewayTracer.instance.get().isActive()) {
		    
		TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
		if (curr instanceof RequestResponseTraceSpan) {
		    ((RequestResponseTraceSpan)curr).response(key, val.get());
		}
	    }
	}
	
	public void response(String key, Supplier<Object> val, boolean computeOnlyIfAbsent) {
	    if (GatewayTracer.instance.get().isActive()) {
		    
		TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
		if (curr instanceof RequestResponseTraceSpan) {
		    if (computeOnlyIfAbsent) {
			((RequestResponseTraceSpan)curr).responseIfAbsent(key, val);
		    } else {
			((RequestResponseTraceSpan)curr).response(key, val.get());
		    }
		}
	    }
	}
	
	public void response(String key, Supplier<Object> val, String reqResTracerId) {
	    if (!isActive()) {
	        return;
	    }
	    RequestResponseTracer tracer = (RequestResponseTracer) tracerMap.get(reqResTracerId);
	    if (tracer == null) {
	        return;
	    }
	    tracer.response(key, val);
	}
	
	/**
	 * Metadata is held per thread, not per span. endSession leaves it in place.
	 */
	public void setSpanMetadata(Supplier<Object> supplier) {
	    if(isActive()){
		metadata = supplier.get();
	    }
	}
	
	public Object getSpanMetadata() {
	    return metadata;
	}
	
	public void resetSpanMetadata() {
	    if(isActive()){
		metadata = null;
	    }
	}

	private Map<String, ITracer> getTracerMap() {
	    return tracerMap;
	}

    /**
     * This class traces each of the mediators being executed.
     * It upholds the semantics of {@code AutoCloseable} by providing {@code close ()} method as an implementation.
     * The constructor creates a span representing the mediator for which tracing is being enabled and invokes the {@code startSpan} method.
     * The {@code startSpan} method pushes the mediator span onto the {@code spanStack} stack; the constructor then captures the start time of the mediator being executed.
     * After the service message is processed by the mediator, the {@code close} method captures the end time of the mediator and ends the span.
     */
    
    public static class MediatorTracer implements AutoCloseable, ITracer {

		private String name;
		private MediatorTraceSpan span;
		/**
		 * True for tracers that attach to an existing span. Such tracers never end a span on
		 * close.
		 */
		private boolean peek;

		/**
		 * When inactive, span stays null and nothing is registered, so input, output and config do
		 * nothing. The parent is the current span and the previous sibling is prevSpan.
		 */
		public MediatorTracer(String name) {
		    if (GatewayTracer.instance.get().isActive()) {
		    	// A random 8-character hex id such as 3f9a0c1e. Uniqueness is not checked.
		    	String spanId
				= RandomStringUtils.random(8, "0123456789abcdef");

			span = new MediatorTraceSpan(
					name, spanId,
					GatewayTracer.instance.get().getCurrentSpan().getSpanId(),
					GatewayTracer.instance.get().getPrevSpan() == null ? null
						: GatewayTracer.instance.get().getPrevSpan().getSpanId());
			this.name = name;
		    
		    GatewayTracer.instance.get().startSpan(span);

		    // The wall-clock date is for display. nanoTime is only meaningful as a difference with
		    // the end time.
		    span.setStartDate(System.currentTimeMillis());
		    span.setStartTime(System.nanoTime());
		    GatewayTracer.instance.get().getTracerMap().put(name, this);
		}
	    }

		// attaches to the current mediator span without starting a new one
		public MediatorTracer() {
		    // If the current span is not a mediator span (for example, a request/response span),
		    // span stays null and every call does nothing.
		    peek = true;
		    if (GatewayTracer.instance.get().isActive()) {
				TraceSpan curr = GatewayTracer.instance.get().getCurrentSpan();
				if (curr instanceof MediatorTraceSpan) {
				    span = (MediatorTraceSpan)curr;
				}
		    }
		}

		public String getName() {
			// A peek tracer never sets name, so it reports the attached span's name.
			return peek && span != null ? span.getName() : name;
		}

		public void input(String key, Supplier<Object> val) {
			if (GatewayTracer.instance.get().isActive() && span != null) {
			    span.input(key, val.get());
			}
		}

		public void output(String key,Supplier<Object> val) {
			if (GatewayTracer.instance.get().isActive() && span != null) {
			    span.output(key, val.get());
			}
		}

		public void config(String key,Supplier<Object> val) {
			if (GatewayTracer.instance.get().isActive() && span != null) {
			    span.config(key, val.get());
			}
		}

		/**
		 * endSpan removes whatever span is on top. Tracers must therefore be closed in reverse
		 * order of creation, as try-with-resources does.
		 */
		public void close() {
		    if(GatewayTracer.instance.get().isActive() && !peek){
			span.setEndTime(System.nanoTime());
			span.setEndDate(System.currentTimeMillis());
			GatewayTracer.instance.get().endSpan();
		    }
		}
		
    }
    
    
    /**
     * This class traces the service Request/Response message metadata like invocation type, status code, request and response messages
     * It upholds the semantics of {@code AutoCloseable} by providing {@code close ()} method as an implementation.
     * The constructor creates a request/response span and invokes the {@code startSpan} method.
     * The {@code startSpan} method pushes the span onto the {@code spanStack} stack; the constructor then captures the start time.
     * The {@code close} method captures the end time and ends the span.
     */
    
    public static class RequestResponseTracer implements AutoCloseable, ITracer {
	
	/**
	 * Null when tracing was inactive at construction.
	 */
	private final RequestResponseTraceSpan span;
	
	public RequestResponseTracer(String type) {
	    if (GatewayTracer.instance.get().isActive()) {
	    	String spanId
				= RandomStringUtils.random(8, "0123456789abcdef");
		    span = new RequestResponseTraceSpan(
			    type, spanId,
			    GatewayTracer.instance.get().getCurrentSpan().getSpanId(),
			    GatewayTracer.instance.get().getPrevSpan() == null ? null
				    : GatewayTracer.instance.get().getPrevSpan().getSpanId());
		
		    GatewayTracer.instance.get().startSpan(span);
		
		    span.setStartDate(System.currentTimeMillis());
		    span.setStartTime(System.nanoTime());
		// Registered under the initial type. A later type(...) changes the span but not this key.
		GatewayTracer.instance.get().getTracerMap().put(type, this);
	    }else {
	    	span = null;
	    }
	}
	
	public void request(String key, Supplier<Object> val) {
	    if(GatewayTracer.instance.get().isActive() && span != null){
	    	span.request(key, val.get());
	    }
	}
	
	public void requestIfAbsent(String key, Supplier<Object> val) {
	    if (GatewayTracer.instance.get().isActive() && span != null) {
	    	span.requestIfAbsent(key, val);
	    }
	}
	
	public void response(String key, Supplier<Object> val) {
	    if(GatewayTracer.instance.get().isActive() && span != null){
	    	span.response(key, val.get());
	    }
	}
	
	public void responseIfAbsent(String key, Supplier<Object> val) {
	    if(GatewayTracer.instance.get().isActive() && span != null){
	    	span.responseIfAbsent(key, val);
	    }
	}
	
	public void statusCode(String statusCode) {
	    if(GatewayTracer.instance.get().isActive() && span != null){
	    	span.setStatusCode(statusCode);
	    }
	}
	
	public void type(String type) {
	    if(GatewayTracer.instance.get().isActive() && span != null){
	    	span.setType(type);
	    }
	}
	
	    /**
	     * Like MediatorTracer.close, this ends the top span, so nesting must be strictly last-in
	     * first-out.
	     */
	    public void close() {
		if(GatewayTracer.instance.get().isActive()){
		    span.setEndTime(System.nanoTime());
		    span.setEndDate(System.currentTimeMillis());
		    GatewayTracer.instance.get().endSpan();
		}
	    }
	
    }
}
