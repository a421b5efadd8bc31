/*
 * Nests a SendMediator to a PGLoadBalanceEndpoint with one BaseEndpoint child inside a
 * RuleMediator, and that rule inside a ContextMediator in the in-line in-sequence of a
 * PGRestService, then runs the updater for alias host and checks the child's address. The updater
 * must descend through context, rule, send and load balancer to reach the address endpoint.
 */
package com.zallador.pg.update.endpoints;

import static org.junit.Assert.assertEquals;

import com.zallador.pg.config.DefaultService;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.loadbalance.PGLoadBalanceEndpoint;
import com.zallador.pg.mediators.routing.ContextMediator;
import com.zallador.pg.mediators.routing.RuleMediator;
import com.zallador.pg.service.PGRestService;

import java.util.Collections;

import org.apache.synapse.endpoints.EndpointDefinition;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.junit.Test;

/** An alias update reaches the endpoints of a context routing rule that sends to a load-balance endpoint. */
public class RuleBasedRoutingEndpointPropertiesUpdaterTest {

	@Test
	public void aRuleSendingToALoadBalanceEndpointGetsTheAliasValue() {
		BaseEndpoint native1 = new BaseEndpoint();
		native1.setDefinition(new EndpointDefinition());
		native1.addToAliasValueList("${host}", "http://old");
		native1.addToAliasValueList("/items", "/items");
		PGLoadBalanceEndpoint balanced = new PGLoadBalanceEndpoint();
		balanced.setChildren(Collections.singletonList(native1));
		SendMediator send = new SendMediator();
		send.setEndpoint(balanced);
		RuleMediator rule = new RuleMediator();
		rule.addChild(send);
		ContextMediator context = new ContextMediator();
		context.addChild(rule);
		DefaultService service = new PGRestService("ctx");
		service.getTargetInLineInSequence().addChild(context);
		RuleBasedRoutingEndpointPropertiesUpdater updater = new RuleBasedRoutingEndpointPropertiesUpdater();
		// The name is given without ${ }, yet it updates the ${host} entry.
		updater.setName("host");
		updater.setValue("http://new");
		updater.update(Collections.singletonList(service));
		assertEquals("http://new/items", native1.getDefinition().getAddress());
	}
}
