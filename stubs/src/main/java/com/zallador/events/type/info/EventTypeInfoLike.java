/*
 * Stand-in for the host event bus's event type settings (delivery, uniqueness, publishing).
 */
package com.zallador.events.type.info;

public interface EventTypeInfoLike {

	enum DeliveryQoS {
		RELIABLE, BEST_EFFORT
	}

	String getQualifiedName();

	boolean isUnique();

	boolean isPublishable();

	DeliveryQoS getDeliveryQoS();
}
