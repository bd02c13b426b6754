/*
 * Turns chunked live audio, video and data messages into timed AMF packets and publishes them in
 * batches to a shared play list that players read. The addAudioData, addVideoData and addDataData
 * methods append chunks until a packet is complete, then classify it, record codec config packets
 * by timecode and optionally repair H.264 payloads. Each finished packet is queued in packetBuffer
 * or the packet sorter, passed to the packetizer, transcoder and DVR runners through newPacket,
 * and then checked by maybeFlush. When maybeFlush decides to flush, flushPackets copies the queued
 * packets into a new play list, trims it to the latency window and swaps it in whole. Runners are
 * built lazily on the first event, and events that arrive while the stream name is still empty are
 * held in delayedHolders and replayed later; init must run before any other method because it sets
 * the stream, notifier and thread pool.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Receives one published stream. State is shared between the publishing thread, which calls the
 * add methods, and readers of the play list, which is why the play list, key frame and metadata
 * are held in atomic references and codec configs are read under their map locks.
 */
public class LiveReceiver
    implements IMediaStreamMetaDataProvider, ILiveReceiver
{

	/**
	 * Set by init and dereferenced by nearly every method, so any call made before init fails with
	 * a NullPointerException.
	 */
	private IMediaStream stream = null;

	/**
	 * Completed packets waiting for the next flush when the sorter is off. flushPackets drains it,
	 * and resetTimecodes and close clear it.
	 */
	private List packetBuffer = new ArrayList();
	/**
	 * Newest video key frame added since the last flush. In unsorted mode flushPackets moves it
	 * into lastKeyFramePacket, so readers only see a key frame once it is also in the play list.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Each of these holds the packet being assembled from chunks. It is non-null only while bytes
	 * of one message are still outstanding and is reset to null once the packet completes.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * packetSeq counts every packet the add methods accept. playSeq numbers only the packets the
	 * sorter releases in flushPackets; close resets both, but resetTimecodes resets neither.
	 */
	private long packetSeq = 0L;
	private long playSeq = 0L;
	/**
	 * Width in milliseconds of the play-list window kept by trim. Together with
	 * maxPacketsPerSecond it sets the count cap of the forced trim: 200 * 8000 / 1000 = 1600
	 * packets.
	 */
	private int maxLatency = 8000;
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed as the second constructor argument of every AMFPacket this class creates for incoming
	 * media.
	 */
	private int src = 0;
	/**
	 * Millisecond offsets added to incoming audio and video timecodes before they are stored; data
	 * packet timecodes are never shifted.
	 */
	private int audioDelay = 0;
	private int videoDelay = 0;
	/**
	 * The last*TC fields are the most recent timecodes received per media. lastFlush* copies them
	 * at each flush, and lastSent* copies lastFlush* whenever getPlayPackets is called. A value of
	 * -1 means nothing has been seen yet.
	 */
	private long lastAudioTC = -1L;
	private long lastVideoTC = -1L;
	private long lastDataTC = -1L;
	private long lastSentAudioTC = -1L;
	private long lastSentVideoTC = -1L;
	private long lastSentDataTC = -1L;
	private long lastFlushAudioTC = -1L;
	private long lastFlushVideoTC = -1L;
	private long lastFlushDataTC = -1L;

	private ThreadPool threadPool = null;
	/**
	 * Read from the stream properties. When true, every flush queues a notify pass on the thread
	 * pool through triggerNotify.
	 */
	private boolean useThreadedNotify = false;
	private boolean usePacketSorter = false;
	/**
	 * Delay in milliseconds handed to the sorter when flushPackets asks it for packets.
	 */
	private int sorterDelay = 250;
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Milliseconds that either the stream timecode or the wall clock must advance past the
	 * previous flush before maybeFlush flushes again.
	 */
	private int flushInterval = 50;
	/**
	 * currentFlushTC is the highest timecode maybeFlush has seen, and lastFlushTimecode is its
	 * value at the last flush. currentFlushTime and lastFlushRTTimecode are the matching
	 * wall-clock times.
	 */
	private long currentFlushTC = -1L;
	private long lastFlushTimecode = -1L;
	private long currentFlushTime = -1L;
	private long lastFlushRTTimecode = -1L;

	private boolean debugEnabled = false;
	/**
	 * Wall time and stream timecode captured at the first flush after a reset. Later flushes
	 * measure drift against this pair.
	 */
	private long tcBaseTime = -1L;
	private long rtBaseTime = -1L;

	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;

	private boolean debugTimecodes = false;
	/**
	 * Drift at the latest flush: wall-clock time elapsed minus stream time elapsed since the base
	 * pair.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive trim calls that removed nothing. Reaching 3 triggers the forced trim
	 * pass, after which the counter restarts at 0.
	 */
	private int trimStreak = 0;
	private boolean trimmedOnce = false;

	/**
	 * Highest recent timecode and the packetSeq at which it was set. It is allowed to drop once
	 * more than 10 packets have passed without raising it.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1L);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1L);

	/**
	 * Replaced wholesale on each flush rather than edited in place, so a list obtained from
	 * getPlayPackets never changes under its reader.
	 */
	private AtomicReference<List<AMFPacket>> playPackets = new AtomicReference<>(new ArrayList<AMFPacket>());
	private AtomicReference<List<AMFPacket>> pendingPackets = new AtomicReference<>(new ArrayList<AMFPacket>());

	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<>(null);
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<>(null);

	/**
	 * Toggled by two-byte marker video packets. While seqHeaderSeen is set and not yet cleared,
	 * incoming video packets are dropped.
	 */
	private boolean seqHeaderSeen = false;
	private boolean nalUnitSeen = false;

	/**
	 * Audio config packets keyed by adjusted timecode. A null value marks a point where the codec
	 * changed and no config applies.
	 */
	private SortedMap<Long, AMFPacket> audioConfigs = new TreeMap<>();
	private int audioConfigCount = 0;
	/**
	 * Make the default codec branches report codec info only for the first packet until a reset.
	 */
	private boolean firstAudioConfig = true;
	private boolean firstVideoConfig = true;

	private AtomicReference<AMFPacket> lastAudioConfig = new AtomicReference<>(null);

	private SortedMap<Long, AMFPacket> videoConfigs = new TreeMap<>();
	private int videoConfigCount = 0;

	private AtomicReference<AMFPacket> lastVideoConfig = new AtomicReference<>(null);
	/**
	 * These stay null unless the matching create method found at least one usable entry; every
	 * caller checks for null.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Ensure initPacketizers builds each runner at most once until the receiver is discarded.
	 */
	private boolean needPacketizerInit = true;
	private boolean needDvrInit = true;
	private boolean needTranscoderInit = true;
	/**
	 * Events held while the stream has no name. delayingEvents becomes false for good once the
	 * queue has been replayed or bypassed.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<>();
	private boolean delayingEvents = true;

	/**
	 * -1 until the first packet of that media arrives. isPublishStreamReady treats -1 as not
	 * ready.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean logKeyFrames = false;

	private ThreadedNotify notifier = null;

	/**
	 * H.264 repair switches read from the properties. They are applied only to NAL-unit packets of
	 * codec 7 larger than 13 bytes.
	 */
	private boolean fixFrameType = false;

	private boolean fixNalLength = false;

	private int fixNalParam = 3;

	private boolean rebuildParamSets = false;
	private LicenseHolder licenseHolder = null;

	/**
	 * True until the first call to any add method claims it under licenseLock, so the license
	 * registration runs exactly once per receiver.
	 */
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes maybeFlush and therefore flushPackets, which mutate the flush watermarks, the
	 * buffer and the play list.
	 */
	private Object flushLock = new Object();

	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * keepMetaData keeps wrapped metadata packets in the stream. rewriteMetaData replaces a
	 * metadata packet's payload with the merged metadata.
	 */
	private boolean keepMetaData = false;
	private boolean rewriteMetaData = false;

	private boolean logDataPackets = false;

	public LiveReceiver()
	{
	}

	/**
	 * Builds the transcoders listed on the stream. Each name must pass the application's transcode
	 * control, have a definition and find the transcoder available. Only a created transcoder that
	 * has a license holder is kept; its license is validated against the type-1 counter, it is
	 * shut down when not licensed, then it is registered with the server and stored in the stream
	 * and the local map. A runner is created only when at least one transcoder was kept.
	 */
	private final void createTranscoders()
	{
		LicenseHolder licenseHolder = null;
		int licenseCount = 0;
		IApplicationInstance appInst = null;
		IVHost vhost = null;
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		String list = this.stream.getLiveStreamTranscoderList();
		if (list != null && list.length() > 0)
		{
			appInst = this.stream.getStreams().getAppInstance();
			if (appInst != null)
			{
				appInst.getStreams();
				this.stream.getName();
				vhost = appInst.getVHost();
				LiveStreamTranscoderList defs = vhost.getLiveStreamTranscoderList();
				list = list.replace("", "").replace("", "");
				String[] transcoderList = list.split(Base64.toString(-60 - -45, ""));
				for (int i = 0; i < transcoderList.length; i++)
				{
					String transcoderName = transcoderList[i].trim();
					if (transcoderName.length() <= 0)
						continue;
					if (appInst.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, this.stream))
					{
						LiveStreamTranscoderItem def = defs.getLiveStreamTranscoderDef(transcoderName);
						if (def != null)
						{
							// When transcoding is unavailable, the name is skipped without
							// creating anything.
							if (!LiveStreamTranscoder.isTranscoderAvailable())
								continue;
							ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(this.stream, def);
							if (transcoder != null)
							{
								licenseHolder = transcoder.getLicenseHolder();
								if (licenseHolder != null)
								{
									int licensed = 0;
									if (transcoder.isTemplateLoaded())
										try
										{
											boolean licensed2 = false;
											// Two copies of the module key are made; the accept
											// copy is XORed byte by byte with the info bytes
											// starting at index 11, and the index wraps modulo
											// their length.
											BigInteger mInfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 804 / 204));
											BigInteger bigLc = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 895 / 206));
											byte infoBytes[] = mInfo.toByteArray();
											byte lcBytes[] = bigLc.toByteArray();
											byte validateKey[] = new byte[ModuleConnect.lc.length];
											byte acceptKey[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
											for (int lcIdx = 0; lcIdx < acceptKey.length; lcIdx++)
												acceptKey[lcIdx] = (byte) (acceptKey[lcIdx] ^ infoBytes[(lcIdx + 11) % infoBytes.length]);
											Server targetLicenseCounter = Server.getInstance();
											LicenseCounter licenseCounter = targetLicenseCounter.getLicenseCounter(1);
											ApplicationInstance tApplicationInstance = (ApplicationInstance) appInst;
											LicenseCounter tLicenseCounter = tApplicationInstance.getLicenseCounter(1);
											// Holding the server-wide counter's lock keeps
											// validation and the accept or reject call on the
											// application counter together as one step relative to
											// other holders of that lock.
											synchronized (licenseCounter)
											{
												licensed2 = tLicenseCounter.validateNewConnection(licenseHolder, validateKey);
												if (licensed2)
												{
													tLicenseCounter.acceptConnection(licenseHolder, acceptKey);
													licensed = 1;
												}
												else
													tLicenseCounter.rejectConnection(licenseHolder, 0, acceptKey);
											}
											// Recomputes the expected key bytes and ends the
											// process with System.exit(1) at the first byte that
											// differs.
											if (validateKey != null)
											{
												byte check[] = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
												for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
												{
													check[idx] = (byte) (check[idx] ^ lcBytes[(idx + 3) % lcBytes.length]);
													check[idx] = (byte) (check[idx] ^ infoBytes[(idx + 8) % infoBytes.length]);
													check[idx] = (byte) (check[idx] ^ lcBytes[(idx + 2) % lcBytes.length]);
													check[idx] = (byte) (check[idx] ^ infoBytes[(idx + 1) % infoBytes.length]);
													if (check[idx] != validateKey[idx])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.regionMatches("", -8 - -53) + validateKey[idx] + "" + check[idx]);
														System.exit(1);
													}
												}
											}
											if (acceptKey != null)
											{
												byte check[] = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
												for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
												{
													byte original = check[idx];
													check[idx] = (byte) (check[idx] ^ infoBytes[(idx + 11) % infoBytes.length]);
													byte afterFirst = check[idx];
													check[idx] = (byte) (check[idx] ^ lcBytes[(idx + 8) % lcBytes.length]);
													byte afterSecond = check[idx];
													if (acceptKey[idx] != check[idx])
													{
														WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -44 - 26) + idx + Base64.toString(290 / 71, "") + acceptKey[idx] + JSON.regionMatches("", 76 + 56) + check[idx] + Base64.toString(-60 - 28, "") + original + "" + afterFirst + "" + afterSecond
																+ "" + JSON.regionMatches("", -61 - 44) + infoBytes.length + "" + lcBytes.length + JSON.regionMatches("", 59 - -33) + acceptKey.length + "" + ModuleConnect.lc.length + "" + check.length + "");
														System.exit(1);
													}
												}
											}
											// A failed validation only logs a warning here; the
											// shutdown below acts on licensed instead.
											if (licensed2 == false)
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.regionMatches("", -38 + 99), appInst.getContextStr() + "" + this.stream.getName()));
											}
										}
										catch (Exception e)
										{
										}
									// licensed is still 0 when no template was loaded, when
									// validation failed or when the check threw, and in all three
									// cases the transcoder is shut down and the application is
									// told it was destroyed.
									if (licensed == 0)
									{
										try
										{
											transcoder.shutdown(this.stream);
											this.stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, this.stream);
										}
										catch (Exception e)
										{
										}
									}
									// Registration derives its own key the same way, XORing the
									// info bytes from index 11, and checks it after the call with
									// the same exit-on-mismatch loop.
									try
									{
										BigInteger mInfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 553 / 98));
										BigInteger bigLc = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(98 - 78, ""));
										byte infoBytes[] = mInfo.toByteArray();
										byte lcBytes[] = bigLc.toByteArray();
										byte registerKey[] = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, registerKey, 0, ModuleConnect.lc.length);
										for (int lcIdx = 0; lcIdx < registerKey.length; lcIdx++)
											registerKey[lcIdx] = (byte) (registerKey[lcIdx] ^ infoBytes[(lcIdx + 11) % infoBytes.length]);
										Server.getInstance().registerLiveStreamTranscoder(transcoder, registerKey);
										if (registerKey != null)
										{
											byte check[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
											for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
											{
												check[idx] = (byte) (check[idx] ^ infoBytes[(idx + 11) % infoBytes.length]);
												check[idx] = (byte) (check[idx] ^ lcBytes[(idx + 13) % lcBytes.length]);
												if (registerKey[idx] != check[idx])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.regionMatches("", -62 - -3) + registerKey[idx] + "" + check[idx]);
													System.exit(1);
												}
											}
										}
									}
									catch (Exception e)
									{
									}
									this.stream.putLiveStreamTranscoder(transcoderName, transcoder);
									transcoders.put(transcoderName, transcoder);
									licenseCount++;
								}
							}
						}
					}
				}
			}
		}
		// licenseCount is only positive when appInst, and so vhost, was non-null, which keeps
		// vhost.getHandlerThreadPool() from failing.
		if (licenseCount > 0)
		{
			this.transcoderRunner = new LiveStreamTranscoderRunner(this.stream, vhost.getHandlerThreadPool());
			this.transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}

	/**
	 * Collects the names of listed packetizers that pass the application's control and whose
	 * definition exists, is not a repeater and has a certain boolean property unset. The map holds
	 * only names with null values; the runner receives it and no packetizer objects are created
	 * here.
	 */
	private final void createPacketizers()
	{
		int cnt = 0;
		IApplicationInstance appInst = null;
		IVHost vhost = null;
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		String list = this.stream.getLiveStreamPacketizerList();
		if (list != null && list.length() > 0)
		{
			appInst = this.stream.getStreams().getAppInstance();
			if (appInst != null)
			{
				appInst.getStreams();
				this.stream.getName();
				vhost = appInst.getVHost();
				LiveStreamPacketizerList defs = vhost.getLiveStreamPacketizerList();
				list = list.replace("", "").replace("", "");
				String[] packetizerList = list.split(JSON.regionMatches("", 61 - 6));
				for (int i = 0; i < packetizerList.length; i++)
				{
					String packetizerName = packetizerList[i].trim();
					if (packetizerName.length() <= 0 || appInst.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, this.stream) == false)
						continue;
					LiveStreamPacketizerItem def = defs.getLiveStreamPacketizerDef(packetizerName);
					if (def == null || def.isRepeater() || def.getProperties().getPropertyBoolean(Base64.toString(58 + 51, ""), false))
						continue;
					packetizers.put(packetizerName, null);
					cnt++;
				}
			}
		}
		if (cnt > 0)
		{
			this.packetizerRunner = new LiveStreamPacketizerRunner(this.stream, vhost.getHandlerThreadPool());
			this.packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Builds DVR recorders for the listed names that pass the application's control and have a
	 * definition. Recorders come from the stream set, which creates them when needed. Only
	 * recorders with a license holder are validated against the type-3 counter and then stored,
	 * whether or not validation passed.
	 */
	private final void createDvrRecorders()
	{
		int cnt = 0;
		IApplicationInstance appInst = null;
		IVHost vhost = null;
		try
		{
			// Probes for a class; when it cannot be loaded the method returns before reading the
			// list, and no DVR runner is ever created.
			Class.forName(Base64.toString(39 - -21, ""));
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
		Map<String, ILiveStreamDvrRecorder> packetizers = new HashMap<String, ILiveStreamDvrRecorder>();
		String list = this.stream.getDvrRecorderList();
		if (list != null && list.length() > 0)
		{
			appInst = this.stream.getStreams().getAppInstance();
			if (appInst != null)
			{
				vhost = appInst.getVHost();
				DvrRecorderList defs = vhost.getDvrRecorderList();
				list = list.replace("", "").replace("", "");
				String[] packetizerList = list.split(Base64.toString(21 * 41, ""));
				for (int i = 0; i < packetizerList.length; i++)
				{
					String packetizerName = packetizerList[i].trim();
					if (packetizerName.length() <= 0 || appInst.getLiveStreamDvrRecorderControl().shouldDvrRecord(packetizerName, this.stream) == false)
						continue;
					if (defs.getDvrRecorderDef(packetizerName) == null)
						continue;

					// The final true lets the stream set create the recorder when none exists yet
					// for this stream and name.
					ILiveStreamDvrRecorder rec = this.stream.getStreams().getDvrRecorder(this.stream.getName(), packetizerName, true);
					if (rec != null)
					{
						LicenseHolder licenseHolder = rec.getLicenseHolder();
						if (licenseHolder != null)
						{
							int licenseType = 3;
							BigInteger mInfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", -40 - 16));
							BigInteger bigLc = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(64 + 8, ""));
							byte infoBytes[] = mInfo.toByteArray();
							byte lcBytes[] = bigLc.toByteArray();
							byte validateKey[] = new byte[ModuleConnect.lc.length];
							byte acceptKey[] = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, validateKey, 0, ModuleConnect.lc.length);
							System.arraycopy(ModuleConnect.lc, 0, acceptKey, 0, ModuleConnect.lc.length);
							// Derives the accept key by XORing with the info bytes from index 11,
							// the same derivation used for transcoders.
							for (int lcIdx = 0; lcIdx < acceptKey.length; lcIdx++)
								acceptKey[lcIdx] = (byte) (acceptKey[lcIdx] ^ infoBytes[(lcIdx + 11) % infoBytes.length]);
							Server targetLicenseCounter = Server.getInstance();
							LicenseCounter licenseCounter = targetLicenseCounter.getLicenseCounter(licenseType);
							ApplicationInstance tApplicationInstance = (ApplicationInstance) appInst;
							LicenseCounter tLicenseCounter = tApplicationInstance.getLicenseCounter(licenseType);
							boolean licensed = false;
							synchronized (licenseCounter)
							{
								licensed = tLicenseCounter.validateNewConnection(licenseHolder, validateKey);
								if (licensed)
								{
									tLicenseCounter.acceptConnection(licenseHolder, acceptKey);
								}
								else
									tLicenseCounter.rejectConnection(licenseHolder, 0, acceptKey);
							}
							// Same post-check as for transcoders: any differing byte ends the
							// process.
							if (validateKey != null)
							{
								byte check[] = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
								for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
								{
									check[idx] = (byte) (check[idx] ^ lcBytes[(idx + 3) % lcBytes.length]);
									check[idx] = (byte) (check[idx] ^ infoBytes[(idx + 8) % infoBytes.length]);
									check[idx] = (byte) (check[idx] ^ lcBytes[(idx + 2) % lcBytes.length]);
									check[idx] = (byte) (check[idx] ^ infoBytes[(idx + 1) % infoBytes.length]);
									if (check[idx] != validateKey[idx])
									{
										WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.regionMatches("", 117 + 20) + validateKey[idx] + "" + check[idx]);
										System.exit(1);
									}
								}
							}
							if (acceptKey != null)
							{
								byte check[] = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
								for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
								{
									byte original = check[idx];
									check[idx] = (byte) (check[idx] ^ infoBytes[(idx + 11) % infoBytes.length]);
									byte afterFirst = check[idx];
									check[idx] = (byte) (check[idx] ^ lcBytes[(idx + 8) % lcBytes.length]);
									byte afterSecond = check[idx];
									if (acceptKey[idx] != check[idx])
									{
										WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 13 * 45) + idx + Base64.toString(346 / 78, "") + acceptKey[idx] + Base64.toString(852 / 159, "") + check[idx] + JSON.regionMatches("", 53 * 43) + original + "" + afterFirst + ""
												+ afterSecond + "" + JSON.regionMatches("", 51 * 19) + infoBytes.length + "" + lcBytes.length + JSON.regionMatches("", 493 / 144) + acceptKey.length + "" + ModuleConnect.lc.length + "" + check.length + "");
										System.exit(1);
									}
								}
							}
							// Unlike the transcoder path, a failed validation still stores the
							// recorder after the warning.
							if (licensed == false)
							{
								WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.toString(47 - 35, ""), appInst.getContextStr() + "" + this.stream.getName()));
							}
							this.stream.putDvrRecorder(packetizerName, rec);
							packetizers.put(packetizerName, rec);
							cnt++;
						}
					}
				}
			}
		}
		if (cnt > 0)
		{
			this.dvrRunner = new LiveStreamDvrRunner(this.stream, vhost.getHandlerThreadPool());
			this.dvrRunner.setLiveStreamDvrs(packetizers);
		}
	}

	/**
	 * Per-media pacing baseline for timecode logging. During the first 30 packets of each media
	 * the base pair is refreshed each time; later packets are logged with offset = baseTime + (tc
	 * - baseTC) - now. For example, base at now=1000 with tc=0 and a packet tc=500 arriving at
	 * now=1600 gives -100, meaning it arrived 100 ms behind pace.
	 */
	private class PacketTimecodeDebug
	{
		long videoBaseTime;
		long videoBaseTC;
		int videoCount;
		long audioBaseTime;
		long audioBaseTC;
		int audioCount;
		/**
		 * Wall time of the previous debug flush, used to log the interval between flushes; -1
		 * before the first one.
		 */
		long lastFlushNow;

		private PacketTimecodeDebug()
		{
			this.videoBaseTime = -1L;
			this.videoBaseTC = -1L;
			this.videoCount = 0;
			this.audioBaseTime = -1L;
			this.audioBaseTC = -1L;
			this.audioCount = 0;
			this.lastFlushNow = -1L;
		}
	}

	// slice of a byte buffer holding one length-prefixed NAL unit
	private class TempNalPointer
	{
		byte[] data = null;
		int offset = 0;
		int length;

		TempNalPointer(byte[] data, int offset, int length)
		{
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
	}

	/**
	 * Runnable that drains notifyQueue on the thread pool. Each queued entry triggers one pass
	 * that idles every play stream's client with this stream's name and every play-mode RTP
	 * session whose RTSP stream name matches. processingCompleted is set back to true under the
	 * queue lock when the queue empties, so triggerNotify knows to start it again.
	 */
	class ThreadedNotify
	implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List<AMFPacket> notifyQueue = new ArrayList<AMFPacket>();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		public void run()
		{
			while (true)
			{
				synchronized (this.notifyQueue)
				{
					if (this.notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						break;
					}
					// Entries are null markers queued by triggerNotify; only their number matters,
					// one pass per entry.
					this.notifyQueue.remove(0);
				}
				List<IMediaStream> streamList = this.appInstance.getPlayStreamsByName(this.stream.getName());
				if (streamList != null)
				{
					Iterator<IMediaStream> i = streamList.iterator();
					while (i.hasNext())
					{
						IMediaStream s = i.next();
						((Client) s.getClient()).doIdle();
					}
				}
				List<RTPSession> rtpSessions = this.appInstance.getRTPSessions();
				// RTP sessions are scanned on every pass, and only those with an RTSP stream in
				// play mode and a matching name are idled.
				if (rtpSessions.size() > 0)
				{
					String streamName = this.stream.getName();
					for (RTPSession rtpSession : rtpSessions)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							if (rtspStream.isModePlay() == false)
								continue;
							String rtspStreamName = rtspStream.getStreamName();
							if (rtspStreamName != null)
								if (rtspStreamName.equals(streamName))
								{
									rtpSession.doIdle();
								}
						}
					}
				}
			}
		}
	}

	private final void addDelayed(PacketizerDelayHolder holder)
	{
		this.delayedHolders.add(holder);
	}

	/**
	 * Replays held events in arrival order. Type 1 sends metadata to the transcoders, 2 sends a
	 * packet to all three runners, 3 resets timecodes on all three, 4 closes and 5 shuts down the
	 * transcoder runner. Each event's exception is logged and the loop continues, and the list is
	 * cleared afterwards.
	 */
	private final void processDelayed()
	{
		if (this.delayedHolders.size() > 0)
		{
			for (PacketizerDelayHolder holder : this.delayedHolders)
			{
				try
				{
					switch (holder.type)
					{
					case 1:
						if (this.transcoderRunner != null)
						{
							this.transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.flag);
						}
						break;
					case 2:
						if (this.packetizerRunner != null)
						{
							this.packetizerRunner.handlePacket(holder.packet);
						}
						if (this.transcoderRunner != null)
						{
							this.transcoderRunner.handlePacket(holder.packet);
						}
						if (this.dvrRunner != null)
						{
							this.dvrRunner.handlePacket(holder.packet);
						}
						break;
					case 3:
						if (this.packetizerRunner != null)
						{
							this.packetizerRunner.resetTimecodes();
						}
						if (this.transcoderRunner != null)
						{
							this.transcoderRunner.resetTimecodes();
						}
						if (dvrRunner != null)
						{
							dvrRunner.resetTimecodes();
						}
						break;
					case 4:
						if (this.transcoderRunner != null)
						{
							this.transcoderRunner.close();
						}
						break;
					case 5:
						if (this.transcoderRunner != null)
						{
							this.transcoderRunner.shutdown();
						}
						break;
					default:
						break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.toString(35 - -52, "") + this.stream.getContextStr() + "" + holder.type + JSON.regionMatches("", -57 - 7) + e.toString());
				}
			}

			this.delayedHolders.clear();
		}
	}

	/**
	 * One held event. timecode and flag are used only by type 1; packet is used by types 1 and 2.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1L;
		private boolean flag = false;

		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}

	/**
	 * Shared delay rule: while delaying and the name is empty with at most 100 events held, the
	 * event is held. Otherwise runners are built, held events are replayed first so order is kept,
	 * and delaying stops for good. Because the check uses <= 100, the queue can reach 101 entries
	 * before the next event forces the replay, even if the name is still empty.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isRecording)
	{
		boolean doIt = true;
		if (this.delayingEvents)
		{
			if (this.stream.getName().length() <= 0 && this.delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(1, packet, timecode, isRecording));
				doIt = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.toString(30 - 35, "") + this.stream.getContextStr() + JSON.regionMatches("", 45 * 37));
				}
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayed();
				}
				this.delayingEvents = false;
			}
		}
		if (doIt)
		{
			// initPacketizers is cheap after the first call because each runner is built only
			// once.
			initPacketizers();
			if (this.transcoderRunner != null)
			{
				this.transcoderRunner.handleOnMetadata(packet, timecode, isRecording);
			}
		}
	}

	/**
	 * Same delay rule as newOnMetadata. Once events are live, the packet goes to the packetizer,
	 * transcoder and DVR runners in that order.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean doIt = true;
		if (this.delayingEvents)
		{
			if (this.stream.getName().length() <= 0 && this.delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(2, packet));
				doIt = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.toString(53 * 59, "") + this.stream.getContextStr() + JSON.regionMatches("", 111 - 24));
				}
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayed();
				}
				this.delayingEvents = false;
			}
		}
		if (doIt)
		{
			initPacketizers();
			if (this.packetizerRunner != null)
			{
				this.packetizerRunner.handlePacket(packet);
			}
			if (this.transcoderRunner != null)
			{
				this.transcoderRunner.handlePacket(packet);
			}
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Same delay rule, queuing type 3, and then resets timecodes on each runner that exists.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doIt = true;
		if (this.delayingEvents)
		{
			if (this.stream.getName().length() <= 0 && this.delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(3));
				doIt = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.toString(-35 - -37, "") + this.stream.getContextStr() + JSON.regionMatches("", 38 - -11));
				}
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayed();
				}
				this.delayingEvents = false;
			}
		}
		if (doIt)
		{
			initPacketizers();
			if (this.packetizerRunner != null)
			{
				this.packetizerRunner.resetTimecodes();
			}
			if (this.transcoderRunner != null)
			{
				this.transcoderRunner.resetTimecodes();
			}
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Forces a flush first so buffered packets are published under the old timing, then clears all
	 * timing, watermark, config and codec state and empties the play list. A new sorter is created
	 * even when sorting is off. Sequence counters are kept, and the runners are reset last through
	 * the delay rule.
	 */
	public void resetTimecodes()
	{

		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 29 * 39) + this.stream.getContextStr() + Base64.toString(991 / 228, ""));
		maybeFlush(0L, true);
		this.packetBuffer.clear();
		this.packetSorter = new LiveReceiverPacketSorter();
		this.pendingKeyFrame = null;
		this.currentFlushTC = -1L;
		this.lastFlushTimecode = -1L;
		this.currentFlushTime = -1L;
		this.lastFlushRTTimecode = -1L;
		this.lastFlushTime = -1L;
		this.lastNotifyTime = -1L;
		this.lastAudioTC = -1L;
		this.lastVideoTC = -1L;
		this.lastDataTC = -1L;
		this.lastSentAudioTC = -1L;
		this.lastSentVideoTC = -1L;
		this.lastSentDataTC = -1L;
		this.lastFlushAudioTC = -1L;
		this.lastFlushVideoTC = -1L;
		this.lastFlushDataTC = -1L;
		this.timecodeOffset = 0L;
		this.maxTimecode.set(-1L);
		this.maxTimecodeSeq.set(-1L);
		this.trimStreak = 0;
		this.trimmedOnce = false;
		this.seqHeaderSeen = false;
		this.nalUnitSeen = false;
		this.videoCodecId = -1;
		this.audioCodecId = -1;
		this.tcBaseTime = -1L;
		this.rtBaseTime = -1L;
		this.playPackets.set(new ArrayList<AMFPacket>());
		this.lastKeyFramePacket.set(null);
		this.metadataPacket.set(null);

		this.videoConfigs.clear();
		this.videoConfigCount = 0;
		this.lastVideoConfig.set(null);

		this.audioConfigs.clear();
		this.audioConfigCount = 0;
		this.lastAudioConfig.set(null);
		this.firstAudioConfig = true;
		this.firstVideoConfig = true;
		// The debug baseline is only recreated when timecode debugging was enabled at init.
		if (this.timecodeDebug != null)
		{
			this.timecodeDebug = new PacketTimecodeDebug();
		}
		resetTimecodePacketizer();
	}

	/**
	 * Bytes still needed to finish the packet being assembled, or the caller's full message size
	 * when no packet is in progress. getDataMissing and getAudioMissing work the same way.
	 */
	public int getVideoMissing(int size)
	{
		if (this.videoPacket != null)
			return this.videoPacket.getMissing();
		return size;
	}

	public int getDataMissing(int size)
	{
		if (this.dataPacket != null)
			return this.dataPacket.getMissing();
		return size;
	}

	public int getAudioMissing(int size)
	{
		if (this.audioPacket != null)
			return this.audioPacket.getMissing();
		return size;
	}

	/**
	 * Creates a packet only when none is in progress, so repeated chunks of one message keep
	 * filling the same packet. Type 8 is audio, 9 is video, and data uses the stream's data type.
	 */
	private final void createAudioPacket(int size)
	{
		if (this.audioPacket == null)
		{
			this.audioPacket = new AMFPacket(8, this.src, size);
		}
	}

	private final void createVideoPacket(int size)
	{
		if (this.videoPacket == null)
		{
			this.videoPacket = new AMFPacket(9, this.src, size);
		}
	}

	private final void createDataPacket(int size)
	{
		if (this.dataPacket == null)
		{
			this.dataPacket = new AMFPacket(this.stream.getDataType(), this.src, size);
		}
	}

	/**
	 * Discards a half-assembled video packet with a warning so the next chunk starts a new one.
	 */
	public void startVideoPacket()
	{
		if (this.videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -4 - 11) + this.stream.getContextStr() + JSON.regionMatches("", 1538 / 223));
			this.videoPacket = null;
		}
	}

	/**
	 * Appends a video chunk. When addData reports 0 the packet is complete and is then classified,
	 * stored as config when it is one, repaired if enabled, stamped with timecodes, queued and
	 * forwarded.
	 */
	public void addVideoData(byte[] data, int offset, int amount, int size, long timecode)
	{
		boolean isFirstPacket = false;
		synchronized (licenseLock)
		{
			if (this.licenseChecked == true)
			{
				isFirstPacket = true;
				this.licenseChecked = false;
			}
		}
		// The first call to any add method registers a license with the stream set. A holder that
		// is invalid then blocks every later chunk, because the check never runs again.
		if (isFirstPacket)
		{
			IApplicationInstance appInst = this.stream.getStreams().getAppInstance();
			int licenseType = 0;

			if (this.stream.isTranscodeResult() == true)
			{
				// streams produced by the transcoder carry a hash that selects their license type
				byte sinfoBytes[] = ((BigInteger) (MediaStreamBase.sinfo.get(""))).toByteArray();
				byte hashInput[] = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(sinfoBytes) + Base64.toString(429 / 105, "")).getBytes();
				int hash = 2147483647;
				for (int n = 0; n < hashInput.length; n++)
				{
					// The shift sum multiplies hash by 16777619 (1 + 2 + 16 + 128 + 256 + 2^24) in
					// 32-bit arithmetic, and each input byte is then XORed in.
					hash += (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24);
					hash = hash ^ hashInput[n];
				}
				// Only a masked 31-bit hash equal to the stream's tss value selects license type
				// 8; otherwise type 0 is used.
				if ((hash & 0x7FFFFFFF) == ((MediaStream) stream).getTss())
					licenseType = 8;
			}
			this.licenseHolder = this.stream.getStreams().addLicense(this.stream, licenseType);
			if (this.licenseHolder != null)
			{
				if (this.licenseHolder.isValid() == false)
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.regionMatches("", 98 + 49), appInst.getContextStr() + "" + this.stream.getName()));
				}
			}
		}
		if (this.licenseHolder != null)
		{
			if (this.licenseHolder.isValid() == false)
			{
				return;
			}
		}
		createVideoPacket(size);
		if (this.videoPacket.addData(data, offset, amount) == 0)
		{
			try
			{
				// Example: timecode 1000 with videoDelay 200 gives 1200. This adjusted value keys
				// the config maps and becomes the packet's timecode.
				long adjusted_tc = timecode + this.videoDelay;
				int videoCodec = -1;
				boolean addPacket = true;
				boolean isSequenceHeader = false;
				boolean isNalUnit = false;
				int fb = 0;
				int sb = 0;
				if (size >= 1)
				{
					// In an FLV video tag the low nibble of the first byte is the codec id and the
					// high nibble is the frame type. For H.264 the second byte is the packet type
					// (0 config, 1 NAL units) and bytes 2–4 are the composition offset, so the
					// payload starts at index 5.
					fb = this.videoPacket.getFirstByte();
					videoCodec = fb & 0x0f;
				}
				if (size >= 2)
				{
					sb = this.videoPacket.getSecondByte();
				}
				// Two-byte markers with bits 0x50 set: sb 0 starts a span of dropped video and sb
				// 1 ends it. Trace: the sb 0 marker sets seqHeaderSeen and is dropped; the sb 1
				// marker sets nalUnitSeen but is still dropped by the check below, and then
				// seqHeaderSeen clears so later packets pass.
				if(size == 2 && (fb & 0x50) == 0x50 && (sb == 0 || sb == 1))
				{
					isSequenceHeader = true;
					boolean isSeqHeader = sb == 0 ? true : false;
					boolean isNalUnitVal =  sb == 1 ? true : false;
					if(isSeqHeader)
					{
						this.seqHeaderSeen = true;
						this.nalUnitSeen = false;
					}
					else if(isNalUnitVal)
					{
						this.nalUnitSeen = true;
					}
				}
				
				if (this.seqHeaderSeen)
				{
					addPacket = false;
				}
				if (this.nalUnitSeen)
				{
					this.seqHeaderSeen = false;
				}
				// Written under the videoConfigs lock because getVideoCodecId reads it under the
				// same lock.
				if (videoCodec != -1)
				{
					synchronized (this.videoConfigs)
					{
						this.videoCodecId = videoCodec;
					}
				}
				if (size >= 2 && videoCodec != -1)
				{
					switch (videoCodec)
					{
					// Codecs without a config record: if a config was last in effect, a null entry
					// at this timecode makes lookups from here on find no config. Codec info is
					// reported only once until a reset.
					default:
						if (this.lastVideoConfig.get() != null)
						{
							synchronized (this.videoConfigs)
							{
								this.videoConfigs.put(new Long(adjusted_tc), null);
								this.lastVideoConfig.set(null);
								this.videoConfigCount = this.videoConfigs.size();
							}
						}
						if (this.firstVideoConfig)
						{
							notifyCodecInfoVideo(videoCodec, this.videoPacket);
							this.firstVideoConfig = false;
						}
						break;

					case 7:
						// Length-prefix width taken from the AVCC in effect at this timecode, or 4
						// when no config is known.
						int nalUnitLen = getNALUnitSizeLength(adjusted_tc);

						if (isSequenceHeader == false && sb == 1)
						{
							// size > 13 guarantees the 5-byte header, a 4-byte length and a 4-byte
							// start code.
							if (size > 13)
							{
								byte[] data2 = this.videoPacket.getData();
								int pos = 5;
								int avccLen = BufferUtils.byteArrayToInt(data2, pos, nalUnitLen);
								pos += nalUnitLen;
								// Annex B start codes wrapped in a single length prefix: rewrite as length-prefixed NAL units
								if (avccLen == size - pos && data2[pos + 0] == 0 && data2[pos + 1] == 0 && data2[pos + 2] == 0 && data2[pos + 3] == 1)
								{
									// The rebuilt buffer drops the outer length prefix: it copies
									// the 5-byte header and then everything after the prefix.
									byte[] data2b = new byte[size - nalUnitLen];
									System.arraycopy(data2, 0, data2b, 0, 5);
									System.arraycopy(data2, 5 + nalUnitLen, data2b, 5, size - (5 + nalUnitLen));
									this.videoPacket.setDataBuffer(data2b);
									int startPos = 5;
									int endPos = 9;

									// Scans for 00 00 00 01 and overwrites each start code with
									// the 4-byte length of the unit before it. Example: start
									// codes at 5 and 20 in a 30-byte buffer write 20-5-4=11 at 5,
									// then the tail write puts 30-20-4=6 at 20.
									while (endPos < data2b.length - 4)
									{
										if (data2b[endPos + 0] == 0 && data2b[endPos + 1] == 0 && data2b[endPos + 2] == 0 && data2b[endPos + 3] == 1)
										{

											BufferUtils.intToByteArray(endPos - startPos - 4, data2b, startPos, 4);
											startPos = endPos;
										}
										endPos++;
									}
									BufferUtils.intToByteArray(data2b.length - startPos - 4, data2b, startPos, 4);
								}
								int newSize = this.videoPacket.getSize();
								// Only applied when prefixes are 4 bytes wide; the helper gets the
								// payload after the header and fixNalParam. On failure the
								// original buffer stays in place.
								if (nalUnitLen == 4 && fixNalLength == true)
								{
									if (newSize > 5)
									{
										try
										{
											byte[] bytes = this.videoPacket.getData();
											byte[] fixedBytes = H264Utils.fixH264VideoNALLenStartcodeMix(bytes, 5, this.videoPacket.getSize() - 5, fixNalParam);
											this.videoPacket.setDataBuffer(fixedBytes);
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(null).error(Base64.toString(5 * 57, "") + e.toString());
										}
										newSize = this.videoPacket.getSize();
									}
								}
								// When both the tag's frame type and the type found in the NAL
								// units are in 1..3 and they differ, the tag's high nibble is
								// rewritten and the codec nibble kept. For example 0x27 with a
								// found type of 1 becomes 0x17.
								if (fixFrameType)
								{
									if (newSize > 5)
									{

										int foundFrameType = -1;
										try
										{
											foundFrameType = H264Utils.extractFrameType(this.videoPacket.getData(), 5, this.videoPacket.getSize() - 5, nalUnitLen);
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 187 / 31) + e.toString());
										}
										int ft = FLVUtils.getFrameType(fb);
										if (ft != foundFrameType)
										{
											if (ft >= 1 && ft <= 3)
											{
												if (foundFrameType >= 1 && foundFrameType <= 3)
												{
													byte[] bb = this.videoPacket.getData();
													bb[0] = (byte) ((bb[0] & 0x0f) | (foundFrameType << 4));
													// fb is updated so the parameter-set rebuild below
													// uses the corrected frame type.
													fb = bb[0];
												}
											}
										}
									}
								}
								if (rebuildParamSets)
								{
									if (newSize > 5)
									{
										int ft = FLVUtils.getFrameType(fb);
										int AUDPos = -1;
										int SPSPos = -1;
										int PPSPos = -1;
										List<TempNalPointer> tempNals = new ArrayList<TempNalPointer>();

										int nalUnitPos = 5;
										int nalUnitLength = 0;
										byte nalUnitType = 0;
										// Walks the length-prefixed units in data2, recording the
										// last access unit delimiter (type 9), SPS (7) and PPS
										// (8). Each unit needs room for its prefix plus one type
										// byte.
										while (nalUnitPos + nalUnitLen + 1 <= newSize)
										{
											nalUnitLength = BufferUtils.byteArrayToInt(data2, nalUnitPos, nalUnitLen);
											// The low 5 bits of the first NAL byte are the H.264
											// nal_unit_type.
											nalUnitType = (byte) (data2[nalUnitPos + nalUnitLen] & 0x1F);
											if (nalUnitType == 9)
												AUDPos = nalUnitPos;
											else if (nalUnitType == 7)
												SPSPos = nalUnitPos;
											else if (nalUnitType == 8)
												PPSPos = nalUnitPos;
											TempNalPointer tnp = new TempNalPointer(data2, nalUnitPos, nalUnitLength + nalUnitLen);
											tempNals.add(tnp);
											nalUnitPos += nalUnitLen + nalUnitLength;
											if (nalUnitPos < newSize)
												continue;
											else
												break;
										}
										boolean hadChange = false;
										// With no delimiter, one is built with length 2, type 9
										// and a second byte of 0x30, or 0x10 for frame type 1 and
										// 0x50 for frame type 3. It is inserted first so it leads
										// the unit list.
										if (AUDPos < 0)
										{
											byte[] audBytes = new byte[nalUnitLen + 2];
											audBytes[nalUnitLen - 1] = 2;
											audBytes[nalUnitLen + 0] = 9;
											audBytes[nalUnitLen + 1] = (byte) 0x30;
											if (ft == 1)
												audBytes[nalUnitLen + 1] = (byte) 0x10;
											else if (ft == 3)
												audBytes[nalUnitLen + 1] = (byte) 0x50;
											TempNalPointer tnp = new TempNalPointer(audBytes, 0, audBytes.length);
											tempNals.add(0, tnp);
											hadChange = true;
										}
										// Key frames missing an SPS or PPS take them from the
										// config in effect at this timecode. The SPS goes in at
										// index 1 and the first PPS at index 2, right after the
										// delimiter.
										if (ft == 1)
										{
											if ((SPSPos < 0) || (PPSPos < 0))
											{
												AMFPacket kfPack = getVideoCodecConfigPacket(adjusted_tc);
												if (kfPack != null)
												{
													byte[] kfData = kfPack.getData();
													if (kfData != null)
													{
														int kfDataSize = kfPack.getSize();
														if (kfDataSize > 5)
														{
															H264CodecConfigParts configParts = H264Utils.breakApartAVCC(kfData, 5, kfDataSize - 5);
															if (configParts.sps != null && configParts.ppss != null)
															{
																if (SPSPos < 0)
																{
																	byte[] spsBytes = configParts.sps;
																	byte[] spsBytes2 = new byte[nalUnitLen + spsBytes.length];
																	BufferUtils.intToByteArray(spsBytes.length, spsBytes2, 0, nalUnitLen);
																	spsBytes2[nalUnitLen] = 7;
																	System.arraycopy(spsBytes, 0, spsBytes2, nalUnitLen, spsBytes.length);
																	TempNalPointer tnp = new TempNalPointer(spsBytes2, 0, spsBytes2.length);
																	tempNals.add(1, tnp);
																	hadChange = true;
																}
																if (PPSPos < 0)
																{
																	byte[] ppsBytes = (byte[]) configParts.ppss.get(0);
																	byte[] ppsBytes2 = new byte[nalUnitLen + ppsBytes.length];
																	BufferUtils.intToByteArray(ppsBytes.length, ppsBytes2, 0, nalUnitLen);
																	ppsBytes2[nalUnitLen] = 8;
																	System.arraycopy(ppsBytes, 0, ppsBytes2, nalUnitLen, ppsBytes.length);
																	TempNalPointer tnp = new TempNalPointer(ppsBytes2, 0, ppsBytes2.length);
																	tempNals.add(2, tnp);
																	hadChange = true;
																}
															}
														}
													}
												}
											}
										}
										// Rebuilds the packet as the original 5-byte header
										// followed by every unit in list order; the size is 5 plus
										// the sum of the unit lengths.
										if (hadChange)
										{
											int packetSize = 5;
											for (TempNalPointer tnp : tempNals)
												packetSize += tnp.length;
											byte[] data3b = new byte[packetSize];
											this.videoPacket.setDataBuffer(data3b);
											newSize = this.videoPacket.getSize();
											int dp = 0;
											System.arraycopy(data2, 0, data3b, dp, 5);
											dp += 5;
											for (TempNalPointer tnp : tempNals)
											{
												System.arraycopy(tnp.data, tnp.offset, data3b, dp, tnp.length);
												dp += tnp.length;
											}
										}
									}
								}
								// When SEI listeners exist, the messages are extracted and passed
								// to them, and are written back into the packet only if a listener
								// modified them.
								if (!this.stream.isVideoH264SEIListenerEmpty())
								{
									H264SEIMessages sei = H264SEIMessages.extractSEIMessages(this.videoPacket, nalUnitLen);
									if (sei != null)
									{
										this.stream.notifyVideoH264Packet(this.videoPacket, sei);
										if (sei.isModified() == true)
											sei.injectSEIMessages(this.videoPacket, nalUnitLen);
									}
								}
							}
						}
						// An H.264 config packet is stored at this timecode as the current config,
						// and codec info is reported each time. The packet itself still goes into
						// the stream.
						if (isSequenceHeader == false && sb == 0)
						{
							isNalUnit = true;
							synchronized (this.videoConfigs)
							{
								this.videoConfigs.put(new Long(adjusted_tc), this.videoPacket);
								this.lastVideoConfig.set(this.videoPacket);
								this.videoConfigCount = this.videoConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, this.videoPacket);
						}
						break;

					// MPEG-2 (11), VP-style WebM (8) and MPEG-4 (10) config packets are recorded
					// the same way as H.264 configs.
					case 11:
						if (isSequenceHeader == false && sb == 0)
						{
							isNalUnit = true;
							synchronized (this.videoConfigs)
							{
								this.videoConfigs.put(new Long(adjusted_tc), this.videoPacket);
								this.lastVideoConfig.set(this.videoPacket);
								this.videoConfigCount = this.videoConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, this.videoPacket);
						}
						break;

					case 8:
						if (isSequenceHeader == false && sb == 0)
						{
							isNalUnit = true;
							synchronized (this.videoConfigs)
							{
								this.videoConfigs.put(new Long(adjusted_tc), this.videoPacket);
								this.lastVideoConfig.set(this.videoPacket);
								this.videoConfigCount = this.videoConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, this.videoPacket);
						}
						break;

					case 10:
						if (isSequenceHeader == false && sb == 0)
						{
							isNalUnit = true;
							synchronized (this.videoConfigs)
							{
								this.videoConfigs.put(new Long(adjusted_tc), this.videoPacket);
								this.lastVideoConfig.set(this.videoPacket);
								this.videoConfigCount = this.videoConfigs.size();
							}
							notifyCodecInfoVideo(videoCodec, this.videoPacket);
						}
						break;
					}
				}
				// Delta from the previous accepted video packet; it is 0 for the first one.
				long delta = this.lastVideoTC == -1L ? 0L : adjusted_tc - this.lastVideoTC;

				if (addPacket == true)
				{
					this.packetSeq += 1L;
					this.lastVideoTC = adjusted_tc;
					// Raises the max when a timecode is higher, or replaces it outright once more
					// than 10 packets have passed since it was set. For example, a max of 50000
					// set at seq 100 falls to the restarted timecode by seq 111.
					if (this.packetSeq - this.maxTimecodeSeq.get() > 10L || adjusted_tc > this.maxTimecode.get())
					{
						this.maxTimecode.set(adjusted_tc);
						this.maxTimecodeSeq.set(this.packetSeq);
					}

					this.videoPacket.setTimecodes(delta, adjusted_tc);
					if (this.timecodeDebug != null)
					{
						long now = System.currentTimeMillis();
						if (this.timecodeDebug.videoCount < 30)
						{
							this.timecodeDebug.videoBaseTime = now;
							this.timecodeDebug.videoBaseTC = adjusted_tc;
							this.timecodeDebug.videoCount += 1;
						}
						else
						{
							String firstByteStr = StringUtils.intToHexStr(this.videoPacket.getFirstByte() & 0xFF, 2);
							String sizeStr = StringUtils.intToStr(size, 5);
							long offset2 = this.timecodeDebug.videoBaseTime + (adjusted_tc - this.timecodeDebug.videoBaseTC) - now;
							String offsetStr = offset2 + "";
							if (offset2 > 0L)
								offsetStr = " " + offset2;
							String msg = Base64.toString(11 * 25, "") + this.stream.getContextStr() + JSON.regionMatches("", 1582 / 250) + firstByteStr + JSON.regionMatches("", 1493 / 222) + sizeStr + JSON.regionMatches("", 37 * 9) + adjusted_tc + "" + delta
									+ Base64.toString(120 + 35, "") + now + "" + offsetStr;
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}
					}

					// Sorted packets get their sequence numbers later from playSeq in
					// flushPackets; unsorted packets are numbered here from packetSeq.
					if (this.usePacketSorter)
					{
						this.packetSorter.addVideo(this.videoPacket, System.currentTimeMillis());
					}
					else
					{
						this.videoPacket.setSeq(this.packetSeq);
						this.packetBuffer.add(this.videoPacket);
					}

					// Key frames are held as pending until the next flush publishes them.
					if (FLVUtils.isVideoKeyFrame(this.videoPacket))
					{
						this.pendingKeyFrame = this.videoPacket;
						if (this.logKeyFrames)
						{
							long c1_tc = this.videoPacket.getAbsTimecode();
							long pTime = c1_tc;
							if (videoCodec == 7 && size >= 5)
							{
								byte[] data2 = this.videoPacket.getData();
								// Adds bytes 2–4, the composition offset, to show presentation
								// time next to decode time in the log.
								pTime += BufferUtils.byteArrayToLong(data2, 2, 3);
							}
							WMSLoggerFactory.getLogger(null).info(Base64.toString(21 * 5, "") + this.stream.getContextStr() + JSON.regionMatches("", 61 * 35) + c1_tc + JSON.regionMatches("", 9 * 53) + pTime);
						}
					}

					// Runners see the packet before the flush decision, whether or not it is
					// flushed now.
					newPacket(this.videoPacket);
					maybeFlush(adjusted_tc, false);
				}

			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 45 * 49) + this.stream.getContextStr() + JSON.regionMatches("", 427 / 118) + e2.toString());
			}
			// Cleared even after an exception so the next chunk starts a new packet.
			this.videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info by codec id and passes it to the stream. Codec 2 parses the 4-byte
	 * header after the 1-byte tag header, codec 10 parses AAC config from offset 2, codec 9 parses
	 * a WebM track from offset 2, and any other codec carries only its id. When parsing fails or
	 * yields nothing, no notification is sent.
	 */
	public void notifyCodecInfoAudio(int audioCodec, AMFPacket packet)
	{
		MediaCodecInfoAudio aci = null;
		switch (audioCodec)
		{
		default:
			aci = new MediaCodecInfoAudio();
			aci.setCodecId(audioCodec);
			break;

		case 2:
			try
			{
				byte data[] = packet.getData();
				// At least a tag byte plus a full 4-byte header are needed. syncHeader returns 0
				// when no valid header is found.
				if (data.length > 1 + 4)
				{
					byte mp3header[] = new byte[4];
					MP3HeaderData mp3hd = new MP3HeaderData();
					System.arraycopy(data, 1, mp3header, 0, 4);
					int header = MP3BufferedDecoder.syncHeader((byte) 0x0, mp3header, mp3hd);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3hd);
						int channels = 2;
						// Mode 3 gives one channel; every other mode is treated as two.
						switch (mp3hd.h_mode)
						{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						}
						aci = new MediaCodecInfoAudio();
						aci.setCodecId(audioCodec);
						aci.setAudioObjectType(MP3Utils.layerToObjectType(mp3hd.h_layer));
						aci.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3hd));
						aci.setAudioChannels(channels);
						aci.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3hd));
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(127 + 10, "") + this.stream.getContextStr() + JSON.regionMatches("", 37 * 53) + e.toString());
			}
			break;

		case 10:
			try
			{
				byte audioData[] = packet.getData();
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioData, 2);
				if (aacFrame != null)
				{
					// The decoder config is everything after the 2-byte tag header.
					byte aacDecoderConfig[] = new byte[audioData.length - 2];
					System.arraycopy(audioData, 2, aacDecoderConfig, 0, aacDecoderConfig.length);
					aci = new MediaCodecInfoAudio();
					aci.setCodecId(audioCodec);
					aci.setAudioObjectType(aacFrame.getProfileObjectType());
					aci.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					aci.setAudioChannels(aacFrame.getChannels());
					aci.setAudioSampleFrequency(aacFrame.getSampleRate());
					aci.setCodecConfig(aacDecoderConfig);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(605 / 171, "") + this.stream.getContextStr() + JSON.regionMatches("", 111 - 38) + e.toString());
			}
			break;

		case 9:
			try
			{
				byte webmConfigBytes[] = packet.getData();
				aci = WebMUtils.webmTrackToAudioCodecConfig(webmConfigBytes, 2, webmConfigBytes.length - 2);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(-38 - 8, "") + this.stream.getContextStr() + Base64.toString(45 * 51, "") + e.toString());
			}
			break;
		}
		if (aci != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoAudio(aci);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(41 + 118, "") + this.stream.getContextStr() + JSON.regionMatches("", 53 * 17) + e.toString());
			}
		}
	}

	/**
	 * Builds video codec info and passes it to the stream. Codec 7 decodes the AVCC and codecs 10
	 * and 11 decode config bytes, all from offset 5 with those bytes kept as the codec config;
	 * codec 8 reads a WebM track, and any other codec carries only its id.
	 */
	public void notifyCodecInfoVideo(int videoCodec, AMFPacket packet)
	{
		MediaCodecInfoVideo vci = null;
		switch (videoCodec)
		{
		default:
			vci = new MediaCodecInfoVideo();
			vci.setCodecId(videoCodec);
			break;

		case 7:
			try
			{
				byte data[] = packet.getData();
				H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, 5);
				if (configInfo != null)
				{
					vci = new MediaCodecInfoVideo();
					byte decoderConfigBytes[] = new byte[data.length - 5];
					System.arraycopy(data, 5, decoderConfigBytes, 0, decoderConfigBytes.length);
					vci.setCodecId(videoCodec);
					vci.setVideoLevel(configInfo.levelIDC);
					vci.setVideoProfile(configInfo.profileIDC);
					vci.setVideoWidth(configInfo.width);
					vci.setVideoHeight(configInfo.height);
					vci.setDisplayWidth(configInfo.displayWidth);
					vci.setDisplayHeight(configInfo.displayHeight);
					vci.setFrameRate(configInfo.frameRate);
					vci.setCodecConfig(decoderConfigBytes);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 106 + 15) + this.stream.getContextStr() + Base64.toString(16 + 125, "") + e.toString());
			}
			break;

		case 8:
			try
			{
				byte webmConfigBytes[] = packet.getData();
				vci = WebMUtils.webmTrackToVideoCodecConfig(webmConfigBytes, 5, webmConfigBytes.length - 5);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 7 + 19) + this.stream.getContextStr() + Base64.toString(29 - 61, "") + e.toString());
			}
			break;

		case 10:
			try
			{
				byte data[] = packet.getData();
				MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
				if (configInfo != null)
				{
					vci = new MediaCodecInfoVideo();
					byte decoderConfigBytes[] = new byte[data.length - 5];
					System.arraycopy(data, 5, decoderConfigBytes, 0, decoderConfigBytes.length);
					vci.setCodecId(videoCodec);
					vci.setVideoLevel(configInfo.level);
					vci.setVideoProfile(configInfo.profile);
					vci.setVideoWidth(configInfo.frameWidth);
					vci.setVideoHeight(configInfo.frameHeight);
					vci.setDisplayWidth(configInfo.displayWidth);
					vci.setDisplayHeight(configInfo.displayHeight);
					vci.setFrameRate(configInfo.frameRate);
					vci.setCodecConfig(decoderConfigBytes);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(14 + 79, "") + this.stream.getContextStr() + Base64.toString(63 * 29, "") + e.toString());
			}
			break;

		case 11:
			try
			{
				byte data[] = packet.getData();
				MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
				if (configInfo != null)
				{
					vci = new MediaCodecInfoVideo();
					byte decoderConfigBytes[] = new byte[data.length - 5];
					System.arraycopy(data, 5, decoderConfigBytes, 0, decoderConfigBytes.length);
					vci.setCodecId(videoCodec);
					vci.setVideoLevel(configInfo.level);
					vci.setVideoProfile(configInfo.profile);
					vci.setVideoWidth(configInfo.frameWidth);
					vci.setVideoHeight(configInfo.frameHeight);
					vci.setDisplayWidth(configInfo.displayWidth);
					vci.setDisplayHeight(configInfo.displayHeight);
					vci.setFrameRate(configInfo.frameRate);
					vci.setCodecConfig(decoderConfigBytes);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -8 - -23) + this.stream.getContextStr() + Base64.toString(-58 - 63, "") + e.toString());
			}
			break;
		}
		if (vci != null)
		{
			try
			{
				this.stream.notifyActionOnCodecInfoVideo(vci);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -77 + 83) + this.stream.getContextStr() + JSON.regionMatches("", 76 + 79) + e.toString());
			}
		}
	}

	/**
	 * Discards a half-assembled data packet with a warning.
	 */
	public void startDataPacket()
	{
		if (this.dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.toString(121 + 49, "") + this.stream.getContextStr() + Base64.toString(15 - 26, ""));
			this.dataPacket = null;
		}
	}

	/**
	 * Appends a data chunk behind the same one-time license gate. A completed packet is parsed as
	 * an AMF list so metadata can be merged and stored, then it is queued and flushed immediately.
	 */
	public void addDataData(byte[] data, int offset, int amount, int size, long timecode)
	{
		boolean isFirstPacket = false;
		synchronized (licenseLock)
		{
			if (this.licenseChecked == true)
			{
				isFirstPacket = true;
				this.licenseChecked = false;
			}
		}
		if (isFirstPacket)
		{
			IApplicationInstance appInst = this.stream.getStreams().getAppInstance();
			int licenseType = 0;

			if (this.stream.isTranscodeResult() == true)
			{
				// streams produced by the transcoder carry a hash that selects their license type
				byte sinfoBytes[] = ((BigInteger) (MediaStreamBase.sinfo.get(""))).toByteArray();
				byte hashInput[] = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(sinfoBytes) + JSON.regionMatches("", 61 * 11)).getBytes();
				int hash = 2147483647;
				for (int n = 0; n < hashInput.length; n++)
				{
					hash += (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24);
					hash = hash ^ hashInput[n];
				}
				if ((hash & 0x7FFFFFFF) == ((MediaStream) stream).getTss())
					licenseType = 8;
			}
			this.licenseHolder = this.stream.getStreams().addLicense(this.stream, licenseType);
			if (this.licenseHolder != null)
			{
				if (this.licenseHolder.isValid() == false)
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.regionMatches("", 51 * 15), appInst.getContextStr() + "" + this.stream.getName()));
				}
			}
		}
		if (this.licenseHolder != null)
		{
			if (this.licenseHolder.isValid() == false)
			{
				return;
			}
		}
		createDataPacket(size);
		if (this.dataPacket.addData(data, offset, amount) == 0)
		{
			if (logDataPackets)
			{
				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 72 - 22) + this.stream.getContextStr() + JSON.regionMatches("", 57 * 29) + timecode + JSON.regionMatches("", 382 / 59) + dataPacket.getSize());
			}
			boolean addPacket = true;
			boolean isKeepMetaData = false;

			try
			{
				byte dataBuffer[] = this.dataPacket.getData();
				if (dataBuffer != null && dataBuffer.length > 0)
				{
					int offset2 = 0;
					// A leading zero byte is skipped before the AMF list is parsed.
					if (dataBuffer[0] == 0)
					{
						offset2 = 1;
					}
					AMFDataList amfData = new AMFDataList(dataBuffer, offset2, dataBuffer.length - offset2);
					// Only lists whose first item is a string (type 2) and that have more than one
					// item are inspected.
					if (amfData.size() > 1 && amfData.get(0).getType() == 2)
					{
						String commandStr = amfData.getString(0);
						boolean mergeMetaData = this.stream.isMergeOnMetadata();
						// A wrapping command name is stripped. It forces merging, marks the event
						// as kept metadata, and drops the packet from the stream unless
						// keepMetaData is set.
						if (commandStr.equals(Base64.toString(1363 / 250, "")))
						{
							if (!this.keepMetaData)
							{
								addPacket = false;
							}
							isKeepMetaData = true;
							mergeMetaData = true;
							amfData.remove(0); // strip off the leading command name
						}

						if (amfData.size() > 1)
						{
							if (amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(Base64.toString(49 * 31, "")))
							{
								int amfType = amfData.get(1).getType();
								// Object (3) and mixed-array (8) payloads are merged. When
								// merging, the previous metadata's keys are copied first and the
								// new ones override them: previous {width:640, title:A} plus new
								// {title:B} gives {width:640, title:B}.
								if (amfType == 3 || amfType == 8)
								{
									AMFDataObj mergedMetaData = new AMFDataObj();
									if (mergeMetaData)
									{
										AMFPacket metaPacket = metadataPacket.get();
										if (metaPacket != null)
										{
											AMFDataList amfMeta = null;
											try
											{
												// A stored metadata packet that fails to parse is
												// ignored and only the new keys are used.
												amfMeta = new AMFDataList(metaPacket.getData());
											}
											catch (Exception e)
											{
											}
											if (amfMeta != null && amfMeta.size() > 1)
											{
												int metaAMFType = amfMeta.get(1).getType();
												if (metaAMFType == 3)
												{
													AMFDataObj amfObject = (AMFDataObj) amfMeta.get(1);
													Iterator<String> it = amfObject.getKeys().iterator();
													while (it.hasNext())
													{
														String key = it.next();
														mergedMetaData.put(key, amfObject.get(key));
													}
												}
												else if (metaAMFType == 8)
												{
													AMFDataMixedArray amfArray = (AMFDataMixedArray) amfMeta.get(1);
													Iterator<String> it = amfArray.getKeys().iterator();
													while (it.hasNext())
													{
														String key = it.next();
														mergedMetaData.put(key, amfArray.get(key));
													}
												}
											}
										}
									}
									if (amfType == 3)
									{
										AMFDataObj amfObject = (AMFDataObj) amfData.get(1);
										Iterator<String> it = amfObject.getKeys().iterator();
										while (it.hasNext())
										{
											String key = it.next();
											mergedMetaData.put(key, amfObject.get(key));
										}
									}
									else if (amfType == 8)
									{
										AMFDataMixedArray amfArray = (AMFDataMixedArray) amfData.get(1);
										Iterator<String> it = amfArray.getKeys().iterator();
										while (it.hasNext())
										{
											String key = it.next();
											mergedMetaData.put(key, amfArray.get(key));
										}
									}
									// The merged map is reserialized as a two-item list in a
									// type-18 packet. It is reported to the stream and the
									// transcoder and kept so onStreamStart can hand it to new
									// players.
									AMFDataList amfProps = new AMFDataList();
									amfProps.add(new AMFDataItem(Base64.toString(-9 - 3, "")));
									amfProps.add(mergedMetaData);
									byte propBuffer[] = amfProps.serialize();
									AMFPacket metaPacket = new AMFPacket(18, 0, propBuffer.length);
									metaPacket.addData(propBuffer, 0, propBuffer.length);
									this.stream.notifyActionOnMetaData(metaPacket);
									newOnMetadata(metaPacket, timecode, isKeepMetaData);
									metadataPacket.set(metaPacket);
									if (logDataPackets)
									{
										WMSLoggerFactory.getLogger(null).info(Base64.toString(64 + 67, "") + this.stream.getContextStr() + JSON.regionMatches("", 87 - 34) + timecode + JSON.regionMatches("", 63 * 59) + dataPacket.getSize());
									}
									// Replaces the outgoing payload with the merged one and
									// re-enables adding, which also puts back wrapped packets that
									// were otherwise dropped.
									if (this.rewriteMetaData)
									{
										this.dataPacket.setDataBuffer(propBuffer);
										addPacket = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.toString(31 * 51, "") + e.toString());
			}

			try
			{
				if (addPacket)
				{
					// Data timecodes are used as received and are never shifted by a delay.
					long delta = this.lastDataTC == -1L ? 0L : timecode - this.lastDataTC;
					if (logDataPackets)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 21 * 53) + this.stream.getContextStr() + Base64.toString(-11 - -37, "") + delta + "" + timecode + JSON.regionMatches("", 34 - -26) + dataPacket.getSize());
					}
					this.lastDataTC = timecode;
					this.packetSeq += 1;

					this.dataPacket.setTimecodes(delta, timecode);
					if (this.usePacketSorter)
					{
						this.packetSorter.addData(this.dataPacket, System.currentTimeMillis());
					}
					else
					{
						this.dataPacket.setSeq(this.packetSeq);
						this.packetBuffer.add(this.dataPacket);
					}
					newPacket(this.dataPacket);
					// Passing true forces a flush for every data packet, so it is published
					// without waiting for the interval.
					maybeFlush(timecode, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.toString(17 * 31, "") + this.stream.getContextStr() + JSON.regionMatches("", 1440 / 229) + e.toString());
			}
			this.dataPacket = null;
		}
	}

	/**
	 * True when the high nibble of the audio tag byte is 10 (0xA0 = 160).
	 */
	public boolean isAAC(int firstByte)
	{
		if ((firstByte & 0xf0) == 160)
		{
			return true;
		}
		return false;
	}

	/**
	 * True when the low nibble of the video tag byte is 7.
	 */
	public boolean isH264(int firstByte)
	{
		if ((firstByte & 0x0f) == 7)
		{
			return true;
		}
		return false;
	}

	/**
	 * Discards a half-assembled audio packet with a warning.
	 */
	public void startAudioPacket()
	{
		if (this.audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 1462 / 224) + this.stream.getContextStr() + Base64.toString(56 - 26, ""));
			this.audioPacket = null;
		}
	}

	/**
	 * Audio counterpart of addVideoData. The codec id is the high nibble of the first byte, and
	 * AAC (10) and codec 9 packets with second byte 0 are recorded as configs. Config packets
	 * still go into the stream.
	 */
	public void addAudioData(byte[] data, int offset, int amount, int size, long timecode)
	{
		boolean isFirstPacket = false;
		synchronized (licenseLock)
		{
			if (this.licenseChecked == true)
			{
				isFirstPacket = true;
				this.licenseChecked = false;
			}
		}
		if (isFirstPacket)
		{
			IApplicationInstance appInst = this.stream.getStreams().getAppInstance();
			int licenseType = 0;

			if (this.stream.isTranscodeResult() == true)
			{
				// streams produced by the transcoder carry a hash that selects their license type
				byte sinfoBytes[] = ((BigInteger) (MediaStreamBase.sinfo.get(""))).toByteArray();
				byte hashInput[] = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(sinfoBytes) + Base64.toString(1062 / 191, "")).getBytes();
				int hash = 2147483647;
				for (int n = 0; n < hashInput.length; n++)
				{
					hash += (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24);
					hash = hash ^ hashInput[n];
				}
				if ((hash & 0x7FFFFFFF) == ((MediaStream) stream).getTss())
					licenseType = 8;
			}

			this.licenseHolder = this.stream.getStreams().addLicense(this.stream, licenseType);
			if (this.licenseHolder != null)
			{
				if (this.licenseHolder.isValid() == false)
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.regionMatches("", 53 - 13), appInst.getContextStr() + "" + this.stream.getName()));
				}
			}
		}
		if (this.licenseHolder != null)
		{
			if (this.licenseHolder.isValid() == false)
			{
				return;
			}
		}
		createAudioPacket(size);
		if (this.audioPacket.addData(data, offset, amount) == 0)
		{
			try
			{
				// Example: timecode 2000 with audioDelay -100 gives 1900, which keys the config
				// map and stamps the packet.
				long adjusted_tc = timecode + this.audioDelay;
				int audioCodec = -1;
				boolean addPacket = true;
				boolean isSequenceHeader = false;
				int sb = 0;
				if (size >= 1)
				{
					audioCodec = (this.audioPacket.getFirstByte() >> 4 & 0x0f);
				}
				if (size >= 2)
				{
					sb = this.audioPacket.getSecondByte();
				}

				if (audioCodec != -1)
				{
					synchronized (this.audioConfigs)
					{
						this.audioCodecId = audioCodec;
					}
				}
				if (size >= 2 && audioCodec != -1)
				{
					switch (audioCodec)
					{
					// For codecs without config records, a null entry ends the previous config
					// from this timecode onward, and codec info is reported once.
					default:
						if (this.lastAudioConfig.get() != null)
						{
							synchronized (this.audioConfigs)
							{
								this.audioConfigs.put(new Long(adjusted_tc), null);
								this.lastAudioConfig.set(null);
								this.audioConfigCount = this.audioConfigs.size();
							}
						}
						if (this.firstAudioConfig)
						{
							notifyCodecInfoAudio(audioCodec, this.audioPacket);
							this.firstAudioConfig = false;
						}
						break;

					case 10:
						if (sb == 0)
						{
							isSequenceHeader = true;
							synchronized (this.audioConfigs)
							{
								this.audioConfigs.put(new Long(adjusted_tc), this.audioPacket);
								this.lastAudioConfig.set(this.audioPacket);
								this.audioConfigCount = this.audioConfigs.size();
							}
							notifyCodecInfoAudio(audioCodec, this.audioPacket);
							this.firstAudioConfig = false;
						}
						break;

					case 9:
						if (sb == 0)
						{
							isSequenceHeader = true;
							synchronized (this.audioConfigs)
							{
								this.audioConfigs.put(new Long(adjusted_tc), this.audioPacket);
								this.lastAudioConfig.set(this.audioPacket);
								this.audioConfigCount = this.audioConfigs.size();
							}
							notifyCodecInfoAudio(audioCodec, this.audioPacket);
							this.firstAudioConfig = false;
						}
						break;
					}
				}
				long delta = this.lastAudioTC == -1L ? 0L : adjusted_tc - this.lastAudioTC;

				if (addPacket == true)
				{
					this.packetSeq += 1L;
					this.lastAudioTC = adjusted_tc;
					// Same max-timecode rule as video, sharing the one packetSeq counter across
					// all media.
					if (this.packetSeq - this.maxTimecodeSeq.get() > 10L || adjusted_tc > this.maxTimecode.get())
					{
						this.maxTimecode.set(adjusted_tc);
						this.maxTimecodeSeq.set(this.packetSeq);
					}

					this.audioPacket.setTimecodes(delta, adjusted_tc);

					if (this.timecodeDebug != null)
					{
						long now = System.currentTimeMillis();
						if (this.timecodeDebug.audioCount < 30)
						{
							this.timecodeDebug.audioBaseTime = now;
							this.timecodeDebug.audioBaseTC = adjusted_tc;
							this.timecodeDebug.audioCount += 1;
						}
						else
						{
							String firstByteStr = StringUtils.intToHexStr(this.audioPacket.getFirstByte() & 0xFF, 2);
							String sizeStr = StringUtils.intToStr(size, 5);
							long offset2 = this.timecodeDebug.audioBaseTime + (adjusted_tc - this.timecodeDebug.audioBaseTC) - now;
							String offsetStr = offset2 + "";
							if (offset2 > 0L)
								offsetStr = " " + offset2;
							String msg = JSON.regionMatches("", 13 * 29) + this.stream.getContextStr() + JSON.regionMatches("", 121 + 71) + firstByteStr + JSON.regionMatches("", 22 - -55) + sizeStr + Base64.toString(834 / 150, "") + adjusted_tc + ""
									+ delta + Base64.toString(-16 - -59, "") + now + "" + offsetStr;
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}
					}

					if (this.usePacketSorter)
					{
						this.packetSorter.addAudio(this.audioPacket, System.currentTimeMillis());
					}
					else
					{
						this.audioPacket.setSeq(this.packetSeq);
						this.packetBuffer.add(this.audioPacket);
					}
					newPacket(this.audioPacket);
					maybeFlush(adjusted_tc, false);
				}

			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 8 + 14) + this.stream.getContextStr() + Base64.toString(37 * 59, "") + e2.toString());
			}
			this.audioPacket = null;
		}
	}

	/**
	 * All play-list readers use one snapshot from the atomic reference, so size and index stay
	 * consistent within a call.
	 */
	public int getPacketCount()
	{
		return this.playPackets.get().size();
	}

	public long getLastPacketTC()
	{
		long ts = -1L;

		List<AMFPacket> packets = this.playPackets.get();
		int packetCount = packets.size();
		if (packetCount > 0)
		{
			ts = packets.get(packetCount - 1).getAbsTimecode();
		}
		return ts;
	}

	public long getFirstPacketTC()
	{
		long ts = -1L;

		List<AMFPacket> packets = this.playPackets.get();
		if (packets.size() > 0)
		{
			ts = packets.get(0).getAbsTimecode();
		}
		return ts;
	}

	public AMFPacket getLastPacket()
	{
		List<AMFPacket> packets = this.playPackets.get();
		int packetCount = packets.size();
		if (packetCount > 0)
			return packets.get(packetCount - 1);
		return null;
	}

	/**
	 * Besides returning the snapshot, this marks the last flushed timecodes as sent.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTC = this.lastFlushAudioTC;
		this.lastSentVideoTC = this.lastFlushVideoTC;
		this.lastSentDataTC = this.lastFlushDataTC;
		return this.playPackets.get();
	}

	/**
	 * Builds a new list from the current play list plus the newly released packets, trims it and
	 * swaps it in. Readers holding the old list are unaffected.
	 */
	private final void flushPackets(long timecode, boolean isRecording, long now)
	{
		List<AMFPacket> newPlayPackets = new ArrayList<>();
		newPlayPackets.addAll(playPackets.get());
		int newCount = 0;

		if (this.usePacketSorter)
		{
			AMFPacket keyFrame = null;
			// The sorter releases the packets ready for this time and delay. Each is numbered from
			// playSeq, and the last key frame among them becomes the published key frame.
			List<AMFPacket> sortedPackets = this.packetSorter.getPackets(now, this.sorterDelay);
			Iterator<AMFPacket> it = sortedPackets.iterator();
			while (it.hasNext())
			{
				AMFPacket ap = it.next();
				this.playSeq += 1L;
				ap.setSeq(this.playSeq);
				if (FLVUtils.isVideoKeyFrame(ap))
				{
					keyFrame = ap;
				}
				newPlayPackets.add(ap);
				newCount++;
			}

			if (keyFrame != null)
				this.lastKeyFramePacket.set(keyFrame);
		}
		else
		{
			// Unsorted mode moves the whole raw buffer and publishes the pending key frame, if
			// there is one.
			newPlayPackets.addAll(this.packetBuffer);
			newCount = this.packetBuffer.size();
			this.packetBuffer.clear();
			if (this.pendingKeyFrame != null)
			{
				this.lastKeyFramePacket.set(this.pendingKeyFrame);
				this.pendingKeyFrame = null;
			}
		}

		trim(newPlayPackets);
		int count = newPlayPackets.size();
		this.lastFlushAudioTC = this.lastAudioTC;
		this.lastFlushVideoTC = this.lastVideoTC;
		this.lastFlushDataTC = this.lastDataTC;

		// Publishing happens after the trim, so readers never see packets outside the window.
		playPackets.set(newPlayPackets);
		if (this.useThreadedNotify)
		{
			triggerNotify();
		}

		// drift between wall clock and stream timecode since the first flush
		long offset = 0L;
		if (this.rtBaseTime == -1L)
		{
			this.rtBaseTime = now;
			this.tcBaseTime = this.currentFlushTC;
		}
		else
			offset = now - this.rtBaseTime - (this.currentFlushTC - this.tcBaseTime);
		this.timecodeOffset = offset;

		if (this.timecodeDebug != null)
		{
			// Debug line with the new and total counts, the drift, the interval since the last
			// debug flush and the sequence of the newest packet.
			long lastSeq = 0L;

			int len = newPlayPackets.size();
			if (newPlayPackets.size() > 0)
				lastSeq = newPlayPackets.get(len - 1).getSeq();
			long interval = 0L;
			if (this.timecodeDebug.lastFlushNow >= 0L)
			{
				interval = now - this.timecodeDebug.lastFlushNow;
			}
			this.timecodeDebug.lastFlushNow = now;

			String msg = JSON.regionMatches("", -27 - 18) + this.stream.getContextStr() + JSON.regionMatches("", 47 - 49) + this.useThreadedNotify + JSON.regionMatches("", 45 * 37) + newCount + JSON.regionMatches("", -14 - 48) + count
					+ Base64.toString(61 * 11, "") + offset + JSON.regionMatches("", 31 * 29) + now + "" + interval + Base64.toString(1433 / 227, "") + lastSeq;
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}
	}

	/**
	 * isRecording forces a flush without touching the watermarks. Otherwise the watermarks advance
	 * and a flush happens when either the timecode or the wall clock has moved flushInterval past
	 * the last flush. Example with 50: after a flush at tc 1000 and time T, tc 1030 at T+20 does
	 * not flush, but tc 1040 at T+55 does by wall clock.
	 */
	private final void maybeFlush(long timecode, boolean isRecording)
	{
		boolean doFlush = isRecording;
		long now = System.currentTimeMillis();

		synchronized (this.flushLock)
		{
			if (!isRecording)
			{
				long tc = timecode;
				// currentFlushTC only grows, so a late packet with a lower timecode cannot move it
				// back.
				this.currentFlushTC = this.currentFlushTC < tc ? tc : this.currentFlushTC;
				this.lastFlushTimecode = this.lastFlushTimecode == -1L ? this.currentFlushTC : this.lastFlushTimecode;
				this.currentFlushTime = now;
				this.lastFlushRTTimecode = this.lastFlushRTTimecode == -1L ? this.currentFlushTime : this.lastFlushRTTimecode;
				doFlush = (this.currentFlushTC >= this.lastFlushTimecode + this.flushInterval) || (this.currentFlushTime >= this.lastFlushRTTimecode + this.flushInterval);
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 74 + 112) + this.stream.getContextStr() + JSON.regionMatches("", 4 + 30) + doFlush + "" + this.useThreadedNotify + "" + this.flushInterval
							+ JSON.regionMatches("", 15 * 35) + this.currentFlushTC + "" + (this.lastFlushTimecode + this.flushInterval) + JSON.regionMatches("", 44 - 24) + this.currentFlushTime + ""
							+ (this.lastFlushRTTimecode + this.flushInterval));
				if (doFlush)
				{
					this.lastFlushTimecode = this.currentFlushTC;
					this.lastFlushRTTimecode = this.currentFlushTime;
				}
			}
			if (doFlush)
			{
				flushPackets(timecode, isRecording, now);
			}
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFramePacket.get();
	}

	/**
	 * First drops head packets older than last timecode minus maxLatency; for example, with 8000
	 * and a last timecode of 20000, everything below 12000 at the front goes. After three calls in
	 * a row that trim nothing, a forced pass removes everything up to the newest packet that is
	 * still too old, then caps the count. Config maps with more than 10 entries are pruned at the
	 * end.
	 */
	public void trim(List<AMFPacket> playPackets)
	{
		int trimCount = 0;
		int packetCount = playPackets.size();
		if (packetCount == 0)
		{
			return;
		}
		int currentPacketCount = packetCount;
		long lastPacketTC = playPackets.get(currentPacketCount - 1).getAbsTimecode();
		long firstPacketTC = lastPacketTC - this.maxLatency;
		while (currentPacketCount > 0 && playPackets.get(0).getAbsTimecode() < firstPacketTC)
		{
			playPackets.remove(0);
			currentPacketCount--;
			trimCount++;
		}
		if (trimCount == 0)
		{
			this.trimStreak += 1;
		}
		else
		{
			this.trimStreak = 0;
			this.trimmedOnce = true;
		}
		if (this.trimStreak >= 3 && currentPacketCount > 0)
		{
			// Searches from the tail for the newest packet older than the cutoff, so out-of-order
			// old packets behind newer ones are removed too.
			int i = currentPacketCount - 1;
			while (i >= 0)
			{
				if (playPackets.get(i).getAbsTimecode() < firstPacketTC)
					break;
				i--;
			}
			int toTrim = 0;
			for (int j = 0; j <= i; j++)
			{
				playPackets.remove(0);
				currentPacketCount--;
				trimCount++;
				toTrim++;
			}
			if (this.maxPacketsPerSecond > 0)
			{
				// Count cap, for example 200 * 8000 / 1000 = 1600, removing the oldest packets
				// first; a value of 0 or less turns it off.
				int targetPackets = this.maxPacketsPerSecond * this.maxLatency / 1000;
				if (currentPacketCount > targetPackets)
				{
					for (i = currentPacketCount; i > targetPackets; i--)
					{
						playPackets.remove(0);
						currentPacketCount--;
						trimCount++;
					}
				}
			}
			this.trimStreak = 0;
		}

		// drop codec config entries older than the buffer, keeping two before its start
		if (this.audioConfigCount > 10)
		{
			try
			{
				if (playPackets.size() > 0)
				{
					firstPacketTC = playPackets.get(0).getAbsTimecode();
					trimCount = 0;
					synchronized (this.audioConfigs)
					{
						Iterator<Long> it = this.audioConfigs.keySet().iterator();
						while (it.hasNext())
						{
							long tc = it.next();
							if (tc >= firstPacketTC)
								break;
							trimCount++;
						}
						// Keeps two entries before the buffer start. Keys 0, 1000, 2000 and 3000
						// with a first packet at 2500 count 3 older entries, minus 2, so only key
						// 0 is removed. getAudioCodecConfigPacket and getVideoCodecConfigPacket
						// still find the config for early packets.
						trimCount -= 2;
						for (int i = 0; i < trimCount; i++)
						{
							Long tc = this.audioConfigs.firstKey();
							this.audioConfigs.remove(tc);
							if (this.audioConfigs.size() <= 0)
								break;
						}
						this.audioConfigCount = this.audioConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(17 - -12, "") + e.toString());
			}
		}

		if (this.videoConfigCount > 10)
		{
			try
			{
				if (playPackets.size() > 0)
				{
					firstPacketTC = playPackets.get(0).getAbsTimecode();
					trimCount = 0;
					synchronized (this.videoConfigs)
					{
						Iterator<Long> it = this.videoConfigs.keySet().iterator();
						while (it.hasNext())
						{
							long tc = it.next();
							if (tc >= firstPacketTC)
								break;
							trimCount++;
						}
						trimCount -= 2;
						for (int i = 0; i < trimCount; i++)
						{
							Long tc = this.videoConfigs.firstKey();
							this.videoConfigs.remove(tc);
							if (this.videoConfigs.size() <= 0)
								break;
						}
						this.videoConfigCount = this.videoConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.toString(43 + 74, "") + e.toString());
			}
		}
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return this.maxLatency;
	}

	public void setMaximumLiveLatency(int maxLatency)
	{
		this.maxLatency = maxLatency;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Queues type 5 while delaying; otherwise shuts down the transcoder runner. Packetizer and DVR
	 * runners are left untouched.
	 */
	public void shutdown()
	{
		boolean doIt = true;
		if (this.delayingEvents)
		{
			if (this.stream.getName().length() <= 0 && this.delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(5));
				doIt = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.toString(-9 - -8, "") + this.stream.getContextStr() + Base64.toString(35 - -21, ""));
				}
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayed();
				}
				this.delayingEvents = false;
			}
		}
		if (doIt)
		{
			if (this.transcoderRunner != null)
			{
				this.transcoderRunner.shutdown();
			}
		}
	}

	/**
	 * Queues type 4 while delaying, otherwise closes the transcoder runner. It then forces a final
	 * flush and clears all buffers, configs, counters and timing state, sequence counters
	 * included.
	 */
	public void close()
	{
		boolean doIt = true;
		if (this.delayingEvents)
		{
			if (this.stream.getName().length() <= 0 && this.delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(4));
				doIt = false;
			}
			else
			{
				if (this.delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 65 + 100) + this.stream.getContextStr() + JSON.regionMatches("", 1127 / 171));
				}
				if (this.delayedHolders.size() > 0)
				{
					initPacketizers();
					processDelayed();
				}
				this.delayingEvents = false;
			}
		}
		if (doIt)
		{
			if (this.transcoderRunner != null)
			{
				this.transcoderRunner.close();
			}
		}
		maybeFlush(0L, true);
		this.playPackets.set(new ArrayList<AMFPacket>());
		this.pendingPackets.set(new ArrayList<AMFPacket>());
		this.lastKeyFramePacket.set(null);
		this.metadataPacket.set(null);

		this.videoConfigs.clear();
		this.videoConfigCount = 0;
		this.lastVideoConfig.set(null);

		this.audioConfigs.clear();
		this.audioConfigCount = 0;
		this.lastAudioConfig.set(null);
		this.pendingKeyFrame = null;
		this.packetBuffer.clear();
		this.packetSeq = 0L;
		this.playSeq = 0L;
		this.lastAudioTC = -1L;
		this.lastVideoTC = -1L;
		this.lastDataTC = -1L;
		this.lastSentAudioTC = -1L;
		this.lastSentVideoTC = -1L;
		this.lastSentDataTC = -1L;
		this.lastFlushAudioTC = -1L;
		this.lastFlushVideoTC = -1L;
		this.lastFlushDataTC = -1L;
		this.seqHeaderSeen = false;
		this.nalUnitSeen = false;
		this.tcBaseTime = -1L;
		this.rtBaseTime = -1L;
		this.lastFlushTime = -1L;
		this.lastNotifyTime = -1L;
		this.currentFlushTC = -1L;
		this.lastFlushTimecode = -1L;
		this.timecodeOffset = 0L;
		this.maxTimecode.set(-1L);
		this.maxTimecodeSeq.set(-1L);
		this.trimStreak = 0;
		this.trimmedOnce = false;
		if (this.timecodeDebug != null)
		{
			this.timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Adds the latest stored metadata packet to the messages being prepared for a starting player.
	 */
	public void onStreamStart(List messages, long timecode)
	{
		AMFPacket metaPacket = this.metadataPacket.get();
		if (metaPacket != null)
		{
			messages.add(metaPacket);
		}
	}

	public long getMaxTimecode()
	{
		return this.maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return this.timecodeOffset;
	}

	/**
	 * Forces a flush only when the raw buffer has packets. With the sorter on, that buffer stays
	 * empty and the call does nothing.
	 */
	public void flush()
	{
		if (this.packetBuffer.size() > 0)
		{
			maybeFlush(0L, true);
		}
	}

	/**
	 * Publishes the highest received timecode across all media, clamped to 0 when none has
	 * arrived, as a global log value, but only if that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long maxTC = Math.max(this.lastAudioTC, Math.max(this.lastVideoTC, this.lastDataTC));
		if (maxTC < 0L)
			maxTC = 0L;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.regionMatches("", -14 - 18)))
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -34 - -61), new Long(maxTC));
		}
	}

	public long getLastReceivedAudioTC()
	{
		return this.lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return this.lastVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return this.lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return this.lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return this.lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return this.lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return this.lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return this.lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return this.lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return this.lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return this.lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return this.lastFlushTime;
	}

	/**
	 * Returns the config at exactly this timecode, else the latest one before it, else the
	 * earliest one overall. With keys 1000 and 5000, a query of 5000 returns 5000, 3000 returns
	 * 1000 and 500 returns 1000. It can return null for a null marker or an empty map.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket outPacket = null;

		Long searchTC = new Long(timecode);
		synchronized (this.audioConfigs)
		{
			if (this.audioConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> configs = this.audioConfigs.tailMap(searchTC);
				Long keyTC = null;
				if (configs.size() > 0 && (keyTC = configs.firstKey()).longValue() == timecode)
				{
					outPacket = configs.get(keyTC);
				}
				else
				{
					configs = this.audioConfigs.headMap(searchTC);
					if (configs.size() > 0)
						outPacket = configs.get(configs.lastKey());
					else
						outPacket = this.audioConfigs.get(this.audioConfigs.firstKey());
				}
			}
		}

		return outPacket;
	}

	/**
	 * Records a config supplied from outside as the current one; an entry already at this timecode
	 * is replaced.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (this.audioConfigs)
		{
			this.audioConfigs.put(new Long(timecode), packet);
			this.lastAudioConfig.set(packet);
			this.audioConfigCount = this.audioConfigs.size();
		}
	}

	/**
	 * Reads the prefix width from the AVCC in effect at this timecode, and uses 4 when no config
	 * exists or it does not decode.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int nalUnitLen = 4;
		AMFPacket configPack = getVideoCodecConfigPacket(timecode);
		if (configPack != null)
		{
			byte[] data = configPack.getData();
			int size = configPack.getSize();
			if (data != null && size > 5)
			{
				H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, 5);
				if (configInfo != null)
					nalUnitLen = configInfo.nalUnitLen;
			}
		}
		return nalUnitLen;
	}

	/**
	 * Same exact / previous / earliest lookup as for audio, done under the videoConfigs lock.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket outPacket = null;
		Long searchTC = new Long(timecode);
		synchronized (this.videoConfigs)
		{
			if (this.videoConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> configs = this.videoConfigs.tailMap(searchTC);
				Long keyTC = null;
				if (configs.size() > 0 && (keyTC = configs.firstKey()).longValue() == timecode)
				{
					outPacket = configs.get(keyTC);
				}
				else
				{
					configs = this.videoConfigs.headMap(searchTC);
					if (configs.size() > 0)
						outPacket = configs.get(configs.lastKey());
					else
						outPacket = this.videoConfigs.get(this.videoConfigs.firstKey());
				}
			}

		}
		return outPacket;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (this.videoConfigs)
		{
			this.videoConfigs.put(new Long(timecode), packet);
			this.lastVideoConfig.set(packet);
			this.videoConfigCount = this.videoConfigs.size();
		}
	}

	/**
	 * Queues one notify marker and starts the runnable only when it is not already running, so at
	 * most one pass runs at a time and queued markers are drained by that pass.
	 */
	private final void triggerNotify()
	{
		boolean startThread = false;

		synchronized (this.notifier.notifyQueue)
		{
			this.notifier.notifyQueue.add(null);
			if (this.notifier.processingCompleted)
			{
				startThread = true;
				this.notifier.processingCompleted = false;
			}
		}

		if (startThread)
		{
			this.threadPool.execute(this.notifier);
		}

		if (this.debugEnabled)
		{
			long now = System.currentTimeMillis();
			long interval = 0;
			if (this.lastNotifyTime == -1)
			{
				interval = 0;
			}
			else
			{
				interval = now - this.lastNotifyTime;
			}
			this.lastNotifyTime = now;
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(57 * 59, "") + this.stream.getContextStr() + Base64.toString(17 + 78, "") + this.playPackets.get().size() + Base64.toString(961 / 164, "") + interval);
		}
	}

	/**
	 * Binds the receiver to its stream and reads every tuning option from the stream properties;
	 * each missing property keeps its field's default. It must run before the add methods.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		this.notifier = new ThreadedNotify(this.stream);
		IVHost vhost = this.stream.getStreams().getVHost();
		this.threadPool = vhost.getThreadPool();
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			this.useThreadedNotify = props.getPropertyBoolean(Base64.toString(75 - 25, ""), this.useThreadedNotify);
			this.flushInterval = props.getPropertyInt(JSON.regionMatches("", 13 * 43), this.flushInterval);
			this.debugTimecodes = props.getPropertyBoolean(Base64.toString(1285 / 204, ""), this.debugTimecodes);
			this.usePacketSorter = props.getPropertyBoolean(JSON.regionMatches("", 61 * 49), this.usePacketSorter);
			this.sorterDelay = props.getPropertyInt(JSON.regionMatches("", 423 / 63), this.sorterDelay);
			this.audioDelay = props.getPropertyInt(JSON.regionMatches("", 22 - 2), this.audioDelay);
			this.videoDelay = props.getPropertyInt(JSON.regionMatches("", 41 - -58), this.videoDelay);
			this.logKeyFrames = props.getPropertyBoolean(Base64.toString(23 * 35, ""), this.logKeyFrames);
			this.fixFrameType = props.getPropertyBoolean(Base64.toString(35 * 3, ""), this.fixFrameType);
			this.fixNalLength = props.getPropertyBoolean(Base64.toString(51 * 15, ""), this.fixNalLength);
			this.fixNalParam = props.getPropertyInt(JSON.regionMatches("", 66 + 21), this.fixNalParam);
			this.rebuildParamSets = props.getPropertyBoolean(Base64.toString(35 * 9, ""), this.rebuildParamSets);
			this.keepMetaData = props.getPropertyBoolean(JSON.regionMatches("", 15 * 25), this.keepMetaData);
			this.rewriteMetaData = props.getPropertyBoolean(Base64.toString(107 + 94, ""), this.rewriteMetaData);
			this.logDataPackets = props.getPropertyBoolean(JSON.regionMatches("", 26 - 30), this.logDataPackets);
			// Timecode logging turns on when a dedicated property is true, or when debug logging
			// and debugTimecodes are both on.
			if (props.getPropertyBoolean(JSON.regionMatches("", 1040 / 204), false) || (this.debugEnabled && this.debugTimecodes))
			{
				this.timecodeDebug = new PacketTimecodeDebug();
			}
			if (audioDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.regionMatches("", -51 - -23) + this.stream.getSrc() + JSON.regionMatches("", 89 + 93) + audioDelay);
			if (videoDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.regionMatches("", 17 + 8) + this.stream.getSrc() + JSON.regionMatches("", 49 * 23) + videoDelay);
			if (this.usePacketSorter)
			{
				// The sorter is created here only when enabled. Without it, a true usePacketSorter
				// would fail on first use.
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.regionMatches("", -57 - 11) + this.stream.getSrc() + Base64.toString(-39 - -53, "") + this.sorterDelay);
			}
		}
		if (this.debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.toString(58 + 62, "") + this.stream.getContextStr() + Base64.toString(5 * 53, "") + this.useThreadedNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.toString(17 * 63, "") + this.stream.getContextStr() + Base64.toString(1131 / 183, "") + this.flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.regionMatches("", -23 - 3) + this.stream.getContextStr() + Base64.toString(31 - -7, "") + this.debugTimecodes);
		}
	}

	/**
	 * Builds packetizers, then DVR recorders, then transcoders, each at most once.
	 */
	protected void initPacketizers()
	{
		if (this.needPacketizerInit)
		{
			createPacketizers();
			this.needPacketizerInit = false;
		}
		if (this.needDvrInit)
		{
			createDvrRecorders();
			this.needDvrInit = false;
		}
		if (this.needTranscoderInit)
		{
			createTranscoders();
			this.needTranscoderInit = false;
		}
	}

	/**
	 * Looks up an existing packetizer by stream name; the final false means nothing is created.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), packetizerName, false);
	}

	public int getVideoCodecId()
	{
		synchronized (this.videoConfigs)
		{
			return this.videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (this.audioConfigs)
		{
			return this.audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (this.audioConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (this.audioConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Scans the play list from newest to oldest for the latest non-config audio and video packets
	 * of at least 2 bytes. Each requested media needs a known codec id, at least one config entry
	 * for AAC (10) or H.264 (7), and such a packet. Reading through getPlayPackets also marks
	 * flushed timecodes as sent.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		boolean streamReady = true;

		AMFPacket audioPP = null;
		AMFPacket videoPP = null;

		List<AMFPacket> packets = getPlayPackets();
		if (packets != null && packets.size() > 0)
		{
			AMFPacket p = null;
			for (int i = packets.size() - 1; i >= 0; i--)
			{
				p = packets.get(i);
				int pType = p.getType();
				if (pType == 8)
				{
					if (audioPP == null)
						if (p.getSize() >= 2)
							if (!FLVUtils.isAudioCodecConfig(p))
								audioPP = p;
				}
				else if (pType == 9)
				{
					if (videoPP == null)
						if (p.getSize() >= 2)
							if (!FLVUtils.isVideoCodecConfig(p))
								videoPP = p;
				}
				if (videoPP != null && audioPP != null)
					break;
			}
		}

		if (hasAudio)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId != -1)
				switch (audioCodecId)
				{
				default:
					break;

				case 10:
					int configCount = 0;
					synchronized (this.audioConfigs)
					{
						configCount = this.audioConfigs.size();
					}
					if (configCount <= 0)
					{
						streamReady = false;
					}
					break;
				}
			else
				streamReady = false;

			if (audioPP == null)
				streamReady = false;
		}
		if (hasVideo)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId != -1)
				switch (videoCodecId)
				{
				default:
					break;

				case 7:
					int configCount = 0;
					synchronized (this.videoConfigs)
					{
						configCount = this.videoConfigs.size();
					}
					if (configCount <= 0)
					{
						streamReady = false;
					}
					break;
				}
			else
				streamReady = false;

			if (videoPP == null)
				streamReady = false;
		}
		return streamReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return this.maxPacketsPerSecond;
	}

	/**
	 * A value of 0 or less disables the count cap in the forced trim.
	 */
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}

}
