package com.zallador.pg.init;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.tasks.PGServiceReader;
import com.zallador.pg.integration.deployment.cluster.ClusterStartupDeploymentHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.util.ConfigUtil;

/**
 * Delays the refresh until the IS server is running: waits in a "napping"
 * loop, then runs the cluster startup deployment (unless in safe boot) and
 * starts the PGServiceReader when the server is not clustered.
 */
public class ISDelayedRefresher implements DelayedRefresher, Runnable {
	
	protected final static PGLoggingResources LOG_RES = 
				new PGLoggingResources(ISDelayedRefresher.class,PGLoggingResources.LoggingFacility.CORE);
	
	private long napMillis;
	
	private volatile Thread thisThread;
	

	/**
	 * Returns the number of milliseconds the "napping" thread will sleep
	 * while "waking up" and waiting for the IS Server to be ready for the 
	 * deployment.
	 */
	public long getNapMillis() {
		return napMillis;
	}
	
	/**
	 * Sets the number of milliseconds the "napping" thread will sleep
	 * while "waking up" and waiting for the IS Server to be ready for 
	 * the deployment.   If the value is not positive, the napTime will be 1000.
	 */
	public void setNapMillis(long inMillis) {
		// Non-positive values fall back to a default, e.g. 0 or -5 becomes 1000.
		napMillis = inMillis > 0 ? inMillis : 1000;
	}

	
	public void refresh() {
		
		IAuthenticationManager authMgr = (IAuthenticationManager) ConfigUtil.getInstance().getBean("authenticationManager");
		boolean usingJaas = authMgr.isJaasEnabled();
		
		if (LOG_RES.logger().isDebugEnabled()) {
		   Object[] params = {Thread.currentThread().getId(),usingJaas};
		   LOG_RES.logger().debug("0010.0052",params);
		}
	
		ServerBean serverBean = (ServerBean)ConfigUtil.getInstance().getBean("serverBean");
		
		// The mock path runs on the calling thread; the runtime path uses its own thread so the
		// caller does not wait for server startup.
		if(serverBean.isMock()) { // mock testing path
		   run();
		}
		else { // runtime path
		   new Thread(this).start();	
		} 

		LOG_RES.logger().debug("0010.0080");

	}


	public void run()  { 
	    
		// Kept so shutdown() can interrupt this thread.
		thisThread = Thread.currentThread();
		
		LOG_RES.logger().debug("0010.0081",Thread.currentThread().getId());
	
	
		ServerBean serverBean = (ServerBean)ConfigUtil.getInstance().getBean("serverBean");
		
		// nap until the IS server reports that it is running
		while(!serverBean.isRunning()  ) {  
   
			try {
				// An interrupt ends the wait and the thread stops without deploying.
				Thread.sleep(napMillis);   
			}
			catch(InterruptedException ie) {
				LOG_RES.logger().debug("0010.0050");
				Thread.currentThread().interrupt();
				return;
			}
		
			LOG_RES.logger().debug("0010.0051",napMillis);
				
		}
		   
        
        // Cluster startup deployment runs before the service reader starts, and is skipped
        // entirely in safe boot.
        if(!serverBean.isSafeBoot())
        	ClusterStartupDeploymentHelper.inst().startup();
    	else
    		LOG_RES.logger().debug("0010.0056");
        	
        Clusterable  cluster = (Clusterable)ConfigUtil.getInstance().getBean("clusterManager");
    	
        // The service reader is started only on a non-clustered server.
        if(cluster.isClustered()) 
		    LOG_RES.logger().debug("0010.0206");
        else  {     
        	PGServiceReader reader = (PGServiceReader)ConfigUtil.getInstance().getBean("serviceReader");
        	reader.start();
        }
        	
	}

	
	public void shutdown() {
		LOG_RES.logger().debug("0010.0734",Thread.currentThread().getId());
		Thread t = thisThread;
		if (t != null)
			t.interrupt();
	}

}
