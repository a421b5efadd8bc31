/*
 * Builds an EnforcePolicyMediator from an <enforcement-actions> element. createMediator reads the
 * allow-anon attribute, then turns each child of the first <expressions> element into an
 * Expression through createExpression, which turns each <params> child into a Parameter through
 * createExpressionParameter. The mediator is passed down that chain so that parameter parsing can
 * switch on its identify policy flag as a side effect. A parameter may carry an XPath with its
 * namespace map, and inbound Kerberos settings whose password is looked up by the virtual service
 * name in the given properties.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.evaluate.Expression;
import com.zallador.pg.evaluate.IdentifyType;
import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.evaluate.ParameterType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.EnforcePolicyMediator;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.security.kerberos.KerberosInfo;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * Factory class for {@link EnforcePolicyMediator}
 * 
 * 
 */
public class EnforcePolicyMediatorFactory implements MediatorFactory {

    /**
     * Tag this factory answers to through getTagQName; createMediator itself does not compare it
     * with the element it is given.
     */
    public static final QName ENFORCEMENT_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "enforcement-actions");

    public static final QName EXPRESSIONS_Q =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "expressions");
    public static final QName EXPRESSION_Q =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "expression");
    public static final QName PARAMS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "params");

    /**
     * Attribute names carry no namespace, so they match only unprefixed attributes on the
     * configuration elements.
     */
    public static final QName ANONYMOUS_Q = new QName("allow-anon");
    public static final QName TYPE_Q = new QName("type");
    public static final QName IDENITFY_Q = new QName("identify");
    public static final QName VALIDATE_Q = new QName("validate");


    private static final QName CONTENT_Q =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "content");
    private static final QName XPATH_ATTR_Q = new QName("xpath");
    private static final QName NS_Q =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "namespace");
    private static final QName PREFIX_ATTR_Q = new QName("prefix");
    private static final QName URI_ATTR_Q = new QName("uri");

    private static final QName KERBEROS_CONFIG =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "kerberosConfig");
    private static final QName KERBEROS_MODE = new QName("mode");
    private static final QName KERBEROS_CONFIG_PRINCIPAL_NAME =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "principalName");
    private static final QName KERBEROS_CONFIG_PRINCIPAL_PASSWORD =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "principalPassword");
    private static final QName KERBEROS_CONFIG_PRINCIPAL_NAME_FORM =
            new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "servicePrincipalNameform");


    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(EnforcePolicyMediatorFactory.class,
                    PGLoggingResources.LoggingFacility.MEDIATORS);
    /**
     * Instance logger handed to PGMediatorUtility.processXPath when a parameter has a <content>
     * element.
     */
    WmJournalLogger log = LOG_RES.logger();


    /**
     * Create enforcePolicy policy mediator
     * 
     * @see org.apache.synapse.config.xml.MediatorFactory#createMediator(org.apache.axiom.om.OMElement,
     *      java.util.Properties)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Mediator createMediator(OMElement elem, Properties props) {

        // A mediator is returned even for a null element, just with none of the settings below
        // applied.
        EnforcePolicyMediator mediator = new EnforcePolicyMediator();

        if (elem != null) {

            // Read allow-anonymous attribute
            String anonymous = elem.getAttributeValue(ANONYMOUS_Q);
            // An absent or empty attribute keeps the mediator's default; any value other than
            // true, ignoring case, sets anonymous access to false.
            if (anonymous != null && !"".equalsIgnoreCase(anonymous)) {
                mediator.setAnonymous(Boolean.parseBoolean(anonymous));
            }

            // Only the first <expressions> element is read, and without one setExpressions is
            // never called.
            Iterator<OMElement> expressionsElemItr = elem.getChildrenWithName(EXPRESSIONS_Q);
            if (expressionsElemItr.hasNext()) {
                OMElement expressionsElem = expressionsElemItr.next();
                if (expressionsElem != null) {
                    // Every child element becomes an expression whatever its name, kept in
                    // document order.
                    Iterator<OMElement> expressionsItr = expressionsElem.getChildElements();
                    ArrayList<Expression> expressions = new ArrayList<Expression>();
                    while (expressionsItr.hasNext()) {
                        Expression exp = createExpression(expressionsItr.next(), mediator, props);
                        expressions.add(exp);
                    }
                    mediator.setExpressions(expressions);
                }

            }
        }
        return mediator;
    }

    private Expression createExpression(OMElement ExpressionElement, EnforcePolicyMediator mediator,
            Properties props) {

        // Only <params> children become parameters; an expression with none yields an Expression
        // with an empty list.
        Iterator<OMElement> paramsItr = ExpressionElement.getChildrenWithName(PARAMS_Q);

        ArrayList<Parameter> params = new ArrayList<>();

        while (paramsItr.hasNext()) {
            params.add(createExpressionParameter(paramsItr.next(), mediator, props));
        }

        Expression expression = new Expression(params);
        return expression;

    }

    private Parameter createExpressionParameter(OMElement ExpressionParamElement,
            EnforcePolicyMediator mediator, Properties props) {

        Parameter param = new Parameter();
        // These attributes are applied only after the XPath and Kerberos parts, so a bad Kerberos
        // mode fails before type or identify are checked.
        String type = ExpressionParamElement.getAttributeValue(TYPE_Q);
        String identify = ExpressionParamElement.getAttributeValue(IDENITFY_Q);
        String validate = ExpressionParamElement.getAttributeValue(VALIDATE_Q);

        // read xpath config from policy config
        OMElement e = ExpressionParamElement.getFirstChildWithName(CONTENT_Q);
        // processXPath returns the expression and fills this fresh map, and both are then stored
        // together on the parameter.
        if (e != null) {
            Map<String, String> nsMap = new HashMap<String, String>();
            String xpathExpr =
                    PGMediatorUtility.processXPath(e, this.getClass(), log, nsMap);
            // Set xpath expression and namespace map on mediator
            param.setXPathExpression(xpathExpr);
            param.setXPathNSMap(nsMap);
        }

        OMElement kerbConfig = ExpressionParamElement.getFirstChildWithName(KERBEROS_CONFIG);

        if (kerbConfig != null) {

            // Mode defaults to MESSAGE; a given value is upper-cased before lookup, so "message"
            // and "MESSAGE" both select MESSAGE, while an unknown name throws
            // IllegalArgumentException.
            KerberosInfo.Mode mode = KerberosInfo.Mode.MESSAGE;

            String modeStr = kerbConfig.getAttributeValue(KERBEROS_MODE);
            if (modeStr != null) {
                mode = KerberosInfo.Mode.valueOf(modeStr.toUpperCase());
            }

            OMElement principalElement =
                    kerbConfig.getFirstChildWithName(KERBEROS_CONFIG_PRINCIPAL_NAME);
            // Missing principal or name-form elements are passed on as null rather than failing
            // here.
            String principal = (principalElement == null) ? null : principalElement.getText();

            OMElement principalNameFormElement =
                    kerbConfig.getFirstChildWithName(KERBEROS_CONFIG_PRINCIPAL_NAME_FORM);
            String principalNameForm =
                    (principalNameFormElement == null) ? null : principalNameFormElement.getText();

            String principalPassword = null;
            // The password is looked up by the VirtualService_Name property, not read from the
            // element; any exception from the lookup, including a null props, yields an empty
            // password.
            try {
                principalPassword =
                        KerberosInfo.retrievePassword(props
                                .getProperty("VirtualService_Name"));
            } catch (Exception ex) {
                principalPassword = "";
            }
            param.setKerberosInfo(KerberosInfo.getInboundInfo(mode, principal, principalPassword,
                    principalNameForm));
        }

        // identify and type are required: a missing attribute makes valueOf throw
        // NullPointerException and an unknown one IllegalArgumentException, matched exactly with
        // no case change. A missing validate parses as false.
        param.setIdentifyType(IdentifyType.valueOf(identify));
        param.setValidate(Boolean.parseBoolean(validate));
        param.setEnforceExpressionParameterType(ParameterType.valueOf(type));

        // The flag is only ever set to true, so one identifying parameter in any expression
        // enables identify policy for the whole mediator.
        if (!param.getIdentifyType().equals(IdentifyType.donotidentify)) {
            mediator.setIdentifyPolicyEnabled(true);
        }

        return param;
    }

    /**
     * Returns the {@link QName} for <code>&lt;enforcement-actions&gt;</code> XML element.
     * 
     * @return QName for enforcement actions
     */
    @Override
    public QName getTagQName() {
        return ENFORCEMENT_Q;
    }
}
