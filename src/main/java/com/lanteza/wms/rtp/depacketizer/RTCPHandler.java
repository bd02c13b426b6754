/*
 * Parses incoming RTCP compound packets for an RTP track and keeps the wall-clock/timecode anchor
 * that maps RTP timestamps onto a millisecond timeline. It also forwards SDES items to registered
 * listeners and can answer each packet with a receiver report. handleRTCPPacket walks the
 * sub-packets: sender reports feed setTimeSyncValues, and SDES chunks become name/value maps
 * passed to notifyEventSDES. Depacketizers call isTimeSyncReady before convertTimeSyncTimecode.
 * isTimeSyncReady may install a fallback anchor when no sender report arrives in time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

    class RTCPTests
    {
        long startTime = 0;
        long endTime = 0;

        public RTCPTests(long startTime, long endTime)
        {
    		this.startTime = startTime;
    		this.endTime = endTime;
        }
    }

	/**
	 * A value of -1 means no anchor yet. A timeSyncOffset of -1 tells convertTimeSyncTimecode to
	 * recompute the offset from the current anchor.
	 */
	private long timeSyncWallClock = -1;
	private long timeSyncTimecode = -1;
	private long timeSyncOffset = -1L;
	
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * waitStartTime is set on the first not-ready check, and minTimecode holds the smallest
	 * timecode passed to isTimeSyncReady.
	 */
	private long waitStartTime = -1;						
	private long minTimecode = -1;

	private long lastReportTime = -1;						
	private long lastSenderTime = -1;						

	private RTPTrack syncTrack = null;						

	/**
	 * Extends the 32-bit RTP timestamp from sender reports so it keeps increasing across
	 * wraparound.
	 */
	private RolloverLong rtpTimestampRollover = new RolloverLong(32);
	
	private boolean sendRtcpRr = false;
	private boolean skipReceiverReport = false;
	
	private IRTPDePacketizer depacketizer = null;

	private long ssrc = 0;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		// Random SSRC that identifies this receiver in outgoing reports.
		ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
	/**
	 * Starts from an 8-byte empty receiver report (version 2, type 201, length 1 word, our SSRC).
	 * If the receiver report handler fills in a report block at byte 8, the header is upgraded to
	 * a count of 1 and 32 bytes are sent.
	 */
	private final void sendRtcpResponse(SocketAddress clientAddr,
															RTPTrack track,
															byte[] buffer,
															int offset,
															int packetLen,
															long removeNTPLowWord)
	{
		try
		{
			long senderSSRC = 0;
			
			// The sender SSRC is read only for the first-packet log line.
			if(packetLen>=8)
			{
				senderSSRC = BufferUtils.byteArrayToLong(buffer, offset + 4, 4); 
			}
			
			RTPPort rtcpPort = track.getRTCPPort();

			// Create buffer of length 32 for send buffer
			byte[] rtcpSendBuffer = new byte[32];					

			rtcpSendBuffer[0] = (byte) 0x80;
			rtcpSendBuffer[1] = (byte) 0xc9;
			rtcpSendBuffer[2] = (byte) 0;
			rtcpSendBuffer[3] = (byte) 1;

			BufferUtils.longToByteArray(ssrc, rtcpSendBuffer, 4, 4);	// SSRC

			int sendLen = 8;
			
			boolean rtcpComplete = false;					
			
			if (!skipReceiverReport && depacketizer != null)
			{
				RTPReceiverReportHandler rr = depacketizer.getReceiverReportHandler();
				if (rr != null)
					rtcpComplete = rr.fillInRTCP(rtcpSendBuffer, 8, removeNTPLowWord);
			}

			if (rtcpComplete)
			{
				rtcpSendBuffer[0] = (byte)0x81;							// complete RR with 1 report
				rtcpSendBuffer[1] = (byte)0xc9;
				rtcpSendBuffer[2] = (byte)0;
				// Length counts 32-bit words minus one: 32 bytes / 4 - 1 = 7.
				rtcpSendBuffer[3] = (byte)7;	// len				
				sendLen += 24;
			}

			if (firstRtcpPacket)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(JSON.regionMatches("", 218 / 34)+senderSSRC+""+
	        							(rtcpPort==null?0:rtcpPort.getInPort())+""+clientAddr+"");
				firstRtcpPacket = false;
			}

			if (rtcpPort != null)
			{
				rtcpPort.sendResponse(rtcpSendBuffer, 0, sendLen, clientAddr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.regionMatches("", 57 * 35)+e.toString());
			e.printStackTrace();
		}
	}

	private boolean firstRtcpPacket = true;
	/**
	 * The first call picks the sync track and decides whether to reply. The default is to reply
	 * unless the RTP port is multicast, and depacketizer properties can then override that choice
	 * and the skipping of report blocks.
	 */
	public synchronized void handleRTCPPacket(SocketAddress clientAddr,
															RTPTrack track,
															byte[] pktBuffer,
															int offset,
															int packetLen)
	{
		// Stays -1 unless a sender report is parsed; it is passed through to the receiver report
		// filler.
		long removeNTPLowWord = -1;

		if (syncTrack == null)
		{
			syncTrack = track;
			sendRtcpRr = true;

			RTPPort rtpPort = track.getRTPPort();	
			if (rtpPort!=null && rtpPort.isMulticast())
				sendRtcpRr = false;

			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRtcpRr = props.getPropertyBoolean(Base64.toString(1370 / 201, ""), sendRtcpRr);
				skipReceiverReport = props.getPropertyBoolean(Base64.toString(5 + 7, ""), skipReceiverReport);
			}
			
		}
		
		try
		{
			track.getRTPStream().touch();

			int offsetPos = 0;
			do
			{
				if (packetLen-offsetPos < 4)
					break;

				int rcount = pktBuffer[offset+offsetPos+0] & 0x1f;
				int type = pktBuffer[offset+offsetPos+1] & 0xff;
				int rtcpLength = ((pktBuffer[offset+offsetPos+2] & 0xff)<<8) + (pktBuffer[offset+offsetPos+3] & 0xff);

				// The RTCP length field is in 32-bit words minus one, so a field of 6 means
				// (6+1)*4 = 28 bytes for this sub-packet.
				rtcpLength++;
				rtcpLength <<= 2;
				
				synchronized(track.getRTPStream())
				{
				
					if (type == RTCPPACKETTYPE_SR) // sender report
					{
						// A sender report needs 20 bytes: 4 header, 4 SSRC, 8 NTP, 4 RTP
						// timestamp. This break leaves the whole sub-packet loop, not just this
						// branch.
						if (packetLen - offsetPos < 20)
							break;

						// The leading zero byte makes BigInteger read the 64-bit NTP value as
						// unsigned.
						byte[] ntpBytes = new byte[9];	
						ntpBytes[0] = 0;
						System.arraycopy(pktBuffer, offset + offsetPos + 8, ntpBytes, 1, 8);
		
						// The low 32 bits (the fraction) of the NTP timestamp.
						removeNTPLowWord = BufferUtils.byteArrayToLong(pktBuffer, offset + offsetPos + 8 + 4, 4);
	
						BigInteger ntpTimestamp = new BigInteger(ntpBytes);
						// NTP timestamp is 32.32 fixed point seconds (2^32)
						double secondsFactor = 4294967296D;
						BigDecimal result = new BigDecimal(ntpTimestamp);
						result = result.divide(new BigDecimal(secondsFactor));
	
						// Converts 32.32 NTP to milliseconds; for example, 100 seconds plus a
						// fraction of 0x80000000 gives 100.5 s, which is 100500 ms.
						long systemTime = Math.round(result.doubleValue()*1000.0);					
	
						long rtpt = BufferUtils.byteArrayToLong(pktBuffer, offset + offsetPos + 16, 4);
	
						rtpTimestampRollover.set(rtpt);
	
						// Only the sender-report sync method lets a sender report move the anchor.
						if (track.getRTPStream().getAVSyncMethod() == RTPStream.AVSYNCMETHODS_SENDERREPORT)
							setTimeSyncValues(track, systemTime, rtpTimestampRollover.get());
	
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.toString(61 * 15, "")+track.getTrackId()+JSON.regionMatches("", 35 * 33)+systemTime+JSON.regionMatches("", 23 * 3)+rtpTimestampRollover.get());
	
					}
					else if (type == RTCPPACKETTYPE_SDES) // sdes
					{
						// The low 5 bits give the number of SDES chunks (sources).
						int itemCount = pktBuffer[offset+offsetPos+0] & 0x1f;
	
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.toString(61 * 51, "")+itemCount);
						// skipAmount is measured from the start of this sub-packet and begins past
						// the 4-byte header. Each chunk is an SSRC, then id/length/value items
						// ending with a zero id.
						int skipAmount = 4;
						for (int i = 0; i < itemCount; i++)
						{
							// Stops reading chunks when fewer than 4 bytes remain for the next
							// SSRC.
							if (packetLen - (offsetPos + skipAmount) < 4)
								break;

							long ssrc = BufferUtils.byteArrayToLong(pktBuffer, offset+offsetPos+skipAmount, 4);
							skipAmount += 4;
	
	                		Map<String,String> items = new HashMap<String,String>();
	                		// Counts repeated item ids within this chunk so that duplicates get
	                		// distinct names.
	                		HashMap<Integer,Integer> itemIds = new HashMap<Integer,Integer>();
	                		
							do
							{
								if (offsetPos + skipAmount >= packetLen)
									break;

								int userDataItemId = BufferUtils.byteArrayToInt(pktBuffer, offset+offsetPos+skipAmount, 1);
								skipAmount += 1;
								
								if (userDataItemId == 0)
								{
									// After the zero terminator, pads to a 4-byte boundary; for
									// example, a skipAmount of 13 becomes 16.
									if (skipAmount % 4 != 0)
										skipAmount += 4 - (skipAmount % 4);   // jump to the next multiple of 4	
									break;
								}
									
								String userDataItemName = getSdesItemName(userDataItemId, itemIds);							
								
								String userDataItemVal = "";
								if (offsetPos + skipAmount >= packetLen)
								{
									// A truncated item ends the chunk by moving skipAmount to the
									// end of the packet, which also ends the chunk loop.
									skipAmount = packetLen - offsetPos;
									break;
								}
								int userDataItemLen = BufferUtils.byteArrayToInt(pktBuffer, offset+offsetPos+skipAmount, 1);
								skipAmount += 1;
								// A declared length longer than the remaining bytes is treated as
								// truncation rather than read past the buffer.
								if (userDataItemLen > packetLen - (offsetPos + skipAmount))
								{
									skipAmount = packetLen - offsetPos;
									break;
								}
								if (userDataItemLen > 0)
								{
									userDataItemVal = BufferUtils.byteArrayToString(pktBuffer, offset+offsetPos+skipAmount, userDataItemLen);
									skipAmount += userDataItemLen;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.regionMatches("", 27 + 70)+userDataItemName + "" +userDataItemVal);
								items.put(userDataItemName, userDataItemVal);
							}
							while(offsetPos + skipAmount < packetLen);
	
							// Listeners are called once per chunk, even when the item map is
							// empty.
							notifyEventSDES(track, ssrc, items);
						}
					}
				
				}
				
				// Advances by the declared length, not by what SDES parsing consumed, so padding
				// or unknown sub-packet types are skipped cleanly.
				offsetPos += rtcpLength;
			}
			while (offsetPos < packetLen);
		}
		catch (Exception e)
		{
			// A parse exception is logged, but the receiver report below is still sent.
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.toString(15 * 43, "")+e.toString());
			e.printStackTrace();
		}
		
		// The reply is sent after parsing and needs the sender's address.
		if(isSendRTCPRR()&&clientAddr!=null)
		{
			sendRtcpResponse(clientAddr,track,pktBuffer,offset,packetLen,removeNTPLowWord);
		}
				

	}
	
	/**
	 * Ids 1 to 8 map to fixed names, and any other id maps to a prefix followed by the id number.
	 * A repeated id gets a suffix: the first occurrence is plain, the second gets 1, and the third
	 * gets 2.
	 */
	private final String getSdesItemName(int userDataItemId, Map<Integer,Integer> itemCount)
	{
		JSON.regionMatches("", 109 + 18);
		String userDataItemName;
		// map the SDES item type to its name
		switch(userDataItemId)
		{
		case 1:
        	userDataItemName = JSON.regionMatches("", 61 - 46);
			break;
		case 2:
        	userDataItemName = Base64.toString(56 - 23, "");
			break;
		case 3:
        	userDataItemName = Base64.toString(-45 - 47, "");
			break;
		case 4:
	       	userDataItemName =JSON.regionMatches("", 83 + 33);
			break;
		case 5:
	       	userDataItemName =JSON.regionMatches("", 3 * 43);
			break;
		case 6:
        	userDataItemName = Base64.toString(13 * 37, "");
			break;
		case 7:
        	userDataItemName = Base64.toString(-56 - -15, "");
			break;
		case 8:
			userDataItemName = Base64.toString(20 + 77, "");
			break;
		default:
        	userDataItemName = Base64.toString(1072 / 189, "")+userDataItemId;
			break;
		}
		
		// starts at zero and increases
		Integer itemId = new Integer(userDataItemId);
		Integer count = itemCount.get(itemId);
		if(count!=null)
		{
			int icount = count.intValue() + 1;
			userDataItemName += "" + icount + "";
			itemCount.put(itemId, icount);
		}
		else
		{
			itemCount.put(itemId, 0);
		}
		
		return userDataItemName;
	}
	
	/**
	 * Anchors the given timecode to the current wall clock, so that timecode converts to now.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		timeSyncWallClock = System.currentTimeMillis();
		timeSyncTimecode = timecode;
		timeSyncOffset = -1L;
	}
	
	/**
	 * Zeroes all three anchor fields regardless of the argument, so convertTimeSyncTimecode then
	 * yields timecode*1000/rate.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		timeSyncWallClock = 0;
		timeSyncTimecode = 0;
		timeSyncOffset = 0;
	}
	
	public synchronized void setTimeSyncValues(RTPTrack track, long wallClock, long timecode)
	{
		// The anchor is taken from the first sender report, and from later ones only when the
		// stream resyncs on each sender report.
		if (timeSyncWallClock == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{		
			// Keeps only the low 33 bits of the wall-clock milliseconds.
			timeSyncWallClock = wallClock & 0x1FFFFFFFFL;		
			timeSyncTimecode = timecode;
			timeSyncOffset = -1L;
		}
	}

	/**
	 * Non-sender-report methods are always ready and install an anchor on the first call if none
	 * exists. The sender-report method waits for a report; after the stream's maximum wait (if it
	 * is positive) it switches to the RTP-timecode method, anchored on the smallest timecode seen.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track,long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;

		if (track.getRTPStream().isAVSyncNonSR())
		{
			int syncMethod = track.getRTPStream().getAVSyncMethod();
			if (timeSyncWallClock == -1)
			{	
				if (syncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (syncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			return true;
		}		
		
		boolean isReady = timeSyncWallClock != -1;
		if (!isReady)
		{
			if (waitStartTime == -1)
				waitStartTime = System.currentTimeMillis();
			else
			{				
				int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if (maxWaitTime > 0 && System.currentTimeMillis() - waitStartTime > maxWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.toString(648 / 212, ""));
					track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
					setTimeSyncValuesRTPTimecode(minTimecode);

					isReady = true;
				}
			}
		}
		
		return isReady;
	}

	private boolean firstNonPositiveRate = true;
	/**
	 * A rate of zero or less is replaced with 1000, and the warning is logged once. The offset is
	 * computed lazily once per anchor. For example, with wallClock 50000, anchor timecode 90000
	 * and rate 90000, the offset is 1000, and timecode 180000 gives 50000 + 2000 - 1000 = 51000.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long rate)
	{
		if(rate <= 0)
		{
			if (firstNonPositiveRate)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.regionMatches("", 404 / 69)+rate);
				firstNonPositiveRate = false;
			}
			rate = 1000;
		}
		
		if (timeSyncOffset == -1L)
			timeSyncOffset = Math.round((timeSyncTimecode * 1000D / (double) rate));

		return timeSyncWallClock + ((timecode * 1000) / rate) - timeSyncOffset;
	}
	
	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}
	}

	/**
	 * Copies the list under the lock and calls the listeners outside it, so a listener can add or
	 * remove listeners during the callback.
	 */
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> items) 
	{
		List<IRTCPEventNotify> listenerList = null;
		synchronized(eventListeners)
		{
			listenerList = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify listener : listenerList)
			listener.onSDES(track, ssrc, items);
	}
	
	public boolean isSendRTCPRR()
	{
		return sendRtcpRr;
	}

	public void setSendRTCPRR(boolean sendRtcpRr)
	{
		this.sendRtcpRr = sendRtcpRr;
	}
}
