/*
 * Points XSLT mediators bound to an alias at a new stylesheet key and rebuilds them. For each
 * service, MediatorsUtil collects the matching mediators from its inline in- and out-sequences.
 * Each mediator gets the new key and is initialised. It is then re-initialised from the entry
 * stored under that key in the gateway's PGConfiguration.
 */
package com.zallador.pg.update;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.factory.XSLTMediatorFactory;
import com.zallador.pg.mediators.xslt.XSLTMediator;
import com.zallador.pg.update.endpoints.MediatorsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMElement;

public class XSLTUpdater implements  IUpdater {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(XSLTUpdater.class, PGLoggingResources.LoggingFacility.INTEGRATION);

	String aliasName;
	/**
	 * The same key is written into each mediator and used to look up the stylesheet entry in the
	 * configuration.
	 */
	String xsltKey;
	

	public String getAliasName() {
		return aliasName;
	}
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
		

	public String getXSLTKey() {
		return xsltKey;
	}
	public void setXSLTKey(String xsltKey) {
		this.xsltKey = xsltKey;
	}
	@Override
	public void update(List<DefaultService> serviceObjects) {
		Iterator<DefaultService> iterator = serviceObjects.iterator();
		
		while(iterator.hasNext()){
			DefaultService next = iterator.next();
			
			List<XSLTMediator> allMediatorsToUpdate = new ArrayList<XSLTMediator>();			
			allMediatorsToUpdate.addAll(MediatorsUtil.getXSLTMediator(next.getTargetInLineInSequence(), aliasName));
			allMediatorsToUpdate.addAll(MediatorsUtil.getXSLTMediator(next.getTargetInLineOutSequence(), aliasName));
			
			for(XSLTMediator xsltMediator: allMediatorsToUpdate){
				updateMediator(xsltMediator);
			}
			
		}

	}
	
	private void updateMediator(XSLTMediator xsltMediator) {
		// The key is set first, then init() runs. Only after that does the factory read the
		// configuration entry stored under the same key.
		xsltMediator.setXSLTKey(xsltKey);
		
		xsltMediator.init();
		
		// re-initialize the mediator from the configuration entry of the new XSLT key
		XSLTMediatorFactory factory = new XSLTMediatorFactory();
		
		PGConfiguration pgConfiguration = PolicyGateway.getPGConfiguration();
    	// The entry must be an OMElement; any other stored type fails this cast with a
    	// ClassCastException.
    	OMElement xslt = (OMElement) pgConfiguration.getEntry(xsltKey);

		factory.initMediator(xslt, xsltMediator);
		
		
	}

}
