package com.zallador.pg.mediators.factory;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * Interface to hook into the runtime API. Provides the Mediator for the PolicyAction
 * 
 */
public interface IMediatorProvider {

	public static final String NAME = "mediatorProvider";

	/**
	 * Returns the mediator built from the given XML element and properties.
	 */
	Mediator getMediator(OMElement element, Properties props);

}
