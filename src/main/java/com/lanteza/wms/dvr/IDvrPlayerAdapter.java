/*
 * Answers HTTP player requests against DVR stores: it picks the stream version to play, builds a
 * DvrPlaylistRequest from the request query map, checks whether a playlist can be served yet,
 * estimates a bitrate for a media type at a target time and supplies the alignment used for
 * multi-bitrate playlists.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager mgr, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest);
	/**
	 * Overload of the single-store check for a group of stores, as used when several renditions
	 * are served together.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest request);
	public int calcBitrate(IDvrStreamStore store, int mediaType, long targetTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext inf, IDvrStreamStore dvrStore, Map<String, String> queryAst);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext inf, List<IDvrStreamStore> dvrStores, Map<String, String> queryAst);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
}
