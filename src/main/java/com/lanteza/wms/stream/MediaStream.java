/*
 * Base behaviour for one media stream, used by both the publish side and the play side. It keeps
 * per-stream state such as name, timecodes, partial-packet sizes and flags, most of it guarded by
 * `lock`. It builds status messages for the stream's client and either queues them on the client's
 * response list (when `out` is null) or writes them straight to `out` using the client's chunk
 * size. It also turns outgoing data messages into RequestFunctions and dispatches them to
 * callbacks registered by event name. Queued direct messages are drained only between data
 * packets, and subclasses supply `trim` and `publish` and override the empty hooks.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MediaStream is a class that handles a single stream
 * 
 */
public abstract class MediaStream implements IMediaStream
{
	/** 
	   MediaStream.BASE_STREAM_EXT Constant -- Base extension for a stream name.
	*/ 
	public static final String BASE_STREAM_EXT = "";
	/** 
	   MediaStream.MP3_STREAM_EXT Constant -- MP3 file extension.
	*/ 
	public static final String MP3_STREAM_EXT = "";
	/** 
	   MediaStream.ID3_STREAM_EXT Constant -- ID3 file extension.
	*/ 
	public static final String ID3_STREAM_EXT = "";
	/** 
	   MediaStream.MP4_STREAM_EXT Constant -- MP4 file extension.
	*/ 
	public static final String MP4_STREAM_EXT = "";
	/** 
	   MediaStream.SMIL_STREAM_EXT Constant -- SMIL file extension.
	*/ 
	public static final String SMIL_STREAM_EXT = "";
	
	/**
	 * Ids for sendControlBytes; any other id selects no control bytes, so nothing is sent and 0 is
	 * returned.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	public static final String STREAM_DEFAULTNAME = "";
	
	/**
	 * Set by init and stamped with setSrc on the status messages built here; it is also part of
	 * getUniqueStreamIdStr.
	 */
	protected int src = 0;									// stream device

	protected String	name = "";							// stream name
	protected int		audioSize = 0;								// audio packet size
	protected int		videoSize = 0;								// video packet size
	protected int		dataSize = 0;								// data packet size

	protected long		audioTC = 0;				// audio time code
	protected long		videoTC = 0;								// video time code
	protected long		dataTC = 0;									// data time code
	
	/**
	 * Starts at 18 and is overwritten by processSendDirectMessages for each queued message, with
	 * 15 when that message was AMF3-encoded and 18 otherwise.
	 */
	protected int dataType = 18;			// RTMP type for data packets

	protected MediaStreamMap 		parent = null;						// stream manager
	protected IClient client = null;									// associated client
	protected INetConnection netConnection = null;								// associated net connection
	
	protected boolean isRecord = false;	// recording flag
	protected boolean isAppend = false;									// append flag
	protected boolean isPlay = false;										// play flag
	protected boolean isClustered = false;									// clustered flag
	
	protected double playStart = 0.0;											// playback start time
	protected double playLen = -1.0;											// playback duration
	/**
	 * Initial extension comes from a helper call; setName and setExt replace it.
	 */
	protected String ext = Base64.toString(426/92, "");												// file extension for playback
	protected int    playTransition = 0;									// transition for switches

	protected boolean isPlaying = true;								// playing or paused stream 

	protected boolean isOpen = false;										// stream is open flag
	
	protected int bufferTime = 0;												// transmit buffer amount

	/**
	 * Play-side delegate: setName, switchName, stopName, setBufferTime, close, shutdown, length,
	 * size and initLiveStreamRepeating forward to it only when it is non-null.
	 */
	protected IMediaStreamPlay player = null;							// associated play stream
	/**
	 * Starts empty and is filled by init from the caller's properties and then from the
	 * application instance's stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Initial value comes from a helper call; only setStreamType changes it.
	 */
	protected String streamType = Base64.toString(62-2, "");
	
	/**
	 * Null means normal speed; buildPlayDetails reads it without a lock to decide whether speed
	 * fields go into the play details.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	
	/**
	 * The three receive settings are guarded by the monitor on `this`, not by `lock`.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Raw map from event name to IMediaStreamCallback; one callback per name, and handleCallback
	 * looks it up by the message's first item.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Mutated only under its own monitor; each notifyAction method copies it first, so listeners
	 * run outside the lock and may add or remove listeners while being called.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far of the packet being assembled, one counter per kind; the addXData
	 * methods grow them and the getXMissing methods subtract them from the expected size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	/**
	 * Must stay non-null: updateLoggingValues calls length() on it.
	 */
	protected String queryStr = "";
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Null while nothing is queued; queueSendDirectMessage creates it lazily and
	 * processSendDirectMessages sets it back to null after taking its contents, so
	 * isSendDirectMessages is just a null test.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	/**
	 * One queued direct message: the fully serialized bytes plus the target encoding, where any
	 * value above 0 later selects data type 15.
	 */
	class SendDirectMessage {
		byte[] data = null;
		int encoding = 0;
		public SendDirectMessage(byte[] data,int encoding) {
			this.data = data;
			this.encoding = encoding;
		}
	}
	
	protected boolean isMediaCasterPlay = true;
	
	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
	/**
	 * Created on first put under transcoderLock; readers treat null as an empty map.
	 */
	protected Map<String,ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	/**
	 * Created on first put under dvrLock; readers treat null as an empty map.
	 */
	protected Map<String,ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * Only forwarded to by initDvrRepeating; nothing in this class assigns it.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Guards name, packet sizes, byte counters, timecodes and the record, play and append flags.
	 * Java monitors are reentrant, so methods holding it may call the synchronized getters.
	 */
	protected Object lock = new Object();
	
	/**
	 * Empty hook that close() runs last; subclasses override it to release their own state.
	 */
	protected void reset()
	{
	}
	
	/**
	 * `parent` must be non-null because getAppInstance is called on it unconditionally. Properties
	 * are copied in two passes, first the caller's set and then the application instance's stream
	 * properties when an instance exists. The append flag is then read from the merged set,
	 * keeping its current value when the property is absent.
	 */
	public void init(MediaStreamMap parent, int src,WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(properties, this.properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance!=null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		
		isAppend = this.properties.getPropertyBoolean(JSON.regionMatches("", 773/138), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}
	
	/**
	 * Stores the new value and pushes it to the player so both sides use the same buffer time.
	 */
	public void setBufferTime(int newBufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = newBufferTime;
		
		if (player != null)
			player.setBufferTime(newBufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}
	
	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}
	
	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}
	
	/**
	 * Empty hooks that mark the start of a packet; processSendDirectMessages calls startDataPacket
	 * before feeding the queued bytes through addDataData.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}
	
	/**
	 * Expected length of the audio packet being assembled; getAudioMissing and addAudioData
	 * compare the running byte count against it.
	 */
	public void setAudioSize(int newSize)
	{
		synchronized(lock)
		{
			audioSize = newSize;
		}
	}

	public void setVideoSize(int newSize)
	{
		synchronized(lock)
		{
			videoSize = newSize;
		}
	}
		
	public void setDataSize(int newSize)
	{
		synchronized(lock)
		{
			dataSize = newSize;
		}
	}
	
	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int newSrc)
	{
		src = newSrc;
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	/**
	 * Delegates to the full setName with a null alternate name, a fixed extension, an empty query,
	 * start -2.0, length -1.0 and transition 1.
	 */
	public void setName(String newName)
	{
		setName(newName,null,JSON.regionMatches("", -45 - -21),"",-2.0,-1.0,1);
	}
	
	/**
	 * Same fixed defaults as setName(String), but with the caller's extension.
	 */
	public void setName(String newName, String newExt)
	{
		setName(newName,null,newExt,"",-2.0,-1.0,1);
	}

	/**
	 * Changes only the stored name; unlike setName it neither re-registers the name with the
	 * parent map nor forwards anything to the player.
	 */
	public void setJustName(String newName)
	{
		synchronized(lock)
		{
			name = newName;
		}
	}

	/**
	 * Pure forward to the player; no field of this stream changes, and nothing happens without a
	 * player.
	 */
	public void switchName(String newName,String newAltName,String newExt,String newQueryStr,double newPlayStart,double newPlayLen,int newPlayTransition)
	{
		if (player != null)
			player.switchName(newName,newAltName,newExt,newQueryStr,newPlayStart,newPlayLen,newPlayTransition);
	}
    
	public void stopName(String newName,String newAltName,String newExt,String newQueryStr,double newPlayStart,double newPlayLen,int newPlayTransition)
	{
		if (player != null)
			player.stopName(newName,newAltName,newExt,newQueryStr,newPlayStart,newPlayLen,newPlayTransition);
	}
    
	/**
	 * A stream that is not a play stream first re-registers under the new name in the parent map.
	 * All six fields are then written under one hold of `lock`, so readers never see the new name
	 * with the old start or length. The player call comes last, outside the lock.
	 */
	public void setName(String newName,String newAltName,String newExt,String newQueryStr,double newPlayStart,double newPlayLen,int newPlayTransition)
	{
		if(!isPlay)
			parent.setStreamName(this, newName);
		synchronized(lock)
		{
			name = newName;
			ext = newExt;
			playStart = newPlayStart;
			playLen = newPlayLen;
			playTransition = newPlayTransition;
			queryStr = newQueryStr;
		}

		if (player != null)
			player.setName(newName,newAltName,newExt,newQueryStr,newPlayStart,newPlayLen,newPlayTransition);
	}
	
	/**
	 * Removes the stream from the application's play-stream lookup, shuts down and drops the
	 * player, and for non-play streams clears the name registration in the parent map.
	 */
	public void shutdown()
	{
		if(parent!=null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if(appInstance!=null)
				appInstance.removePlayStreamByName(this);
		}
		if (player != null)
			player.shutdown();
		player = null;
		if(!isPlay)
			parent.clearStreamName(name,this);
	}
	
	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}
	
