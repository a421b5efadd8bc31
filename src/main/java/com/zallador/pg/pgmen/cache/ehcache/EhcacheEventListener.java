/*
 * Turns Ehcache put and update events whose value is a NotifyCacheData into calls on an
 * IEventHandler. Other events, and other value types, are only traced. For a NotifyCacheData
 * value, the listener switches off the IS access check and runs the handlers as the user stored in
 * the notification's "is.currentUser" property. The previous access-check flag and the previous
 * user are restored in a finally block.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.apigateway.core.cluster.NotifyCacheData;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.IEventHandler;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.ISUtilities;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class EhcacheEventListener implements CacheEventListener {
    
    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(EhcacheEventListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    private IEventHandler eventHandler;

    /**
     * The handler is not checked here; a null handler fails only when a NotifyCacheData element
     * arrives.
     */
    public EhcacheEventListener(IEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void notifyElementPut(final Ehcache cache, final Element cacheElement) throws CacheException {
        logger.traceString(() -> "EventListener.notifyElementPut: cacheElement: " + cacheElement);
        putEvent(cacheElement);

    }

    @Override
    public void notifyElementUpdated(final Ehcache cache, final Element cacheElement) throws CacheException {
        logger.traceString(() -> "EventListener.notifyElementUpdated: " + cache + ", element: " + cacheElement);
        putEvent(cacheElement);
    }

    private void putEvent(Element cacheElement) throws CacheException {
        // Values of any other type, including null, fall through without touching the access check
        // or the current user.
        Object obj = cacheElement.getObjectValue();
        
        if (obj instanceof NotifyCacheData) {
            // Both the flag and the user are captured before anything changes, so the finally
            // block can restore them even if a handler throws.
            boolean needAccessCheck = getISUtilitiesBean().needAccessCheck();
            String previousUser = BaseUtils.getCurrentUser();
            try {
                // disable the access check for this "internal" usage; restored afterwards
                getISUtilitiesBean().setCheckAccess(false);

                NotifyCacheData cacheData = (NotifyCacheData) obj;
                NotifyData notifyData = cacheData.getNotifyData();

                // grab the is.currentUser name and set it as the current user, then call the
                // processing methods.
                String currentUser = (String) notifyData.getProperty("is.currentUser");
                // The handlers below run as the user recorded in the notification, not as the
                // thread's previous user, which the finally block puts back.
                BaseUtils.setCurrentUser(currentUser);
                
                logger.traceString(() -> "EventListener.putEvent: " + cacheData.getAction());
                
                // The three checks are independent rather than else-if. A single element whose
                // data reports more than one action triggers the create, update and delete
                // handlers in that order.
                if (cacheData.isCreate()) {
                    eventHandler.handleCreateEvent(notifyData);
                }
                if (cacheData.isUpdate()) {
                    eventHandler.handleUpdateEvent(notifyData);
                }
    
                if (cacheData.isDelete()) {
                    eventHandler.handleDeleteEvent(notifyData);
                }

            } finally {
                getISUtilitiesBean().setCheckAccess(needAccessCheck);
                BaseUtils.setCurrentUser(previousUser);
            }

        }
    }

    /**
     * The "isUtilities" bean is looked up from the bean provider on every call rather than cached;
     * putEvent calls this three times per event.
     */
    public static ISUtilities getISUtilitiesBean() {
        return (ISUtilities) ConfigProvider.getInstance().getBeanProvider().getBean("isUtilities");
    }
    @Override
    public void dispose() {        
    }

    @Override
    public void notifyElementEvicted(final Ehcache cache, final Element cacheElement) {
        logger.traceString(() -> "EventListener.notifyElementEvicted: " + cache + ", element: " + cacheElement);
    }

    @Override
    public void notifyElementExpired(final Ehcache cache, final Element cacheElement) {
        logger.traceString(() -> "EventListener.notifyElementExpired: " + cache + ", element: " + cacheElement);
    }

    @Override
    public void notifyElementRemoved(final Ehcache cache, final Element cacheElement) throws CacheException {
        logger.traceString(
            () -> "EventListener.notifyElementRemoved: " + ((cacheElement != null) ? cacheElement.getObjectKey() : "null"));
    }

    @Override
    public void notifyRemoveAll(final Ehcache cache) {
        logger.traceString(() -> "EventListener.notifyRemoveAll: " + cache);
    }

    @Override
    public EhcacheEventListener clone() {
        // Builds a new listener that shares the same handler instead of using Object.clone, so no
        // CloneNotSupportedException is declared.
        return new EhcacheEventListener(eventHandler);
    }

}
