/*
 * Holds the same three lowercase group strings as a second enum, with no getter for the string.
 * getTypeForValue looks a string up ignoring case and returns null on no match. getTypesForValues
 * converts an array in order and keeps duplicates.
 */
package com.zallador.cloudstreams.conn.api;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.ArrayList;
import java.util.List;

public enum GroupType {
	GENERAL("general"),AUTH("auth"), CUSTOM("custom");
	
	private String grpType = null;
	private GroupType(String grpType){
		this.grpType = grpType;
	}
	
	/**
	 * Get the GroupType for the string passed in.
	 * @param grpType to validated.
	 * @return valid group type or null if not valid.
	 */
	static public GroupType getTypeForValue(String grpType){
		GroupType[] gTypes = GroupType.values();
		for (GroupType type :gTypes){
			if(type.grpType.equalsIgnoreCase(grpType)){
				return type;
			}
		}
		return null;
	}
	
	static public List<GroupType> getTypesForValues(String[] grpTypes) throws Exception{
		if(grpTypes == null) return null;
		
		List<GroupType> grpList = new ArrayList<GroupType>();
		for(String type: grpTypes){
			GroupType typeForValue = getTypeForValue(type);
			// Any unmatched or null entry throws an Exception whose message carries that entry, so
			// no partial list is returned.
			if(typeForValue == null) throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0228", new Object[]{type}).getMessage());
			grpList.add(typeForValue);
		}
		return grpList;
	}
}
