/*
 * Implements the generator with random version-4 UUIDs from java.util.UUID.
 */
package com.zallador.pg.pgmen.util;

import java.util.UUID;

public class JavaUuidStringGenerator implements IUuidStringGenerator {
    @Override
    public String generate() {
        return UUID.randomUUID().toString();
    }
}
