/*
 * Wraps another depacketizer and delivers its RTP packets in sequence-number order after a fixed
 * hold time. handleRTPPacket stores each new packet, under lock, both in a map keyed by sequence
 * number and in an arrival-ordered list. A daemon PacketSender thread, started on the first RTP
 * packet, wakes every senderSleepMillis. Once the oldest waiting packet is at least maxDelayMillis
 * old, it releases packets in sequence order from the next expected number. Numbers skipped during
 * release are recorded so late copies are rejected, and those records expire after
 * lostPacketTimeoutMillis. setDePacketizer must be called first because every other method
 * delegates to it, and setProperties must precede init for settings to take effect.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	/**
	 * A sequence number skipped during release and the time it was recorded, used for expiry.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long addedTime = 0;
		
		public LostPacket(int sequenceNumber, long addedTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.addedTime = addedTime;
		}
	}
	
	/**
	 * Holds the caller's buffer reference with offset and length; no copy is made here.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long receivedTime = 0;
	}

	private IRTPDePacketizer dePacketizer = null;

	private WMSProperties properties = new WMSProperties();

	private int maxDelayMillis = 500;
	private int senderSleepMillis = 10;
	private int lostPacketTimeoutMillis = -1;
	/**
	 * Caps how many skipped numbers one gap records.
	 */
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;

	private String streamName = "";

	private boolean needsStreamInfo = true;

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next expected sequence number; -1 until the first packet is released.
		 */
		private int lastSequenceNumber = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			List<String> messages = new ArrayList<String>();
			List<SortedRTPPacket> sendPackets = new ArrayList<SortedRTPPacket>();
			while(true)
			{
				try
				{
					long curTime = System.currentTimeMillis();
					long sendTime = curTime - maxDelayMillis;
					long lostTime = curTime - lostPacketTimeoutMillis;
		
					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> sortedMapBySequence = null;
						// Releases start at the expected number; if nothing is stored at or above
						// it, the whole map is used, so after a wrap the smallest number goes
						// next.
						if(lastSequenceNumber < 0)
						{
							sortedMapBySequence = packetsBySequence;
						}
						else
						{
							sortedMapBySequence = packetsBySequence.tailMap(lastSequenceNumber);
							if(sortedMapBySequence.size() <= 0)
								sortedMapBySequence = packetsBySequence;
						}
		
						if(lostQueue.size() > 0)
						{
							// The queue is in insertion order, so expiry stops at the first record
							// that is still fresh.
							while(lostQueue.size() > 0 && lostQueue.peek().addedTime <=  lostTime)
							{
								LostPacket lostPacket = lostQueue.remove();
								lostBySequence.remove(new Integer(lostPacket.sequenceNumber));
							}
						}
		
						// The trigger is the age of the oldest arrival, but the packet released is
						// the lowest sequence number in view, which may have arrived later.
						while(pendingPackets.size() > 0 && pendingPackets.peek().receivedTime <= sendTime && sortedMapBySequence.size() > 0)
						{
							SortedRTPPacket sortedRTPPacket = sortedMapBySequence.remove(sortedMapBySequence.firstKey());
							pendingPackets.remove(sortedRTPPacket);
							
							sendPackets.add(sortedRTPPacket);
							
							if(lastSequenceNumber < 0)
							{
								lastSequenceNumber = sortedRTPPacket.sequenceNumber;
							}
							else if(lastSequenceNumber != sortedRTPPacket.sequenceNumber)
							{
								if(logLostPackets)
									messages.add(Base64.toString(32 - -47, "") + streamName + "" + sortedRTPPacket.track.getTrackId() + Base64.toString(51 * 5, "") + lastSequenceNumber + JSON.regionMatches("", 47 * 39) + sortedRTPPacket.sequenceNumber);
								
								// remember the skipped sequence numbers so that late arrivals are dropped
								{
									// Records each number from the expected one up to but
									// excluding the released one, wrapping at 65536; expected 10
									// and released 13 records 10, 11 and 12, and at most
									// maxLostPerGap + 1 entries are recorded per gap.
									int sn = lastSequenceNumber;
									int snCount = 0;
									do
									{
										LostPacket lostPacket = new LostPacket(sn, curTime);
										lostBySequence.put(new Integer(sn), lostPacket);
										lostQueue.add(lostPacket);
										sn = (sn + 1) % 65536;
										snCount++;
									}
									while(sn != sortedRTPPacket.sequenceNumber && snCount <= maxLostPerGap);
								}
							}
		
							// When the next expected number wraps to 0, the view is reset to start
							// from 0 so packets after the wrap are released next.
							lastSequenceNumber = (sortedRTPPacket.sequenceNumber + 1) % 65536;
							if(lastSequenceNumber == 0)
								sortedMapBySequence = packetsBySequence.tailMap(lastSequenceNumber);
						}
					}
					
					// Forwarding happens outside the lock, so the inner depacketizer's work does
					// not block handleRTPPacket on the receiving thread.
					if(sendPackets.size() > 0)
					{
						for (SortedRTPPacket sRTPPacket : sendPackets)
							dePacketizer.handleRTPPacket(sRTPPacket.address, sRTPPacket.track, sRTPPacket.buffer, sRTPPacket.offset, sRTPPacket.length);
						
						sendPackets.clear();
					}
					
					if(messages.size() > 0)
					{
						for(String curMesg : messages)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(curMesg);
						
						messages.clear();
					}
					
					// The quit request is checked both before and after sleeping, so shutdown
					// takes effect within one sleep interval.
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					sleep(senderSleepMillis);
					
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception ex)
				{
			 		// The loop keeps running after an exception; only a quit request ends the
			 		// thread.
			 		WMSLoggerFactory.getLogger(null).error(Base64.toString(106 - 84, "") + streamName + Base64.toString(98 + 86, "") + ex.toString());
			 		ex.printStackTrace();
				}
			}
		}
	}

	private PacketSender packetSender = null;
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);

		maxDelayMillis = properties.getPropertyInt(JSON.regionMatches("", 33 * 21), maxDelayMillis);
		senderSleepMillis = properties.getPropertyInt(Base64.toString(10 - -34, ""), senderSleepMillis);
		logLostPackets = properties.getPropertyBoolean(JSON.regionMatches("", 19 * 23), logLostPackets);
		// Unless overridden, lost records live three hold times, for example 1500 ms when
		// maxDelayMillis is 500.
		lostPacketTimeoutMillis = (maxDelayMillis * 3);
		lostPacketTimeoutMillis = properties.getPropertyInt(JSON.regionMatches("", 407 / 126), lostPacketTimeoutMillis);
		maxLostPerGap = properties.getPropertyInt(Base64.toString(21 * 37, ""), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(Base64.toString(837 / 189, "") + maxDelayMillis);
		WMSLoggerFactory.getLogger(null).info(Base64.toString(896 / 138, "") + senderSleepMillis);
		WMSLoggerFactory.getLogger(null).info(Base64.toString(12 - -25, "") + logLostPackets);
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	/**
	 * quit only flags the thread, which stops at its next check; packets still queued are not
	 * forwarded.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if(packetSender != null)
			packetSender.quit();

		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, offset, length);
	}

	private boolean warnedNonRtp = true;
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long receivedTime = System.currentTimeMillis();

		// packets whose first byte is 0x47 bypass the sorter and are passed straight through
		if (buffer[offset] == 71)
		{
			dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
			// The warning is logged only for the first bypassed packet of this wrapper.
			if (warnedNonRtp)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(35 * 53, "") + streamName + "" + track.getTrackId() + Base64.toString(115 / 32, ""));
				warnedNonRtp = false;
			}
			
			return;
		}

		
		// needsStreamInfo stays true until an application instance is found, and the null check
		// keeps repeated passes from starting a second sender.
		if(needsStreamInfo)
		{
			RTPStream rtpStream = track.getStream();
			if(rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsStreamInfo = false;
				}
			}

			if(packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(JSON.regionMatches("", 57 * 27));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();
		
		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number.
		int sequenceNumber = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);

		sortedRTPPacket.sequenceNumber = sequenceNumber;
		sortedRTPPacket.address = address;
		sortedRTPPacket.track = track;
		sortedRTPPacket.buffer = buffer;
		sortedRTPPacket.offset = offset;
		sortedRTPPacket.length = length;
		sortedRTPPacket.receivedTime = receivedTime;
		
		Integer sequenceInteger = new Integer(sequenceNumber);
		
		synchronized(lock)
		{
			// A packet whose number was recorded as skipped is dropped, and its record is removed.
			// A duplicate of a packet still waiting is ignored.
			if(lostBySequence.remove(sequenceInteger) == null && !packetsBySequence.containsKey(sequenceInteger))
			{
				pendingPackets.add(sortedRTPPacket);
				packetsBySequence.put(sequenceInteger, sortedRTPPacket);
			}
		}
	}

}
