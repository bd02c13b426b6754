package com.lanteza.wms.rtp;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

// Media stream for RTP tests: records the video packets written into it (timecode and bytes of each).
public class RTPTestStream implements InvocationHandler
{
	public static class Frame
	{
		public long timecode = 0;
		public ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	public List<Frame> frames = new ArrayList<Frame>();
	private long videoTC = 0;
	private Frame current = null;
	private WMSProperties properties = new WMSProperties();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		synchronized(frames)
		{
			if (name.equals("setVideoTC"))
				videoTC = ((Long)args[0]).longValue();
			else if (name.equals("startVideoPacket"))
			{
				current = new Frame();
				current.timecode = videoTC;
				frames.add(current);
			}
			else if (name.equals("addVideoData"))
				current.data.write((byte[])args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
		}
		if (name.equals("getProperties"))
			return properties;
		if (name.equals("getMediaIOPerformance"))
			return ioPerformance;
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return new Integer(0);
		if (type == long.class)
			return new Long(0);
		return null;
	}

	public List<Frame> snapshot()
	{
		synchronized(frames)
		{
			return new ArrayList<Frame>(frames);
		}
	}

	public RTPTrack createTrack(String name, int timescale) throws Exception
	{
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, this);
		RTPStream rtpStream = new RTPStream(null, name);
		Field streamField = RTPStream.class.getDeclaredField("stream");
		streamField.setAccessible(true);
		streamField.set(rtpStream, stream);
		rtpStream.setSession(new RTPSession(name));
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(timescale);
		return track;
	}
}
