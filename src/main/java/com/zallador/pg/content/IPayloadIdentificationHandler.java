/*
 * A content handler that can pull a matching value out of a payload for a PayloadIdentifier. K is
 * whatever prepareInput builds from the identifier, and that value is passed back into evaluate
 * and the getMatchingValue methods. getSupportedIdentifierTypes gives the key that
 * PayloadDecisionMaker uses to choose an identifier for this handler.
 */
package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.mediators.PayloadIdentifier;

import org.apache.synapse.MessageContext;

public interface IPayloadIdentificationHandler<K> extends IContentHandler
{
  boolean evaluate(IContent content, K prepareInput);

  String getMatchingValue(IContent content, K input, boolean isFault) throws Exception;

  /**
   * The caller supplies the payload already parsed, such as raw content or an OMElement. The
   * default returns null, meaning no match.
   */
  default String getMatchingValueFromInput(IContent content, K input, boolean isFault, Object parsedContent) throws Exception{
	  return null;
  }

  K prepareInput(PayloadIdentifier identifier) throws Exception;

  String getSupportedIdentifierTypes();

  public default void handle(MessageContext messageContext, IContent content)
  {
	  
  }
  
  /**
   * Null and empty strings both give null. A string of only spaces gives "" rather than null.
   */
  default String getTrimmedValue(String input) 
	 {
			if(input != null ) {
				if(!input.isEmpty())
					return input.trim();
			}
			return null;
  }
  public default String set(PayloadIdentifier identifier, String inputContent, String newValue)
  {
	  return null;
  }

}
