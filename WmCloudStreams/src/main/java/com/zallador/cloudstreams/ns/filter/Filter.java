package com.zallador.cloudstreams.ns.filter;

import com.wm.app.b2b.server.ServiceException;

/**
 * 
 * Filter abstraction. Filter would be responsible for validating filter parameter and accepting candidate(s)
 * 
 * @param <E> entity type to validate
 *
 */
public interface Filter<E> { 
	
	/**
	 * Validated the supplied filter parameter
	 * @return true if parameter is valid else false
	 */
	public boolean validate() throws ServiceException;
	
	/**
	 * Criteria to apply for accepting the entity against filter
	 * 
	 * @param entity provide the entity to perform validation against
	 * @return true if to be accepted else false if rejected
	 */
	public boolean accept(E entity);
}
