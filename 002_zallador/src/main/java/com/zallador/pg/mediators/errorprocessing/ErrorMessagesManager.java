package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.mediators.errorprocessing.factory.ErrorMessageFactory;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * The control center of errors processing. It holds errorMessageFactories and
 * errorMessageHandlers and knows how to create an error message. It also use a
 * content type expressed on error message to decide which error handler to
 * apply.
 */
public final class ErrorMessagesManager {

	/**
	 * Created lazily by getInstance; the private constructor leaves getInstance as the only way to
	 * obtain one.
	 */
	private static ErrorMessagesManager instance;

	/**
	 * A constant which represents the bean name to be taken from the beans
	 * container (if any).
	 */
	public static final String BEAN_NAME = "errorMessagesManager";

	/**
	 * The name has no namespace, so only an unqualified 'type' attribute on the reason element
	 * matches.
	 */
	private static final QName ATT_TYPE = new QName("type");
	
	/**
	 * Keyed by the reason element's type value; "text" is the key used when that attribute is
	 * absent.
	 */
	private Map<String, ErrorMessageFactory> errorMessageFactories = new HashMap<String, ErrorMessageFactory>();
	/**
	 * Keyed by content type, as looked up in getApplicableErrorMessageHandler.
	 */
	private Map<String, ErrorMessageHandler> errorMessageHandlers = new HashMap<String, ErrorMessageHandler>();

	public static ErrorMessagesManager getInstance() {
		if (instance == null) {
			instance = new ErrorMessagesManager();
		}
		return instance;
	}

	private ErrorMessagesManager() {
	}

	/**
	 * Creates an error message. The error message type is taken from the value
	 * of the attribute 'type'. If the type is missing, the fault message is
	 * considered to be in text format.
	 * 
	 * @param reasonElement
	 *            the reason element
	 * 
	 * @return an error message
	 */
	public ErrorMessage createErrorMessage(OMElement reasonElement) {
		OMAttribute typeAttribute = reasonElement.getAttribute(ATT_TYPE);
		if (typeAttribute != null) {
			return createErrorMessage(reasonElement,
					typeAttribute.getAttributeValue());
		}
		// A missing type falls back to the "text" factory, so a map without a "text" entry makes
		// this return null.
		return createErrorMessage(reasonElement, "text");
	}

	/**
	 * Creates an error message.
	 * 
	 * @param reasonElement
	 *            the reason element
	 * @param type
	 *            the type of the error message
	 * 
	 * @return an error message
	 */
	public ErrorMessage createErrorMessage(OMElement reasonElement, String type) {
		ErrorMessageFactory errorMessageFactory = errorMessageFactories
				.get(type);
		// An unknown type returns null rather than throwing, so callers must check the result.
		if (errorMessageFactory != null) {
			return errorMessageFactory.createErrorMessage(reasonElement);
		}
		return null;
	}

	/**
	 * Established which error message handler should be used. This decision is
	 * based on the content type.
	 * 
	 * @param contentType
	 *            the content type
	 * 
	 * @return the applicable error message handler
	 */
	public ErrorMessageHandler getApplicableErrorMessageHandler(
			String contentType) {
		// A null content type returns null without touching the map.
		if (contentType != null) {
			return errorMessageHandlers.get(contentType);
		}
		return null;
	}

	  // injection of errorMessageFactories
    public void setErrorMessageFactories(Map<String, ErrorMessageFactory> errorMessageFactories)
    {
        // Replaces the whole map; the default empty map is discarded, not merged.
        this.errorMessageFactories = errorMessageFactories;
    }
    
    public Map<String, ErrorMessageFactory> getErrorMessageFactories()
    {
        return errorMessageFactories;
    }

    // injection of errorMessageHandlers
    public void setErrorMessageHandlers(Map<String, ErrorMessageHandler> errorMessageHandlers)
    {
        this.errorMessageHandlers = errorMessageHandlers;
    }
    
    public Map<String, ErrorMessageHandler> getErrorMessageHandlers()
    {
        return errorMessageHandlers;
    }
}
