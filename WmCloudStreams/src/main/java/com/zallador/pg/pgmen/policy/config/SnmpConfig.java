/*
 * Describes an SNMP alert destination; it adds nothing beyond fixing the destination type as SNMP.
 */
package com.zallador.pg.pgmen.policy.config;

public class SnmpConfig extends DestinationConfig
{
	private static final long serialVersionUID = 1L;
	public SnmpConfig() {
		super(DestinationConfigType.SNMP);
	}

}
