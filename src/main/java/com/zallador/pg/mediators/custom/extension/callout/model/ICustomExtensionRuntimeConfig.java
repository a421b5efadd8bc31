/*
 * Gives each callout config a key naming its kind.
 */
package com.zallador.pg.mediators.custom.extension.callout.model;

public interface ICustomExtensionRuntimeConfig {
    String getConfigKey();
}
