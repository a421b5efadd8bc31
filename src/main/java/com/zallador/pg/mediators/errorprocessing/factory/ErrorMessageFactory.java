package com.zallador.pg.mediators.errorprocessing.factory;

import com.zallador.pg.mediators.errorprocessing.ErrorMessage;

import org.apache.axiom.om.OMElement;

/**
 * An interface to be implemented by each error message factory.
 * 
 * 
 */
public interface ErrorMessageFactory {
	/**
	 * Builds an error message from the fault reason element.
	 */
	public ErrorMessage createErrorMessage(OMElement xmlElement);
}
