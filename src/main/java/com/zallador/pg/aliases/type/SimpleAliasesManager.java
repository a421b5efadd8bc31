/*
 * Keeps simple aliases in an in-memory map keyed by name, loads them from an AliasesHolder and
 * stores them back into one, and turns an alias into routing-endpoint updates for a service.
 * loadAllAliases passes each holder entry through addAlias, so a later alias with the same name
 * replaces an earlier one. replaceTemplates looks an alias up by name and sends two
 * endpoint-property updaters built from its name and value, together with the service, to the
 * update manager as one event. Map access is synchronized on the shared instance from getInstance.
 */
package com.zallador.pg.aliases.type;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.Alias;
import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.AliasesHolder;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.integration.deployment.aliases.AliasDeploymentManager;
import com.zallador.pg.integration.deployment.aliases.SimpleAliasDeploymentManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.zallador.pg.update.PGUpdateManager;
import com.zallador.pg.update.UpdateEvent;
import com.zallador.pg.update.endpoints.RoutingEndpointPropertiesUpdater;
import com.zallador.pg.update.endpoints.RuleBasedRoutingEndpointPropertiesUpdater;
import com.zallador.pg.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.w3c.dom.Document;

public class SimpleAliasesManager implements AliasesTypeManager {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(SimpleAliasesManager.class, PGLoggingResources.LoggingFacility.CORE);
	
    /**
     * The default name for the SimpleAliasesManager.
     */
    public static final String DEFAULT_NAME = "simpleAliasesManager";
    
    private static final String ALIAS_TYPE_NAME = "alias";
    /**
     * Created lazily by getInstance; the constructor is protected, so subclasses and same-package
     * code can still create further instances.
     */
    private static SimpleAliasesManager me_;

    /**
     * Both handlers stay null until their setters are called, so getDeploymentHandler can return
     * null.
     */
    SimpleAliasDeploymentManager deploymentHandler = null;
    SimpleAliasDeploymentManager clusteredDeploymentHandler  = null;
    
    
    /**
     * Maps alias name to alias; set to null by shutdown.
     */
    private HashMap<String, Alias> allSimpleAliases;
    
    private static final JAXBContextHelper JAXB_HELPER = new JAXBContextHelper(Alias.class);
  
    protected SimpleAliasesManager(){
    	allSimpleAliases = new HashMap<String, Alias>();
    }
    
    public static synchronized SimpleAliasesManager getInstance() {
        if(me_ == null) {
            me_ = new SimpleAliasesManager();
        }
        return me_;
    }
   

    /**
     * Load the allSimpleAlias data structure with the list of Aliaes from readAllAlias
     * containing Aliases. 
     * 
     * @param readAllAlias AliasesHolder  containing Aliases objects in memory
     */
    @Override
    synchronized public void loadAllAliases(AliasesHolder readAllAlias) {
        // Counts every entry read, including null entries and repeated names, so the logged number
        // can be larger than the map size.
        int startCount = 0;
        Collection<Alias> aliasesFromFile = readAllAlias.getAlias();
        // A null collection loads nothing, and the log line still reports zero.
        if (aliasesFromFile != null) {
        	for (Alias aSimpleAlias: aliasesFromFile) {
	            addAlias (aSimpleAlias);
	            startCount++;
	        }
        }
        LOG_RES.logger().debug("0010.0785", new Object[] {startCount});	
    }

    
    @Override
    public synchronized void storeAllAliases(AliasesHolder holder){
    	// The holder receives an unmodifiable view backed by the live map, so later adds and
    	// removes show through it.
    	holder.setSimpleAliases(getAllSimpleAlias());
    }
    
    @Override
    public synchronized AbstractAlias getAlias (String name) {
    	return allSimpleAliases.get(name);
    }
    
    @Override
    synchronized public void addAlias(AbstractAlias alias){
    	// Any other AbstractAlias subtype fails this cast with ClassCastException; a null passes
    	// the cast and is ignored, and an existing name is overwritten.
    	Alias myRecognizedAliases = (Alias)alias;
    	if(myRecognizedAliases != null){
    		allSimpleAliases.put(myRecognizedAliases.getName(), myRecognizedAliases);
    	}
    }    

    @Override
    synchronized public void removeAlias (String name)  {
       allSimpleAliases.remove(name);
    }
    
