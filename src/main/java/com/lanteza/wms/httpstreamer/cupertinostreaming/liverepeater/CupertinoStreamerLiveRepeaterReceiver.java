/*
 * Replays serialized Cupertino repeater commands, carried on a live stream's video channel, onto a
 * Cupertino packetizer held in the stream map. init works out the stream name and packetizer name.
 * addVideoData gathers fragments until a command's declared size is reached, then turns the bytes
 * into a CupertinoRepeaterHolder and dispatches on its repeater type: codec setup, chunk start and
 * end, TS data, reset, or a message. The first video fragment after init or a reset first rebuilds
 * the packetizer as a repeater edge. Audio and data only move their level counters, and close and
 * resetTimecodes drop any partial command and re-arm that rebuild.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> thisClass = CupertinoStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	/**
	 * Holds the bytes of the one command now being assembled; null between commands, so the next
	 * fragment allocates a fresh buffer of that command's declared size.
	 */
	private byte[] videoBuffer = null;
	
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts TS entries added since the last chunk end; only written here, never read.
	 */
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	/**
	 * Stays true until the first video fragment rebuilds the packetizer as a repeater edge;
	 * internalResetStream sets it back to true.
	 */
	private boolean repeaterSetupPending = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();
		
		// The id string is parsed to get the bare name. A name containing the marker is decoded
		// from URL form. If that decode returns null, streamName keeps the full stream.getName()
		// value, not the parsed name.
		String sname = MediaCasterItem.parseIdString(streamName).getName();
		
		if (sname.indexOf(Base64.toString(55 + 25, "")) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(sname);
			if (decodedStreamName != null)
			{
				this.streamName = decodedStreamName;
			}
		}
		else
		{
			this.streamName = sname;
		}
		
		this.packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	/**
	 * Joins application, instance and stream names into the prefix used on every log line here.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + ""
				+ appInstance.getName() + ""
				+ streamName;
	}
	
	/**
	 * Dropping videoBuffer is what restarts assembly at offset 0, because ensureVideoBuffer resets
	 * videoLevel only when it finds the buffer null.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(thisClass).info(
				Base64.toString(110 + 80, "") + getContextStr() + ""
						+ packetizerName);
		
		videoBuffer = null;
		
		chunkCount = 0;
		audioChunkCount = 0;
		
		repeaterSetupPending = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(thisClass).info(
				JSON.regionMatches("", 99 + 97) + getContextStr()
						+ "" + streamName + "" + packetizerName);

		// The packetizer is removed only after super.close(), using the resolved name from init.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}
	
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		internalResetStream();
	}
	
	/**
	 * Removal and re-creation happen under the packetizer lock, so no other thread can see the
	 * name missing or fetch the old packetizer in between.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(thisClass).info(Base64.toString(-34 - -18, "") + getContextStr() + ""
				+ streamName + "" + packetizerName);
		
		//clear old packetizer manager info
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);

			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to finish the current item: size 1000 with level 600 gives 400.
	 */
	public int getAudioMissing(int size)
	{
		return (size - audioLevel);
	}
	
	public int getDataMissing(int size)
	{
		return (size - dataLevel);
	}
	
	public int getVideoMissing(int size)
	{
		return (size - videoLevel);
	}
	
	/**
	 * Audio bytes are not kept. The level just wraps to 0 once it reaches size: fragments of 200
	 * and 100 toward size 300 go 200, then 300, then 0.
	 */
	public void addAudioData(byte[] data, int offset, int len, int size, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= size)
			audioLevel = 0;
	}
	
	public void addDataData(byte[] data, int offset, int len, int size, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= size)
			dataLevel = 0;
	}
	
	private final void ensureVideoBuffer(int size)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[size];
			videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] data, int offset, int len, int size, long timecode)
	{
		// Setup runs before any bytes are buffered, so the first command already lands on the
		// rebuilt edge packetizer.
		if (repeaterSetupPending)
		{
			this.resetRepeaterEdge();
			repeaterSetupPending = false;
		}
		
		ensureVideoBuffer(size);
		
		try
		{
			// Each fragment is appended at the current level; for size 500, fragments of 300 and
			// 200 fill offsets 0–299, then 300–499.
			System.arraycopy(data, offset, videoBuffer, videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.toString(41 - -58, "") + getContextStr() + ""
					+ packetizerName + Base64.toString(29 * 63, "") + e.toString());
		}
		
		// The level advances by len whether or not the copy succeeded.
		videoLevel += len;
		
		int repeaterType = -1;
		
		try
		{
			// Dispatch happens only once the whole declared size has arrived.
			if (videoLevel >= size && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				// A packetizer of any other type gets no dispatch, and the assembled command is
				// still dropped below.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					
					liveStreamPacketizerCupertino.touch(System.currentTimeMillis());

					// The full buffer is always deserialized; a null holder is skipped without
					// logging.
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();
						
						switch (repeaterType)
						{
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
								liveStreamPacketizerCupertino.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
								liveStreamPacketizerCupertino.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case CupertinoRepeaterHolder.REPEATER_START:
								liveStreamPacketizerCupertino.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),
										holder.getEncMethod(),
										holder.getEncUrl(),
										holder.getEncRepeaterBytes(),
										holder.getEncIVBytes(),
										holder.getEncKeyFormat(),
										holder.getEncKeyFormatVersion(),
										holder.getEncPlayReadyHeader());
								break;
							case CupertinoRepeaterHolder.REPEATER_END:
								chunkCount = 0;
								liveStreamPacketizerCupertino.endChunkTS(holder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_TS:
								chunkCount++;
								liveStreamPacketizerCupertino.addToChunkTS(holder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_RESET:
								liveStreamPacketizerCupertino.resetStream();
								break;
							case CupertinoRepeaterHolder.REPEATER_STARTAUDIO:
								liveStreamPacketizerCupertino.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),
										holder.getEncMethod(),
										holder.getEncUrl(),
										holder.getEncRepeaterBytes(),
										holder.getEncIVBytes(),
										holder.getEncKeyFormat(),
										holder.getEncKeyFormatVersion(),
										holder.getEncPlayReadyHeader());
								break;
							case 12:
								audioChunkCount = 0;
								liveStreamPacketizerCupertino.endChunkAudioTS(holder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_TSAUDIO:
								audioChunkCount++;
								liveStreamPacketizerCupertino.addToChunkAudioTS(holder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_MSG:
								// A message equal to this string rebuilds the packetizer under the
								// lock, the same way resetRepeaterEdge does. The local references
								// are then repointed to the new instance.
								if (holder.getRepeaterMessage().equals(JSON.regionMatches("", -53 - 36)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(thisClass).error(JSON.regionMatches("", 892 / 201) + repeaterType + ""
										+ getContextStr() + "" + packetizerName + "");
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.toString(-8 - 6, "") + repeaterType
					+ "" + getContextStr()
					+ "" + packetizerName + JSON.regionMatches("", 17 * 27) + e.toString());
		}
		
		// After a complete command the buffer is dropped, even if dispatch failed or was skipped,
		// so the next fragment starts a new command.
		if (videoLevel >= size)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
}
