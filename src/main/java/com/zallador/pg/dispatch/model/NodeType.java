package com.zallador.pg.dispatch.model;

/**
 * Kinds of node in a resource path tree: fixed text, a path parameter, the service name or the version.
 */
public enum NodeType {
	CONSTANT,
	PARAMETER,
	SERVICE_NAME,
	VERSION
}
