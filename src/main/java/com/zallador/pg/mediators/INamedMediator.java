/*
 * A Synapse mediator whose name can be set and read back.
 */
package com.zallador.pg.mediators;

import org.apache.synapse.Mediator;

public interface INamedMediator extends Mediator {
	void setName(String name);
	String getName();
}
