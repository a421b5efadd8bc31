/*
 * Immutable pair of an identifier type and an identify mode that serves as one parameter of an
 * enforcement expression; toString prints both values.
 */
package com.zallador.pg.mediators.enforce.parameters;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.mediators.enforce.IdentifyType;
import com.zallador.pg.mediators.enforce.Parameter;

public class DefaultParameter implements Parameter
{
  private final IdentifierType type;
  private final IdentifyType identifyType;
  
  public DefaultParameter(IdentifierType type, IdentifyType identifyType)
  {
    this.type = type;
    this.identifyType = identifyType;
  }
  
  public IdentifierType getIdentifierType()
  {
    return this.type;
  }
  
  public IdentifyType getIdentifyType()
  {
    return this.identifyType;
  }
  
  public String toString()
  {
    return "Type: " + this.type + " Identify: " + this.identifyType;
  }
}
