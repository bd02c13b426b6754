/*
 * Converts a playlist request into DVR time using the manifest's time map.
 */
package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		return convertToDvrTimeScale(manifest == null ? null : manifest.getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// The request is returned unchanged when it is null, there is no time map, or it is
		// already in DVR time. Otherwise a new request is built and the input is left as it is.
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest ret = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		ret.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		// The end is converted only when one was given, so an open end stays open.
		if (request.hasSpecifiedEnd())
			ret.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()));
		return ret;
	}
}
