/*
 * Keeps an in-memory registry of ESB service aliases, keyed by alias name, for the alias-type
 * contract. Aliases come in from a holder through loadAllAliases or one at a time through
 * addAlias, and leave through removeAlias, clean or shutdown. storeAllAliases and
 * getAllAliasesForType hand out read-only views of that same map. replaceTemplates looks an alias
 * up and sends an ESBServiceUpdater, together with the target service, to the update manager bean
 * taken from configuration.
 */
package com.zallador.pg.aliases.type;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.AliasesHolder;
import com.zallador.pg.aliases.esbalias.ESBServiceAlias;
import com.zallador.pg.config.DefaultService;
import com.zallador.pg.integration.deployment.aliases.AliasDeploymentManager;
import com.zallador.pg.integration.deployment.aliases.ESBServiceAliasDeploymentManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.zallador.pg.update.ESBServiceUpdater;
import com.zallador.pg.update.PGUpdateManager;
import com.zallador.pg.update.UpdateEvent;
import com.zallador.pg.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

public class ESBServiceAliasManager implements AliasesTypeManager {
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
      ESBServiceAliasManager.class, PGLoggingResources.LoggingFacility.CORE);
  public static final String DEFAULT_NAME = "esbServiceAliasManager";

  private static final String ALIAS_TYPE_NAME = "esbServiceAlias";
  private static volatile ESBServiceAliasManager me_;

  /**
   * Both handlers stay null until their setters run, so getDeploymentHandler can return null for
   * either flag.
   */
  ESBServiceAliasDeploymentManager deploymentHandler = null;
  ESBServiceAliasDeploymentManager clusteredDeploymentHandler = null;

  /**
   * Keyed by alias name, so adding an alias whose name is already present replaces the earlier
   * entry.
   */
  private HashMap<String, ESBServiceAlias> allESBServiceAliases = new HashMap<String, ESBServiceAlias>();
  /**
   * A single JAXB helper bound to ESBServiceAlias, shared by all instances and returned by
   * getJAXBContextHelper.
   */
  private static final JAXBContextHelper JAXB_HELPER = new JAXBContextHelper(ESBServiceAlias.class);

  protected ESBServiceAliasManager() {
  }

  /**
   * Creates the shared instance on the first call; the class-level lock stops two threads from
   * each creating one.
   */
  public static synchronized ESBServiceAliasManager getInstance() {
    if (me_ == null) {
      me_ = new ESBServiceAliasManager();
    }
    return me_;
  }

  @Override
  public synchronized void loadAllAliases(final AliasesHolder readAllAlias) {
    // Counts each entry handed to addAlias, and the total is logged at debug level once the loop
    // ends.
    int startCount = 0;
    final Collection<ESBServiceAlias> aliasesFromFile = readAllAlias.getESBServiceAlias();
    for (final Iterator iterator = aliasesFromFile.iterator(); iterator.hasNext();) {
      final ESBServiceAlias aSimpleAlias = (ESBServiceAlias) iterator.next();
      addAlias(aSimpleAlias);
      startCount++;
    }
    LOG_RES.logger().debug("0010.0785", new Object[] { "ESBServiceAliasManager", Integer.valueOf(startCount) });
  }

  @Override
  public synchronized void addAlias(AbstractAlias alias) {
    // A null alias passes the cast and is skipped; a non-null alias of another type makes the cast
    // throw ClassCastException.
    final ESBServiceAlias myRecognizedAliases = (ESBServiceAlias) alias;
    if (myRecognizedAliases != null) {
      allESBServiceAliases.put(myRecognizedAliases.getName(), myRecognizedAliases);
    }
  }

  @Override
  public synchronized void storeAllAliases(AliasesHolder holder) {
    // The holder gets a read-only view backed by the live map, so later adds and removes show
    // through it.
    holder.setESBServiceAliases(this.getAllESBServiceAlias());
  }

  @Override
  public synchronized AbstractAlias getAlias(String name) {
    return allESBServiceAliases.get(name);
  }

  @Override
  public synchronized void removeAlias(String name) {
    allESBServiceAliases.remove(name);
  }


  @Override
  public void replaceTemplates(DefaultService service, String name) {
    final PGUpdateManager updateMgr = (PGUpdateManager) ConfigUtil.getInstance().getBean("pgUpdateManager");
    final ESBServiceAlias alias = (ESBServiceAlias) this.getAlias(name);
    // An unknown name does nothing: no event is built and the update manager is not called.
    if (alias != null) {
      final ESBServiceUpdater updaterBean = getESBServiceUpdaterBean(alias);
      final UpdateEvent evt = new UpdateEvent();
      evt.addUpdaters(updaterBean);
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
    return o instanceof ESBServiceAlias;
  }
  
  @Override
  public boolean checkType(Document doc) {
    // Only the first child's node name is compared, so a comment or processing instruction placed
    // before the root element makes this return false.
    String localName = doc.getFirstChild().getNodeName();
    if ("esbServiceAlias".equals(localName)) {
      return true;
    }
    return false;
  }


  @Override
  public void addToHolder(AbstractAlias alias, AliasesHolder holder) {
    ESBServiceAlias esb= (ESBServiceAlias) alias;
    // Appends to the holder's own list; the alias is not put into this manager's map.
    holder.getESBServiceAlias().add(esb);
    
  }
  
  @Override

  public Collection<ESBServiceAlias> getAllAliasesForType() {
    Collection<ESBServiceAlias> allAliases;
    // The map is null only after shutdown; an empty list is wrapped instead, so callers still get
    // a collection.
    if (allESBServiceAliases != null) {
      allAliases = allESBServiceAliases.values();
    } else {
      allAliases = new ArrayList<ESBServiceAlias>();
    }
    return Collections.unmodifiableCollection(allAliases);
  }
  
  @Override
  public AliasTypes getAliasType() {
    return AliasTypes.ESBSERVICE_ALIAS;

  }

  @Override
  public Class getAliasClass() {
    return ESBServiceAlias.class;
  }

  @Override
  public JAXBContextHelper getJAXBContextHelper() {
    return JAXB_HELPER;
  }


  @Override
  public void preReplaceTemplates(String aliasName) {
  }


  public void setDeploymentHandler(ESBServiceAliasDeploymentManager mgr) {
    deploymentHandler = mgr;
  }

  public void setClusteredDeploymentHandler(ESBServiceAliasDeploymentManager mgr) {
    clusteredDeploymentHandler = mgr;
  }

   /**
    * Empties the map and then drops it, which leaves the null case that getAllAliasesForType
    * checks for.
    */
   protected void shutdown(){
   allESBServiceAliases.clear();
   allESBServiceAliases = null;
   }

  private Collection<ESBServiceAlias> getAllESBServiceAlias() {
    return Collections.unmodifiableCollection(allESBServiceAliases.values());
  }

  /**
   * Builds a fresh updater carrying only the alias name and its service name for replaceTemplates
   * to put in an event.
   */
  private ESBServiceUpdater getESBServiceUpdaterBean(final ESBServiceAlias alias) {
    final ESBServiceUpdater updater = new ESBServiceUpdater();
    updater.setAliasName(alias.getName());
    updater.setServiceName(alias.getServiceName());
    
    return updater;
  }

  /**
   * Removes every alias but keeps the map, unlike shutdown.
   */
  public void clean() {
    allESBServiceAliases.clear();
  }
}
