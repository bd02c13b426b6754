/*
 * Mirrors media streams into the shared commons-modeler registry. On create it registers the
 * stream, its media I/O performance object, its properties and, if present, its player. On destroy
 * it unregisters the same entries by name. The name prefix is rebuilt from the stream's current
 * source value and client each time, so both callbacks reach the same entries only if those values
 * are unchanged between create and destroy. All work is skipped when the constructor did not find
 * this listener's key in the admin interface object list, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		List adminInterfaceObjectList = Server.getInstance().getAdminInterfaceObjectList();
		enabled = adminInterfaceObjectList.contains(Base64.toString(29*25,"").toLowerCase());
	}
	
	/**
	 * A stream with a client gets the client id placed before its source value. A stream with no
	 * client uses the source value alone. Application and instance names are URL-encoded; the
	 * vhost name is not.
	 */
	private final String getStreamObjectName(IMediaStream stream)
	{
		String streamObjectName = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
			streamObjectName = client.getClientId()+""+streamObjectName;
		return Base64.toString(70+63,"")+vhost.getName()+""+JSON.regionMatches("", -24-(-22))+URLUtils.encodeValue(application.getName())+""+JSON.regionMatches("", 50-(-38))+URLUtils.encodeValue(applicationInstance.getName())+""+Base64.toString(1330/203,"")+streamObjectName;
	}
	
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// Computed once and reused for every entry, so all of this stream's entries share
				// one prefix.
				String streamObjectName = getStreamObjectName(stream);

				Registry registry = Registry.getRegistry(null, null);

				registry.registerComponent(stream, streamObjectName+JSON.regionMatches("", 47*27), stream.getClass().getName());
				registry.registerComponent(stream.getMediaIOPerformance(), streamObjectName+Base64.toString(208/38,""), stream.getMediaIOPerformance().getClass().getName());
				registry.registerComponent(stream.getProperties(), streamObjectName+Base64.toString(36+17,""), stream.getProperties().getClass().getName());
		
				IMediaStreamPlay player = stream.getPlayer();
				// The player is optional; a stream without one gets no player entry.
				if (player != null)
					registry.registerComponent(player, streamObjectName+JSON.regionMatches("", 773/218), player.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// A failure stops the remaining registrations for this stream, and the callback still
			// returns normally.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.toString(21*31,"")+e.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				String streamObjectName = getStreamObjectName(stream);
				
				Registry registry = Registry.getRegistry(null, null);

				registry.unregisterComponent(streamObjectName+Base64.toString(-42-(-13),""));
				registry.unregisterComponent(streamObjectName+Base64.toString(298/45,""));
				registry.unregisterComponent(streamObjectName+Base64.toString(61*19,""));
				// Looks at the player at destroy time, so a player entry is removed only if the
				// stream still has a player then.
				if (stream.getPlayer() != null)
					registry.unregisterComponent(streamObjectName+Base64.toString(62-19,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.toString(943/142,"")+e.toString());
		}
	}
}
