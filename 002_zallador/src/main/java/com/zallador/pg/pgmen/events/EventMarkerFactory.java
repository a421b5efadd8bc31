package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;

/**
 * Default factory for creating {@link EventMarker} instances; <br>
 * this class can be used as a base class for a customized event marker factory.<br>
 * Add your customized instance as spring bean :<br>
 * <pre><code>
 * <bean id="eventMarkerFactory" class="MyEventMarkerFactory" init-method="init" destroy-method="destroy">
 *      <property name="eventMarkerEnabled" value="true" />
 * </bean>
 * </code></pre>
 */
public class EventMarkerFactory implements IEventMarkerFactory {

	/**
	 * Off by default. This flag is only reported through isEventMarkerEnabled; createMarker builds
	 * a marker whatever its value.
	 */
	protected boolean eventMarkerEnabled = false;

	@Override
	public EventMarker createMarker(IPolicyInfo policyInfo) {
		EventMarker marker = null;
		marker = new EventMarker();
		// Member name and interval are read when the marker is built, so they record the node and
		// tick at creation time.
		marker.setClusterMember(BaseCacheManager.inst().getLocalMemberName());
		marker.setCycleTick(BaseIntervalManager.inst().getCurrentInterval());
		marker.setRuntimePolicyName(policyInfo.getReportName());
		// The API id of the policy is stored as the service name.
		marker.setServiceName(policyInfo.getApiId());
		return marker;
	}

	/**
	 * Instantiates the event marker;<br>
	 * The received objects will be stored with the following keys as info:<br><br>
	 * <ul>
	 * <li>clusterMember</li>
	 * <li>cycleTick</li>
	 * <li>runtimePolicyName</li>
	 * <li>serviceName</li>
	 * </ul><br>
	 */
	public EventMarker createMarker(String serviceName, String policyName) {
		EventMarker marker = null;
		marker = new EventMarker();
		marker.setClusterMember(BaseCacheManager.inst().getLocalMemberName());
		marker.setCycleTick(BaseIntervalManager.inst().getCurrentInterval());
		// Unlike the IPolicyInfo overload, both names are stored exactly as given.
		marker.setRuntimePolicyName(policyName);
		marker.setServiceName(serviceName);
		return marker;
	}

	@Override
	public boolean isEventMarkerEnabled() {
		return eventMarkerEnabled;
	}

	public void setEventMarkerEnabled(boolean isEnabled) {
		this.eventMarkerEnabled = isEnabled;
	}

	/**
	 * Create your objects ...
	 */
	public void init() {
	}

	/**
	 * Destroy your objects ...
	 */
	public void destroy() {
	}
}
