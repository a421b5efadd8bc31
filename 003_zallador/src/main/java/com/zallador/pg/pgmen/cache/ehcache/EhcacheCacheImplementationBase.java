package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheOperations;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.KeyedOperation;
import com.webmethods.sc.LocalizedMessage;

import java.io.Serializable;
import java.util.function.Supplier;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.concurrent.LockType;
import net.sf.ehcache.constructs.nonstop.NonStopCacheException;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Base class for Ehcache implementation classes that provide basic caching
 * functionality.
 * 
 */
public class EhcacheCacheImplementationBase implements CacheOperations {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheCacheImplementationBase.class, ILoggerProvider.LoggingFacility.MEN_CACHE);
	protected static final PGLogger logger = LOG_RES.logger();
	private String cacheName = null;
	private CacheManager ehcacheManager;

	/**
	 * Constructor for Ehcache based cache implementation.
	 * 
	 * @param inCacheName
	 *            cache name
	 * @param ehcacheManager
	 *            Ehcache cache manager
	 */
	protected EhcacheCacheImplementationBase(
										String inCacheName, 
										CacheManager ehcacheManager) {
		this.cacheName = inCacheName;
		this.ehcacheManager = ehcacheManager;
	}
	
	/**
	 * Protected getter for cache name this object was created around.
	 * 
	 * @return cache name
	 */
	protected String getCacheName() {
		return cacheName;
	}

	public GenericEntryListener addCacheListener(final EntryListenerCallOut inCode) {
		LOG_RES.logger().debug("0203.0013", new Object[]{inCode, cacheName});
		final EhcacheEntryListener returnListener = new EhcacheEntryListener(inCode);
		addListener(returnListener);
		return returnListener;
	}

	public void removeCacheListener(final GenericEntryListener inListener) {
		LOG_RES.logger().debug("0203.0014", new Object[]{inListener, cacheName});
		removeListener((CacheEventListener)inListener);
	}

	/**
	 * Never returns null. A missing manager or a missing cache of this name is logged and raised
	 * as NullPointerException.
	 */
	protected final Ehcache getCache() {
		Ehcache returnCache = null;
		final CacheManager cacheMgr = getCacheManager();
		if (cacheMgr != null) {
			returnCache = cacheMgr.getEhcache(cacheName);
		}
		if (returnCache == null) {
			Object[] params = {cacheName, "ZallaDor.IS.API-Gateway"};
			LocalizedMessage msg = LOG_RES.newMessage("0203.0315", params);
			LOG_RES.logger().error("0203.0315", params);
			throw new NullPointerException(msg.getMessage());
		}
		return returnCache;
	}

	protected CacheManager getCacheManager() {
		return ehcacheManager;
	}
	
	protected void addListener(final CacheEventListener inListener) {
		// Listener registration runs under the server context class loader, like every cache call
		// here.
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			getCache().getCacheEventNotificationService()
			  .registerListener(inListener);
		}
	}

	protected void removeListener(final CacheEventListener inListener) {
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			getCache().getCacheEventNotificationService()
			  .unregisterListener(inListener);
		}
	}
	
	/**
	 * Runs the operation while holding a read lock on its key.
	 * 
	 * @param operation operation to execute.
	 */
	protected void executeWithReadLock(KeyedOperation<? extends Serializable> operation) {
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			final Ehcache myCache = getCache();
			boolean gotLock = false;
			try {
				// Multiplying by 1L makes the timeout a long whatever the getter's type.
				final long timeoutMillis = com.zallador.pg.pgmen.cache.CacheManager.instance().getLockTimeOutMillis() * 1l;
				// Waits up to the timeout. On false the operation is skipped and only a warning is
				// logged; the caller is not told.
				gotLock = myCache.tryReadLockOnKey(operation.getKey(), timeoutMillis);
				if (gotLock) {
					operation.run();
				} else {
					LOG_RES.logger().warn("0203.0101", new Object[]{LockType.READ, 
							                           this.cacheName, 
							                           operation.getKey(), 
							                           timeoutMillis});
					
				}
			} catch (InterruptedException e) {
				LOG_RES.logger().warn("0203.0100", new Object[]{LockType.READ, this.cacheName}, e);
				// Re-sets the interrupt flag so code further up still sees the interruption.
				Thread.currentThread().interrupt();
			} catch (NonStopCacheException nsce) {
				// A non-stop cache failure is logged and swallowed, so the operation may not have
				// run.
				LOG_RES.logger().warn("0203.0100", new Object[]{LockType.READ, this.cacheName}, nsce);
			} finally {
				// Release only what was acquired. unlockWrapper retries so a transient failure
				// does not leave the key locked.
				if (gotLock) {
					// needs to be in own try/catch loop
					unlockWrapper(() -> myCache.releaseReadLockOnKey(operation.getKey()));
				}
			}
		}
	}

	/**
	 * Runs the operation while holding a write lock on its key.
	 * 
	 * @param operation operation to execute.
	 */
	protected void executeWithWriteLock(KeyedOperation<? extends Serializable> operation) {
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

	/**
	 * Runs the operation while holding a read lock on its key and warns when
	 * the whole call took longer than the lock timeout.
	 * 
	 * @param operation operation to execute.
	 * @param inDesc helpful string to describe the lock context.
	 */
	protected void executeWithTimedReadLock(KeyedOperation<? extends Serializable> operation, String inDesc) {
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			// Start is taken before the lock wait, so duration covers waiting plus the operation.
			// For example, a 5000 ms timeout, a 3000 ms wait and a 2500 ms run give 5500 ms and a
			// warning.
			final long start = System.currentTimeMillis();

			// The key is read once so the lock and the release use the same key.
			final Serializable key = operation.getKey();
			final long timeoutMillis = com.zallador.pg.pgmen.cache.CacheManager.instance().getLockTimeOutMillis() * 1l;
			Ehcache myCache = getCache();
			boolean gotLock = false;
			try {
				gotLock = myCache.tryReadLockOnKey(key, timeoutMillis);
				if (gotLock) {
					operation.run();
				} else {
					LOG_RES.logger().warn("0203.0101", new Object[]{LockType.READ, 
                            this.cacheName, 
                            operation.getKey(), 
                            timeoutMillis});
				}
			} catch (InterruptedException e) {
				LOG_RES.logger().warn("0203.0100", new Object[]{LockType.READ, this.cacheName}, e);
				Thread.currentThread().interrupt();
			} catch (NonStopCacheException nsce) {
				LOG_RES.logger().warn("0203.0100", new Object[]{LockType.READ, this.cacheName}, nsce);
			} finally {
				final long duration = System.currentTimeMillis() - start;
				if (gotLock) {
					LOG_RES.logger().debug("0200.0041", new Object[]{key, Thread.currentThread().getId(), inDesc});
					unlockWrapper(()->myCache.releaseReadLockOnKey(key));
				}
				if (duration > timeoutMillis) {
					LOG_RES.logger().warn("0206.0035", new Object[]{inDesc, duration});				
				}
			}
		}
	}

	/**
	 * Runs the operation while holding a write lock on its key and traces when
	 * the whole call took longer than the lock timeout.
	 * 
	 * @param operation operation to execute.
	 * @param inDesc helpful string to describe the lock context.
	 */
	protected void executeWithTimedWriteLock(KeyedOperation<? extends Serializable> operation, String inDesc) {
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			final long start = System.currentTimeMillis();

			final Serializable key = operation.getKey();
			final long timeoutMillis = com.zallador.pg.pgmen.cache.CacheManager.instance().getLockTimeOutMillis() * 1l;
			Ehcache myCache = getCache();
			boolean gotLock = false;
			try {
				gotLock = myCache.tryWriteLockOnKey(key, timeoutMillis);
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
				final long duration = System.currentTimeMillis() - start;
				if (gotLock) {
					LOG_RES.logger().debug("0200.0041", new Object[]{key, Thread.currentThread().getId(), inDesc});
					unlockWrapper(() -> myCache.releaseWriteLockOnKey(key));
				}
				if (duration > timeoutMillis) {
					// Same check as the timed read lock, but logged at trace level.
					LOG_RES.logger().trace("0206.0035", new Object[]{inDesc, duration});
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends Serializable> T getElementValue(Element element, 
																				final Class<T> clz) {
		T val = null;
		// A null element or a null value yields null. A value of another type fails in clz.cast.
		if (element != null && element.getObjectValue() != null) {
			val = 
			  (T) clz.cast(element.getObjectValue());
		}
		return val;
	}
	
	/**
	 * Attempt to take out a write lock on the given key.
	 * 
	 * @param inKey the key to lock on.
	 * @param inTimeoutMs time in milliseconds to wait.
	 * @return true if the lock was acquired.
	 */
	protected boolean tryLock(final String inKey, final long inTimeoutMs) {
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			try {
				// The caller owns the lock on success and must release it.
				return getCache().tryWriteLockOnKey(inKey, inTimeoutMs);
			} catch (InterruptedException ie) {
				final Object[] params = {cacheName, inKey, inTimeoutMs, ie};
				LOG_RES.logger().info("0203.0102", params);
				Thread.currentThread().interrupt();
				// Interruption is reported as not acquired, with the interrupt flag restored.
				return false;
			}
		}
	}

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
