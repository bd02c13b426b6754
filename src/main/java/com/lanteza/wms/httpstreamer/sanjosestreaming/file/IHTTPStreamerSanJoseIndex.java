/*
 * Defines the contract for an index. init receives the context, session, stream name and
 * extension, play window and caption request. open, indexFile and close manage the underlying
 * media. getChunk returns chunk data for a client and chunk number. The remaining methods expose
 * stream names, bitrates, the playlist text, ABST data, the play window, the caption request and a
 * transcoder session.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex {

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String user, String ext, String name, long playStart, long playDuration, TimedTextRequest timedTextRequest);
	public void indexFile(IHTTPStreamerSession httpSession);
	
	public void close();
	public void open();
	
	/**
	 * Implementations may return null; the live index always does.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int clientId, long chunkNumber);
	
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	
	public String getStreamName();
	/**
	 * Unlike getStreamNamesRaw, implementations may resolve aliases here and drop names that fail
	 * to resolve.
	 */
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getBitrates();

	public String getPlaylistStr();
	public byte[] getABSTData(String paramStr);
	/**
	 * Maps bitrate text back to a stream name, or null when no entry matches.
	 */
	public String bitrateStrToStreamName(String bitrateStr);

	public long getPlayStart();
	public void setPlayStart(long playStart);

	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);

	public TranscoderVODSession getTranscoderSession();
}
