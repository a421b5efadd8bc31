package com.zallador.pg.mediators;

import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.synapse.MessageContext;

/*
 * HeaderFaultCriteria evaluates from header in the message context and determines if the fault criteria is satisfied or not
 *  
 */
public class HeaderFaultCriteria extends FaultCriteria{

	String headerName= "";
	String headerValue = "";

	public void setName(String name){
		this.headerName = name;
	}

	public void setValue(String value){
		this.headerValue = value;
	}

	@Override
	public boolean isCriteriaSatisified(MessageContext synCtx, WmJournalLogger logger) {
		Map<String,String> headers =  HttpUtils.getHeaders(synCtx);
		String value = HttpUtils.getHeaderValue(headers, headerName, null);
		// An absent header yields null, which never matches, not even an empty configured value.
		// The comparison ignores case.
		return headerValue.equalsIgnoreCase(value);
	}
}
