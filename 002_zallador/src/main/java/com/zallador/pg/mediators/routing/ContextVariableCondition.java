/*
 * Decides whether a context variable named in the "variable" property meets a comparison whose
 * operand is stored under a Compare constant's name. A name with a prefix before a colon is looked
 * up as a custom variable, and any other name as a core one. The resolved QName's type then routes
 * to an integer or a string comparison. A missing operand property raises an exception from
 * IExceptionProvider, while an unresolved variable or an empty type just yields false.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.ctxvar.BaseContextVariableManager;
import com.zallador.pg.ctxvar.MediatorFacade;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class ContextVariableCondition extends AbstractCondition {
    public static final String PROP_VAR = "variable";
    /**
     * Name under which this condition is registered.
     */
    public static final String CONTEXT_VAR = "custom";
    /**
     * Variable whose value is matched by containment rather than by equality.
     */
    public static final String PROTOCOL_HEADERS = "PROTOCOL_HEADERS";

    public ContextVariableCondition() {
        setName(CONTEXT_VAR);
    }

    @Override
    public boolean evaluate(MessageContext msgCtx) {
        boolean result = false;
        String varName = getPropertyValue(PROP_VAR);
        if (logger.isDebugEnabled()) {
            logger.debugString(() -> "Evaluating context condition variable"
                                          + getPropertyValue(ContextVariableCondition.PROP_VAR));
        }
        // An empty or missing variable name returns false without any lookup.
        if (StringUtils.isNotEmpty(varName)) {
            QName qname = null;
            // The test is > 0, so only a prefix before the colon selects the custom lookup:
            // "ns:foo" looks up custom "foo", while ":foo" is looked up as a core name unchanged.
            if (varName.indexOf(':') > 0) {
                logger.debugString(() -> "Processing user-specified custom variable");
                // Variable name has namespace, so must be a custom ctx var
                varName = varName.substring(varName.indexOf(':') + 1);
                qname = MediatorFacade.getCustomContextVariableName(varName);
            } else {
                logger.debugString(() -> "Processing the core Mediator variable");
                qname = MediatorFacade.getCoreContextVariableName(varName);
            }
            // A name that resolves to no QName leaves the result false.
            if (qname != null) {
                String varType = BaseContextVariableManager.inst()
                        .getContextVariableType((GatewayMessageContext)msgCtx, qname);
                // An empty type means the variable is unknown in this context, so the result stays
                // false.
                if (StringUtils.isNotEmpty(varType)) {
                    result = evaluateCondition(msgCtx, qname, varType);
                }
            }
        }
        return result;
    }

    /**
     * Only the type "int", in any letter case, is compared numerically; every other type is
     * compared as a string.
     */
    protected boolean evaluateCondition(MessageContext msgCtx, QName varName, String type) {
        boolean result = false;
        if ("int".equalsIgnoreCase(type)) {
            result = evalIntCondition(msgCtx, varName);
        } else {
            result = evalStringCondition(msgCtx, varName);
        }
        return result;
    }

    protected boolean evalStringCondition(MessageContext msgCtx, QName varName) {
        Compare c = null;
        // EQ wins when both EQ and NE are configured.
        String val = getPropertyValue(Compare.EQ.name());
        if (val != null) {
            c = Compare.EQ;
        } else {
            val = getPropertyValue(Compare.NE.name());
            if (val != null) {
                c = Compare.NE;
            }
        }
        if (c == null) { throw IExceptionProvider.inst().getException(null, ContextVariableCondition.class,
                "0070.0054"); }
        Serializable ctxVarVal = BaseContextVariableManager.inst().getContextVariableValue(varName, msgCtx);
        // A missing variable value never matches, not even under NE.
        boolean result = ctxVarVal != null && c.compareString(val, ctxVarVal.toString());
        // For PROTOCOL_HEADERS the result becomes a substring test of the trimmed value, which NE
        // negates.
        if(ctxVarVal!=null && PROTOCOL_HEADERS.equals(varName.toString())){
            // QName.toString gives the bare local part only when there is no namespace, so only an
            // unqualified PROTOCOL_HEADERS name reaches here. Headers "Accept: x" and operand "
            // Accept " contain "Accept", which gives true for EQ and false for NE.
            result=(c == Compare.NE) != ctxVarVal.toString().contains(val.trim());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("0104.0032", (ctxVarVal != null ? ctxVarVal : "NULL"), val, Boolean.valueOf(result));
        }

        return result;
    }

    protected boolean evalIntCondition(MessageContext msgCtx, QName varName) {
        boolean result = false;
        Integer intVal = null;
        Compare c = null;
        // Operands are tried in the order LT, GT, EQ, NE, and the first one present wins.
        String propVal = getPropertyValue(Compare.LT.name());
        if (propVal != null) {
            c = Compare.LT;
        }
        // c is set even when the property is absent, so the propVal null check below is what
        // detects a missing operand.
        if (propVal == null) {
            propVal = getPropertyValue(Compare.GT.name());
            c = Compare.GT;
        }
        if (propVal == null) {
            propVal = getPropertyValue(Compare.EQ.name());
            c = Compare.EQ;
        }
        if (propVal == null) {
            propVal = getPropertyValue(Compare.NE.name());
            c = Compare.NE;
        }
        if (propVal == null || c == null) { throw IExceptionProvider.inst()
                .getException(null, ContextVariableCondition.class, "0070.0055"); }
        try {
            // "10" parses to 10, while " 10" or "ten" throws exception 0070.0053.
            intVal = Integer.valueOf(propVal);
        } catch (NumberFormatException e) {
            throw IExceptionProvider.inst().getException(null, getClass(), "0070.0053", propVal, e.getMessage());
        }

        Serializable ctxVarVal = BaseContextVariableManager.inst().getContextVariableValue(varName, msgCtx);

        // Any value that is not an Integer, including a Long or a numeric string, is logged as a
        // warning and gives false.
        if (!(ctxVarVal instanceof Integer)) {
            logger.warn("0070.0058", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx),
                    (ctxVarVal == null ? "null" : ctxVarVal));
        } else {
            // The variable's value is passed first and the configured operand second.
            result = c.compareInt((Integer)ctxVarVal, intVal);
            logger.debug("0070.0057", PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx),
                    ctxVarVal, intVal, c, Boolean.valueOf(result));
        }
        return result;
    }
}
