package com.zallador.cloudstreams.client.common;

import java.util.List;

public interface Container<E> {
	public abstract int add(E element);
	/**
	 * it will insert the given E element at specified index position of this container.
	 * @param element to be inserted in this container
	 * @param index at which the given element is to be inserted.
	 */
	public abstract void add(int index,E element);
	/**
	 * it will remove the particular element provided as parameter.
	 * if the element exist.
	 * @param element which is to removed from the container
	 * @return element which is to removed from this container
	 */
	
	public abstract E remove(E element);
	/**
	 * When E is Integer, remove(3) binds to remove(int index), not remove(E). Pass
	 * Integer.valueOf(3) to remove by element.
	 */
	public abstract E remove(int index);
	
	public abstract E edit(int index);
	
	public abstract int size();
	
	public abstract List<E> getAllEntry();

	public E getEntry(int index);
	
}
