package com.zallador.mediator.api;

import com.zallador.pg.ctxvar.ContextVariableManager;

import javax.xml.namespace.QName;

/**
 * This abstract class provides a facade for the mediator.
 */
public abstract class MediatorFacade implements ApiConstants
{
    /**
     * Get the {@link QName} of a core context variable.
     * 
     * @param varName
     *        The variable name
     * 
     * @return The context variable name {@link QName}.
     */
    public static QName getCoreContextVariableName(String varName) {
        // Core names get no namespace or prefix. QName equality compares namespace and local part,
        // so "x" here never equals the custom name built below for "x".
        return new QName(varName);
    }

    /**
     * Get a custom context variable name, using the custom namespace and prefix.
     * 
     * @param varName
     *        The custom context variable name
     * 
     * @return The context variable name.
     */
    public static QName getCustomContextVariableName(String varName) {
        // The prefix takes no part in QName equality. Two names with this namespace and the same
        // local part are equal whatever prefix they carry.
        return new QName(CUSTOM_MEDIATOR_NS, varName, CUSTOM_MEDIATOR_PREFIX);
    }

    /**
     * Given a variable name, enforce validity checks and return the variable name to be declared.
     * 
     * @param varName
     *        The custom context variable name
     * 
     * @return A valid context variable name, or <code>null</code> for a null or empty name.
     */
    public static QName createValidCustomContextVariableName(String varName) {
        QName varNameQ = null;
        // A null name is treated like an empty one, and both return null.
        int sz = ((varName == null) ? 0 : varName.length());
        if (sz > 0)
        {
            StringBuilder rawVarName = new StringBuilder(varName);
            /*
             * Replace every character that is not valid at its position in a Java identifier with
             * an underscore.
             */
            for (int idx = 0; idx < sz; ++idx) {
                char ch = rawVarName.charAt(idx);
                // The first position is checked against the identifier-start rule and the rest
                // against the identifier-part rule: "1a-b2" becomes "_a_b2".
                if ((idx == 0) ? !Character.isJavaIdentifierStart(ch) : !Character.isJavaIdentifierPart(ch)) {
                    // Replacing one char with one char keeps the length, so sz and idx stay in
                    // range.
                    rawVarName.replace(idx, idx + 1, "_");
                }
            }

            /* set the output values */
            varNameQ = getCustomContextVariableName(rawVarName.toString());
        }
        return varNameQ;
    }

    /**
     * Call to
     * {@link ContextVariableManager#getVarNameQ(String)}.
     * 
     * @param varName
     *        The context variable name
     * 
     * @return A fully-qualified context variable name.
     */
    public static QName getContextVariableName(String varName) {
        // Unlike the two builders above, the qualification here is decided by the manager.
        return ContextVariableManager.inst().getVarNameQ(varName);
    }
}
