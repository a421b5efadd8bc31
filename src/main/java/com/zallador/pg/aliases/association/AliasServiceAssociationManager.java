package com.zallador.pg.aliases.association;

import com.zallador.pg.aliases.association.store.IAliasServiceAssociationStore;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides storing and look-up facility for associations among PG Aliases and services.
 *    
 */

public class AliasServiceAssociationManager
{
	public final static String DEFAULT_NAME = "aliasServiceAssociationManager";
	/**
	 * The instance is created eagerly. volatile makes a reset by shutdown() or setInstance()
	 * visible to other threads.
	 */
	private static volatile AliasServiceAssociationManager _instance = new AliasServiceAssociationManager();
	
	protected Map<String, AssociatedServiceNames> aliasServicesMap;
	private IAliasServiceAssociationStore store;
	private static final PGLoggingResources LOG_RES =
    		new PGLoggingResources(AliasServiceAssociationManager.class, PGLoggingResources.LoggingFacility.CORE);
    private static WmJournalLogger logger = LOG_RES.logger();
	
	protected AliasServiceAssociationManager()
	{
		this.aliasServicesMap = new ConcurrentHashMap<String, AssociatedServiceNames>();
	}
	
	/**
	 * After shutdown() has cleared the field, this creates a fresh manager with no store and an
	 * empty map.
	 */
	public static AliasServiceAssociationManager getInstance()
	{
		if( _instance == null)
		{
			_instance = new AliasServiceAssociationManager();
		}
		return _instance;
	}
	
	/**
	 * Returns the field as it is, which is null after shutdown(), and never creates an instance.
	 */
	public static AliasServiceAssociationManager getInstanceForTest()
	{
		return _instance;
	}
	
	private void shutdown()
	{
		_instance = null;
		store = null;
		aliasServicesMap.clear();
	}
	
	/**
	 * Without a store, nothing is loaded. Each entry read goes through addAssociationNames, so
	 * templates are replaced per entry, and a later entry with the same alias name replaces an
	 * earlier one.
	 */
	public synchronized void loadAssociatedNames()
	{		
		if(store != null)
		{
			Collection<AssociatedServiceNames> allNames = store.read();
			for(AssociatedServiceNames nextName : allNames)
			{
				addAssociationNames(nextName);
			}
		}
	}
	
	/**
	 * Does nothing without a store. Otherwise it writes the current in-memory entries.
	 */
	public synchronized void storeRegisteredNames()
	{
		 if(store != null)
		 {
			 store.write(this.aliasServicesMap.values());
		 }
	}
	
	/**
	 * Returns all the registered 'Associated Service names'.
	 * @return unmodifiableCollection of AssociatedServiceNames  
	 */
	public Collection<AssociatedServiceNames> getAllAssociatedNames()
	{
		// A live read-only view: it shows later changes to the map, and modifying it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableCollection(this.aliasServicesMap.values());
	}
	
	/**
	 * Returns the 'Associated Service names' for a given aliasName.
	 * @param inAliasName
	 * @return AssociatedServiceNames
	 */
	public AssociatedServiceNames lookupRegisteredNames(String inAliasName)
	{
		return aliasServicesMap.get(inAliasName);
	}
	
	/**
	 * Registers an association of services with an Alias.
	 * @param inNames AssociatedServiceNames
	 * @return boolean the result of the template replacement for the registered names
	 * @throws PGException
	 */
	public synchronized boolean addAssociationNames(AssociatedServiceNames inNames) throws PGException
	{
		// Null input returns false. A name already present replaces the earlier entry. A null
		// alias name makes put throw NullPointerException, because ConcurrentHashMap rejects null
		// keys. isAdded first records whether the name was new, but only for the log; the return
		// value is the template replacement result.
		boolean isAdded = false;
		if(inNames != null)
		{
			logger.debug("0010.0797", new Object[] { inNames.getAliasName() });			
			Object putResult = this.aliasServicesMap.put(inNames.getAliasName(), inNames);
			isAdded = (putResult == null);
		
			logger.debug("0010.0798", new Object[] { inNames.getAliasName(), isAdded });
			
			isAdded = replaceTemplates(inNames);
		}
		return isAdded;
	}

	/**
	 * Replaces template variables in the alias using the associated services.
	 * 
	 * @param  	inNames		the alias name and its associated services.
	 * @return 	boolean     the result reported by the aliases controller.
	 */	
	public boolean replaceTemplates(AssociatedServiceNames inNames)
	{
		// inNames must not be null.
		String aliasName = inNames.getAliasName();
		Collection<String> allServices = inNames.getAllServices();
		return AliasesBeanHelpher.getAliasesController().replaceTemplatesAndService(aliasName, allServices);
	}
	
	/**
	 * Removes all the associations of the given service with Alias for any Alias type. 
	 * @param svcName String 'service name'
	 */
	public synchronized void removeServiceAssociationFromAllAlias(String svcName)
	{
		// ConcurrentHashMap iterators allow remove while iterating. Any entry left with no
		// services is dropped, including entries that were already empty before the call.
		Set<Map.Entry<String, AssociatedServiceNames>> entries = aliasServicesMap.entrySet();
		for (Iterator<java.util.Map.Entry<String, AssociatedServiceNames>> iter = entries.iterator(); iter.hasNext();)
		{
			Map.Entry<String, AssociatedServiceNames> entry = iter.next();
			AssociatedServiceNames values = entry.getValue();	
		
			Collection<String> allServices = values.getAllServices();
			if(allServices.contains(svcName))
			{
				allServices.remove(svcName);		
			}			
			if(allServices.isEmpty())
			{
				iter.remove();				
			}
		}
	}
	
	/**
	 * Clears the service- alias associations map.
	 */
	public void clean()
	{
		// Affects only memory. The store keeps its content until storeRegisteredNames is called.
		this.aliasServicesMap.clear();
	}
	
	/**
	 * Sets the store used to load and persist the associations.
	 * @param store IAliasServiceAssociationStore store
	 */
	public void setStore(IAliasServiceAssociationStore store)
	{
		this.store = store;
	}
	
	protected static void setInstance(AliasServiceAssociationManager inMgr)
	{
		_instance = inMgr;
	}

	/**
	 * Removes the association of services with the given alias.
	 * @param name The alias name.
	 */
	public void removeAssociatedNames(String name)
	{
		// An unknown name does nothing. A null name throws NullPointerException.
		aliasServicesMap.remove(name);		
	}
	
}
