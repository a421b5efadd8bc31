package com.zallador.apigateway.api.model.cache;

/**
 * Thrown by a cache reader when the record asked for does not exist.
 */
public class RecordNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RecordNotFoundException(String message) {
		super(message);
	}
}
