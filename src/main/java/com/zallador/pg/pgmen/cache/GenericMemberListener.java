/*
 * Base holding the MemberListenerCallOut given at construction; subclasses expose their
 * cache-specific listener object.
 */
package com.zallador.pg.pgmen.cache;

public abstract class GenericMemberListener {
    
    protected MemberListenerCallOut listenerCode;

    protected GenericMemberListener(MemberListenerCallOut inCode) {
        listenerCode = inCode;
    }

    public abstract Object getSpecificListener();
}
