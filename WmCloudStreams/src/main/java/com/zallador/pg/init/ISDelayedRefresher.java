/*
 * Defers post-startup work until the server bean reports it is running. refresh() looks up the
 * authentication and server beans, then runs run() inline for a mock server or on a new thread
 * otherwise. run() polls the server bean, sleeping napMillis between checks. It then runs cluster
 * startup deployment unless in safe boot, and starts the service reader only on a non-clustered
 * node.
 */
package com.zallador.pg.init;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.tasks.PGServiceReader;
import com.zallador.pg.integration.deployment.cluster.ClusterStartupDeploymentHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.util.ConfigUtil;

public class ISDelayedRefresher implements DelayedRefresher, Runnable
{
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISDelayedRefresher.class,  PGLoggingResources.LoggingFacility.CORE);	

	private long napMillis;

    public long getNapMillis() {
        return napMillis;
    }

    public void setNapMillis(long inMillis) {
    	// Non-positive values fall back to 1000 ms, so setNapMillis(0) gives a one-second poll
    	// interval.
    	napMillis = (inMillis > 0) ? inMillis : 1000;
    }
    
	public void refresh() {
		IAuthenticationManager authMgr = (IAuthenticationManager) ConfigUtil.getInstance().getBean(IAuthenticationManager.BEAN_NAME);
		boolean usingJaas = authMgr.isJaasEnabled();
    	if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = {Thread.currentThread().getId(),usingJaas};
            LOG_RES.logger().debug("0010.0052", params);
    	}
		ServerBean serverBean = (ServerBean) ConfigUtil.getInstance().getBean("serverBean");
		if (serverBean.isMock()) {
			// mock server: run synchronously
			run();
		}
		else {
			new Thread(this).start();
		}
		LOG_RES.logger().debug("0010.0080");
	}

	@Override
	public void run() {
		LOG_RES.logger().debug("0010.0081",Thread.currentThread().getId());
		ServerBean serverBean = (ServerBean) ConfigUtil.getInstance().getBean("serverBean");
		while (!serverBean.isRunning()) {
			try {
				Thread.sleep(napMillis);
			}
			catch (InterruptedException ie) {
				// An interrupt is only logged and polling continues, so interrupting the thread
				// does not end the wait.
				LOG_RES.logger().debug("0010.0050");
			}
			LOG_RES.logger().debug("0010.0051",napMillis);
		}
		if (!serverBean.isSafeBoot()) {
			ClusterStartupDeploymentHelper.inst().startup();
		}
		else {
			LOG_RES.logger().debug("0010.0056");
		}
		Clusterable cluster = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");
		if (cluster.isClustered()) {
			LOG_RES.logger().debug("0010.0206");
		}
		else {
			PGServiceReader reader  = (PGServiceReader)ConfigUtil.getInstance().getBean(PGServiceReader.BEAN_NAME);
			reader.start();
		}
	}
}
