/*
 * Contract for recording a tagged field value; the fault flag is a String.
 */
package com.zallador.apigateway.runtime.tracer;

public interface TraceableMediator {
	public void trace(String tagName,String field, String value, String isFault);
}
