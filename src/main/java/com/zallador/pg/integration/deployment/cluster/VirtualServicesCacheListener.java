package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.readers.DCPool;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

/**
 * 
 * @ Class: VirtualServicesCacheListener
 * <p>
 * Target: to listen to changes in the cache and if there are such, to react
 * to them.
 * <p>
 */

public class VirtualServicesCacheListener implements EntryListenerCallOut {

	/**
	 * Shared by every processor submitted from here. setHelper affects only jobs created
	 * afterwards.
	 */
	private BaseClusterDeploymentHelper helper;

	/**
	 * This is a local copy of the current Member Id.
	 */
	String myClusterMemberUid = CacheManager.inst().getLocalMemberUid();
	/**
	 * This is a work queue hosting the processors with the services info to act upon.
	 */
	DCWorkQueue<VirtualServiceDeploymentProcessor> workQ = null;
	/**
	 * This is a thread pool driving the actual deploy/undeploy by the set of threads hosting it.
	 */
	DCPool threadPool = null;

	/**
	 * This is a constructor setting up the instance by creating the work queue,
	 * thread pool and helper instances, and linking between them.
	 */
	public VirtualServicesCacheListener() {
		// init the helper
		helper = new BaseClusterDeploymentHelper();
		// init the work queue, pool and connect them
		workQ = new DCWorkQueue<VirtualServiceDeploymentProcessor>();
		// At most 100 processors can wait in the queue at once.
		workQ.setQueueCapacity(100);
		threadPool = new DCPool(workQ);
		// name your thread pool, to ease debuging
		threadPool.setPoolName("VSDeploymentListenerPool");
	}

	/**
	 * <p>
	 * Method: init
	 * <p>
	 * Target: Initialize the thread pool.
	 * 
	 */
	public void init() {
		// Once destroy() has cleared the pool, a later init() or event submission throws
		// NullPointerException.
		threadPool.init();
	}

	/**
	 * <p>
	 * Method: destroy
	 * <p>
	 * Target: Clean up the thread pool.
	 * 
	 */
	public void destroy() {
		// The null check lets destroy() be called more than once.
		if (threadPool != null) {
			threadPool.destroy();
			threadPool = null;
		}
	}

	/**
	 * <p>
	 * Method: elementDeleted
	 * <p>
	 * Target: react to event of deletion of an entry in the cache
	 * <p>
	 * elementDeleted simply delegates to undeploy, which handles the actual
	 * undeployment.
	 */
	@Override
	public void elementDeleted(Object inKey, Object inOldValue) {
		// extract the deploy info...
		DeployedVsInfo subject = extractInfo(inOldValue);
		// A null subject is still passed on, because undeploy ignores it.
		if (subject != null && logger().isTraceEnabled()) {
			Object[] params = { "entryDeleted",
					subject.getLastUpdatingMemberId() };
			logger().trace("0010.0180", params);
		}
		// undeploy the service in question
		undeploy(subject);
	}

	/**
	 * <p>
	 * Method: elementInserted
	 * <p>
	 * Target: react to the event of a new entry being inserted into the cache.
	 */
	@Override
	public void elementInserted(Object inKey, Object inNewValue) {
		DeployedVsInfo subject = extractInfo(inNewValue);
		if (subject != null && logger().isTraceEnabled()) {
			Object[] params = { "entryInserted",
					subject.getLastUpdatingMemberId() };
			logger().trace("0010.0180", params);
		}
		commonDeployProcessing(subject, "entryInserted");
	}

	/**
	 * <p>
	 * Method: elementUpdated
	 * <p>
	 * Target: react to the event of an entry being updated in the cache.
	 */
	@Override
	public void elementUpdated(Object inKey, Object inNewValue) {
		// deploy is same for insert and update, so reuse elementInserted
		// implementation, by calling commonDeployProcessing()
		DeployedVsInfo subject = extractInfo(inNewValue);
		if (subject != null && logger().isTraceEnabled()) {
			Object[] params = { "entryUpdated",
					subject.getLastUpdatingMemberId() };
			logger().trace("0010.0180", params);
		}
		commonDeployProcessing(subject, "entryUpdated");
	}

	/**
	 * <p>
	 * Method: extractInfo
	 * <p>
	 * Target: extract the deployment info from a cache value
	 * 
	 * @param inObject
	 *            The value from the cache, if it's deploy info, the value will
	 *            be retrieve, else return null.
	 * @return The deployment info, or null.
	 */
	private DeployedVsInfo extractInfo(Object inObject) {
		DeployedVsInfo returnInfo = null;
		// Unlike the other listeners, this cache holds DeployedVsInfo objects directly rather than
		// Documents.
		if (inObject instanceof DeployedVsInfo) {
			returnInfo = (DeployedVsInfo) inObject;
		} else if (inObject == null) {
			logger().warn("0010.0152");
		} else {
			Object[] params = { inObject.getClass().getName(),
					inObject.toString() };
			logger().warn("0010.0153", params);
		}
		return returnInfo;
	}

