package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.PGLoggingResources;

/**
 * 
 * Stores the entry listener call-out of the MEN interface.
 * 
 */
public abstract class GenericEntryListener
{
    
    /** The module's standard log init */
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(GenericMemberListener.class, PGLoggingResources.LoggingFacility.CORE);
    
    /** Stores the delegate call-in instance of the MEN listener implementation */
    protected EntryListenerCallOut       listenerCode;

    /**
     * Basic constructor
     * 
     * @param inCode
     *            The entry listener code
     */
    protected GenericEntryListener(EntryListenerCallOut inCode)
    {
        // The call-out is stored as passed in. No null check is made here, so subclasses get
        // exactly what the caller supplied.
        listenerCode = inCode;
    }

}
