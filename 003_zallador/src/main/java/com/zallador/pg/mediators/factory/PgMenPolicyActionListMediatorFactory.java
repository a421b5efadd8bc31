/*
 * Builds a PgMenPolicyListMediator from a monitorPolicies element and fills it with child
 * mediators through the inherited addChildren. The service name given to the constructor or to
 * setServiceName is handed to each list mediator when it is created.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.PgMenPolicyListMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.mediators.ListMediator;

/**
 *
 * The MediatorFactory that creates the PgMenPolicyListMediator for the monitor policies element.
 *
 */
public class PgMenPolicyActionListMediatorFactory extends AbstractListMediatorFactory implements
		MediatorFactory
{

	/**
	 * The element name this factory accepts in createSpecificMediator and returns from
	 * getTagQName.
	 */
	public static final QName POLICY_ACTIONS_LOCAL_NAME =
			new QName("http://ws.apache.org/ns/synapse", "monitorPolicies");

	protected QName _policySetQName = null;

	/**
	 * Read only at creation time, so changing it afterwards does not affect mediators built
	 * earlier.
	 */
	protected String _serviceName = null;

	public PgMenPolicyActionListMediatorFactory()
	{
	}

	public PgMenPolicyActionListMediatorFactory(String serviceName)
	{
		_serviceName = serviceName;
	}

	public String getServiceName()
	{
		return _serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this._serviceName = serviceName;
	}

	/**
	 * This is the overridden method to create the PgMenPolicyListMediator and return it.
	 */
	public Mediator createSpecificMediator(OMElement elem, Properties props)
	{
		ListMediator pgmenActionListMediator = null;

		// Any other element, or null, produces a null mediator.
		if (elem != null && elem.getQName().equals(this.getTagQName()))
		{
			pgmenActionListMediator = new PgMenPolicyListMediator(this._serviceName);
			// addChildren turns each child element of elem into a mediator and appends it to the
			// list, in document order.
			this.addChildren(elem, pgmenActionListMediator, props);
		}

		return pgmenActionListMediator;
	}

	public QName getTagQName()
	{
		return POLICY_ACTIONS_LOCAL_NAME;
	}
}
