/*
 * Common base for video depacketizers; it writes finished packets with RTCP-synchronized
 * timecodes. sendPacket writes a packet only when time sync covers its timecode. For codec 7,
 * codec configuration must also be available, either through isCodecConfig or from SPS/PPS data
 * that is found in the packet and stored on the track. For the first written codec-7 packet,
 * getCodecConfig output is written ahead of it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first written packet, so the codec config is written at most once per
	 * instance.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerConfigItem)
	{
		super.init(context, rtpDePacketizerConfigItem);
	}

	/**
	 * Subclasses return true when codec config is already known; the default forces extraction
	 * from packets.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean doInterleave)
	{
		try
		{
			int timescale = track.getTimescale();

			boolean completeSyncRead = isCodecConfig(track);
			boolean isReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			
			// Builds and stores H.264-style config from the packet's SPS/PPS when none is known
			// yet; if none is found, the packet cannot be sent.
			if (packet.getCodec() == 7 && !completeSyncRead)
			{
				RTPPacketCodecConfigInfo info = packet.getH264CodecConfigInfo(track);
				if (info != null)
				{
					byte[] profLevel = track.getProfileLevelIdBytes();
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profLevel));
					completeSyncRead = true;
				}
			}

			if (!isReady)
			{
				if (!isReady)
					checkRTCPMissingWarning();
			}

			// A packet that fails either condition is dropped, not queued.
			if (isReady && (packet.getCodec() != 7 || completeSyncRead))
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

				if (isFirstPacket)
				{
					if (packet.getCodec() == 7)
					{
						byte[] codecConfig = getCodecConfig(track);

						if (debugLog)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.toString(270 / 84, "") + (codecConfig == null ? (JSON.regionMatches("", 32 + 36))
									: DebugUtils.formatBytes(codecConfig)));
						}
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, timecode, codecConfig);
					}

					isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(true);

				packet.write(track, timecode, doInterleave);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.toString(48 - 53, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
