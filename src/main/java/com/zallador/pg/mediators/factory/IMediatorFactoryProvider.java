package com.zallador.pg.mediators.factory;

import javax.xml.namespace.QName;

import org.apache.synapse.config.xml.MediatorFactory;

/**
 * Maps a configuration element's qualified name to the factory that parses it.
 */
public interface IMediatorFactoryProvider {

	public static final String NAME = "mediatorFactoryProvider";

	/**
	 * Returns the {@link MediatorFactory} for the given qname.
	 * 
	 * @param qname qualified name of the mediator.
	 * @return {@link MediatorFactory} for the qname.
	 */
	MediatorFactory getMediatorFactory(QName qname);

}
