/*
 * Copies the result of a custom extension call into the original message after the call returns.
 * It reads the callout's status code and records it on the current invocation's last external
 * call. It then finds the original message through a reader-writer bean and the stage key, applies
 * each configured payload mapping and, on success, may copy the whole body. Failures, whether an
 * error status or an exception, end in a RuntimeException only when the configuration asks to
 * abort.
 */
package com.zallador.pg.mediators.custom.extension.response;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.IBaseMessageContextReaderWriter;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformers.ITransformer;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.List;

import org.apache.commons.httpclient.HttpStatus;

/**
 * Runs the response transformation for custom policy
 * 
 */
public class ResponseTransformation implements ITransformer<ResponseTransformConfig> {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(ResponseTransformation.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static ILogger logger = LOG_RES.logger();
	private String stageKey = null;

	public ResponseTransformation(String stageKey) {
		this.stageKey = stageKey;
	}

	@Override
	public void transform(MessageContextReader inMessageContextReader, MessageContextWriter outMessageContextWriter,
			ResponseTransformConfig transformation, AggregatorConfiguration aggregator) throws Exception {
		logger.debugString(() -> "Started Response transformation.");
		int statusCode = 0;
		boolean isFault = false;
		try {
			statusCode = inMessageContextReader.getStatusCode();
			List<PayloadIdentifier> identifierList = transformation.getPayloadIdentifiers();
			// Statuses 400 through 599 count as a fault; for example, 404 and 503 are faults,
			// while 200 and 302 are not.
			isFault = (statusCode > 399 && statusCode < 600);
			logger.debugString(() -> "Status code from the custom extension callout:" + inMessageContextReader.getStatusCode());
			IBaseMessageContextReaderWriter contextReaderWriter = (IBaseMessageContextReaderWriter) ConfigProvider.getInstance()
					.getBeanProvider().getBean("messageContextReaderWriter");
			ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
			// Recording the response code is skipped when no invocation event is bound.
			if (sie != null) {
				ExternalCallData eventData = sie.getLastExternalCallData();
				ExternalCallDataHelper.setResponseCode(eventData, Integer.toString(statusCode));
			}
			MessageContextReader originalMessageContextReader = contextReaderWriter.getMessageContextReader(outMessageContextWriter.getMessageContext(),
					stageKey);
			// The 500 status is written before the mappings run, and the mappings below still run
			// afterwards.
			if (transformation.isAbortInCaseOfFailure() && isFault) {
				outMessageContextWriter.writeStatus(500, HttpStatus.getStatusText(500));
			}
			for (PayloadIdentifier identifier : identifierList) {
				// A fresh variables object is made for each mapping, and its setValue and
				// writeBack act on the original message's variables, not the callout's.
				Variables variables = new CustomPolicyVariables(inMessageContextReader, originalMessageContextReader, inMessageContextReader.getNamespaceMap());
				variables.setValue(identifier.getExpression(), identifier.getValue());
				variables.writeBack(outMessageContextWriter);
			}
			if (transformation.isCopyEntireResponse() && !isFault) {
				logger.debugString(() -> "Copying the entire response");
				// Content-Type is copied with a null default, so a response without that header
				// puts null under Content-Type.
				String contentTypeHeader = RuntimeHttpUtils.getHeaderValue(inMessageContextReader.getHeaders(),
						"Content-Type", null);
				outMessageContextWriter.getHeaders().put("Content-Type", contentTypeHeader);
				String responsePayload = inMessageContextReader.getPayload();
				logger.debugString(() -> "Response from Custom extension:" + responsePayload);
				outMessageContextWriter.writePayload(responsePayload);
			}
		} catch (Exception e) {
			// Any exception, including one from reading the status, is only logged at debug level
			// and turns the outcome into a fault.
			logger.debugStackTrace(() -> "Exception occurred while processing the response.Reason:", e);
			isFault = true;
		}
		// Without the abort flag, faults and exceptions are swallowed and processing continues
		// normally.
		if (transformation.isAbortInCaseOfFailure() && isFault) {
			logger.debugString(() -> "Aborting the execution due to failure");
			throw new RuntimeException();
		}
	}

}
