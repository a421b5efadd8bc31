package com.zallador.pg.pgmen.cache;

import com.zallador.pg.centrasitecommunication.CentraSiteCommunication;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;

/**
 * Base for the cache of communication details; subclasses supply storage, this class supplies bulk
 * add and the fixed-key remove. The static helper is shared by every subclass instance.
 */
public abstract class CSCommunicationCache
{
	/**
	 * Logs to the core facility so messages match the other consumer-side caches.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			CSCommunicationCache.class,PGLoggingResources.LoggingFacility.CORE);
	
    /**
     * The factory object that is used to properly marshal the data between
     * document and string format.
     */
	protected static JAXBContextHelper jaxbHelper = new JAXBContextHelper(CentraSiteCommunication.class);
	
	
	/**
	 * Looks up the communication information for the given key value.
	 * 
	 * @param inKey The key value to search with. May be <code>null</code>.
	 * @return The communication information or <code>null</code> if 
	 * the key cannot match a value and/or is <code>null</code>.
	 * @see #add(CentraSiteCommunication)
	 * @see #remove(String)
	 */
	public abstract CentraSiteCommunication lookup(String inKey);
	
	
	/**
	 * Adds the supplied communication object to the cache.
	 * 
	 * @param inCommunication The communication object to add. May be <code>null</code>
	 * in which case, no action is taken. Its {@link CentraSiteCommunication#getKey()}
	 * method must not return a <code>null</code>  value.
	 */
	public abstract void add(CentraSiteCommunication inCommunication);
	
	
	/**
	 * Adds the supplied communication object to the cache using the key value. This
	 * method ignores the internal key value of the communication object.
	 * 
	 * @param inKey The key value to associate to the communication. May be <code>null</code>
	 * in which case no object can be retrieved.
	 * @param inCommunication The communication object to add. May be <code>null</code>
	 * in which case, no action is taken.
	 */
	public abstract void add(String inKey, CentraSiteCommunication inCommunication);
	
    
    /**
     * Convenience method that adds all of the elements in the collection
     * to the cache using {@link #add(CentraSiteCommunication)}.
     *  
     * @param inCSCommunication The list of CentraSite communications to add. Must not
     * be <code>null</code>.
     * @throws IllegalArgumentException If the input collection is <code>null</code>.
     */
    public void addAll(Collection<CentraSiteCommunication>  inCSCommunication)
    {
		// A null collection is rejected outright, unlike a null element, which the add contract
		// treats as a no-op.
		if ( inCSCommunication == null )
		{
			LocalizedMessage msg = LOG_RES.newMessage("0203.0329");
			throw new IllegalArgumentException(msg.getMessage());
		}
		else
		{
			// Elements are added one at a time through add(CentraSiteCommunication), so each is
			// stored under its own getKey() value. An exception part way leaves earlier elements
			// in the cache.
			for ( CentraSiteCommunication nextCSCommunication: inCSCommunication )
			{
				add(nextCSCommunication);
			}
		}
    }
	
	
	/**
	 * Removes the communication for the given key value.
	 * 
	 * @param inKey The key value of the communication to remove. May be <code>null</code>.
	 * @return The communication data that was found for the supplied key or
	 * <code>null</code> if no communication is found for that key value or the key value
	 * is <code>null</code>.
	 */
	public abstract CentraSiteCommunication remove(String inKey);
	
	
    /**
     * Remove the communication object from the cache. There can only be one and its key is predefined
     * so there is no need to specify anything else.
     * @return The existing communication object or <code>null</code> if nothing existed.
     */
    public CentraSiteCommunication remove()
    {
    	// Removes only the entry stored under this literal key; an entry added with a different
    	// key through add(String, CentraSiteCommunication) is untouched.
    	return remove("CentraSiteCommunicationDetails");
    }
	
	
	/**
	 * Looks up and returns the existing cached communication details.
	 * 
	 * @return The communication details that are currently cached and
	 * <code>null</code> if no communication has been cached.
	 */
	public abstract CentraSiteCommunication get();
	
	
	/**
	 * Adds the client's call back interface to the cache so it will get cache event
	 * callbacks. For relevant setup information, see the implementer javadocs.
	 * 
	 * @param inListener The client listener object to add. May be <code>null</code>.
	 * @return The listener object that hooks into the cache.
	 */
	public abstract GenericEntryListener addCacheListener(EntryListenerCallOut inListener);
	
	
	/**
	 * Removes the supplied cache from this cache's listener list.
	 * 
	 * @param inListener The listener to remove. May not be <code>null</code>.
	 */
	public abstract void removeCacheListener(GenericEntryListener inListener);
	
	/**
	 * Notification that we are using this cache so it should allocate any necessary
	 * resources and prepare itself for use.
	 */
	public abstract void open();
	
	
	
	/**
	 * Notification that we are no longer in use and that the memory set aside for this
	 * cache can be disassociated.
	 */
	public abstract void close();
}
