package com.zallador.pg.pgmen.util;

import java.util.UUID;

/**
 * Generates random (type 4) UUIDs in their standard hyphenated form.
 */
public class JavaUuidStringGenerator implements IUuidStringGenerator {
    @Override
    public String generate() {
        return UUID.randomUUID().toString();
    }
}
