/*
 * Adapts Ehcache cluster topology events to the MemberListenerCallOut held in the inherited
 * listenerCode. Node join and leave events pass the node id to the callout. Cluster online,
 * offline and rejoin events are only logged at debug level with the node ids. getSpecificListener
 * returns this same object, which is the one implementing ClusterTopologyListener.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import com.zallador.pg.pgmen.cache.MemberListenerCallOut;

import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterTopologyListener;

public class EhcacheMemberListener extends GenericMemberListener implements ClusterTopologyListener
{
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(GenericMemberListener.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    public EhcacheMemberListener(MemberListenerCallOut inCode)
    {
        super(inCode);
    }

    /** {@inheritDoc} */
    @Override
    public Object getSpecificListener()
    {
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void nodeLeft(ClusterNode inNode)
    {
        // The id may be null when Ehcache reports a null node, so the callout must accept a null
        // id.
        listenerCode.nodeLeft(extractNodeUid(inNode));
    }

    /** {@inheritDoc} */
    @Override
    public void nodeJoined(ClusterNode inNode)
    {
        listenerCode.nodeJoined(extractNodeUid(inNode));
    }

    /** {@inheritDoc} */
    @Override
    public void clusterOnline(ClusterNode inNode)
    {
        Object[] params  = new Object[] {"clusterOnline", extractNodeUid(inNode)};
        LOG_RES.logger().debug("0010.0058", params);
    }

    /** {@inheritDoc} */
    @Override
    public void clusterOffline(ClusterNode inNode)
    {
        Object[] params  = new Object[] {"clusterOffline", extractNodeUid(inNode)};
        LOG_RES.logger().debug("0010.0058", params);
    }

    /** {@inheritDoc} */
    @Override
    public void clusterRejoined(ClusterNode inBeforeNode, ClusterNode inAfterNode)
    {
        // A rejoin logs both the node id before and the node id after, using its own message code.
        Object[] params  = new Object[] {"clusterRejoined", extractNodeUid(inBeforeNode), extractNodeUid(inAfterNode)};
        LOG_RES.logger().debug("0010.0060", params);
    }

    private String extractNodeUid(ClusterNode inNode)
    {
        // A null node yields a null id instead of a NullPointerException.
        return (inNode == null) ? null : inNode.getId();
    }
}
