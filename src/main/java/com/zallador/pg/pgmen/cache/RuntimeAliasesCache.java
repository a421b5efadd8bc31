package com.zallador.pg.pgmen.cache;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;
import java.util.Set;

/**
 * This abstract class defines the operations that must be supported over all the caches that store the Alias info.
 *
 */
public abstract class RuntimeAliasesCache {
    /** For accessing localized message resources. */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(RuntimeAliasesCache.class,
        PGLoggingResources.LoggingFacility.CORE);

    /**
     * This operation returns the alias, given its key.
     *
     * @param inAliasName The key that identifies the alias, whose settings should be returned
     * @return The alias object, identified by the key in the input parameter; null if no such name exists
     */
    public abstract AbstractAlias lookup(String inAliasName);

    /**
     * This operation adds a new alias to the collection.
     *
     * @param inNewObj The alias object that needs to be added; it must contain the aliasName
     */
    public abstract void add(AbstractAlias inNewObj);

    /**
     * Stores the alias under the given key instead of one taken from the object. addAll never uses
     * this overload.
     */
    public abstract void add(String inKey, AbstractAlias inNewObj);

    /**
     * Entries are added one by one through add(AbstractAlias), so each must carry its alias name.
     * If one add throws, the earlier aliases stay in the cache.
     */
    public void addAll(Collection<AbstractAlias> inAliases) {
        // Null is rejected with IllegalArgumentException before any logging. An empty collection
        // is accepted, logs a count of 0 and changes nothing.
        if (inAliases == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0203.0037");
            throw new IllegalArgumentException(msg.getMessage());
        }

        // The debug check avoids boxing the size when debug logging is off.
        if (LOG_RES.logger().isDebugEnabled()) {
            LOG_RES.logger().debug("0203.0038", new Object[] { Integer.valueOf(inAliases.size()) });
        }

        for (AbstractAlias nextAlias : inAliases) {
            add(nextAlias);
        }
    }

    /**
     * This operation removes the object in this individual cache entity, that is identified by the given name, from
     * the collection
     *
     * @param inAliasName The name of the alias whose entry should be removed from this cache
     * @return The removed entry, or null, if no entry exists for the key in the input parameter
     */
    public abstract AbstractAlias remove(String inAliasName);

    /**
     * This method lists all the entries in this CUM entity. It returns this information as a Set, since no
     * particular order is needed, and it is easiest for constructing it. The iterator() operation can always be used to
     * obtain a sequential iterated component to browse the list.
     *
     * If a List object is needed, e.g. for serialization or marshaling, the CollectionUtils class can be used to
     * convert the Set object to a List object.
     *
     * This operation returns null, if no properties can be retrieved for some reason.
     *
     * @return A Set that contains all the aliases, without an particular order.
     */
    public abstract Set<AbstractAlias> listEntries();

    /**
     * This method opens or initializes the cache, and makes sure it can be used for the intended operations. This
     * method can be called only once, as long as the cache is not closed.
     */
    public abstract void open();

    /**
     * This method closes the cache, and ensures that it is released. This method can be executed only if the cache is
     * open.
     */
    public abstract void close();

    /**
     * This method registers a new cache listener with the underlying cache, and returns the new listener instance that
     * was created to handle the events.
     *
     * @param inListenerHandler The handler for the new listener. This object contains the codes that should be executed
     * upon capturing the desired events by the new listener.
     * @return The Listener instance that was created to handle the events of the underlying cache.
     */
    public abstract GenericEntryListener addCacheListener(EntryListenerCallOut inListenerHandler);

    /**
     * This listener removes a cache listener from the list of registered cache listeners.
     *
     * @param inCUMEntryListener The listener instance that should be removed from the list of registered listeners. It
     * can be one of the listeners that were created through one of the registration operations.
     */
    public abstract void removeCacheListener(GenericEntryListener inCUMEntryListener);
}
