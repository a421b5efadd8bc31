package com.zallador.pg.mediators;

import org.apache.synapse.mediators.AbstractMediator;

/**
 * A mediator that processes the request or response message itself (transformation, calling a
 * service on the message). Such mediators of one sequence run in the order given by their "order"
 * attribute, lowest first; the service factory sorts them by it.
 */
public abstract class RequestResponseProcessingMediator extends AbstractMediator implements
		Comparable<RequestResponseProcessingMediator> {

	private int order;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Orders by the order value, ascending.
	 */
	@Override
	public int compareTo(RequestResponseProcessingMediator other) {
		return order < other.order ? -1 : (order == other.order ? 0 : 1);
	}
}