	public void setAudioTC(long newAudioTC)
	{
		synchronized(lock)
		{
			audioTC = newAudioTC;
		}
	}

	/**
	 * isAbsolute replaces the timecode; otherwise the value is added as a delta. For example,
	 * audioTC 1000 followed by setAudioTC(40, false) gives 1040, while setAudioTC(40, true) gives
	 * 40.
	 */
	public void setAudioTC(long newAudioTC, boolean isAbsolute)
	{
		synchronized(lock)
		{	
			if (isAbsolute)
				audioTC = newAudioTC;
			else
			{
				audioTC += newAudioTC;
			}
		}
	}
    
	public int getDataType()
	{
		return dataType;
	}
	
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	
    public long getDataTC()
    {
    	synchronized(lock)
		{
    		return dataTC;
		}
    }
    
    /**
     * Same absolute-or-delta rule as setAudioTC(long, boolean); processSendDirectMessages uses the
     * absolute form.
     */
    public void setDataTC(long newDataTC,boolean isAbsolute)
    {
		synchronized(lock)
		{
			if (isAbsolute)
				dataTC = newDataTC;
			else
			{
				dataTC += newDataTC;
			}
		}
    }
    
    public void setDataTC(long newDataTC)
    {
    	synchronized(lock)
		{
    		dataTC = newDataTC;
		}
    }
    
    public long getVideoTC()
    {
		synchronized(lock)
		{
			return videoTC;
		}
    }

    /**
     * Same absolute-or-delta rule as setAudioTC(long, boolean), applied to the video timecode.
     */
    public void setVideoTC(long newVideoTC,boolean isAbsolute)
    {
		synchronized(lock)
		{
			if (isAbsolute)
				videoTC = newVideoTC;
			else
			{
				videoTC += newVideoTC;
			}
		}
    }
    
