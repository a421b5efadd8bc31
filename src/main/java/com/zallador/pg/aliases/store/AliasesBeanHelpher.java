/*
 * Static accessors that look up the alias controller, the service-association manager and each
 * typed alias manager in the ConfigUtil bean registry by fixed bean names, then cast the result.
 * Nothing is cached here, so every call repeats the lookup through ConfigUtil.getInstance(). If a
 * bean registered under one of these names has a different type, the cast throws
 * ClassCastException.
 */
package com.zallador.pg.aliases.store;

import com.zallador.pg.aliases.association.AliasServiceAssociationManager;
import com.zallador.pg.aliases.type.AliasesController;
import com.zallador.pg.aliases.type.ESBServiceAliasManager;
import com.zallador.pg.aliases.type.EndpointAliasesManager;
import com.zallador.pg.aliases.type.SecureAliasesManager;
import com.zallador.pg.aliases.type.SimpleAliasesManager;
import com.zallador.pg.aliases.type.XSLTAliasManager;
import com.zallador.pg.util.ConfigUtil;

public class AliasesBeanHelpher {

    /**
     * Holds no state; every accessor is static, so an instance is never needed.
     */
    public AliasesBeanHelpher() {
        super();
    }
    
    /**
     * The JAXB alias store uses this lookup to reach the controller while it parses the alias
     * file.
     */
    public static AliasesController getAliasesController() {
        return (AliasesController) ConfigUtil.getInstance().getBean("aliasesController");
    }
    
    public static AliasServiceAssociationManager getAliasServiceAssociationManager() {
        return (AliasServiceAssociationManager) ConfigUtil.getInstance().getBean("aliasServiceAssociationManager");
    }
    
    public static SimpleAliasesManager getSimpleAliasesManager() {
        return (SimpleAliasesManager) ConfigUtil.getInstance().getBean("simpleAliasesManager");
    }
    
    public static EndpointAliasesManager getEndpointAliasesManager() {
        return (EndpointAliasesManager) ConfigUtil.getInstance().getBean("endpointAliasesManager");
    }
      
    public static SecureAliasesManager getSecureAliasesManager() {
        return (SecureAliasesManager) ConfigUtil.getInstance().getBean("secureAliasesManager");
    }
    
    /**
     * The bean name here is "esbServiceAliasManager", not the method's spelling, so the lookup key
     * must match the configured bean, not the method name.
     */
    public static ESBServiceAliasManager getESBServiceAliasesManager() {
        return (ESBServiceAliasManager) ConfigUtil.getInstance().getBean("esbServiceAliasManager");
    }
    
    public static XSLTAliasManager getXSLTAliasManager() {
        return (XSLTAliasManager) ConfigUtil.getInstance().getBean("xsltAliasManager");
    }
}
