/*
 * Abstract holder for the EntryListenerCallOut supplied at construction, kept in a protected field
 * for subclasses, alongside a logging resource shared by all instances.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public abstract class GenericEntryListener {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(GenericMemberListener.class,
        ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
 
    protected EntryListenerCallOut listenerCode;

    protected GenericEntryListener(EntryListenerCallOut inCode) {
        listenerCode = inCode;
    }

}
