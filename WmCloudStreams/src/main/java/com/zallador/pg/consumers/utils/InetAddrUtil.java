package com.zallador.pg.consumers.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.axis2.context.MessageContext;

/**
 * IPv4 address helpers for matching callers by address.
 */
public final class InetAddrUtil {

	private InetAddrUtil() {
	}

	/**
	 * The address the request came from (REMOTE_ADDR of the Axis2 context), or null.
	 */
	public static String getRemoteAddress(org.apache.synapse.MessageContext synCtx) {
		MessageContext axis2Ctx = ConsumerUtil.getAxis2Context(synCtx);
		Object addr = (axis2Ctx == null) ? null : axis2Ctx.getProperty(MessageContext.REMOTE_ADDR);
		return (addr == null) ? null : addr.toString();
	}

	/**
	 * The dotted IPv4 address as a number, e.g. "10.0.0.1" gives 167772161. Anything else is
	 * rejected with an IllegalArgumentException.
	 */
	public static long ipToLong(String address) {
		if (address == null) {
			throw new IllegalArgumentException("null address");
		}
		String[] parts = address.trim().split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException(address);
		}
		long value = 0;
		for (String part : parts) {
			int octet;
			try {
				octet = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(address, e);
			}
			if (octet < 0 || octet > 255) {
				throw new IllegalArgumentException(address);
			}
			value = (value << 8) | octet;
		}
		return value;
	}

	/**
	 * Whether the host name (or address) resolves to the given address.
	 */
	public static boolean isHostNameAddress(String hostName, String address) throws UnknownHostException {
		if (hostName == null || address == null) {
			return false;
		}
		if (hostName.trim().equals(address.trim())) {
			return true;
		}
		InetAddress target = InetAddress.getByName(address.trim());
		for (InetAddress a : InetAddress.getAllByName(hostName.trim())) {
			if (a.equals(target)) {
				return true;
			}
		}
		return false;
	}
}
