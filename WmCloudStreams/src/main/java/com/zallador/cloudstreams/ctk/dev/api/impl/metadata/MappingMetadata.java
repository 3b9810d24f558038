/*
 * Answers mapping-group metadata requests. For a map category it lists source map types with the
 * targets they support, and target map types with the sources they allow. The lists come from the
 * category's MapDescriptor. Results are written back through one cursor on the input, and that
 * cursor is destroyed on each exit path shown.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.CloudStreamsMapType;
import com.zallador.cloudstreams.mapper.MapDescriptor;
import com.zallador.cloudstreams.mapper.MapDescriptorHelper;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MappingMetadata extends MetadataManager {

	@Override
	public void getMetadata(MetadataType type, IData input) throws ServiceException {
		switch(type) {
			case MAPPING_GROUPS:
				mappingGroups(input);
				return;
			default:
				break;
		}
	}	
		
	/**
	 * With neither SOURCE nor TARGET given, every describable map type is listed on both sides.
	 * Otherwise only the named target and/or source is described, and an unknown name throws
	 * 0550.0100 (target) or 0550.0101 (source).
	 */
	public void mappingGroups(IData input) throws ServiceException
	{
		List<IData> sources = new ArrayList<IData>();
		List<IData> targets = new ArrayList<IData>();
		
		IDataCursor cursor = input.getCursor();
		
		String sourceString = IDataUtil.getString(cursor, MetadataConstants.SOURCE);
		String targetString = IDataUtil.getString(cursor, MetadataConstants.TARGET);
		String categoryStr = IDataUtil.getString(cursor, MetadataConstants.CATEGORY);
		// A missing or unknown CATEGORY resolves to null and throws 0550.0188.
		MapDescriptor.Category category = MapDescriptor.Category.getCategory(categoryStr);
		if(category == null) {
			// The cursor is destroyed before each throw so it is not left open.
			cursor.destroy();
			throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0188", new Object[] { categoryStr }).getMessage());
		}
		
		//get all sources and target types if both source and target is null
		if(targetString == null && sourceString == null) {
			for(CloudStreamsMapType mapType : CloudStreamsMapType.values()) {
				MapDescriptor mapDescriptor = MapDescriptorHelper.getMapDescriptor(mapType.name(),category);
				// A map type that the category's value mapper does not describe (LOOKUP; PARAMETER for
				// connections) is no mapping group of the category.
				if(mapDescriptor == null) {
					continue;
				}
				IDataMap sourceInfoMap = new IDataMap();
				sourceInfoMap.put(MetadataConstants.SOURCE_NAME, mapType.name());
				sourceInfoMap.put(MetadataConstants.DISPLAY_NAME, mapType.getDisplayName());
				sourceInfoMap.put(MetadataConstants.TARGETS, mappingGroupsAsIData(mapDescriptor.getSupportedMappings()));
				sources.add(sourceInfoMap.getIData());

				IDataMap targetInfoMap = new IDataMap();
				targetInfoMap.put(MetadataConstants.TARGET_NAME, mapType.name());
				targetInfoMap.put(MetadataConstants.DISPLAY_NAME, mapType.getDisplayName());
				targetInfoMap.put(MetadataConstants.SOURCES, mappingGroupsAsIData(mapDescriptor
						.getAllowedSources()));
				targets.add(targetInfoMap.getIData());
			}
		}
		else {
			
			// Target and source are handled independently, so both may be given and both will be
			// described.
			if(targetString != null) {
				MapDescriptor mapDescriptor = MapDescriptorHelper.getMapDescriptor(targetString,category);
				if(mapDescriptor == null) {
					cursor.destroy();
					throw new ServiceException(
							ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0100", new Object[] { targetString }).getMessage());
				}
				CloudStreamsMapType mapType = CloudStreamsMapType.getTypeForValue(targetString);
				IDataMap targetInfoMap = new IDataMap();
				targetInfoMap.put(MetadataConstants.TARGET_NAME, mapType.name());
				targetInfoMap.put(MetadataConstants.DISPLAY_NAME, mapType.getDisplayName());
				targetInfoMap.put(MetadataConstants.SOURCES, mappingGroupsAsIData(mapDescriptor
						.getAllowedSources()));
				targets.add(targetInfoMap.getIData());
			}
			
			if(sourceString != null) {
				MapDescriptor mapDescriptor = MapDescriptorHelper.getMapDescriptor(sourceString,category);
				if(mapDescriptor == null) {
					cursor.destroy();
					throw new ServiceException(
							ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0101", new Object[] { sourceString }).getMessage());
				}
				CloudStreamsMapType mapType = CloudStreamsMapType.getTypeForValue(sourceString);
				
				IDataMap sourceInfoMap = new IDataMap();
				sourceInfoMap.put(MetadataConstants.SOURCE_NAME, mapType.name());
				sourceInfoMap.put(MetadataConstants.DISPLAY_NAME, mapType.getDisplayName());
				sourceInfoMap.put(MetadataConstants.TARGETS, mappingGroupsAsIData(mapDescriptor
						.getSupportedMappings()));
				sources.add(sourceInfoMap.getIData());
			}
		}
		
		// SOURCE and TARGET are output keys as well as input keys, so the input strings are
		// replaced by IData arrays. An empty side is left unwritten, and any input value stays in
		// place.
		if(sources.size() != 0) {
			IDataUtil.put(cursor,MetadataConstants.SOURCE, 
					sources.toArray(new IData[sources.size()]));
		}
		
		if(targets.size()!= 0) {
			IDataUtil.put(cursor,MetadataConstants.TARGET, 
					targets.toArray(new IData[targets.size()]));
		}
		
		cursor.destroy();
	}

	/**
	 * A null collection yields an empty array rather than null.
	 */
	public IData[] mappingGroupsAsIData(Collection<CloudStreamsMapType> groups)
	{
		List<IData> mapGroups = new ArrayList<IData>();
		if (groups != null) {
			for (CloudStreamsMapType type : groups) {
				mapGroups.add(type.getAsIData());
			}
		}
		return mapGroups.toArray(new IData[mapGroups.size()]);
	}
}
