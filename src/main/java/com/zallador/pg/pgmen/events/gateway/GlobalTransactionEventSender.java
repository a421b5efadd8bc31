/*
 * Hands LicenseMetricsInfo records to an IGlobalTransactionMetrics manager for the
 * GLOBAL_TRANSACTION_LIMITS destination. onSend publishes only after setManager has supplied a
 * manager and otherwise drops the record. send, onInit and onDestroy do nothing, and isActive
 * always reports true.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;
import com.zallador.pg.license.IGlobalTransactionMetrics;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class GlobalTransactionEventSender extends EventSender {

	public static final String BEAN_NAME = "GlobalTransactionEventSender";
	

	public GlobalTransactionEventSender() {
		
		super();
		setDestinationConfigType(DestinationConfigType.GLOBAL_TRANSACTION_LIMITS);
	}
	
	/**
	 * Stays null until setManager is called.
	 */
	private IGlobalTransactionMetrics manager = null;
	
	@Override
	public boolean isActive() {  

		return true;
	}

	public void send(Serializable eventContent, String eventType) throws PgMenException {
		
	}
	
	protected void onInit() throws Exception {
	}

	protected void onDestroy() throws Exception {

		
	}

	protected void onSend(Serializable eventContent) throws Exception {
		try {
			// The cast runs before the manager check, so content of another type fails even when
			// no manager is set.
			LicenseMetricsInfo lc = (LicenseMetricsInfo) eventContent;
			if(manager == null){
				return;
			}
			manager.publishLicenseMetrics(lc);
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void setManager(IGlobalTransactionMetrics mgr){
		this.manager = mgr;
	}
}
