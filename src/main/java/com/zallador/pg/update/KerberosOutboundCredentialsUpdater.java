/*
 * Writes the client principal, service principal and principal-name form into the outbound
 * Kerberos mediator bound to an alias in each service's inline in-sequence. The values are set
 * through setters beforehand. update looks up one mediator per service with MediatorsUtil and
 * copies all three values into it. A service without such a mediator is logged as an error and
 * skipped, and the loop moves on to the next service.
 */
package com.zallador.pg.update;

import com.zallador.pg.config.DefaultService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.IOutboundKerberosMediator;
import com.zallador.pg.update.endpoints.MediatorsUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.synapse.mediators.base.SequenceMediator;

public class KerberosOutboundCredentialsUpdater implements IUpdater {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(KerberosOutboundCredentialsUpdater.class, PGLoggingResources.LoggingFacility.INTEGRATION);

	/**
	 * These three values are copied without null checks, so an unset value overwrites the
	 * mediator's setting with null.
	 */
	private String clientPrincipal;
	private String servicePrincipal;
	private String servicePrincipalNameForm;
	/**
	 * MediatorsUtil uses this alias to pick the Kerberos mediator returned for each service.
	 */
	private String aliasName;
	
	public String getClientPrincipal() {
		return clientPrincipal;
	}
	public void setClientPrincipal(String clientPrincipal) {
		this.clientPrincipal = clientPrincipal;
	}
	public String getServicePrincipal() {
		return servicePrincipal;
	}
	public void setServicePrincipal(String servicePrincipal) {
		this.servicePrincipal = servicePrincipal;
	}
	public String getServicePrincipalNameForm() {
		return servicePrincipalNameForm;
	}
	public void setServicePrincipalNameForm(String servicePrincipalNameForm) {
		this.servicePrincipalNameForm = servicePrincipalNameForm;
	}

	public String getAliasName() {
		return aliasName;
	}
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	@Override
	public void update(List<DefaultService> serviceObjects) {
		Iterator<DefaultService> iterator = serviceObjects.iterator();
		
		while(iterator.hasNext()){
			DefaultService next = iterator.next();

			// Only the in-sequence is searched; out-sequences are not touched.
			SequenceMediator targetInLineInSequence = next.getTargetInLineInSequence();

			IOutboundKerberosMediator outboundKerberosMediator = MediatorsUtil.getOutboundKerberosMediators(targetInLineInSequence,
					aliasName);

			// A missing mediator is only logged, so one service without it does not stop the
			// remaining services from being updated.
			if(outboundKerberosMediator != null){
				updateMediator(outboundKerberosMediator);
			}else{

				LOG_RES.logger().error("0030.0423");
			}
			
			
		}
		
	}
	private void updateMediator(IOutboundKerberosMediator outboundKerberosMediator) {
		outboundKerberosMediator.setClientPrincipalName(getClientPrincipal());
		outboundKerberosMediator.setServicePrincipalName(getServicePrincipal());
		outboundKerberosMediator.setServicePrincipalNameForm(getServicePrincipalNameForm());
	}
	
	

}
