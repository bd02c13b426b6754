/*
 * Runs the work for one stream's live transcoders on a thread pool, one item at a time. Callers
 * queue media packets, metadata, and reset, close and shutdown commands under a shared lock, and
 * run() takes them off in order and hands each one to every transcoder whose name was captured by
 * setLiveStreamTranscoders. The running flag keeps at most one run() submitted at a time, and each
 * queueing method submits this runner only when it is idle. A single run() handles at most
 * maxCycleCount items, then gives back its pool thread and resubmits itself if work remains. A
 * TranscoderInfo for each transcoder name records the codecs seen so far and whether codec
 * configuration must still be sent ahead of the next audio or video packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.command; run() picks its branch by comparing against
	 * these.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	private ThreadPool threadPool = null;
	/**
	 * Used only to take a snapshot of the key names into streamNames. run() fetches each
	 * transcoder by name from the stream, so this map's values are never called.
	 */
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;

	/**
	 * Codec state for each transcoder name, created on first use in run(). Because run() never
	 * overlaps itself, only one thread updates this map at a time.
	 */
	private Map<String,TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO queue of pending work, guarded by lock. run() removes from index 0, so items are
	 * processed in the order they were queued.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * Set to true when a run is submitted and cleared when that run ends, both under lock. This
	 * stops a second run from being submitted alongside an active one.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Limit on loop iterations for each run() call. With the default of 20 and a backlog of 50
	 * items, the work is done as 20, 20 and 10 items across three successive pool tasks.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> streamNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Copies the map's current keys. Later changes to the map are not seen until this is called
	 * again.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		streamNames.clear();
		streamNames.addAll(liveStreamTranscoders.keySet());
	}
	
	/**
	 * Queues a reset. Like the other queueing methods, it submits the runner only when no run is
	 * active, because an active run picks up the new item before it finishes.
	 */
	public void resetTimecodes()
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}			
	}

	/**
	 * The timecode and deferred flag are stored with the packet and passed unchanged to each
	 * transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean deferred)
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(packet, timecode, deferred));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}	
	}

	/**
	 * Resubmits the runner when run() stopped on the cycle limit, or when items arrived after its
	 * last check, so queued work is not left waiting for the next caller.
	 */
	private final void scheduleIfPending() {
		synchronized(lock)
		{
			if (!running && packetHolders.size() > 0)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run() 
	{
		// Every loop pass increments this, including the last pass, which finds nothing to do.
		int cycleCount = 0;
		boolean end = false;
		
		MediaStreamMap streams = stream.getStreams();
		
		while(true)
		{
			try
			{
				
				PacketHolder ph = null;

				// Takes one item or decides to stop while holding the lock. Transcoders are then
				// called outside the lock, so callers queueing new work are not blocked by
				// transcoder processing.
				synchronized(lock)
				{
					cycleCount++;

					if (cycleCount > maxCycleCount)
					{
						end = true;
					}
					else if (packetHolders.size() > 0)
					{
						ph = packetHolders.remove(0);
					}
					else
					{
						end = true;
					}					
				}

				if (ph != null)
				{
					Iterator<String> keys = streamNames.iterator();
					while(keys.hasNext())
					{
						String key = keys.next();
						
						// Looked up by name on every item. A name whose transcoder is currently
						// absent returns null and is skipped, and its TranscoderInfo is left
						// untouched.
						ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(key);
						if (liveStreamTranscoder != null)
						{
							TranscoderInfo transcoderInfo = transcoderInfos.get(key);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(key, transcoderInfo);
							}
	 
							// Detects a codec change for each media type. The first non-empty
							// packet of a type records its codec, and a later packet with a
							// different codec resets the transcoder. For example, audio codec 10
							// is recorded, and a later audio packet with codec 2 triggers a reset.
							// The reset clears both codecs to -1, so the next packet of that type
							// records its codec afresh.
							if (ph.command == COMMAND_PACKET)
							{
								boolean resetTranscoder = false;
								int packetType = ph.packet.getType();
								// 8 = audio, 9 = video
								if (packetType == 8)
								{
									if (ph.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(ph.packet);
										if (transcoderInfo.audioCodec < 0)
										{
											transcoderInfo.audioCodec = audioCodec;
										}
										else if (transcoderInfo.audioCodec != audioCodec)
										{
											resetTranscoder = true;
										}
									}
								}
								else if (packetType == 9)
								{
									if (ph.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(ph.packet);
										if (transcoderInfo.videoCodec < 0)
										{
											transcoderInfo.videoCodec = videoCodec;
										}
										else if (transcoderInfo.videoCodec != videoCodec)
										{
											resetTranscoder = true;
										}
									}
								}

								if (resetTranscoder)
								{
									resetTranscoder(liveStreamTranscoder, transcoderInfo);
								}

								// Sends codec configuration ahead of the first AAC (10) or H.264
								// (7) packet that is not itself a config packet while the matching
								// flag is set. If the stream has no stored config for this
								// timecode, or the packet is empty, the flag is set again and the
								// next packet of that type retries. Any other codec, or a packet
								// that is itself config, simply clears the flag.
								AMFPacket codecConfigPacket = null;						
								if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
								{
									if (transcoderInfo.audioConfigPending && packetType == 8)
									{
										transcoderInfo.audioConfigPending = false;
										if (ph.packet.getSize() > 0)
										{
											int audioCodec = FLVUtils.getAudioCodec(ph.packet);
											// 10 = AAC
											if (audioCodec == 10 && !FLVUtils.isAudioCodecConfig(ph.packet))
											{
												codecConfigPacket = stream.getAudioCodecConfigPacket(ph.packet.getAbsTimecode());
												if (codecConfigPacket == null)
												{
													transcoderInfo.audioConfigPending = true;
												}
											}
										}
										else
										{
											transcoderInfo.audioConfigPending = true;
										}
									}
									else if (transcoderInfo.videoConfigPending && packetType == 9)
									{
										transcoderInfo.videoConfigPending = false;
										if (ph.packet.getSize() > 0)
										{
											int videoCodec = FLVUtils.getVideoCodec(ph.packet);
											// 7 = H.264
											if (videoCodec == 7 && !FLVUtils.isVideoCodecConfig(ph.packet))
											{
												codecConfigPacket = stream.getVideoCodecConfigPacket(ph.packet.getAbsTimecode());
												if (codecConfigPacket == null)
												{
													transcoderInfo.videoConfigPending = true;
												}
											}
										}
										else
										{
											transcoderInfo.videoConfigPending = true;
										}
									}
								}

								// Every call into a transcoder requires a license holder that
								// exists and is valid. Otherwise the item is not delivered to that
								// transcoder, although its codec state above has still been
								// updated.
								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
								if (codecConfigPacket != null)
								{
									// Builds a copy carrying the current packet's absolute
									// timecode, so the stored config packet itself is left
									// unchanged.
									AMFPacket codecPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
									codecPacket.setAbsTimecode(ph.packet.getAbsTimecode());
									codecPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
									
									if (lh != null && lh.isValid())
									{
										liveStreamTranscoder.handlePacket(stream, codecPacket);
									}
								}

								if (lh != null && lh.isValid())
								{
									liveStreamTranscoder.handlePacket(stream, ph.packet);
								}
							}
							else if (ph.command == COMMAND_ONMETADATA)
							{					
								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
								if (lh != null && lh.isValid())
								{
									liveStreamTranscoder.handleOnMetadata(stream, ph.packet,ph.timecode,ph.flag);
								}
							}
							else if (ph.command == COMMAND_RESETSTREAM)
							{
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}
							else if (ph.command == COMMAND_CLOSE)
							{
								// Clearing the state makes the next packets record their codecs
								// again and resend codec config. An error is logged and the
								// remaining transcoders are still processed.
								try
								{
									transcoderInfo.reset();
									LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
									if (lh != null && lh.isValid())
									{
										liveStreamTranscoder.close(stream);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.regionMatches("",385) + e.toString());
								}
							}
							else if (ph.command == COMMAND_SHUTDOWN)
							{
								// Same state clearing as close, and the application instance is
								// also told that this transcoder is being destroyed.
								try
								{
									transcoderInfo.reset();
									LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
									if (lh != null && lh.isValid())
									{
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}															
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.toString(999/152,"") + e.toString());
								}		
								
								// This runs after shutdown whenever a license holder exists, even
								// an invalid one. The holder is released from the transcoder
								// license counter, and any exception in this block is ignored.
								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
								if (lh != null)
								{
									try
									{
										IApplicationInstance appInstance = streams.getAppInstance();
										int LICENSE_COUNTER_TRANSCODER = 1;
										BigInteger nonce1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("",-59-8));
										BigInteger nonce2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(79-5,""));
										byte[] n1b = nonce1.toByteArray();
										byte[] n2b = nonce2.toByteArray();
										byte[] lc1 = null;
										lc1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
										for(int i=0;i<lc1.length;i++)
										{
											lc1[i] = (byte)(lc1[i] ^ n1b[(i+11)%n1b.length]);
										}
										synchronized(Server.getInstance().getLicenseCounter(LICENSE_COUNTER_TRANSCODER))
										{
											((ApplicationInstance)appInstance).getLicenseCounter(LICENSE_COUNTER_TRANSCODER).disconnect(lh, lc1);
										}
										byte[] lc2 = null;
										lc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
										for(int i=0;i<ModuleConnect.lc.length;i++)
										{
											byte lc2t = lc2[i];
											lc2[i] = (byte)(lc2[i] ^ n1b[(i+11)%n1b.length]);
											byte lc2l1 = lc2[i];
											lc2[i] = (byte)(lc2[i] ^ n2b[(i+8)%n2b.length]);
											if (lc1[i] != lc2[i])
											{
												WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",23) + i + Base64.toString(-36-36,"") + lc1[i] +
														JSON.regionMatches("",-7-40) + lc2[i] +
														Base64.toString(20 - -44,"") + lc2t +
														""+  lc2l1 +
														""+  lc2[i] +
														""+  JSON.regionMatches("",698/219) + n1b.length +
														""+ n2b.length +
														JSON.regionMatches("",706/178) + lc1.length +
														""+ ModuleConnect.lc.length + 
														""+ lc2.length+"");
												System.exit(1);
											}
										}
									}
									catch(Exception e)
									{
									}
								}
								
								// Unregisters the transcoder from the server. Exceptions in this
								// block are ignored.
								try
								{
									BigInteger nonce1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(220/36,""));
									BigInteger nonce2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("",144));
									byte[] n1b = nonce1.toByteArray();
									byte[] n2b = nonce2.toByteArray();
									
									byte[] lc1 = null;
									lc1 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
									for(int i=0;i<lc1.length;i++)
									{
										lc1[i] = (byte)(lc1[i] ^ n1b[(i+11)%n1b.length]);
									}
									
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder,lc1);
									if (lc1 != null)
									{
										byte[] lc2 = null;
										lc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
										for(int i=0;i<ModuleConnect.lc.length;i++)
										{
											lc2[i] = (byte)(lc2[i] ^ n1b[(i+11)%n1b.length]);
											lc2[i] = (byte)(lc2[i] ^ n2b[(i+13)%n2b.length]);
											if (lc2[i] != lc1[i])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.toString(120+114,"") + lc1[i] + "" + lc2[i]);
												System.exit(1);
											}
										}
									}
								}
								catch(Exception e)
								{
								}
							}							
						}
					}					
				}
				
				// end is set in the same pass that found the queue empty or passed the cycle
				// limit, so no item is taken and then abandoned.
				if (end)
				{
					break;
				}
			}
			catch (Exception e)
			{
				// An exception is logged and the loop continues with the next item, so one failing
				// call does not end the run.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.toString(549,"") + e.toString());
			}
		}
		
		// running is cleared and the queue rechecked under the same lock the queueing methods use.
		// An item added after the last check either sees running as false and submits the runner
		// itself, or is found here.
		synchronized(lock)
		{
			running = false;
			scheduleIfPending();
		}
	}
	
	/**
	 * Clears the codec state first, so later packets record fresh codecs and resend config, then
	 * resets the transcoder if it is licensed.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder lh = transcoder.getLicenseHolder();
		if (lh != null && lh.isValid())
		{
			transcoder.resetStream(stream);
		}		
	}
	
	/**
	 * A codec value of -1 means not yet seen. Both flags start true, so the first AAC or H.264
	 * packets after creation get their config sent ahead of them.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			videoCodec = -1;
			audioCodec = -1;
		}
	}
	
	/**
	 * Pure command items leave packet null. For metadata items, flag carries the deferred value.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
		
		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.command = COMMAND_ONMETADATA;
		}

	}	
	
}
