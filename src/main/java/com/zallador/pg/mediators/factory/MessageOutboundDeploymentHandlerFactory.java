/*
 * Maps an outbound policy element name to its handler: "kerberos" gives a Kerberos handler, and
 * any other name gives null.
 */
package com.zallador.pg.mediators.factory;

public class MessageOutboundDeploymentHandlerFactory {

	public static IMessageOutboundDeploymentHandler createHandler(
			String policyName) {
		IMessageOutboundDeploymentHandler messageOutboundDeploymentHandler =null;
		switch (policyName) {

		case "kerberos":

			messageOutboundDeploymentHandler = new KerberosMessageOutboundDeploymentHandler();
			break;
		
		default:
			break;
		}

		return messageOutboundDeploymentHandler;

	}
}
