/*
 * Streams a list of recorded media clips to one client as one continuous timeline, opening a
 * reader per clip and shifting each clip's source timecodes by the summed durations of the clips
 * before it. The caller drives playback by calling play repeatedly; each pass either does the
 * start-of-clip work and fills the buffer, or sends the next window of packets sized from elapsed
 * wall time and client lag. seek, pause and startPlay only change the shared cursor under the
 * stream's monitor, and the next play pass acts on that state. Each pass that writes bytes pushes
 * a tracker onto a linked chain and registers it with the client's write listener, so later passes
 * can measure how far the client is behind.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek kinds stored in the cursor and compared in play: a fresh start, an explicit seek, or an
	 * unpause that resumes through the seek path.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
    /**
     * Records what one play pass wrote. Trackers form a newest-first chain through previous,
     * headed by trackerHead, and each is registered with the client's write listener under the
     * stream key so acknowledged progress can be matched back to a timecode range.
     */
    class PlaylistTracker {
    	long packetCount = 0;
    	long firstTC = -1;
    	long lastTC = -1;
    	long sequence = 0;
    	boolean videoPending = false;
    	int sendBufferTime = 0;
    	
    	/**
    	 * Link to the tracker pushed one pass earlier; play cuts this link once trackers are older
    	 * than the one the client has acknowledged, so the chain does not grow without bound.
    	 */
    	PlaylistTracker previous = null;

    	/**
    	 * Draws from the enclosing player's counter, so sequence numbers rise strictly within one
    	 * player and newer trackers always compare greater than older ones.
    	 */
    	public PlaylistTracker() {
			sequence = ++trackerCounter;
		}
    	
    }

    /**
     * Holds one switchName request until the next play pass takes it out of pendingSwitch.
     */
    class PlaylistSwitch {
    	String name = null;
    	String mediaPath = null;
    	String streamExt = null;
    	String extra = null;
    	double playStart = 0.0;;
    	double playLen = 0.0;
    	int playReset = 0;
    	
    	public PlaylistSwitch(String name, String mediaPath, String streamExt, String extra, double playStart, double playLen, int playReset) {
    		this.name = name;
    		this.mediaPath = mediaPath;
    		this.streamExt = streamExt;
    		this.extra = extra;
    		this.playStart = playStart;
    		this.playLen = playLen;
    		this.playReset = playReset;
		}

		@Override
		public String toString() {
			// Wraps the requested name between two fixed strings for logging.
			return Base64.toString(-32 - -43, "") + name + Base64.toString(-37 + 106, "");
		}
    	
    }
    
    /**
     * Source clips, indexed by playlistIndex; the reader always belongs to the node at that index
     * or is null.
     */
    private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * Shared playback state read and changed by play, seekInternal and the control methods; every
	 * change outside play's write calls is made while holding the stream's monitor.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	private int playlistIndex = 0;
	/**
	 * Set once the last node has finished or a zero-length clip has been handled, and it stops
	 * play from writing further packets until reset or a new start clears it.
	 */
	private boolean atEnd = false;
	private byte[] buffer = null;
	/**
	 * Reused message header passed to StreamUtils.directOutput: slot 0 is the message type, slot 1
	 * the payload length and slot 2 the outgoing timecode.
	 */
	private int[] header = null;
	/**
	 * Separate monitor for bufferTime so the client's buffer setting can be changed without
	 * waiting on the stream's monitor held by play.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	private boolean running = true;
	/**
	 * Read from the file player in startPlay; when false, play sends a fixed window of
	 * currentBufferTimeX each pass instead of pacing by wall-clock time.
	 */
	private boolean throttled = true;
	/**
	 * True once a start, seek or unpause notification has gone out, so the matching stop
	 * notification is sent only once when the clip ends or is replaced.
	 */
	private boolean playStopPending = false;
	
	private boolean sendImmediately = false;
	/**
	 * Drift limits in milliseconds: drift above low, medium and high picks ever lower video filter
	 * values, and drift above maxThreshold also skips audio.
	 */
	private int lowThreshold = 1000;
	private int mediumThreshold = 2000;
	private int highThreshold = 3000;
	private int maxThreshold = highThreshold;
	/**
	 * Number of send passes after a (re)start during which no filtering is applied, whatever the
	 * drift.
	 */
	private int minSendSeqCount = 2;
	private int defaultBufferTime = 2000;
	/**
	 * X is the minimum window sent ahead per pass and the allowance subtracted when computing
	 * drift; Y bounds how far behind schedule the sender may be before a pass is skipped.
	 */
	private int defaultBufferTimeX = 2000;
	private int defaultBufferTimeY = 1000;
	/**
	 * Working copies of the three buffer defaults, reset on every clip start and replaced by
	 * 1000/1000/500 when the client has no buffer time set.
	 */
	private int currentBufferTime = 0;
	private int currentBufferTimeX = 0;
	private int currentBufferTimeY = 0;
	/**
	 * Upper bound in milliseconds on how far past the current position one pass may send, both
	 * during the fill and in throttled passes.
	 */
	private int maxTimecodeLimit = 8000;
	
	private long trackerCounter = 0;
	/**
	 * Sequence of the tracker created at the last clip start; drift is measured only once the
	 * client has acknowledged data at or past this tracker.
	 */
	private long lastTrackerId = -1;
	private PlaylistTracker trackerHead = null;
	/**
	 * Filter chosen on the previous pass, kept only to log a change; 7 is the value play uses when
	 * no filtering is applied.
	 */
	private int lastVideoFilter = 7;
	
	private long lastActivityTime = 0;
	
	private int maxPendingTrackers = 4;
	
	/**
	 * Latest unconsumed switch request; a newer switchName call replaces an older one, and play
	 * takes it with getAndSet(null) so each request is acted on at most once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistPlayer.PlaylistSwitch>(null);
	
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean firstPlayPending = true; // burst capability is checked on the first play pass
	
	/**
	 * Reads tuning values from the stream's properties, each falling back to the field's default,
	 * then maps the optional seek-type strings onto the cursor's seek targets. The stream must be
	 * non-null here, since it is locked before the null check below.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream mediaStream)
	{
		this.playlist = playlist;
		this.stream = mediaStream;
		header = new int[5];
		bufferLock = new Object();
		
		synchronized(stream)
		{
			playlistIndex = 0;
			atEnd = false;
			cursor.setFirstStream(true);
		}

		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTypeStr = props.getPropertyStr(JSON.regionMatches("", 593 / 193), null);
			String vseekTypeStr = props.getPropertyStr(Base64.toString(20 + 122, ""), null);
			sendImmediately = props.getPropertyBoolean(Base64.toString(265 / 41, ""), sendImmediately);
			lowThreshold = props.getPropertyInt(Base64.toString(-21 + 33, ""), lowThreshold);
			mediumThreshold = props.getPropertyInt(Base64.toString(31 * 21, ""), mediumThreshold);
			highThreshold = props.getPropertyInt(Base64.toString(126 - 15, ""), highThreshold);
			// maxThreshold defaults to the configured highThreshold before its own property is
			// read, so setting only the high threshold moves both.
			maxThreshold = highThreshold;
			maxThreshold = props.getPropertyInt(JSON.regionMatches("", -33 - 4), maxThreshold);
			minSendSeqCount = props.getPropertyInt(Base64.toString(1099 / 172, ""), minSendSeqCount);
			maxPendingTrackers = props.getPropertyInt(Base64.toString(31 - 15, ""), maxPendingTrackers);
			
			defaultBufferTime = props.getPropertyInt(JSON.regionMatches("", 585 / 181), defaultBufferTime);
			defaultBufferTimeX = props.getPropertyInt(JSON.regionMatches("", 41 * 27), defaultBufferTimeX);
			defaultBufferTimeY = props.getPropertyInt(JSON.regionMatches("", -19 - 54), defaultBufferTimeY);
			
			maxTimecodeLimit = props.getPropertyInt(JSON.regionMatches("", 689 / 139), maxTimecodeLimit);
			burstEnabled = props.getPropertyBoolean(Base64.toString(112 - 59, ""), burstEnabled);
			
			// Working buffer times start from the configured defaults; play copies them again on
			// each clip start.
			currentBufferTime = defaultBufferTime;
			currentBufferTimeX = defaultBufferTimeX;
			currentBufferTimeY = defaultBufferTimeY;
			
			if (logger != null)
			{
				logger.debug(JSON.regionMatches("", 6 + 54) + sendImmediately);
				logger.debug(JSON.regionMatches("", 27 * 29) + lowThreshold);
				logger.debug(Base64.toString(12 + 12, "") + mediumThreshold);
				logger.debug(JSON.regionMatches("", 49 - 13) + highThreshold);
				logger.debug(Base64.toString(61 * 17, "") + maxThreshold);
				logger.debug(Base64.toString(-19 - -64, "") + minSendSeqCount);
				logger.debug(JSON.regionMatches("", 52 + 35) + maxPendingTrackers);
				logger.debug(Base64.toString(58 - -60, "") + defaultBufferTime);
				logger.debug(JSON.regionMatches("", 62 - -8) + defaultBufferTimeX);
				logger.debug(Base64.toString(33 * 15, "") + defaultBufferTimeY);
				logger.debug(JSON.regionMatches("", -8 - 23) + maxTimecodeLimit);
			}
			
			// Three recognized values each set a (seek target, video seek target) pair: (1,3),
			// (3,2) or (4,1); any other value is logged as an error and the cursor keeps its
			// current targets.
			if (seekTypeStr != null)
			{
				if (seekTypeStr.trim().equalsIgnoreCase(Base64.toString(15 * 55, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTypeStr.trim().equalsIgnoreCase(Base64.toString(5 - 42, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTypeStr.trim().equalsIgnoreCase(Base64.toString(-103 + 126, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.regionMatches("", 34 - -1) + seekTypeStr);

				if (logger != null)
					logger.debug(Base64.toString(103 + 15, "") + seekTypeStr);
			}
			
			// Applied after the seek-type pairs, so this property overrides only the video seek
			// target chosen above.
			if (vseekTypeStr != null)
			{
				if (vseekTypeStr.equalsIgnoreCase(JSON.regionMatches("", 92 - 89)))
					cursor.setSeekVideoTarget(3);
				else if (vseekTypeStr.equalsIgnoreCase(JSON.regionMatches("", 59 * 55)))
					cursor.setSeekVideoTarget(1);
				else if (vseekTypeStr.equalsIgnoreCase(Base64.toString(47 + 73, "")))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.toString(121 - 77, "") + vseekTypeStr);
					
				if (logger != null)
					logger.debug(JSON.regionMatches("", 870 / 151) + vseekTypeStr);
			}
		}
	}
	
	/**
	 * Asks the client for its version through testFlashVersion with an empty array; any
	 * non-negative result counts as burst capable, and a stream without a client never is.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int ver[] = new int[] {};
			int testVer = client.testFlashVersion(ver);
			if (testVer >= 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes before a run of packets when bursting was enabled and
	 * detected. Sessions reporting protocol 4 take the bytes through wrapWrite; other streams
	 * receive them directly, and any write error is ignored.
	 */
	protected void sendBurstStart(OutputStream os, IMediaStream stream)
	{
		if (!burstCapable)
			return;
		
		byte[] bs = stream.getBurstStartStop(true);
		
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
				IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, bs, 0, bs.length);
			else
				os.write(bs);
		}
		catch(Exception e)
		{}
	}

	/**
	 * Counterpart of sendBurstStart, written after the packets of a pass; it does nothing unless
	 * burstCapable was set on the first play pass.
	 */
	protected void sendBurstEnd(OutputStream os, IMediaStream stream)
	{
		if (!burstCapable)
			return;
		
		byte[] bs = stream.getBurstStartStop(false);
		
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(os) == 4)
				IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, bs, 0, bs.length);
			else
				os.write(bs);
		}
		catch(Exception e)
		{}
	}

	/**
	 * Only records the request; the switch happens on the next play pass, which may write packets
	 * from the current clip up to the switch point first.
	 */
	public void switchName(String name, String mediaPath, String streamExt, String extra, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, mediaPath, streamExt, extra, playStart, playLen, playReset));
	}
	
	/**
	 * Publishes the node for the log calls that follow; every caller clears it again with
	 * clearLogNode right after logging.
	 */
	private final void setLogNode(PlaylistNode node)
    {
        WMSLoggerFactory.putGlobalLogValue(Base64.toString(429 / 72, ""), node);
    }

    /**
     * Prefers a node already published for logging and otherwise falls back to the node at the
     * current playlist index.
     */
    private final PlaylistNode getLogNode()
    {
    	PlaylistNode node = null;
    	node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.toString(321 / 89, ""));
        if (node == null)
        	node = playlist.get(playlistIndex);
        return node;
    }

    private final void clearLogNode()
    {
        WMSLoggerFactory.removeGlobalLogValue(Base64.toString(-65 - -34, ""));
    }
	
    /**
     * Grows the scratch buffer to at least size bytes; it never shrinks, and old contents are not
     * kept when a new array is made.
     */
    private final void ensureBuffer(int size)
     {
    	boolean resizeBuffer = false;
    	
    	if (buffer == null)
    		resizeBuffer = true;
    	else if (buffer.length < size)
    		resizeBuffer = true;
    	
    	if (resizeBuffer)
    		buffer = new byte[size];
     }
    
	/**
	 * Interrupts the cursor and clears running under the stream's monitor, so any play pass that
	 * takes the monitor afterwards leaves without writing; the reader is closed and dropped.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			
			running = false;

			if (reader != null)
				reader.close();
			reader = null;
		}
	}

	/**
	 * A full reset rewinds to the first node, drops the reader and the tracker chain, and flags a
	 * play reset notification; either kind clears atEnd so play writes again.
	 */
	public void reset(boolean fullReset)
	{
		synchronized(stream)
		{
			if (fullReset)
			{
				playlistIndex = 0;
				
				if (reader != null)
					reader.close();
				reader = null;
				
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerId = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			
			atEnd = false;
		}
	}
	
	/**
	 * Only sets cursor flags; the next play pass does the start-of-clip work and fills the buffer.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Sends a generated data message first and then every metadata buffer from the reader as a
	 * type 18 message at metaTS, adding the bytes to slot 4 and one per message to slot 5 of
	 * fastPacketCountArray. Returns 0 without writing when no reader is open or it has no
	 * metadata.
	 */
	public int sendMetadata(OutputStream os, long[] fastPacketCountArray, AMFObj amfObj, long metaTS)
	{
		int writeCount = 0;
		if (reader == null)
			return 0;
		
		List<ByteBuffer> metaDataList = reader.getMetadata();
		if (metaDataList != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBuffer(chunkSize);
			
			ResponseFunction onMetaData = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			onMetaData.createSeekMessage(Base64.toString(-13 - 31, ""));
			onMetaData.setSrc(stream.getSrc());
			onMetaData.setType(18);
			onMetaData.setTimecode(metaTS);
			
			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(JSON.regionMatches("", 36 + 86), new AMFDataItem(JSON.regionMatches("", 745 / 138)));
			onMetaData.addBody(dataObj);
			
			writeCount += onMetaData.write(os, true, chunkSize);
			
			for(ByteBuffer mdData : metaDataList)
			{
				byte[] mdBBArray = mdData.array();
					
				header[0] = 18;
				header[1] = mdBBArray.length;
				// The int cast keeps the low 32 bits of the timecode for the header.
				header[2] = (int)(metaTS & 0xFFFFFFFF);
				int thisWriteCount = StreamUtils.directOutput(mdBBArray, header, true, stream.getSrc(), os,  amfObj, buffer, chunkSize);			
				
				writeCount += thisWriteCount;
				
				fastPacketCountArray[4] += thisWriteCount;
				fastPacketCountArray[5]++;
			}
		}
						
		return writeCount;
	}
	
	/**
	 * Ends the given node and moves on to the next one; every end-of-clip path in play goes
	 * through here.
	 */
	private final int finishNode(OutputStream os, PlaylistNode node)
	{
		return advanceNode(os, node, true);
	}

	/**
	 * With startNext, the node index advances: past the last node an empty type 8 message, status
	 * 2 and, if pending, the stop notification are sent and atEnd is set; otherwise an empty type
	 * 8 message and status 1 are sent, the reader is dropped and the cursor is primed so the next
	 * play pass opens the next node. Both paths stamp ts as the last source timecode plus the node
	 * offset.
	 */
	private final int advanceNode(OutputStream os, PlaylistNode node, boolean startNext)
	{
		String src = node.getName();
		int genWriteCount = 0;
		long ts = 0;
		
		if (!atEnd)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			if (startNext)
			{
				// Emits the stop log event and stop notification for the finished node once, then
				// clears the flag so another path cannot log it again.
				if (stream.isSendPlayStopLogEvent())
				{
					setLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 579 / 90), "", 200, src);
					clearLogNode();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
				
				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureBuffer(chunkSize);
				
				playlistIndex++;
				if (playlistIndex >= playlist.size())
				{
					ts = cursor.getLastTC()+cursor.getStartTCOffset();

					boolean genPlayStop = playStopPending;
					playStopPending = false;

					if (logger != null)
						logger.debug(JSON.regionMatches("", 23 - 56) + cursor.getLastTC() + Base64.toString(29 * 15, "") + ts);
										
					header[0] = 8;
					header[1] = 0;
					header[2] = (int)(ts & 0xFFFFFFFF);
					genWriteCount += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), os, stream.getRespAMFAudioObj(), buffer, chunkSize);					
					
			        if (genPlayStop)
			        {
			            genWriteCount += stream.sendPlayStatus(os, ts, 2, 0.0, 0.0);
						if (logger != null)
							logger.debug(Base64.toString(92 + 125, "") + cursor.getLastTC() + JSON.regionMatches("", 17 * 31) + ts);
			            genWriteCount += stream.sendPlayStop(os, ts, src);
			        }
					
					// Index is pulled back to the last node so later calls that read
					// playlist.get(playlistIndex) stay in range.
					playlistIndex = playlist.size()-1;
					atEnd = true;
				}
				else
				{
					ts = cursor.getLastTC()+cursor.getStartTCOffset();

					playStopPending = false;
					
					if (logger != null)
						logger.debug(Base64.toString(15 * 39, "") + cursor.getLastTC() + JSON.regionMatches("", 395 / 117) + ts);
					
					header[0] = 8;
					header[1] = 0;
					header[2] = (int)(ts & 0xFFFFFFFF);
					genWriteCount += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), os, stream.getRespAMFAudioObj(), buffer, chunkSize);					

		            genWriteCount += stream.sendPlayStatus(os, ts, 1, 0.0, 0.0);

		            if (reader != null)
						reader.close();
					reader = null;
					// Clearing the cursor and setting start and absolute-timecode flags makes the
					// next pass run the full start path for the next node, including its start
					// notification.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				ts = cursor.getLastTC()+cursor.getStartTCOffset();

				boolean genPlayStop = playStopPending;
				playStopPending = false;
				
				if (genPlayStop)
				{
					if (logger != null)
						logger.debug(Base64.toString(168 / 56, "") + cursor.getLastTC() + Base64.toString(39 - 4, "") + ts);
					genWriteCount += stream.sendPlayStop(os, ts, src);
				}
				
				cursor.reset();
			}
		}
		
		return genWriteCount;
	}
	
	/**
	 * Creates a reader for the node without opening it; callers open it later under the stream's
	 * monitor.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * Picks a reader implementation by the node's lower-cased extension and initializes it against
	 * the application's stream storage folder; returns null when no reader is registered for that
	 * extension.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		IMediaReader reader = null;
		String streamExt = node.getStreamExt().toLowerCase();
		
		reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamFolder = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, node.getStreamExt(), streamFolder, node.getName());
			if (open)
				reader.open(streamFolder, node.getName());
		}
		
		return reader;
	}

	/**
	 * Fills in and caches the node's start and stop timecodes, then returns stop minus start, with
	 * a negative result clamped to 0. A temporary reader is opened only when a value must be found
	 * by seeking or by reading the full duration, and it is closed straight after. Example:
	 * playStart 2000 and playLen 5000 with seeks that land exactly give start 2000, stop 7000 and
	 * a duration of 5000.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		IMediaReader nodeReader = null;

		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart() > 0.0)
			{
				startTC = Math.round(node.getPlayStart());
				
				if (nodeReader == null)
					nodeReader = createReader(node, true);
				
				// Seeks with target 1; if the reader returns no result, the requested start is
				// kept unchanged.
				PlaylistSeekResult seekRes = nodeReader.seek(startTC, 1);
				if (seekRes != null)
					startTC = seekRes.getResultTimecode();
				
				if (nodeReader != null)
					nodeReader.close();
				nodeReader = null;
			}
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			long sourcePlayLen = 0;
			if (node.getPlayLen() > 0.0)
			{
				long playStart = 0;
				if (node.getPlayStart() > 0.0)
					playStart = Math.round(node.getPlayStart());
				// The stop timecode is absolute in the source file, so playLen is added to the
				// start: 2000 plus 5000 gives 7000 before seeking with target 4.
				sourcePlayLen = playStart + Math.round(node.getPlayLen());
				
				if (nodeReader == null)
					nodeReader = createReader(node, true);

				PlaylistSeekResult playLenSeekRes = nodeReader.seek(sourcePlayLen, 4);
				if (playLenSeekRes != null)
					sourcePlayLen = playLenSeekRes.getResultTimecode();
				
				if (nodeReader != null)
					nodeReader.close();
				nodeReader = null;
			}
			else
			{
				String streamFolder = stream.getStreams().getAppInstance().getStreamStoragePath();

				if (nodeReader == null)
					nodeReader = createReader(node, true);
				sourcePlayLen = nodeReader.getDuration();
				
				if (nodeReader != null)
					nodeReader.close();
				nodeReader = null;
			}
			node.setStopTC(sourcePlayLen);
		}
		
		long nodeDuration = node.getStopTC() - node.getStartTC();
		if (nodeDuration < 0)
			nodeDuration = 0;

		return nodeDuration;
	}
	
	/**
	 * Sums the durations of the nodes before nodeIndex in this player's playlist and subtracts
	 * that node's start timecode, giving the value added to source timecodes to place them on the
	 * playlist timeline. Example: earlier durations 10000 and 5000 and a start of 2000 give 13000,
	 * so source time 2000 is sent as 15000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;
		for(int i = 0; i < nodeIndex; i++)
		{
			PlaylistNode node = this.playlist.get(i);
			offset += getNodeDuration(node);
		}
		offset = offset - this.playlist.get(nodeIndex).getStartTC(); 
		return offset;
	}

	/**
	 * Lets one play pass create its tracker either at clip start, marked as video pending, or at
	 * the end of the pass, without making two.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker trk, boolean videoPending)
	{
		if (trk == null)
		{
			trk = new PlaylistTracker();
			trk.videoPending = videoPending;
		}
		return trk;
	}
	
	/**
	 * Counts video-pending trackers newer than the one the client last acknowledged, starting one
	 * behind the head; with no acknowledged tracker lastSent stays -1 and every pending tracker in
	 * the chain counts. Any error is logged and the count so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int counter = 0;
		
		try
		{
			long lastSent = -1;
			if (stream != null)
			{
				String streamKey = Base64.toString(-7 - -55, "") + stream.getSrc();
        	
				Client client = (Client)stream.getClient();
				if (client != null)
				{        	
					ClientWriteListener clientWriteListener = client.getWriteListener();
					if (clientWriteListener != null)
					{
						ClientResponseTracker tracker = clientWriteListener.getLastTracker();
						if (tracker != null)
						{
							PlaylistTracker trk = (PlaylistTracker) tracker.getInfo(streamKey);
							if (trk != null)
								lastSent = trk.sequence;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				PlaylistTracker trk = trackerHead.previous;
				while(trk != null)
				{
					if (trk.sequence < lastSent)
						break;
					else if (trk.videoPending)
						counter++;
					
					trk = trk.previous;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.regionMatches("", 54 - 21) + e.toString());
		}
		
		return counter;
	}

	/**
	 * One send pass, called repeatedly by the stream's player. A pass opens the reader if needed,
	 * applies any pending name switch, runs the start or seek work when flagged, writes the fill
	 * buffer, or else computes a throttled window from wall time and client lag and writes packets
	 * up to it; a finished clip is handed to finishNode. Returns the bytes written, and when that
	 * is positive a tracker covering the written timecodes is pushed and registered with the
	 * client.
	 */
	public int play(IMediaStream stream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] fastPacketCountArray) 
	{
		int genWriteCount = 0;
		PlaylistCursor cursor = this.cursor;

		if (playlist == null)
			return 0;
		
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// These exits return before enterReader, so no leaveReader is owed; later exits leave
		// through the labeled block instead.
		synchronized(this.stream)
		{
			if (cursor.isBreakLoop())
				return 0;
						
			if (!running)
				return 0;
			
			cursor.enterReader();
		}
		
		Client client = (Client)stream.getClient();
		
		PlaylistWriteControl writeControl = cursor.getWriteControl();		
		// The chunk size is refreshed from the client on every pass, so metadata and header writes
		// use the current value.
		writeControl.setChunkSize(client.getSendChunkSize());

		// The desired values below feed only the debug summary logged at the end of the pass.
		int desiredVideoFilter = -1;
		long desiredMinSendTS = -1;
		long desiredMaxSendTS = -1;
		long desiredSendSeqCount = -1;
		
		PlaylistTracker newTracker = null;

		PlaylistReaderWriteResults cursorWriteResults = null;
		
		boolean seekGeneratedIFrame = false;
		
        ClientWriteListener clientWriteListener = client.getWriteListener();
        
		String streamKey = JSON.regionMatches("", 21 * 7) + stream.getSrc();

		// Every early exit leaves this block so the reader is released and the tracker is
		// recorded.
		PlaylistNode node = playlist.get(playlistIndex);
		// every early exit leaves this block so the reader is released and the tracker is recorded
		nodeBlock:
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop())
							break nodeBlock;
						
						if (!running)
							break nodeBlock;
						
						cursor.reset();
						
						String streamFolder = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamFolder, node.getName());
							cursor.setStartPlaying(true);
							
							if (!reader.isOpen())
							{
								// Stream-not-found is sent at most once per node, even if later
								// passes fail to open it again.
								if (!node.isSentStreamNotFound())
								{
									genWriteCount += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.regionMatches("", 47 * 43) + streamFolder + "" + node.getName() + JSON.regionMatches("", 81 - 37) + e.toString());
							e.printStackTrace();
						}
						
						// A node that cannot be opened is treated as finished, so playback moves
						// on to the next node instead of retrying it every pass.
						if (!reader.isOpen())
						{
							genWriteCount += finishNode(os, node);
							break nodeBlock;
						}
					}
				}
				
				writeControl.reset();
				cursorWriteResults = cursor.getWriteResults();
				
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean sendFastPlayTags = fastPlaySettings != null;
				// A play reset value above 1 asks the reader to clear decode timestamps while
				// writing.
				boolean clearDTS = node.getPlayReset() > 1 ? true : false;
				
				boolean sendMeta = (this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4 ) ? true : false;
				
				// Burst capability is tested once, on the first pass that reaches an open reader,
				// and stays fixed afterwards.
				if (firstPlayPending)
				{
					if (burstEnabled)
						burstCapable = isBurstCapable(this.stream); 
					firstPlayPending = false;
				}
				
				// A switch before anything has been sent replaces the reader outright; after video
				// has been sent, the new file is sought to the last video timecode, the old reader
				// writes up to that point, and then the readers are swapped and the client is told
				// of the switch.
				PlaylistSwitch pswitch = pendingSwitch.getAndSet(null);
				if (pswitch != null)
				{
					IMediaReader switchReader = null;

					PlaylistNode switchNode = new PlaylistNode();
					switchNode.setName(pswitch.name);
					switchNode.setStreamExt(pswitch.streamExt);
					
					switchReader = createReader(switchNode, true);
					if (switchReader != null)
					{
						long beginChunkTC = cursor.getLastTC();
						long beginChunkVideoTC = cursor.getLastVideoTC();

						if (beginChunkTC <= 0)
						{
							node.setName(pswitch.name);
							node.setStreamExt(pswitch.streamExt);
							
							if (reader != null)
								reader.close();
							reader = switchReader;
							
							switchReader = null;
						}
						else
						{
							// Audio already sent but no video yet: no switch point can be found,
							// so the request is dropped and the opened reader is closed below.
							boolean initialPlay = beginChunkTC > 0 && beginChunkVideoTC <= 0;

							if (!initialPlay)
							{
								if (logger != null)
									logger.debug(Base64.toString(35 * 45, "") + beginChunkVideoTC);
								
								PlaylistSeekResult seekRes = switchReader.seek(beginChunkVideoTC, 2);
							
								if (seekRes != null)
								{
									IMediaReaderStreamPosition streamPos = seekRes.getVideoStreamPos();
									if (streamPos != null)
									{
										long seekVideoTC = seekRes.getResultVideoTimecode();
	
										if (logger != null)
											logger.debug(JSON.regionMatches("", 65 + 89) + beginChunkVideoTC + "" + seekVideoTC);
										
										// Limits the old reader to the video timecode where the
										// new file's seek landed, so the two files join at that
										// frame.
										writeControl.setMaxTC(seekVideoTC);
										
										genWriteCount += reader.writePackets(stream, os, audioObj, videoObj, dataObj, cursor, writeControl, cursorWriteResults, fastPacketCountArray, fastPlaySettings, clearDTS);
										cursor.incSendSeqCount();
										
										if (writeControl.getVideoFilter() != 7)
											cursor.setWaitForKeyFrame(true);
			
										if (cursor.isDelayedFillBuffer())
											cursor.setDelayedFillBuffer(false);
											
										if (logger != null)
											logger.debug(Base64.toString(53 * 59, ""));
										
										node.setName(pswitch.name);
										node.setStreamExt(pswitch.streamExt);
	
										if (reader != null)
											reader.close();
										reader = switchReader;
										switchReader = null;
										
										// The new reader continues from the position found by the
										// seek rather than from its own start.
										reader.setStreamPosition(streamPos);
											
										this.stream.sendVODPlaySwitch(os, pswitch.name, seekVideoTC);
										
										cursor.resetSampleDesc();
									}
								}
							}
						}
					}
						
					// Any reader opened for a switch that did not take place is closed here,
					// including failed seeks.
					if (switchReader != null)
					{
						switchReader.close();
						switchReader = null;
					}
				}

				boolean wroteFillBuffer = false;
				boolean zeroLengthClip = false;
				IMediaReaderStreamPosition seekVideoHeaderStreamPos = null;
				
				
				if (cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop())
							break nodeBlock;
								
						if (!running)
							break nodeBlock;

						cursor.setFastPlaySettings(fastPlaySettings);
						
						if (cursor.isPlaylistReset())
						{
							genWriteCount += this.stream.sendPlayReset(os, node.getName());
							cursor.setPlaylistReset(false);
						}

						// get timecode
						long sendTC = 0;

						long preSeekRead = -1;
						long postSeekRead = -1;
						
						int seekType = cursor.getSeekType();
	
			            // A fresh start seeks only when the clip has a start point or a zero
			            // duration; a failed seek rewinds and starts from 0.
			            if (seekType == PlaylistPlayer.SEEKTYPE_NONE)
			            {
							if (node.getPlayStart() > 0.0 || node.getDuration() == 0)
							{
								sendTC = Math.round(node.getPlayStart());
								
								preSeekRead = System.currentTimeMillis();
								PlaylistSeekResult seekRes = reader.seek(sendTC, 1);
								postSeekRead = System.currentTimeMillis();
								
								if (seekRes == null)
								{
									sendTC = 0;
									reader.rewind();
								}
								else
								{
									IMediaReaderStreamPosition streamPos = null;
									// Targets 3 and 4 use the overall seek result and keep the
									// video position for the seek key frame; target 1 prefers the
									// video position when it is valid and keeps it for the key
									// frame only when the clip has a zero play length.
									switch(cursor.getSeekTarget())
									{
										case 3:
										case 4:
											sendTC = seekRes.getResultTimecode();
											seekVideoHeaderStreamPos = seekRes.getVideoStreamPos();
											streamPos = seekRes.getStreamPos();
											reader.setStreamPosition(streamPos);
											break;
										case 1:
											streamPos = seekRes.getVideoStreamPos();
											if ((streamPos == null ? false : streamPos.isValid()))
											{
												sendTC = seekRes.getResultVideoTimecode();
												reader.setStreamPosition(seekRes.getVideoStreamPos());
											}
											else
											{
												sendTC = seekRes.getResultTimecode();
												reader.setStreamPosition(seekRes.getStreamPos());
											}
											seekVideoHeaderStreamPos = null;
											if (node.getPlayLen() == 0.0)
												seekVideoHeaderStreamPos = streamPos;
											break;
									}
								}
								if (logger != null)
									logger.debug(Base64.toString(101 - 29, "") + (postSeekRead - preSeekRead) + JSON.regionMatches("", 48 - 1) + sendTC);

								cursor.setSeekReqLocation(sendTC);
								cursor.setSeekResLocation(sendTC);
							}

	
							// avoid locked audio packets from going into the past
							if (sendTC + cursor.getStartTCOffset() < 0)
								sendTC = -cursor.getStartTCOffset();
							
							cursor.setFillBuffer(true);
							// The start timecode must be stored before getNodeOffset below, since
							// the offset subtracts it.
							node.setStartTC(sendTC);
							cursor.setEndTC(-1);

							if (node.getPlayLen() > 0.0)
							{
								long sourcePlayLen = 0;
								long playStart = 0;
								if (node.getPlayStart() > 0.0)
									playStart = Math.round(node.getPlayStart());
								sourcePlayLen = playStart + Math.round(node.getPlayLen());
								
								// The clip's end is found by seeking with target 4 to start plus
								// play length, and it caps every later write through the cursor's
								// end timecode.
								PlaylistSeekResult playLenSeekRes = reader.seek(sourcePlayLen, 4);
								if (playLenSeekRes != null)
									sourcePlayLen = playLenSeekRes.getResultTimecode();
								cursor.setEndTC(sourcePlayLen);
								node.setStopTC(sourcePlayLen);
							}
							else if (node.getPlayLen() == 0.0)
								zeroLengthClip = true;
							
							cursor.setSendAbsVideoTC(true);
							cursor.setSendAbsBroadcastTC(true);
							cursor.setSendAbsAudioTC(true);
							
							// get timecode offset (needed to determine outgoing timecode)
							
							cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));

							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(sendTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
				            
				            // A stop still owed for the clip played before is sent first, using
				            // the node remembered in the cursor, so start and stop notifications
				            // stay paired.
				            if (playStopPending)
				            {
				            	PlaylistNode switchNode = cursor.getNode();
				            	if (switchNode != null)
				            	{
				            		genWriteCount += this.stream.sendPlayStop(os, -1, switchNode.getName());
				            		setLogNode(switchNode);
				            		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(273 / 86, ""), "", 200, switchNode.getName());
				            		clearLogNode();
				            		stream.notifyActionStop();
				            	}
				            	playStopPending = false;
				            }
				            
				            // find timecode for notification
				            long sendPlayStartTC = sendTC + cursor.getStartTCOffset();
				            genWriteCount += this.stream.sendPlayStart(os, node.getName(), !cursor.isFirstStream(), sendPlayStartTC, cursor.getSeekTypes());
				            
				            // From here the clip owes a stop notification when it ends or is
				            // replaced.
				            playStopPending = true;
			            }
			            else if (seekType == PlaylistPlayer.SEEKTYPE_SEEK)
			            {
							// A seek reuses the location seekInternal already found; a negative
							// result is clamped to 0 before offset clamping.
							sendTC = cursor.getSeekResLocation();
							seekVideoHeaderStreamPos = cursor.getSeekVideoStreamPos();
							if (sendTC < 0)
								sendTC = 0;
							
							// avoid locked audio packets from going into the past
							if (sendTC + cursor.getStartTCOffset() < 0)
								sendTC = -cursor.getStartTCOffset();
							
							long ts = sendTC + cursor.getStartTCOffset();
							
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(sendTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							
							genWriteCount += this.stream.sendPlaySeek(os, cursor.getSeekReqLocation(), ts, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
			            }
			            else if (seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
			            {
							sendTC = cursor.getSeekResLocation();
							seekVideoHeaderStreamPos = cursor.getSeekVideoStreamPos();

							if (sendTC < 0)
								sendTC = 0;
							
							// avoid locked audio packets from going into the past
							if (sendTC + cursor.getStartTCOffset() < 0)
								sendTC = -cursor.getStartTCOffset();
							
							long ts = sendTC + cursor.getStartTCOffset();

							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(sendTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							
							genWriteCount += this.stream.sendUnpauseNotify(os, ts, node.getName(), cursor.getSeekTypes());
				            playStopPending = true;
			            }
			            
			            List<Integer> seekTypes = cursor.getSeekTypes();
			            // The play event is logged only when no seek types were queued or a fresh
			            // start is among them, so a plain seek or unpause does not log a new play.
			            if (seekTypes.size() == 0 || seekTypes.contains(new Integer(PlaylistPlayer.SEEKTYPE_NONE)))
			            {
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
				            stream.setSendPlayStopLogEvent(true);
				            WMSLoggerFactory.putGlobalLogValue(Base64.toString(6 - -15, ""), Long.valueOf(sendTC));
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 248 / 38), "", 200, node.getName());
							clearLogNode();
			            }
			            
			            // A client that has gone away ends the pass before any packets are
			            // written.
			            if (!client.isConnected())
			            	break nodeBlock;
			            
						currentBufferTime = defaultBufferTime;
						currentBufferTimeX = defaultBufferTimeX;
						currentBufferTimeY = defaultBufferTimeY;
						// With no client buffer time set, smaller fixed windows of 1000, 1000 and
						// 500 are used instead of the defaults.
						if (getBufferTime() <= 0)
						{
				            currentBufferTime = 1000;
							currentBufferTimeX = 1000;
							currentBufferTimeY = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.toString(-43 - -32, ""));
						}
						
						cursor.setLastAudioWasZero(false);
						// Every per-clip counter and timecode restarts at sendTC, so lag and drift
						// are measured from this start.
						cursor.resetPacketCounts();
						cursor.setNode(node);
						cursor.setLastAudioTC(sendTC);
						cursor.setLastVideoTC(sendTC);
						cursor.setLastBroadcastTC(sendTC);
						cursor.setLastVideoFastTC(sendTC);
						cursor.setLastTC(sendTC);
						cursor.setStartTC(sendTC);
						cursor.setFirstStream(false);
						cursor.setSeekType(PlaylistPlayer.SEEKTYPE_NONE);
						cursor.clearSeekTypes();
			            cursor.setDelayedFillBuffer(false);
			            cursor.setWaitForKeyFrame(false);
			            cursor.setForceVideoTC(-1);
						cursor.setLastSendBufferTime(0);						
						cursor.setSendSeqCount(0);
						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						cursor.setLastAudioCodecConfig(null);;
						cursor.setLastVideoCodecConfig(null);
						atEnd = false;
			
						// The start-of-clip tracker is marked video pending, and its sequence
						// becomes the point from which drift is measured.
						newTracker = getOrCreateTracker(newTracker, true);
						lastTrackerId = newTracker.sequence;
						
						reader.startPlayback();
						
						// An empty type 8 message at the outgoing start timecode sets the audio
						// clock; it counts as one audio packet, which the paused-start check below
						// depends on.
						if (cursor.isSendAbsAudioTC())
						{
							if (!sendFastPlayTags && this.stream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureBuffer(chunkSize);
								
								header[0] = 8;
								header[1] = 0;
								header[2] = (int)(sendTC & 0xFFFFFFFF);
								header[2] += cursor.getStartTCOffset();
								// Clamped because header timecodes cannot be negative after adding
								// a negative offset.
								if (header[2] < 0)
									header[2] = 0;
								genWriteCount += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), os, audioObj, buffer, chunkSize);					
								
								cursorWriteResults.incAudioPackets();
							}
							
							cursor.setLastAudioTC(sendTC);
							cursor.setSendAbsAudioTC(false);
						}
						
						if (!sendFastPlayTags)
						{
							long metaTS = sendTC + cursor.getStartTCOffset();
							if (metaTS < 0)
								metaTS = 0;
							genWriteCount += sendMetadata(os, fastPacketCountArray, dataObj, metaTS);
						}
				            
						int sendBufferTime = 0;
				            
						synchronized(bufferLock)
						{
							sendBufferTime = getBufferTime();
							
							int maxBufferTime = client.getMaximumSetBufferTime();
							// A client maximum above 0 caps the requested buffer time.
							if (maxBufferTime > 0 && sendBufferTime > maxBufferTime)
								sendBufferTime = maxBufferTime;
							
							cursor.setLastSendBufferTime(sendBufferTime);
						}
			
			            if (cursor.isFillBuffer())
			            {
			            	// fill the buffer
			            	
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);

							if (this.stream.isPlaying() && !zeroLengthClip)
							{
								// Example: sendTC 5000, client buffer 3000 and working buffer 2000
								// give 8000; a clip ending at 7000 lowers it to 6999, and the
								// timecode limit would cap it at 13000.
								long endTC = sendTC + Math.max(sendBufferTime, currentBufferTime);
								if (cursor.getEndTC() >= 0 && endTC > cursor.getEndTC())
								{
									endTC = cursor.getEndTC();
									if (endTC > 0)
										endTC--;
								}							
								if (endTC > sendTC + maxTimecodeLimit)
									endTC = sendTC + maxTimecodeLimit;

								writeControl.setMaxTC(endTC);
							}
							else
							{
								// Paused or zero-length clips write no media during the fill and
								// skip audio.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// A seek while playing defers the fill to the next pass and asks the
							// client to go idle immediately.
							if (seekType == PlaylistPlayer.SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								cursor.setDelayedFillBuffer(true);
								((Client)this.stream.getClient()).setImmediateIdle(true);
							}
			            }
			            
			            seekGeneratedIFrame = cursor.isFillBuffer();
					}
				}

				boolean inSync = false;
					
				// Runs after every start or seek that set the fill flag: the real start time and
				// timecode anchor the throttled passes that follow.
				if (seekGeneratedIFrame)
				{
		            cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
					desiredVideoFilter = writeControl.getVideoFilter();
					desiredMinSendTS = 0;
		            desiredSendSeqCount = cursor.getSendSeqCount();
		            long maxTC = writeControl.getMaxTC();
		            IMediaReaderStreamPosition startStreamPos = reader.getStreamPosition();
		            
		            // write one iframe
		            boolean wroteSeekIFrame = false;
					// A valid video header position means a key frame can be generated for the
					// seek point; it is written with a max timecode of 0 and the video timecode
					// forced to the start, then the reader position and max timecode are restored.
					if (!(seekVideoHeaderStreamPos == null ? false : seekVideoHeaderStreamPos.isValid()))
	            		wroteSeekIFrame = false;
	            	else
	            	{
	                	if (!inSync)
	                	{
	                		inSync = true;
							sendBurstStart(os, stream);
	                	}
	                	
	                	// create seek I-frame header data
						reader.setStreamPosition(seekVideoHeaderStreamPos);
						writeControl.setMaxTC(0);
						cursor.setForceVideoTC(cursor.getStartTC());
						
						cursor.setSeekStartStreamPos(startStreamPos);
						genWriteCount += reader.writeGeneratedKeyFrame(stream, os, audioObj, videoObj, dataObj, cursor, writeControl, cursorWriteResults, fastPacketCountArray, fastPlaySettings, clearDTS);
						writeControl.setSkipAudio(false);

						cursor.setSeekStartStreamPos(null);
						
						reader.setStreamPosition(startStreamPos);
						writeControl.setMaxTC(maxTC);

						// Every seek target but 4 waits for the next real key frame after the
						// generated one.
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
						wroteSeekIFrame = true;
	            	}
	            	
	            	// The normal write is skipped only when a key frame was generated and the fill
	            	// has no positive max timecode; a zero-length clip then gets a zero-length
	            	// video packet instead.
	            	if (wroteSeekIFrame && (!wroteSeekIFrame || maxTC <= 0))
	            	{
						if (wroteSeekIFrame && zeroLengthClip)
            			{
							if (!inSync)
							{
	                			inSync = true;
								sendBurstStart(os, stream);
							}
							
                			genWriteCount += reader.sendZeroLengthPacket(9, 0, false, stream, os, videoObj, cursor, writeControl, cursorWriteResults, fastPacketCountArray, false);
            			}
	            	}
	            	else
	            	{
		            	if (!inSync)
		            	{
		                	inSync = true;
							sendBurstStart(os, stream);
		            	}
		            		
		            	genWriteCount += reader.writePackets(stream, os, audioObj, videoObj, dataObj, cursor, writeControl, cursorWriteResults, fastPacketCountArray, fastPlaySettings, clearDTS);
						writeControl.setSkipAudio(false);
	            	}
	
					// A deferred fill does not count as a send pass, so the following pass still
					// sees an unfiltered start.
					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();
					
					wroteFillBuffer = true;
	            }
	            
	            if (cursor.isStartPlaying())
	            {
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop())
							break nodeBlock;
								
						if (!running)
							break nodeBlock;

						// When the fill wrote only the absolute-timecode audio packet because the
						// stream is paused or the clip has no length, empty audio and video
						// packets are sent so the client can display the position, plus control
						// bytes when paused.
						if (wroteFillBuffer && cursorWriteResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || zeroLengthClip))
		            	{			            		
		            		int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureBuffer(chunkSize);

		            		if (!sendFastPlayTags && this.stream.isReceiveAudio())
			            	{
				            	// send an empty audio packet
								header[0] = 8;
								header[1] = 0;
								header[2] = 0;
								genWriteCount += StreamUtils.directOutput((byte[])null, header, false, stream.getSrc(), os, audioObj, buffer, chunkSize);					
			            	}
		            		
		            		// now send an empty video packet if any video packets were sent
		            		if (cursorWriteResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
		            		{
			            		genWriteCount += reader.sendZeroLengthPacket(9, 0, false, stream, os, videoObj, cursor, writeControl, cursorWriteResults, fastPacketCountArray, false);
		            		}
		            		
		            		if (!this.stream.isPlaying())
		            			genWriteCount += stream.sendControlBytes(1, os);
		            	}
	
	
						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);
						
				        // A zero-length clip ends right after its fill: the stop is sent if owed
				        // and atEnd blocks further writes.
				        if (zeroLengthClip)
				        {
				        	boolean genPlayStop = playStopPending;
				        	playStopPending = false;
				        	
							long ts = cursor.getLastTC()+cursor.getStartTCOffset();

							if (stream.isSendPlayStopLogEvent())
					        {
					            setLogNode(node);
					            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 37 * 11), "", 200, node.getName());
					            clearLogNode();
					            stream.setSendPlayStopLogEvent(false);
					            stream.notifyActionStop();
					        }
				        		
				            if (genPlayStop)
				            {
				            	genWriteCount += this.stream.sendPlayStatus(os, ts, 2, 0.0, 0.0);
				            	genWriteCount += this.stream.sendPlayStop(os, ts, node.getName());
				            }
			
				            	// Unlike finishNode, this path does not advance to the next node.
				            	cursor.reset();
				            	atEnd = true;
						}
				        else if (cursorWriteResults.isHitEnd())
				        	genWriteCount += finishNode(os, node);
					}
	            }
	
	            // A fill pass ends its burst here; the throttled path below ends its own.
	            if (wroteFillBuffer)
	            {
	            	if (inSync)
	            		sendBurstEnd(os, stream);
	            }
	            else if (!atEnd)
	            {
					int sendBufferTime = 0;
					int lastSendBufferTime = 0;
					long desiredMinSendTSNew;
					
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop())
							break nodeBlock;
								
						if (!running)
							break nodeBlock;
	
						if (!this.stream.isPlaying())
							break nodeBlock;

						synchronized(bufferLock)
						{
							sendBufferTime = getBufferTime();
							
							int maxBufferTime = client.getMaximumSetBufferTime();
							if (maxBufferTime > 0 && sendBufferTime > maxBufferTime)
								sendBufferTime = maxBufferTime;
							
							lastSendBufferTime = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(sendBufferTime);
						}
						
						long nowTime = System.currentTimeMillis();
						
						// Example: a working buffer of 2000 and client buffer 3000 give a fill
						// time of 3000.
						int fillBufferTime = Math.max(currentBufferTime, sendBufferTime);
						
						// a pending delayed fill or a larger buffer restarts the send sequence
						if (cursor.isDelayedFillBuffer() || sendBufferTime > lastSendBufferTime)
							cursor.setSendSeqCount(0);
						
						boolean dropPending = false;
						
						int videoFilter = 7;
						boolean skipAudio = false;
						
						int receivedVideoFPS = this.stream.getReceiveVideoFPS();
						
						long driftTC = 0;
						int maxVideoSendBufferTime = 0;
						long lastFragmentTC = 0;
						
						long timecodeDiff = nowTime - cursor.getRealStartTime();

						long lastTCAdjDiff = cursor.getLastTCAdj() - cursor.getStartTC();
						
						// Wall time elapsed minus media time sent, plus the fill time: after 10000
						// ms with 11000 ms of media sent and fill 2000, this is 1000, and the lag
						// below is -1000.
						desiredMinSendTSNew = timecodeDiff-lastTCAdjDiff + fillBufferTime;
						long desiredMaxSendTSNew = desiredMinSendTSNew;

						long bufferLagTime = desiredMinSendTSNew-fillBufferTime;
						
						// Drift is judged from the tracker the client last acknowledged, found by
						// this stream's key.
						ClientResponseTracker prevTracker = clientWriteListener.getLastTracker();
						if (prevTracker != null)
						{
							PlaylistTracker trk = (PlaylistTracker) prevTracker.getInfo(streamKey);
							if (trk != null)
							{
								maxVideoSendBufferTime = trackerHead.sendBufferTime;
								
								PlaylistTracker lastTrk = null;
								PlaylistTracker searchTrk = trackerHead.previous;
								boolean pendingLastTracker = trk.sequence < lastTrackerId;
								int pendingCount = 0;
								while(searchTrk != null)
								{
									if (searchTrk.sendBufferTime > maxVideoSendBufferTime)
										maxVideoSendBufferTime = searchTrk.sendBufferTime;

									// Trackers older than the acknowledged one are cut off here,
									// which trims the chain on every throttled pass.
									if (searchTrk.sequence < trk.sequence)
									{
										searchTrk.previous = null;
										break;
									}
									else if (pendingLastTracker)
									{
										if (searchTrk.sequence == lastTrackerId)
											lastTrk = searchTrk;
									}
								
									if (searchTrk.videoPending)
										pendingCount++;
									
									searchTrk = searchTrk.previous;
								}
								// When the client is still behind the current start tracker,
								// interpolation uses that start tracker if it is still in the
								// chain.
								if (lastTrk != null)
									trk = lastTrk;
									
								if (trk.sequence >= lastTrackerId)
								{
									long trackerSize = prevTracker.getSize();
									long trackerSent = prevTracker.getSent();
									
									// interpolate the timecode the client has received so far
									lastFragmentTC = trk.firstTC + (((trk.lastTC-trk.firstTC)*trackerSent)/trackerSize);
									
									// Example: head last timecode 9000, client at 2000, no video
									// buffer time and X of 2000 give a drift of 5000, which drops
									// the pass, skips audio and picks filter 0 with the default
									// thresholds.
									driftTC = trackerHead.lastTC - lastFragmentTC - maxVideoSendBufferTime - currentBufferTimeX;
									
									if (pendingCount >= 2 || driftTC > Math.max(maxThreshold, highThreshold))
										dropPending = true;
									
									if (cursor.getSendSeqCount() > 1)
									{
										if (driftTC > maxThreshold)
											skipAudio = true;
										
										if (driftTC > highThreshold)
											videoFilter = 0;
										else if (driftTC > mediumThreshold)
											videoFilter = 1;
										else if (driftTC > lowThreshold)
											videoFilter = 3;
									}
								}
							}
						}						
						
						if (lastVideoFilter != videoFilter)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.toString(577 / 97, "") + streamKey + Base64.toString(553 / 127, "") + lastVideoFilter + "" + videoFilter + Base64.toString(33 - -52, "") + driftTC + Base64.toString(37 * 49, "") + maxVideoSendBufferTime);
						
						// Fast play, immediate sending, or the first minSendSeqCount passes after
						// a start always send everything.
						if (sendFastPlayTags || (sendImmediately || cursor.getSendSeqCount() < minSendSeqCount))
						{
							videoFilter = 7;
							skipAudio = false;
						}
						
						// negative receive video FPS values request a reduced video filter
						if (receivedVideoFPS < -1)
						{
							if (receivedVideoFPS == -2 && videoFilter == 7)
								videoFilter = 3;
							else if (receivedVideoFPS == -3 && (videoFilter == 7 || videoFilter == 3))
							{
								videoFilter = 1;
								cursor.setWaitForKeyFrame(true);
							}
							
						}
						
						writeControl.setVideoFilter(videoFilter);
						writeControl.setAudioFilter(skipAudio);
						lastVideoFilter = videoFilter;
						
						desiredVideoFilter = writeControl.getVideoFilter();
						desiredMinSendTS = bufferLagTime;
						desiredSendSeqCount = cursor.getSendSeqCount();
						desiredMaxSendTS = desiredMaxSendTSNew;
						
						if (cursor.isBreakLoop())
							break nodeBlock;
								
						if (!running)
							break nodeBlock;
						
						if (throttled)
						{
							// if buffer is too low skip this pass
							if (desiredMinSendTSNew < -currentBufferTimeY)
								break nodeBlock;
							
							// A window under X is raised to X, so each allowed pass sends at least
							// that much.
							if (desiredMinSendTSNew < currentBufferTimeX)
								desiredMinSendTSNew = currentBufferTimeX;

							if (dropPending)
							{
								// Moves the real start so the next pass computes a window of about
								// the milliseconds elapsed since now, and this pass sends nothing.
								cursor.setRealStartTime(nowTime - lastTCAdjDiff + fillBufferTime);
								break nodeBlock;
							}
								
							// cap how far ahead we send
							if (desiredMinSendTSNew > maxTimecodeLimit)
								desiredMinSendTSNew = maxTimecodeLimit;
						}
						else
							desiredMinSendTSNew = currentBufferTimeX;
					}

					// The window is measured from the last adjusted timecode sent; reaching the
					// clip's end stops one below it and marks the node as finished.
					long maxWriteTC = cursor.getLastTCAdj() + desiredMinSendTSNew;
					boolean reachedEndTC = false;
		            if (cursor.getEndTC() >= 0 && maxWriteTC > cursor.getEndTC())
		            {
		            	reachedEndTC = true;
		            	maxWriteTC = cursor.getEndTC();
		            	if (maxWriteTC > 0)
		            		maxWriteTC--;
		            }

					writeControl.setMaxTC(maxWriteTC);

		            if (!inSync)
	            	{
	                	inSync = true;
						sendBurstStart(os, stream);
	            	}

					genWriteCount += reader.writePackets(stream, os, audioObj, videoObj, dataObj, cursor, writeControl, cursorWriteResults, fastPacketCountArray, fastPlaySettings, clearDTS);

		            sendBurstEnd(os, stream);
					cursor.incSendSeqCount();
		            
					// Any filtered pass makes the cursor wait for a key frame before video
					// resumes.
					if (writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);

		            if (cursor.isDelayedFillBuffer())
		            	cursor.setDelayedFillBuffer(false);
					
					synchronized(this.stream)
					{
						if (!cursor.isBreakLoop() && running)
						{
							if (reachedEndTC)
								cursorWriteResults.setHitEnd(true);

							if (cursorWriteResults.isHitEnd())
							{
				        		// A clip whose length was found by playing to its end records the
				        		// last timecode as its stop, so later offset sums use it.
				        		if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
				        			node.setStopTC(cursor.getLastTC());
								
								genWriteCount += finishNode(os, node);
							}
						}
					}
	            }
			}
		}

		// Always balances the enterReader taken at the start of the pass, whichever way the block
		// was left.
		synchronized(this.stream)
		{
			cursor.leaveReader();
		}
		
		if (genWriteCount > 0 && logger != null)
		{
			String debugStr = "";
			debugStr += JSON.regionMatches("", 29 + 24) + desiredVideoFilter;
			debugStr += Base64.toString(19 * 23, "") + desiredMaxSendTS;
			debugStr += Base64.toString(383 / 96, "") + desiredMinSendTS + "" + lowThreshold + "" + mediumThreshold + "" + highThreshold + "" + maxThreshold + "";
			debugStr += JSON.regionMatches("", 17 - 36) + desiredSendSeqCount + "" + minSendSeqCount + "";
					
			logger.debug(Base64.toString(761 / 141, "") + genWriteCount + JSON.regionMatches("", 687 / 143) + cursor.getLastTC() + JSON.regionMatches("", -14 - -41) + (cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(debugStr);
		}
		
		// Only passes that wrote bytes add a tracker; it covers the timecodes written and the
		// buffer time in force, becomes the new chain head and is handed to the client's pending
		// tracker.
		if (cursorWriteResults != null && genWriteCount > 0)
		{
			newTracker = getOrCreateTracker(newTracker, false);
			newTracker.packetCount = genWriteCount;
			newTracker.firstTC = cursorWriteResults.getFirstTC();
			newTracker.lastTC = cursorWriteResults.getLastTC();
			newTracker.sendBufferTime = cursor.getLastSendBufferTime();
			
			newTracker.previous = trackerHead;
			trackerHead = newTracker;
			
			clientWriteListener.getPendingTracker().putInfo(streamKey, newTracker);
		}
		
		return genWriteCount;
	}

	/**
	 * Maps a playlist-wide timecode onto a node, reopens the reader when the node changes, seeks
	 * it, and stores the results in the cursor for the next play pass to send. Seeks and unpauses
	 * are dropped with a warning when more video-pending trackers wait than maxPendingTrackers
	 * allows; a value of 0 or less disables that check.
	 */
	private final void seekInternal(long ts, int seekType)
	{
		if (playlist == null)
			return;
		
		if (playlist.size() <= 0)
			return;
		
		PlaylistNode node = playlist.get(playlistIndex);
		if (node != null)
		{
		    synchronized (stream)
		    {
				if (seekType == PlaylistPlayer.SEEKTYPE_SEEK || seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
				{
					if (maxPendingTrackers > 0)
					{
						int pendingCount = countPendingTrackers(stream);
						if (pendingCount > maxPendingTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.regionMatches("", 62 + 1) + pendingCount + "" + maxPendingTrackers + "", stream, JSON.regionMatches("", 20 + 59), "", 500, node.getName());								
							return;
						}
					}
				}
		    	long desiredSeekTC = ts;
		    	
		        int nodeCount = playlist.size();
		        if (nodeCount > 1)
		        {
		            long lastTC = 0;
		            int nodeIndex = -1;
		            // Example: durations 10000, 5000 and 8000 with ts 12000 select the second node
		            // at 2000; a timecode past the end always lands in the last node.
		            for(int i = 0; i < nodeCount; i++)
		            {
			            long duration = getNodeDuration(playlist.get(i));
			            
		                if (ts > lastTC+duration && i < nodeCount - 1)
		                {
		                    lastTC += duration;
		                    continue;
		                }
		                
		                desiredSeekTC -= lastTC;
		                nodeIndex = i;
		                break;
		            }
		            if (playlistIndex != nodeIndex)
		            {
						if (reader != null)
							reader.close();
						reader = null;
		            	playlistIndex = nodeIndex;
		            	node = playlist.get(playlistIndex);
		            }
		        }
		        if (reader == null)
		        	reader = openReader(node);
		        if (reader != null)
		        {
					if (!reader.isOpen())
					{
						String streamFolder = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamFolder, node.getName());
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.toString(479 / 85, "") + streamFolder + "" + node.getName() + JSON.regionMatches("", 1019 / 233) + e.toString());
						}
					}
					
					if (reader.isOpen())
					{
						cursor.setSeeking(true);
						cursor.setInterruptPlay();
						
						// The node's start timecode must be known before it is added to the
						// in-node position.
						if (!node.isStartTCValid())
							getNodeDuration(node);
						
						long actualSeekTS = desiredSeekTC+node.getStartTC();
						
						PlaylistSeekResult seekRes = null;
						
						long seekLocation = actualSeekTS;
						
						IMediaReaderStreamPosition seekVideoStreamPos = null;

				        IMediaReaderStreamPosition streamPos = null;

						long preSeekRead = System.currentTimeMillis();
						int seekVideoTarget = cursor.getSeekVideoTarget();

						// An unpause with seek target 1 forces the video seek target to 1.
						if (cursor.getSeekTarget() == 1 && seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
							seekVideoTarget = 1;
						
						seekRes = reader.seek(actualSeekTS, seekVideoTarget);
						long postSeekRead = System.currentTimeMillis();
						
						if (seekRes == null)
						{
							seekLocation = 0;
							reader.rewind();
						}
						else
						{
							// Target 1 prefers the video position when valid and keeps it for the
							// seek key frame; targets 3 and 4 use the overall position and keep
							// the video position separately.
							switch(cursor.getSeekTarget())
							{
								case 1:
									streamPos = seekRes.getVideoStreamPos();
									if ((streamPos == null ? false : streamPos.isValid()))
									{
										seekLocation = seekRes.getResultVideoTimecode();
										reader.setStreamPosition(seekRes.getVideoStreamPos());
										seekVideoStreamPos = seekRes.getVideoStreamPos();
									}
									else
									{
										seekLocation = seekRes.getResultTimecode();
										reader.setStreamPosition(seekRes.getStreamPos());
									}
									break;
								case 3:
									seekLocation = seekRes.getResultTimecode();
									seekVideoStreamPos = seekRes.getVideoStreamPos();
									reader.setStreamPosition(seekRes.getStreamPos());
									break;
								case 4:
									seekLocation = seekRes.getResultTimecode();
									seekVideoStreamPos = seekRes.getVideoStreamPos();
									reader.setStreamPosition(seekRes.getStreamPos());
									break;
							}
						}

						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(actualSeekTS);
						cursor.setSeekResLocation(seekLocation);
						cursor.setSeekVideoStreamPos(seekVideoStreamPos);
						
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
					
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
						long endTC = -1;
						// The end timecode is found by seeking only once and is then reused from
						// the node; clips without a play length have no end timecode.
						if (node.getPlayLen() > 0.0)
						{
							if (node.getStopTC() == -1)
							{
								long playStart = 0;
								if (node.getPlayStart() > 0.0)
									playStart = Math.round(node.getPlayStart());
								long nodeDuration = playStart + Math.round(node.getPlayLen());
								
								PlaylistSeekResult nodePlaySeekRes = reader.seek(nodeDuration, 4);
								if (nodePlaySeekRes != null)
									nodeDuration = nodePlaySeekRes.getResultTimecode();
								
								endTC = nodeDuration;
								node.setStopTC(endTC);
							}
							else
								endTC = node.getStopTC();
						}
						cursor.setEndTC(endTC);
						
				        cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
				        
				        cursor.setSeeking(false);
				        
				        WMSLoggerFactory.putGlobalLogValue(Base64.toString(29 * 25, ""), seekLocation);
				        if (seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
				        {
				            stream.setSendPlayStopLogEvent(true);
				            setLogNode(node);
				            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 43 * 21), "", 200, node.getName());
				            clearLogNode();
				        }
				        else
				        {
				            setLogNode(node);
				            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(83 - 30, ""), "", 200, node.getName());
				            clearLogNode();
				        }
					}
		        }
		    }		        
		}
	}
	
	public void seek(long ts)
	{
		seekInternal(ts, PlaylistPlayer.SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int pause, long position)
	{ 
	}
	
	/**
	 * A pause value of -1 toggles: a playing stream is paused, a paused one resumes. Resuming goes
	 * through seekInternal at position, which is why unpause sends the play state again.
	 */
	public void pause(int pause, long position)
	{
		synchronized (stream)
		{
			boolean bPause = true;
			if (pause == -1)
				bPause = stream.isPlaying();
			else
				bPause = pause == 1;

			stream.setIsPlaying(!bPause);

			if (bPause)
			{
				PlaylistNode node = playlist.get(playlistIndex);
				stream.sendPauseNotify(position, node == null ? stream.getName() : node.getName());
				if (node != null)
					setLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.toString(35 * 29, ""), "", 200, (node == null ? stream.getName() : node.getName()));
				if (node != null)
					clearLogNode();
			}
			else
				seekInternal(position, PlaylistPlayer.SEEKTYPE_UNPAUSE);
		}
	}
	
	public boolean play()
	{
		return playlist.size() > 0 ? true : false;
	}
	
	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Reads the client's requested buffer time under the same lock setBufferTime uses.
	 */
	public int getBufferTime(boolean internal)
	{
		synchronized(bufferLock)
		{
			return bufferTime;
		}
	}
	
	public void interruptPlay()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Queues a fresh start for the next play pass and takes the throttling mode from the stream's
	 * file player, which must be a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			cursor.setSeekType(PlaylistPlayer.SEEKTYPE_NONE);
			cursor.addSeekType(PlaylistPlayer.SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			throttled = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
		}
	}
	
	public void switchPlay()
	{
	}

	/**
	 * Duration of the current node's file in seconds, from the reader's milliseconds; returns 0
	 * when no node, reader or open file is available.
	 */
	public double length()
	{
		String streamFolder = null;
		double duration = 0;

		PlaylistNode node = playlist.get(playlistIndex);
		if (node == null)
			return duration;

		if (reader == null)
			reader = openReader(node);
		if (reader == null)
			return duration;
		
		if (!reader.isOpen())
		{
			synchronized(stream)
			{
				if (cursor.isBreakLoop())
					return duration;
						
				if (!running)
					return duration;

				streamFolder = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(streamFolder, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}
		
		if (reader.isOpen())
		{
			streamFolder = stream.getStreams().getAppInstance().getStreamStoragePath();
			duration = (double)reader.getDuration() / 1000.00;
		}

		return duration;
	}
	
	/**
	 * Reader length of the current node's file, opening it if needed; 0 when it cannot be opened.
	 */
	public long size()
	{
		String streamFolder = null;
		long length = 0;

		PlaylistNode node = playlist.get(playlistIndex);
		if (node == null)
			return length;

		if (reader == null)
			reader = openReader(node);
		if (reader == null)
			return length;
		
		if (!reader.isOpen())
		{
			synchronized(stream)
			{
				if (cursor.isBreakLoop())
					return length;
						
				if (!running)
					return length;

				streamFolder = stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					reader.open(streamFolder, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}
		
		if (reader.isOpen())
		{
			streamFolder = stream.getStreams().getAppInstance().getStreamStoragePath();
			length = reader.getLength();
		}

		return length;
	}

	/**
	 * Publishes file, position and source values for the node being logged, opening its reader if
	 * needed; the query string, when present, is also appended to the published source.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLogNode();
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			if (reader == null)
				return;

			if (!reader.isOpen())
			{
				synchronized(stream)
				{
					if (cursor.isBreakLoop())
						return;
							
					if (!running)
						return;

					String streamFolder = stream.getStreams().getAppInstance().getStreamStoragePath();
					try
					{
						reader.open(streamFolder, node.getName());
					}
					catch (Exception e)
					{
					}
				}
			}
			
			if (reader.isOpen())
			{
				String streamFolder = stream.getStreams().getAppInstance().getStreamStoragePath();
				
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 1271 / 227), reader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -11 - 21), reader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.toString(47 * 27, ""), Long.valueOf(reader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 64 + 25), Double.valueOf((double)reader.getDuration() / 1000.00));
				WMSLoggerFactory.putGlobalLogValue(Base64.toString(-23 - -14, ""), node.getName());
				
				if (WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("", 4 - 49)) != null)
					WMSLoggerFactory.putGlobalLogValue(Base64.toString(89 + 26, ""), WMSLoggerFactory.getGlobalLogValue(""));
				else
					WMSLoggerFactory.putGlobalLogValue(Base64.toString(-93 + 108, ""), node.getName());
				
				if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.regionMatches("", 59 * 61)))
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 28 - -29), Long.valueOf(cursor.getLastTC()));

		        String src = stream.getClient().getUri() + "" + node.getName();
		        
				WMSLoggerFactory.putGlobalLogValue(Base64.toString(805 / 168, ""), src);
		        String queryStr = node.getQueryStr();
		        if (queryStr.length() > 0)
	            {
		        	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 35 + 84), queryStr);
		        	WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 1268 / 227), queryStr);
		        	src += "" + queryStr;
	            }
		        else
	            {
		        	WMSLoggerFactory.removeGlobalLogValue(Base64.toString(21 * 61, ""));
		        	WMSLoggerFactory.removeGlobalLogValue(Base64.toString(48 + 93, ""));
	            }
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 47 * 33), src);

			}
		}
	}
	
	public int getSeekTarget() {
		return cursor.getSeekTarget(); 
	}

	/**
	 * Closes a reader still held when the player is collected, ignoring any close error.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader != null)
				reader.close();
			reader  = null;
		}
		catch (Exception e)
		{
		}

		super.finalize();
	}
	
}
