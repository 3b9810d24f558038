package com.zallador.pg.consumers;

import java.util.Collection;

/**
 * Where the consumer applications are kept between runs.
 */
public interface IConsumerStore {
	public Collection<Consumer> read();

	public void write(Collection<Consumer> consumers);
}
