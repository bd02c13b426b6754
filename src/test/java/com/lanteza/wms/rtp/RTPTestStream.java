/*
 * Acts as the IMediaStream behind an RTP track, through a dynamic proxy. createTrack builds a
 * track whose RTPStream has its stream field set by reflection to a proxy that calls invoke.
 * invoke records each started video or audio packet as a Frame, with the timecode set before it
 * and the bytes added after it. It answers a few getters with fixed objects and returns false,
 * zero or null for everything else. Tests read frames through snapshot and split interleaved RTSP
 * output with interleavedPackets.
 */
package com.lanteza.wms.rtp;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

// Media stream for RTP tests: records the video and audio packets written into it (timecode and bytes of each).
public class RTPTestStream implements InvocationHandler
{
	public static class Frame
	{
		public long timecode = 0;
		public ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	public List<Frame> frames = new ArrayList<Frame>();
	public AMFPacket audioCodecConfig = null;
	private long packetTC = 0;
	private Frame current = null;
	private WMSProperties properties = new WMSProperties();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();

	/**
	 * setVideoTC or setAudioTC must come before the start call, because a new frame takes the last
	 * timecode set. Data calls need a started frame, since current stays null until the first
	 * start call.
	 */
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		// Recording happens under the frames lock, which snapshot also takes.
		synchronized(frames)
		{
			if (name.equals("setVideoTC") || name.equals("setAudioTC"))
				packetTC = ((Long)args[0]).longValue();
			else if (name.equals("startVideoPacket") || name.equals("startAudioPacket"))
			{
				current = new Frame();
				current.timecode = packetTC;
				frames.add(current);
			}
			else if (name.equals("addVideoData") || name.equals("addAudioData"))
				current.data.write((byte[])args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
		}
		if (name.equals("getProperties"))
			return properties;
		if (name.equals("getMediaIOPerformance"))
			return ioPerformance;
		if (name.equals("getAudioCodecConfigPacket"))
			return audioCodecConfig;
		// Primitive return types get their zero value, because a null returned for a boolean, int
		// or long fails when the proxy unboxes it.
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return new Integer(0);
		if (type == long.class)
			return new Long(0);
		return null;
	}

	/**
	 * Copies the list under the same lock, so the copy never includes a half-added frame; the
	 * Frame objects themselves are shared, not copied.
	 */
	public List<Frame> snapshot()
	{
		synchronized(frames)
		{
			return new ArrayList<Frame>(frames);
		}
	}

	// the RTP (or RTCP) packets on one channel of an interleaved RTSP byte stream
	public static List<byte[]> interleavedPackets(byte[] wire, int channel)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		int pos = 0;
		// Each frame is a 4-byte header (marker, channel, 16-bit big-endian length) followed by
		// the payload, and the loop stops once a header no longer fits. Example: header bytes
		// 0x24, 1, 0, 12 on channel 1 give a 12-byte packet and advance pos by 16. The input must
		// end on a frame boundary, because a length past the end makes arraycopy throw.
		while (pos + 4 <= wire.length)
		{
			int length = ((wire[pos+2] & 0xff) << 8) | (wire[pos+3] & 0xff);
			if (wire[pos+1] == channel)
			{
				byte[] packet = new byte[length];
				System.arraycopy(wire, pos + 4, packet, 0, length);
				packets.add(packet);
			}
			// Frames on other channels are stepped over by their length.
			pos += 4 + length;
		}
		return packets;
	}

	public RTPTrack createTrack(String name, int timescale) throws Exception
	{
		// The proxy implements only IMediaStream and routes every call to invoke on this object.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, this);
		RTPStream rtpStream = new RTPStream(null, name);
		// RTPStream takes its stream from the private field stream, which is written here by
		// reflection.
		Field streamField = RTPStream.class.getDeclaredField("stream");
		streamField.setAccessible(true);
		streamField.set(rtpStream, stream);
		rtpStream.setSession(new RTPSession(name));
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		// The track gets type 9 and the given timescale; its id is always trackID=1.
		track.setTrackType(9);
		track.setTimescale(timescale);
		return track;
	}
}
