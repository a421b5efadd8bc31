/*
 * Finds the first group of fault conditions that fully holds for a message and runs that group's
 * error actions. Groups are tried in the order they were added; for the first match, the custom
 * error variables are set, its mediators run, and the search stops.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.MessageContext;

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA })
public class FaultCriteriaAnyMediator extends NamedAbstractMediator {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(FaultCriteriaAnyMediator.class,
	        PGLoggingResources.LoggingFacility.MEDIATORS);
	private static final WmJournalLogger log = LOG_RES.logger();

	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	private String serviceName = "";

	private ArrayList<FaultCriteriaAll> faultCriteriasAllList;

	public FaultCriteriaAnyMediator() {
		super();
		faultCriteriasAllList = new ArrayList<FaultCriteriaAll>();
	}

	@Override
	public boolean mediate(MessageContext synCtx) {

		String corrID = pgUgen.getCorrelationIDFromMsgCntx(synCtx);

		// Only one group acts per message; with an empty list or no match the message is left
		// untouched, and true is still returned, so mediation goes on.
		for (FaultCriteriaAll faultCriteriaAll : faultCriteriasAllList) {
			if (faultCriteriaAll.isCriteriaSatisfied(synCtx, log)) {
				faultCriteriaAll.executeCustomErrorVariablesProcessor(synCtx, log);
				faultCriteriaAll.executeMediators(synCtx);

				if (log.isDebugEnabled()) {
					log.debug("0070.0156", new Object[]{corrID, getVirtualServiceName()});
				}
				return true;
			} else {
				continue;
			}
		}
		return true;
	}

	private String getVirtualServiceName() {
		return this.serviceName;
	}

	public void setVirtualServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void addCriteriaAll(FaultCriteriaAll faultCriteriaAll) {
		faultCriteriasAllList.add(faultCriteriaAll);
	}

	// Returns the live list, so callers that add to it change which groups mediate checks.
	public List<FaultCriteriaAll> getFaultCriterialAllList() {
		return faultCriteriasAllList;
	}

}
