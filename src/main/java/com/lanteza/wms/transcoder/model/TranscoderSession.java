package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderSession
{
	private static final long SOURCE_BITRATE_WINDOW = 2000;

	private Object lock = new Object();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	private TranscoderSessionNativeStandIn nativeSession = null;
	private long nativeObj = 0;
	private ThreadPool threadPool = null;

	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = new ArrayList<TranscoderWorkerVideoEncoder>();
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = new ArrayList<TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private TranscoderPacketSorterSession packetSorter = null;
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	private long lastPacketTime = -1;
	private long[] sourceAudioBitrate = {-1, 0, -1};	// first timecode, bytes, bitrate
	private long[] sourceVideoBitrate = {-1, 0, -1};

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		this.threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();

		initNative();

		sessionVideo = new TranscoderSessionVideo(liveStreamTranscoder.getVideoDecodingBuffers(), liveStreamTranscoder.getVideoEncodingBuffers());
		sessionAudio = new TranscoderSessionAudio(liveStreamTranscoder.getAudioDecodingBuffers());
		if (liveStreamTranscoder.isSortPackets())
			packetSorter = new TranscoderPacketSorterSession(liveStreamTranscoder.getSortBufferSize(), liveStreamTranscoder.getSortFlushInterval());

		videoDecoderWorker = new TranscoderWorkerVideoDecoder();
		videoScalerWorker = new TranscoderWorkerVideoScaler();
		audioDecoderWorker = new TranscoderWorkerAudioDecoder();

		List<TranscoderStreamDestination> destinations = new ArrayList<TranscoderStreamDestination>();
		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			if (!destination.isEnable())
				continue;
			destinations.add(destination);

			String name = destination.getName();
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			synchronized (lock)
			{
				sessionDestinations.put(name, sessionDestination);
				sortAdderWorkers.put(name, new TranscoderWorkerSortAdder());
			}
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

			if (destination.getVideo() != null)
			{
				TranscoderSessionVideoEncode videoEncode = new TranscoderSessionVideoEncode(name);
				sessionVideo.addEncode(videoEncode, destination.getVideo());
				liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncode);
			}
			if (destination.getAudio() != null)
			{
				TranscoderSessionAudioEncode audioEncode = new TranscoderSessionAudioEncode(name);
				sessionAudio.addEncode(audioEncode, destination.getAudio());
				liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncode);
			}
			TranscoderSessionDataEncode dataEncode = new TranscoderSessionDataEncode(name);
			sessionData.addEncode(dataEncode);
			liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncode);
		}

		for (TranscoderStreamDestination destination : destinations)
			sortAdderWorkers.get(destination.getName()).init(liveStreamTranscoder, destination);

		videoDecoderWorker.init(liveStreamTranscoder, transcoderStream.getSource().getVideo());
		videoScalerWorker.init(liveStreamTranscoder, transcoderStream.getSource().getVideo());
		audioDecoderWorker.init(liveStreamTranscoder, transcoderStream.getSource().getAudio());

		for (TranscoderStreamDestination destination : destinations)
		{
			String name = destination.getName();
			if (destination.getVideo() != null)
			{
				TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
				videoEncoder.init(liveStreamTranscoder, destination.getVideo());
				synchronized (sessionVideo.getLock())
				{
					videoEncoderWorkers.add(videoEncoder);
				}
				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(name));
			}
			if (destination.getAudio() != null)
			{
				TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
				audioEncoder.init(liveStreamTranscoder, destination.getAudio());
				synchronized (sessionAudio.getLock())
				{
					audioEncoderWorkers.add(audioEncoder);
				}
				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(name));
			}
			TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
			dataEncoder.init(liveStreamTranscoder, destination.getData());
			synchronized (lock)
			{
				dataEncoderWorkers.put(name, dataEncoder);
			}
			liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(name));
		}

		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
		{
			for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
				sessionDestination.init(stream);
		}
	}

	// creates the native instance; the licence challenge is answered as the VOD destination does
	private void initNative()
	{
		nativeSession = new TranscoderSessionNativeStandIn();
		nativeObj = nativeSession.createInstance();
		doNativeLogging();

		try
		{
			String networkAddress = (String)MediaStreamBase.sinfo.get("");
			String addressHex = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), networkAddress);
			int m = addressHex.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 80 - 20))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
			if (m >= 0)
			{
				TranscoderLongByReference keyRef = new TranscoderLongByReference();
				nativeSession.getLicenseChallenge(nativeObj, keyRef);

				byte[] xorBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				byte[] key = BufferUtils.longToByteArray(keyRef.value);
				int k1 = key[3]&0xff;
				int k2 = key[5]&0xff;
				for (int i = 0; i < 16; i++)
					key[(k1+i)%8] = (byte)(key[(k1+i)%8]^xorBytes[(k2+i)%16]);

				nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(key));
			}

			nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
			long ret = nativeSession.initInstance(nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(liveStreamTranscoder.getContextStr() + ": " + ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(liveStreamTranscoder.getContextStr() + ": " + e.toString());
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			lastPacketTime = System.currentTimeMillis();
		}

		switch (packet.getType())
		{
			case 8:
			{
				long bitrate = -1;
				synchronized (lock)
				{
					mediaPacketsAudioProcessed++;
					if (packet.getSize() > 0)
						sourceAudioCodec = FLVUtils.getAudioCodec(packet);
					bitrate = addBitrateSample(sourceAudioBitrate, packet);
				}
				if (bitrate >= 0)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(bitrate);
				audioDecoderWorker.handlePacket(stream, packet);
				break;
			}
			case 9:
			{
				long bitrate = -1;
				synchronized (lock)
				{
					mediaPacketsVideoProcessed++;
					if (packet.getSize() > 0)
						sourceVideoCodec = FLVUtils.getVideoCodec(packet);
					bitrate = addBitrateSample(sourceVideoBitrate, packet);
				}
				if (bitrate >= 0)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(bitrate);
				videoDecoderWorker.handlePacket(stream, packet);
				break;
			}
			case 18:
			{
				for (TranscoderWorkerDataEncoder dataEncoder : getDataEncoderWorkers())
					dataEncoder.addPassThroughPacket(packet);
				break;
			}
		}
	}

	// counts the bytes of the first window of source timecodes; returns the bitrate once, when the window is full
	private long addBitrateSample(long[] state, AMFPacket packet)
	{
		if (state[2] >= 0)
			return -1;
		long timecode = packet.getAbsTimecode();
		if (state[0] < 0)
			state[0] = timecode;
		state[1] += packet.getSize();
		long duration = timecode - state[0];
		if (duration < SOURCE_BITRATE_WINDOW)
			return -1;
		state[2] = (state[1] * 8 * 1000) / duration;
		return state[2];
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean lateStart)
	{
		for (TranscoderWorkerDataEncoder dataEncoder : getDataEncoderWorkers())
			dataEncoder.addPassThroughOnMetadataPacket(packet, timecode, lateStart);
	}

	public void resetStream(IMediaStream stream)
	{
		synchronized (sessionVideo.getLock())
		{
			sessionVideo.setWaitForKeyFrame(true);
		}
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.reset();
	}

	public void close(IMediaStream stream)
	{
		if (packetSorter != null)
			packetSorter.flush(true);
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.close();
	}

	public void shutdown(IMediaStream stream)
	{
		List<TranscoderWorkerBase> workers = new ArrayList<TranscoderWorkerBase>();
		synchronized (lock)
		{
			workers.add(videoDecoderWorker);
			workers.add(videoScalerWorker);
			workers.add(audioDecoderWorker);
			workers.addAll(videoEncoderWorkers);
			workers.addAll(audioEncoderWorkers);
			workers.addAll(dataEncoderWorkers.values());
			workers.addAll(sortAdderWorkers.values());
		}
		for (TranscoderWorkerBase worker : workers)
		{
			if (worker != null)
				worker.shutdown();
		}
		if (packetSorter != null)
			packetSorter.shutdown();
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.shutdown();
		if (nativeSession != null)
			nativeSession.destroyInstance(nativeObj);
	}

	public boolean isSessionActive(long transcoderActiveTimeout)
	{
		synchronized (lock)
		{
			return lastPacketTime >= 0 && (System.currentTimeMillis() - lastPacketTime) <= transcoderActiveTimeout;
		}
	}

	public void execute(Runnable worker)
	{
		threadPool.execute(worker);
	}

	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		if (statements.size() <= 0)
			return;

		Map<String, String> contexts = new HashMap<String, String>();
		synchronized (logContextMap)
		{
			contexts.putAll(logContextMap);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		for (TranscoderLogStatement statement : statements)
		{
			String text = statement.statement;
			for (String key : contexts.keySet())
				text = text.replace(key, contexts.get(key));
			if (statement.contextType >= 0)
				text = liveStreamTranscoder.getContextStr() + ": " + text;

			switch (statement.level)
			{
				case 5:
					logger.fatal(text);
					break;
				case 4:
					logger.error(text);
					break;
				case 3:
					logger.warn(text);
					break;
				case 2:
					logger.info(text);
					break;
				case 1:
					logger.debug(text);
					break;
			}
		}
	}

	public void addLogContextMap(String key, String value)
	{
		synchronized (logContextMap)
		{
			logContextMap.put(key, value);
		}
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public TranscoderSessionNativeStandIn getNativeSession()
	{
		return nativeSession;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized (lock)
		{
			return sessionDestinations.get(name);
		}
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderSessionDestination>(sessionDestinations.values());
		}
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		return videoEncoderWorkers;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		return audioEncoderWorkers;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		synchronized (lock)
		{
			return dataEncoderWorkers.get(name);
		}
	}

	private List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderWorkerDataEncoder>(dataEncoderWorkers.values());
		}
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		synchronized (lock)
		{
			return sortAdderWorkers.get(name);
		}
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized (lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized (lock)
		{
			return sourceVideoCodec;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceAudioBitrate[2] >= 0;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized (lock)
		{
			return sourceAudioBitrate[2];
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceVideoBitrate[2] >= 0;
		}
	}

	public long getSourceVideoBitrate()
	{
		synchronized (lock)
		{
			return sourceVideoBitrate[2];
		}
	}
}
