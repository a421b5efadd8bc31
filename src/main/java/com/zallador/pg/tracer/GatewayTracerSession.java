package com.zallador.pg.tracer;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.runtime.tracer.CorrelationIDInfo;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.apigateway.runtime.tracer.TraceSpan;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.beans.IBeanProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Gateway Tracer Session, A wrapper class around Gateway Tracer which is responsible for setting up and
 * closing a session
 *
 */
public class GatewayTracerSession implements AutoCloseable {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(GatewayTracerSession.class, ILoggerProvider.LoggingFacility.MEN_RUNTIME);

	// Tracer Correlation ID
	private String correlationID;

	// API ID
	private String apiId;

	/**
	 * Opens a tracer session over the given sources. close() ends the session and saves its spans.
	 */
	public GatewayTracerSession(List<TraceSource<?>> sources) {
		GatewayTracer.instance.get().createSession(sources);
		LOG_RES.logger().traceString(() -> "New GatewayTracerSession started... ");
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
		LOG_RES.logger().traceString(() -> "Correlation ID set for GatewayTracerSession: "+this.correlationID);
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	/**
	 * Deactivating the tracer makes close() return at once, so nothing is ended or saved for this
	 * session.
	 */
	public void muteSession() {
		GatewayTracer.instance.get().setActive(false);
		LOG_RES.logger().traceString(() -> "GatewayTracerSession muted...");
	}

	@Override
	public void close() {
		// An inactive tracer means a muted session: endSession is skipped and no spans are saved.
		if (!GatewayTracer.instance.get().isActive()) {
			return;
		}

		GatewayTracer.instance.get().endSession(new CorrelationIDInfo(correlationID));

		// get the trace span manager bean
		IBeanProvider beanProvider = ConfigProvider.getInstance().getBeanProvider();
		ITraceSpanManager manager = (ITraceSpanManager) beanProvider.getBean(ITraceSpanManager.BEAN_NAME);

		// The spans and the manager are fetched on the calling thread. The worker uses these
		// captured values, but it reads correlationID and apiId only when it runs.
		List<TraceSpan> spanList = GatewayTracer.instance.get().getSpans();
		LOG_RES.logger().debugString(() -> "GatewayTracerSession closed for correlation ID "+ correlationID);
		// Saving runs on a new thread so close() does not wait for it. Exceptions thrown there
		// never reach the caller.
		new Thread(() -> {
			// save the current spans asynchronously
			List<TraceSpan> spansToSave = new ArrayList<>();
			List<TraceSpan> spanListThread = new ArrayList<>(spanList);

			// move the policy configs of the response fault processing stage to its child spans
			setPolicyConfigForResponseFaultProcessingStage(spanListThread);

			// Only these three span types are saved, and any other TraceSpan subtype is dropped.
			// Only request/response spans also receive the API id.
			for (TraceSpan span : spanListThread) {
				if (span instanceof MediatorTraceSpan) {
					((MediatorTraceSpan) span).setCorrelationID(correlationID);
					spansToSave.add(span);
				} else if (span instanceof ServerLogTraceSpan) {
					((ServerLogTraceSpan) span).setCorrelationID(correlationID);
					spansToSave.add(span);
				} else if (span instanceof RequestResponseTraceSpan) {
					((RequestResponseTraceSpan) span).setCorrelationID(correlationID);
					((RequestResponseTraceSpan) span).setApiId(apiId);
					spansToSave.add(span);
				}
			}

			LOG_RES.logger().debugString(() -> "Saving tracer spans for correlation id "+ correlationID);
			manager.saveTraceSpans(spansToSave);
		}).start();
	}

	// for saving policy config with respective policy names (correspond with those from 'policies' input)
	private void setPolicyConfigForResponseFaultProcessingStage(List<TraceSpan> spanList) {
		if (CollectionUtils.eitherNullOrEmpty(spanList)) {
			return;
		}
		// findAny: if several spans carry this name, only one of them is rewritten.
		Optional<TraceSpan> spanOptional = spanList.stream()
				.filter(span -> span instanceof MediatorTraceSpan)
				.filter(span -> "responseFaultProcessing"
						.equals(((MediatorTraceSpan)span).getName())).findAny();
		if(spanOptional.isPresent()) {
			MediatorTraceSpan errorStageSpan = (MediatorTraceSpan)spanOptional.get();
			// the 'policies' input holds the ids of the executed policies
			if (!errorStageSpan.getInputs().containsKey("policies")) {
				return;
			}
			Object o = errorStageSpan.getInputs().get("policies");
			if (o instanceof List && !((List)o).isEmpty()) {
				List<String> executedPolicyIds = (List)o;
				List<String> newPoliciesList = new ArrayList<>();
				// get the policy names from the respective child spans and move each policy config from the stage configs to the child span
				List<MediatorTraceSpan> orderedChildrenOfSpan = getOrderedChildrenOfSpan(errorStageSpan, spanList);
				for (int i = 0; i < executedPolicyIds.size() && i < orderedChildrenOfSpan.size(); i++) {
					String policyId = executedPolicyIds.get(i);
					newPoliciesList.add(orderedChildrenOfSpan.get(i).getName());
					// set the policy config from the stage span's configs
					orderedChildrenOfSpan.get(i).config("policyConfig", errorStageSpan.getConfigs().get(policyId));
					errorStageSpan.getConfigs().remove(policyId);
				}
				// correct list of policies
				errorStageSpan.input("policies", newPoliciesList);
			}
		}
	}

	// for ordering the trace spans in response fault processing by actual execution (use "prevSpan")
	private List<MediatorTraceSpan> getOrderedChildrenOfSpan(MediatorTraceSpan stageTraceSpan,
															 List<TraceSpan> spanList) {
		// Children are the mediator spans whose parent id is the stage's span id. The chain starts
		// at the child whose prevSpanId is null and follows each span id to the child that names
		// it as prev. Example: A(prev null), B(prev A), C(prev B) gives [A, B, C]. Children
		// outside that chain are left out.
		List<TraceSpan> children = spanList.stream()
				.filter(span -> span instanceof MediatorTraceSpan && span.getParentId()
						.equals(stageTraceSpan.getSpanId())).collect(Collectors.toList());
		List<MediatorTraceSpan> childrenByOrder = new ArrayList<>();
		if (CollectionUtils.neitherNullNorEmpty(children)) {
			String prevSpanId = null;
			while (true) {
				// The lambda needs an effectively final copy of the loop variable.
				String tempPrevSpanId = prevSpanId;
				Optional<TraceSpan> optional = children.stream()
						.filter(span -> Objects.equals(span.getPrevSpanId(), tempPrevSpanId)).findAny();
				if (!optional.isPresent()) {
					break;
				} else {
					TraceSpan traceSpan = optional.get();
					childrenByOrder.add((MediatorTraceSpan)traceSpan);
					prevSpanId = traceSpan.getSpanId();
				}
			}
		}
		return childrenByOrder;
	}

}
