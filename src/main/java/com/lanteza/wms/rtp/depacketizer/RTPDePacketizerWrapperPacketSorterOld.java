/*
 * Holds incoming RTP packets in a map sorted by sequence number and hands them to the wrapped
 * depacketizer on a background thread, each after a fixed delay measured on a wall-clock timeline.
 * The first RTP packet sets the timeline origin (startTimeMillis, baseTimecode) and starts the
 * sender thread. From then on, handleRTPPacket adds entries and the sender thread removes them,
 * both while holding the packetMap lock. If the oldest queued packet drifts too far from the
 * timeline, the timeline is re-anchored on that packet and queued packets still too far out are
 * discarded. RTCP packets and lifecycle calls go straight to the wrapped depacketizer, and
 * shutdown only asks the thread to stop.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Static, so every instance adds this offset to each raw RTP timestamp before converting it to
	 * milliseconds.
	 */
	public static long debugTSOffset = 0;
	
	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender sender = null;
	/**
	 * Keyed by sequence number, so firstKey is the lowest sequence queued and late arrivals are
	 * still released in order. A repeated sequence replaces the earlier entry.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 until the first RTP packet arrives. handleRTPPacket uses this to set up the timeline and
	 * start the sender only once.
	 */
	private long startTimeMillis = -1;
	private long baseTimecode = -1;
	private int bufferDelayMs = 500;
	private int senderIntervalMs = 10;
	private int maxOutOfSyncMs = 2000;
	private boolean logSequenceGaps = false;
	private WMSProperties properties = new WMSProperties();
	
	private String streamContext = "";
	private boolean needStreamContext = true;
	
	/**
	 * Holds a reference to the caller's array, not a copy, plus the packet's offset, length,
	 * timecode in milliseconds and sequence.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte [] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			this.quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long nowMillis = System.currentTimeMillis();
					// Maps the wall clock onto the packet timeline. For example, with baseTimecode
					// 1000 and 300 ms elapsed, tsNow is 1300, so a packet at 700 is due because
					// 700+500 < 1300.
					long tsNow = baseTimecode + (nowMillis - startTimeMillis);
					boolean needResync = false;
					String resyncTrackId = null;
					
					while(true)
					{
						PacketItem pitem = null;
						
						synchronized(packetMap)
						{
							if (packetMap.size() == 0)
								break;
							
							Long firstSeq = packetMap.firstKey();
							PacketItem fpitem = packetMap.get(firstSeq);
							
							// Distance of the head packet from its due time. With the defaults the
							// limit is 2500. A packet at 5000 against tsNow 1300 gives |5500-1300|
							// = 4200, which triggers a resync.
							long sdt = Math.abs(fpitem.adjTimecode + bufferDelayMs - tsNow);
							if (sdt > bufferDelayMs + maxOutOfSyncMs)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 57*47)+streamContext+""+fpitem.rtpTrack.getTrackId()+Base64.toString(22+41, "")+sdt);
								needResync = true;
								startTimeMillis = System.currentTimeMillis();
								// Makes the head packet due exactly now. The strict < test below
								// releases it on a later pass, and this pass ends because pitem
								// stays null.
								baseTimecode = fpitem.adjTimecode + bufferDelayMs;
								resyncTrackId = fpitem.rtpTrack.getTrackId();
							}
							else if (fpitem.adjTimecode + bufferDelayMs < tsNow)
							{
								pitem = fpitem;
								packetMap.remove(firstSeq);
							}
						}
						
						// Either the head is not yet due or a resync just happened, so draining
						// stops until the next tick.
						if (pitem == null)
							break;
						
						// keep the stream marked as active
						pitem.rtpTrack.getRTPStream().touch();

						// Delivery happens outside the packetMap lock, so new packets can still be
						// queued meanwhile.
						synchronized(pitem.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(pitem.socketAddr, pitem.rtpTrack, pitem.bytes, pitem.offset, pitem.len);
							
							if (logSequenceGaps)
							{
								// Compares each released packet with the previous one. lastSeq
								// belongs to this thread and spans every track routed through this
								// wrapper.
								if (lastSeq != -1 && pitem.seq != (lastSeq+1))
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 11*63)+streamContext+""+pitem.rtpTrack.getTrackId()+JSON.regionMatches("", 43*31)+lastSeq+JSON.regionMatches("", -66-23)+pitem.seq);
								}
								lastSeq = pitem.seq;
							}
						}
						
						synchronized(this)
						{
							if(quitRequested)
							{
								running = false;
								break;
							}
						}
					}
					
					if (needResync)
					{
						int removeCnt = 0;
						List<Long> keyList = new ArrayList<Long>();
						
						synchronized(packetMap)
						{
							// Copies the keys so the map lock is not held for the whole scan.
							keyList.addAll(packetMap.keySet());							
						}

						// Combines the nowMillis taken before the resync with the new
						// startTimeMillis, so tsNow2 sits at or just below the new anchor. Entries
						// at least delay+maxOutOfSync from it are removed.
						long tsNow2 = baseTimecode + (nowMillis - startTimeMillis);
						for(Long key:keyList)
						{
							PacketItem pitem = packetMap.get(key);
							if (pitem != null)
							{
								long sdt = Math.abs(pitem.adjTimecode + bufferDelayMs - tsNow2);
								if (sdt >= (bufferDelayMs + maxOutOfSyncMs))
								{
									synchronized(packetMap)
									{
										packetMap.remove(key);
										removeCnt++;
									}
								}
							}							
						}
						
						if (removeCnt > 0)
						{
							int totalItemsLeft = 0;
							synchronized(packetMap)
							{
								totalItemsLeft = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(Base64.toString(43*57, "")+streamContext+""+resyncTrackId+JSON.regionMatches("", 36+50)+removeCnt+Base64.toString(63*39, "")+totalItemsLeft);
						}
					}
					
					
					// The quit flag is checked before and after the sleep, so a quit takes effect
					// within about one senderIntervalMs.
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							return;
						}
					}
					
					sleep(senderIntervalMs);		
					
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					// Any exception is logged and the outer loop keeps running. The thread ends
					// only by seeing quitRequested.
					WMSLoggerFactory.getLogger(null).error(Base64.toString(-59-(-60), "")+streamContext+Base64.toString(71+64, "")+e.toString());
					e.printStackTrace();
				}
			}
			
		}
	}
	
	public RTPDePacketizerWrapperPacketSorterOld()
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
	
	public static void setDebugTSOffset(long dbgTSOffset)
	{
		System.out.println(JSON.regionMatches("", 49*27)+dbgTSOffset);
		debugTSOffset = dbgTSOffset;
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// pass through the RTCP packets
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Called before the item is built, whose key and seq both come from sequence.longValue().
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// Reads the 4-byte RTP header timestamp at offset+4.
		long packetTimecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		packetTimecode += debugTSOffset;
		
		// Converts timescale units to milliseconds. For example, 180000 at timescale 90000 becomes
		// 2000.
		packetTimecode = Math.round(packetTimecode * 1000.0 / rtpTrack.getTimescale());
			
		// Retried on every packet until the stream and its application instance are both
		// available.
		if (needStreamContext)
		{
			
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamContext = appInstance.getContextStr()+""+rtpStream.getStreamName();
					needStreamContext = false;
				}
			}
		}
		
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			baseTimecode = packetTimecode;
			
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName(JSON.regionMatches("", 495/148));
			sender.start();
		}		
		
		PacketItem pitem = new PacketItem();
		pitem.socketAddr = socketAddr;
		pitem.rtpTrack = rtpTrack;
		pitem.bytes = bytes;
		pitem.offset = offset;
		pitem.len = len;
		pitem.adjTimecode = packetTimecode;
		pitem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// The same value as pitem.seq becomes the sort key.
			packetMap.put(new Long(sequence.longValue()), pitem);
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
		// Reads from the properties merged in by setProperties, so that call must come before init
		// for overrides to apply.
		bufferDelayMs = properties.getPropertyInt(JSON.regionMatches("", 45*11), bufferDelayMs);
		senderIntervalMs = properties.getPropertyInt(JSON.regionMatches("", 29+28), senderIntervalMs);
		maxOutOfSyncMs = properties.getPropertyInt(JSON.regionMatches("", -66-43), maxOutOfSyncMs);
		logSequenceGaps = properties.getPropertyBoolean (Base64.toString(41*33, ""), logSequenceGaps);
		WMSLoggerFactory.getLogger(null).info(Base64.toString(34+75, "")+bufferDelayMs);
		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -30-44)+senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.toString(62+38, "")+logSequenceGaps);
	}

	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * quit only sets a flag. Any packets still queued when the thread sees it stay undelivered.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (sender != null)
		{
			sender.quit();
		}
		sender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	/**
	 * Span in milliseconds between the lowest and highest sequence queued, or -1 when empty.
	 * Sequences 10 at 4000 and 25 at 4480 give 480.
	 */
	public long getPacketMapDuration()
	{
		long durationMs = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem pitem0 = packetMap.get(packetMap.firstKey());
				PacketItem pitem1 = packetMap.get(packetMap.lastKey());
				durationMs = pitem1.adjTimecode - pitem0.adjTimecode; 
			}
		}
		
		return durationMs;
	}
}
