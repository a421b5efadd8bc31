package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.IPolicyInfo;

public interface IEventMarkerFactory {

	/**
	 * Bean id; the EventMarkerFactory documentation registers customized factories under this
	 * name.
	 */
	public static final String BEAN_NAME = "eventMarkerFactory";

	/**
	 * Returns flag if event markers should be populated by the factory for all
	 * {@link DCEvent Events}
	 */
	public boolean isEventMarkerEnabled();

	/**
	 * Instantiates the event marker
	 * 
	 * @param policyInfo
	 *            - {@link IPolicyInfo}
	 * @return {@link EventMarker}
	 */
	public EventMarker createMarker(IPolicyInfo policyInfo);
}
