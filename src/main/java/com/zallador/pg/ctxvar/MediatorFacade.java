package com.zallador.pg.ctxvar;

import com.zallador.pg.mediators.ApiConstants;

import javax.xml.namespace.QName;

/**
 * Facade object to allow user to access context variable for the Mediator
 *
 */
public abstract class MediatorFacade implements ApiConstants {

    public static QName getCoreContextVariableName(final String varName) {
        return new QName(varName);
    }

    public static QName getCustomContextVariableName(final String varName) {
        // All custom names share this namespace. The "mx" prefix does not take part in QName
        // equality.
        return new QName("http://mediator.vendor.example/custom", varName, "mx");
    }


    /**
     * Applies the identifier-start rule to the first character and the identifier-part rule to the
     * rest. For example "a1-b" gives "a1_b". The length is kept, and null or empty input returns null.
     */
    public static QName createValidCustomContextVariableName(final String varName) {

        QName varNameQ = null;

        int sz = varName == null ? 0 : varName.length();

        if (sz > 0) {

            StringBuilder rawVarName = new StringBuilder(varName);

            for (int idx = 0; idx < sz; idx++) {

                char ch = rawVarName.charAt(idx);

                if ((idx == 0) ? !Character.isJavaIdentifierStart(ch) : !Character.isJavaIdentifierPart(ch)) {
                    rawVarName.replace(idx, idx + 1, "_");
                }
            }

            varNameQ = getCustomContextVariableName(rawVarName.toString());
        }
        return varNameQ;
    }

    public static QName getContextVariableName(final String varName) {
        return BaseContextVariableManager.inst().getVarNameQ(varName);
    }
}