	/**
	 * <p>
	 * Method: commonDeployProcessing
	 * <p>
	 * Target: This is a common reaction to an event of inserting to or updating
	 * an entry in the cache. If the member that changed the cache is the local
	 * member, no action is needed. Otherwise a new
	 * VirtualServiceDeploymentProcessor is submitted to the thread pool to
	 * handle the actual deployment.
	 * 
	 * @param inInfo
	 *            The info of the service at hand. This can safely be NULL, as
	 *            in this case processing will be ignored.
	 * @param inMethodName
	 *            A string representing which method was used and how it was
	 *            invoked.
	 */
	private void commonDeployProcessing(DeployedVsInfo inInfo,
			String inMethodName) {
		// Changes made by this member are skipped, since the local deployment already happened.
		// Only changes from other members queue a deploy job, which then runs on the pool rather
		// than on the event thread.
		if (inInfo != null) {
			// check whether the member that initiated the cache change event
			// was the current member or some other member of the cluster.
			if (this.memberIsMe(inInfo)) {
				// if the member that issued the local deployment of the virtual
				// service
				// equals to the local member, then we need to take no actions
				// in such a
				// case...
				if (logger().isTraceEnabled()) {
					Object[] params = { inMethodName, inInfo.getServiceName() };
					logger().trace("0010.0179", params);
				}
			} else {
				if (logger().isTraceEnabled()) {
					Object[] params = { inMethodName, inInfo.getServiceName() };
					logger().trace("0010.0158", params);
				}
				// adding from cache... we lay the foundation for the service to be
				// deployed on the current member
				VirtualServiceDeploymentProcessor proc = new VirtualServiceDeploymentProcessor(
						helper, inInfo, true);
				// Submit job to pool.
				threadPool.getPool().submit(proc);
			}
			// The trace summary is logged in both branches, including skipped local changes.
			if (logger().isTraceEnabled()) {
				Object[] params = { myClusterMemberUid, "Deployment",
						this.inspect(inInfo) };
				logger().trace("0010.0834", params);
			}
		}
	}

	/**
	 * 
	 * <p>
	 * Method: undeploy
	 * <p>
	 * Target: This undeploys from PG the given service, if it is currently
	 * deployed.
	 * 
	 * @param inInfo
	 *            The info of the service at hand.
	 */
	private void undeploy(DeployedVsInfo inInfo) {
		if (inInfo != null) {
			String serviceName = inInfo.getServiceName();
			// The deployed check is made at event time, but the undeploy job runs later on the
			// pool. Unlike deploy, it is queued whichever member made the change.
			boolean isDeployed = this.getServiceManager().contains(serviceName);
			if (isDeployed) {
				// Service is deployed, we issue undeployment via the
				// undeployservice method.
				if (logger().isTraceEnabled()) {
					Object[] params = { inInfo.getServiceName() };
					logger().trace("0010.0157", params);
				}
				VirtualServiceDeploymentProcessor proc = new VirtualServiceDeploymentProcessor(
						helper, inInfo, false);
				// Submit job to pool.
				threadPool.getPool().submit(proc);
			} else {
				if (logger().isTraceEnabled()) {
					Object[] params = { "entryDeleted", inInfo.getServiceName() };
					logger().trace("0010.0178", params);
				}
			}
			if (logger().isTraceEnabled()) {
				Object[] params = { myClusterMemberUid, "Un-deployment",
						this.inspect(inInfo) };
				logger().trace("0010.0834", params);
			}
		}
	}

	/**
	 * <p>
	 * Method: memberIsMe
	 * <p>
	 * Target: To Check whether the cluster member that performed the cache
	 * change / deploy is the current member.
	 * 
	 * @param inInfo
	 *            The info of the deployed service at hand.
	 * @return Whether the member that deployed the service, is the current
	 *         member.
	 */
	private boolean memberIsMe(DeployedVsInfo inInfo) {
		// The local member id is read once when the listener is built. Two null ids count as the
		// same member, so info without an updating member is treated as local when the local id is
		// also null.
		boolean rc = false;
		String infoMemberId = inInfo.getLastUpdatingMemberId();
		if (infoMemberId == null) {
			rc = myClusterMemberUid == null;
		} else {
			rc = infoMemberId.equals(myClusterMemberUid);
		}
		return rc;
	}

	/**
	 * <p>
	 * Method: logger
	 * <p>
	 * Target: Fetch an instance of the logger...
	 * <p>
	 */
	WmJournalLogger logger() {
		return BaseClusterDeploymentHelper.LOG_RES.logger();
	}

	public void setHelper(BaseClusterDeploymentHelper helper) {
		this.helper = helper;
	}

	/**
	 * Platform line separator, so the multi-line inspect output suits the local log files.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * <p>
	 * Method: inspect
	 * <p>
	 * Target: Inspect and extract the deployment details of a service
	 * <p>
	 * 
	 * @return The deployment details of a service.
	 */
	public String inspect(DeployedVsInfo inInfo) {
		// Prints the whole vsd string but only a byte count for the WSDL jar.
		StringBuilder buff = new StringBuilder("VirtualServicesCacheListener: ");
		buff.append(NL).append("...serviceKey(")
				.append(inInfo.getServiceKey()).append(")");
		buff.append(NL).append("...serviceName(")
				.append(inInfo.getServiceName()).append(")");
		buff.append(NL).append("...LastUpdatingMemberId(")
				.append(inInfo.getLastUpdatingMemberId()).append(")");
		buff.append(NL).append("...DeployState(")
				.append(inInfo.getDeployState()).append(")");
		buff.append(NL).append("...vsd(").append(inInfo.getVsdString())
				.append(")");
		// Null bytes count as 0, so info without a WSDL jar can still be inspected.
		int len = (inInfo.getWsdlJarBytes() == null) ? 0 : inInfo
				.getWsdlJarBytes().length;
		buff.append(NL).append("...wsdlByte count(").append(len).append(")");
		return buff.toString();
	}

	public ServiceManager getServiceManager() {
		// The bean is looked up again on every call rather than held in a field.
		return (ServiceManager) ConfigUtil.getInstance().getBean("serviceManager");
	}
}
