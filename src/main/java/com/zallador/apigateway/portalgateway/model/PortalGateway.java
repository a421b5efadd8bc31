package com.zallador.apigateway.portalgateway.model;

import java.io.Serializable;

/**
 * A developer portal connected to this gateway, to which API events are sent.
 */
public class PortalGateway implements Serializable {

	private static final long serialVersionUID = 1L;
}
