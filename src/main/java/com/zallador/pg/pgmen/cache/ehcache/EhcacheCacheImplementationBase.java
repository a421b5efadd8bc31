package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.io.Serializable;
import java.util.function.Supplier;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.concurrent.LockType;
import net.sf.ehcache.constructs.nonstop.NonStopCacheException;
import net.sf.ehcache.event.CacheEventListener;

/**
 * EHcache cache base class. Child caches should subclass this.
 */
public class EhcacheCacheImplementationBase {
    /**
     * Logging facility.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheCacheImplementationBase.class,
            PGLoggingResources.LoggingFacility.MEN_CACHE);

    /** Name of this cache. */
    private String cacheName = null;

    /** Facade for this cache. */
    protected CacheManager cacheFacade = null;

    /**
     * Clusterable manager.
     */
    private Clusterable clusterMgr = null;

    /**
     * Default constructor.
     * 
     * @param inFacade
     *            the cache facade for this cache
     * @param inCacheName
     *            the name of the cache
     */
    protected EhcacheCacheImplementationBase(CacheManager inFacade, String inCacheName) {
        cacheFacade = inFacade;
        cacheName = inCacheName;
        // The bean is looked up once, at construction. A null result is tolerated because
        // getCacheManager checks for it, but a bean of another type fails here with
        // ClassCastException.
        clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");
    }

    /** Ehcache cache manager given at construction; when set, it is used instead of the cluster manager's. */
    private net.sf.ehcache.CacheManager ehcacheManager = null;

    /**
     * Constructor for Ehcache based cache implementation.
     * 
     * @param inCacheName
     *            cache name
     * @param ehcacheManager
     *            Ehcache cache manager
     */
    protected EhcacheCacheImplementationBase(String inCacheName, net.sf.ehcache.CacheManager ehcacheManager) {
        this.cacheName = inCacheName;
        this.ehcacheManager = ehcacheManager;
    }

    /**
     * Retrieves the name of this cache.
     * 
     * @return the name of this cache
     */
    protected String getCacheName() {
        return cacheName;
    }

    /**
     * Registers a listener that calls out to the given code on cache events.
     * 
     * @param inCode
     *            the code to call on cache events
     * @return the registered listener
     */
    public GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
        LOG_RES.logger().debug("0203.0013", new Object[] {inCode, cacheName});

