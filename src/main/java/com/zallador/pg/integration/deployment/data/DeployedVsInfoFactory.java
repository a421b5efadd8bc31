package com.zallador.pg.integration.deployment.data;

import com.zallador.pg.config.IServiceFactory;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.webmethods.sc.LocalizedMessage;

import org.apache.axiom.om.OMElement;

/**
 * Builds DeployedVsInfo objects. The service factory must be set before the VSD-based create
 * methods run, otherwise they fail with NullPointerException.
 */
public class DeployedVsInfoFactory {

	protected static final transient PGLoggingResources LOG_RES = new PGLoggingResources(DeployedVsInfo.class,
	      PGLoggingResources.LoggingFacility.INTEGRATION);

	private IServiceFactory serviceFactory;
	/**
	 * Create DeployedVsInfo in undeploying state from the name and key of the undeploy input
	 * @param inSvc VirtualServiceUndeployInput object
	 * @return DeployedVsInfo object
	 */
	public DeployedVsInfo create(VirtualServiceUndeployInput inSvc) {
		if (inSvc == null) {
			LocalizedMessage lm = LOG_RES.newMessage("0030.0046");
			throw new IllegalArgumentException(lm.getMessage());
		}
		String name = inSvc.getName();
		String key = inSvc.getKey();
		// Uses the input's name and key only; the VSD and WSDL are left null.
		DeployedVsInfo info = create(name, key);
		info.setDeployState(DeployedVsInfo.DEPLOY_STATE_UNDEPLOYING);
		info.setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
		return info;
	}

	/**
	 * Create DeployedVsInfo holding only the service name and key
	 * @param serviceName String
	 * @param serviceKey String
	 * @return DeployedVsInfo object
	 */
	public DeployedVsInfo create(String serviceName, String serviceKey){
		// The deploy state stays null; the VSD and WSDL fields are null.
		return new DeployedVsInfo(serviceName, serviceKey, null, null);
	}

	/**
	 * Create DeployedVsInfo in deploying state from the deploy input.
	 * @param inSvc VirtualServiceDeployInput object
	 * @return DeployedVsInfo object
	 */
	public DeployedVsInfo create(VirtualServiceDeployInput inSvc) {
		if (inSvc == null) {
			LocalizedMessage lm = LOG_RES.newMessage("0030.0046");
			throw new IllegalArgumentException(lm.getMessage());
		}
		String vsd = inSvc.getVsdString();
		byte[] wsdl = inSvc.getWsdlBytes();
		// Name and key are parsed from the VSD, not taken from the input's own name or key.
		DeployedVsInfo info = create(vsd, wsdl);
		info.setDeployState(DeployedVsInfo.DEPLOY_STATE_DEPLOYING);
		info.setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
		return info;
	}
	/**
	 * Create DeployedVsInfo from the VSD, and any associated WSDL bytes
	 * @param vsd XML String
	 * @param wsdl WSDL bytes
	 * @return DeployedVsInfo object
	 */
	public DeployedVsInfo create(String vsd, byte[] wsdl) {
		// The VSD is parsed on every call; the name and key come from the resulting XML.
		IServiceFactory factory = getServiceFactory();
		OMElement xml = factory.transform(vsd);
		String name = factory.extractName(xml);
		String csKey = factory.extractServiceKey(xml);
		return new DeployedVsInfo(name, csKey, vsd, wsdl);
	}

	public void setServiceFactory(IServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	public IServiceFactory getServiceFactory() {
		return serviceFactory;
	}

}