    @Override
    public void replaceTemplates(DefaultService service, String name) {
    	// The bean is fetched before the lookup; an unknown name sends no event at all.
    	PGUpdateManager updateMgr = (PGUpdateManager)ConfigUtil.getInstance().getBean("pgUpdateManager");
  		Alias alias = (Alias)getAlias(name);    	
    	if(alias!=null){
    		// Both updaters get the same name and value and have their change-endpoint-properties
    		// flag set to false by the helpers below.
    		RuleBasedRoutingEndpointPropertiesUpdater updaterBean = getRuleBasedRoutingEndpointUpdaterBean(alias);
    		RoutingEndpointPropertiesUpdater routingUpdater = getRoutingEndpointPropertiesUpdaterBean(alias);
    		UpdateEvent evt = new UpdateEvent();
    		evt.addUpdaters(updaterBean);
    		evt.addUpdaters(routingUpdater);
    		evt.addService(service);
    		updateMgr.update(evt);
    	}
    }
    
    @Override
	public AliasDeploymentManager getDeploymentHandler(boolean isClustered){
    	if(isClustered){
    		return clusteredDeploymentHandler;
    	} else {
    		return deploymentHandler;
    	}
	}
    
    @Override
	public boolean checkType (Object o) {
    	return o instanceof Alias; 
    }
    
    @Override
    public boolean checkType(Document doc){
    	// Only the document's first child node is checked, so a leading comment or processing
    	// instruction before the root element gives false.
    	String localName = doc.getFirstChild().getNodeName();
    	if(ALIAS_TYPE_NAME.equals(localName)){
    		return true; 
    	} else {
    		return false;
    	}
    }
    
    @Override
    public void addToHolder(AbstractAlias alias, AliasesHolder holder) {
    	Alias simple = (Alias) alias;
    	holder.getAlias().add(simple);
    }
    
    @Override
    public Collection<Alias> getAllAliasesForType() {
    	Collection<Alias> allAliases = new ArrayList<Alias>();
    	// After shutdown the map is null, and an empty read-only list is returned in its place.
    	if(allSimpleAliases!=null){
    		allAliases = allSimpleAliases.values();
    	}
    	return Collections.unmodifiableCollection(allAliases);
    }
    
    @Override
    public AliasTypes getAliasType(){
    	return AliasTypes.SIMPLE_ALIAS;
    }
    
    public void preReplaceTemplates(String aliasName){
    }
    
    
    /**
     * Unlike clean, this also drops the map reference, not just its contents.
     */
    protected void shutdown() {
    	allSimpleAliases.clear();
    	allSimpleAliases = null;
    	
    }
    
    /**
     * Return an unmodifiable Collection of all Aliases
     */
    public Collection<Alias> getAllSimpleAlias() {
        return Collections.unmodifiableCollection(allSimpleAliases.values());
    } 
    
 
    /**
     * Sets the deployment handler used for non-clustered deployments.
     */
    public void setDeploymentHandler(SimpleAliasDeploymentManager mgr){
    	this.deploymentHandler = mgr;
    }

    /**
     * Sets the deployment handler used for clustered deployments.
     */
    public void setClusteredDeploymentHandler(SimpleAliasDeploymentManager mgr){
    	this.clusteredDeploymentHandler = mgr;
    }

	/**
	 * Empties the map but keeps it, so the manager can be loaded again.
	 */
	public void clean(){
    	allSimpleAliases.clear();
    }
    
    private RuleBasedRoutingEndpointPropertiesUpdater getRuleBasedRoutingEndpointUpdaterBean(Alias alias){
    	RuleBasedRoutingEndpointPropertiesUpdater updater = new RuleBasedRoutingEndpointPropertiesUpdater();
		updater.setName(alias.getName());
		updater.setValue(alias.getValue());
		updater.setShldChangeEndpointProperties(false);
		return updater;
    }
    
    private RoutingEndpointPropertiesUpdater getRoutingEndpointPropertiesUpdaterBean(Alias alias){
    	RoutingEndpointPropertiesUpdater updater = new RoutingEndpointPropertiesUpdater();
		updater.setName(alias.getName());
		updater.setValue(alias.getValue());
		updater.setShldChangeEndpointProperties(false);
		return updater;
    }
    
    
    @Override
    public Class getAliasClass(){
    	return Alias.class;
    }
    
    @Override
    public JAXBContextHelper getJAXBContextHelper(){
    	return JAXB_HELPER;
    }
    
}
