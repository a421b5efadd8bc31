/*
 * Marker extending IPolicyViolationException without adding methods; BaseRejectedRequestException
 * implements it.
 */
package com.zallador.pg.exceptions;

public interface IRejectedRequestException extends IPolicyViolationException {

}
