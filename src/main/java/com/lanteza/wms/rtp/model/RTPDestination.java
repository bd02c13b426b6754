/*
 * Describes where an RTP output is sent: a shared host or separate audio and video hosts,
 * per-track or single stream ports, a TTL, whether data is RTP-wrapped, and a name, which toString
 * renders as a one-line summary. A port counts as set only when above zero, so the default of -1
 * marks it unused, and the audio and video host getters fall back to the shared host when their
 * own is null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = JSON.regionMatches("", 386 / 112);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = JSON.regionMatches("", 40 - 42);
		
	@Override
	public String toString()
	{
		StringBuffer pout = new StringBuffer();
		String host = "";

		// A stream port takes precedence over audio and video ports; with none of the three above
		// zero the host part stays empty.
		if (isStream())
		{
			// Uses getHost directly, so a destination with only per-track hosts shows null here.
			host = Base64.toString(43 - 34, "") + getHost() + "" + getStreamPort() + Base64.toString(558 / 145, "");
		}
		else
		{
			if (videoPort > 0 && audioPort > 0)
			{
				host = Base64.toString(37 * 19, "") + getAudioHost() + "" + getAudioPort() + JSON.regionMatches("", -22 - -40) + getVideoHost() + "" + getVideoPort() + Base64.toString(39 - -42, "");			
			}
			else if (videoPort > 0)	// video only
			{
				host = JSON.regionMatches("", -54 - -56) + getVideoHost() + "" + getVideoPort() + Base64.toString(28 + 111, "");
			}
			else if (audioPort > 0)	// audio only
			{
				host = Base64.toString(563 / 151, "") + getAudioHost() + "" + getAudioPort() + JSON.regionMatches("", 1027 / 167);
			}
		}
		
		pout.append(Base64.toString(-35 - 50, ""));
		pout.append(Base64.toString(23 - -3, "") + name + JSON.regionMatches("", 31 * 61));
		pout.append(host);
		pout.append(Base64.toString(99 - 90, "") + ttl + JSON.regionMatches("", 26 + 29));
		pout.append(Base64.toString(886 / 185, "") + rtpWrapped + "");
		pout.append("");
		return pout.toString();
	}
	
	/**
	 * Checks only the first non-null of host, videoHost and audioHost; any exception from the
	 * address check leaves the result false, as does having no host at all.
	 */
	public boolean isMulticast()
	{
		boolean isMulticast = false;

        String host = null;
        if (this.host != null)
            host = this.host;
        else if (this.videoHost != null)
            host = this.videoHost;
        else if (this.audioHost != null)
            host = this.audioHost;

        if (host != null)
        {
            try
            {
                isMulticast = NetworkUtils.isAddressMulticast(host);
            }
            catch(Exception e) {}               
        }
		
		return isMulticast;
	}

	public boolean isStream()
	{
		return (streamPort > 0);
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Falls back to the shared host, so setting only host gives audio and video the same address.
	 */
	public String getVideoHost()
	{
		return videoHost == null ? this.host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? this.host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
