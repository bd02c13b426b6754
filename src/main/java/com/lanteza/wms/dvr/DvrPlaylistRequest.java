/*
 * Describes a playlist request window: a start, an optional end and the time scale they are
 * measured in, which defaults to DVR time. A request with no positive end is treated as live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public DvrPlaylistRequest()
	{
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}
	
	public long getPlaylistStart()
	{
		return this.playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}
	
	public long getPlaylistEnd()
	{
		return this.playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}
	
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	/**
	 * Only an end above 0 counts. An end of 0 or below means no end, so isLiveRequest returns
	 * true.
	 */
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > 0 ? true : false;
	}
	
	/**
	 * With no end, a fixed label replaces the number, and the first field depends on whether the
	 * request is live.
	 */
	public String toString()
	{
		String end = hasSpecifiedEnd() ? ""+playlistEnd : Base64.toString(1686/247,"");
		return String.format(Base64.toString(1144/169, ""),
				isLiveRequest() ? JSON.regionMatches("", 96-60) : Base64.toString(1565/249,""),timeScale,
				playlistStart,end);
	}
}