        EhcacheEntryListener returnListener = null;
        // If no cache is available, registration below throws, and no listener is returned.
        returnListener = new EhcacheEntryListener(inCode);
        addListener(returnListener);
        return returnListener;
    }

    /**
     * Unregisters a listener previously returned by addCacheListener.
     * 
     * @param inListener
     *            the listener to remove
     */
    public void removeCacheListener(GenericEntryListener inListener) {
        LOG_RES.logger().debug("0203.0014", new Object[] {inListener, cacheName});
        // The cast only holds for listeners that are also CacheEventListeners, such as those
        // returned by addCacheListener. Any other GenericEntryListener fails with
        // ClassCastException.
        removeListener((CacheEventListener) inListener);
    }

    /**
     * Returns the Ehcache cache this class uses. It gets the cache on each call rather than at startup time.
     * 
     * @return Ehcache reference
     */
    protected Ehcache getCache() {
        // The cache is looked up by name on every call, so callers always act on whatever cache
        // the default manager holds now.
        Ehcache returnCache = null;
        net.sf.ehcache.CacheManager cacheMgr = getCacheManager();
        if (cacheMgr != null) {
            if (LOG_RES.logger().isTraceEnabled()) {
                Object[] params = {this.cacheName, cacheMgr.getClusterUUID(), cacheMgr.getStatus()};
                LOG_RES.logger().trace("0203.0079", params);
            }
            returnCache = cacheMgr.getEhcache(cacheName);
        }

        // This covers both a missing cluster manager and a cache name the manager does not know.
        // It is reported as a NullPointerException carrying the localized message, so no caller
        // ever receives a null cache.
        if (returnCache == null) {
            Object[] params = {this.cacheName, "ZallaDor.IS.Mediator"};
            LocalizedMessage msg = LOG_RES.newMessage("0203.0315", params);
            LOG_RES.logger().trace("0203.0315", params);
            throw new NullPointerException(msg.getMessage());
        }

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = {this.cacheName, returnCache.getGuid(), returnCache.getStatus()};
            LOG_RES.logger().trace("0203.0080", params);
        }
        return returnCache;
    }

    /**
     * Retrieves the cache manager for this cache.
     * 
     * @return the cache manager for this cache
     */
    protected net.sf.ehcache.CacheManager getCacheManager() {
        if (ehcacheManager != null) {
            return ehcacheManager;
        }
        net.sf.ehcache.CacheManager returnMgr = null;
        if (clusterMgr != null) {
            returnMgr = clusterMgr.getDefaultCacheManager();
        }
        return returnMgr;
    }

    /**
     * Adds a cache listener.
     * 
     * @param inListener
     *            the listener to add
     */
    protected void addListener(CacheEventListener inListener) {
        getCache().getCacheEventNotificationService().registerListener(inListener);
    }

    /**
     * Removes a cache listener.
     * 
     * @param inListener
     *            the listener to be removed
     */
    protected void removeListener(CacheEventListener inListener) {
        getCache().getCacheEventNotificationService().unregisterListener(inListener);
    }

    /**
     * Gets the cache facade this cache implementation is a part of.
     * 
     * @return cache facade
     */
    public CacheManager getCacheFacade() {
        return cacheFacade;
    }

    public void close() {
        // Nothing to do
    }

    public void open() {
        // Nothing to do
    }

    /**
     * Executes a keyed operation within the read lock context.
     * 
     * @param operation
     *            The operation to be executed with the read lock.
     */
    protected void executeWithReadLock(KeyedOperation<? extends Serializable> operation) {
        // The cache is fetched before the try block, so a lookup failure propagates with no lock
        // taken and nothing to release.
        Ehcache myCache = getCache();
        // The flag is set only on success, so finally never releases a lock this call did not get.
        boolean gotLock = false;
        try {
            gotLock = myCache.tryReadLockOnKey(operation.getKey(),
                    (long) (this.cacheFacade.getLockTimeOutMillis()));
            if (gotLock) {
                operation.run();
            } else {
                LOG_RES.logger().warn("0203.0101",
                        new Object[] {LockType.READ, cacheName, operation.getKey(), this.cacheFacade.getLockTimeOutMillis()});
            }
        } catch (InterruptedException e) {
            LOG_RES.logger().warn("0203.0100", new Object[] {LockType.READ, cacheName}, e);
            Thread.currentThread().interrupt();
        } catch (NonStopCacheException nsce) {
            LOG_RES.logger().warn("0203.0100", new Object[] {LockType.READ, cacheName}, nsce);
        } finally {
            if (gotLock) {
                myCache.releaseReadLockOnKey(operation.getKey());
            }
        }
    }

    /**
     * Executes a keyed operation within the write lock context.
     * 
     * @param operation
     *            The operation to be executed with the write lock.
     */
    protected void executeWithWriteLock(KeyedOperation<? extends Serializable> operation) {
        Ehcache myCache = getCache();
        boolean gotLock = false;
        try {
            gotLock = myCache.tryWriteLockOnKey(operation.getKey(),
                    (long) (this.cacheFacade.getLockTimeOutMillis()));
            if (gotLock) {
                operation.run();
            } else {
                LOG_RES.logger().warn("0203.0101",
                        new Object[] {LockType.WRITE, cacheName, operation.getKey(), this.cacheFacade.getLockTimeOutMillis()});
            }
        } catch (InterruptedException e) {
            LOG_RES.logger().warn("0203.0100", new Object[] {LockType.WRITE, cacheName}, e);
            Thread.currentThread().interrupt();
        } catch (NonStopCacheException nsce) {
            LOG_RES.logger().warn("0203.0100", new Object[] {LockType.WRITE, cacheName}, nsce);
        } finally {
            if (gotLock) {
                myCache.releaseWriteLockOnKey(operation.getKey());
            }
        }
    }

    /**
     * Executes a keyed operation within the read lock context.
     * 
     * @param operation
     *            The operation to be executed with the read lock.
     * @param inDesc
     *            description of the input operation used for error logging purposes.
     */
    protected void executeWithTimedReadLock(KeyedOperation<? extends Serializable> operation, String inDesc) {
        long startTs = System.currentTimeMillis();
        // Key and timeout are read once, so the key released in finally is the key that was
        // locked.
        Serializable key = operation.getKey();
        long timeoutMs = (long) (this.cacheFacade.getLockTimeOutMillis());
        Ehcache myCache = getCache();
        boolean gotLock = false;
        try {
            gotLock = myCache.tryReadLockOnKey(key, timeoutMs);
            if (gotLock) {
                operation.run();
            } else {
                LOG_RES.logger().warn("0203.0101",
                        new Object[] {LockType.READ, cacheName, operation.getKey(), this.cacheFacade.getLockTimeOutMillis()});
            }
        } catch (InterruptedException e) {
            LOG_RES.logger().warn("0203.0100", new Object[] {LockType.READ, cacheName}, e);
            Thread.currentThread().interrupt();
        } catch (NonStopCacheException nsce) {
            LOG_RES.logger().warn("0203.0100", new Object[] {LockType.READ, cacheName}, nsce);
        } finally {
            // The duration covers the lock wait plus operation.run(), not the wait alone. With a
            // 500 ms timeout, a 100 ms wait plus a 450 ms run gives 550 ms and logs the warning
            // even though the lock was granted.
            long duration = System.currentTimeMillis() - startTs;
            if (gotLock) {
                LOG_RES.logger().debug("0200.0041",
                        new Object[] {key, Thread.currentThread().getId(), inDesc});
                myCache.releaseReadLockOnKey(key);
            }
            // logs if the lock took too long.
            if (duration > timeoutMs) {
                LOG_RES.logger().warn("0206.0035", new Object[] {inDesc, duration});
            }
        }
    }

    /**
     * Executes a keyed operation within the write lock context.
     * 
     * @param operation
     *            The operation to be executed with the write lock.
     * @param inDesc
     *            description of the input operation used for error logging purposes.
     */
    protected void executeWithTimedWriteLock(KeyedOperation<? extends Serializable> operation, String inDesc) {
        long startTs = System.currentTimeMillis();
        Serializable key = operation.getKey();
        long timeoutMs = (long) (this.cacheFacade.getLockTimeOutMillis());
        Ehcache myCache = getCache();
        boolean gotLock = false;
        try {
            gotLock = myCache.tryWriteLockOnKey(key, timeoutMs);
            if (gotLock) {
                operation.run();
            } else {
                LOG_RES.logger().warn("0203.0101",
                        new Object[] {LockType.WRITE, cacheName, operation.getKey(), this.cacheFacade.getLockTimeOutMillis()});
            }
        } catch (InterruptedException e) {
            LOG_RES.logger().warn("0203.0100", new Object[] {LockType.WRITE, cacheName}, e);
            Thread.currentThread().interrupt();
        } catch (NonStopCacheException nsce) {
            LOG_RES.logger().warn("0203.0100", new Object[] {LockType.WRITE, cacheName}, nsce);
        } finally {
            // This is the same total as in the read variant: lock wait plus run time, compared
            // against the lock timeout.
            long duration = System.currentTimeMillis() - startTs;
            if (gotLock) {
                LOG_RES.logger().debug("0200.0041", new Object[] {key,
                        Thread.currentThread().getId(), inDesc});
                myCache.releaseWriteLockOnKey(key);
            }
            // logs if the lock took too long.
            if (duration > timeoutMs) {
                LOG_RES.logger().warn("0206.0035", new Object[] {inDesc, Long.valueOf(duration)});
            }
        }
    }

    /**
     * Retrieves the value stored in an Ehcache Element.
     * 
     * @param <T>
     *            The type of value to be retrieved.
     * @param element
     *            The Ehcache Element.
     * @param clz
     *            The class of value to be retrieved.
     * @return The value, null if no element or no value was provided.
     */
    protected <T extends Serializable> T getElementValue(Element element, Class<T> clz) {
        T val = null;
        if (element != null && element.getValue() != null) {
            // If the stored value is not of the requested type, cast throws ClassCastException. A
            // null element or null value yields null instead.
            val = clz.cast(element.getValue());
        }
        return val;
    }

    /**
     * Tries to lock a key using the default lock time out.
     * 
     * @param inKey
     *            the key to be locked
     * @return true if the lock succeeded
     */
    protected boolean tryLock(String inKey) {
        // This takes a write lock, not a read lock, with the facade's default timeout.
        return tryLock(inKey, this.cacheFacade.getLockTimeOutMillis());
    }

    /**
     * Tries to lock a key with a timeout.
     * 
     * @param inKey
     *            the key to be locked.
     * @param inTimeoutMs
     *            the wait interval in ms
     * @return true if the lock succeeded
     */
    protected boolean tryLock(String inKey, long inTimeoutMs) {
        boolean rc = false;
        try {
            // On success the write lock stays held. The caller must release it with
            // releaseWriteLockOnKey on this cache.
            rc = getCache().tryWriteLockOnKey(inKey, inTimeoutMs);
        } catch (InterruptedException ie) {
            // An interruption is logged at info level and reported as false, the same result as a
            // timeout.
            Object[] params = {this.cacheName, inKey, inTimeoutMs, ie};
            LOG_RES.logger().info("0203.0102", params);
            Thread.currentThread().interrupt();
        }
        return rc;
    }

    /**
     * Runs the operation while holding a write lock on its key.
     * 
     * @param operation operation to execute.
     */
    protected void executeWithWriteLock(com.zallador.pg.pgmen.cache.KeyedOperation<? extends Serializable> operation) {
        try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
            final Ehcache myCache = getCache();
            boolean gotLock = false;
            try {
                final long timeoutMillis = com.zallador.pg.pgmen.cache.CacheManager.instance().getLockTimeOutMillis() * 1l;
                gotLock = myCache.tryWriteLockOnKey(operation.getKey(), timeoutMillis);
                if (gotLock) {
                    operation.run();
                } else {
                    LOG_RES.logger().warn("0203.0101", new Object[]{LockType.WRITE, 
                                                       this.cacheName, 
                                                       operation.getKey(), 
                                                       timeoutMillis});
                    
                }
            } catch (InterruptedException e) {
                LOG_RES.logger().warn("0203.0100", new Object[]{LockType.WRITE, this.cacheName}, e);
                Thread.currentThread().interrupt();
            } catch (NonStopCacheException nsce) {
                LOG_RES.logger().warn("0203.0100", new Object[]{LockType.WRITE, this.cacheName}, nsce);
            } finally {
                if (gotLock) {
                    // needs to be in own try/catch loop
                    unlockWrapper(() -> myCache.releaseWriteLockOnKey(operation.getKey()));
                }
            }
        }
    }

    /** Logger of the moved-over lineage-B members: takes lazily built messages. */
    protected static final PGLogger logger = new GatewayLoggingResources(EhcacheCacheImplementationBase.class,
            ILoggerProvider.LoggingFacility.MEN_CACHE).logger();

    protected interface UnlockOperation {
        public abstract void unlock();
    }

    /**
     * Runs the unlock operation, retrying once a second on runtime exceptions
     * and rethrowing after 60 retries.
     */
    protected void unlockWrapper(final UnlockOperation operation) {
        // Up to 61 attempts: the first plus 60 retries about a second apart. After that the
        // exception is logged as fatal and rethrown.
        int counter = 0;
        boolean exceptionCaught = true;
        do {
            try {
                operation.unlock();
                exceptionCaught = false;
            } catch (RuntimeException e) {
                if (counter >= 60) {
                    logger.fatal("0203.0105", e);
                    throw e;
                } else {
                    logger.warn("0203.0104", e);
                    counter++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        // Once the flag is set, later sleeps throw at once, so the remaining
                        // retries run without delay.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } while (exceptionCaught);
    }

    /**
     * Runs the given operation, retrying once a second on runtime exceptions
     * for up to 30 seconds before rethrowing.
     * 
     * @param <T> type of the operation's result.
     * @param getOperation operation to run.
     * @return whatever getOperation returns
     */
    protected <T> T getWrapper(Supplier<T> getOperation) {
        // The deadline is fixed 30 s after the first call. A failure caught after it is rethrown;
        // earlier failures are logged and retried about once a second. If the thread is
        // interrupted, the sleeps stop pausing and retries run back to back until the deadline.
        long toTime = System.currentTimeMillis() + 30000L;
        while (true) {
            try {
                return getOperation.get();
            } catch (RuntimeException e) {
                if (System.currentTimeMillis() > toTime) {
                    throw e;
                } else {
                    logger.warn("0203.0106", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
