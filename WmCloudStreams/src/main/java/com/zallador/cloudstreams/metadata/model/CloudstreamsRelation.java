package com.zallador.cloudstreams.metadata.model;

import com.wm.data.IData;

/**
 * Maps a source value to a target value, each with its own type. getContext names the level at
 * which the mapping is kept.
 */
public interface CloudstreamsRelation {
	
	/**
	 * Returns the name of the relation
	 */
	public String getName();
	
	/**
	 * returns the source value that is mapped to the target
	 */
	public String getSourceValue();
	
	/**
	 * Returns the source type 
	 */
	public String getSourceType();
	
	/**
	 * Returns the target value
	 */
	public String getTargetValue();
	
	/**
	 * Returns the target type
	 */
	public String getTargetType();
	
	/**
	 * Returns the boolean representation of required attribute
	 */
	public boolean isRequired();
	
	/**
	 * Returns the boolean representation of fixed attribute
	 */
	public boolean isFixed();
	
	/**
	 * Returns the level where the particular mapping are maintained
	 */
	public String getContext();
	
	/**
	 * Returns the IData representation for this mapping. 
	 */
	public IData toIData();
	
}
