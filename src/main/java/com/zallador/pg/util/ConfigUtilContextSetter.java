/*
 * Installs a GenericApplicationContext into the ConfigUtil singleton and ignores other context
 * types. externalCtx stays unchanged, so a later init closes and replaces the context.
 */
package com.zallador.pg.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class ConfigUtilContextSetter 
{
    public static void setContext(ApplicationContext ctx)
    {
        if(ctx instanceof GenericApplicationContext)
        {
            ConfigUtil util = ConfigUtil.getInstance();
            util.ctx = (GenericApplicationContext)ctx; 
        }
    }
}
