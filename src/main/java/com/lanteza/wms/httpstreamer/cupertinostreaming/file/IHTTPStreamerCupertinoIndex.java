/*
 * Declares the operations of a streaming index: setup through init, filling through indexFile, and
 * then reading stream names, bitrates, codecs, encryption data, ID3 frames, timing and the
 * rendered playlist. The methods cover stream mode, bitrates, codecs, durations, play ranges and
 * caption requests. HTTPStreamerCupertinoIndexPlaylist has methods with matching signatures for
 * indexFile, fillChunk, the stream-name and bitrate lists, getStreamNameByBitrate and
 * getPlaylistStr.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * Receives the application context, the session and the request values: tune value, stream
	 * key, start key, request index, DVR window position and timed-text request.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String tuneValue, String streamKey, String indexStartKey, long requestIndex, long requestPlaylistDVRWindowPosition, TimedTextRequest timedTextRequest);
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public void open();
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem streamIndexItem);
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int i);
	public void setTitleStr(String titleStr);
	public String getTitleStr();
	public boolean isDoEncryption();
	public String getEncURL();
	public CupertinoEncInfo getEncInfo();
	public LiveStreamPacketizerCupertinoChunk getChunk(String name, boolean clearChunk);
	/**
	 * Fills the given chunk for one index item; clearChunk is passed through with the chunk.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean clearChunk);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	/**
	 * In HTTPStreamerCupertinoIndexPlaylist, this list can leave out names that getStreamNamesRaw
	 * keeps.
	 */
	public List<String> getStreamNames();
	public List<Long> getStreamBitrates();
	public List<String> getStreamNamesRaw();
	public int getStreamMode();
	public void setStreamMode(int mode);
	public int getAudioBitrate();
	public void setAudioBitrate(int bitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int bitrate);
	public int getAudioCodec();
	public void setAudioCodec(int audioCodecId);
	public int getID3Bitrate(boolean adjustedBitrate);
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr(int codecStringFormatId);
	public String getCodecsAudioStr(int codecStringFormatId);
	public String getResolutionStr();
	public double getDuration();
	public void setDuration(double duration);
	public WMSProperties getProperties();
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest captionRequest);
	/**
	 * In HTTPStreamerCupertinoIndexPlaylist, this returns null when no stream has that exact
	 * bitrate.
	 */
	public String getStreamNameByBitrate(long bitrate);
	/**
	 * Renders the playlist text from what indexFile collected.
	 */
	public String getPlaylistStr(boolean closeList);
}
