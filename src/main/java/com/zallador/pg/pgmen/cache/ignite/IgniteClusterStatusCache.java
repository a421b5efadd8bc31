/*
 * Creates a replicated, transactional cache named ClusterStatusCache with events disabled and a
 * 100-entry cap, yet every method of the ClusterStatusCache interface throws
 * UnsupportedOperationException. Constructing an instance therefore creates or joins the Ignite
 * cache, while any status, timestamp, listener or locking call fails at once.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import com.zallador.pg.pgmen.cache.MemberListenerCallOut;

import java.util.Date;

import org.apache.ignite.Ignite;
import org.apache.ignite.cache.CacheAtomicityMode;

/**
 * WARNING: Not properly implemented for Ignite.
 */
public class IgniteClusterStatusCache extends IgniteCacheImplementationBase<String, String> implements ClusterStatusCache {

	/**
	 * Builds the underlying cache immediately, so a non-null runtime is required at construction.
	 */
	public IgniteClusterStatusCache(Ignite igniteRuntime) {
		super("ClusterStatusCache", igniteRuntime);
		createCache(true, CacheAtomicityMode.TRANSACTIONAL, 100);
	}

	/**
	 * Like every method below, this fails with UnsupportedOperationException without touching the
	 * cache, so callers that read cache state must not use this class.
	 */
	@Override
	public CacheState getCacheState() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getCacheUpdatingMember() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean stateToInitIfRequired() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Both overloads fail the same way, whatever member id is passed.
	 */
	@Override
	public boolean stateToInitIfRequired(String inMemberUid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public GenericEntryListener addListenerIfInitializing(EntryListenerCallOut inCode) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean stateToUpdateIfAllowed() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean memberToCurrentIfAllowed(String inOrigMember) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stateToRunning() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void release() {
		throw new UnsupportedOperationException();

	}

	@Override
	public boolean isKeyForInitState(String inStr) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getLastServiceUpdateTime() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The update-time setters store nothing; the exception is thrown before the date is used, so
	 * null and non-null dates behave the same.
	 */
	@Override
	public void setLastServiceUpdateTime(Date inDate) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getLastConsumerUpdateTime() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastConsumerUpdateTime(Date inDate) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getLastRegisteredConsumerNamesUpdateTime() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastRegisteredConsumerNamesUpdateTime(Date inDate) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This public override replaces the base class's protected addCacheListener, so listener
	 * registration through this type always throws.
	 */
	@Override
	public GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeCacheListener(GenericEntryListener inListener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public GenericMemberListener addCacheMemberListener(MemberListenerCallOut inCode) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeCacheMemberListener(GenericMemberListener inListener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetCacheUpdateState() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The controlling-node lock methods fail too, so no lock can be taken or checked through this
	 * cache.
	 */
	@Override
	public boolean lockControllingNodeElement(String inNodeId, String inThreadId) {
		throw new UnsupportedOperationException();

	}

	@Override
	public void releaseControllingNodeElementLock(String inThreadId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean holdsTheControllingNodeElementLock() {
		throw new UnsupportedOperationException();
	}

}
