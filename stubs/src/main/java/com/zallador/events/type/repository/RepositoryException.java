/*
 * Stand-in for the host event bus's type repository exception.
 */
package com.zallador.events.type.repository;

public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		super(message);
	}
}
