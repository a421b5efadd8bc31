package com.zallador.pg.mediators.custom.extension;

import com.zallador.pg.mediators.custom.extension.callout.model.ICustomExtensionRuntimeConfig;

import org.apache.synapse.MessageContext;

/**
 * <p><b>Title:</b><br></br> - ICustomExtensionRuntime</p>
 * <p><b>Description:</b><br></br> Interface for the custom extension runtime. Runtime implementations will provide the
 * actual logic for the custom extension.
 * It uses the ICustomExtensionRuntimeConfig </p>
 */
public interface ICustomExtensionRuntime <T extends ICustomExtensionRuntimeConfig>{

    /**
     * <p>Method is invoked by the custom extension for the runtime to provide an implementation to the feature</p>
     *
     * @param messageContext
     */
    void execute(T cfg, MessageContext messageContext);

}
