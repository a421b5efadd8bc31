/*
 * Stand-in for the host event bus's builder of event type settings.
 */
package com.zallador.events.type.info;

public class EventTypeInfoBuilder {

	private String qualifiedName;
	private boolean unique;
	private boolean publishable = true;
	private EventTypeInfoLike.DeliveryQoS deliveryQoS = EventTypeInfoLike.DeliveryQoS.BEST_EFFORT;

	public EventTypeInfoBuilder setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
		return this;
	}

	public EventTypeInfoBuilder setUnique(boolean unique) {
		this.unique = unique;
		return this;
	}

	public EventTypeInfoBuilder setPublishable(boolean publishable) {
		this.publishable = publishable;
		return this;
	}

	public EventTypeInfoBuilder setDeliveryQoS(EventTypeInfoLike.DeliveryQoS deliveryQoS) {
		this.deliveryQoS = deliveryQoS;
		return this;
	}

	public EventTypeInfoLike build() {
		final String name = qualifiedName;
		final boolean isUnique = unique;
		final boolean isPublishable = publishable;
		final EventTypeInfoLike.DeliveryQoS qos = deliveryQoS;
		return new EventTypeInfoLike() {
			public String getQualifiedName() {
				return name;
			}

			public boolean isUnique() {
				return isUnique;
			}

			public boolean isPublishable() {
				return isPublishable;
			}

			public DeliveryQoS getDeliveryQoS() {
				return qos;
			}
		};
	}
}
