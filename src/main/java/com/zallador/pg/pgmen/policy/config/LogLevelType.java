package com.zallador.pg.pgmen.policy.config;

/**
 * Enumeration which represents the log level types.
 */
public enum LogLevelType {
    /**
     * Declaration order fixes ordinal() and values(), so reordering changes both.
     */
    ERROR,
    WARN,
    INFO
}
