package com.zallador.pg.pgmen.events;

/** This enumeration lists the types of policy that can generate an alert.
 */
public enum AlertType
{
    /**
     * Renaming a constant changes its name() and what valueOf accepts.
     */
    Monitor, Sla, PolicyViolation
}
