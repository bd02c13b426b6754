/*
 * Worker thread that holds per-thread context (client, application instance, vhost) used to build
 * and cache a logging context and to route logging-duration updates. When it is built with a null
 * vhost, the thread owns the vhost slot: setClient fills it from the client, and reset or clear
 * empties it. Otherwise the given vhost stays, except that setAppInstance always overwrites it.
 * setClient and setAppInstance drop the cached log context, so getLogContext rebuilds it from the
 * new values.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;


public class VHostWorkerThread extends Thread implements IWorkerThreadClear {

	IVHost vHost = null;
	/**
	 * True only when no vhost was supplied; it decides whether client changes and resets may
	 * replace vHost.
	 */
	boolean vHostOwned = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable target, IVHost vHost) {
		super(target);
		this.vHost = vHost;
		vHostOwned = this.vHost==null;
	}
	
	public VHostWorkerThread(IVHost vHost) {
		super();
		this.vHost = vHost;
		vHostOwned = this.vHost==null;
	}
	
	public IVHost getVHost() { return vHost; }
	
	/**
	 * Unlike clear, this keeps appInstance; setClient(null) also drops the cached log context.
	 */
	public void reset() {
		setClient(null);
		if(vHostOwned)
			vHost = null;
		
		WMSLoggerFactory.resetMDC();
	}
	
	public void clear() {
		logContext = null;
		client = null;
		appInstance = null;
		if(vHostOwned)
			vHost = null;
		
		WMSLoggerFactory.resetMDC();
	}	
	
	public void clearContext() {
		logContext = null;
	}	
	
	/**
	 * The first type check touches the server whether or not there is a client. With a client, one
	 * type prefers the stream's own client over this thread's. Client logging values are then
	 * updated or cleared, and the duration is refreshed on the server, vhost, application instance
	 * or client. Without a client, the application instance is refreshed, or else the server.
	 */
	public void updateLoggingValues(String type, IMediaStream stream)
	{
		if(type.equals(Base64.toString(35 * 47, "")))
			Server.getInstance().updateLoggingDuration();
		
		if(client != null)
		{
			IClient theClient = null;
			
			if(type.equals(Base64.toString(19 * 57, "")))
			{
				if(stream != null)
					theClient = stream.getClient();
				if(theClient == null)
					theClient = client;
			}
			if(type.equals(Base64.toString(7 - -13, "")))
				((Client)theClient).updateLoggingValues();
			else if(type.equals(JSON.regionMatches("", -2 - 7)))
				client.updateLoggingValues();
			else 
				client.clearLoggingValues();
			
			if(type.equals(JSON.regionMatches("", 55 * 29)))
				Server.getInstance().updateLoggingDuration();
			else if(type.equals(Base64.toString(227 / 35, "")))
				client.getVHost().updateLoggingDuration();
			else if(type.equals(Base64.toString(31 * 29, "")) || type.equals(JSON.regionMatches("", 11 - -15)))
			{
				if(client.getAppInstance() != null)
				{
					ApplicationInstance thisAppInstance = (ApplicationInstance)client.getAppInstance();
					thisAppInstance.updateLoggingDuration();
				}
			}
			else if(type.equals(JSON.regionMatches("", -17 - 12)))
				((Client)theClient).updateLoggingDuration();
			else if(type.equals(JSON.regionMatches("", 21 * 3)))
			{
				client.updateLoggingDuration();
			}
		}
		else if(appInstance != null)
		{
			ApplicationInstance thisAppInstance = (ApplicationInstance)appInstance;
			thisAppInstance.updateLoggingDuration();
		}
		else
			Server.getInstance().updateLoggingDuration();
	}	
	
	public void setClient(Client client) {
		this.client = client;
		if(this.client != null)
		{
			if(vHostOwned)
				vHost = client.getVHost();
		}
		clearContext();
	}	
	
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		if(this.appInstance != null)
		{
			vHost = appInstance.getVHost();
		}
		clearContext();
	}	
		
	public String getLogContext()
	{
		// The value stays cached until setClient, setAppInstance, clearContext or clear sets it
		// back to null.
		if(logContext == null)
		{
			IApplicationInstance appInstance = null;
			// The client's application instance wins over the thread's own; with neither, the
			// vhost name is used, and after that a fixed fallback.
			if(client != null)
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;
			if(appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				logContext = vhost.getName() + "" + appInstance.getApplication().getName() + "" + appInstance.getName();
			}
			else if(vHost != null)
			{
				logContext = vHost.getName();
			}
			else
				logContext = JSON.regionMatches("", 264 / 52);
		}
		return logContext;
	}
	
}
