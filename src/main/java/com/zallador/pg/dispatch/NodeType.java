package com.zallador.pg.dispatch;

/**
 * The kind of a {@link Node} in a path trie: a fixed path segment, a "{name}" parameter, the name
 * of a service or a service version.
 */
public enum NodeType {
	CONSTANT,
	PARAMETER,
	SERVICE_NAME,
	VERSION
}
