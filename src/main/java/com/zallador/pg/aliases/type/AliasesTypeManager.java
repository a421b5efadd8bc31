/*
 * Per-type contract driven by AliasesController. checkType decides whether a manager owns an
 * object or a DOM document. The other methods keep that type's aliases, copy them into an
 * AliasesHolder for saving, replace templates on services, and supply deployment and JAXB helpers.
 */
package com.zallador.pg.aliases.type;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.AliasesHolder;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.integration.deployment.aliases.AliasDeploymentManager;
import com.zallador.pg.pgmen.util.JAXBContextHelper;

import java.util.Collection;

import org.w3c.dom.Document;

/**
 * This is the interface implemented by any AliasesType Manager
 *
 * 
 */
public interface AliasesTypeManager {
    /**
     * The controller picks the first manager in map order that returns true, so if two managers
     * accept the same object, the one iterated first wins.
     */
    public boolean checkType(Object o);

    public boolean checkType(Document doc);
    
    public void addToHolder(AbstractAlias alias, AliasesHolder holder);
    
    public void loadAllAliases(AliasesHolder holder);
    
    public void storeAllAliases(AliasesHolder holder);
    
    public AbstractAlias getAlias(String name);
    
    public void addAlias(AbstractAlias alias);

    /**
     * Called once per alias name, before replaceTemplates runs for each of that alias's services.
     */
    public void preReplaceTemplates(String aliasName);
    
    public void replaceTemplates(DefaultService pgService, String aliasName);
    
    /**
     * A null return makes the controller's update or remove return a null response.
     */
    public AliasDeploymentManager getDeploymentHandler(boolean clustered); 
    
    public Collection getAllAliasesForType();
    
    public AliasTypes getAliasType();
    
    /**
     * The controller calls this on every manager for a name, so it also receives names belonging
     * to other types.
     */
    public void removeAlias(final String name);
    
    public Class getAliasClass();
    
    public JAXBContextHelper getJAXBContextHelper();
}
