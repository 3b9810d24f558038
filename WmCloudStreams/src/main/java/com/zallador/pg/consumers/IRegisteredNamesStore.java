package com.zallador.pg.consumers;

import java.util.Collection;

/**
 * Where the consumer names registered for each service are kept between runs.
 */
public interface IRegisteredNamesStore {
	public Collection<RegisteredConsumerNames> read();

	public void write(Collection<RegisteredConsumerNames> names);
}
