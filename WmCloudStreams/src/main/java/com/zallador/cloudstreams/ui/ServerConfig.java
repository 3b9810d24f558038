/*
 * Puts the version, build and applied patch names of the CloudStreams package manifest into the
 * service pipeline. Nothing is added when the package has no manifest. Patch names come from the
 * "name" field of each patch_history entry, and null or empty names are skipped.
 */
package com.zallador.cloudstreams.ui;

import com.zallador.cloudstreams.Constants;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the version, build and patches of the CloudStreams package.
 *
 */
public class ServerConfig {

	public static void getServerAttributes(IData pipeline) throws ServiceException 
	{
		IDataCursor cursor = pipeline.getCursor();
		Manifest cloudstreamsManifest =  PackageManager.getManifest( Constants.IS_PACKAGE_NAME );
		
		if (cloudstreamsManifest != null)
		{
			String version = cloudstreamsManifest.getVersion() ;
			if ( version != null && !version.isEmpty() )
			{
				String [] tokens = version.split( "\\." );
				// Versions with more than four dot-separated parts are cut to four; for example,
				// 10.5.0.1.23 becomes 10.5.0.1. Versions with four or fewer parts stay unchanged.
				if ( tokens.length > 4 )
				{
					//only publish the first four version parts
					version = tokens[0] + "." + tokens[1] + "." + tokens[2] + "." + tokens[3]; 
				}
			}
			
			Values values = cloudstreamsManifest.getProperties();
			String build = ValuesEmulator.getString(values, "build");
			
			boolean foundUpdates = false ;
			List<String> patchList = new ArrayList<>();
			
			// "patches" is added whenever the history has entries, even if every name was empty,
			// in which case it is an empty array. With no history the key is absent.
			IData [] patchHistory = (IData[]) cloudstreamsManifest.getProperty( "patch_history" );
			
			if (patchHistory != null && patchHistory.length > 0)
			{
				foundUpdates = true ;
				for ( int i=0;i<patchHistory.length;i++ )
				{
					String updateName = processPatchHistoryEntry( patchHistory[i] );
					
					if ( updateName != null && ! updateName.isEmpty() )
					{
						patchList.add( updateName );
					}
				}
			}
		
			ValuesEmulator.put(pipeline, "build", build);
			ValuesEmulator.put(pipeline, "version", version);
			
			if ( foundUpdates )
				ValuesEmulator.put( pipeline, "patches", patchList.toArray( new String[patchList.size()] ) );
		}
		
		cursor.destroy();
	}
	
	private static String processPatchHistoryEntry(IData patchHistoryEntry) 
	{
		String updateName = null;
		IDataCursor cursor = patchHistoryEntry.getCursor();
		
		// An entry without a "name" key yields null, which the caller skips.
		if (cursor.first("name")) 
		{
			updateName = IDataUtil.getString(cursor);
		}
		cursor.destroy();
		return updateName;
	}
}
