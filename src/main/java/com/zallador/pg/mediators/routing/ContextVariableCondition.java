/*
 * Tests a context variable against a configured value. The "variable" property names the variable;
 * a name containing a prefix and colon is resolved as a custom variable, otherwise as a core one.
 * The variable's declared type from ContextVariableManager then picks integer or string
 * comparison. In either comparison, the operator and operand come from a property whose key is a
 * Compare name, for example EQ="gold". An unknown name, missing type or missing value yields
 * false, while a missing operator or a non-numeric integer operand throws PGException.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.mediator.api.MediatorFacade;
import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class ContextVariableCondition extends AbstractCondition {

    public static final String CONTEXT_VAR = "custom";
    public static final String PROP_VAR = "variable";

    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    public ContextVariableCondition() {

        setName(CONTEXT_VAR);
    }

    @Override
    public boolean evaluate(MessageContext msgCtx) {
        boolean result = false;

        String varName = getPropertyValue(PROP_VAR);
        // Left empty unless debug is on, so the debug calls below log an empty correlation ID in
        // that case.
        String corrId = "";

        if (logger.isDebugEnabled()) {
            corrId = pgUgen.getCorrelationIDFromMsgCntx(msgCtx);
            logger.debug("0070.0049", new Object[] { corrId, varName });
        }
        if (StringUtils.isNotEmpty(varName)) {
            // check if it is a core context variable or a custom one
            QName qname;
            // Only a colon after at least one character marks a custom variable; a leading colon
            // (index 0) falls through to the core lookup with the colon still in the name.
            if (varName.indexOf(":") > 0) {
                logger.debug("0070.0050", corrId);
                // Keeps everything after the first colon, so "ns:myVar" becomes "myVar" and
                // "a:b:c" becomes "b:c".
                varName = varName.substring(varName.indexOf(":") + 1);
                qname = MediatorFacade.getCustomContextVariableName(varName);
            } else {
                logger.debug("0070.0051", corrId);
                qname = MediatorFacade.getCoreContextVariableName(varName);
            }
            // A name that resolves to no QName gives false without a warning.
            if (qname != null) {
                String varType = ContextVariableManager.inst().getContextVariableType(msgCtx, qname);
                if (StringUtils.isNotEmpty(varType)) {
                    result = evaluateCondition(msgCtx, qname, varType);
                } else {
                    logger.warn("0070.0052", corrId);
                }
            }
        }
        return result;
    }

    protected boolean evaluateCondition(MessageContext msgCtx, QName varName, String type) {
        boolean result = false;

        // Only a type of "int" (any case) uses integer comparison; every other type is compared as
        // a string.
        if (type.equalsIgnoreCase("int")) {
            result = evalIntCondition(msgCtx, varName);
        } else {
            result = evalStringCondition(msgCtx, varName);
        }

        return result;
    }

    protected boolean evalStringCondition(MessageContext msgCtx, QName varName) throws PGException {
        Compare c = null;
        // EQ takes priority: if both EQ and NE are configured, NE is ignored.
        String val = getPropertyValue(Compare.EQ.name());
        if (val != null) {
            c = Compare.EQ;
        } else {
            val = getPropertyValue(Compare.NE.name());
            if (val != null) {
                c = Compare.NE;
            }
        }

        if (c == null) {
            throw new PGException(ContextVariableCondition.class, "0070.0054");
        }

        Serializable ctxVarVal = MediatorRuntimeFacade.getContextVariableValue(varName, msgCtx);

        // The configured value is compared case-insensitively with the variable's toString form,
        // so EQ="gold" matches a value "GOLD"; a null variable never matches, even for NE.
        boolean result = (ctxVarVal != null) && c.compareString(val, ctxVarVal.toString());

        if (logger.isDebugEnabled()) {
            logger.debug("0070.0151", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx),
                    ctxVarVal != null ? ctxVarVal : "NULL", val, result });
        }

        return result;
    }

    protected boolean evalIntCondition(MessageContext msgCtx, QName varName) throws PGException {
        boolean result = false;
        Integer intVal = null;
        Compare c = null;
        // Operators are tried in the order LT, GT, EQ, NE and the first configured one wins. c is
        // assigned even when its property is absent, so only a null propVal reaches the exception
        // below.
        String propVal = getPropertyValue(Compare.LT.name());
        if (propVal != null) {
            c = Compare.LT;
        }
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

        if (propVal == null || c == null) {
            throw new PGException(ContextVariableCondition.class, "0070.0055");
        } else {
            try {
                // A non-numeric operand such as "ten" becomes a PGException carrying the value and
                // the parse message.
                intVal = Integer.parseInt(propVal);
            } catch (NumberFormatException e) {
                throw new PGException(getClass(), "0070.0053", new Object[] { propVal, e.getMessage() });
            }

            Serializable ctxVarVal = MediatorRuntimeFacade.getContextVariableValue(varName, msgCtx);

            // Only Integer values are compared; a Long or a numeric String is logged as a warning
            // and the result stays false.
            if ((ctxVarVal != null) && (ctxVarVal instanceof Integer)) {
                // The variable comes first and the configured number second, so LT="10" with a
                // variable of 7 gives 7 < 10, which is true.
                result = c.compareInt((Integer)ctxVarVal, intVal);
                logger.debug("0070.0057", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), ctxVarVal, intVal, c, result });
            } else {
                logger.warn("0070.0058", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), ctxVarVal == null ? "null"
                        : ctxVarVal });
            }
        }

        return result;
    }

}
