/*
 * Maps an ExceptionType to a concrete LocalizedException through two families of overloads. The
 * class-based overloads build PGException subclasses whose bundle and loader come from the
 * throwing class. The bundle-based overloads build PgMen exceptions from an explicit bundle name
 * and class loader. Each short overload delegates to its fuller sibling, and a null type falls
 * back to that family's base exception.
 */
package com.zallador.pg.exceptions;

import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.PgMenPolicyCreationException;
import com.zallador.pg.pgmen.policy.config.PgMenPolicyExpressionException;
import com.webmethods.sc.LocalizedException;

import java.util.Properties;

/**
 * Default implementation of exception provider.
 */
public class PGExceptionProvider implements IExceptionProvider<LocalizedException> {

    
    /**
     * Supplies an empty Properties, so the vs_name and policy_name lookups below return null
     * instead of failing.
     */
    @Override
    public LocalizedException getException(
        ExceptionType type, Class throwingClass, String messageId, Object ... parameters) {
        return this.getException(type, throwingClass, messageId, parameters, new Properties());

    }

    @Override
    public LocalizedException getException(
            ExceptionType type, Class throwingClass, String messageId, Object[] parameters, Properties props) {
        // A null type is handled before the switch because switching on a null enum throws
        // NullPointerException.
        if (null == type) {
           return new PGException(throwingClass, messageId, parameters);
        }
        switch (type) {
        
        case DOWNTIME_EXCEPTION:
            DowntimeException ex = new DowntimeException(throwingClass, messageId, parameters);
            // A missing vs_name leaves the name null; a non-String value fails the cast with
            // ClassCastException.
            ex.setVsName((String) props.get("vs_name"));
            return ex;

        case POLICY_VOILATION_EXCEPTION:
            PolicyViolationException policyVol = 
                new PolicyViolationException(throwingClass, messageId, parameters);
            policyVol.setPolicyName((String) props.get("policy_name"));
            policyVol.setVsName((String) props.get("vs_name"));
            return policyVol;
            
        case REJECTED_REQUEST_EXCEPTION:
            // Unlike the policy-violation case, no vsName or policyName is copied from props.
            return new RejectedRequestException(throwingClass, messageId, parameters);
            
        case CONTEXT_VARIABLE_EXCEPTION:
            return new ContextVariableException(throwingClass, messageId, parameters);
            
        default:
            return new PGException(throwingClass, messageId, parameters);
        }
    }

    @Override
    public LocalizedException getException(
            ExceptionType inType, String inBundleName, String inKey, Object [] inParams, ClassLoader inLoader) {
        // Passes a null cause, so the fuller overload picks the constructors without a Throwable.
        return getException (inType, inBundleName, inKey, inParams, null, inLoader);
    }
    
    @Override
    public LocalizedException getException(
            ExceptionType inType, String inBundleName, String inKey, Object [] inParams, Throwable inThrow, ClassLoader inLoader) {
        
        // The cause decides between the constructors with and without a Throwable, both here and
        // in the switch.
        if (null == inType) {
            if (null != inThrow) {
                return new PgMenException(inBundleName, inKey, inParams, inThrow, inLoader);
            }
            return new PgMenException(inBundleName, inKey, inParams, inLoader);
        }
        switch (inType) {
            case POLICY_CREATION_EXCEPTION:
                if (null != inThrow) {
                    return new PgMenPolicyCreationException(inBundleName, inKey, inParams, inThrow, inLoader);
                }
                return new PgMenPolicyCreationException(inBundleName, inKey, inParams, inLoader);
            case POLICY_EXPRESSION_EXCEPTION:
                if (null != inThrow) {
                    return new PgMenPolicyExpressionException(inBundleName, inKey, inParams, inThrow, inLoader);
                }
                return new PgMenPolicyExpressionException(inBundleName, inKey, inParams, inLoader);
            default:
                // The given bundle name, class loader and cause are dropped here; the bundle comes
                // from PGExceptionProvider's own class instead.
                return new PGException(PGExceptionProvider.class, inKey, inParams);
        }
    }
    
}
