/*
 * Extends MediatorRuntimeFacade with static get and set methods that convert values for context
 * variables whose declared type is "idata". The getters read the value through the parent facade
 * and then wrap it as IData with IDataFactoryHelper. The setters unwrap IData back to its runtime
 * form before storing it through ContextVariableManager. Each operation has two overloads, one for
 * an Axis2 MessageContext and one for MessageContextUtils.ContextWrapper, with the same logic.
 */
package com.zallador.pg.ctxvar.flow;

import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.util.MessageContextUtils;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

public class ISMediatorRuntimeFacade extends MediatorRuntimeFacade {

    public static Serializable getContextVariableValue(QName varNameQ, MessageContext msgCtx){
        Serializable serValue = MediatorRuntimeFacade.getContextVariableValue(varNameQ, msgCtx);
        // The comparison is exact and case-sensitive; any other type returns the runtime value
        // unchanged.
        if ("idata".equals(ContextVariableManager.inst().getContextVariableType(msgCtx, varNameQ))) {
            serValue = IDataFactoryHelper.inst().createIDataContextVariableValue(serValue,varNameQ);
        }
        return serValue;
    }

    public static Serializable getContextVariableValue(QName varNameQ, MessageContextUtils.ContextWrapper msgCtx){
        Serializable serValue = MediatorRuntimeFacade.getContextVariableValue(varNameQ, msgCtx);
        if ("idata".equals(ContextVariableManager.inst().getContextVariableType(msgCtx, varNameQ))) {
            serValue = IDataFactoryHelper.inst().createIDataContextVariableValue(serValue,varNameQ);
        }
        return serValue;
    }

    public static void setContextVariableValue(QName varNameQ, Serializable serValue, MessageContext msgCtx){
        if ("idata".equals(ContextVariableManager.inst().getContextVariableType(msgCtx, varNameQ))){
            // Extraction throws ContextVariableException for a non-IData value or bad header
            // entries, and then nothing is stored.
            serValue = IDataFactoryHelper.inst().extractIDataContextVariableValue(varNameQ,serValue);
        }
        ContextVariableManager.inst().setContextVariableValue(varNameQ, serValue, msgCtx);
    }

    public static void setContextVariableValue(QName varNameQ, Serializable serValue, MessageContextUtils.ContextWrapper msgCtx){
        // Same conversion as the MessageContext overload; the type lookup and the store both go
        // through the wrapper.
        if ("idata".equals(ContextVariableManager.inst().getContextVariableType(msgCtx, varNameQ))){
            serValue = IDataFactoryHelper.inst().extractIDataContextVariableValue(varNameQ,serValue);
        }
        ContextVariableManager.inst().setContextVariableValue(varNameQ, serValue, msgCtx);
    }
}
