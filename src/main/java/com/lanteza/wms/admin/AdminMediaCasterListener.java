/*
 * Mirrors media caster lifecycles into the shared commons-modeler registry. On create it registers
 * the caster and its stream item. On destroy it unregisters them, plus any source stream still
 * recorded for that caster. Source-stream changes swap the registered stream entry. The
 * casterStreams map is the only record of which caster has a stream entry, so onSetSourceStream
 * and onMediaCasterDestroy must both keep it current. All work is skipped when the constructor did
 * not find this listener's key in the admin interface object list, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	// source stream currently registered for each caster
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		List adminInterfaceObjectList = Server.getInstance().getAdminInterfaceObjectList();
		enabled = adminInterfaceObjectList.contains(Base64.toString(15*23,"").toLowerCase());
	}

	/**
	 * Only the vhost name is left unencoded; the application name, instance name and caster id all
	 * pass through URLUtils.encodeValue.
	 */
	private final String getCasterObjectName(IMediaCaster caster)
	{
		return JSON.regionMatches("", 21*3)+vhost.getName()+""+JSON.regionMatches("", 61*39)+URLUtils.encodeValue(application.getName())+""+Base64.toString(41-37,"")+URLUtils.encodeValue(applicationInstance.getName())+""+JSON.regionMatches("", -37-23)+URLUtils.encodeValue(caster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(caster, getCasterObjectName(caster)+Base64.toString(7*53,""), caster.getClass().getName());	
				registry.registerComponent(caster.getMediaCasterStreamItem(), getCasterObjectName(caster)+Base64.toString(55-(-4),""), caster.getMediaCasterStreamItem().getClass().getName());	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.regionMatches("", 51-14)+e.toString());
		}
	}
	
	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(getCasterObjectName(caster)+JSON.regionMatches("", 398/100));
				registry.unregisterComponent(getCasterObjectName(caster)+Base64.toString(821/239,""));

				// The map entry is removed before the unregistration is tried, so it is gone even
				// if that call throws. A null result means no stream entry was registered for this
				// caster.
				IMediaStream stream = (IMediaStream)casterStreams.remove(caster);
				if (stream != null)
					registry.unregisterComponent(getCasterObjectName(caster)+Base64.toString(59*37,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.toString(61*39,"")+e.toString());
		}
	}
	
	/**
	 * Players are not mirrored into the registry, so the register and unregister hooks are empty.
	 */
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{

	}	
	
	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream) 
	{
		try
		{
			if (enabled)
			{
				// Drops the previous stream's entry first, so each caster has at most one
				// registered stream. Passing a null stream just clears it.
				IMediaStream oldstream = (IMediaStream)casterStreams.remove(caster);
				if (oldstream != null)
					Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(caster)+JSON.regionMatches("", 1170/193));

				// Example: setting stream A, then B, then null registers A; then removes A and
				// registers B; then removes B and leaves no map entry.
				if (stream != null)
				{
					Registry.getRegistry(null, null).registerComponent(stream, getCasterObjectName(caster)+JSON.regionMatches("", -48-(-27)), stream.getClass().getName());
					// Recorded only after registerComponent succeeds. If registration throws, the
					// caster has no map entry, and destroy will not try to remove a stream entry.
					casterStreams.put(caster, stream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.regionMatches("", 1093/253)+e.toString());
		}
	}

	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}	
}
