/*
 * Relays a live stream from the application instance into a Publisher, forwarding on each play
 * call only packets whose sequence numbers come after the last one forwarded. The constructor
 * records the newest packet already buffered, so only packets arriving later are sent. The first
 * play call that finds packets picks a start point: the newest packet, or an earlier keyframe when
 * startOnPreviousKeyFrame is set. sendPacket rebases every timecode against lastAbsTimecode plus
 * timeOffset, sends metadata once, and sends codec config before the first audio and first video
 * packet. play returns false once duration has elapsed or, if stopIfStreamMissing is set, once the
 * stream disappears.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after lastAbsTimecode has been subtracted, so output starts
	 * near this value.
	 */
	private long timeOffset = 0; 
	private String streamName = null;
	private boolean initialSeekPending = true;
	/**
	 * Sequence number of the last packet forwarded; -1 until known.
	 */
	private long lastSeq = -1;
	/**
	 * Base timecode for rebasing; sendPacket drops any packet older than this.
	 */
	private long lastAbsTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, video packets are skipped until a keyframe arrives; audio and data packets still
	 * pass.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoCodecConfig = true;
	private boolean sendAudioCodecConfig = true;
	/**
	 * Wall-clock limit in ms measured from the first play call; 0 means no limit.
	 */
	private long duration = 0;
	private boolean running = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;		// buffer in front of keyframe to start streaming
	/**
	 * Video time from the chosen earlier keyframe to the newest video packet; later calls hold
	 * back that much of the live edge.
	 */
	private long keyFrameLeadTime = 0;					// start time with respect to key frame
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamFileName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamFileName;
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		// Returning here leaves lastSeq and lastAbsTimecode at -1 and skips the debug flag lookup
		// below.
		if (stream == null)
			return;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return;
		
		AMFPacket amfPacket = playPackets.get(playPackets.size()-1);
		lastSeq = amfPacket.getSeq();
		lastAbsTimecode = amfPacket.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	public void close()
	{
	}
	
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		
		long realTimeNow = System.currentTimeMillis();
		
		// Fixed on the first call so the duration check measures from the start of playback.
		if (playStartTime < 0)
			playStartTime = realTimeNow;
		
		if (duration > 0)
		{
			if (realTimeNow-playStartTime >= duration)
			{
				running = false;
				return running;
			}
		}
		
		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
		{
			// With stopIfStreamMissing false the provider keeps returning true and polls again on
			// the next call.
			if (stopIfStreamMissing)
				running = false;
			
			return running;
		}
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() > 0)
		{
			if (realTimeStartTime < 0)
				realTimeStartTime = realTimeNow;
			
			if (initialSeekPending)
			{
				// Default start is the newest packet, with the stream's last keyframe sent up
				// front.
				AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
				
				AMFPacket keyFramePacket = stream.getLastKeyFrame();

				// Sums gaps between successive video timecodes, newest first, clamping negative
				// gaps to 0 and gaps over 1500 ms to 33 ms. Example: with gaps of 33 ms, the
				// search stops after about 125 frames once 4100 ms is reached.
				if (startOnPreviousKeyFrame)
				{
					// идем от последнего видеопакета назад не дальше чем на
					// startOnPreviousBufferTime (4100ms по умолчанию) в поисках keyframe
					long lastVideoTC = -1;					
					long packetBufferTime = 0;
					
					for (int i = (playPackets.size()-1); i >= 0; i--)
					{
						AMFPacket packet = playPackets.get(i);
						if (packet == null)
							continue;
						
						if (packet.getType() == 9)
						{
							long videoTC = packet.getAbsTimecode();
							if (lastVideoTC >= 0)
							{
								long packetTime = lastVideoTC-videoTC;
								if (packetTime < 0)
									packetTime = 0;
								
								if (packetTime > 1500)
									packetTime = 33;
								
								packetBufferTime += packetTime;
								if (packetBufferTime >= startOnPreviousBufferTime)
								{
									break;
								}
							}
							lastVideoTC = videoTC;
							
							// The found keyframe becomes the start point; keyFramePacket is nulled
							// so it is not also sent on its own.
							if (FLVUtils.isVideoKeyFrame(packet))
							{
								lastPacket = packet;
								keyFramePacket = null;
								
								// подсчитать длительность пакетов от текущего keyframe до последнего
								// определяется аналогично packetBufferTime, только отсчет идет в другую сторону
								
								long leadTime = packet.getAbsTimecode();
								lastVideoTC = leadTime;
								// Measures forward from the keyframe with the same clamping.
								// Example: keyframe at 5000, later video at 5033 and 5066 gives
								// leadTime 5066 and keyFrameLeadTime 66.
								for (int j = i+1; j < playPackets.size(); j++)
								{
									AMFPacket leadPacket = playPackets.get(j);
									if (leadPacket == null)
										continue;
									
									if (leadPacket.getType() != 9)
										continue;
									
									videoTC = leadPacket.getAbsTimecode();
									
									long packetTime = videoTC-lastVideoTC;
									if (packetTime < 0)
										packetTime = 0;

									if (packetTime > 1500)
										packetTime = 33; 
									
									leadTime += packetTime;
									
									lastVideoTC = videoTC;
								}
								keyFrameLeadTime = leadTime - lastPacket.getAbsTimecode();
								break;
							}
						}
					}
				}
				
				if (lastPacket != null)
				{
					// One less than the start packet's sequence number, so the loop below counts
					// that packet as new and sends it.
					lastSeq = lastPacket.getSeq()-1;
					lastAbsTimecode = lastPacket.getAbsTimecode();
				}
				
				// Sends an empty audio packet and then the keyframe, both at lastAbsTimecode, so
				// both go out at timeOffset; the empty packet also triggers the metadata send.
				if (keyFramePacket != null)
				{
					sendPacket(stream, publisher, null, lastAbsTimecode);
					sendPacket(stream, publisher, keyFramePacket, lastAbsTimecode);
				}
				
				initialSeekPending = false;
			}
			
			AMFPacket amfPacket = playPackets.get(playPackets.size()-1);
			if (amfPacket.getSeq() != lastSeq)
			{
				// there are new packets
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.toString(53 * 61, "")+playPackets.size()+""+amfPacket.getSeq()+""+lastSeq);
				
				// Assumes consecutive sequence numbers at the end of the list. Example: 100
				// packets, newest seq 550, lastSeq 545 gives offset 95, so indexes 95 to 99 are
				// sent. A negative result means packets were missed, so sending restarts at index
				// 0 behind a keyframe.
				int offset = (int)(playPackets.size() - (amfPacket.getSeq()-lastSeq));
				if (offset < 0)
				{
					waitingForKeyFrame = true;
					offset = 0;
				}
				
				int size = playPackets.size();
				
				
				// Walks back from the newest video packet with the same gap clamping and lowers
				// size until about keyFrameLeadTime of video is left out, keeping output that far
				// behind the live edge.
				if (keyFrameLeadTime > 0)
				{
					long keyFrameLeadCounter = 0;

					long lastVideoTC = -1;
					for (int i = (playPackets.size()-1); i >= 0; i--)
					{
						AMFPacket packet = playPackets.get(i);
						if (packet == null)
							continue;
						
						if (packet.getType() == 9)
						{
							long videoTC = packet.getAbsTimecode();
							if (lastVideoTC >= 0)
							{
								long packetTime = lastVideoTC-videoTC;
								if (packetTime < 0)
									packetTime = 0;
								
								if (packetTime > 1500)
									packetTime = 33;
								
								keyFrameLeadCounter += packetTime;
								if (keyFrameLeadCounter >=keyFrameLeadTime-1)
									break;
								
								size = i + 1;
							}
							lastVideoTC = videoTC;
						}
					}
				}
				
				for (int i = offset; i < size; i++)
				{
					AMFPacket packet = playPackets.get(i);
					if (waitingForKeyFrame)
					{
						if (packet.getType() == 9)
						{
							if (FLVUtils.isVideoKeyFrame(packet))
							{
								waitingForKeyFrame = false;
							}
							else 
								continue;
						}
					}

					sendPacket(stream, publisher, packet, -1);

					// Updated after each packet so the next call resumes right after the last one
					// sent.
					lastSeq = packet.getSeq(); 
				}
			}
		}
		
		return running;
	}

	/**
	 * Uses absTimeCode when it is zero or more, otherwise the packet's own timecode. Anything
	 * earlier than lastAbsTimecode is dropped before metadata is considered.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long absTimeCode)
	{
		long timecode = 0;
		if (absTimeCode < 0)
			timecode = packet.getAbsTimecode();
		else
			timecode = absTimeCode;
				
		long timecodeDelta = timecode-lastAbsTimecode;
		if (timecodeDelta < 0)
			return;
		
		timecode = timecodeDelta+timeOffset;

		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try 
				{
					IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
					if (metaProvider != null)
					{
						List<AMFPacket> packets = new ArrayList<AMFPacket>();
						// The metadata provider gets the original absTimeCode argument, which is
						// -1 for ordinary packets.
						metaProvider.onStreamStart(packets, absTimeCode);
						for(AMFPacket metaPacket:packets)
						{
							if (metaPacket == null)
								continue;
							
							if (metaPacket.getSize() <= 0)
								continue;
							
							byte[] data = metaPacket.getData();
							if (data == null)
								continue;
							
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", 3 + 27)+timecode);
							publisher.addDataData(data, data.length, timecode);	
						}
					}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.regionMatches("", 709 / 195)+e.toString());
				 	e.printStackTrace();
				}
			}
			// Cleared even when sending is disabled or fails, so metadata is attempted at most
			// once.
			metadataPending = false;
		}

		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.toString(49 - 36, "")+timecode+JSON.regionMatches("", 53 + 123));
			publisher.addAudioData(new byte[0], 0, timecode);
			return;
		}

		switch (packet.getType())
		{
			case 8:		// audio
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.regionMatches("", 880 / 250)+timecode+""+packet.getSeq());
				if (sendAudioCodecConfig)
				{
					// The config is looked up at this packet's timecode and sent at the same
					// outgoing timecode just ahead of it. The flag is cleared even when none is
					// found, so only the first audio packet triggers the lookup.
					AMFPacket amfPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());				
					if (amfPacket != null)
					{
						// send audio config packet
						publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), timecode);
					}
					sendAudioCodecConfig = false;
				}
				// send audio packet
				publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
				break;
			}
			case 9:		// video
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.regionMatches("", 824 / 199)+(FLVUtils.isVideoKeyFrame(packet) ? "" : "")+""+timecode+""+packet.getSeq());
				if (sendVideoCodecConfig)
				{
					AMFPacket amfPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (amfPacket != null)
					{
						// send video config packet
						publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), timecode);
					}
					// As with audio, only the first video packet triggers the config lookup.
					sendVideoCodecConfig = false;
				}
				// send video packet
				publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
				break;
			}
			case 18:	// data
			case 15:	// data
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.toString(42 - -63, "")+timecode+""+packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), timecode);	
				break;
			}
		}
	}
	
	public boolean seek(long timecode)
	{
		// Live input cannot be repositioned, so both seek overloads refuse.
		return false;
	}
	
	public boolean seek(long timecode, int frames)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * Takes effect only if set before the first play call that finds packets, because the start
	 * point is chosen once.
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
