/*
 * Stand-in for AxisEndpoint.getTransportInDescription() of the host's Axis2 build (stock
 * axis2-kernel 1.6.2 keeps the endpoint's transport name but has only its setter).
 */
package com.zallador.wsstack.description;

import java.lang.reflect.Field;

import org.apache.axis2.description.AxisEndpoint;

public final class AxisEndpointTransport {

	private static final Field TRANSPORT_IN_NAME;

	static {
		try {
			TRANSPORT_IN_NAME = AxisEndpoint.class.getDeclaredField("transportInDescName");
			TRANSPORT_IN_NAME.setAccessible(true);
		} catch (NoSuchFieldException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private AxisEndpointTransport() {
	}

	/**
	 * @return the name of the transport the endpoint receives on (as given to
	 *         setTransportInDescription), or null
	 */
	public static String getTransportInDescription(AxisEndpoint endpoint) {
		try {
			return (String) TRANSPORT_IN_NAME.get(endpoint);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
