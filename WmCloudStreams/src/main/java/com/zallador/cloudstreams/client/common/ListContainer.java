/*
 * A Container backed by a List: either a new ArrayList or a given list used directly, so changes
 * show in both. add returns the index of the new entry, and remove(E) returns the entry only when
 * it was found.
 */
package com.zallador.cloudstreams.client.common;

import java.util.ArrayList;
import java.util.List;

public class ListContainer<E> implements Container<E>{
	
	private List<E> list;
	
	public ListContainer(){
		list = new ArrayList<E>();
	}

	public ListContainer(List<E> s){
		list = s;
	}
	
	public int add(E e) {
		list.add(e);
		return list.size() -1;
	}

	@Override
	public void add(int i, E e) {
		list.add(i,e);
	}

	public E remove(E e) {
		boolean removed = list.remove(e);
		E entry = (removed) ? e : null;
		return entry;
	}
	
	public E remove(int i){
		return list.remove(i);
	}
	
	public E edit(int i){
		return null;
	}
	
	public int size(){
		return list.size();
	}
	
	@Override
	public List<E> getAllEntry() {
		return list;
	}

	@Override
	public E getEntry(int i) {
		return list.get(i);
	}

}
