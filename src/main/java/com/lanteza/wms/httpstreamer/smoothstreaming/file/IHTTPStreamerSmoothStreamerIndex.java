/*
 * Index contract for one stream and play range, set by init. It serves the playlist text and
 * fragments looked up by media type and index, and hands out separate PlayReady encryptors for
 * audio and video.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile();
	public void close();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public PacketFragmentList getFragment(int type, int index, long clientID, boolean isPreparing);
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
}
