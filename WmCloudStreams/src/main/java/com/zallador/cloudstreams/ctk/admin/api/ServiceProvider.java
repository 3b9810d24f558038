/*
 * Declares the pipeline operations an admin plug-in implements; AdminService finds implementations
 * through ServiceLoader and forwards each call, passing the same IData, to the last one found.
 */
package com.zallador.cloudstreams.ctk.admin.api;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

public interface ServiceProvider {

	public void publish(IData idata) throws ServiceException;
	public void install(IData idata) throws ServiceException;
	public void deploy(IData idata) throws ServiceException;
	public void unDeploy(IData idata) throws ServiceException;
	public void upload(IData idata) throws ServiceException;
	public void download(IData idata) throws ServiceException;
	public void exportProvider(IData idata) throws ServiceException;
	public void inspectArchive(IData idata) throws ServiceException;
	/**
	 * AdminService.importProvider calls this method, so the delegating name and this name differ.
	 */
	public void importArchive(IData idata) throws ServiceException;
}
