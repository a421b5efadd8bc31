package com.zallador.pg.mediators.lazyprocessing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * Processor that holds mediators for deferred execution.
 */
public class LazyMediatorProcessor {

    public static final String DEFAULT_NAME = "lazyMediatorProcessor";

    /**
     * Mediators run in this collection's iteration order.
     */
    private Collection<Mediator> lazyMediators = new ArrayList<Mediator>();


    /**
     *
     * Processor to execute the various mediators.
     *
     * @param msgCtx - messageContext
     * @return boolean value
     */
    public boolean process(MessageContext msgCtx)
    {
        boolean returnResult = true;

        // If any of the mediators return false, the process method will return false.

        Iterator<Mediator> iterator = lazyMediators.iterator();
        while (iterator.hasNext())
        {
            Mediator mediator = iterator.next();
            // Once a mediator returns false, the remaining mediators are not run. An empty
            // collection yields true.
            returnResult = returnResult && mediator.mediate(msgCtx);
        }

        return returnResult;
    }

    /**
     * Method to set the Mediators for Processing
     * @param lazyMediators
     */
    public void setLazyMediators(Collection<Mediator> lazyMediators)
    {
        // The collection is kept as given, not copied, so reset also clears the caller's
        // collection.
        this.lazyMediators = lazyMediators;
    }

    /**
     * Method to retrieve the mediator list
     * @return
     */
    public Collection<Mediator> getLazyMediators()
    {
        return this.lazyMediators;
    }

    /**
     * Method to reset this execution chain
     */
    public void reset()
    {
        this.lazyMediators.clear();
    }

    /**
     * Method to add/ append the Mediator
     * @param m - Mediator
     */
    public void addMediator(Mediator m)
    {
        this.lazyMediators.add(m);
    }
}
