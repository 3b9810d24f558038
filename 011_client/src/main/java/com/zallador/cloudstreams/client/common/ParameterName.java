/*
 * Identifies a parameter by name and ParameterValue.Type; key() joins the type qualifier and the
 * name with a dot, except for Custom, which uses the bare name, so System with timeout gives
 * core.timeout. equals needs the exact same class and compares qualifier and name, and hashCode
 * and toString use the key.
 */
package com.zallador.cloudstreams.client.common;

public class ParameterName {


	
	protected String name;
	/**
	 * Parameter type.
	 */
	protected ParameterValue.Type type;
	
	
			 
		public ParameterName(String parameter, ParameterValue.Type type) {
			this.name = parameter;
			this.type = type;
		}

		public String getName() {
			return this.name;
		}
		
		public ParameterValue.Type getType() {
			return this.type;
		}

		public String key()
		{
			return this.isCustomType() ? name : type.qualifier() + "." +name;
		}
		
		public boolean isCustomType() {
			return type == ParameterValue.Type.Custom;
		}
		
		@Override
		public boolean equals(Object o){
			if(o == null || (o.getClass() != getClass())) {
				return false;
			} 
			if(o instanceof ParameterName){
				ParameterName other = (ParameterName) o;
				// System and Runtime share the qualifier core, so they compare equal for the same
				// name.
				return this.type.qualifier().equals(other.type.qualifier()) && this.name.equals(other.name);
			}
			
			return false;
			
			
		}

		@Override
		public int hashCode(){
			return key().hashCode();
		}
		@Override
		public String toString(){
			return key();
		}

	}
