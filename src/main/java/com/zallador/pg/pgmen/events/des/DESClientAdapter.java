/*
 * Plain in-memory holder for the DES publisher's switches: whether error, lifecycle and
 * policy-violation events are published, a flag named Pd, and a report interval. The lifecycle
 * hooks do nothing.
 */
package com.zallador.pg.pgmen.events.des;

public class DESClientAdapter implements DESPublisher {

	/**
	 * All switches start off and the interval at 60; values live only in these fields, and the
	 * Boolean getters box them, so they never return null.
	 */
	boolean isPubErrorEvents=false;
	boolean isPubLifeCycleEvents=false;
	boolean isPubPolicyViolationEvents=false;
	boolean isPdEnabled=false;
	int reportInterval=60;

    @Override
    public void onInit() throws Exception {
    }

    @Override
    public void init() {
    }

	@Override
	public void destroy() {
	}

	@Override
	public Boolean isPubErrorEventsEnabled() {
		return isPubErrorEvents;
	}

	@Override
	public void setPubErrorEventsEnabled(boolean isEnabled) {
		isPubErrorEvents=isEnabled;
	}

	@Override
	public Boolean isPubLifecycleEventsEnabled() {
		return isPubLifeCycleEvents;
	}

	@Override
	public void setPubLifecycleEventsEnabled(boolean isEnabled) {
		isPubLifeCycleEvents=isEnabled;		
	}

	@Override
	public Boolean isPubPolicyViolationEventsEnabled() {
		return isPubPolicyViolationEvents;
	}

	@Override
	public void setPubPolicyViolationEventsEnabled(boolean isEnabled) {
		isPubPolicyViolationEvents=isEnabled;		
	}

	@Override
	public int getReportInterval() {
		return reportInterval;
	}

	@Override
	public void setReportInterval(int reportInterval) {
		this.reportInterval=reportInterval;		
	}
	
	@Override
	public Boolean isPdEnabled() {
		return isPdEnabled;
	}

	@Override
	public void setPdEnabled(boolean newFlagValue) {
		isPdEnabled=newFlagValue;		
	}


}
