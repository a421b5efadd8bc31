/*
 * Contract for beans, registered under BEAN_NAME, that produce UUID strings.
 */
package com.zallador.pg.pgmen.util;

/**
 * Generates UUID strings.
 */
public interface IUuidStringGenerator {
    String BEAN_NAME = "UuidGenerator";

    String generate();
}
