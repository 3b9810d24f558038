/*
 * Destination config whose type is always JDBC, with the inherited payload and level defaults.
 */
package com.zallador.pg.pgmen.policy.config;

/** A database destination. */
public class JdbcConfig extends DestinationConfig {
    private static final long serialVersionUID = 1L;
    public JdbcConfig() { super(DestinationConfigType.JDBC); }
}
