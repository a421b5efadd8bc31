/*
 * Two-step contract for outbound policies: createConfigBean parses a policy element into a bean,
 * then create builds the mediator from it.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.ConfigurationBean;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

public interface IMessageOutboundDeploymentHandler {

	public ConfigurationBean createConfigBean(OMElement messageConfigEl, Properties props);
	
	public Mediator create(ConfigurationBean configBean, Properties props);
	
	
}
