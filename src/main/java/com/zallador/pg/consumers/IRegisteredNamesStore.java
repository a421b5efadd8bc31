package com.zallador.pg.consumers;

import java.util.Collection;

/**
 * Specifies read and write methods of a set of RegisteredConsumerNames(s) in an underlying store.
 *
 */
public interface IRegisteredNamesStore {

	/**
	 * Reads a collection of registered names (serviceName name-pairs)
	 *
	 * @return read registered names
	 */
	public abstract Collection<RegisteredConsumerNames> read();
	
	/**
	 * Writes a set of RegisteredConsumerNames to an underlying store
	 *
	 * @param inRegNames the RegisteredConsumerNames(s) 
	 */
	public abstract void write(Collection<RegisteredConsumerNames> inRegNames);

}
