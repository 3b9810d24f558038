package com.zallador.cloudstreams.connection.handlers;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

/** This class encapsulates a SOAPBody (or SOAPHeader block) in CloudStreams. The block consists of metadata IData node pairs
 *  
 *
 */
public class CloudstreamSoapBlock {
	
	
	/**
	 * @return the metadata
	 */
	public NSRecord getMetadata() {
		return metadata;
	}


	/**
	 * @param metadata the metadata to set
	 */
	public void setMetadata(NSRecord metadata) {
		this.metadata = metadata;
	}


	/**
	 * @return the data
	 */
	public IData getData() {
		return data;
	}


	/**
	 * @param data the data to set
	 */
	public void setData(IData data) {
		this.data = data;
	}


	private NSRecord metadata=null;
	
	private IData data=null;

	/**
	 * Package scope; only classes in this package create blocks. The data is held by reference and
	 * can be swapped later through setData.
	 */
	CloudstreamSoapBlock(NSRecord metadata, IData data)
	{
		this.metadata=metadata;
		this.data=data;
	}
	

}
