/*
 * Rebuilds Smooth Streaming repeater messages that arrive in chunks on a live stream's video
 * channel and passes each finished message to the stream's Smooth Streaming packetizer. init
 * resolves the stream and packetizer names used as keys into the stream map. addVideoData appends
 * each chunk to a buffer. Once the buffer holds the requested size, it decodes a
 * SmoothStreamingRepeaterHolder and calls the matching fragment method on the packetizer, then
 * drops the buffer. The first video chunk after init, resetTimecodes or close rebuilds the
 * packetizer as a repeater edge. The audio and data channels only count bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> loggerClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Buffer for the message being assembled. It is allocated at the requested size on the first
	 * chunk and set back to null once a message is complete or the stream is reset.
	 */
	private byte[] videoBuffer = null;
	/**
	 * Key used with packetizerName for every packetizer lookup, removal and recreation in the
	 * stream map.
	 */
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int bufferOffset = 0;
	/**
	 * While true, the next addVideoData call first rebuilds the packetizer as a repeater edge.
	 * internalResetStream sets it back to true.
	 */
	private boolean repeaterPending = true; 
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();
		String origStreamName = MediaCasterItem.parseIdString(streamName).getName();
		
		// The URL-style decode runs only when the parsed name contains this marker. If the decode
		// returns null, streamName keeps the full unparsed media stream name, not origStreamName.
		if (origStreamName.indexOf(Base64.toString(45 - -30, "")) >= 0)
		{
			String newStreamName = LiveMediaStreamURL.decodeURLToStreamName(origStreamName);
			if (newStreamName != null)
				streamName = newStreamName;
		}
		else
		{
			streamName = origStreamName;
		}

		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Drops any partly assembled message so the next chunk starts a new buffer at offset zero, and
	 * arms the repeater-edge rebuild.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.toString(23 * 15, "")+getContextStr()+""+packetizerName);
		videoBuffer = null;
		bufferOffset = 0;
		repeaterPending = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 114 + 68)+getContextStr()+""+streamName+""+packetizerName);
		// The packetizer is removed before the reset. A later video chunk therefore recreates it
		// through resetRepeaterEdge.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removes the packetizer and recreates it (create flag true), then marks it as a repeater
	 * edge. Both steps run under the stream map's packetizer lock, so code that syncs on that lock
	 * sees either the old instance or the new one.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streamMap = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 358 / 59)+getContextStr()+""+streamName+""+packetizerName);
		synchronized(streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, packetizerName);

			ILiveStreamPacketizer lspSS = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			lspSS.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to finish the current message. For example, a requested size of 100 with
	 * audioLevel 40 gives 60.
	 */
	public int getAudioMissing(int requestedAudioBufferSize)
	{
		return requestedAudioBufferSize-super.audioLevel;
	}

	public int getDataMissing(int requestedDataBufferSize)
	{
		return requestedDataBufferSize-super.dataLevel;
	}

	public int getVideoMissing(int requestedVideoBufferSize)
	{
		return requestedVideoBufferSize-super.videoLevel;
	}
	
	/**
	 * Audio bytes are not stored, only counted. The level wraps to 0 once it reaches the requested
	 * size, so the next message counts from zero.
	 */
	public void addAudioData(byte[] audioBuffer, int offset, int length, int requestedAudioBufferSize, long timecode)
	{
		super.audioLevel += length;
		
		if (super.audioLevel >= requestedAudioBufferSize)
			super.audioLevel=0;
	}

	public void addDataData(byte[] audioBuffer, int offset, int length, int requestedDataBufferSize, long timecode)
	{
		super.dataLevel += length;
		
		if (super.dataLevel >= requestedDataBufferSize)
			super.dataLevel=0;
	}
	
	/**
	 * Allocates only when no buffer exists, and sets the level to 0 so the first chunk is copied
	 * to the start.
	 */
	private final void allocateVideoBuffer(int requestedVideoBufferSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[requestedVideoBufferSize];
			super.videoLevel = 0;
		}
	}
	
	/**
	 * For example, with a requested size of 1000 and chunks of 600 and 400 bytes: the first chunk
	 * is copied to offset 0 (level 600) and the second to offset 600 (level 1000). That triggers
	 * decode and dispatch, and then the buffer is cleared.
	 */
	public void addVideoData(byte[] videoBuffer, int offset, int length, int requestedVideoBufferSize, long timecode)
	{
		int pktType = -1;

		if (repeaterPending)
		{
			resetRepeaterEdge();
			repeaterPending = false;
		}

		allocateVideoBuffer(requestedVideoBufferSize);
		
		try
		{
			// If the copy fails, for instance because a chunk runs past the buffer end, the error
			// is logged. The level still advances by length.
			System.arraycopy(videoBuffer, offset, this.videoBuffer, super.videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(6 - -10, "")+getContextStr()+""+packetizerName+Base64.toString(13 * 37, "")+e.toString());
		}
		
		super.videoLevel += length;
		
		try
		{
			if (super.videoLevel >= requestedVideoBufferSize && this.videoBuffer != null)
			{
				MediaStreamMap streamMap = mediaStream.getStreams();

				// Passing true creates the packetizer if it is missing. Dispatch happens only when
				// the result is a LiveStreamPacketizerSmoothStreaming.
				ILiveStreamPacketizer lspSS = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (lspSS != null && lspSS instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming lspSmooth = (LiveStreamPacketizerSmoothStreaming)lspSS;
					lspSmooth.touch(System.currentTimeMillis());
					// Decodes the whole buffer, whose length is the requested size given when it
					// was allocated.
					SmoothStreamingRepeaterHolder pkt = SmoothStreamingRepeaterHolder.deserialize(this.videoBuffer, 0, this.videoBuffer.length);
					if (pkt != null)
					{
						pktType = pkt.getRepeaterType();
						
						// Type 100 is a control message. Only the one message compared here
						// triggers the same remove, recreate and mark-edge sequence as
						// resetRepeaterEdge.
						if (pktType == 100)
						{
							if (pkt.getRepeaterMessage().equals(Base64.toString(6 - 48, "")))
							{
								synchronized(streamMap.getLiveStreamPacketizerLock())
								{
									streamMap.removeLiveStreamPacketizer(streamName, packetizerName);

									ILiveStreamPacketizer lspNew = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
									lspNew.setRepeaterEdge(true);
									LiveStreamPacketizerSmoothStreaming lspSSNew = (LiveStreamPacketizerSmoothStreaming)lspNew;
								}
							}
						}
						else if (pktType == 6) // PlayReady Key Info
						{
							lspSmooth.setPlayReadKeyInfo(pkt.getPlayReadyKeyInfo());
						}
						else if (pkt.getType() == 9)
						{
							switch(pktType)
							{
								case 1:
									lspSmooth.startFragmentVideo(pkt.getStartTime());
									break;
								case 2:
									lspSmooth.addFragmentVideoMediaPacket(pkt.getStartTime(), pkt.getMediaPacket());
									break;
								case 3:
									lspSmooth.setFragmentVideoHeader(pkt.getStartTime(), pkt.getFragmentHeader(), pkt.getMediaInfoVideo());
									break;
								case 4:
									lspSmooth.endFragmentVideo(pkt.getStartTime(), pkt.getEndTime());
									break;
								case 5:
									lspSmooth.clearFragmentVideo();
									break;
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(72 + 96, "")+pktType+""+getContextStr()+""+packetizerName+"");
							}
						}
						else if (pkt.getType() == 8)
						{
							switch(pktType)
							{
								case 1:
									lspSmooth.startFragmentAudio(pkt.getStartTime());
									break;
								case 2:
									lspSmooth.addFragmentAudioMediaPacket(pkt.getStartTime(), pkt.getMediaPacket());
									break;
								case 3:
									lspSmooth.setFragmentAudioHeader(pkt.getStartTime(), pkt.getFragmentHeader(), pkt.getMediaInfoAudio());
									break;
								case 4:
									lspSmooth.endFragmentAudio(pkt.getStartTime(), pkt.getEndTime());
									break;
								case 5:
									lspSmooth.clearFragmentAudio();
									break;
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 117 + 56)+pktType+""+getContextStr()+""+packetizerName+"");
							}
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			// pktType is still -1 here if the failure came before a holder was decoded.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(41 * 21, "")+pktType+""+getContextStr()+""+packetizerName+JSON.regionMatches("", 61 * 57)+e.toString());
		}
		

		// Runs even after a copy or dispatch failure, so a bad message is discarded and the next
		// chunk starts a new buffer.
		if (super.videoLevel >= requestedVideoBufferSize)
		{
			super.videoLevel=0;
			this.videoBuffer=null;
		}
	}
	
}
