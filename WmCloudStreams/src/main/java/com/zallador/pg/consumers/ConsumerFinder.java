package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.InetAddrUtil;

import java.util.Collection;

import org.apache.synapse.MessageContext;

/**
 * The bean "consumerFinder": matches a request to one of the consumer applications of the
 * ConsumerManager by the rule in pg.consumer.id.type (set by IDConsumerMediator). IP_ADDRESS
 * matches the caller's address against the consumers' address ranges; the other rules are those
 * of IDTokenRule and WSSCertRule.
 */
public class ConsumerFinder implements IConsumerFinder {

	private final IDTokenRule tokenRule = new IDTokenRule();
	private final WSSCertRule certRule = new WSSCertRule();

	public String findConsumer(MessageContext synCtx) {
		Object type = synCtx.getProperty("pg.consumer.id.type");
		Collection<Consumer> consumers = ConsumerManager.getInstance().getAllConsumers();
		if (!(type instanceof ConsumerIDType)) {
			return "";
		}
		switch ((ConsumerIDType) type) {
		case XPATH:
			return tokenRule.getConsumerFromXPath(synCtx, consumers);
		case HOST_NAME:
			return tokenRule.getConsumerFromHost(synCtx, consumers);
		case IP_ADDRESS:
			String addr = InetAddrUtil.getRemoteAddress(synCtx);
			for (Consumer c : consumers) {
				if (addr != null && c.isInRange(addr)) {
					return c.getName();
				}
			}
			return "";
		case HTTP_USER:
			return tokenRule.getConsumerFromHttpUser(synCtx, consumers);
		case WSS_USER:
			return tokenRule.getConsumerFromWSSUser(synCtx, consumers);
		case WSS_CERT:
			return certRule.getConsumerFromCert(synCtx, consumers);
		default:
			return tokenRule.getConsumerFromCurrentSessionUser(synCtx, consumers);
		}
	}
}
