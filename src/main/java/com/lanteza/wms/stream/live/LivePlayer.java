/*
 * Delivers a live stream's buffered packets to one player, one batch per call, keeping its
 * position and send state between calls. play() picks playKeyFrame when playLen is 0, which sends
 * only the newest key frame framed by play start and play stop. Otherwise it picks playAll, which
 * runs playAllInternal on the current stream and, once a pending switch point is reached, runs it
 * again on the stream switched to. playAllInternal resumes after lastSeq, may hold back until the
 * buffer has filled, chooses an instant-on start point and throttles video and audio by how far
 * the client lags. It rebases timecodes on firstPacketTC and writes metadata, codec config and
 * seek markers before the first frames. The send state is guarded by lock and restored by
 * resetInternal, and every batch that writes anything is wrapped in burst start and end markers.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter bumped by each LiveTracker constructor, so trackers created later carry larger
	 * trackerSeq values; trackerStartSeq is compared against these.
	 */
	protected long trackerSeqSource = 0;
	protected IMediaStreamPlay stream = null;
	
	/**
	 * Scratch buffer handed to StreamUtils.packetOutput; checkWorkBuffer grows it to at least the
	 * client's send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;

	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet consumed; the next call starts at index lastSeq -
	 * firstSeq + 1 of the buffer, and -1 means start at index 0 or at the instant-on point.
	 */
	protected long lastSeq = -1;
	/**
	 * Last rebased timecodes per packet type and overall, as handed to the output; exposed by the
	 * getters and used for logging.
	 */
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet played; later packets go out as absTimecode minus
	 * this, e.g. first at 90000 and a later one at 90040 goes out as 40.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first packet of a session is written; it gates the buffer-fill wait,
	 * instant-on, and the metadata and key-frame prefill.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * Capability checks run once per session, on the first playAllInternal call after a reset.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart marks that play start went out; sendPlayStop means a play stop is owed before
	 * another play start; sendPlaySwitch asks for a switch notice before the next written packet.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video packets that are not key frames are skipped.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * behindTime measured in the most recent call, reported by getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
    /**
     * Video frame-type mask from the last throttling decision: 7 passes key, inter and disposable
     * frames, 3 drops disposable frames, 1 passes key frames only, 0 passes none.
     */
    protected int lastTCFilter = 7;
    /**
     * Tracker of the most recent call that wrote packets; its lastTC is the newest absolute
     * timecode handed to the client.
     */
    protected LiveTracker lastSentLiveTracker = null;
    /**
     * Span in ms found by the instant-on scan; it is subtracted from behindTime so the backlog
     * deliberately sent at start does not count as lag.
     */
    protected long trackerBufferTime = 0;
    /**
     * trackerSeq of the tracker from the call that sent the first packets; trackers older than
     * this are ignored when measuring lag.
     */
    protected long trackerStartSeq = -1;
    protected boolean sendStreamNotFound = true;
    /**
     * Buffer-fill wait state: whether to wait at all, whether a key frame is also required, and
     * the wall-clock time the wait began (-1 until latched).
     */
    protected boolean waitForBufferFill = true;
    protected boolean waitForBufferKeyFrame = false;
    protected long waitForBufferFillStarTime = -1;
    /**
     * Upper bound in ms on the buffer-fill wait, whatever buffer time the client asks for.
     */
    protected int maximumLiveLatency = 8000;

	protected boolean disableLowBandwidthThrottling = false;
    protected boolean instantOn = false;
    protected int instantOnBufferTime = 0;
    /**
     * Lag thresholds in ms: above 500 disposable frames drop, above 1500 only key frames pass,
     * above 3000 no video passes; audio drops above behindDropAudio.
     */
    protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
    protected int behindDropAudio = 3000;

	/**
	 * Receive settings remembered from earlier calls, so a change between calls can be detected.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Play range set by setName; playLen 0 selects key-frame-only play, and a positive playLen
	 * ends play once a sent timecode reaches it.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playTransition = 0;
	
	/**
	 * Once set, both play paths return 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set whenever a call finds the buffer empty; afterwards instant-on is skipped unless
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	/**
	 * Monitor for the send state; setLock can replace it so several players serialize on one
	 * object.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch written by switchName and read by the play calls; holding it in an
	 * AtomicReference lets it be set from another thread, and it is cleared when the switch
	 * completes or on reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	/**
	 * When true, absolute timecodes are sent as they are, without rebasing; the first capability
	 * check forces it on when the owning client reports live repeater capabilities above 0.
	 */
	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts every packetOutput call and startPacketsSent is its value at the start of
	 * a batch; equality means nothing has been written yet in this batch.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;

	/**
	 * Passed through to StreamUtils.packetOutput; recomputed from the average of recent packet
	 * sizes against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last 8 non-zero packet sizes, with a running total and a count of samples taken.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
    private boolean checkBurstCapable = true;
	
	/**
	 * Timing state for debug logging: for each of audio and video, the first 30 packets set the
	 * base wall time and timecode, and each later packet logs how far its timecode runs ahead of
	 * or behind the wall clock since that base.
	 */
	private class PacketTimecodeDebug
	{
		long audioTimeMillis = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long videoTimeMillis = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		
		long lastCallTime = -1;
	}

	private PacketTimecodeDebug packetDebug = null;
	
	/**
	 * Records the first and last absolute timecodes and the byte count of one call's writes; it is
	 * attached to the client's pending response tracker so a later call can estimate how much the
	 * client has received.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0L;
		public long firstTC = -1L;
		public long lastTC = -1L;
		public long trackerSeq = 0L;
		
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	};

	
	/**
	 * Returns the monitor that play, reset and close synchronize on.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the monitor; players handed the same object serialize with each other.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * stream is the play-side wrapper; its getParent() supplies the client, name, properties and
	 * send methods used throughout.
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	/**
	 * True only when the stream has a client and the client's version test returns 0 or more; it
	 * turns on the seek marker packets around the first key frame.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{		
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}
	
	/**
	 * Same client test as isEnhancedSeekCapable; its result decides whether burst markers are
	 * written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return  client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}

	/**
	 * Writes the stream's burst-start command, through the session's wrapWrite when the output's
	 * protocol is 4 and straight to the stream otherwise; any exception is dropped and the method
	 * returns normally.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] cmd = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, cmd, 0, cmd.length);
				}
				else
                    outStream.write(cmd);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Writes the burst-stop command the same way as sendBurstStart; callers invoke it only when
	 * packetsSent moved during the batch.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] cmd = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, cmd, 0, cmd.length);
				}
				else
                    outStream.write(cmd);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Each packet written by this class goes through here; the first write of a batch
	 * (startPacketsSent == packetsSent) is preceded by the burst start marker, and the byte count
	 * from StreamUtils is returned.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket pkt, long timecode, AMFObj amfObj, byte workBuffer[], int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		
		packetsSent++;
		return StreamUtils.packetOutput(outStream, stream, pkt, timecode, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}

	/**
	 * Writes a switch sequence at one timecode: empty audio, an AVC end-of-sequence packet when
	 * header's codec is 7, play status 1 and play start, empty audio again, a type 18 notification
	 * with dataPacket, then the key frame with its own end-of-sequence packet, seek markers and
	 * trailer. totals holds bytes and counts in pairs: 0/1 audio, 2/3 video, 4/5 data, 6/7
	 * filtered video.
	 */
	protected int doSwitch(IMediaStream inStream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals, long timecode, byte header, AMFPacket dataPacket, AMFPacket trailerPacket, AMFPacket videoPacket)
	{
		int written = 0;
		
		Client client = (Client)inStream.getClient();
		// The client's chunk size sizes workBuffer before any packet is written.
		int sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		AMFPacket audioPkt = new AMFPacket(8, inStream.getSrc(), 0); // empty audio to start
		if (audioPkt != null)
		{
			totals[0] += 0;
			totals[1] += 1;
			
			written += packetOutput(outStream, inStream, audioPkt, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true); // use new timecode
		}

		AMFPacket videoPkt = null;

		// send codec header
		if ((header & 0x0f) == 7)
		{
			// Codec id 7 is AVC in FLV; first byte 0x17 (key frame, codec 7) with packet type 2
			// forms an AVC end-of-sequence tag.
			videoPkt = new AMFPacket(9, inStream.getSrc(), 5);
			if (videoPkt != null)
			{
				byte headerByte = (byte)((1 << 4) + (byte)(header & 0x0f));
   			    videoPkt.addData(new byte[] {headerByte, 2, 0, 0, 0}, 0, 5);
			}
		}

		if (videoPkt != null)
		{
			totals[2] += videoPkt.getSize();
			totals[3] += 1;
			
			written += packetOutput(outStream, inStream, videoPkt, timecode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true); // use new timecode
		}

		// Play status 1 and play start go out between the two empty audio packets.
		written += inStream.sendPlayStatus(outStream, timecode, 1, 0.0, 0.0);
		written += inStream.sendPlayStart(outStream, inStream.getName(), true, true, timecode, null);
		
		if (audioPkt != null)
		{
			totals[0] += 0;
			totals[1] += 1;
			
			written += packetOutput(outStream, inStream, audioPkt, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true); // use new timecode
		}

		if (dataPacket != null)
		{
			// send on start for meta data
			byte[] parameters = null;
			Object invokeResultObject = null;
			// Builds a type 18 data message at this timecode that announces dataPacket, which
			// follows it immediately.
			ResponseFunction responseFn = new ResponseFunction(inStream.getClient(), inStream.getRespAMFDataObj());
			responseFn.createSeekMessage(JSON.regionMatches("", 1348 / 232));

			responseFn.setSrc(inStream.getSrc());
			responseFn.setType(18);
			responseFn.setTimecode(timecode);

			AMFDataObj bodyData = new AMFDataObj();
			bodyData.put(Base64.toString(52 - -9, ""), new AMFDataItem(Base64.toString(11 * 9, "")));
			responseFn.addBody(bodyData);

			written += responseFn.write(outStream, true, sendChunkSize);
			written += packetOutput(outStream, inStream, dataPacket, timecode, dataObj, workBuffer, sendChunkSize);
		}
		
		if (videoPacket != null)
		{
			// Codec id is taken from the low nibble of the key frame's first byte, e.g. 0x17 gives
			// 7.
			byte keyFrameHeader = (byte)videoPacket.getFirstByte();
			AMFPacket headerPackets = null;
			
			// send codec header
			if ((keyFrameHeader & 0x0f) == 7)
			{
				headerPackets = new AMFPacket(9, inStream.getSrc(), 5);
				if (headerPackets != null)
				{
					byte headerByte = (byte)((1 << 4) + (byte)(keyFrameHeader & 0x0f));
       			    headerPackets.addData(new byte[] {headerByte, 2, 0, 0, 0}, 0, 5);
				}
			}

			// Seek start goes before the header and key frame, and the matching end marker after
			// the key frame; both are written only when the client passed the capability test and
			// the codec is 7.
			if (isEnhancedSeekCapable && headerPackets != null)
			{
				written += packetOutput(outStream, inStream, getEnhanceSeekPacket(inStream, keyFrameHeader, true), timecode, videoObj, workBuffer, sendChunkSize);
			}
			
			if (headerPackets != null)
			{
				totals[2] += headerPackets.getSize();
				totals[3] += 1;
				
				written += packetOutput(outStream, inStream, headerPackets, timecode, videoObj, workBuffer, sendChunkSize);
			}
			
			totals[2] += videoPacket.getSize();
			totals[3] += 1;
			
			written += packetOutput(outStream, inStream, videoPacket, timecode, videoObj, workBuffer, sendChunkSize);
			
			if (isEnhancedSeekCapable && headerPackets != null)
			{
				written += packetOutput(outStream, inStream, getEnhanceSeekPacket(inStream, keyFrameHeader, false), timecode, videoObj, workBuffer, sendChunkSize);
			}

			if (trailerPacket != null)
				written += packetOutput(outStream, inStream, trailerPacket, timecode, videoObj, workBuffer, sendChunkSize);
		}

		return written;
	}

	/**
	 * Reads tuning from the parent stream's properties; each lookup passes the field's current
	 * value as its default, so absent properties keep the defaults above.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		// Debug logging enabled for this class also turns on packet timing output below.
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			// read throttle properties

            disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.toString(26 + 113, ""), disableLowBandwidthThrottling);
            instantOn = props.getPropertyBoolean(JSON.regionMatches("", 7 * 45), instantOn);
            instantOnBufferTime = props.getPropertyInt(Base64.toString(41 * 57, ""), instantOnBufferTime);

            waitForBufferFill = props.getPropertyBoolean(Base64.toString(23 * 7, ""), waitForBufferFill);

            waitForBufferKeyFrame = props.getPropertyBoolean(JSON.regionMatches("", -17 - -64), waitForBufferKeyFrame);
            behindDropDFrames = props.getPropertyInt(JSON.regionMatches("", -21 - -37), behindDropDFrames);
            behindDropPFrames = props.getPropertyInt(Base64.toString(5 * 55, ""), behindDropPFrames);
            behindDropKFrames = props.getPropertyInt(JSON.regionMatches("", -36 - -15), behindDropKFrames);
            // Audio's drop threshold starts equal to the key-frame threshold, then its own
            // property may override it.
            behindDropAudio = behindDropKFrames;
            behindDropAudio = props.getPropertyInt(Base64.toString(63 - 29, ""), behindDropAudio);

            maximumLiveLatency = props.getPropertyInt(JSON.regionMatches("", 119 - 68), maximumLiveLatency);
            
            // send original timecodes
            sendOriginalTimecodes = props.getPropertyBoolean(Base64.toString(57 * 37, ""), sendOriginalTimecodes);
            
            // referencing write parameters
            referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.toString(1576 / 252, ""), referenceWritePacketSizeThreshold);
            referenceWrite = props.getPropertyBoolean(Base64.toString(102 + 85, ""), referenceWrite);
            

            // When false, isBurstCapable is never recomputed and keeps its last value, false
            // unless a subclass sets it.
            checkBurstCapable = props.getPropertyBoolean(Base64.toString(1665 / 248, ""), checkBurstCapable);
            
            // debug
            if (props.getPropertyBoolean(JSON.regionMatches("", -4 - -16), false) || isDebugLog)
            	packetDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * FLV frame type sits in bits 4-5 of the header: 1 key, 2 inter, 3 disposable, mapped to mask
	 * bits 1, 2 and 4; e.g. header 0x27 gives type 2 and bit 2, so filter 1 rejects it and filter
	 * 3 passes it.
	 */
	protected boolean testVideoFrame(int filter, int header)
	{
		// one filter bit per frame type: key, inter, disposable inter
		int	videoType = 1 << (((header & 0x30) >> 4) - 1);
		return	(filter & videoType) != 0;
	}

	/**
	 * Allocates a new buffer only when there is none or the current one is shorter than
	 * bufferSize; contents are not kept.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean allocNewBuffer = false;
		if (workBuffer == null)
			allocNewBuffer = true;
		else if (workBuffer.length < bufferSize)
			allocNewBuffer = true;
		
		if (allocNewBuffer)
			workBuffer = new byte[bufferSize];
	}
	
	/**
	 * Builds a 2-byte video packet whose first byte is frame type 5 (the FLV video info/command
	 * frame) plus the codec id from header's low nibble, then 0 for begin or 1 for end; e.g.
	 * header 0x17 with begin gives bytes 0x57, 0.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream inStream, int header, boolean begin)
	{
		AMFPacket seekPkt = new AMFPacket(9, inStream.getSrc(), 2);

		byte headerByte = (byte)(5 << 4);
		headerByte = (byte)(headerByte | (byte)(header & 0x0f));
		byte command = 0;
		if (!begin)
			command = 1;
		
		seekPkt.addData(new byte[] {headerByte, command}, 0, 2);
		
		return seekPkt;
	}
	
	/**
	 * Key-frame-only play, chosen when playLen is 0: sends the newest key frame at timecode 0,
	 * wrapped in play start, metadata, codec config, seek markers, empty audio, an end-of-sequence
	 * packet, play status 2 and play stop. If the stream has no key frame yet nothing is written
	 * and the next call tries again; once one exists, playlistEnd stops further calls.
	 */
	protected int playKeyFrame(IMediaStream inStream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int written = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		
        if (playlistEnd)
            return 0;
        
		// Snapshot so packetOutput knows when to emit burst start and the end of this method knows
		// whether to emit burst end.
		startPacketsSent = packetsSent;

		synchronized (lock)
		{
			Client client = (Client) this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			checkWorkBuffer(sendChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
            if (checkBurstCapable)
                isBurstCapable = isBurstCapable(this.stream.getParent());

			// Every packet in this path goes out at timecode 0.
			long playStartTimecode = 0;
			
			AMFPacket pkt = getLastKeyFrame(inStream);
			if (pkt != null)
			{
				// send start, stop, switch

                long endPlayTimecode = playStartTimecode;
				// Codec id of the key frame, compared with 7 below to decide on the
				// end-of-sequence packet.
				int header = FLVUtils.getVideoCodec(pkt.getFirstByte());

				// send playStart

				if (!sentPlayStart)
				{
					// A play stop owed from an earlier session is sent before the new play start.
					if (sendPlayStop)
					{
						written += this.stream.getParent().sendPlayStop(outStream, endPlayTimecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					written += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), endPlayTimecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 35 * 41), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.toString(825 / 135, ""), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					// Marking the three channels new after play start makes the next packet on
					// each carry a fresh timecode.
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}
				
				// send first packets

				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						// The provider fills the list with packets for a stream start at timecode
						// 0; an empty list means no notification and no data packets.
						metaDataProvider.onStreamStart(metaDataPackets, 0L);
						if (metaDataPackets.size() > 0)
						{
							byte[] parameters = null;
							Object invokeResultObject = null;
							ResponseFunction responseFn = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							responseFn.createSeekMessage(JSON.regionMatches("", 57 * 5));

							responseFn.setSrc(this.stream.getParent().getSrc());
							responseFn.setType(18);
							responseFn.setTimecode(endPlayTimecode);

							AMFDataObj bodyData = new AMFDataObj();
							bodyData.put(Base64.toString(1152 / 167, ""), new AMFDataItem(Base64.toString(56 + 126, "")));
							responseFn.addBody(bodyData);

							written += responseFn.write(outStream, true, sendChunkSize);
							

							for (AMFPacket keyFramePkt : metaDataPackets)
							{
								written += packetOutput(outStream, this.stream.getParent(), keyFramePkt, endPlayTimecode, dataObj, workBuffer, sendChunkSize);
							}
						}
					}

					// Codec config goes out only on the first key frame of a session, and the seek
					// markers bracket the key frame only when config was just sent.
					boolean sendVideoConfigPacket = false;
					if (sendFirstVideoFrame)
					{
						AMFPacket videoPkt = inStream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
						if (videoPkt != null)
						{
							written += packetOutput(outStream, this.stream.getParent(), videoPkt, endPlayTimecode, videoObj, workBuffer, sendChunkSize);
						}
						sendFirstVideoFrame = false;
						sendVideoConfigPacket = true;
					}
					
					if (sendVideoConfigPacket && isEnhancedSeekCapable)
					{
						// write enhanced seek start packet
						AMFPacket seekPkt = getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), true);
						written += packetOutput(outStream, this.stream.getParent(), seekPkt, endPlayTimecode, videoObj, workBuffer, sendChunkSize);
					}
					
					
					totals[2] += pkt.getSize();
					totals[3] += 1;

					written += packetOutput(outStream, this.stream.getParent(), pkt, endPlayTimecode, videoObj, workBuffer, sendChunkSize);
				
					if (sendVideoConfigPacket && isEnhancedSeekCapable)
					{
						// write enhanced seek end packet
						AMFPacket seekPkt = getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), false);
						written += packetOutput(outStream, this.stream.getParent(), seekPkt, endPlayTimecode, videoObj, workBuffer, sendChunkSize);
					}


					// send empty audio header
					AMFPacket audioPacket = new AMFPacket(8, inStream.getSrc(), 0); // empty audio to start
					if (audioPacket != null)
					{
						totals[0] += 0;
						totals[1] += 1;
						
						written += packetOutput(outStream, this.stream.getParent(), audioPacket, endPlayTimecode, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true); // use new timecode
					}

					// send empty video header frame
					if (header == 7)
					{
						AMFPacket videoPkt = new AMFPacket(9, inStream.getSrc(), 5);
						if (videoPkt != null)
						{
							totals[2] += 5;
							totals[3] += 1;

			       			byte[] headerData = new byte[] {0, 0, 0, 0, 0};
							headerData[0] = (byte)((1 << 4) + (byte)(header & 0x0f));
							headerData[1] = 2;
			   			    videoPkt.addData(headerData, 0, headerData.length);

							written += packetOutput(outStream, this.stream.getParent(), videoPkt, endPlayTimecode, videoObj, workBuffer, sendChunkSize);
						}
					}

					// send playstream dry

					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.toString(1411 / 213, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					written += this.stream.getParent().sendPlayStatus(outStream, endPlayTimecode, 2, 0.0, 0.0);
					
					// send playStop

					written += this.stream.getParent().sendPlayStop(outStream, endPlayTimecode, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Set whenever a key frame exists, even when sendFirstKeyFrame was already false
				// and nothing new was written.
				playlistEnd = true;
			}
		}
		
		// Burst end goes out only if this call wrote at least one packet.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());

		return written;
	}
	
	/**
	 * Hooks for reading the stream buffer, overridable by subclasses; playAllInternal reads
	 * packets and the fallback key frame through them.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the newest packet back and returns [audio, video] absolute timecodes of the last
	 * packet of each type, -1 for a type not present; it stops as soon as both are found. E.g.
	 * types ...9,8,9 at 40,60,80 give [60, 80].
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long[] timecodes = new long[2];
		timecodes[0] = -1;
		timecodes[1] = -1;
		
		for(int i=packets.size()-1; i>=0; i--)
		{
			AMFPacket pkt = packets.get(i);
			int pktType = pkt.getType();
			long timecode = pkt.getAbsTimecode();

			if (pktType == 8)
			{
				if (timecodes[0] == -1)
					timecodes[0] = timecode;
			}
			else if (pktType == 9)
			{
				if (timecodes[1] == -1)
					timecodes[1] = timecode;
			}
			
			if (timecodes[0] >= 0 && timecodes[1] >= 0)
				break;
		}

		return timecodes;
	}
	
	/**
	 * Plays the current stream, then completes a pending switch when the internal loop stopped at
	 * its switch point and plays the new stream within the same call; burst markers wrap both
	 * passes.
	 */
	protected int playAll(IMediaStream inStream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int written = 0;
		startPacketsSent = packetsSent;

		written += playAllInternal(inStream, outStream, audioObj, videoObj, dataObj, totals);

		IMediaStream newStream = null;
        LivePlayerSwitch newSwitch = liveSwitch.get();
        // switchTimecodeFound is set by playAllInternal when an old-stream video packet reaches
        // the switch target timecode.
        if (newSwitch != null && newSwitch.switchTimecodeFound)
        {
        	// move on to the stream being switched to
        	sendPlaySwitch = true;
        	sendFirstAudioFrame = true;
        	sendFirstVideoFrame = true;
        	// switchVideoKeyFrameSeq is one less than the new stream's key frame sequence, so
        	// lastSeq + 1 indexes that key frame in the next pass.
        	lastSeq = newSwitch.switchVideoKeyFrameSeq;
        	((MediaStream)this.stream.getParent()).setJustName(newSwitch.getName());
        	newStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
        	this.stream.getParent().getPlayer().switchPlay();
        	liveSwitch.set(null);
        }

        // newStream stays null unless a switch completed above.
        if (newStream != null)
        	written += playAllInternal(newStream, outStream, audioObj, videoObj, dataObj, totals);

		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());

		return written;
	}
	
	
	/**
	 * Writes every packet after lastSeq that passes the current filters and returns the byte
	 * total. Order per call: snapshot receive settings, optional buffer-fill wait, start index
	 * with instant-on, lag measurement and filter choice, switch bookkeeping, the packet loop,
	 * then averages and tracker storage.
	 */
	protected int playAllInternal(IMediaStream inStream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int written = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
        if (playlistEnd)
            return 0;
	
        // Cleared when lag passes behindDropAudio, so audio is dropped for this call.
        boolean senAudio = true;
        boolean receiveAudio;
        boolean receiveVideo;
        int receiveVideoFPS;
        
        // Receive settings are read together under the parent's monitor so the call sees one
        // consistent set.
        synchronized (this.stream.getParent())
		{
    		receiveAudio = this.stream.getParent().isReceiveAudio();
    		receiveVideo = this.stream.getParent().isReceiveVideo();
    		receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
        
        // Wall-clock time at call start, used for the buffer-fill wait and the debug call
        // interval.
        long timeOfAbsTimecode = System.currentTimeMillis();
            
        // Logs the ms since the previous call, at debug level when debug logging is on and at info
        // otherwise.
        if (packetDebug != null)
        {
        	long callTimeMillis = 0;
        	if (packetDebug.lastCallTime >= 0)
        		callTimeMillis = timeOfAbsTimecode - packetDebug.lastCallTime;
        	
        	packetDebug.lastCallTime = timeOfAbsTimecode;
        	
        	String debugStr = Base64.toString(33 * 5, "") + this.stream.getParent().getContextStr() + JSON.regionMatches("", 1136 / 216) + callTimeMillis;
        	if (isDebugLog)
        		WMSLoggerFactory.getLogger(null).debug(debugStr);
        	else
        		WMSLoggerFactory.getLogger(null).info(debugStr);
        }
        
		synchronized (lock)
		{
			// All frame types pass unless throttling or the client's frame-rate setting narrows
			// the mask below.
			int filter = 7;

			// Read once so the whole call works with a single switch object even if switchName
			// replaces it meanwhile.
			LivePlayerSwitch newSwitch = liveSwitch.get();

			List <AMFPacket> packets = getPlayPackets(inStream);
			// Used only to test whether the stream has a key frame at all during the buffer-fill
			// wait.
			AMFPacket keyFramePkt = inStream.getLastKeyFrame();

			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());

				if (checkBurstCapable)
                    isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient ownerClient = this.stream.getParent().getClient();
				if (ownerClient != null)
				{
					if (ownerClient.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}
				checkStreamProperties = false;
			}

			// Key built from a fixed prefix and the stream's source id; trackers are stored and
			// looked up under it on the client's response trackers.
			String clientSentKey = Base64.toString(1020 / 207, "") + this.stream.getParent().getSrc();
			
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			
			// Stays 0 unless a previously sent tracker can be compared below.
			long behindTime = 0;
			
			ClientWriteListener lwl = client.getWriteListener();

			// Filled by the instant-on scan; otherwise fetched from the stream when the first
			// packets are sent.
			AMFPacket lastKeyFrame = null;
			
    		LiveTracker tracker = null;
            
			int size = packets.size();
			
			AMFPacket seekPkt = null;
			
			
			// break sendPackets leaves the whole else block, so nothing is written and lastSeq
			// stays put, but the average and debug code after it still run.
			sendPackets:
			if (size == 0) // empty buffer
				bufferEmptyOnce = true;
			else
			{
				AMFPacket firstPkt = packets.get(0);
				
				// check if we should hold off writing at the beginning to fill the buffer
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForKeyFrameOrWaitTime = true;
					
					// Wait length is the smaller of the client's buffer time and
					// maximumLiveLatency, e.g. 10000 and 8000 give 8000.
					long bufferTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
					
					if (waitForBufferFillStarTime == -1)
					{
						// latch the start time of the wait
						waitForBufferFillStarTime = timeOfAbsTimecode;
					}
					else if (timeOfAbsTimecode-waitForBufferFillStarTime > bufferTime)
					{
						// waited longer than the buffer time, stop waiting unless a key frame is required
						if (!waitForBufferKeyFrame)
						{
							waitForKeyFrameOrWaitTime = false;
						}
					}
					
					if (waitForKeyFrameOrWaitTime)
					{
						
						if (bufferTime > 0)
						{
							// While the buffered span is shorter than bufferTime nothing is sent,
							// e.g. packets from 1000 to 5000 with bufferTime 8000 give 4000 <
							// 8000, so the call waits.
							long duration2 = packets.get(size-1).getAbsTimecode() - firstPkt.getAbsTimecode();
	
							// make sure we got the time
							if (duration2 < bufferTime)
								break sendPackets;
							
							// When a key frame is required and the stream has none yet, the call
							// keeps waiting once three or more video packets are buffered; with
							// fewer it goes on.
							if (waitForBufferKeyFrame && keyFramePkt == null)
							{
								int kidx = 0;
								int videoPktCount = 0;
								for(; kidx<size; kidx++)
								{
									if (packets.get(kidx).getType() != 9)
										continue;
									
									videoPktCount++;
									
									if (videoPktCount > 2) // stop counting at the third video packet
										break;
								}
								
								if (videoPktCount > 2)
									break sendPackets;
							}
						}
					}
				}
				
				long firstPacketZeroSeq = firstPkt.getSeq();
				
	            // Index of the packet after lastSeq, e.g. first seq 100 and lastSeq 104 give 5; a
	            // lastSeq older than the buffer start gives a negative value, clamped to 0.
	            int lastSeqIdx = lastSeq == -1 ? 0 : (int)(lastSeq - firstPacketZeroSeq + 1);
				
				if (lastSeqIdx < 0)
					lastSeqIdx = 0;
	
				// lastSeqIdx >= size means nothing new has arrived since the last call.
				if (lastSeqIdx < size)
				{
			    	// handle instant on at the client
			    	
					if ((!bufferEmptyOnce || waitForBufferFill) &&
							instantOn &&
							sendFirstKeyFrame)
					{
	                    // Scans newest to oldest over audio and video: psTCnew is the newest
	                    // timecode, trackerBufferTime follows the span until the start point is
	                    // found, and firstIFrameIdx is the first index whose age passes
	                    // bufferTime.
	                    long psTCnew = -1;
	
	                    int idx = size - 1;
	                    int firstIFrameIdx = -1;
	                    trackerBufferTime = 0;
	                    
	                    long bufferTime = this.stream.getParent().getBufferTime();
	                    
	                    for(; idx >= 0; idx--)
	                    {
	                        AMFPacket packetItem = packets.get(idx);
	                        int pktType = packetItem.getType();
	                        
	                        if (pktType == 9 || pktType == 8)
	                        {
	                        	long tc = packetItem.getAbsTimecode();
	                            if (psTCnew == -1)
	                                psTCnew = tc;
	                            else
	                            {
	                            	if ((firstIFrameIdx == -1))
	                            	{
	                            		trackerBufferTime = psTCnew - tc;
	                            	}
	                            	
	                                // E.g. newest at 6000 and bufferTime 3000: the first packet
	                                // older than 3000 ms, say at 2960, becomes the start point and
	                                // trackerBufferTime ends at 3040.
	                                if (firstIFrameIdx == -1 &&
	                                		psTCnew - tc > bufferTime)
	                                    firstIFrameIdx = idx;
	                            }
	
	                            if (pktType == 9)
	                            {
	                                boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packetItem);
	
	                                // With seek markers the scan continues back past the start
	                                // point to a key frame, stopping there if instantOnBufferTime
	                                // is 0 or less or already covered; without them it keeps the
	                                // last key frame seen and stops at the start point.
	                                if (isEnhancedSeekCapable)
	                                {
	                                    if (firstIFrameIdx != -1 && isKeyFrame)
	                                    {
	                                        lastKeyFrame = packetItem;
	                                        if (instantOnBufferTime <= 0 || psTCnew - tc >= instantOnBufferTime)
	                                            break;
	                                    }
	                                }
	                                else
	                                {
	                                    if (isKeyFrame)
	                                        lastKeyFrame = packetItem;
	                                }
	                            }
	                            
	                            if (!isEnhancedSeekCapable && firstIFrameIdx != -1)
	                                break;
	                        }
	                    }
	
	                    // With no packet old enough the whole buffer is sent from index 0.
	                    lastSeqIdx = firstIFrameIdx < 0 ? 0 : firstIFrameIdx;
	                }
					
					// Starting at index 0 with a first packet that does not follow lastSeq means
					// packets were missed, so video waits for a key frame to resync.
					if (lastSeqIdx == 0 && lastSeq != -1 && packets.get(lastSeqIdx).getSeq() != lastSeq+1)
						waitForKeyFrame = true;
	
					// The last tracker the write listener reports holds the LiveTracker of an
					// earlier call under clientSentKey, or nothing.
					ClientResponseTracker lastTracker = lwl.getLastTracker();
					LiveTracker lastLiveTracker = lastTracker == null ? null : (LiveTracker)lastTracker.getInfo(clientSentKey);
	
					
					// Lag is measured only after a send in this session and only from trackers no
					// older than the session's first tracker.
					if (lastLiveTracker != null && 
							lastSentLiveTracker != null && 
							lastLiveTracker.trackerSeq >= trackerStartSeq)
					{
						long clientSent = lastTracker.getSent();
						long clientSize = lastTracker.getSize();
	
						// Estimates the timecode the client has reached by the fraction of that
						// tracker's bytes sent, e.g. first 1000, last 2000, 300 of 600 bytes sent
						// gives 1500.
						long curTrackerTC = lastLiveTracker.firstTC + (lastLiveTracker.lastTC-lastLiveTracker.firstTC)*clientSent/clientSize;
						// Lag is the newest timecode sent minus that estimate minus the instant-on
						// backlog, e.g. 5000 - 1500 - 0 = 3500, which with the defaults drops
						// audio and sets filter 0.
						behindTime = lastSentLiveTracker.lastTC - curTrackerTC - trackerBufferTime;
	
						if (!disableLowBandwidthThrottling)
						{
							if (behindTime > behindDropAudio)
								senAudio = false;
	
							if (behindTime > behindDropKFrames)
								filter = 0;
							else if (behindTime > behindDropPFrames)
								filter = 1;
							else if (behindTime > behindDropDFrames)
								filter = 3;
						}
	
						// Filter changes are logged before lastTCFilter is updated, so the log
						// shows both the old and the new mask.
						if (lastTCFilter != filter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.regionMatches("", 59 * 43) + clientSentKey + Base64.toString(-61 - -52, "") + lastTCFilter + "" + filter + Base64.toString(107 - 68, "") + behindTime + Base64.toString(-73 + 115, "") + lastSentLiveTracker.lastTC + Base64.toString(39 * 59, "") + lastLiveTracker.lastTC + JSON.regionMatches("", 52 - 40) + trackerBufferTime + Base64.toString(23 * 19, "") + lastTC);
						}
						lastTCFilter = filter;
					}
	
	
					lastTCOffset = behindTime;
					
					// Client frame-rate settings can only narrow the mask: -2 drops disposable
					// frames, and -3 keeps key frames only and forces a wait for the next key
					// frame.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2) // drop disposable frames
						{
							if (filter == 7) // no filter
								filter = 3;
						}
						else if (receiveVideoFPS == -3) // key frames only
						{
							if (filter == 7 || filter == 3)
							{
								filter = 1;
								waitForKeyFrame = true;
							}
						}
					}

		    		// Streams whose newest timecodes differ by at most this many ms are switched
		    		// without an offset.
		    		int switchTCTolerance = 300;

		    		// A switch is worked out across calls: first its mode and offset, then an
		    		// estimated sequence in the new stream, then a key frame there and its target
		    		// timecode; the packet loop stops when the old stream reaches that target.
		    		if (newSwitch != null)
		    		{
		    			IMediaStream newStream = this.stream.getParent().getStreams().getStream(newSwitch.getName());
		    			List<AMFPacket> newPackets = null;
		    			if (newStream != null)
		    				newPackets = newStream.getPlayPackets();
		    			// Mode -1 means not decided yet; player transition 12 forces mode 1
		    			// without measuring, so the offset stays 0.
		    			if (newSwitch.switchMode == -1)
		    			{
		    				if (newSwitch.getPlayerTransition() == 12)
		    					newSwitch.switchMode = 1;
		    				
		    				long switchTimecodeOffset = 0;
		    				
		    				// calculate switch timecode offset
		    				if (newSwitch.switchMode == -1)
		    				{
		    					int switchMode = 1;
		    					if (newPackets != null && newPackets.size() > 0)
		    					{
		    						long[] lastOldTimecodes = getLastPacketTimecodes(packets);
		    						long[] lastNewTimecodes = getLastPacketTimecodes(newPackets);
		    						
		    						boolean audioTimecodeValid = false;
		    						boolean videoTimecodeValid = false;
		    						long audioSwitchTCOffset = -1;
		    						long videoSwitchTCOffset = -1;

		    						// Offsets are new minus old newest timecode per type, and the
		    						// one nearer 0 wins, e.g. audio 42000 and video 41990 choose
		    						// 41990; if neither type is present in both streams the audio
		    						// value -1 is used.
		    						if (lastOldTimecodes[0] >= 0 && lastNewTimecodes[0] >= 0)
		    						{
		    							audioSwitchTCOffset = lastNewTimecodes[0] - lastOldTimecodes[0];
		    							audioTimecodeValid = true;
		    						}
		    						
		    						if (lastOldTimecodes[1] >= 0 && lastNewTimecodes[1] >= 0)
		    						{
		    							videoSwitchTCOffset = lastNewTimecodes[1] - lastOldTimecodes[1];
		    							videoTimecodeValid = true;
		    						}
		    						
		    						if (audioTimecodeValid && videoTimecodeValid)
		    						{
		    							// use the one that's closest to 0
		    							if (Math.abs(videoSwitchTCOffset) < Math.abs(audioSwitchTCOffset))
		    								switchTimecodeOffset = videoSwitchTCOffset;
		    							else
		    								switchTimecodeOffset = audioSwitchTCOffset;
		    						}
		    						else if (videoTimecodeValid)
		    							switchTimecodeOffset = videoSwitchTCOffset;
		    						else
		    							switchTimecodeOffset = audioSwitchTCOffset;
		    						
		    						// streams already close in time need no offset
		    						if (Math.abs(switchTimecodeOffset) <= switchTCTolerance)
		    							switchMode = 0;
		    					}
		    					// Mode 0 drops the offset and mode 1 keeps it; with an empty or
		    					// missing new stream mode 1 applies with offset 0.
		    					newSwitch.switchMode = switchMode;
		    				}
		    				
		    				switch (newSwitch.switchMode)
		    				{
		    				case 0:
		    					newSwitch.switchTimecodeOffset = 0;
		    					break;
		    				case 1:
		    					newSwitch.switchTimecodeOffset = switchTimecodeOffset;
		    					break;
		    				default:
		    					break;
		    				}
		    			}
		    			
		    			// get sequence of estimated switch time
		    			if (newSwitch.lastSeq == -1 && newPackets != null)
		    			{
			    			int newPacketsSize = newPackets.size();
			    			if (newPacketsSize > 0)
			    			{
			    				long firstOldAudioTC = -1;
			    				long lastOldAudioTC = -1;
			    				
			    				long firstOldVideoTC = -1;
			    				long lastOldVideoTC = -1;

			    				int pktType;
			    				long packetTC;
	
			    				for(int i = lastSeqIdx; i<size; i++)
			    				{
			    					AMFPacket oldPkt = packets.get(i);
	
			    					pktType = oldPkt.getType();
			    					packetTC = oldPkt.getAbsTimecode();
			    					
			    					if (pktType == 8)
			    					{
			    						if (firstOldAudioTC == -1)
			    							firstOldAudioTC = packetTC;
			    						lastOldAudioTC = packetTC;
			    					}
			    					else if (pktType == 9)
			    					{
			    						if (firstOldVideoTC == -1)
			    							firstOldVideoTC = packetTC;
			    						lastOldVideoTC = packetTC;
			    					}
			    				}
			    				
			    				// A type absent from the old packets contributes -1 - -1 = 0, so
			    				// the other type sets the duration.
			    				long oldPacketsDuration = Math.max(lastOldVideoTC - firstOldVideoTC, lastOldAudioTC - firstOldAudioTC);
			    				
			    				long lastNewAudioTC = -1;
			    				long lastNewVideoTC = -1;
			    				int switchIdx = -1;
			    				
				    			for(int i=newPacketsSize-1; i>=0; i--)
				    			{
				    				AMFPacket newPkt = newPackets.get(i);
	
				    				pktType = newPkt.getType();
			    					packetTC = newPkt.getAbsTimecode();
	
				    				if (pktType == 8)
				    				{
				    					if (lastNewAudioTC == -1)
				    						lastNewAudioTC = packetTC;
				    					else if (lastNewAudioTC - packetTC >= oldPacketsDuration)
				    					{
				    						switchIdx = i;
				    						break;
				    					}
				    				}
				    				else if (pktType == 9)
				    				{
				    					if (lastNewVideoTC == -1)
				    						lastNewVideoTC = packetTC;
				    					else if (lastNewVideoTC - packetTC >= oldPacketsDuration)
				    					{
				    						switchIdx = i;
				    						break;
				    					}
				    				}
				    			}
				    			
				    			// If no packet is old enough the oldest buffered new packet is
				    			// used.
				    			if (switchIdx < 0)
				    				switchIdx = 0;
				    			
				    			AMFPacket switchPkt = newPackets.get(switchIdx);
				    			newSwitch.lastSeq = switchPkt.getSeq();
			    			}
		    			}

			    		// Scans new packets after the estimated sequence, moving newSwitch.lastSeq
			    		// forward; the last key frame found in this scan sets the switch sequence
			    		// and the target timecode (its timecode plus the offset).
			    		if (newSwitch.lastSeq >= 0 && newSwitch.switchVideoKeyFrameSeq < 0 && newPackets != null)
			    		{
			    			int newPacketsSize = newPackets.size();
			    			if (newPacketsSize > 0)
			    			{
			    				long newFirstPktSeq = newPackets.get(0).getSeq();
			    				int newLastSeqIdx = newSwitch.lastSeq == -1 ? 0 : (int)(newSwitch.lastSeq - newFirstPktSeq + 1);
			    				if (newLastSeqIdx < 0)
			    					newLastSeqIdx = 0;
			    				
			    				if (newLastSeqIdx < newPacketsSize)
			    				{
			    					int pktType;
			    					long pktSeq;
			    					for(int i = newLastSeqIdx; i<newPacketsSize; i++)
			    					{
			    						AMFPacket newPkt = newPackets.get(i);

			    						pktSeq = newPkt.getSeq();
			    						pktType = newPkt.getType();
			    						newSwitch.lastSeq = pktSeq;
			    						if (pktType == 9)
			    						{
			    							if (FLVUtils.isVideoKeyFrame(newPkt))
			    							{
			    								newPkt.getFirstByte();
			    								long newPktTS = newPkt.getAbsTimecode();
			    								// Stored one below the key frame so that lastSeq + 1
			    								// later indexes the key frame itself.
			    								newSwitch.switchVideoKeyFrameSeq = pktSeq - 1L;
			    								newSwitch.switchTimecodeTarget = newPktTS + newSwitch.switchTimecodeOffset;
			    							}
			    						}
			    					}
			    				}
			    			}
			    		}
		    		}

		    		// Video turned back on after the session started waits for a key frame so the
		    		// decoder restarts cleanly.
		    		if (!sendFirstKeyFrame)
		    		{
		    			if (lastReceiveVideo != receiveVideo)
		    			{
		    				if (receiveVideo) // changing from no video to video, force wait for key frame
		    					waitForKeyFrame = true;
		    				lastReceiveVideo = receiveVideo;
		    			}
		    		}

					checkWorkBuffer(sendChunkSize);

					// Last sequence examined, including packets skipped or dropped, so they are
					// not reconsidered next call.
					long packetSeq = -1;
	        		
	        		for(int i=lastSeqIdx;i<size ;i++)
	            	{
	            		AMFPacket pkt = packets.get(i);
	            		AMFObj amfObj = null;
	
	            		long absTimecode = pkt.getAbsTimecode();
	            		long timecode = 0;
	
	            		int pktType = pkt.getType();
	
	            		int pktSize = 0;
	
	            		// Stops before the first old-stream video packet at or past the target,
	            		// leaving lastSeq on the packet before it; playAll then completes the
	            		// switch.
	            		if (newSwitch != null)
	                    {
	                        if (pktType == 9 && 
	                        		(newSwitch.switchVideoKeyFrameSeq >= 0 && 
	                        		 absTimecode >= newSwitch.switchTimecodeTarget &&
	                        		 !newSwitch.switchTimecodeFound))
	                        {
	                            newSwitch.switchTimecodeFound = true;
	                        }
	
	                        if (newSwitch.switchTimecodeFound)
	                            break;
	                    }
	
	                    switch(pktType)
	                    {
	
						// Audio goes out only when the client receives audio and lag has not
						// dropped it; a packet older than firstPacketTC gets a negative timecode
						// and is skipped.
						case 8:
							if (receiveAudio && senAudio)
			                {
	                    		if (firstPacketTC == -1)
	                    		{
	                    			firstPacketTC = absTimecode;
	                    			timecode = 0;
	                    		}
	                    		else
	                    			timecode = absTimecode-firstPacketTC;	
	                    		
	                    		if (sendOriginalTimecodes)
	                    			timecode = absTimecode;
	                    		
	                    		// This break leaves amfObj null, so the packet is not written,
	                    		// though its sequence still advances.
	                    		if (timecode < 0)
	                    			break;
	                    		
	                    		amfObj = audioObj;
	    						lastTC = timecode;
	    						lastAudioTC = timecode;
	                    		pktSize = pkt.getSize();
	                    		totals[0] += pktSize;
                    			totals[1] += 1;
			                }

	                    	break;
	
	    				case 9:
	    				{
	    					int frameHeader = pkt.getFirstByte();
	    					int videoCodecID = FLVUtils.getVideoCodec(frameHeader);
	                    	
	                    	// Codec 7 packets pass even with video off; further down they are cut
	                    	// to a header of at most 5 bytes.
	                    	if (receiveVideo || videoCodecID == 7)
	                    	{
	    						boolean testVideoFrame = filter == 7;
	    						
	    						if (!testVideoFrame)
	    							testVideoFrame = testVideoFrame(filter, frameHeader);
	    						
	    						if (testVideoFrame)
	    						{
		    						// The first passing key frame ends the wait, and everything
		    						// before it is skipped.
		    						if (waitForKeyFrame)
		    						{
		    							if (!FLVUtils.isVideoKeyFrame(pkt))
		                                    break;
		    							WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.toString(36 + 87, ""));
		                                waitForKeyFrame = false;
		    						}
		                    		if (firstPacketTC == -1)
		                    		{
		                    			firstPacketTC = absTimecode;
		                    			timecode = 0;
		                    		}
		                    		else
		                    			timecode = absTimecode-firstPacketTC;
		                    		
		                    		if (sendOriginalTimecodes)
		                    			timecode = absTimecode;
		                    		
		                    		if (timecode < 0)
		                    			break;
		                    		
		                    		amfObj = videoObj;
		    						lastTC = timecode;
		    						lastVideoTC = timecode;
		    						
		    						// video turned off: send only the header of codec 7 packets
		    						if (!receiveVideo && videoCodecID == 7)
		    						{
		    		        			// The header alone, at most 5 bytes, goes out when video
		    		        			// is off, e.g. a 4000-byte frame is sent as 5 bytes.
		    		        			int truncatedLen = Math.min(pkt.getSize(), 5);
		    		        			pkt = pkt.clone();
		    		        			pkt.truncatePacket(truncatedLen);
		    						}
		    						
		    						pktSize = pkt.getSize();
		    						
		                    		totals[2] += pktSize;
		                    		totals[3] += 1;
		                    	}
	    						else
	    						{
	    			        		// Frames rejected by the mask are counted in totals 6 and 7
	    			        		// and not written.
	    			        		pktSize = pkt.getSize();
	    			        		totals[6] += pktSize;
	    			        		totals[7] += 1;
	    						}
	                    	}
	
	                    	break;
	    				}
	
	    				// Data packets older than firstPacketTC are sent at 0 rather than skipped.
	    				case 15:
	    				case 18:
	                		if (firstPacketTC == -1)
	                		{
	                			firstPacketTC = absTimecode;
	                			timecode = 0;
	                		}
	                		else
	                			timecode = absTimecode-firstPacketTC;	                    	
	                	
	                		if (sendOriginalTimecodes)
	                			timecode = absTimecode;
	                		
	                		if (timecode < 0)
	                			timecode = 0;
	                		
	                    	amfObj = dataObj;
	                    	lastTC = timecode;
	                    	lastDataTC = timecode;

	                		totals[4] += pkt.getSize();
	                		totals[5] += 1;

	        				break;
	
	                    // Unknown packet types are logged and not written.
	                    default:
	                        WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.toString(105 + 54, "") + pkt.getType());
	                        break;
	                    }
	                    
	                    // Ring update: the slot being overwritten is subtracted first, e.g. count
	                    // 9 uses slot 1, keeping the total equal to the sum of the last 8 sizes.
	                    if (pktSize > 0)
	                    {
	                    	avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
	                    	avgPacketSizeTotal += pktSize;
	                    	
	                    	avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = pktSize;
	                    	avgPacketSizeCount++;
	                    }
	                    
	                    if (amfObj != null)
	                    {
	        				// Play start goes out with the first packet actually written, carrying
	        				// this packet's timecode and the rebasing base (0 when sending
	        				// original timecodes).
	        				if (!sentPlayStart)
	        				{
	        					if (sendPlayStop)
	        					{
	        						written += this.stream.getParent().sendPlayStop(outStream, timecode, this.stream.getParent().getName());
	        						sendPlayStop = false;
	        					}
	        					written += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), timecode, sendOriginalTimecodes ? 0 : firstPacketTC);
	        					sentPlayStart = true;
	        					sendPlayStop = true;
	        					this.stream.getParent().setSendPlayStopLogEvent(true);
	        					WMSLoggerFactory.putGlobalLogValue(Base64.toString(1393 / 208, ""), new Long(0));
	        					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.regionMatches("", 2 + 98), "", 200, this.stream.getParent().getName());
	        					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
	        					dataObj.setNew(true);
	        					audioObj.setNew(true);
	        					videoObj.setNew(true);
	        				}
	
	        				// After a switch, the first written packet is preceded by a switch
	        				// notice with the new stream's name and the new stream's start
	        				// metadata.
	        				if (sendPlaySwitch)
	        				{
	        					sendPlaySwitch = false;
	        					written += this.stream.getParent().sendLivePlaySwitch(outStream, inStream.getName(), timecode);
								IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(metaDataPackets, pkt.getAbsTimecode());
									if (metaDataPackets.size() > 0)
									{
										for (AMFPacket metaDataPkt : metaDataPackets)
										{
											written += packetOutput(outStream, this.stream.getParent(), metaDataPkt, timecode, dataObj, workBuffer, sendChunkSize);
										}
									}
								}
	        				}
							
	        				// One tracker per call, spanning the absolute timecodes of the packets
	        				// written.
	        				if (tracker == null)
	        				{
	        					tracker = new LiveTracker();
	        					tracker.firstTC = absTimecode;
	        				}
	        				tracker.lastTC = absTimecode;
	
	        				boolean sendVideoConfigPacket = false;
	
	                    	// First send of a session: metadata notification and packets, then the
	                    	// chosen key frame with codec config and seek start, and with seek
	                    	// markers also the non-disposable video frames from just after that
	                    	// key frame up to the current index, then seek end.
	                    	if (sendFirstKeyFrame)
	        				{
								IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(metaDataPackets, pkt.getAbsTimecode());
									if (metaDataPackets.size() > 0)
									{
										byte[] parameters = null;
										Object invokeResultObject = null;
										ResponseFunction responseFn = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										responseFn.createSeekMessage(JSON.regionMatches("", -50 - 24));
	
										responseFn.setSrc(this.stream.getParent().getSrc());
										responseFn.setType(18);
										responseFn.setTimecode(timecode);
	
										AMFDataObj bodyData = new AMFDataObj();
										bodyData.put(Base64.toString(35 * 63, ""), new AMFDataItem(JSON.regionMatches("", 59 * 35)));
										responseFn.addBody(bodyData);
	
				    					written += responseFn.write(outStream, true, sendChunkSize);
				    					
				    					for (AMFPacket metaDataPkt : metaDataPackets)
				    					{
				    						written += packetOutput(outStream, this.stream.getParent(), metaDataPkt, timecode, dataObj, workBuffer, sendChunkSize);
				    					}
									}
								}
	        					
	        					// foundKeyFrame is true only when the instant-on scan picked the
	        					// key frame, so only then do the buffered frames around it follow.
	        					boolean foundKeyFrame = true;
								if (lastKeyFrame == null)
								{
									lastKeyFrame = getLastKeyFrame(inStream);
									foundKeyFrame = false;
								}
			        			if (!receiveVideo)
			        				lastKeyFrame = null;
	            				if (lastKeyFrame != null)
			        			{
	                    			if (sendFirstVideoFrame)
	                    			{
	                    				AMFPacket videoPkt = inStream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
	                    				if (videoPkt != null)
	                    				{
	                	        			written += packetOutput(outStream, this.stream.getParent(), videoPkt, timecode, amfObj, workBuffer, sendChunkSize);
	                    				}
	                    				sendFirstVideoFrame = false;

	                    				sendVideoConfigPacket = true;
	                    			}
	                    			
	                    			if (sendVideoConfigPacket && isEnhancedSeekCapable)
	                    			{
	                    				// write enhanced seek packet
	                					seekPkt = getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), true);
	                					written += packetOutput(outStream, this.stream.getParent(), seekPkt, timecode, amfObj, workBuffer, sendChunkSize);
	                				}

	                				// send whole GOP if possible

	                				totals[2] += lastKeyFrame.getSize();
	                				totals[3] += 1;

	                				written += packetOutput(outStream, this.stream.getParent(), lastKeyFrame, timecode, videoObj, workBuffer, sendChunkSize);
	                				videoObj.setNew(true); // use new timecode

	                				if (isEnhancedSeekCapable)
	                				{
	                					// Index just after the key frame; the loop below covers
	                					// that index up to i, skipping frame type 3 (disposable).
	                					int gopStartIdx = (int)(lastKeyFrame.getSeq() - firstPacketZeroSeq + 1);
	                					if (foundKeyFrame) // frames after this key frame are sent now, so don't wait for a new key frame
	                    					waitForKeyFrame = false;
	                    				
	                					int pktCntr = 0;
	                    				if (foundKeyFrame && 
	                            				gopStartIdx >= 0 &&
	                            				gopStartIdx < size)
	                            		{
	                            			for(int ii=gopStartIdx;ii<i;ii++)
	                            			{
	                            				AMFPacket skipPktTmp = packets.get(ii);
	
	                            				if (skipPktTmp.getType() == 9)
	                                			{
	                            					if (FLVUtils.getFrameType(skipPktTmp.getFirstByte()) != 3)
	                            					{
		                                				totals[2] += skipPktTmp.getSize();
		                                				totals[3] += 1;
		                                				
		                                				written += packetOutput(outStream, this.stream.getParent(), skipPktTmp, timecode, videoObj, workBuffer, sendChunkSize);
		                                				pktCntr++;
	                            					}
	                                			}
	                            			}
	                            		}
	            					}

	                				if (sendVideoConfigPacket && isEnhancedSeekCapable)
	                				{
	                					// write enhanced seek packet
	                					seekPkt = getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), false);
	                					written += packetOutput(outStream, this.stream.getParent(), seekPkt, timecode, amfObj, workBuffer, sendChunkSize);
	                					seekPkt = null;
	            					}

	                				sendVideoConfigPacket = false;
	        					}
	
	            				// Trackers from before this point belong to an earlier session and
	            				// are ignored by the lag test.
	            				trackerStartSeq = tracker.trackerSeq;
	        					sendFirstKeyFrame = false;

	        					lastReceiveAudio = receiveAudio;
		    					lastReceiveVideo = receiveVideo;
		    					lastReceiveVideoFPS = receiveVideoFPS;

	        				}
	                    	else
	                    	{
	                    		// When audio is toggled, a seek notice goes out if it turned on,
	                    		// and an empty audio packet is sent either way.
	                    		if (lastReceiveAudio != receiveAudio)
	                    		{
	                    			if (receiveAudio)
	                    			{
	                    				written += this.stream.getParent().sendLivePlaySeek(outStream, this.stream.getParent().getName(), timecode);
	                    			}
	    							AMFPacket audioPacket = new AMFPacket(8, inStream.getSrc(), 0); // empty audio to start
	    							if (audioPacket != null)
	    							{
	    								totals[0] += 0;
	    								totals[1] += 1;
	    								
	    								written += packetOutput(outStream, this.stream.getParent(), audioPacket, timecode, audioObj, workBuffer, sendChunkSize);
	    							}
	    							lastReceiveAudio = receiveAudio;
		    					}
	                    	}
	
	                		// First audio or video after a start or switch is preceded by its
	                		// codec config, plus an empty audio packet for audio.
	                		if (sendFirstAudioFrame || sendFirstVideoFrame)
	                		{
	                			if (pktType == 8 && sendFirstAudioFrame)
	    						{
	    							// send empty audio header
	    							AMFPacket audioPacket = new AMFPacket(8, inStream.getSrc(), 0); // empty audio to start
	    							if (audioPacket != null)
	    							{
	    								totals[0] += 0;
	    								totals[1] += 1;
	    								
	    								written += packetOutput(outStream, this.stream.getParent(), audioPacket, timecode, audioObj, workBuffer, sendChunkSize);
	    								audioObj.setNew(true); // use new timecode
	    							}

									audioPacket = inStream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
									if (audioPacket != null)
			        					written += packetOutput(outStream, this.stream.getParent(), audioPacket, timecode, amfObj, workBuffer, sendChunkSize);
	    							sendFirstAudioFrame = false;
	    						}
	                			else if (pktType == 9 && sendFirstVideoFrame)
	    						{
	    							AMFPacket videoPkt = inStream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
			        				if (videoPkt != null)
			        					written += packetOutput(outStream, this.stream.getParent(), videoPkt, timecode, amfObj, workBuffer, sendChunkSize);
			        				sendFirstVideoFrame = false;
	    							sendVideoConfigPacket = true;
	    						}
	                		}

	        				if (packetDebug != null)
	    				    {
	    				    	long currentTimeMillis = System.currentTimeMillis();
	    				    	
	    				    	if (pktType == 8)
		    					{
		    						if (packetDebug.audioCount < 30)
		    						{
		    							packetDebug.audioTimeMillis = currentTimeMillis;
		    							packetDebug.audioBaseTC = timecode;
		    							packetDebug.audioCount++;
		    							packetDebug.audioLastTC = timecode;
		    						}
		    						else
		    						{
		    							String headerStr = StringUtils.intToHexStr(pkt.getFirstByte()&0xff, 2);
		    							String sizeStr = StringUtils.intToStr(pkt.getSize(), 5);
		       							// Positive means the packet's timecode runs ahead of wall
		       							// clock since the base, e.g. base 1000 ms at timecode 0
		       							// and a packet at 2000 seen at 2500 give 500.
		       							long calcDelta = (packetDebug.audioTimeMillis + (timecode - packetDebug.audioBaseTC)) - currentTimeMillis;
		    							String calcDeltaStr = calcDelta+"";
		    							if (calcDelta > 0)
		    								calcDeltaStr = " "+calcDelta;
		    							long deltaFromLast = timecode - packetDebug.audioLastTC;
		    							
		    							String debugStr = JSON.regionMatches("", -43 - 39) + this.stream.getParent().getContextStr() + Base64.toString(9 + 3, "") + headerStr + Base64.toString(-48 - -35, "") + sizeStr + Base64.toString(5 * 5, "") + timecode + "" + deltaFromLast + "" + currentTimeMillis + "" + calcDeltaStr;
		    							if (isDebugLog)
		    								WMSLoggerFactory.getLogger(null).debug(debugStr);
		    						    else
		    						    	WMSLoggerFactory.getLogger(null).info(debugStr);		    							
		    							packetDebug.audioLastTC = timecode;
		    						}
		    					}
		    					else if (pktType == 9)
		    					{
		    						if (packetDebug.videoCount < 30)
		    						{
		    							packetDebug.videoTimeMillis = currentTimeMillis;
		    							packetDebug.videoBaseTC = timecode;
		    							packetDebug.videoLastTC = timecode;
		    							packetDebug.videoCount++;
		    						}
		    						else
		    						{
		    							String headerStr = StringUtils.intToHexStr(pkt.getFirstByte()&0xff, 2);
		    							String sizeStr = StringUtils.intToStr(pkt.getSize(), 5);
		       							long calcDelta = (packetDebug.videoTimeMillis + (timecode - packetDebug.videoBaseTC)) - currentTimeMillis;
		    							String calcDeltaStr = calcDelta+"";
		    							if (calcDelta > 0)
		    								calcDeltaStr = " "+calcDelta;
		    							long deltaFromLast = timecode - packetDebug.videoLastTC;
		    							
		    							String debugStr = JSON.regionMatches("", 516 / 91) + this.stream.getParent().getContextStr() + Base64.toString(-29 - 10, "") + headerStr + JSON.regionMatches("", 23 + 72) + sizeStr + JSON.regionMatches("", 48 - 8) + timecode + "" + deltaFromLast + "" + currentTimeMillis + "" + calcDeltaStr;
		    							if (isDebugLog)
		    								WMSLoggerFactory.getLogger(null).debug(debugStr);
		    						    else
		    						    	WMSLoggerFactory.getLogger(null).info(debugStr);		    							
		    							packetDebug.videoLastTC = timecode;
		    						}
		    					}
	    				    }

	        				// Seek markers wrap the current packet only when its codec config was
	        				// just written in the branch above.
	        				if (sendVideoConfigPacket && isEnhancedSeekCapable)
	        				{
	        					// write enhanced seek start packet
	        					seekPkt = getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), true);
	        					written += packetOutput(outStream, this.stream.getParent(), seekPkt, timecode, amfObj, workBuffer, sendChunkSize);
	        				}
	        				written += packetOutput(outStream, this.stream.getParent(), pkt, timecode, amfObj, workBuffer, sendChunkSize);
	        				if (sendVideoConfigPacket && isEnhancedSeekCapable)
	        				{
	        					// write enhanced seek end packet
	        					seekPkt = getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), false);
	        					written += packetOutput(outStream, this.stream.getParent(), seekPkt, timecode, amfObj, workBuffer, sendChunkSize);
	        					seekPkt = null;
	        				}
	                    }
	
	                packetSeq = pkt.getSeq();

	                // With a positive playLen, the first timecode at or past its rounded value
	                // ends play with status 2 and play stop, and later calls return 0.
	                if (playLen > 0 && timecode >= Math.round(playLen))
	                {
	                    // send playstream dry

	                    if (this.stream.getParent().isSendPlayStopLogEvent())
	                    {
	                        this.stream.getParent().setSendPlayStopLogEvent(false);
	                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.toString(997 / 215, ""), "", 200, this.stream.getParent().getName());
	                        this.stream.getParent().notifyActionStop();
	                    }
	                    
	                    written += this.stream.getParent().sendPlayStatus(outStream, timecode, 2, 0.0, 0.0);
	
	                    // send playStop

	                    written += this.stream.getParent().sendPlayStop(outStream, timecode, this.stream.getParent().getName());
	
	                    playlistEnd = true;
	                    break;
	                }

	            	} // for loop

	        		// With inter frames dropped, the next call must resume on a key frame.
	        		if (filter == 0 ||
	        			filter == 1)
	        			waitForKeyFrame = true;
				
	            	if (packetSeq != -1)
	                	lastSeq = packetSeq;
				}
			}
			
			long avgPacketSize = 0;
			// The average, the last 8 sizes divided by 8, is used only after more than 16 samples;
			// a threshold of 0 or less leaves referenceWrite unchanged.
			if (avgPacketSizeCount > avgPacketSizes.length*2) // grab some samples first
    		{
				avgPacketSize = avgPacketSizeTotal/avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
    		}

			
		    if (isDebugLog)
		    {
		        long cloudStreamLastSend = System.currentTimeMillis();
				// ms since the previous debug-logged call, 0 on the first.
				long cloudStreamSendtime = lastSendTime == -1 ? 0 : cloudStreamLastSend - lastSendTime;
		        lastSendTime = cloudStreamLastSend;
		        
		    	WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.toString(14 - -9, "") + this.stream.getParent().getClientId() + Base64.toString(60 + 105, "") + written + "" + avgPacketSize + JSON.regionMatches("", 19 + 122) + filter + Base64.toString(55 - 48, "") + cloudStreamSendtime + JSON.regionMatches("", 832 / 197) + behindTime + JSON.regionMatches("", 61 * 5) + referenceWrite);
		    }
			
		    // Storing the tracker with this call's byte count on the pending tracker lets a later
		    // call read it back as the last tracker and measure lag.
		    if (tracker != null)
		    {
				tracker.totalLen = written;
				lastSentLiveTracker = tracker;
    			lwl.getPendingTracker().putInfo(clientSentKey, tracker);
		    }
		}

		return written;
	}

	/**
	 * playLen 0 selects key-frame-only play; any other value plays the live buffer.
	 */
	public int play(IMediaStream inStream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		if (playLen == 0)
			return playKeyFrame(inStream, outStream, audioObj, videoObj, dataObj, totals);
		
		return playAll(inStream, outStream, audioObj, videoObj, dataObj, totals);
	}

	/**
	 * Resolves the stream by the parent's current name and plays it; returns 0 if the parent is
	 * closed or the stream is absent.
	 */
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int written = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		IMediaStream psStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (psStream != null)
        	written += play(psStream, outStream, audioObj, videoObj, dataObj, totals);

		return written;
	}

	/**
	 * Reports only whether the parent is open.
	 */
	public boolean play(IMediaStream inStream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		
		return true;
	}

	/**
	 * Reports whether the named stream exists; a not-found message is sent once per session, as
	 * sendStreamNotFound is cleared either way.
	 */
	public boolean play()
	{
		IMediaStream psStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

		if (psStream == null &&
				sendStreamNotFound)
		{
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;

		return psStream != null;
	}

	/**
	 * Only the position is reset, so the next call restarts from the buffer start while the other
	 * session state is kept.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}
	
	
	/**
	 * Restores all send state to a new session; with resetOnStreamChange, lastSeq is set to the
	 * newest buffered packet, so only packets arriving afterwards are played.
	 */
	protected void resetInternal(boolean resetLiveWindow, boolean resetOnStreamChange)
    {
        synchronized (lock)
        {
            lastSeq = -1;

            lastAudioTC = -1;
            lastVideoTC = -1;
            lastDataTC = -1;
            lastTC = -1;
            firstPacketTC = -1;
            sendFirstKeyFrame = true;
            checkStreamProperties = true;
            sendFirstVideoFrame = true;
            sendFirstAudioFrame = true;
            sentPlayStart = false;
            lastSendTime = -1;
            waitForKeyFrame = true;
            lastTCOffset = 0;
            lastSentLiveTracker = null;
            trackerStartSeq = -1;
            trackerBufferTime = 0;
            lastReceiveAudio = true;
            lastReceiveVideo = true;
            lastReceiveVideoFPS = -1;
            playlistEnd = false;
            bufferEmptyOnce = false;
            sendStreamNotFound = true;
            waitForBufferFillStarTime = -1;

            liveSwitch.set(null);
            sendPlaySwitch = false;

            if (resetOnStreamChange)
            {
    			IMediaStream psStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
                if (psStream != null)
                {
                	AMFPacket lastPkt = getLastPacket(psStream);
                	if (lastPkt != null)
                        lastSeq = lastPkt.getSeq();
                }
            }
        }

    }
    
	/**
	 * Logs a pending stop, then resets without looking up the stream, so play restarts from the
	 * buffer start.
	 */
	public void resetNoLookup()
    {
        if (stream.getParent().isSendPlayStopLogEvent())
        {
        	stream.getParent().setSendPlayStopLogEvent(false);
            WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -12 - -25), new Long(lastTC));
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.toString(4 + 73, ""), "", 200, stream.getParent().getName());
            stream.getParent().notifyActionStop();
        }
        resetInternal(true, false);
    }

	/**
	 * Logs a pending stop, then resets to the stream's newest packet.
	 */
	public void reset(boolean resetLive)
    {
        if (stream.getParent().isSendPlayStopLogEvent())
        {
        	stream.getParent().setSendPlayStopLogEvent(false);
            WMSLoggerFactory.putGlobalLogValue(Base64.toString(-46 - -23, ""), new Long(lastTC));
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.toString(30 - -28, ""), "", 200, stream.getParent().getName());
            stream.getParent().notifyActionStop();
        }
        resetInternal(resetLive, true);
    }

	/**
	 * The methods down to setBufferTime do nothing for live play.
	 */
	public void pause(int pauseState, long timecode)
	{
	}

	public void pauseRaw(int pauseState, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String roomName, String appName, String mediaStreamName, String streamType, double playStart, double len, int flush)
	{
	}

	/**
	 * When the stream type's property enables it, the room name is mapped through the media caster
	 * name mapping; the pending switch is then stored for playAllInternal to act on.
	 */
	public void switchName(String roomName, String appName, String mediaStreamName, String streamType, double playStart, double len, int flush)
	{
    	IMediaStream stream = this.stream.getParent();
    	
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        String typeStr = this.stream.getParent().getStreamType();
        
        boolean doMapping = false;
        StreamItem def = appInstance.getVHost().getStreamTypes().getStreamDef(typeStr);
        if (def != null)
        	doMapping = def.getProperties().getPropertyBoolean(JSON.regionMatches("", 13 * 45), doMapping);
        
        if (doMapping)
        	roomName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), roomName);
        
		liveSwitch.set(new LivePlayerSwitch(roomName, appName, flush));
	}

	/**
	 * Stores the play range and transition; a len of 0 switches play() to key-frame-only mode.
	 */
	public void setName(String roomName, String appName, String mediaStreamName, String streamType, double playStart, double len, int flush)
	{
		this.playStart = playStart;
		this.playLen = len;
		this.playTransition = flush;
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}
	
	/**
	 * Publishes the last sent timecode, clamped to 0, only when a global log value is not already
	 * set.
	 */
	public void updateLoggingValues()
    {
		long sentTC = lastTC;
		if (sentTC < 0)
			sentTC = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.toString(35 - -59, "")))
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 527 / 140), new Long(sentTC));
		}
    }

	/**
	 * Live play reports zero length and size.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * Lag in ms from the last call that compared trackers, 0 after a reset.
	 */
	public long getLastTimecodeOffset()
	{
        return lastTCOffset;
    }

	public long getLastSentVideoTC()
	{
        return lastVideoTC;
    }

	public long getLastSentAudioTC()
	{
        return lastAudioTC;
    }

	public long getLastSentDataTC()
	{
        return lastDataTC;
    }

	/**
	 * Mask from the last throttling decision, 7 until lag is first measured.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
