package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.wm.app.b2b.server.jca.WmConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

/**
 * This class is responsible for handling the connections by enabling and disabling etc.,
 * And this also handles the statistics of the connection,and to query the connection state.
 *
 */
public class ConnectionUtils
{
    /**
     * This method is to enable the connection.
     */
    public static void enableConnection(IData pipeline) throws DetailedServiceException
    {
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The alias is passed on unchecked, even when it is missing.
        String connAlias = IDataUtil.getString(pipelineCursor, "connectionAlias"); //$NON-NLS-1$

        // Any Throwable, Errors included, is wrapped, with the original kept as the cause.
        try
        {
            CloudstreamConnectionDataNodeManager.setConnectionState(connAlias, "enabled"); //$NON-NLS-1$
        }
        catch(Throwable t)
        {
            pipelineCursor.destroy();
            throw new DetailedServiceException("Error while enabling the connection: " + t.getLocalizedMessage(), t); //$NON-NLS-1$
        }
        pipelineCursor.destroy();
    }
    
    /**
     * This method is to disable the connection this is the opposite method of the enable operation.
     */
    public static void disableConnection(IData pipeline) throws DetailedServiceException
    {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String connAlias = IDataUtil.getString(pipelineCursor, "connectionAlias"); //$NON-NLS-1$

        try
        {
            CloudstreamConnectionDataNodeManager.setConnectionState(connAlias, "disabled"); //$NON-NLS-1$
        }
        catch(Throwable t)
        {
            pipelineCursor.destroy();
            throw new DetailedServiceException("Error while disabling the connection: " + t.getLocalizedMessage(), t); //$NON-NLS-1$
        }
        pipelineCursor.destroy();
        
    }
    
    /**
     * This service will provide the statistics of
     * the cloud stream connection specified by the 
     * specified alias
     */
    public static void getConnectionStatistics(IData pipeline) throws DetailedServiceException
    {
        try
        {
            IDataCursor pipelineCursor = pipeline.getCursor();
            try
            {
            // This service reads the alias from "aliasName", whereas the enable, disable and query
            // services use "connectionAlias".
            String connectionAlias = IDataUtil.getString(pipelineCursor, "aliasName"); //$NON-NLS-1$
            
            CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
            // If the lookup returns null, the call fails here and is reported through the catch
            // below.
            IData detailedStats = getStatistics(connectionDataNode.getConnectionManager());
            
            IDataUtil.put(pipelineCursor, "connectionStatistics", detailedStats); //$NON-NLS-1$
            }
            finally
            {
                pipelineCursor.destroy();
            }
        }
        catch(Throwable t)
        {
            throw new DetailedServiceException("Error while retrieving the connection statistics: " + t.getLocalizedMessage()); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns null when there is no connection manager, so the caller stores a null statistics
     * entry.
     */
    private static IData getStatistics(WmConnectionManager cmgr)
    {
        if(cmgr == null)
        {
            return null;
        }
        
        int totalConnections = cmgr.getTotalConnections();
        int busyConnections = cmgr.getBusyConnections();
        int freeConnections = cmgr.getFreeConnections();
        long misses = cmgr.getMisses();
        long hits = cmgr.getHits();
        
        // Every figure is stored as a String, including the long hit and miss counts.
        IData stats = IDataFactory.create(new Object[][] {
                                                            { "TotalConnections", String.valueOf(totalConnections) }, //$NON-NLS-1$
                                                            { "BusyConnections", String.valueOf(busyConnections) }, //$NON-NLS-1$
                                                            { "FreeConnections", String.valueOf(freeConnections) }, //$NON-NLS-1$
                                                            { "TotalHits", String.valueOf(hits) }, //$NON-NLS-1$
                                                            { "TotalMisses", String.valueOf(misses) } //$NON-NLS-1$
                });
        
        return stats;
    }
    
    /**
     * This method is to query the connection state about various details about the connection
     * such as state of the connection
     * @throws DetailedException 
     */
    public static void queryConnectionState(IData pipeline) throws DetailedException
    {
        // The pipeline is read directly through ValuesEmulator, so no cursor is opened or
        // released.
        String connectionAlias = (String) ValuesEmulator.get(pipeline, "connectionAlias"); //$NON-NLS-1$
     
        // Only a missing alias is rejected; an empty one goes on to the lookup.
        if(connectionAlias ==  null){
          throw new DetailedException(ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0027").getMessage()); //$NON-NLS-1$
        }
        CloudstreamConnectionDataNode connectionDataNode= CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
        
        IData connectionStateData=connectionDataNode.queryConnectionState();
        
        String connectionState=ValuesEmulator.getString(connectionStateData,"connectionState"); //$NON-NLS-1$
        String hasError=ValuesEmulator.getString(connectionStateData,"hasError"); //$NON-NLS-1$
        String lastErrorTime=ValuesEmulator.getString(connectionStateData,"lastErrorTime"); //$NON-NLS-1$
        
        // The three values are copied without checks, so any value absent from the state data is
        // passed on as null.
        ValuesEmulator.put(pipeline, "connectionState", connectionState); //$NON-NLS-1$
        ValuesEmulator.put(pipeline, "hasError", hasError); //$NON-NLS-1$
        ValuesEmulator.put(pipeline, "lastErrorTime", lastErrorTime); //$NON-NLS-1$
    }
}
