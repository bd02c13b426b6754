/*
 * Play side of an RTP session. On each play call it gathers the packets due now, either from the
 * session's file reader or from the live stream of the same name, and hands each to the packetizer
 * of every track of matching type, writing to the given output. Most other play controls do
 * nothing, and length and size report 0.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;
import java.util.List;

public class MediaStreamRTPPlay extends MediaStreamPlay
{
	protected RTPPlayer player = new RTPPlayer();
	protected long rtpTargetAudioPacketSeq = -1;
	protected long rtpTargetVideoPacketSeq = -1;

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	/**
	 * The cast to int keeps only the low 32 bits of seq; the full value stays in this object as a
	 * long.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpTargetAudioPacketSeq = seq;
		player.setNextAudioSequence((int)seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpTargetVideoPacketSeq = seq;
		player.setNextVideoSequence((int)seq);
	}

	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public int play(OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, long[] sentStats)
	{
		// Nothing is sent, and 0 is returned, before the RTP stream exists or after the parent is
		// closed.
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream == null || !parent.isOpen())
			return 0;

		List<AMFPacket> packets = null;
		if (rtpStream.getMediaReader() != null)
		{
			// The reset flag is cleared right after use, so the VOD buffer is rebuilt only once
			// per request.
			if (rtpStream.isResetPlayStream())
			{
				player.resetVOD();
				rtpStream.setResetPlayStream(false);
			}
			// Reads up to 1000 timecode units ahead into the player's buffer, then takes only the
			// packets whose time has come by the wall clock.
			player.peekVODPackets(rtpStream, 1000);
			packets = player.getVODPackets(System.currentTimeMillis());
		}
		else
			packets = player.getLivePackets(parent.getStreams().getStream(parent.getName()));

		int written = 0;
		List<String> trackNames = rtpStream.getTrackNames();
		// A packet goes to every track of its type, and tracks without a packetizer are skipped;
		// the result sums what handleAMFPacket returns for each.
		for (AMFPacket packet : packets)
		{
			for (String trackName : trackNames)
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				if (track == null || track.getTrackType() != packet.getType() || track.getRTPPacketizer() == null)
					continue;
				written += track.getRTPPacketizer().handleAMFPacket(out, parent, track, packet, packet.getAbsTimecode());
			}
		}
		return written;
	}

	public boolean play()
	{
		return parent.isOpen();
	}

	public void seek(int offset)
	{
	}

	public void pause(int pause, long position)
	{
	}

	public void pauseRaw(int pause, long position)
	{
	}

	public void reset(boolean closeFiles)
	{
	}

	public void resetNoLookup()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}
}
