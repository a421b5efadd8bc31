/*
 * Holds two registries keyed by content type: factories that turn a reason element into an
 * ErrorMessage, and handlers that apply such a message to a response. A reason element's type
 * attribute picks the factory, falling back to the text type. An unknown type gives null rather
 * than an exception. The setters replace the maps wholesale, so the registrations come from
 * whoever configures the shared instance.
 */
package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.mediators.errorprocessing.factory.ErrorMessageFactory;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

// Checkstyle: HideUtilityClassConstructor OFF
// (cannot be used since we are instantiating it in the bean)
public class ErrorMessagesManager {
	public static final String BEAN_NAME="errorMessagesManager" ;
	private static ErrorMessagesManager instance;

	protected static final QName ATT_TYPE=new QName("type");
	private Map<String, ErrorMessageFactory> errorMessageFactories = new HashMap<String, ErrorMessageFactory>();
	private Map<String, ErrorMessageHandler> errorMessageHandlers = new HashMap<String, ErrorMessageHandler>();

	/**
	 * Lazily creates the single shared instance on first call; the private constructor keeps other
	 * classes from creating their own.
	 */
	public static ErrorMessagesManager getInstance(){
		if (instance==null)
			instance=new ErrorMessagesManager();
		return instance;
	}

	private ErrorMessagesManager(){}

	public ErrorMessage createErrorMessage(OMElement reasonElement){

		OMAttribute typeAttribute=reasonElement.getAttribute(ATT_TYPE);
		if (typeAttribute!=null)
			return createErrorMessage(reasonElement,typeAttribute.getAttributeValue());
		else
			return createErrorMessage(reasonElement,ErrorProcessingUtils.DEFAULT_CONTENT_TYPE);

	}

	public ErrorMessage createErrorMessage(OMElement reasonElement, String type){
		ErrorMessageFactory errorMessageFactory=errorMessageFactories.get(type);
		if (errorMessageFactory!=null)
			return errorMessageFactory.createErrorMessage(reasonElement);
		else
			return null;
	}

	/**
	 * A null content type returns null instead of looking up a null key.
	 */
	public ErrorMessageHandler getApplicableErrorMessageHandler(String contentType){
		if (contentType!=null)
			return errorMessageHandlers.get(contentType);
		else 
			return null;
	}

	/**
	 * Replaces the whole map; the caller's map is used directly, so later changes to it are seen
	 * here.
	 */
	public void setErrorMessageFactories(Map<String, ErrorMessageFactory> errorMessageFactories) {
		this.errorMessageFactories = errorMessageFactories;
	}

	public Map<String, ErrorMessageFactory> getErrorMessageFactories() {
		return errorMessageFactories;
	}

	public void setErrorMessageHandlers(
			Map<String, ErrorMessageHandler> errorMessageHandlers) {
		this.errorMessageHandlers = errorMessageHandlers;
	}

	public Map<String, ErrorMessageHandler> getErrorMessageHandlers() {
		return errorMessageHandlers;
	}
}
// Checkstyle: HideUtilityClassConstructor ON
