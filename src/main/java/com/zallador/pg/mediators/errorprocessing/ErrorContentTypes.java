package com.zallador.pg.mediators.errorprocessing;

/**
 * The kinds of custom error message a fault policy can define, one for each error message
 * factory.
 */
public enum ErrorContentTypes {
	JSON,
	XML,
	TEXT
}
