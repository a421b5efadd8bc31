package com.zallador.pg.ctxvar;

/**
 * Defines the scope of the context variable to: Session, Service and Application
 *
 */
public enum ScopeType {
    /**
     * Every predefined context variable uses SESSION.
     */
    SESSION,
    SERVICE,
    APPLICATION;
}
