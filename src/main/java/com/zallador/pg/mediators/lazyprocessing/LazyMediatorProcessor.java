/*
 * Runs a list of mediators in order against one message context and combines their results with a
 * logical AND. Mediators are added one at a time or replaced as a whole collection before process
 * is called, and reset empties the list so the processor can be reused.
 */
package com.zallador.pg.mediators.lazyprocessing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

public class LazyMediatorProcessor {
    public static String DEFAULT_NAME = "lazyMediatorProcessor";

    private Collection<Mediator> lazyMediators = new ArrayList<Mediator>();

    public boolean process(MessageContext msgCtx) {
        boolean returnResult = true;

        Iterator<Mediator> iterator = lazyMediators.iterator();
        while (iterator.hasNext()) {
            Mediator mediator = iterator.next();
            // The && short-circuits, so after the first mediator returns false the remaining
            // mediators are not invoked at all; an empty list yields true.
            returnResult = returnResult && mediator.mediate(msgCtx);
        }

        return returnResult;
    }

    public void setLazyMediators(Collection<Mediator> lazyMediators) {
        this.lazyMediators = lazyMediators;
    }

    public Collection<Mediator> getLazyMediators() {
        return lazyMediators;
    }

    public void reset() {
        // Clears the collection in place, and setLazyMediators stores the caller's reference, so a
        // collection passed there is emptied too.
        lazyMediators.clear();
    }

    public void addMediator(Mediator m) {
        lazyMediators.add(m);
    }
}
