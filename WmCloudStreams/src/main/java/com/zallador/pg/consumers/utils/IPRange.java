package com.zallador.pg.consumers.utils;

/**
 * A range of IPv4 addresses, both ends included.
 */
public class IPRange {

	private final long from;
	private final long to;

	public IPRange(String from, String to) {
		this.from = InetAddrUtil.ipToLong(from);
		this.to = InetAddrUtil.ipToLong(to);
	}

	public boolean test(long address) {
		return address >= from && address <= to;
	}
}
