/*
 * Enumerates five authentication modes; the shown code attaches no behavior to them.
 */
package com.zallador.pg.mediators;

public enum AuthMode {
    INCOMING, NEW, ANONYMOUS,
    TRANSPARENT, ALIAS
}
