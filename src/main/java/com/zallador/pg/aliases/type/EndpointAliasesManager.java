/*
 * Keeps an in-memory registry of endpoint aliases, keyed by name, for the alias-type contract.
 * Aliases are loaded from a holder or added one at a time, and are read back through getAlias or
 * through read-only views of the map. When templates are replaced for a named alias, two updaters
 * are built from that alias's name, endpoint value and properties, and both are sent with the
 * service in a single event to the update manager bean from configuration. Deployment handlers are
 * injected through setters and picked by the clustered flag.
 */
package com.zallador.pg.aliases.type;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.AliasesHolder;
import com.zallador.pg.aliases.EndpointAlias;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.integration.deployment.aliases.AliasDeploymentManager;
import com.zallador.pg.integration.deployment.aliases.EndpointAliasesDeploymentManager;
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

public class EndpointAliasesManager implements AliasesTypeManager {
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
      EndpointAliasesManager.class, PGLoggingResources.LoggingFacility.CORE);
  public static final String DEFAULT_NAME = "endpointAliasesManager";

  private static final String ALIAS_TYPE_NAME = "endpointAlias";
  private static EndpointAliasesManager me_;
  /**
   * Both handlers stay null until setDeploymentHandler or setClusteredDeploymentHandler runs.
   */
  EndpointAliasesDeploymentManager deploymentHandler=null;
  EndpointAliasesDeploymentManager clusteredDeploymentHandler=null;
    
  
  /**
   * Keyed by alias name; a second alias with the same name replaces the first.
   */
  private HashMap<String, EndpointAlias> allEndpointAliases = new HashMap<String, EndpointAlias>();
  private static final JAXBContextHelper JAXB_HELPER = new JAXBContextHelper(EndpointAlias.class);

  protected EndpointAliasesManager() {
  }

  public static synchronized EndpointAliasesManager getInstance() {
    if (me_ == null) {
      me_ = new EndpointAliasesManager();
    }
    return me_;
  }

  @Override
  public synchronized void loadAllAliases(AliasesHolder readAllAlias) {
    int startCount = 0;
    Collection<EndpointAlias> aliasesFromFile = readAllAlias.getEndpointAlias();
    // A holder with no endpoint collection is skipped, and a count of zero is logged.
    if (aliasesFromFile != null) {
      for (EndpointAlias aSimpleAlias : aliasesFromFile) {
        addAlias(aSimpleAlias);
        startCount++;
      }
    }
    LOG_RES.logger().debug("0010.0813", new Object[] { Integer.valueOf(startCount) });
  }
  
  @Override
  public synchronized void storeAllAliases(AliasesHolder holder) {
    holder.setEndpointAliases(getAllEndpointAlias());
  }
  
  @Override
  public synchronized AbstractAlias getAlias(String name) {
    return allEndpointAliases.get(name);
  }
  
  
  @Override
  public synchronized void addAlias(final AbstractAlias alias) {
    // Null aliases are ignored; an alias of another type fails the cast with ClassCastException.
    final EndpointAlias myRecognizedAliases = (EndpointAlias) alias;
    if (myRecognizedAliases != null) {
      allEndpointAliases.put(myRecognizedAliases.getName(), myRecognizedAliases);
    }

  }

  @Override
  public synchronized void removeAlias(String name) {
    allEndpointAliases.remove(name);
  }
  
  
  @Override
  public void replaceTemplates(final DefaultService service, final String name) {
    // The update manager bean is fetched on every call, even when the name turns out to be
    // unknown.
    final PGUpdateManager updateMgr = (PGUpdateManager) ConfigUtil.getInstance().getBean("pgUpdateManager");
    final EndpointAlias alias = (EndpointAlias) this.getAlias(name);
    // An unknown name leaves the update manager untouched.
    if (alias != null) {
      // Both updaters are built from the same alias, and the rule-based one is added to the event
      // first.
      final RuleBasedRoutingEndpointPropertiesUpdater updaterBean = getRuleBasedRoutingEndpointUpdaterBean(alias);
      final RoutingEndpointPropertiesUpdater routingUpdater = getRoutingEndpointPropertiesUpdaterBean(alias);
      final UpdateEvent evt = new UpdateEvent();
      evt.addUpdaters(updaterBean);
      evt.addUpdaters(routingUpdater);
      // The service is attached after the updaters, so one update call carries both updaters for
      // that service.
      evt.addService(service);
      updateMgr.update(evt);
    }
  }

  @Override
  public AliasDeploymentManager getDeploymentHandler(boolean isClustered) {
    if (isClustered) {
      return clusteredDeploymentHandler;
    } else {
      return deploymentHandler;
    }
  }

  @Override
  public boolean checkType(Object o) {
    return o instanceof EndpointAlias;
  }
  
  @Override
  public void addToHolder(AbstractAlias alias, AliasesHolder holder) {
    EndpointAlias ep= (EndpointAlias) alias;
   // Appends to the holder's list only; this manager's map is not changed.
   holder.getEndpointAlias().add(ep); 
  }
  
  @Override
  public Collection<EndpointAlias> getAllAliasesForType() {
    // Starts as an empty list and is replaced by the live values view while the map exists; after
    // shutdown the empty list is what gets returned.
    Collection<EndpointAlias> allAliases = new ArrayList<EndpointAlias>();
    if (allEndpointAliases != null) {
      allAliases = allEndpointAliases.values();
    }
    return Collections.unmodifiableCollection(allAliases);
  }

  @Override
  public AliasTypes getAliasType() {
    return AliasTypes.ENDPOINT_ALIAS;
  }


  /**
   * Empties the map, then sets it to null, which is the case getAllAliasesForType checks for.
   */
  protected void shutdown(){
    allEndpointAliases.clear();
    allEndpointAliases = null;
  }

  /**
   * Read-only view backed by the map, so entries added or removed later show through it;
   * storeAllAliases passes this view to the holder.
   */
  public Collection<EndpointAlias> getAllEndpointAlias() {
    return Collections.unmodifiableCollection(allEndpointAliases.values());
  }
  
  public void setDeploymentHandler(EndpointAliasesDeploymentManager mgr) {
    deploymentHandler = mgr;
  }

  public void setClusteredDeploymentHandler(EndpointAliasesDeploymentManager mgr) {
    clusteredDeploymentHandler = mgr;
  }

  /**
   * Removes every alias but keeps the map for further use.
   */
  public void clean() {
    allEndpointAliases.clear();
  }


  /**
   * Copies the alias name and endpoint value, sets the endpoint-properties change flag to true,
   * and passes the whole alias as the properties source.
   */
  private RuleBasedRoutingEndpointPropertiesUpdater getRuleBasedRoutingEndpointUpdaterBean(EndpointAlias alias) {
    final RuleBasedRoutingEndpointPropertiesUpdater updater = new RuleBasedRoutingEndpointPropertiesUpdater();
    updater.setName(alias.getName());
    updater.setValue(alias.getEndPointValue());
    updater.setShldChangeEndpointProperties(true);
    updater.setProperties(alias);
    return updater;
  }

  /**
   * Same settings as the rule-based updater; only the updater class differs.
   */
  private RoutingEndpointPropertiesUpdater getRoutingEndpointPropertiesUpdaterBean(EndpointAlias alias) {
    final RoutingEndpointPropertiesUpdater updater = new RoutingEndpointPropertiesUpdater();
    updater.setName(alias.getName());
    updater.setValue(alias.getEndPointValue());
    updater.setShldChangeEndpointProperties(true);
    updater.setProperties(alias);
    return updater;
  }

  @Override
  public void preReplaceTemplates(String aliasName) {
  }
  
  @Override
  public Class getAliasClass() {
    return EndpointAlias.class;
  }
  
  @Override
  public boolean checkType(Document doc) {
    // Only the first child's node name is compared, so any node placed ahead of the root element
    // makes this return false.
    String localName = doc.getFirstChild().getNodeName();
    if ("endpointAlias".equals(localName)) {
      return true;
    }
    return false;
  }
  
  @Override
  public JAXBContextHelper getJAXBContextHelper() {
    return JAXB_HELPER;
  }
  

}
