/*
 * Buffers gateway invocation events per API id and hands them in batches to the metric accumulator
 * cache. add stores each event under its API id. It also stores a flagged copy under each package
 * id that the package runtime manager lists for that API. addEvent drains a key's whole list once
 * it grows past the flush threshold, and exec drains every key present when it runs. All map
 * access holds the instance monitor, while the cache is fed outside it.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;
import com.zallador.pg.service.IPackageRuntimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that buffers ServiceInvokeEvents {@link ServiceInvokeEvent} per API id ('MAC-key').
 * 
 * When the count of buffered events for a given key crosses the configured flush threshold, or when
 * the processor is executed, the buffered events are 'drained' into the metric accumulator cache.
 * Events for an API are also buffered under the id of each package that references the API.
 */
public final class AccumulatorManager extends DCProcessor {

  /**
   * Maps each key to its pending events and is guarded by the instance monitor. A key is absent
   * right after its list has been drained.
   */
  private Map<String, List<ServiceInvokeEvent>> eventMap = null;
  private static AccumulatorManager me = null;
  private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AccumulatorManager.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

  private AccumulatorManager() {
    eventMap = new HashMap<>();
  }

  /**
   * Lazily creates the single instance; synchronizing on the class makes concurrent first calls
   * share one instance.
   */
  public static synchronized AccumulatorManager inst() {
    if (me == null) {
      me = new AccumulatorManager();
    }
    return me;
  }

	@Override
  protected String getBundleName () { return LOG_RES.bundleName(); }

  public void add(ServiceInvokeEvent sie) {
    String macCacheKey = sie.getApiId();
    // Events without an API id are logged and dropped, and no package copies are made for them.
    if (macCacheKey == null) {
      LOG_RES.logger().warn("0206.0027", new Object[0]);
      return;
    }

    // add the event to the incoming queue
    addEvent(sie);

    IPackageRuntimeManager pkgRuntimeManager = getPackageRuntimeManager();
    if (pkgRuntimeManager != null) {
      List<String> packages = pkgRuntimeManager.getPackages(macCacheKey);
      for (String packRef : packages) {
        // Each copy is rekeyed to the package id and flagged as a subscription user, so package
        // metrics build up in their own buffer with their own threshold count.
        ServiceInvokeEvent clonedSroEvent = new ServiceInvokeEvent(sie);
        clonedSroEvent.setSubscriptionUser(true);
        clonedSroEvent.setApiName(sie.getApiName());
        clonedSroEvent.setApiVersion(sie.getApiVersion());
        clonedSroEvent.setApiId(packRef);
        addEvent(clonedSroEvent);
      }
    }
  }

  private void addEvent(ServiceInvokeEvent sie) {
    List<ServiceInvokeEvent> sieList = null;
    String macCacheKey = sie.getApiId();
    List<ServiceInvokeEvent> sieListToDrain = null;
    synchronized (this) {
      sieList = eventMap.computeIfAbsent(macCacheKey, k -> new ArrayList<>());
      sieList.add(sie);
      int sieListSize = sieList.size();
      // The test is strictly greater: with a threshold of 100, the 101st event triggers the drain,
      // and the next add starts a fresh list.
      if (sieListSize > BaseIntervalManager.inst().getSieFlushThreshold()) {
        sieListToDrain = eventMap.remove(macCacheKey);
      }
    }

    // Draining runs after the lock is released, so other threads can keep buffering while the
    // cache is updated.
    if (sieListToDrain != null) {
      drain(macCacheKey, sieListToDrain);
    }
  }

  private void drain(String macCacheKey, List<ServiceInvokeEvent> sieList) {
    addEventsToAccumulators(macCacheKey, sieList);
  }

  private void addEventsToAccumulators(String macCacheKey, List<ServiceInvokeEvent> sieList) {
    if (macCacheKey == null)
      return;
    if (sieList == null)
      return;
    if (sieList.isEmpty())
      return;

    BaseCacheManager.inst().getMetricAccumulatorCache().addEventsToAccumulators(macCacheKey, sieList);
  }

	@Override
  protected void exec() throws Exception {
    List<ServiceInvokeEvent> sieList;
    String[] virtualServices = null;
    synchronized (this) {
      // Keys are copied under the lock so that the loop does not iterate the live map while add
      // modifies it.
      int sz = (eventMap.keySet() == null) ? 0 : eventMap.keySet().size();
      virtualServices = new String[sz];
      eventMap.keySet().toArray(virtualServices);
    }
    for (String macCacheKey : virtualServices) {
      synchronized (this) {
        // addEvent may already have drained a key since the snapshot. remove then yields null,
        // which addEventsToAccumulators ignores.
        sieList = eventMap.remove(macCacheKey);
      }
      drain(macCacheKey, sieList);
    }
  }

  private IPackageRuntimeManager getPackageRuntimeManager() {
    // The bean is looked up on every add; when it is null, only the API-id buffer receives the
    // event.
    return (IPackageRuntimeManager) ConfigProvider.getInstance().getBeanProvider().getBean("packageDeploymentManager");
  }
}
