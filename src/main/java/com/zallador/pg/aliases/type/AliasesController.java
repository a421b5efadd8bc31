/*
 * Routes every alias operation to the per-type manager that owns the alias and keeps a cache
 * mapping alias names to their types. Managers come from the injected AliasesManagerProvider,
 * whose map is keyed by AliasTypes.toString(). The first manager whose checkType accepts an object
 * owns it, in the map's iteration order. Registering aliases and successful updates fill the
 * cache, removeAlias and clean empty it, and name-based lookups only find names present there. The
 * provider must be set before most calls, because they dereference it directly. The store may stay
 * null, in which case loading and writing are skipped.
 */
package com.zallador.pg.aliases.type;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.AliasesHolder;
import com.zallador.pg.aliases.securealias.AliasMarshallListener;
import com.zallador.pg.aliases.securealias.AliasUnMarshallListener;
import com.zallador.pg.aliases.store.IAliasesStore;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.integration.deployment.aliases.AliasDeploymentManager;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * This is the central class for grouping activities for Alias* classes, and is the entry point for any Alias * related tasks.
 * 
 * It delegates to the per-type {@link AliasesTypeManager} instances supplied by the
 * {@link AliasesManagerProvider} and persists aliases through an {@link IAliasesStore}.
 */
public class AliasesController {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasesController.class, PGLoggingResources.LoggingFacility.CORE);
    public static final String DEFAULT_NAME = "aliasesController";

    /**
     * Created eagerly, so the null check in getInstance is only a fallback.
     */
    private static volatile AliasesController me_ = new AliasesController();

    private AliasesManagerProvider provider;

    private IAliasesStore store = null;

    /**
     * Cache of alias names to types. Lookups by name, template replacement and getAllAliasesNames
     * depend on it, so an alias that bypasses addAlias or addAliasToHolder cannot be found by
     * name.
     */
    private Map<String, AliasTypes> allAliasesAndTypes = new HashMap<String, AliasTypes>();

    private AliasesController() {
    }

    public static AliasesController getInstance() {
        if (me_ == null) {
            me_ = new AliasesController();
        }
        return me_;
    }
    
    /**
     * The returned holder is discarded. With JaxbAliasesStore, each parsed alias is registered as
     * a side effect through addAliasToHolder on the controller bean. This is the only synchronized
     * method in the class.
     */
    public synchronized void loadAllAliasesFromStore() {
        if(store!= null) {
             store.readAllAlias();
        }
    }
    
    /**
     * Each manager appends its own aliases to one fresh holder, and the whole set is then written
     * in a single store call. If the manager map is null, an empty holder is still written.
     */
    public void storeAllAliasesToStore() {
        AliasesHolder holder = new AliasesHolder();
        final Map<String, AliasesTypeManager> aliasManagers = provider.getAliasManagers();
        if(aliasManagers != null) {
            Iterator<AliasesTypeManager> it = aliasManagers.values().iterator();
            AliasesTypeManager t = null;
            while(it.hasNext()) {
                t = it.next();
                t.storeAllAliases(holder);
            }
        }
        if (store != null) {
            store.writeAliases(holder);
        }
    } 
    
    public AliasTypes getAliasType(String name) {
        return allAliasesAndTypes.get(name);
    }
    
    /**
     * Two-step lookup: name to type through the cache, then type to manager through the provider
     * map keyed by the type's toString().
     */
    public AliasesTypeManager getAliasManager(String name) {
        final AliasTypes aliasType = allAliasesAndTypes.get(name);
        if(aliasType != null) {
            return provider.getAliasManagers().get(aliasType.toString());
        }
        return null;
    }
    
    /**
     * A null request returns null. A request without a type returns a failed response. If the
     * type's deployment handler is null, the result is null. The cache records the name only when
     * the handler reports status "OK".
     */
    public AliasUpdateResponse updateAliases(AliasUpdateRequest request, final boolean isClustered) {
        AliasTypes aliasTypes = null;
        AliasUpdateResponse updateAliasResult = null;
        if (request != null) {
            aliasTypes = request.getAliasTypes();
            if (aliasTypes != null) {
                final AliasesTypeManager aliasesTypeManager = provider.getAliasManagers().get(aliasTypes.toString());
                // The clustered flag lets the type manager return a different deployment handler.
                // The type must have a manager registered, because this call is made without a
                // null check.
                AliasDeploymentManager deploymentManager = aliasesTypeManager.getDeploymentHandler(isClustered);
                if (deploymentManager != null) {
                    updateAliasResult = deploymentManager.update(request);
                    // if update is successful add or update the cached collection
                    if ("OK".equals(updateAliasResult.getStatusCode())) {
                        allAliasesAndTypes.put(request.getName(), request.getAliasTypes());
                    }
                }
                
                if (updateAliasResult != null) {
                    LOG_RES.logger().debug("0010.0784", new Object[] { request.getName(), updateAliasResult.inspect() });
                }
                
            } else {
                LOG_RES.logger().error("0010.0345");
                final LocalizedMessage msg = LOG_RES.newMessage("0010.0345");
                updateAliasResult = AliasDeploymentManager.createFailedResponse(request, new IllegalArgumentException(msg.getMessage()));
            }
        }
        return updateAliasResult;
    }

    /**
     * Used while loading from the store. The first accepting manager both adds the alias to the
     * holder and registers it, and the cache entry is overwritten if the name already exists.
     * Returns null when no manager accepts the object.
     */
    public AbstractAlias addAliasToHolder(Object o, AliasesHolder holder) {
        final Map<String, AliasesTypeManager> aliasManagers = provider.getAliasManagers();
        if(aliasManagers != null) {
            Iterator<AliasesTypeManager> it = aliasManagers.values().iterator();
            AliasesTypeManager t = null;
            while(it.hasNext()) {
                t = it.next();
                if(t.checkType(o)) {
                    final AbstractAlias alias = (AbstractAlias)o;
                    t.addToHolder(alias , holder);
                    t.addAlias(alias);
                    allAliasesAndTypes.put(alias.getName(), t.getAliasType());
                    return alias;
                }
            }
        }
        return null;
    }
    
    /**
     * Like addAliasToHolder but without a holder. The cast there is replaced by the parameter
     * type, and the null result again means no manager claimed the alias.
     */
    public AbstractAlias addAlias(AbstractAlias alias) {
        final Map<String, AliasesTypeManager> aliasManagers = provider.getAliasManagers();
        if(aliasManagers != null) {
            Iterator<AliasesTypeManager> it = aliasManagers.values().iterator();
            AliasesTypeManager t = null;
            while(it.hasNext()) {
                t = it.next();
                if(t.checkType(alias)) {
                    t.addAlias(alias);
                    allAliasesAndTypes.put(alias.getName(), t.getAliasType());
                    return alias;
                }
            }
        }
        return null;
    }
        
    /**
     * A null name returns true with no work done, and an uncached name throws PGException.
     * Otherwise preReplaceTemplates runs once, then replaceTemplates runs for each known service.
     * For example, with services a and b where only a exists, a is updated, b is logged, and the
     * method returns false.
     */
    public boolean replaceTemplatesAndService(String aliasName, Collection<String> allServices) throws PGException {
        boolean result = true;
        if (aliasName != null) {
            final AliasTypes aliasTypes = allAliasesAndTypes.get(aliasName);
            if(aliasTypes == null) {
                throw new PGException(AliasesController.class, "0010.0787", new Object[] { aliasName });
            }
            
            final AliasesTypeManager aliasesTypeManager = provider.getAliasManagers().get(aliasTypes.toString());
            aliasesTypeManager.preReplaceTemplates(aliasName);
            for(String service : allServices) {
                final DefaultService pgService = this.getServiceManager().get(service);
                if(pgService == null) {
                    LOG_RES.logger().error("0010.0788", new Object[] {service, aliasName});
                    result = false;
                    continue;
                }
                aliasesTypeManager.replaceTemplates(pgService, aliasName);
                LOG_RES.logger().debug("0010.0889", new Object[] {aliasName, service});
            }
        }
        return result;
    }
     
    public AbstractAlias getAliasByName(String name) {
        final AliasesTypeManager aliasManager = this.getAliasManager(name);
        if(aliasManager != null) {
            return aliasManager.getAlias(name);
        }
        return null;
    }

    /**
     * Concatenates every manager's aliases in map iteration order. The result is a new list that
     * callers may change.
     */
    public Collection<AbstractAlias> getAllAliases() {
        Collection<AbstractAlias> allAliases = new ArrayList<AbstractAlias>();
        final Map<String, AliasesTypeManager> aliasManagers = provider.getAliasManagers();
        if(aliasManagers != null) {
            Iterator<AliasesTypeManager> it = aliasManagers.values().iterator();
            AliasesTypeManager t = null;
            while(it.hasNext()) {
                t = it.next();
                allAliases.addAll(t.getAllAliasesForType());
            }
        }
        return allAliases;
    }
    
    /**
     * The type must have a registered manager. A null or unmapped type throws
     * NullPointerException.
     */
    public Collection getAllAliasesByType(final AliasTypes type) {
        final AliasesTypeManager aliasesTypeManager = provider.getAliasManagers().get(type.toString());
        return aliasesTypeManager.getAllAliasesForType();
    }
    
    /**
     * Returns the HashMap's live key view, so later cache changes show through it and removals
     * from it delete cache entries.
     */
    public Collection<String> getAllAliasesNames() {
        return allAliasesAndTypes.keySet();
    }

    public void setStore(IAliasesStore store) {
        this.store = store;
    }

    public IAliasesStore getStore() {
        return store;
    }

    public void setProvider(AliasesManagerProvider pool) {
        this.provider = pool;
    }

    public AliasesManagerProvider getProvider() {
        return provider;
    }

    /**
     * Follows the same checks as updateAliases, but the name cache is left unchanged here;
     * removeAlias is what drops the cache entry.
     */
    public AliasRemoveResponse removeAliases(AliasRemoveRequest inRequest, boolean clustered) {
        AliasTypes aliasTypes = null;
        AliasRemoveResponse aliasRemoveResult = null;
        if (inRequest != null) {
            aliasTypes = inRequest.getAliasTypes();
            final String name = inRequest.getName();
            if (aliasTypes != null) {
                final AliasesTypeManager aliasesTypeManager = provider.getAliasManagers().get(aliasTypes.toString());
                AliasDeploymentManager deploymentManager = aliasesTypeManager.getDeploymentHandler(clustered);
                if (deploymentManager != null) {
                    aliasRemoveResult = deploymentManager.remove(inRequest);
                }
                
                if (aliasRemoveResult != null) {
                    LOG_RES.logger().debug("0010.0810", new Object[] {name, aliasRemoveResult.inspect() });
                }
            } else {
                LOG_RES.logger().error("0010.0811");
                final LocalizedMessage msg = LOG_RES.newMessage("0010.0811");
                aliasRemoveResult = AliasDeploymentManager.createFailedResponse(inRequest, new IllegalArgumentException(msg.getMessage()));
            }
        }
        return aliasRemoveResult;
    }
    
    /**
     * Every manager is asked to remove the name, not only the one that owns it. The cache entry is
     * dropped only if the manager map is non-null.
     */
    public void removeAlias(final String name) {
        final Map<String, AliasesTypeManager> aliasManagers = provider.getAliasManagers();
        if(aliasManagers != null) {
            Iterator<AliasesTypeManager> iterator = aliasManagers.values().iterator();
            AliasesTypeManager mgr = null;
            while(iterator.hasNext()) {
                mgr = iterator.next();
                mgr.removeAlias(name);
                allAliasesAndTypes.remove(name);
            }
        }
    }
    
    /**
     * Marshals the alias into a new namespace-aware DOM document, with a marshal listener that
     * receives the same document. A null alias, or one no manager accepts, yields an empty
     * document.
     */
    public Document aliasToDoc(final AbstractAlias inAlias) {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document returnDoc = null;
        try {
            final DocumentBuilder db = dbf.newDocumentBuilder();
            returnDoc = db.newDocument();
        } catch (final ParserConfigurationException pce) {
            LOG_RES.logger().error("0203.0044", pce.getMessage(), pce);
        }
        JAXBContextHelper ctxHelper = null;
        if (inAlias != null) {
            ctxHelper = this.getJaxbContextForAlias(inAlias);
        
            if (ctxHelper != null) {
                final Marshaller m = ctxHelper.getMarshaller();
                final Marshaller.Listener passwordListener = new AliasMarshallListener(returnDoc);
                if (m != null) {
                    m.setListener(passwordListener);
                    try {
                        m.marshal(inAlias, returnDoc);
                    } catch (final JAXBException e) {
                        LOG_RES.logger().error("0203.0045", e.getMessage(), e);
                    }
                }
            }
        }
        return returnDoc;
    }

    /**
     * The owning manager is chosen by inspecting the document itself. The result is null when no
     * manager matches or unmarshalling fails.
     */
    public AbstractAlias docToAlias(final Document inDoc) {
        AbstractAlias returnAlias = null;
        JAXBContextHelper ctxHelper = getJaxbContextForAlias(inDoc);
        
        final Unmarshaller u = ctxHelper != null ? ctxHelper.getUnmarshaller() : null;
        final Unmarshaller.Listener listener = new AliasUnMarshallListener(inDoc);
        if (u != null) {
            u.setListener(listener);
            try {
                returnAlias = (AbstractAlias)u.unmarshal(inDoc);
            } catch (Exception e) {
                LOG_RES.logger().error("0203.0046", e.getMessage(), e);
            }
        }
        return returnAlias;
    }
    
    /**
     * Clears the cached mapping of alias names to alias types.
     */
    public void clean() {
        allAliasesAndTypes.clear();
    }
    
    /**
     * Returns the JAXB helper of the first manager that accepts the alias, or null when none does.
     */
    private JAXBContextHelper getJaxbContextForAlias(final AbstractAlias alias) {
        JAXBContextHelper ctxHelper = null;
        final Map<String, AliasesTypeManager> aliasManagers = provider.getAliasManagers();
        AliasesTypeManager mgr = null;
        if(aliasManagers != null) {
            Iterator<AliasesTypeManager> iterator = aliasManagers.values().iterator();
            while(iterator.hasNext()) {
                mgr = iterator.next();
                if(mgr.checkType(alias)) {
                    ctxHelper = mgr.getJAXBContextHelper();
                    break;
                }
            }
        }
        return ctxHelper;
    }

    private JAXBContextHelper getJaxbContextForAlias(final Document alias) {
        JAXBContextHelper ctxHelper = null;
        final Map<String, AliasesTypeManager> aliasManagers = provider.getAliasManagers();
        AliasesTypeManager mgr = null;
        if(aliasManagers != null) {
            Iterator<AliasesTypeManager> iterator = aliasManagers.values().iterator();
            while(iterator.hasNext()) {
                mgr = iterator.next();
                if(mgr.checkType(alias)) {
                    ctxHelper = mgr.getJAXBContextHelper();
                    break;
                }
            }
        }
        return ctxHelper;
    }

    public ServiceManager<DefaultService> getServiceManager() {
        // Unchecked cast of the bean registered as "serviceManager", looked up again on each call.
        return (ServiceManager<DefaultService>) ConfigUtil.getInstance().getBean("serviceManager");
    }
}
