/*
 * Plain serializable holder of cycle tick, cluster member, service name and runtime policy name;
 * EventMarkerFactory fills all four when it creates a marker.
 */
package com.zallador.pg.pgmen.events;

import java.io.Serializable;

/**
 * Use this class to tag events with information where and how the event was created.
 */
public class EventMarker implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until setCycleTick is called, just as the string fields stay null until set.
	 */
	protected int cycleTick = -1;
	protected String clusterMember = null;
	protected String serviceName = null;
	protected String runtimePolicyName = null;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getClusterMember() {
		return clusterMember;
	}

	public void setClusterMember(String clusterMember) {
		this.clusterMember = clusterMember;
	}

	public int getCycleTick() {
		return cycleTick;
	}

	public void setCycleTick(int tick) {
		this.cycleTick = tick;
	}

	public String getRuntimePolicyName() {
		return runtimePolicyName;
	}

	public void setRuntimePolicyName(String runtimePolicyName) {
		this.runtimePolicyName = runtimePolicyName;
	}
}
