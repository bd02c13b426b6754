/*
 * Passes every RTP and RTCP packet to the wrapped depacketizer and, when startup managed to open a
 * record file, also appends each packet to that file. Each record is a marker string, the packet
 * length, the milliseconds since the first recorded packet (both via BufferUtils.longToByteArray),
 * then the raw packet bytes. startup builds the file name from the stream name and the track's RTP
 * input port, using the application instance's stream file mapper, and shutdown closes the file.
 * writeLock serializes writes from the RTP and RTCP paths with opening and closing the file, so
 * records do not interleave.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Null when the stream, application instance or file mapper gave no file.
	 */
	private File recordFile = null;
	private RandomAccessFile recordStream = null;
	private Object writeLock = new Object();
	/**
	 * Shared by the RTP and RTCP paths so both time offsets count from the same first recorded
	 * packet. It stays -1 until then.
	 */
	private long startTimeMillis = -1;

	public RTPDePacketizerWrapperPortRecorder()
	{
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The packet is delivered before recording, so a failed write never blocks delivery.
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if(recordStream == null)
			return;
		
		synchronized(writeLock)
		{
			try
			{
				long nowMillis = System.currentTimeMillis();
				if (startTimeMillis == -1)
					startTimeMillis = nowMillis;
				
				long timeOffsetMillis = nowMillis - startTimeMillis;
				// Same record layout as in handleRTPPacket, but the marker string is built from a
				// different argument.
				String sentinelStr = JSON.regionMatches("", 1026/161);
				recordStream.write(sentinelStr.getBytes());
				recordStream.write(BufferUtils.longToByteArray(len));		
				recordStream.write(BufferUtils.longToByteArray(timeOffsetMillis));		
				recordStream.write(bytes, offset, len);		
			}
			catch(Exception e)
			{
				// A failed write is only logged, so the packet is missing from the file though
				// already delivered.
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 22-(-60))+recordFile+JSON.regionMatches("", 27*59)+e.toString());
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if(recordStream == null)
			return;
		
		synchronized(writeLock)
		{
			try
			{
				long nowMillis = System.currentTimeMillis();
				if (startTimeMillis == -1)
					startTimeMillis = nowMillis;
				
				// For example, a packet arriving 1500 ms after the first recorded one is stored
				// with offset 1500.
				long timeOffsetMillis = nowMillis - startTimeMillis;
				String sentinelStr = JSON.regionMatches("", 15-(-13));
				recordStream.write(sentinelStr.getBytes());
				recordStream.write(BufferUtils.longToByteArray(len));		
				recordStream.write(BufferUtils.longToByteArray(timeOffsetMillis));		
				recordStream.write(bytes, offset, len);		
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(9*25, "")+recordFile+JSON.regionMatches("", 29*49)+e.toString());
			}
		}		
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if (recordStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					recordStream.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 86-18)+recordFile+Base64.toString(-23-(-62), "")+e.toString());
				}
				// Set to null even if close failed, so later packets skip recording.
				recordStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 533/128)+recordFile);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream == null)
			return;
			
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if (appInstance == null)
			return;
		
		IMediaStream stream = rtpStream.getStream();
		// Appending the input port number gives each track on its own port a separate file.
		String streamName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
		recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, Base64.toString(387/105, ""), null);
		if (recordFile != null)
		{
			try
			{
				// An existing file is passed to FileUtils.versionFile before a new one is opened
				// at the same path.
				if (recordFile.exists())
					FileUtils.versionFile(recordFile);
				
				synchronized(writeLock)
				{
					recordStream = new WowzaRandomAccessFile(recordFile, Base64.toString(7*21, ""));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(97+90, "")+recordFile+Base64.toString(19-(-5), "")+e.toString());
			}
			// Logged whenever a file was resolved, even if opening it failed above.
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 92-88)+recordFile);
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
}
