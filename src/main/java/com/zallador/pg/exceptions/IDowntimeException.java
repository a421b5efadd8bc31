/*
 * Empty marker interface, with no methods, for classifying exception types.
 */
package com.zallador.pg.exceptions;

public interface IDowntimeException {

}
