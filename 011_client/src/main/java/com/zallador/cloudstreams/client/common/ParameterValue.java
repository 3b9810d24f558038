/*
 * Extends ParameterName with a Serializable value and defines Type, whose System and Runtime
 * constants share the qualifier core while Custom has an empty one. Equality adds the value to the
 * qualifier and name comparison, while hashCode stays on the key, so equal objects hash alike.
 */
package com.zallador.cloudstreams.client.common;

import java.io.Serializable;

public class ParameterValue extends ParameterName {

	public enum Type {

		System("core"), Runtime("core"), Custom("");
		private String qualifier;

		Type(String qualifier) {
			this.qualifier = qualifier;
		}

		public String qualifier() {
			return this.qualifier;
		}
	}

	private Serializable value;

	public ParameterValue(String parameter, Serializable value, Type type) {
		super(parameter, type);
		this.value = value;
	}

	/**
	 * Without a type the parameter is Custom, so its key is the bare name.
	 */
	public ParameterValue(String parameter, Serializable value) {
		this(parameter, value, Type.Custom);
	}

	public Serializable getValue() {
		return value;
	}

	public void setValue(Serializable value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null || (o.getClass() != getClass())) {
			return false;
		} 
		if(o instanceof ParameterValue){
			ParameterValue other = (ParameterValue) o;
				return this.type.qualifier().equals(other.type.qualifier()) && this.name.equals(other.name) && other.value.equals(this.value) ;
		}
		return false;
		
			
	}
	
	@Override 
	public int hashCode(){
		return key().hashCode();
	}
	
}
