/*
 * Holds a serializable snapshot of one virtual service's deployment: name, key, deploy state, VSD
 * text, WSDL jar bytes and the cluster member that last changed it. Each constructor fills these
 * from a different source (a deploy input with state DEPLOYING, an undeploy input with UNDEPLOYING
 * and no VSD or WSDL, raw values with no state, or a live Service with DEPLOYED) and stamps the
 * local member id from CacheManager. Setters other than the VSD one are protected, so outside this
 * package and subclasses only the VSD string can change after construction.
 */
package com.zallador.pg.integration.deployment.data;

import com.zallador.pg.config.PGService;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.io.Serializable;

import org.apache.axiom.om.OMElement;

public class DeployedVsInfo implements Serializable, Cloneable{
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is never part of the serialized form.
	 */
	protected static final transient PGLoggingResources LOG_RES = new PGLoggingResources(DeployedVsInfo.class,
	      PGLoggingResources.LoggingFacility.INTEGRATION);

	/**
	 * The constructors here set only DEPLOYING, UNDEPLOYING and DEPLOYED; the remaining states are
	 * never assigned in this class.
	 */
	public static final String DEPLOY_STATE_DEPLOYED = "DEPLOYED"; //$NON-NLS-1$
	public static final String DEPLOY_STATE_DEPLOYING = "DEPLOYING"; //$NON-NLS-1$
	public static final String DEPLOY_STATE_DEPLOY_FAILED = "DEPLOYFAILED"; //$NON-NLS-1$
	public static final String DEPLOY_STATE_REDEPLOYED = "REDEPLOYED"; //$NON-NLS-1$
	public static final String DEPLOY_STATE_REDEPLOYING = "REDEPLOYING"; //$NON-NLS-1$
	public static final String DEPLOY_STATE_REDEPLOY_FAILED = "REDEPLOYFAILED"; //$NON-NLS-1$
	public static final String DEPLOY_STATE_UNDEPLOYED = "UNDEPLOYED"; //$NON-NLS-1$
	public static final String DEPLOY_STATE_UNDEPLOYING = "UNDEPLOYING"; //$NON-NLS-1$
	public static final String DEPLOY_STATE_UNDEPLOY_FAILED = "UNDEPLOYFAILED"; //$NON-NLS-1$

	// services metadata
	private String svcName;// Name of service
	private String svcKey;

	private String deployState;
	private String vsdString;
	private String lastUpdateMemberId;
	/**
	 * Only the Service constructor stores a copy; the other paths keep the array they are given,
	 * and the getter returns the stored array itself.
	 */
	private byte[] wsdlJarBytes;

	//constructors
	/**
	 * Constructor for DeployedVsInfo object
	 * @param inSvc VirtualServiceDeployInput
	 */
	public DeployedVsInfo(VirtualServiceDeployInput inSvc) {
		if (inSvc == null) {
			LocalizedMessage lm = LOG_RES.newMessage("0030.0046");
			throw new IllegalArgumentException(lm.getMessage());
		}
		setServiceName(inSvc.getName());
		setServiceKey(inSvc.getKey());
		setDeployState(DEPLOY_STATE_DEPLOYING);
		setVsdString(inSvc.getVsdString());
		setWsdlJarBytes(inSvc.getWsdlBytes());
		// Records which cluster member produced this snapshot, taken at construction time.
		setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
	}
	
	/**
	 * Constructor for undeploy state VirtualService info
	 * @param inSvc VirtualServiceUndeployInput
	 */
	public DeployedVsInfo(VirtualServiceUndeployInput inSvc) {
		if (inSvc == null) {
			LocalizedMessage lm = LOG_RES.newMessage("0030.0046");
			throw new IllegalArgumentException(lm.getMessage());
		}
		setServiceName(inSvc.getName());
		setServiceKey(inSvc.getKey());
		setDeployState(DEPLOY_STATE_UNDEPLOYING);
		// VSD and WSDL bytes stay null for an undeploy snapshot.
		setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
	}
	
	
	/**
	 * Leaves deployState null; callers such as the factory set it afterwards.
	 */
	public DeployedVsInfo(String serviceName, String serviceKey, String vsd, byte[] wsdl) {
		setServiceName(serviceName);
		setServiceKey(serviceKey);
		setVsdString(vsd);
		setWsdlJarBytes(wsdl);
		setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
	}
	
	public DeployedVsInfo(Service inSvc) {
		// A null alternate VSD makes the VSD come from the service's own VSD element.
		this(inSvc,null);
	}
	public DeployedVsInfo(Service inSvc, String inAlternateVsd) {

		if (inSvc == null) {
			LocalizedMessage lm = LOG_RES.newMessage("0030.0046");
			throw new IllegalArgumentException(lm.getMessage());
		}
		setServiceName(inSvc.getName());
		this.svcKey = inSvc.getServiceKey();
		setDeployState(DEPLOY_STATE_DEPLOYED);
		// The alternate VSD is used only when neitherNullNorEmpty accepts it; otherwise the
		// service element is rendered to text.
		if(CollectionUtils.neitherNullNorEmpty(inAlternateVsd)){
			setVsdString(inAlternateVsd);
		}else{
			OMElement vsdElem=inSvc.getVSDElement();
			setVsdString(elem2String(vsdElem));
		}
		// Only a PGService supplies WSDL bytes; for any other Service the field stays null.
		if (inSvc instanceof PGService) {
			setWsdlJarBytes(cloneBytes(((PGService)inSvc).getWsdlJarBytes()));
		}
		setLastUpdatingMemberId(CacheManager.inst().getLocalMemberUid());
	}

	/**
	 * Copies the array so later changes to the service's bytes do not alter this snapshot; null
	 * input stays null.
	 */
	private byte[] cloneBytes(byte[] inBytes) {
		byte[] returnBytes = null;
		if (inBytes != null) {
			returnBytes = new byte[inBytes.length];
			System.arraycopy(inBytes, 0, returnBytes, 0, inBytes.length);
		}
		return returnBytes;
	}
	
	// setters/getters
	public String getServiceName() {
		return svcName;
	}

	protected void setServiceName(String inName) {
		svcName = inName;
	}

	public String getServiceKey() {
		return svcKey;
	}

	protected void setServiceKey(String inKey) {
		svcKey = inKey;
	}

	public String getDeployState() {
		return deployState;
	}

	protected void setDeployState(String inState) {
		deployState = inState;
	}

	public String getVsdString() {
		return vsdString;
	}

	public void setVsdString(String inString) {
		vsdString = inString;
	}

	public String getLastUpdatingMemberId() {
		return lastUpdateMemberId;
	}

	protected void setLastUpdatingMemberId(String inString) {
		lastUpdateMemberId = inString;
	}
	
	public byte[] getWsdlJarBytes() {
		return this.wsdlJarBytes;
	}
	
	protected void setWsdlJarBytes(byte[] inBytes) {
		wsdlJarBytes = inBytes;
	}
	
	// private methods
	private String elem2String(OMElement inElem) {
		String returnStr = null;
		if (inElem != null) {
			returnStr = inElem.toString();
		}

		return returnStr;
	}

	/**
	 * @throws CloneNotSupportedException
	 * @see java.lang.Object#clone()
	 */
	@Override
	public DeployedVsInfo clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the same WSDL byte array with the original, while the
		// String fields are immutable.
		return (DeployedVsInfo) super.clone();
	}
}
