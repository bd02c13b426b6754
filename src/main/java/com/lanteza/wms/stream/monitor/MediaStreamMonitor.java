package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	public boolean debugLog = false;
	
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	
	protected int healthState = MONITORSTATE_NOTSTARTED;

	protected long lastSeq = -1;

	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;

	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;

	protected long firstMonitorTC = -1;
	
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;

	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;

	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			this.debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void close()
	{
		stream = null;
	}
	
	private final void resetTimecodes()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;		
	}

	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.toString(140, "AhjfqBfaqt{Zwwsoso0mergw_") + getStreamDescription() + "]");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetTimecodes();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;

			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	private final String getStreamDescription()
	{
		String sd = null;
		if (stream == null)
			sd = Base64.toString(4, "qkmig~d");
		else
			sd = stream.getContextStr();			
		return sd;
	}
	
	public void monitor()
	{
		long now = System.currentTimeMillis();
		
		long lastMonitorDelta = 0;
		if (lastMonitorTC > 0)
			lastMonitorDelta = now - lastMonitorTC;
		lastMonitorTC = now; 
		
		if (firstMonitorTC < 0)
			firstMonitorTC = now;

		long firstSeq = -1;
		long lastSeqOriginal = -1;
		
		try
		{
			boolean packetsFound = false;
			boolean newPacketsFound = false;
			
			boolean videoOutOfToleranceTCPos = false;
			boolean audioOutOfToleranceTCPos = false;
			boolean dataOutOfToleranceTCPos = false;
			boolean videoOutOfToleranceTCNeg = false;
			boolean audioOutOfToleranceTCNeg = false;
			boolean dataOutOfToleranceTCNeg = false;
			boolean avSyncOutOfToleranceTC = false;
			
			int packetCount = 0;
			int videoCount = 0;
			int audioCount = 0;
			int dataCount = 0;
			long audioTCDiff = 0;
			long videoTCDiff = 0;
			long dataTCDiff = 0;
 		
			synchronized(lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int packetSize = playPackets.size();
						
						if (packetSize > 0)
						{
							packetsFound = true;

							AMFPacket lastPacket = playPackets.get(packetSize - 1);
								
							int idx = 0;
							if (lastSeq < 0)
							{
								idx = 0;
							}
							else
							{
								long cnt = lastPacket.getSeq() - lastSeq;
								idx = (int)(packetSize - cnt);
							}
							
							if (idx < 0)
							{
								resetTimecodes();
								idx = 0;
							}
							
							for(; idx < packetSize; idx++)
							{
								AMFPacket packet = playPackets.get(idx);
								lastSeq = packet.getSeq();
								packetCount++;
								
								int packetType = packet.getType();
								
								long absTC = packet.getAbsTimecode();
								
								if (firstSeq < 0)
									firstSeq = lastSeq;
								lastSeqOriginal = lastSeq;

								switch(packetType)
								{
									case 9: // video

										if (lastVideoTC >= 0)
										{
											if ((absTC - lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												videoOutOfToleranceTCPos = true;
												videoTCDiff = (absTC - lastVideoTC);
												videoOutOfToleranceCount++;
											}
											else if ((absTC - lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												videoOutOfToleranceTCNeg = true;
												videoTCDiff = (absTC - lastVideoTC);
												videoOutOfToleranceCount++;
											}
										}
										
										lastVideoTC = absTC;
										lastVideoRT = now;
										videoCount++;
										break;
										
									case 8: // audio
										if (lastAudioTC >= 0)
										{
											if ((absTC - lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												audioOutOfToleranceTCPos = true;
												audioTCDiff = (absTC - lastAudioTC);
												audioOutOfToleranceCount++;
											}
											else if ((absTC - lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												audioOutOfToleranceTCNeg = true;
												audioTCDiff = (absTC - lastAudioTC);
												audioOutOfToleranceCount++;
											}
										}
										
										lastAudioTC = absTC;
										lastAudioRT = now;
										audioCount++;

										break;
										
									case 18: // data
									case 15: // data (AMF3)
										if (lastDataTC >= 0)
										{
											if ((absTC - lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												dataOutOfToleranceTCPos = true;
												dataTCDiff = (absTC - lastDataTC);
												dataOutOfToleranceCount++;
											}
											else if ((absTC - lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												dataOutOfToleranceTCNeg = true;
												dataTCDiff = (absTC - lastDataTC);
												dataOutOfToleranceCount++;
											}
										}

										lastDataTC = absTC;
										lastDataRT = now;
										dataCount++;
										
										break;
								}
								
								if (lastVideoTC >= 0 && lastAudioTC >= 0 && (packetType == 9 || packetType == 8))
								{
									if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avSyncOutOfToleranceTC = true;
										avSyncOutOfToleranceCount++;
									}
									
								}
							}
							
							if (packetCount > 0)
							{
								newPacketsFound = true;
							}
						}
					}
				}
				
				int nextHealthState = -1;
				do
				{
					if (!isStreamStarted)
					{
						if (packetsFound)
						{
							isStreamStarted = true;
						}
						else
						{
							if ((now - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
							{
								nextHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
								break;
							}
						}
					}
					
					if (isStreamStarted)
					{
						if (newPacketsFound)
						{
							lastNewPacketsRT = now;
						}
						else
						{
							if ((now - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
							{
								nextHealthState = MONITORSTATE_STREAMTIMEOUT;
								break;
							}
						}
						
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && (now - firstMonitorTC) > streamMonitorVideoStartTimeout)
							{
								nextHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
								break;
							}
						}
						else
						{
							if (videoCount <= 0)
							{
								if (streamMonitorVideoTimeout > 0 && (now - lastVideoRT) > streamMonitorVideoTimeout)
								{
									nextHealthState = MONITORSTATE_VIDEOTIMEOUT;
									break;
								}
							}						
						}

						if (lastAudioTC < 0)
						{
							if (streamMonitorAudioStartTimeout > 0 && (now - firstMonitorTC) > streamMonitorAudioStartTimeout)
							{
								nextHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								break;
							}
						}
						else
						{
							if (audioCount <= 0)
							{
								if (streamMonitorAudioTimeout > 0 && (now - lastAudioRT) > streamMonitorAudioTimeout)
								{
									nextHealthState = MONITORSTATE_AUDIOTIMEOUT;
									break;
								}
							}
						}
						
						// tolerance checks are all evaluated; a later one overrides an earlier one
						if (streamMonitorVideoTCToleranceEnable)
						{
							if (videoOutOfToleranceTCNeg)
							{
								nextHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
							}
							else if (videoOutOfToleranceTCPos)
							{
								nextHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
							}
						}

						if (streamMonitorAudioTCToleranceEnable)
						{
							if (audioOutOfToleranceTCNeg)
							{
								nextHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
							}
							else if (audioOutOfToleranceTCPos)
							{
								nextHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
							}
						}
						
						if (streamMonitorDataTCToleranceEnable)
						{
							if (dataOutOfToleranceTCNeg)
							{
								nextHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
							}
							else if (dataOutOfToleranceTCPos)
							{
								nextHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
							}
						}

						if (streamMonitorAVSyncToleranceEnable)
						{
							if (avSyncOutOfToleranceTC)
							{
								nextHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
							}
						}
					
					}
					
				
				} while(false);
				
				if (nextHealthState >= 0)
					healthState = nextHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;

				if (debugLog)
				{
					StringBuffer sbuff = new StringBuffer();
					sbuff.append(JSON.regionMatches("]tvzuFbe}xwVsswkos,nkkosg{Q", 144) + getStreamDescription() + JSON.regionMatches("[=", 6));
					sbuff.append(JSON.regionMatches("2zzv,", 50) + lastMonitorDelta);
					sbuff.append(JSON.regionMatches("%tffno1", 165) + firstSeq + "-" + lastSeqOriginal + ":" + lastSeq);
					sbuff.append(Base64.toString(1953, "!qweqc=") + healthState);
					sbuff.append(JSON.regionMatches("i>d-b8`4k", 1769) + packetCount + "/" + audioCount + "/" + videoCount + "/" + dataCount);
					sbuff.append(Base64.toString(117, "u7\u000375`") + audioOutOfToleranceCount + ":" + streamMonitorAudioTCToleranceEnable + ":" + audioTCDiff);
					sbuff.append(Base64.toString(144, "0gF|x/") + videoOutOfToleranceCount + ":" + streamMonitorVideoTCToleranceEnable + ":" + videoTCDiff);
					sbuff.append(Base64.toString(31, "?dUmo>") + dataOutOfToleranceCount + ":" + streamMonitorDataTCToleranceEnable + ":" + dataTCDiff);
					sbuff.append(Base64.toString(138, "*xXbb5") + avSyncOutOfToleranceCount + ":" + streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sbuff.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.regionMatches("Kbl`kXx\u007fkn}\\}}}aye6tuuuiqm:!", 6) + e.toString());
		}
	}

	
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	public static String healthStateToName(int healthState)
	{
		String state = JSON.regionMatches("ycea\u007ff|", 140);
		switch(healthState)
		{
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				state = JSON.regionMatches("yl~rs=qj4a-%d+# h=%')?/!34", 184);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				state = Base64.toString(229, "$3#!&j$99n 6q\"<'u\"84<(:2>;");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				state = Base64.toString(178, "sfp|y7km{ihhn?4(/&+02");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				state = Base64.toString(273, "pgw}z6cqt\u007ftii");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				state = Base64.toString(6, "pnlle+cxz/\u007fw2}qr6cwu\u007fi}s}z");
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				state = Base64.toString(5, "socmf*dyy.`v1b|g5bxt|hzr~{");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				state = Base64.toString(106, ".*8,n %%r<2u82?y.408,>nbg");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				state = Base64.toString(5, "agsi)e~x-ai0a}`4ay{}k{u\u007fx");
				break;
			case MONITORSTATE_HEALTHY:
				state = JSON.regionMatches("omhf\u007fdt", 7);
				break;
			case MONITORSTATE_NOTSTARTED:
				state = Base64.toString(62, "pp4a17%72\",");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				state = Base64.toString(105, ":>9),#o#%3!  &w,07>3(*");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				state = JSON.regionMatches("007#&%i>\"!(!:$", 99);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				state = Base64.toString(51, "e}qsx8jnzniko`5+.!*33");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				state = JSON.regionMatches("wkgaj&sadodyy", 513);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				state = Base64.toString(-67, "|hl9/!c+02g'/j?#!+=1?16");
				break;
		}
		return state;
	}

	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}
	
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}
	
	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}
	
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}
	
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}
	
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}
	
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}
	
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}
	
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}
	
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}
	
	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}
	
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}
	
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}
	
	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}
	
	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}
	
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}
	
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}
	
	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}
	
	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}
	
	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	
	
	
}