    public void setVideoTC(long newVideoTC)
    {
		synchronized(lock)
		{
			videoTC = newVideoTC;
		}
    }

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}
	
	public void setRecord(boolean record)
	{
		synchronized(lock)
		{
			isRecord = record;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}
	
	public void setPlay(boolean play)
	{
		synchronized(lock)
		{
			isPlay = play;
		}
	}
    
	/**
	 * Base version reports idle unconditionally; subclasses override it.
	 */
	public boolean idle()
	{
		return true;
	}
	
	public IClient getClient()
	{
		return client;
	}
	
	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient readClient)
	{
		client = readClient;
	}
	
	public MediaStreamMap getStreams()
	{
		return parent;
	}
	
	public void packetComplete()
	{
	}

	public int sendPlayReset(String currentFile) {
		return sendPlayReset(null, currentFile);
	}

	/**
	 * Requires a client: its response list and id are read first. The body carries four
	 * properties: two fixed values, a description built around currentFile, and the client id.
	 * With out null the message is queued and 0 is returned; otherwise it is written with the
	 * client's chunk size and the written byte count is returned.
	 */
	public int sendPlayReset(OutputStream out, String currentFile)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(JSON.regionMatches("", 228 / 37),0);
		function.setSrc(src);
		prop = new AMFDataObj();
		prop.put(Base64.toString(92 + 68, ""),new AMFDataItem(JSON.regionMatches("", 59 * 35)));
		prop.put(JSON.regionMatches("", 71 + 81),new AMFDataItem(JSON.regionMatches("", 19 * 27)));
		prop.put(JSON.regionMatches("", -39 - -35),new AMFDataItem(Base64.toString(28 - 8, "") + currentFile + ""));
		prop.put(Base64.toString(60 + 73, ""),new AMFDataItem(clientId));

		function.addBody(prop);

		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}
		
		return bytesSent;
	}

	public byte[] getBurstStartStop(boolean concurrentBurstStart)
	{
		int controlLength = concurrentBurstStart ? 32 : 31;
		return new byte[]{};
	}
	
	/**
	 * Picks the control bytes for the id. An unknown id leaves control null, so nothing is built
	 * and 0 is returned. Otherwise the bytes go into a bare ResponseFunction, which is queued on
	 * the client (skipped when there is no client) or written to out with the client's chunk size.
	 */
	public int sendControlBytes(int id,OutputStream out)
	{
		int bytesSent = 0;
		byte[] control = null;
		
		switch(id)
		{
			case SEND_CONTROL0:
				control = new byte[]{};
				break;
			case SEND_CONTROL1:
				control = new byte[]{};
				break;
			case SEND_CONTROL3:
				control = new byte[]{};
				break;				
			case SEND_CONTROL4:
				control = new byte[]{};
				break;	
		}
		
		if (control != null)
		{
			ResponseFunction function = new ResponseFunction(getClient());
			function.addBytes(control);
			if (out == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(function);
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += function.write(out,chunkSize);
			}
		}
		
		return bytesSent;
	}
	
	public int sendStreamNotFound(String currentFile) {
		return sendStreamNotFound(null, currentFile);
	}

	/**
	 * Same flow as sendPlayReset, plus a fifth property holding currentFile itself. The immediate
	 * write uses the two-argument form of write.
	 */
	public int sendStreamNotFound(OutputStream out, String currentFile)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(JSON.regionMatches("", 807 / 137),0);
		function.setSrc(src);
		prop = new AMFDataObj();
		prop.put(Base64.toString(-60 - -42, ""),new AMFDataItem(JSON.regionMatches("", 336 / 54)));
		prop.put(JSON.regionMatches("", 37 * 25),new AMFDataItem(JSON.regionMatches("", 93 + 33)));
		prop.put(JSON.regionMatches("", 378 / 59),new AMFDataItem(Base64.toString(47 * 51, "") + currentFile + JSON.regionMatches("", -53 - 55)));
		prop.put(JSON.regionMatches("", 519 / 85),new AMFDataItem(clientId));
		prop.put(JSON.regionMatches("", 4 - 28),new AMFDataItem(currentFile));

		function.addBody(prop);

		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,chunkSize);
		}
		
		return bytesSent;
	}

	public int sendPlayStop(long timecode,String currentFile) {
		return sendPlayStop(null, timecode, currentFile);
	}
	
	/**
	 * Control id 1 goes out before the status message. The timecode is applied only when it is 0
	 * or more, and the write's boolean argument mirrors that test. For example, timecode -1 leaves
	 * the message without a timecode and writes with false; timecode 3000 sets 3000 and writes
	 * with true.
	 */
	public int sendPlayStop(OutputStream out, long timecode, String currentFile)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		bytesSent += sendControlBytes(SEND_CONTROL1,out); 
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(Base64.toString(669 / 195, ""),0);
		function.setSrc(src);
		if (timecode >= 0)
            function.setTimecode(timecode);
		prop = new AMFDataObj();
		prop.put(JSON.regionMatches("", 5 - -3),new AMFDataItem(Base64.toString(121 + 42, "")));
		prop.put(Base64.toString(63 * 23, ""),new AMFDataItem(Base64.toString(-10 - -41, "")));
		prop.put(JSON.regionMatches("", 52 + 58),new AMFDataItem(Base64.toString(-17 - -4, "") + currentFile + ""));
		prop.put(JSON.regionMatches("", 802 / 189),new AMFDataItem(clientId));
		prop.put(Base64.toString(339 / 84, ""),new AMFDataItem(""));
		prop.put(JSON.regionMatches("", 31 * 49),new AMFDataItem(currentFile));

		function.addBody(prop);

		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,timecode>=0,chunkSize);
		}
		
		return bytesSent;
	}

	/**
	 * Shared body for the start, seek, unpause and switch messages: four base properties, then a
	 * fast-play flag. The speed properties are added only when fastPlaySettings is set. For
	 * example, multiplier 4.0, startTC 1000, offset 500 and direction -1 give speed 4.0, start
	 * timecode 1500 and direction -1.
	 */
	private final AMFDataObj buildPlayDetails(String currentFile)
	{
		double clientId = getClient().getClientId();
		
		AMFDataObj prop = new AMFDataObj();
		prop.put(JSON.regionMatches("", 3 * 51),new AMFDataItem(JSON.regionMatches("", 632 / 195)));
		prop.put(JSON.regionMatches("", -32 - 23),new AMFDataItem(Base64.toString(930 / 240, "")));
		prop.put(JSON.regionMatches("", -32 - 44),new AMFDataItem(Base64.toString(57 * 49, "") + currentFile + ""));
		prop.put(Base64.toString(385 / 89, ""),new AMFDataItem(clientId));
		
		boolean isFastPlay = fastPlaySettings != null;
		// The defaults used when fastPlaySettings is null (1.0, 0, 1) are computed but not put
		// into the body.
		double speed = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		long speedStartTimecode = (fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset());
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		
		prop.put(Base64.toString(57 * 53, ""),new AMFDataItem(isFastPlay));
		if(isFastPlay)
		{
			prop.put(JSON.regionMatches("", 16 + 39),new AMFDataItem((double)speed));
			prop.put(JSON.regionMatches("", 21 * 29),new AMFDataItem((long)speedStartTimecode));
			prop.put(JSON.regionMatches("", 55 * 5),new AMFDataItem((int)direction));
		}
		return prop;
	}

	public int sendPlaySeek(long newTC,long timecode,String currentFile) {
		return sendPlaySeek(null,newTC,timecode,currentFile,null);
	}

	public int sendPlaySeek(OutputStream out, long newTC,long timecode,String currentFile) {
		return sendPlaySeek(out,newTC,timecode,currentFile,null);
	}
		
	/**
	 * @param out
	 *            the stream to send the message to, or null to queue it
	 * @param newTC
	 *            the new seek position for the stream
	 * @param timecode
	 *            the time code for the message
	 * @param currentFile
	 *            the file name of the stream
	 * @param notifications
	 * 			  notification ids (1 or 2) to send in place of the default seek message
	 */
	public int sendPlaySeek(OutputStream out, long newTC, long timecode, String currentFile, List<Integer> notifications)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		bytesSent += sendControlBytes(SEND_CONTROL1,out);
		bytesSent += sendControlBytes(SEND_CONTROL4,out);
		bytesSent += sendControlBytes(SEND_CONTROL0,out);
		
		if(notifications != null)
		{
			sendSeekNotifications(notifications, out, timecode, newTC);
		}
		else
		{
			function = new ResponseFunction(this, getRespAMFDataObj());
			function.createDefaultMessage(Base64.toString(407 / 80, ""), 0);
			function.setSrc(src);
			function.setTimecode(timecode);
			prop = new AMFDataObj();
			prop.put(Base64.toString(35 * 39, ""), new AMFDataItem(Base64.toString(45 * 55, "")));
			prop.put(JSON.regionMatches("", -9 - -35), new AMFDataItem(JSON.regionMatches("", 52 - 20)));
			// The description embeds the seek position and the stream id. For example, newTC 5000
			// with src 1 gives a string containing 5000 and 1 between fixed fragments.
			prop.put(JSON.regionMatches("", 109 - 80), new AMFDataItem(Base64.toString(9 * 3, "") + newTC + Base64.toString(-45 - -36, "") + src + Base64.toString(71 + 119, "")));
			prop.put(JSON.regionMatches("", 49 * 29), new AMFDataItem(currentFile));
			prop.put(Base64.toString(19 * 17, ""), new AMFDataItem(clientId));
			function.addBody(prop);

			if (out == null)
				respFuncs.add(function);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += function.write(out,true,chunkSize);
			}
		}

		// The play-details message is sent whether or not notifications replaced the seek status.
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(JSON.regionMatches("", 104 + 12),0);
		function.setSrc(src);
		prop = buildPlayDetails(currentFile);
		function.addBody(prop);
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,chunkSize);
		}
		
		// Null for clients that fail the version check in createPlayStatusResponse; in that case
		// nothing more is sent.
		ResponseFunction notifyStatusFunction = createPlayStatusResponse();
		if (notifyStatusFunction != null)
		{
			if (out == null)
				respFuncs.add(notifyStatusFunction);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += notifyStatusFunction.write(out,chunkSize);
			}
		}
		
		return bytesSent;
	}
	
	/**
	 * Queues the start messages with no seek, control id 4 included, and no notifications.
	 */
	public int sendPlayStart(String currentFile, long timecode) {
		return sendPlayStart(null,currentFile,false,timecode, null);
	}

	/**
	 * Identical to sendPlayStart(String, long); a switch uses the same message sequence as a
	 * start.
	 */
	public int sendPlaySwitch(String currentFile, long timecode) {
		return sendPlayStart(null,currentFile,false,timecode, null);
	}	

	public int sendPlaySwitch(OutputStream out, String currentFile, boolean seek, long timecode) {
		return sendPlayStart(out,currentFile,seek,timecode, null);
	}

	public int sendPlayStart(OutputStream out, String currentFile, boolean seek, long timecode) {
		return sendPlayStart(out,currentFile,seek,timecode, null);
	}

	public int sendPlayStart(OutputStream out, String currentFile, boolean seek, long timecode, List<Integer> notifications) {
		return sendPlayStart(out,currentFile,seek,false,timecode, notifications);
	}

	/**
	 * Control bytes depend on the flags: seek adds id 1, id 4 is added unless hidden, and id 0 is
	 * added only without seek. For example, seek=true with hide=false sends 1 then 4, and
	 * seek=false with hide=true sends only 0. Play details and the optional play-status message
	 * follow.
	 */
	public int sendPlayStart(OutputStream out, String currentFile, boolean seek, boolean hideSendControl4, long timecode, List<Integer> notifications)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (seek)
			bytesSent += sendControlBytes(SEND_CONTROL1,out);
		
		if(!hideSendControl4)
		{
			bytesSent += sendControlBytes(SEND_CONTROL4,out);
		}
		
		if (!seek)
			bytesSent += sendControlBytes(SEND_CONTROL0,out);
		
		if(notifications != null)
		{
			// A start has no separate seek position, so the timecode is passed both as the message
			// timecode and as the start time.
			sendSeekNotifications(notifications, out, timecode, timecode);
		}
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(Base64.toString(47 + 93, ""),0);
		function.setSrc(src);
		prop = buildPlayDetails(currentFile);
		function.addBody(prop);
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,chunkSize);
		}
		ResponseFunction notifyStatusFunction = createPlayStatusResponse();
		if (notifyStatusFunction != null)
		{
			if (out == null)
				respFuncs.add(notifyStatusFunction);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += notifyStatusFunction.write(out,chunkSize);
			}
		}
		
		return bytesSent;
	}

	
	/**
	 * Without a client the version check is treated as passed. When it passes, access flags are
	 * computed for the current stream name, and the message is a type-18 play-status message whose
	 * two boolean items are the audio-sample and video-sample access entries, indexes 2 and 3 of
	 * getAccess. Otherwise null is returned and callers skip it.
	 */
	private final ResponseFunction createPlayStatusResponse()
	{
		boolean isFlashVer9r115 = true;
		if (client != null)
			isFlashVer9r115 = client.isFlashVersion90115();
		
		ResponseFunction function = null;
		if (isFlashVer9r115)
		{
			boolean[] allowAccess = getAccess(client,name);
			
			function = new ResponseFunction(this,getRespAMFDataObj());
			function.createPlayStatusMessage(JSON.regionMatches("", 7 + 111));
			function.setSrc(src);
			function.setType(18);
			function.addBody(new AMFDataItem(allowAccess[2]));
			function.addBody(new AMFDataItem(allowAccess[3]));
		}

		return function;
	}

	/**
	 * Control id 0, then a timestamped status message, then play details extended with liveTime,
	 * then the optional play-status message.
	 */
	public int sendLivePlayStart(OutputStream out,String currentFile,long timecode,long liveTime)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		bytesSent += sendControlBytes(SEND_CONTROL0,out);
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(Base64.toString(965 / 182, ""),0);
		function.setSrc(src);
		function.setTimecode(timecode);
		prop = new AMFDataObj();
		prop.put(Base64.toString(612 / 182, ""),new AMFDataItem(Base64.toString(37 + 82, "")));
		prop.put(JSON.regionMatches("", 63 * 55),new AMFDataItem(JSON.regionMatches("", 47 * 41)));
		prop.put(JSON.regionMatches("", 32 + 124),new AMFDataItem(Base64.toString(41 * 19, "") + currentFile + ""));
		prop.put(Base64.toString(-25 - 2, ""),new AMFDataItem(clientId));
		function.addBody(prop);
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(Base64.toString(670 / 188, ""),0);
		function.setSrc(src);
		prop = buildPlayDetails(currentFile);
		// liveTime is stored as its decimal string, not as a number; 90000 becomes "90000".
		prop.put(Base64.toString(35 * 35, ""),new AMFDataItem(liveTime+""));
		function.addBody(prop);
		function.setTimecode(timecode);
		
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}

		ResponseFunction notifyStatusFunction = createPlayStatusResponse();
		if (notifyStatusFunction != null)
		{
			if (out == null)
				respFuncs.add(notifyStatusFunction);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += notifyStatusFunction.write(out,chunkSize);
			}
		}

		return bytesSent;
	}

	/**
	 * Sends no control bytes. The first message carries currentFile both inside a description and
	 * as its own property. The second is a type-18 play-status message whose body is the play
	 * details plus one extra fixed property, followed by the usual optional play-status response.
	 */
	public int sendVODPlaySwitch(OutputStream out,String currentFile,long timecode)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(JSON.regionMatches("", 1268 / 231),0);
		function.setSrc(src);
		function.setTimecode(timecode);
		prop = new AMFDataObj();
		prop.put(JSON.regionMatches("", 465 / 86),new AMFDataItem(Base64.toString(39 * 57, "")));
		prop.put(Base64.toString(534 / 92, ""),new AMFDataItem(Base64.toString(-25 - -31, "")));
		prop.put(Base64.toString(43 * 45, ""),new AMFDataItem(JSON.regionMatches("", 11 + 46) + currentFile + ""));
		prop.put(JSON.regionMatches("", 43 - -28),new AMFDataItem(currentFile));
		prop.put(Base64.toString(75 + 118, ""),new AMFDataItem(JSON.regionMatches("", 62 - -40)));
		prop.put(Base64.toString(637 / 117, ""),new AMFDataItem(clientId));
		function.addBody(prop);

		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createPlayStatusMessage(JSON.regionMatches("", 33 * 45));
		function.setSrc(src);
		
		prop = buildPlayDetails(currentFile);
		prop.put(Base64.toString(888 / 150, ""),new AMFDataItem(Base64.toString(23 + 35, "")));
		
		function.addBody(prop);
		function.setTimecode(timecode);
		function.setType(18);
		
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}

		ResponseFunction notifyStatusFunction = createPlayStatusResponse();
		if (notifyStatusFunction != null)
		{
			if (out == null)
				respFuncs.add(notifyStatusFunction);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += notifyStatusFunction.write(out,chunkSize);
			}
		}
		
		return bytesSent;
	}

	/**
	 * Same three-message layout as sendVODPlaySwitch, with its own keys and values for the live
	 * case.
	 */
	public int sendLivePlaySwitch(OutputStream out,String currentFile,long timecode)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(JSON.regionMatches("", 51 + 83),0);
		function.setSrc(src);
		function.setTimecode(timecode);
		prop = new AMFDataObj();
		prop.put(JSON.regionMatches("", 835 / 185),new AMFDataItem(JSON.regionMatches("", 61 * 49)));
		prop.put(JSON.regionMatches("", 17 + 50),new AMFDataItem(JSON.regionMatches("", 25 * 51)));
		prop.put(Base64.toString(443 / 131, ""),new AMFDataItem(Base64.toString(59 - -37, "") + currentFile + ""));
		prop.put(JSON.regionMatches("", 1560 / 227),new AMFDataItem(currentFile));
		prop.put(Base64.toString(39 + 1, ""),new AMFDataItem(Base64.toString(5 * 43, "")));
		prop.put(JSON.regionMatches("", -34 - 9),new AMFDataItem(clientId));
		function.addBody(prop);

		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createPlayStatusMessage(JSON.regionMatches("", 126 - 125));
		function.setSrc(src);
		
		prop = buildPlayDetails(currentFile);
		prop.put(JSON.regionMatches("", 92 - 47),new AMFDataItem(Base64.toString(35 * 61, "")));
		
		function.addBody(prop);
		function.setTimecode(timecode);
		function.setType(18);
		
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}

		ResponseFunction notifyStatusFunction = createPlayStatusResponse();
		if (notifyStatusFunction != null)
		{
			if (out == null)
				respFuncs.add(notifyStatusFunction);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += notifyStatusFunction.write(out,chunkSize);
			}
		}

		return bytesSent;
	}

	/**
	 * Control id 0, then a seek status and a timestamped play-details message, then the optional
	 * play-status message.
	 */
	public int sendLivePlaySeek(OutputStream out,String currentFile,long timecode)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		bytesSent += sendControlBytes(SEND_CONTROL0,out);
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(JSON.regionMatches("", 182 / 56),0);
		function.setSrc(src);
		function.setTimecode(timecode);
		// Fixed position embedded in the description in place of a real seek target; the caller
		// supplies no position here.
		long newTC = -1000;
		prop = new AMFDataObj();
		prop.put(JSON.regionMatches("", 27 * 49),new AMFDataItem(JSON.regionMatches("", 99 + 78)));
		prop.put(Base64.toString(1215 / 195, ""),new AMFDataItem(JSON.regionMatches("", 13 * 51)));
		prop.put(Base64.toString(7 * 9, ""),new AMFDataItem(JSON.regionMatches("", 53 + 93) + newTC + JSON.regionMatches("", 41 - 15) + src + Base64.toString(33 * 15, "")));
		prop.put(Base64.toString(222 / 40, ""),new AMFDataItem(clientId));
		function.addBody(prop);
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(JSON.regionMatches("", 749 / 117),0);
		function.setSrc(src);
		function.setTimecode(timecode);
		prop = buildPlayDetails(currentFile);
		function.addBody(prop);
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}

		ResponseFunction notifyStatusFunction = createPlayStatusResponse();
		if (notifyStatusFunction != null)
		{
			if (out == null)
				respFuncs.add(notifyStatusFunction);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += notifyStatusFunction.write(out,chunkSize);
			}
		}
		return bytesSent;
	}

	public int sendPlayStatus(long timecode,int type,double start,double len)
	{
		return sendPlayStatus(null,timecode,type,start,len);
	}

	/**
	 * Types 2 and 3 first send control id 1. The status string is chosen by type 1, 2 or 3, and
	 * any other type keeps the default set just above. The body carries the given start and
	 * length. For example, type 3 sends control 1 followed by the status for case 3.
	 */
	public int sendPlayStatus(OutputStream out,long timecode,int type,double start,double len)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();

		if (type == 3 || type == 2)
			bytesSent += sendControlBytes(SEND_CONTROL1,out);
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createPlayStatusMessage(Base64.toString(70 - 39, ""));
		function.setType(18);
		function.setTimecode(timecode);
		function.setSrc(src);
		String status = Base64.toString(7 - -60, "");
		switch (type) 
		{
			case 1:
				status = Base64.toString(1027 / 231, "");
				break;
			case 2:
				status = JSON.regionMatches("", 105 + 74);
				break;
			case 3:
				status = Base64.toString(55 * 63, "");
				break;
		}		

		prop = new AMFDataObj();
		prop.put(Base64.toString(63 * 23, ""),new AMFDataItem(JSON.regionMatches("", 153 / 48)));
		prop.put(Base64.toString(37 * 5, ""),new AMFDataItem(status));
		prop.put(JSON.regionMatches("", -1 - 20),new AMFDataItem(start));
		prop.put(JSON.regionMatches("", 33 * 13),new AMFDataItem(len));
		function.addBody(prop);
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,true,chunkSize);
		}
		
		return bytesSent;
	}
	
	public int sendPauseNotify(long timecode,String currentFile) {
		return sendPauseNotify(null, timecode, currentFile);
	}

	/**
	 * Control id 1 is sent before the pause status. The timecode parameter is not applied to this
	 * message, and the immediate write uses the two-argument form.
	 */
	public int sendPauseNotify(OutputStream out, long timecode, String currentFile)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;
		
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		bytesSent += sendControlBytes(SEND_CONTROL1,out);
		
		function = new ResponseFunction(this,getRespAMFDataObj());
		function.createDefaultMessage(Base64.toString(1452 / 218, ""),0);
		function.setSrc(src);
		prop = new AMFDataObj();
		prop.put(Base64.toString(379 / 75, ""),new AMFDataItem(Base64.toString(-94 + 126, "")));
		prop.put(Base64.toString(86 - 10, ""),new AMFDataItem(Base64.toString(819 / 234, "")));
		prop.put(Base64.toString(9 - 13, ""),new AMFDataItem(Base64.toString(34 - 23, "") + currentFile + ""));
		prop.put(Base64.toString(63 * 43, ""),new AMFDataItem(currentFile));
		prop.put(Base64.toString(27 * 23, ""),new AMFDataItem(clientId));
		function.addBody(prop);

		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,chunkSize);
		}

		return bytesSent;
	}

	public int sendUnpauseNotify(long timecode, String currentFile)
	{
		return sendUnpauseNotify(null, timecode, currentFile, null);
	}
	
	public int sendUnpauseNotify(OutputStream out, long timecode, String currentFile)
	{
		return sendUnpauseNotify(out,timecode,currentFile, null);
	}

	/**
	 * Sends control ids 4 then 0, with no id 1, unlike pause. Then it sends either the requested
	 * notifications or the default unpause status, followed by play details and the optional
	 * play-status message.
	 */
	public int sendUnpauseNotify(OutputStream out, long timecode, String currentFile, List<Integer> notifications)
	{
		int bytesSent = 0;

		ResponseFunction function = null;
		AMFDataObj prop = null;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesSent += sendControlBytes(SEND_CONTROL4,out);
		bytesSent += sendControlBytes(SEND_CONTROL0,out);
		
		if(notifications != null)
		{
			sendSeekNotifications(notifications, out, timecode, timecode);
		}
		else
		{
			function = new ResponseFunction(this, getRespAMFDataObj());
			function.createDefaultMessage(JSON.regionMatches("", 701 / 161), 0);
			function.setSrc(src);
			function.setTimecode(timecode);
			prop = new AMFDataObj();
			prop.put(Base64.toString(237 / 58, ""), new AMFDataItem(Base64.toString(55 * 31, "")));
			prop.put(Base64.toString(388 / 56, ""), new AMFDataItem(Base64.toString(27 - -28, "")));
			prop.put(JSON.regionMatches("", -4 - 17), new AMFDataItem(JSON.regionMatches("", 46 - 34) + currentFile + ""));
			prop.put(JSON.regionMatches("", 124 + 10), new AMFDataItem(currentFile));
			prop.put(JSON.regionMatches("", 54 + 67), new AMFDataItem(clientId));
			function.addBody(prop);

			if (out == null)
				respFuncs.add(function);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += function.write(out,true,chunkSize);
			}
		}

		function = new ResponseFunction(this, getRespAMFDataObj());
		function.createDefaultMessage(Base64.toString(14 - 26, ""), 0);
		function.setSrc(src);
		prop = buildPlayDetails(currentFile);
		function.addBody(prop);
		if (out == null)
			respFuncs.add(function);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			bytesSent += function.write(out,chunkSize);
		}

		ResponseFunction notifyStatusFunction = createPlayStatusResponse();
		if (notifyStatusFunction != null)
		{
			if (out == null)
				respFuncs.add(notifyStatusFunction);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				bytesSent += notifyStatusFunction.write(out,chunkSize);
			}
		}

		return bytesSent;
	}
	
	/**
	 * Sends one status message for each notification id in the list (1 or 2);
	 * other ids are ignored.
	 * @param notifications
	 * @param out
	 * @param timecode
	 * @param startTime
	 */
	private final int sendSeekNotifications(List<Integer> notifications, OutputStream out, long timecode, long startTime)
	{
		int bytesSent = 0;
		
		ResponseFunction function = null;
		AMFDataObj prop = null;

		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		for(int x : notifications)
		{
			switch(x)
			{
			case 1:
				function = new ResponseFunction(this, getRespAMFDataObj());
				function.createDefaultMessage(Base64.toString(897 / 174, ""), 0);
				function.setSrc(src);
				function.setTimecode(timecode);
				prop = new AMFDataObj();
				prop.put(Base64.toString(59 * 5, ""), new AMFDataItem(JSON.regionMatches("", 53 * 45)));
				prop.put(JSON.regionMatches("", 71 + 59), new AMFDataItem(Base64.toString(239 / 35, "")));
				prop.put(Base64.toString(51 * 27, ""), new AMFDataItem(JSON.regionMatches("", 75 + 101) + startTime + JSON.regionMatches("", 2 + 91) + src + JSON.regionMatches("", -52 - 57)));
				prop.put(JSON.regionMatches("", 35 * 39), new AMFDataItem(name));
				prop.put(Base64.toString(284 / 44, ""), new AMFDataItem(clientId));
				function.addBody(prop);
				if (out == null)
				{
					respFuncs.add(function);
				}
				else
				{
					int chunkSize = ((Client)client).getSendChunkSize();
					bytesSent += function.write(out, true, chunkSize);
				}		
				break;
			case 2:
				
				function = new ResponseFunction(this, getRespAMFDataObj());
				function.createDefaultMessage(Base64.toString(63 * 15, ""), 0);
				function.setSrc(src);
				function.setTimecode(timecode);
				prop = new AMFDataObj();
				prop.put(JSON.regionMatches("", -27 - 29), new AMFDataItem(Base64.toString(43 * 53, "")));
				prop.put(Base64.toString(43 * 41, ""), new AMFDataItem(Base64.toString(938 / 192, "")));
				prop.put(Base64.toString(65 + 53, ""), new AMFDataItem(Base64.toString(5 * 49, "") + name + ""));
				prop.put(Base64.toString(51 * 63, ""), new AMFDataItem(name));
				prop.put(JSON.regionMatches("", 3 * 59), new AMFDataItem(clientId));
				function.addBody(prop);
				if (out == null)
				{
					respFuncs.add(function);
				}
				else
				{
					int chunkSize = ((Client)client).getSendChunkSize();
					bytesSent += function.write(out, true, chunkSize);
				}
				break;
			}
		}
		
		return bytesSent;
	}
	
	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean append)
	{
		synchronized(lock)
		{
			isAppend = append;
		}
	}

	public void setPlayer(IMediaStreamPlay readPlayer)
	{
		player = readPlayer;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * Bytes still expected for the current audio packet: size minus bytes received. For example,
	 * size 300 with 120 received gives 180. Calling getAudioSize while holding `lock` is fine
	 * because the lock is reentrant.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize()-audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize()-videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize()-dataBytes;
		}
	}
	
	/**
	 * Only counts bytes; the data itself is not stored here. The counter resets to 0 only when it
	 * exactly reaches the expected size. For example, with size 300, adding 200 then 100 gives
	 * 200, then 300, then 0.
	 */
	public void addVideoData(byte[] data, int offset, int len)
	{
		synchronized(lock)
		{
			videoBytes = videoBytes+len;
			if(videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		synchronized(lock)
		{
			audioBytes = audioBytes+len;
			if(audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	/**
	 * Same counting rule for data packets. processSendDirectMessages feeds each queued message in
	 * one call of its full length, which brings the counter back to 0.
	 */
	public void addDataData(byte[] data, int offset, int len)
	{
		synchronized(lock)
		{
			dataBytes = dataBytes+len;
			if(dataBytes == getDataSize())
				dataBytes = 0;
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Base versions report no packets and a timecode of -1; stream types that buffer media
	 * override them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public long getMaxTimecode()
	{
		return -1;
	}	


	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	/**
	 * Forces AMF3 encoding (3) whatever the parameter types; sendDirect instead derives the
	 * encoding from the converted parameters.
	 */
	public void sendDirectAMF3(String method,Object... params)
	{
		sendDirectInternal(method,AMFUtils.convertParams(params),3);
	}

	public void sendDirect(String method,Object... params)
	{
		sendDirectInternal(method,AMFUtils.convertParams(params));
	}
	
	
	public void sendDirectAMF3(String method)
	{
		sendDirectInternal(method,null,3);
	}
	
	public void sendDirect(String method)
	{
		sendDirectInternal(method,null);
	}
	
	public void sendDirectInternal(String method,AMFData[] params)
	{
		sendDirectInternal(method, params,resolveTargetEncoding(params));
	}
	
	/**
	 * Builds a list of the method name followed by the parameters. When the encoding is above 0 it
	 * prepends a one-byte header and sets the target encoding on the serializer. The bytes are
	 * queued rather than broadcast, and the client's doIdle is then run so the queue can be
	 * drained.
	 */
	public void sendDirectInternal(String method,AMFData[] params, int targetEncoding)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(method));
		
		if(params != null)
			for(int i=0;i<params.length;i++)
				list.add(params[i]);
		
		byte[] metaHeader = null;
		
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if(targetEncoding > 0)
		{
			metaHeader = new byte[1];
			metaHeader[0] = 0; // encoding
			contextSerialize.setTargetEncoding(targetEncoding);
		}
		byte[] metaData = list.serialize(contextSerialize, metaHeader);

		queueSendDirectMessage(new SendDirectMessage(metaData,targetEncoding));
		IClient client = getClient();
		if(client != null)
			((Client)client).doIdle();
	}
	
	/**
	 * Lazily creates the queue; appending under sendDirectLock keeps the order in which messages
	 * were queued.
	 */
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if(sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(message);
		}
	}

	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Defers while a data packet is partly received, that is when missing is neither 0 nor the
	 * full size. For example, with size 200: 0 bytes received gives missing 200, so it proceeds;
	 * 50 received gives 150, so it defers. Size 0 gives missing 0, so it proceeds.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		if(dataMissing != 0 && dataSize != dataMissing)
			return;

		List<SendDirectMessage> sendDirectMessages2 = null;
		// Takes the whole queue under the lock and resets the field to null, so messages queued
		// during dispatch start a fresh list and isSendDirectMessages reports them.
		synchronized(sendDirectLock)
		{
			if(sendDirectMessages != null)
			{
				sendDirectMessages2 = new ArrayList<SendDirectMessage>();
				sendDirectMessages2.addAll(sendDirectMessages);
				sendDirectMessages.clear();
				sendDirectMessages = null;
			}
		}
		
		if(sendDirectMessages2 == null)
			return;
		
		// One timecode, the later of the audio and video timecodes, is shared by every message
		// drained in this pass. For example, audio 4000 and video 3960 give 4000.
		long timecode = Math.max(getAudioTC(), getVideoTC());
		Iterator<SendDirectMessage> iter = sendDirectMessages2.iterator();
		while(iter.hasNext())
		{
			SendDirectMessage sendDirectMessage = iter.next();
			// AMF3 or AMF0 data message
			int dataType = sendDirectMessage.encoding > 0 ? 15 : 18;
			// Each message runs through the same size, start and add steps as an incoming data
			// packet. Adding the full length makes the byte counter hit the size and reset, so the
			// stream is back between packets for the next message.
			setDataType(dataType);
			setDataTC(timecode,true);
			setDataSize(sendDirectMessage.data.length);
			startDataPacket();
			addDataData(sendDirectMessage.data,0,sendDirectMessage.data.length);

			RequestFunction function = new RequestFunction();
			function.setSize(sendDirectMessage.data.length);
			function.setSrc(getSrc());
			function.setType(dataType);
			function.setTimecode(timecode);
			function.setWmsNumber(0);
			function.addData(sendDirectMessage.data, 0, sendDirectMessage.data.length);
			
			handleCallback(function);
		}

		sendDirectMessages2.clear();
	}
	
	/**
	 * Dispatches only to local callbacks. It leaves the data type, timecode and byte counters
	 * untouched and sends nothing to clients.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] data,int offset,int len)
	{
		RequestFunction function = new RequestFunction();
		function.setSize(len);
		function.setSrc(getSrc());
		function.setType(type);
		function.setTimecode(timecode);
		function.setWmsNumber(0);
		function.addData(data, offset, len);
		
		handleCallback(function);
	}

	public void sendAMF3(String method,Object... params)
	{
		sendInternal(method,AMFUtils.convertParams(params),3);
	}

	public void send(String method,Object... params)
	{
		sendInternal(method,AMFUtils.convertParams(params));
	}
	
	
	public void sendAMF3(String method)
	{
		sendInternal(method,null,3);
	}
	
	public void send(String method)
	{
		sendInternal(method,null);
	}

	/**
	 * Returns 3 as soon as any parameter is an AMFDataByteArray, else 0. For example, [string,
	 * byte array] gives 3, and a null array gives 0.
	 */
	private final int resolveTargetEncoding(AMFData[] params)
	{
		int targetEncoding = 0;
		if(params != null)
		{
			for(int i=0;i<params.length;i++)
				if(params[i] != null && params[i] instanceof AMFDataByteArray)
					targetEncoding = 3;
		}
		return targetEncoding;
	}
	
	public void sendInternal(String method,AMFData[] params)
	{
		sendInternal(method, params, resolveTargetEncoding(params));
	}
	
	/**
	 * Unlike sendDirectInternal, it broadcasts at once to play streams through the parent map and
	 * then runs the local callback with the later of the audio and video timecodes. `parent` must
	 * be set.
	 */
	public void sendInternal(String method,AMFData[] params, int targetEncoding)
	{
		MediaStreamMap streams = parent;

		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(method));
		
		if(params != null)
			for(int i=0;i<params.length;i++)
				list.add(params[i]);
		
		byte[] metaHeader = null;
		
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if(targetEncoding > 0)
		{
			metaHeader = new byte[1];
			metaHeader[0] = 0; // encoding
			contextSerialize.setTargetEncoding(targetEncoding);
		}
		byte[] metaData = list.serialize(contextSerialize, metaHeader);
		
		// send to clients
		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(metaData),targetEncoding);
			
		// callback
		long timecode = Math.max(getAudioTC(), getVideoTC());

		RequestFunction function = new RequestFunction();
		function.setSize(metaData.length);
		function.setSrc(getSrc());
		function.setType(targetEncoding);
		function.setTimecode(timecode);
		function.setWmsNumber(0);
		function.addData(metaData, 0, metaData.length);
		
		handleCallback(function);
	}
	
	/**
	 * Clears the open flag and closes the player before the reset hook runs.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		
		reset();
	}
    
	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean open)
	{
		isOpen = open;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings readFastPlaySettings)
	{
		fastPlaySettings = readFastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receive)
	{
		synchronized(this)
		{
			receiveAudio = receive;
		}
	}
	
	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receive)
	{
		synchronized(this)
		{
			receiveVideo = receive;
		}
	}
	
	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receive)
	{
		synchronized(this)
		{
			receiveVideoFPS = receive;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return netConnection;
	}
	
	public void setNetConnection(INetConnection iNetConnection)
	{
		netConnection = iNetConnection;
	}
	
	/**
	 * The first item of the decoded message is the event name. A non-string first item or an
	 * unregistered name means no callback runs.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList list = function.getMessage();
		AMFData data = list.get(0);
		
		// only string event names are dispatched
		if (data.getType() != AMFData.DATA_TYPE_STRING)
			return;

		String eventName = (String) data.getValue();
		
		IMediaStreamCallback callback = (IMediaStreamCallback) callbacks.get(eventName);
		if(callback != null)
			callback.onCallback(this,function,list);
	}
	
	public void unregisterCallback(String eventName)
	{
		callbacks.remove(eventName);
	}
	
	/**
	 * Keyed by name, so registering again under the same name replaces the earlier callback.
	 */
	public void registerCallback(String eventName,IMediaStreamCallback callback)
	{
		callbacks.put(eventName,callback);
	}
	
	/**
	 * The callback argument is ignored; the callback stored under the fixed status key is removed,
	 * whichever one it is.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.toString(418 / 121, ""));
	}
	
	/**
	 * Stores the callback under a fixed event key, replacing any callback already there.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.toString(232 / 39, ""),callback);
	}	
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.toString(51 * 47, ""));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.toString(1061 / 181, ""),callback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify notify)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(notify);
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify notify)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(notify);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}
	
	/**
	 * Copies the listeners under their monitor and calls them outside it, so a listener may remove
	 * itself during the call.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket,H264SEIMessages h264seiMessages)
	{
		List<IMediaStreamH264SEINotify> h264SEIListenersCopy = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			h264SEIListenersCopy.addAll(h264SEIListeners);
		}
		
		for(IMediaStreamH264SEINotify iNotify : h264SEIListenersCopy)
			iNotify.onVideoH264Packet(this,videoPacket,h264seiMessages);
	}
	
	/**
	 * All three overloads add to the same set, so adding the same listener twice keeps one entry
	 * and one removal drops it.
	 */
	public void addClientListener(IMediaStreamActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}	

	public void removeClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}	
	
	public void notifyActionPlay(String streamName, double startTime, double playLen, int playTransition)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners) {
			listener.onPlay(this,streamName, startTime, playLen,playTransition);
		}
	}
	
	public void notifyActionPause(boolean isPause,long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onPause(this,isPause, timecode);
	}

	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive the raw pause; the
	 * others are skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause,long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
		{
			if(listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onPauseRaw(this,isPause, timecode);
		}
	}

	public void notifyActionSeek(double offset)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onSeek(this,offset);
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onPublish(this, streamName, isRecord, isAppend);
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onUnPublish(this, streamName, isRecord, isAppend);
	}

	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
		{
			if(listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onMetaData(this, metaDataPacket);
		}
	}
	
	/**
	 * Codec information goes only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
		{
			if(listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, videoCodecInfo);
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
		{
			if(listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, audioCodecInfo);
		}
	}
	
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener : listeners)
			listener.onStop(this);
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Returns whatever the shared IOPerformanceCounter returns after adding; the loss and in
	 * counters below work the same way.
	 */
	public long incrementMediaOutBytes(long bytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, messages);
	}
	
	public long incrementMediaLossBytes(long bytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, messages);
	}	

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}
	
	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the vhost name, application name, one of two fixed fragments chosen by isPlay, the
	 * application instance name and the stream name, so a play stream and a publish stream with
	 * the same name get different keys.
	 */
	public String getCacheName()
	{
		String cacheName = parent.getVHost().getName()
				+""+ parent.getAppName()
				+""+ (isPlay ? Base64.toString(-6 - -3, "") : Base64.toString(126 + 40, ""))
				+""+ parent.getAppInstanceName()
				+"" + name;
		return cacheName;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * All four file lookups go through the application instance's stream file mapper, so the
	 * parent must have an application instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String contentPath,String streamName,String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, contentPath, streamName, ext);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String contentPath,String streamName,String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, contentPath, streamName, ext);
	}
	
	public abstract void trim();

	public abstract void publish();

	/**
	 * Null without a client; otherwise the client's per-stream audio object.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Prefers the client's per-stream data object and falls back to the client's response object
	 * for id 3. Every ResponseFunction built by the send methods takes this value.
	 */
	public AMFObj getRespAMFDataObj()
	{
		if (client != null)
		{
			AMFObj amfObj = client.getRespAMFDataObj(this);
			if(amfObj == null)
				amfObj = client.getResponseAMFObj(3);
			return amfObj;
		}
		return null;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public void updateLoggingDuration()
	{
		// Divides the elapsed time by 1000 before publishing it; 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 79 + 43), new Double(elapsedTime.getTime()/1000.0));
	}

	/**
	 * Removes the global log values this stream publishes, so values from one stream do not linger
	 * into another stream's log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(3 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 3 * 45));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 29 * 47));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 169 / 52));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(-47 - 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(18 + 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(685 / 103, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(1164 / 216, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -17 - 45));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -7 - 38));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -24 - -37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(936 / 179, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.toString(17 - 55, ""));
	}
	
	/**
	 * Publishes the byte counts, stream id and name, then a URI built from the client's URI and
	 * the name. When a query string is present it is published and appended to the full URI;
	 * otherwise the query keys are removed. Play streams with a player then add the player's
	 * values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(25 * 23, ""),new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(746 / 120, ""),new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(9 * 61, ""),getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(19 * 39, ""),getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(-55 - -7, ""),getName());
	
		IClient client = getClient();
		String name = getName();
		if(name == null)
			name = "";
		
		// Without a client the URI starts with an empty string, and an empty name adds nothing.
		String uri = (client == null ? "" : client.getUri()) + (name.length() > 0 ? ""+getName() : "");
		
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 30 + 96),uri);
		
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.toString(-22 - -3, ""),queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 196 / 35),queryStr);
			uri = uri + "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -19 - -5));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -35 - 28));			
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(-30 - -22, ""),uri);
		
		if(isPlay() && player != null)
			player.updateLoggingValues();
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Non-zero only for a play stream with a player; publish streams report 0.0, and size()
	 * follows the same rule.
	 */
	public double length()
	{
		double length = 0.0;
		if(isPlay && player != null)
			length = player.length();
		return length;
	}
	
	public long size()
	{
		long size = 0;
		if(isPlay && player != null)
			size = player.size();
		return size;
	}	

	/**
	 * Deletes the file mapped for reading when it exists; an exception is logged and not rethrown.
	 */
	public void clear()
	{
		File streamFile = getStreamFileForRead();
		if(streamFile != null && streamFile.exists())
			try { streamFile.delete();}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.toString(55 - -19, "")+e.toString());
			}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopEvent;
	}

	public boolean isSendRecordStopLogEvent() 
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopEvent) 
	{
		this.sendRecordStopLogEvent = sendRecordStopEvent;
	}

	public boolean isSendPublishStopLogEvent() 
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopEvent) 
	{
		this.sendPublishStopLogEvent = sendPublishStopEvent;
	}

	/**
	 * Returns four flags: read, write, audio sample and video sample access. Each flag is true
	 * when its access string passes the first test. Otherwise the string is split into trimmed
	 * tokens and the flag is true only if fileName starts with a non-empty token. For example,
	 * tokens live and vod admit live/cam1 and reject other/cam1. The client must be non-null.
	 */
	public boolean[] getAccess(IClient client,String fileName)
	{
		String streamReadAccess = client.getStreamReadAccess();
		String streamWriteAccess = client.getStreamWriteAccess();
		String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
		String streamVideoSampleAccess = client.getStreamVideoSampleAccess();
		
		boolean[] allowAccess = new boolean[4];
		
		if(streamReadAccess.equals(""))
			allowAccess[0] = true;
		else if(!streamReadAccess.equals(""))
		{
			allowAccess[0] = false;
			
			String[] tokens = streamReadAccess.split(Base64.toString(10 - 29, ""));
			for(int i=0;i<tokens.length;i++)
			{
				String token = tokens[i].trim();
				if(token.length() > 0 && fileName.startsWith(token))
				{
					allowAccess[0] = true;
					break;
				}
			}
		}
		else
			allowAccess[0] = false;

		if(streamWriteAccess.equals(""))
			allowAccess[1] = true;
		else if(!streamWriteAccess.equals(""))
		{
			allowAccess[1] = false;
			String[] tokens = streamWriteAccess.split(Base64.toString(217 / 70, ""));
			for(int i=0;i<tokens.length;i++)
			{
				String token = tokens[i].trim();
				if(token.length() > 0 && fileName.startsWith(token))
				{
					allowAccess[1] = true;
					break;
				}
			}
		}
		else
			allowAccess[1] = false;

		if(streamAudioSampleAccess.equals(""))
			allowAccess[2] = true;
		else if(!streamAudioSampleAccess.equals(""))
		{
			allowAccess[2] = false;
			String[] tokens = streamAudioSampleAccess.split(Base64.toString(803 / 190, ""));
			for(int i=0;i<tokens.length;i++)
			{
				String token = tokens[i].trim();
				if(token.length() > 0 && fileName.startsWith(token))
				{
					allowAccess[2] = true;
					break;
				}
			}
		}
		else
			allowAccess[2] = false;

		if(streamVideoSampleAccess.equals(""))
			allowAccess[3] = true;
		else if(!streamVideoSampleAccess.equals(""))
		{
			allowAccess[3] = false;
			String[] tokens = streamVideoSampleAccess.split(Base64.toString(1153 / 242, ""));
			for(int i=0;i<tokens.length;i++)
			{
				String token = tokens[i].trim();
				if(token.length() > 0 && fileName.startsWith(token))
				{
					allowAccess[3] = true;
					break;
				}
			}
		}
		else
			allowAccess[3] = false;
	
		return allowAccess;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider readMetaDataProvider)
	{
		metaDataProvider = readMetaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode,
			AMFPacket audioCodecConfigPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode,
			AMFPacket videoCodecConfigPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizer)
	{
		return null;
	}
	
	/**
	 * Joins the client id and src through a fixed literal when there is a client; otherwise it
	 * uses src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		if(client != null)
			return client.getClientId()+""+src;
		return src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names before forwarding, so the getters match what the player was given.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer,String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;

		if(player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * Get the onMetaData publish videocodecid value
	 * @return
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	/**
	 * Sets the onMetaData publish videocodecid value
	 */
	public void setPublishVideoCodecId(int value)
	{
	}

	/**
	 * Get the onMetaData publish audiocodecid value
	 * @return
	 */
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	/**
	 * Sets the onMetaData publish audiocodecid value
	 */
	public void setPublishAudioCodecId(int value)
	{
	}
	
	/**
	 * Returns whether the publish stream is ready; always true here
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return true;
	}
	
	/**
	 * Prefixes the application instance's context string when there is one; otherwise the stream
	 * name alone is returned.
	 */
	public String getContextStr()
	{
		String ctxStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
			ctxStr = appInstance.getContextStr() + "" + ctxStr;
		return ctxStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * Stores both names and forwards them to dvrPlayer when it is set.
	 */
	public void initDvrRepeating(String dvrRecorder,String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;

		if(dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}	
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * Returns null when the map was never created or has no entry; getLiveStreamDvr behaves the
	 * same.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dvrRecorder)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				liveStreamDvrRecorder = dvrMap.get(dvrRecorder);
		}
		
		return liveStreamDvrRecorder;
	}
	
	private final void ensureDvrMap()
	{
		if(dvrMap == null)
			dvrMap = new HashMap<String,ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a new map filled under dvrLock, so callers can iterate it while recorders are added
	 * or removed.
	 */
	public Map<String,ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String,ILiveStreamDvrRecorder> dvrMapCopy = new HashMap<String,ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				dvrMapCopy.putAll(dvrMap);
		}
		return dvrMapCopy;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrRecorder)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				liveStreamDvrRecorder = dvrMap.get(dvrRecorder);
		}
		return liveStreamDvrRecorder;
	}

	/**
	 * Returns the removed recorder, or null when there was none.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String dvrRecorder)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				liveStreamDvrRecorder = dvrMap.remove(dvrRecorder);
		}
		
		return liveStreamDvrRecorder;
	}
	
	/**
	 * Creates the map on first use and replaces any recorder already stored under the name.
	 */
	public void putDvrRecorder(String dvrRecorder,ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(dvrRecorder, liveStreamDvrRecorder);
		}
	}
	
	/**
	 * Unsynchronized on its own; it must run under transcoderLock, as putLiveStreamTranscoder
	 * does.
	 */
	private final void ensureTranscoderMap()
	{
		if(transcoderMap == null)
			transcoderMap = new HashMap<String,ILiveStreamTranscoder>();
	}

	/**
	 * Returns a new map filled under transcoderLock, so callers can iterate it safely.
	 */
	public Map<String,ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String,ILiveStreamTranscoder> transcoderMapCopy = new HashMap<String,ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				transcoderMapCopy.putAll(transcoderMap);
		}
		return transcoderMapCopy;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoder)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				liveStreamTranscoder = transcoderMap.get(transcoder);
		}
		return liveStreamTranscoder;
	}
	
	/**
	 * Returns the removed transcoder, or null when the map is absent or has no entry.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoder)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				liveStreamTranscoder = transcoderMap.remove(transcoder);
		}
		
		return liveStreamTranscoder;
	}
	
	/**
	 * Creates the map on first use and replaces any transcoder already stored under the name.
	 */
	public void putLiveStreamTranscoder(String transcoder,ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(transcoder, liveStreamTranscoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
}
