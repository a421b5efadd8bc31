/*
 * Adapts Ehcache cluster topology events to a MemberListenerCallOut. Node joins and leaves are
 * forwarded to listenerCode as the node's id string. Cluster online, offline and rejoin events are
 * only logged at debug level, and the callout never sees them. A null node becomes a null id
 * rather than an exception.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import com.zallador.pg.pgmen.cache.MemberListenerCallOut;

import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterTopologyListener;

public class EhcacheMemberListener extends GenericMemberListener implements ClusterTopologyListener {

	/**
	 * The logger is created with GenericMemberListener.class rather than this class.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(GenericMemberListener.class,
			PGLoggingResources.LoggingFacility.CORE);

	// Actual constructor for the listener.
	public EhcacheMemberListener(MemberListenerCallOut inCode) {
		super(inCode);
	}

	/**
	 * EhcacheMemberListener is itself a ClusterTopologyListener. Returns
	 * <code>this</code>.
	 */
	@Override
	public Object getSpecificListener() {
		// Because this object implements ClusterTopologyListener itself, callers can register it
		// directly with Ehcache.
		return this;
	}

	/**
	 * Lets listenerCode know that a cluster node has left.
	 */
	public void nodeLeft(ClusterNode inNode) {
		// A null node reaches the callout as a null id.
		listenerCode.nodeLeft(extractNodeUid(inNode));
	}

	/**
	 * Lets listenerCode know that a cluster node has joined.
	 */
	public void nodeJoined(ClusterNode inNode) {
		listenerCode.nodeJoined(extractNodeUid(inNode));
	}

	@Override
	public void clusterOnline(ClusterNode inNode) {
		Object[] params = { "clusterOnline", extractNodeUid(inNode) };
		LOG_RES.logger().debug("0010.0058", params);
	}

	@Override
	public void clusterOffline(ClusterNode inNode) {
		Object[] params = { "clusterOffline", extractNodeUid(inNode) };
		LOG_RES.logger().debug("0010.0058", params);
	}

	@Override
	public void clusterRejoined(ClusterNode inBeforeNode, ClusterNode inAfterNode) {
		Object[] params = { "clusterRejoined", extractNodeUid(inBeforeNode),
				extractNodeUid(inAfterNode) };
		// A rejoin uses a separate message that logs both ids, the node before and the node after.
		LOG_RES.logger().debug("0010.0060", params);
	}

	private String extractNodeUid(ClusterNode inNode) {
		return inNode == null ? null : inNode.getId();
	}

}
