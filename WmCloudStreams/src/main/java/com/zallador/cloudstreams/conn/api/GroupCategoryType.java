/*
 * Maps the lowercase strings general, auth and custom to group categories. getTypeForValue matches
 * one string and returns null when nothing matches. getTypesForValues applies that match to each
 * string in an array and stops at the first one that fails.
 */
package com.zallador.cloudstreams.conn.api;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.ArrayList;
import java.util.List;

public enum GroupCategoryType 
{
	GENERAL("general"), AUTH("auth"), CUSTOM("custom");
	
	private String groupCategoryValue = null;

	public String getValue()
	{
		return groupCategoryValue;
	}
	
	
	private GroupCategoryType(String grpType)
	{
		groupCategoryValue = grpType;
	}
	
	/**
	 * Get the GroupCategoryType type for the string value passed in.
	 * @param grpType to validate.
	 * @return valid group type or null if not valid.
	 */
	static public GroupCategoryType getTypeForValue(String grpType)
	{
		GroupCategoryType[] gTypes = GroupCategoryType.values();
		for (GroupCategoryType type :gTypes)
		{
			// Case is ignored, so "AUTH" and "Auth" both give AUTH; a null argument matches no
			// constant and yields null.
			if (type.groupCategoryValue.equalsIgnoreCase(grpType)){
				return type;
			}
		}
		return null; 
	}
	
	static public List<GroupCategoryType> getTypesForValues(String[] grpTypes) throws Exception{
		// A null array returns null, while an empty array returns an empty list.
		if(grpTypes == null) return null;
		
		List<GroupCategoryType> grpList = new ArrayList<GroupCategoryType>();
		for(String type: grpTypes){
			GroupCategoryType typeForValue = getTypeForValue(type);
			if(typeForValue == null) throw new Exception(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0228", new Object[]{type}).getMessage());
			grpList.add(typeForValue);
		}
		return grpList;
	}

}
