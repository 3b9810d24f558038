package com.zallador.pg.pgmen.util;

/**
 * Generates unique id strings.
 */
public interface IUuidStringGenerator {
    String generate();
}
