/*
 * Applies the same alias and endpoint-property updates as its parent to services that route
 * through rules rather than through a single send mediator. For each service it looks first for a
 * top-level context mediator and, only if there is none, for a content mediator. A service with
 * both is therefore handled only through its context mediator. Inside the chosen mediator, each
 * rule's first direct send mediator and each send mediator standing directly in the list are
 * updated. Load-balance endpoints are expanded into their children. The inherited name, value,
 * flag and properties must be set before update is called.
 */
package com.zallador.pg.update.endpoints;

import com.zallador.pg.config.DefaultService;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.loadbalance.PGLoadBalanceEndpoint;
import com.zallador.pg.mediators.routing.ContentMediator;
import com.zallador.pg.mediators.routing.ContextMediator;
import com.zallador.pg.mediators.routing.RuleMediator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.synapse.Mediator;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.AbstractListMediator;
import org.apache.synapse.mediators.builtin.SendMediator;

public class RuleBasedRoutingEndpointPropertiesUpdater extends RoutingEndpointPropertiesUpdater
{
	/**
	 * Qualified names for the context and content routing elements in the Synapse namespace.
	 */
	public static final QName CONTEXT_Q = new QName("http://ws.apache.org/ns/synapse", "context");
	public static final QName CONTENT_Q = new QName("http://ws.apache.org/ns/synapse", "content");

	@Override
	public void update(List<DefaultService> serviceObjects)
	{
		Iterator<DefaultService> iterator = serviceObjects.iterator();

		while (iterator.hasNext())
		{
			DefaultService service = iterator.next();
			ContextMediator contextMediatorFromService = MediatorsUtil.getContextMediatorFromService(service);

			if (contextMediatorFromService != null)
			{
				LOG_RES.logger().debug("0010.0793", new Object[] { getValue() });

				setAliasValueForRulesMediator(contextMediatorFromService);
				// Moves on to the next service.
				continue;
			}

			ContentMediator cntMediator = MediatorsUtil.getContentMediatorFromService(service);
			if (cntMediator != null)
			{
				LOG_RES.logger().debug("0010.0794", new Object[] { getValue() });

				setAliasValueForRulesMediator(cntMediator);

			}

		}
	}

	/**
	 * Only direct children of the routing mediator are examined, and mediators other than rules
	 * and send mediators are skipped.
	 */
	private void setAliasValueForRulesMediator(AbstractListMediator mediator)
	{
		List<Mediator> list = mediator.getList();
		for (Mediator m : list)
		{
			if (m instanceof RuleMediator)
			{
				// getSendMediator checks only the rule's direct children, so a send mediator
				// nested deeper inside the rule counts as missing.
				SendMediator sendMediator = MediatorsUtil.getSendMediator((RuleMediator) m);
				if (sendMediator == null)
				{
					// A rule without a send mediator is logged as an error and skipped, and the
					// remaining rules are still processed.
					LOG_RES.logger().error("0010.0796");
					continue;
				}
				// The rule's endpoint is expected to be a BaseEndpoint, or a load-balance endpoint
				// whose children are, as in the plain updater. Any other type makes this cast throw.
				for (Endpoint child : children(sendMediator.getEndpoint())) {
					BaseEndpoint endpoint = (BaseEndpoint) child;

					replaceEndPoint(endpoint);
					if (isShldChangeEndpointProperties())
						replaceEPProps(endpoint);
				}

			} else if (m instanceof SendMediator) {
				for (Endpoint child : children(((SendMediator) m).getEndpoint())) {
					BaseEndpoint endpoint = (BaseEndpoint) child;

					replaceEndPoint(endpoint);
					if (isShldChangeEndpointProperties())
						replaceEPProps(endpoint);
				}
			}

		}
	}

	/**
	 * A load-balance endpoint gives its children, as the plain updater takes them; any other
	 * endpoint gives itself.
	 */
	private static List<Endpoint> children(Endpoint endpoint)
	{
		return endpoint instanceof PGLoadBalanceEndpoint ? ((PGLoadBalanceEndpoint) endpoint).getChildren()
				: Collections.singletonList(endpoint);
	}

}
