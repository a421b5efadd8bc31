/*
 * Builds the list mediator for a monitorPolicies element: a PgMenPolicyListMediator tagged with
 * this factory's service name and filled with child mediators by the inherited addChildren. Any
 * other element, or null, yields null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.PgMenPolicyListMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.mediators.ListMediator;

public class PgMenPolicyActionListMediatorFactory extends
		AbstractListMediatorFactory implements MediatorFactory {

	/**
	 * PgMenPolicyCreationHandler uses this QName to find the policies element under a service
	 * definition.
	 */
	public static final QName POLICY_ACTIONS_LOCAL_NAME = new QName(
			"http://ws.apache.org/ns/synapse", "monitorPolicies");
	protected QName _policySetQName = null;
	/**
	 * Stays null with the no-argument constructor until setServiceName is called.
	 */
	protected String _serviceName = null;

	public PgMenPolicyActionListMediatorFactory() {
		super();
	}

	public PgMenPolicyActionListMediatorFactory(String serviceName) {
		super();
		_serviceName = serviceName;
	}
	
	public String getServiceName() {
		return _serviceName;
	}

	public void setServiceName(String serviceName) {
		this._serviceName = serviceName;
	}

	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {

		ListMediator pgmenActionListMediator = null;

		if (elem != null && elem.getQName().equals(getTagQName())) {
			pgmenActionListMediator = new PgMenPolicyListMediator(_serviceName);
			// The same props are passed to addChildren for the child elements.
			addChildren(elem, pgmenActionListMediator, props);
		}

		return pgmenActionListMediator;
	}

	@Override
	public QName getTagQName() {
		return POLICY_ACTIONS_LOCAL_NAME;
	}

}
