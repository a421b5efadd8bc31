/*
 * Base for writers that push a policy stage's output into a Synapse message context. It keeps the
 * stage key and context for subclasses, makes status, query, path and method writes no-ops by
 * default, and requires payload and header writes.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Map;

import org.apache.synapse.MessageContext;

public abstract class MessageContextWriter {
	protected String policyStageKey;
	protected final MessageContext synCtx;


	public MessageContextWriter(String policyStageKey, MessageContext synCtx){
		this.policyStageKey = policyStageKey;
		this.synCtx = synCtx;
	}

	public void writeStatus(Integer code, String statusMessage){}
	public void writeQuery(Map<String, String> queryMap){}
	public void writeQuery(String query){}
	public void writePath(String path){}
	public void writeHttpMethod(String method){}
	public abstract void writePayload(String payload) throws Exception;	
	public abstract void writePayloadObject(Object payloadObject) throws Exception;	
	public abstract void writeHeaders(Map<String, String> headers) throws Exception;

	public MessageContext getMessageContext() {return synCtx;}
	/**
	 * The key "requestPayloadProcessing" selects the request headers; any other key, including
	 * null, selects the response headers.
	 */
	public Map<String, String> getHeaders(){
		if ("requestPayloadProcessing".equals(policyStageKey))
			return RuntimeHttpUtils.getRequestHeaders(synCtx);
		return RuntimeHttpUtils.getResponseHeaders(synCtx);
	}
	
	
}
