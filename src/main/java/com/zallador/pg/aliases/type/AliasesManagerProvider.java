/*
 * Holds the injected map of alias type managers that AliasesController consults by
 * AliasTypes.toString() key; the setter stores the given map and the getter returns that same
 * reference.
 */
package com.zallador.pg.aliases.type;

import java.util.Map;

/**
 * An {@link AliasesManagerProvider} holds a Map with all AliasesTypeManager-s.
 *
 */
public class AliasesManagerProvider {
    
    public static String DEFAULT_NAME="aliasesManagerProvider";
    
    private Map<String,AliasesTypeManager> aliasManagers;
    
    public void setAliasManagers(final Map<String,AliasesTypeManager> mgr){
        this.aliasManagers = mgr;
    }
    
    public Map<String,AliasesTypeManager> getAliasManagers(){
        return this.aliasManagers;
    }
}
