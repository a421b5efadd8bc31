/*
 * Builds the enforcement mediator from an "enforcement-actions" element. createMediator reads
 * allow-anon and takes the children of the first expressions element as expressions. Each
 * expression is built from its params children. Every parameter goes first to
 * createSpecificParameter, which builds a payload parameter when a content child exists. Otherwise
 * a DefaultParameter is made from the type and identify attributes. The result is returned wrapped
 * by createChallengeHeaderAddMediator, and subclasses can override the protected hooks.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.identification.IPayloadIdentifierFactory;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.ChallengeHeaderAddMediator;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.enforce.EnforcePolicyMediator;
import com.zallador.pg.mediators.enforce.Expression;
import com.zallador.pg.mediators.enforce.IdentifyType;
import com.zallador.pg.mediators.enforce.Parameter;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.mediators.enforce.parameters.PayloadIdentificationParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class BaseEnforcePolicyMediatorFactory
  implements MediatorFactory, IPayloadIdentifierFactory
{
  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseEnforcePolicyMediatorFactory.class, ILoggerProvider.LoggingFacility.IAM);
  /**
   * This is the tag the factory reports through getTagQName.
   */
  protected static final QName ENFORCEMENT_Q = new QName("http://ws.apache.org/ns/synapse", "enforcement-actions");
  protected static final QName EXPRESSIONS_Q = new QName("http://ws.apache.org/ns/synapse", "expressions");
  protected static final QName PARAMS_Q = new QName("http://ws.apache.org/ns/synapse", "params");
  protected static final QName ANONYMOUS_Q = new QName("allow-anon");
  protected static final QName TYPE_Q = new QName("type");
  protected static final QName IDENITFY_Q = new QName("identify");
  protected static final QName CONTENT_Q = new QName("http://ws.apache.org/ns/synapse", "content");
  protected static final QName SERVICE_PRINCIPAL_NAME_Q = new QName("servicePrincipalName");
  protected static final QName SERVICE_PRINCIPAL_PASSWORD_Q = new QName("servicePrincipalPassword");
  
  public Mediator createMediator(OMElement elem, Properties props)
  {
    EnforcePolicyMediator mediator = new EnforcePolicyMediator();
    if (elem != null)
    {
      String anonymous = elem.getAttributeValue(ANONYMOUS_Q);
      // An absent or empty allow-anon keeps the mediator default; parseBoolean makes "true" in any
      // case true and every other value false.
      if (anonymous != null && !"".equalsIgnoreCase(anonymous)) {
        mediator.setAnonymous(Boolean.parseBoolean(anonymous));
      }
      Iterator<OMElement> expressionsElemItr = elem.getChildrenWithName(EXPRESSIONS_Q);
      // Only the first expressions element is read; any further ones are ignored.
      if (expressionsElemItr.hasNext())
      {
        OMElement expressionsElem = expressionsElemItr.next();
        if (expressionsElem != null)
        {
          // Every child element becomes an Expression in document order, whatever its tag.
          Iterator<OMElement> expressionsItr = expressionsElem.getChildElements();
          ArrayList<Expression> expressions = new ArrayList();
          while (expressionsItr.hasNext())
          {
            Expression exp = createExpression(expressionsItr.next(), props);
            expressions.add(exp);
          }
          mediator.setExpressions(expressions);
        }
      }
    }
    return createChallengeHeaderAddMediator(mediator);
  }
  
  private Expression createExpression(OMElement expressionElement, Properties properties)
  {
    // An expression without params children gets an empty parameter list.
    Iterator<OMElement> paramsItr = expressionElement.getChildrenWithName(PARAMS_Q);
    
    ArrayList<Parameter> params = new ArrayList();
    while (paramsItr.hasNext()) {
      params.add(createExpressionParameter(paramsItr.next(), properties));
    }
    return new Expression(params);
  }
  
  protected Parameter createExpressionParameter(OMElement expressionParamElement, Properties props)
  {
    String type = expressionParamElement.getAttributeValue(TYPE_Q);
    String identify = expressionParamElement.getAttributeValue(IDENITFY_Q);
    // A null result from the hook means no special kind applies, so the plain parameter is used.
    DefaultParameter parameter = createSpecificParameter(expressionParamElement, props);
    if (parameter == null) {
      // Enum.valueOf throws for an unknown name or a missing attribute, so a bad type or identify
      // value stops mediator creation.
      parameter = new DefaultParameter(
              IdentifierType.valueOf(type), IdentifyType.valueOf(identify));
    }
    return parameter;
  }
  
  protected ChallengeHeaderAddMediator createChallengeHeaderAddMediator(EnforcePolicyMediator mediator)
  {
    // By default the enforcement mediator is always wrapped in a challenge-header mediator;
    // subclasses can wrap it differently.
    return new ChallengeHeaderAddMediator(mediator);
  }

  protected DefaultParameter createSpecificParameter(OMElement expressionParamElement, Properties props)
  {
    String identify = expressionParamElement.getAttributeValue(IDENITFY_Q);
    // A content child makes this a payload parameter; the element's type attribute is then ignored
    // and payloadElement is used.
    OMElement e = expressionParamElement.getFirstChildWithName(CONTENT_Q);
    if (e != null) {
      Map<String, PayloadIdentifier> allPayloadIdentifiers = convertXMLToPayloadIdentifiersMap(e);
      // identify is still required here and throws on a missing or unknown name, as in the
      // fallback path.
      PayloadIdentificationParameter xpathParam = new PayloadIdentificationParameter(IdentifyType.valueOf(identify));
      xpathParam.getPayloadIdentifiers().putAll(allPayloadIdentifiers);
      return xpathParam;
    } 

    return null;
  }
  
  public QName getTagQName()
  {
    return ENFORCEMENT_Q;
  }
}
