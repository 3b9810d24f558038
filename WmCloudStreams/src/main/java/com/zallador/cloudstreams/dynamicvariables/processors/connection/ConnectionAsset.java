/*
 * Holds one connection node's data as IData, together with its package and namespace name, and
 * reads the two property groups nested under its cloudNodeProperties entry. Subclasses decide
 * where the data comes from, either the live namespace or the node.ndf file. The shared XMLCoder
 * is used by the file-based subclass to read and write it.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.XMLCoder;

public class ConnectionAsset {
    private String packageName;
    private String nsName;
    /**
     * Null until a subclass calls setConnectionData; the group getters dereference it, so the data
     * must be loaded first.
     */
    private IData connectionData;
    private XMLCoder coder;


    protected ConnectionAsset(String packageName, String nsName){
        this.coder = new XMLCoder();
        this.packageName = packageName;
        this.nsName = nsName;
    }

    protected String getPackageName() {
        return packageName;
    }

    protected String getNsName() {
        return nsName;
    }

    public IData getConnectionData() {
        return connectionData;
    }

    protected XMLCoder getCoder() {
        return coder;
    }

    protected void setConnectionData(IData connectionData) {
        this.connectionData = connectionData;
    }

    /**
     * ConnectionTemplateLoader puts merged values into the IData returned here, then saves the
     * whole connection data.
     */
    public IData getConnectionGroupProperties() {
        IDataCursor cursor = getCloudNodeNodeProperties().getCursor();
        IData connGrpProps = IDataUtil.getIData(cursor, "connectionGroupProperties");
        cursor.destroy();
        return connGrpProps;
    }

    public IData getConnectionManagerProperties() {
        IDataCursor cursor = getCloudNodeNodeProperties().getCursor();
        IData connGrpProps = IDataUtil.getIData(cursor, "connectionManagerProperties");
        cursor.destroy();
        return connGrpProps;
    }

    /**
     * Both property groups sit under this entry; IDataUtil.getIData gives null when the key is
     * absent.
     */
    private IData getCloudNodeNodeProperties() {
        IDataCursor connectionDataCursor = getConnectionData().getCursor();
        IData cloudNodeProperties = IDataUtil.getIData(connectionDataCursor, "cloudNodeProperties");
        connectionDataCursor.destroy();
        return cloudNodeProperties;
    }
}
