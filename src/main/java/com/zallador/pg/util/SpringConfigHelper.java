package com.zallador.pg.util;

import org.springframework.context.support.GenericApplicationContext;

/**
 * SpringConfigHelper - helper class for standard config access and instantiation
 */

public class SpringConfigHelper {

    // ----------------------------------------------------------------
    // constructor methods
    // ----------------------------------------------------------------

    private SpringConfigHelper() {
        // Use as static
    }

    // ----------------------------------------------------------------
    // other methods
    // ----------------------------------------------------------------

    /**
     * configCtx - returns a pre-configured spring context
     * 
     * @return the spring context
     */
    public static GenericApplicationContext configCtx() {

        // No context is created here; callers receive the ctx held by the ConfigUtil instance.
        return ConfigUtil.getInstance().ctx;
    }

}
