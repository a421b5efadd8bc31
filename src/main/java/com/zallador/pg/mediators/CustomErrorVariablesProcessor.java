/*
 * Evaluates its CustomErrorVariables in the order added, each writing into the shared
 * custom-error-variables map, so when two share a name the later value wins.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;

import org.apache.synapse.MessageContext;

public class CustomErrorVariablesProcessor {
	ArrayList<CustomErrorVariable> customErrorVariables;

	public CustomErrorVariablesProcessor() {
		customErrorVariables = new ArrayList<CustomErrorVariable>();
	}

	public void addCustomVariable(CustomErrorVariable customErrorVariable) {
		this.customErrorVariables.add(customErrorVariable);
	}

	public void process(MessageContext synCtx, WmJournalLogger logger) {
		for (CustomErrorVariable var : customErrorVariables) {
			var.processAndSetVariable(synCtx, logger);
		}
	}

}
