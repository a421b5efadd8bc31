package com.zallador.pg.mediators.routing;

import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorFacade;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * This class implements the condition that is evaluated on the Context variable values.
 */
public class ContextVariableCondition extends AbstractCondition {

	// name of this type of condition
	public static final String CONTEXT_VAR = "custom";

	// supported properties for this type of condition
	public static final String PROP_VAR = "variable";
	public static final String PROTOCOL_HEADERS = "PROTOCOL_HEADERS";
	
	/**
	 * constructor; the condition name is set on the super class
	 */
	public ContextVariableCondition() {
		super();
		this.setName(CONTEXT_VAR);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.mediators.routing.AbstractCondition#evaluate(org.apache.synapse.
	 * MessageContext)
	 */
	@Override
	public boolean evaluate(MessageContext msgCtx) {
		boolean result = false;

		String varName = this.getPropertyValue(PROP_VAR);
		if (logger.isDebugEnabled()) {
			logger.debugString("Evaluating context condition variable" + varName);
		}

		if (StringUtils.isNotEmpty(varName)) {
			QName qname;
			// Only a colon after the first character marks a custom variable; ":foo" is looked up
			// as a core variable named ":foo".
			if (varName.indexOf(':') > 0) {
				logger.debugString("Processing user-specified custom variable");

				// Keeps everything after the first colon, so "a:b:c" is looked up as the custom
				// variable "b:c".
				varName = varName.substring(varName.indexOf(':') + 1);
				qname = MediatorFacade.getCustomContextVariableName(varName);
			} else {
				logger.debugString("Processing the core Mediator variable");
				qname = MediatorFacade.getCoreContextVariableName(varName);
			}

			if (qname != null) {
				String varType = ContextVariableManager.inst().getContextVariableType(
						msgCtx, qname);

				// A variable with no registered type is never compared, and the condition is
				// false.
				if (StringUtils.isNotEmpty(varType)) {
					result = this.evaluateCondition(msgCtx, qname, varType);
				}
			}
		}

		return result;
	}

	/**
	 * evaluates the condition on the Context variable
	 * 
	 * @param msgCtx
	 * @param varName
	 * @param type
	 * @return
	 */
	protected boolean evaluateCondition(MessageContext msgCtx, QName varName, String type) {
		boolean result = false;

		// Matched case-insensitively; any other type, such as "INT32", falls through to string
		// comparison.
		if ("int".equalsIgnoreCase(type)) {
			result = evalIntCondition(msgCtx, varName);
		} else {
			// if it's not an integer then it's treated as a string
			result = evalStringCondition(msgCtx, varName);
		}

		return result;
	}

	/**
	 * evaluates condition on the STRING Context Variable
	 * 
	 * @param msgCtx
	 * @param varName
	 * @return
	 * @throws PGException
	 */
	protected boolean evalStringCondition(MessageContext msgCtx, QName varName)
			throws PGException {
		boolean result;

		// get the condition [= | <>] and its value
		Compare c = null;
		// When both EQ and NE are configured, EQ wins and NE is ignored.
		String val = this.getPropertyValue(Compare.EQ.name());
		if (val != null) {
			c = Compare.EQ;
		} else {
			val = this.getPropertyValue(Compare.NE.name());
			if (val != null) {
				c = Compare.NE;
			}
		}

		if (c == null) {
			throw new PGException(ContextVariableCondition.class, "0070.0054");
		}

		Serializable ctxVarVal = ContextVariableManager.inst().getContextVariableValue(
				varName, msgCtx);

		// An unset variable makes the condition false for NE as well as EQ.
		result = (ctxVarVal == null) ? false : c.compareString(val, ctxVarVal.toString());
		
		// For PROTOCOL_HEADERS the operator result is replaced by a substring test with the
		// trimmed value, which NE negates.
		if(ctxVarVal != null && PROTOCOL_HEADERS.equals(varName.toString()))
		{
			result = (c == Compare.NE) != ctxVarVal.toString().contains(val.trim());
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("0104.0032", new Object[]{
					(ctxVarVal != null) ? ctxVarVal : "NULL", val, result});
		}

		return result;
	}

	/**
	 * evaluates condition on the INTEGER Context Variable
	 * 
	 * @param msgCtx
	 * @param varName
	 * @return
	 * @throws PGException
	 */
	protected boolean evalIntCondition(MessageContext msgCtx, QName varName)
			throws PGException {
		boolean result = false;
		Integer intVal = null;
		Compare c = null;

		// get the condition (only one can be used per Context variable) and its
		// value
		String propVal = this.getPropertyValue(Compare.LT.name());
		if (propVal != null) {
			c = Compare.LT;
		}

		if (propVal == null) {
			propVal = this.getPropertyValue(Compare.GT.name());
			c = Compare.GT;
		}

		if (propVal == null) {
			propVal = this.getPropertyValue(Compare.EQ.name());
			c = Compare.EQ;
		}

		if (propVal == null) {
			propVal = this.getPropertyValue(Compare.NE.name());
			c = Compare.NE;
		}

		if ((propVal == null) || (c == null)) {
			throw new PGException(ContextVariableCondition.class, "0070.0055");
		}

		// get the int value to compare against
		try {
			// Must be a decimal integer: "42" parses, while "4.2" or "" raises the 0070.0053
			// error.
			intVal = Integer.valueOf(propVal);
		} catch (NumberFormatException e) {
			throw new PGException(this.getClass(), "0070.0053", propVal, e.getMessage());
		}

		// get the value of the context variable
		Serializable ctxVarVal = ContextVariableManager.inst().getContextVariableValue(
				varName, msgCtx);
		// Anything other than an Integer, including null or a numeric string, yields false with a
		// warning rather than an exception.
		if (ctxVarVal instanceof Integer) {
			result = c.compareInt((Integer) ctxVarVal, intVal);

			logger.debug("0070.0057", new Object[]{
					PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx),
					ctxVarVal, intVal, c, result});
		} else {
			logger.warn("0070.0058", new Object[]{
					PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx),
					(ctxVarVal == null) ? "null" : ctxVarVal});
		}

		return result;
	}
}
