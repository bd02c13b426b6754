/*
 * Holds the state of one media track in an RTP session and moves its packets in both directions.
 * It reads codec configuration and connection data from track info, negotiates transport in setup,
 * then either binds UDP ports or registers interleaved handlers on the RTSP session. Incoming
 * packets reach the two inner handler classes, which pass them to the depacketizer that setup
 * creates in publish mode. Outgoing packets go through sendRTPMessage and sendRCTPMessage, either
 * framed on the RTSP output stream or sent as UDP datagrams. Most fields are guarded by the owning
 * RTPStream's stream lock, so setStream must run before those accessors, while the out-port
 * numbers use this object's own monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "";
	public static final String STREAMINFO_TIMESCALE = "";
	public static final String STREAMINFO_CHANNELCOUNT = "";
	public static final String STREAMINFO_PARAMETERSETS = "";
	public static final String STREAMINFO_CLIPRECT = "";
	public static final String STREAMINFO_CONFIG = "";
	public static final String STREAMINFO_CONFIGURATION = "";
	public static final String STREAMINFO_PROFILELEVELID = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "";
	public static final String STREAMINFO_CONSTANTSIZE = "";
	public static final String STREAMINFO_CONSTANTDURATION = "";
	public static final String STREAMINFO_MAXDISPLACEMENT = "";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "";
	public static final String STREAMINFO_SIZELENGTH = "";
	public static final String STREAMINFO_INDEXLENGTH = "";
	public static final String STREAMINFO_INDEXDELTALENGTH = "";
	public static final String STREAMINFO_CTSDELTALENGTH = "";
	public static final String STREAMINFO_DTSDELTALENGTH = "";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "";
	
	public static final int SAMPLES_PERFRAME = 1024;
	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 lie in the dynamic payload-type
	 * range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;	
	
	private String trackId = JSON.regionMatches("", -12 - 48);
	private RTPStream rtpStream = null;
	/**
	 * Name/value pairs describing the track, read by extractCodecConfigFromTrackInfo and the
	 * profile-level-id and config getters; every access goes through the stream lock.
	 */
	private Map<String,String> trackInfoMap = new HashMap<String,String>();
	/**
	 * isStreamTrack tests for 0, isAudio for 8 and isVideo for 9; any other value makes all three
	 * false.
	 */
	private int trackType = 0;
	
	/**
	 * Zero or less means unknown; the width and height getters then try to fill these values
	 * lazily from the codec config.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
		
	/**
	 * One handler pair per track, reused both for the UDP ports created in bind and for
	 * interleaved registration in attachToWMSSession.
	 */
	private HandleRTPMessage rtpHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpHandler = new HandleRTCPMessage(this);
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	private boolean autoInterleave = false;
	
	/**
	 * setCodecConfig keeps sps and pps derived from codecConfig, but
	 * extractCodecConfigFromTrackInfo sets all three independently.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;	
	/**
	 * For RTSP publish, setup overwrites this default: it becomes true only for a non-interleaved
	 * multicast bind host.
	 */
	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;
	
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	/**
	 * True means the next send failure is logged. The flag is cleared after one logged failure and
	 * reset by bind, so each bind logs at most one RTP and one RTCP send error.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * -1 means unset. Out ports hold the client's UDP ports, or the channel numbers when
	 * interleaved.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Defaults that the connection data in extractCodecConfigFromTrackInfo, a ttl transport
	 * parameter in setup, or a matched multicast destination can override.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private boolean rtcpEnabled = true;
	/**
	 * Passed to the packetizer on every bind; in setup only an MPEG-TS output stream changes it,
	 * based on the first transport entry.
	 */
	private boolean rtpWrapped = true;
	/**
	 * Set in setup when the stream's preset destination agrees with the requested multicast mode.
	 * bind then creates no ports, and getTransportStr reports the destination instead.
	 */
	private boolean destinationMatched = false;
	private String rtspSetupURL = null;
	
	/**
	 * Built lazily by the out-address getters and never reset in this class, so later port changes
	 * are not picked up once an address exists.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;
	/**
	 * Makes getProfileLevelIdBytes validate and warn only on the first successful decode for this
	 * track.
	 */
	private boolean profileLevelIdPending = true;
	
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;
		
    /**
     * Receives RTP datagrams or interleaved RTP frames for this track and feeds them to the
     * depacketizer while holding the stream lock.
     */
    class HandleRTPMessage implements IRTPMessageHandler
    {
    	private RTPTrack track = null;
    	
    	public HandleRTPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}
    	
        public void handleMessage(SocketAddress sourceAddress, byte[] receiveBytes,int offset,int length)
        {
			RTPStream rtpStream = track.getRTPStream();			
			IMediaStream stream = null;
			
			// synchronize to the stream
			Object streamLock = rtpStream.getStreamLock();
			// Holding the stream lock serialises depacketizing with the other code that touches
			// stream state; touch records activity on the stream.
			synchronized (streamLock)
			{
				// track data flowing in and out of the stream
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(sourceAddress, track, receiveBytes, offset, length);
			}

			// Session counters are updated outside the lock, and this happens even when no
			// depacketizer is present.
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length,1);	

			stream = rtpStream.getStream();
			
			if (stream != null)
			{	
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				
				// Assumes the media stream is a MediaStream. Pending direct messages are flushed
				// after each packet, under the same lock.
				if (((MediaStream)stream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{	
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}				
        }
    }
    
    /**
     * Same flow as HandleRTPMessage, except that packets go to handleRTCPPacket on the
     * depacketizer.
     */
    class HandleRTCPMessage implements IRTPMessageHandler
    {
    	RTPTrack track = null;
    	
    	public HandleRTCPMessage(RTPTrack track)
    	{
    		this.track = track;
    	}
    	
        public void handleMessage(SocketAddress sourceAddress, byte[] receiveBytes,int offset, int length)
        {
       		RTPStream rtpStream = track.getRTPStream();
       		IMediaStream stream = null;
       		
            // synchronize to the stream
            Object streamLock = rtpStream.getStreamLock();
            synchronized (streamLock)
            {
            	// track data flowing in and out of the stream
            	rtpStream.touch();
            	if (dePacketizer != null)
            		dePacketizer.handleRTCPPacket(sourceAddress, track, receiveBytes, offset, length);
			}

           	rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length,1);	

   			stream = rtpStream.getStream();
   			
			if (stream != null)
			{	
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				
				if (((MediaStream)stream).isSendDirectMessages())
    			{
    				synchronized (streamLock)
    				{	
    					((MediaStream)stream).processSendDirectMessages();
                	}				
		        }
			}				
        }
    }    
    
    public RTPTrack(String trackId)
    {
    	this.trackId = trackId;
   		// Each track draws the next SSRC from the shared generator at construction; setSSRC can
   		// replace it later.
   		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
    }
    
    public String getTrackId()
    {
    	return trackId;
    }
    
    public void setTrackId(String trackId)
    {
    	this.trackId = trackId;
    }
    
    public RTPStream getStream()
    {
    	return rtpStream;
    }
    
    public void setStream(RTPStream rtpStream)
    {
    	this.rtpStream = rtpStream;
    }
 
    public String getOutHost()
    {
    	// Falls back to the stream's out host when none is set on the track, so rtpStream must be
    	// non-null here.
    	if (outHost == null)
    		return rtpStream.getOutHost();
    	
    	return outHost;
    }
    
    public void setOutHost(String outHost)
    {
    	this.outHost = outHost;
    }
    
    public String getHost()
    {
    	// Same fallback to the stream-level host as getOutHost.
    	if (host == null)
    		return rtpStream.getHost();
    	
    	return host;
    }

    public void setHost(String host)
    {
    	this.host = host;
    }
    
    public boolean isStreamTrack()
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		return (trackType == 0);
    	}
    }

    public boolean isAudio()
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		return (trackType == 8);
    	}
    }

    public boolean isVideo()
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		return (trackType == 9);
    	}
    }
   
	public int getTrackType()
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		return trackType;
    	}
    }
    
	public void setTrackType(int trackType)
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		this.trackType = trackType;
    	}
    }
    
    public List<String> getTrackInfoKeys()
    {
    	// Returns a copy made under the lock, so callers can iterate it without holding the stream
    	// lock.
    	List<String> list = new ArrayList<String>();
    	synchronized (rtpStream.getStreamLock())
    	{
    		list.addAll(trackInfoMap.keySet());
    	}
    	
    	return list;
    }
    
    public void addTrackInfo(String name, String value)
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		trackInfoMap.put(name, value);
    	}
    }
    
    public String getTrackInfo(String name)
    {
    	String value = null;
    	
    	synchronized (rtpStream.getStreamLock())
    	{
    		value = trackInfoMap.get(name);
    	}
    	
    	return value;
    }
    
    /**
     * Returns -1 while the RTPStream has no media stream; the same holds for getAudioCodecId.
     */
    public int getVideoCodecId()
    {
   		int codecId = -1;
   		IMediaStream stream = rtpStream.getStream();
   		if (stream != null)
   			codecId = stream.getPublishVideoCodecId();
   		
   		return codecId;
    }
    
    public int getAudioCodecId()
    {
   		int codecId = -1;
   		IMediaStream stream = rtpStream.getStream();
   		if (stream != null)
   			codecId = stream.getPublishAudioCodecId();
   		
   		return codecId;
    }
 
    /**
     * Parses codecConfig with the current video codec id to fill all four dimensions. It does
     * nothing for non-video tracks, for a missing config, or when the parser returns null. Callers
     * already hold the stream lock, and the nested locking works because Java monitors are
     * reentrant.
     */
    private final void updateVideoDimensions()
    {
    	if (!isVideo())
    		return;

		byte[] codecConfigBytes = codecConfig;
      		
   		if (codecConfigBytes != null)
   		{
   			ICodecConfigInfoVideo config = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfigBytes);
   			if (config != null)
   			{
   		    	synchronized (rtpStream.getStreamLock())
   		    	{
   		    		frameWidth = config.getFrameWidth();
   		    		frameHeight = config.getFrameHeight();
   		    		displayWidth = config.getDisplayWidth();
   		    		displayHeight = config.getDisplayHeight();
   		    	}
   			}
   		}
    }
    
    public int getDisplayWidth()
    {
    	int dw = 0;
		
    	synchronized (rtpStream.getStreamLock())
    	{
    		if (displayWidth <=0)
    			updateVideoDimensions();
    		
    		// Falls back to the frame width; for example, a display width of 0 and a frame width
    		// of 1280 return 1280.
    		if (displayWidth > 0)
    			dw = displayWidth;
    		else
   				dw = frameWidth;
    	}
    	
    	return dw;
    }

    public int getFrameWidth()
    {
    	int fw = 0;
		
    	synchronized (rtpStream.getStreamLock())
    	{
    		if (frameWidth <=0)
    			updateVideoDimensions();
    		
   			// Can still return 0 when no config exists or the config cannot be parsed.
   			fw = frameWidth;
    	}
    	
    	return fw;
    }

    public void setFrameWidth(int width)
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		frameWidth = width;
    	}
    }

    public void setDisplayWidth(int width)
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		displayWidth = width;
    	}
    }

    public int getDisplayHeight()
    {
    	int dh = 0;
    	
    	synchronized (rtpStream.getStreamLock())
    	{
    		if (displayHeight <=0)
    			updateVideoDimensions();
    		
    		// Falls back to the frame height, in the same way as getDisplayWidth.
    		if (displayHeight > 0)
    			dh = displayHeight;
    		else
   				dh = frameHeight;
    	}
    	
    	return dh;
    }

    public int getFrameHeight()
    {
    	int fh = 0;
		
    	synchronized (rtpStream.getStreamLock())
    	{
    		if (frameHeight <=0)
    			updateVideoDimensions();
    		
   			fh = frameHeight;
    	}
    	
    	return fh;
    }

    public void setDisplayHeight(int height)
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		displayHeight = height;
    	}
    }

    public void setFrameHeight(int height)
    {
    	synchronized (rtpStream.getStreamLock())
    	{
    		frameHeight = height;
    	}
    }
    
    public boolean isCodecConfig()
    {
    	boolean configExists = false;
  
    	synchronized (rtpStream.getStreamLock())
    	{
    		configExists = (codecConfig != null);
    	}

    	return configExists;
    }
    
    public byte[] getSPS()
    {
    	byte[] spsBytes = null;
    	
    	synchronized (rtpStream.getStreamLock())
    	{
    		spsBytes = sps;
    	}
    	
    	return spsBytes;
    }
    
    public List<byte[]> getPPS()
    {
    	List<byte[]> ppsList = null;
    	
    	synchronized (rtpStream.getStreamLock())
    	{
    		ppsList = pps;
    	}
    	
    	return ppsList;
    }
    
    public byte[] getCodecConfig()
    {
    	byte[] config = null;
    	
    	synchronized (rtpStream.getStreamLock())
    	{
    		config = codecConfig;
    	}
    	
    	return config;
    }
    
    public void setCodecConfig(byte[] bytes)
    {
    	// sps and pps are cleared first so stale sets never outlive a new config. If
    	// breakApartAVCC returns null, both stay null; passing null clears all three fields.
    	synchronized (rtpStream.getStreamLock())
    	{
    		this.codecConfig = bytes;
    		this.pps = null;
    		this.sps = null;
    		
    		if (this.codecConfig != null)
    		{
    			H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
    			if (codecConfigParts != null)
    			{
    				this.pps = codecConfigParts.ppss;
    				this.sps = codecConfigParts.sps;
    			}
    		}
    	}
    }

    public byte[] getConfigBytes()
    {
		byte[] configBytes = null;

   		// Returns null when the track info entry is absent; otherwise the value is decoded from
   		// hex.
   		String base16Config = this.getTrackInfo(JSON.regionMatches("", 719 / 217));
   		if (base16Config != null)
		    configBytes = BufferUtils.decodeHexString(base16Config);      
		
    	return configBytes;
    }

   /**
    * Returns the three profile-level-id bytes from track info: profile_idc, constraint flags and
    * level_idc. Returns null when the stream ignores profile-level-id, when the entry is absent,
    * or when hex decoding throws.
    */
   public byte[] getProfileLevelIdBytes()
   {
    	byte[] profileLevelIdBytes = null;
    	String profileLevelIdStr = this.getTrackInfo(JSON.regionMatches("", 37 * 11));
    	RTPStream stream = getStream();

    	if (!(stream != null && stream.isRTPIgnoreProfileLevelId()) && profileLevelIdStr != null)
    	{
	    	try
	    	{
	    		profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelIdStr.replace("", "").replace("", ""));
	    	}
	    	catch (Exception e)
	    	{
	    		profileLevelIdBytes = null;
	    	}
	     	
	    	// Validation and its warnings run once per track, on the first non-null decode.
	    	if (profileLevelIdBytes != null && profileLevelIdPending)
	    	{
	    		profileLevelIdPending = false;
	       	
	    		if (profileLevelIdBytes.length == 3)
	    		{
	        		// For example, decoded bytes 42 E0 1E give profile 66 and level 30; byte 1
	        		// holds the constraint flags and is not checked.
	        		int profile = profileLevelIdBytes[0] & 0xff;
	        		int level = profileLevelIdBytes[2] & 0xff;
	        		
	        		boolean validProfile = H264Utils.isValidProfile(profile);
	        		boolean validLevel = H264Utils.isValidLevel(level);
	        		
	        		if (validProfile == false)
	        			WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 641 / 213)+profile+Base64.toString(663 / 143, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
	        		
	        		if (validLevel == false)
	        			WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 11 * 29)+level+Base64.toString(22 - 7, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
	    		}
	    		else
	    			WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.toString(-57 + 60, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
	    	}
    	}     	

    	return profileLevelIdBytes;
   }


	/**
	 * Builds codecConfig, sps and pps from track info and reads the connection data that sets
	 * host, TTL and address count. For video, base64 parameter-set NAL units are assembled into an
	 * H.264 config. For audio, a config is taken from a base64 or a hex entry.
	 */
	public void extractCodecConfigFromTrackInfo()
    {
    	String paramSetStr = null;
    	List<byte[]> ppsList = null;
    	byte[] spsBytes = null;
   		byte[] config = null;  	

    	if (this.isVideo() == true)
    	{
  	   		if (config == null)
    		{
    			paramSetStr = this.getTrackInfo(JSON.regionMatches("", 3 * 29));
    			
    			// optionally ignore the parameter sets given in the track info
    			if (rtpStream.isRTPIgnoreSPropParameterSets())
    				paramSetStr = null;
    			
    			if (paramSetStr != null)
	    		{
    				// Each non-empty entry after splitting is one base64 NAL unit; entries that
    				// are blank or fail to decode are skipped.
    				String nalStrs[] = paramSetStr.split(JSON.regionMatches("", 34 + 61));
    				int ppsCount = 0;
    				for (int s=0;s<nalStrs.length;s++)
    				{
    					if (nalStrs[s].trim().length() <= 0)
    						continue;

    					byte[] nals = Base64.decode(nalStrs[s].trim());
    					if (nals == null)
    						continue;
    					
    					// The NAL type is the low five bits of the first byte: 7 is an SPS and 8
    					// is a PPS, for example 0x67 & 0x1f = 7 and 0x68 & 0x1f = 8. Other types
    					// are ignored, and a later SPS replaces an earlier one.
    					int nt = (nals[0] & 0x1f);
    					if (nt == 7)
    						spsBytes = nals;
    					else if (nt == 8)
    					{
	    					if (ppsList == null)
	    						ppsList = new ArrayList<byte[]>();
	    					
   	    					ppsList.add(nals);
   	    					ppsCount++;
    					}
    				}

    				// A config needs one SPS and at least one PPS. If formatH264CodecConfig
    				// throws, the exception is logged and config stays null.
    				if (spsBytes != null && ppsCount > 0)
	    			{
	    				try
	    				{
	    					config = RTPUtils.formatH264CodecConfig(spsBytes,ppsList,getProfileLevelIdBytes());
	    				}
	    				catch(Exception e)
	    				{
	        	    		WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 85 + 6)+e.toString());
	    				}
	    			}
	    			else
					{
	    				// Explains which part was missing when no config could be built.
	    				if (spsBytes == null)
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 86 - 49));
	    				
	    				if (ppsList == null)
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.toString(13 * 23, ""));
	    				else if (ppsList.size() == 0)
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.toString(-18 - 33, ""));
					}
	    		}
    		}
    	}
    	else if (this.isAudio() == true)
    	{		
   	   		paramSetStr = this.getTrackInfo(Base64.toString(-63 - -28, ""));
   	    	if (paramSetStr != null)
   	    	{
   	    		// The base64 config entry is read only when the first entry matches a specific
   	    		// value, compared case-insensitively.
   	    		if (paramSetStr.equalsIgnoreCase(JSON.regionMatches("", 21 * 49)))
   	    		{
   	    			paramSetStr = this.getTrackInfo(Base64.toString(21 * 5, ""));
   	    			if (paramSetStr != null)
   	   	    			config = Base64.decode(paramSetStr);  	   	    			
   	    		}
   	    	}
   	    	
   	    	// check for audio configBytes
   	    	paramSetStr = this.getTrackInfo(JSON.regionMatches("", 52 - -34));
   	   		// The hex entry is read second, so when both exist it overwrites the base64 result.
   	   		if (paramSetStr != null)
   	   			config = BufferUtils.decodeHexString(paramSetStr);    	    		  
    	}
   		
   		// An existing codecConfig is replaced only when a new one was found; unlike
   		// setCodecConfig, sps and pps are not derived from it here.
   		if (config != null)
   			this.codecConfig = config;
    	
    	// For video, sps and pps are overwritten even with null, so ignored or missing parameter
    	// sets clear any previous values.
    	if (this.isVideo() == true)
    	{
			this.sps = spsBytes;
			this.pps = ppsList;
    	}

		String sdpHostAndPort = this.getTrackInfo(Base64.toString(525 / 77, ""));
		// Track-level connection data takes precedence; otherwise the stream-level value is used.
		if (sdpHostAndPort == null)
			sdpHostAndPort = this.getStream().getStreamInfo(JSON.regionMatches("", 821 / 133));
		
		if (sdpHostAndPort != null)
		{
			String sa[] = sdpHostAndPort.split(JSON.regionMatches("", 28 + 49));
			// At least three fields are required, and the third is taken as the address; shorter
			// values leave host unchanged.
			if (sa.length >= 3)
			{
				sdpHostAndPort = sa[2];
				
				// An address with further fields yields host, TTL and address count in that order.
				// A TTL or count that does not parse, or is negative, leaves the previous value.
				if (sdpHostAndPort.indexOf("")>=0)
				{
					String hports[] = sdpHostAndPort.split("");
					if (hports.length > 0)
						this.host = hports[0];
					
					if (hports.length > 1)
					{
						int ttl = -1;
						try { ttl = Integer.parseInt(hports[1]); } catch(Exception e) {}
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					
					if (hports.length > 2)
					{
						int addressCount = -1;
						try { addressCount = Integer.parseInt(hports[2]); } catch(Exception e) {}
						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}
				}
				else
					this.host = sdpHostAndPort;
			}
		}
    }

	/**
	 * The out-port accessors lock this track's monitor rather than the stream lock.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int portNum)
	{
		this.rtpOutPortNum = portNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int portNum)
	{
		this.rtcpOutPortNum = portNum;
	}

	public IVHost getVHost()
    {
    	return rtpStream.getVHost();
    }
    
    /**
     * Returns null when the stream has no vhost; bind, addPorts and unbind use the result without
     * a null check.
     */
    public RTPContext getRTPContext()
    {
    	IVHost vhost = rtpStream.getVHost();
    	if (vhost != null)
    		return vhost.getRTPContext();

    	return null;
    }

	/**
	 * Pushes rtpWrapped to the packetizer, then creates and binds the RTP port and, when RTCP is
	 * enabled, the RTCP port. Port creation is skipped when a matched destination or interleaving
	 * carries the data.
	 */
	public void bind() 
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);
		
		if (!destinationMatched && !interleaved)
		{
			String bindToHost = resolveBindHost();

			String destinationHost = getOutHost();
			if (destinationHost == null)
				destinationHost = getRTPStream().getOutHost();

			boolean isMulticast = false;
			
			// Publish decides multicast by the local bind host, and play decides it by the
			// destination host.
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindToHost);
			else
				isMulticast = NetworkUtils.isAddressMulticast(destinationHost);
			
			// Unicast without reserved ports acquires a pair in which RTCP is RTP plus one, for
			// example 6970 and 6971. Multicast keeps whatever in-port numbers were set.
			if (isMulticast == false && rtpInPortNum < 0)
			{
				RTPContext rtpContext = this.getRTPContext();		
				rtpInPortNum = rtpContext.acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}
			
			// 1: publish, 2: play
			int mode = getRTPStream().isModePublish() ? 1 : 2;
			
			// Port objects survive repeated binds; handler, TTL and address count are reapplied
			// and bind is called again each time.
			if (this.rtpPort == null)
			{
				this.rtpPort = new RTPPort(bindToHost, rtpInPortNum, destinationHost, rtpOutPortNum, isMulticast);
				this.rtpPort.setTrack(this);
			}
			
			if (this.rtpPort != null)
			{			
				this.rtpPort.setHandler(this.rtpHandler);		
				this.rtpPort.setTTL(rtpTTL);
				this.rtpPort.setAddressCount(rtpAddressCount);
			    this.rtpPort.bind(mode);
			}
			
			// setup turns RTCP off when the transport gives only one port, so no RTCP port is made
			// then.
			if (this.isRTCP())
			{			
				if (this.rtcpPort == null)
				{
					this.rtcpPort = new RTPPort(bindToHost, rtcpInPortNum, destinationHost, this.rtcpOutPortNum, isMulticast);
					this.rtcpPort.setTrack(this);
				}
				
				if (this.rtcpPort != null)
				{			
					this.rtcpPort.setHandler(this.rtcpHandler);
					
					this.rtcpPort.setTTL(rtcpTTL);
					this.rtcpPort.setAddressCount(rtcpAddressCount);
					this.rtcpPort.bind(mode);
				}
			}	
		}

		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	/**
	 * Shuts down and drops both ports, then returns the reserved in-ports to the context and marks
	 * them unset with -1.
	 */
	public void unbind() 
	{
		if (this.rtpPort != null)
        	this.rtpPort.shutdown();
		
  		this.rtpPort = null;
        
  		if (this.rtcpPort != null)
        	this.rtcpPort.shutdown();
          
  		this.rtcpPort = null;
  		
		if (rtpInPortNum > 0)
		{
	        RTPContext rtpContext = this.getRTPContext();		

			// An even port followed by its RTCP neighbour, such as 6970 and 6971, is released as
			// one pair using the RTP port; any other combination releases each port number
			// separately.
			if ((rtpInPortNum % 2) == 0 && (rtpInPortNum+1) == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
			
        rtpInPortNum = -1;
        rtcpInPortNum = -1;
	}
	 
	/**
	 * Unbinds first, then lets the depacketizer release its per-track state before the reference
	 * is dropped.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{    	
    	unbind();
    	if (dePacketizer != null)
    		dePacketizer.shutdown(this);
    	
    	dePacketizer = null;
	}
	
    /**
     * RTSP unicast binds to the stream's RTSP bind address. Multicast, or a stream that is not
     * RTSP, binds to the track or stream host.
     */
    private final String resolveBindHost()
    {
    	boolean isMulticast = false;
    	String bindToHost = null;
    	
    	String hostAddress = getHost();
		if (hostAddress != null && hostAddress.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(hostAddress);
		
		if (!isMulticast && rtpStream.isRTSP())
			bindToHost = rtpStream.getRTSPBindIpAddress();
		else
			bindToHost = getHost();
    
    	return bindToHost;
    }
    
	/**
	 * Does nothing if either in-port is already positive; 0 and -1 both let a new pair be
	 * acquired.
	 */
	public void addPorts() 
	{
		if (rtpInPortNum > 0 || rtcpInPortNum > 0)
			return;

        RTPContext rtpContext = this.getRTPContext();		
		rtpInPortNum = rtpContext.acquireUDPPortPair();
		rtcpInPortNum = rtpInPortNum + 1;
	}
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return this.rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return this.rtcpPort;
	}

	/**
	 * Only interleaved tracks register, keyed by their channel numbers, so the RTSP session can
	 * dispatch framed packets to these handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo) 
	{
		if (interleaved)
		{			
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpHandler);
		}
	}

	/**
	 * Clears every interleave handler on the session, not only this track's.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo) 
	{
		sessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * Binding happens only when handling the request itself, not its response; play follows the
	 * same rule.
	 */
	public void record(RTPRequestStatus requestStatus, boolean isResponse) 
	{
		// bind
		if (!isResponse)
			bind();
	}
	
	public void play(RTPRequestStatus requestStatus, boolean isResponse) 
	{
		// bind
		if (!isResponse)
			bind();
	}
	
	public void pause(RTPRequestStatus requestStatus) 
	{

	}
	
	public int getTimescale()
	{
    	synchronized (rtpStream.getStreamLock())
    	{
    		return timescale;
    	}		
	}
	
	public void setTimescale(int v)
	{
    	synchronized (rtpStream.getStreamLock())
    	{
    		timescale = v;
    	}		
	}

	public int getChannelCount()
	{
    	synchronized (rtpStream.getStreamLock())
    	{
    		return channelCount;
    	}		
	}
	
	public void setChannelCount(int v)
	{
    	synchronized (rtpStream.getStreamLock())
    	{
    		channelCount = v;
    	}		
	}
	
	public String getSampleType()
	{
    	synchronized (rtpStream.getStreamLock())
    	{
    		return sampleType;
    	}		
	}
	
	public void setSampleType(String v)
	{
    	synchronized (rtpStream.getStreamLock())
    	{
    		sampleType = v;
    	}		
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	/**
	 * Drops the port references without shutting them down or releasing port numbers, unlike
	 * unbind.
	 */
	public void clearPorts()
	{		
    	synchronized (rtpStream.getStreamLock())
    	{
    		rtpPort = null;
    		rtcpPort = null;
    	}
	}

	/**
	 * Parses the client's transport header into multicast mode, out ports or channels and TTL,
	 * creates the depacketizer for publish, and settles destination and interleaving for play. It
	 * then reserves in-ports unless a matched destination or interleaving makes them unnecessary.
	 * Errors after parsing set status 500, while parse errors are only logged.
	 */
	public void setup(RTPRequestStatus requestStatus, String trackTransport) 
	{					
			try
			{
				boolean multicast = false;
				String firstTransport =  null;
				if (trackTransport != null)
				{
					// The stream first picks the best matching transport, which is then split into
					// parameters. firstTransport is only the entry at index 0, so if that entry is
					// blank it stays null and play handling is skipped.
					trackTransport = rtpStream.transportFindBestMatch(trackTransport);
					String tSplit[] = trackTransport.split(Base64.toString(49 * 21, ""));
					for(int t = 0; t < tSplit.length; t++)
					{	
						
						String trans = tSplit[t].trim();
						
						if (trans.length() <= 0)
							continue;
						
						if (t == 0)
							firstTransport = trans;
						
						// A later multicast or unicast parameter overrides an earlier one.
						if (trans.startsWith(JSON.regionMatches("", 33 + 112)))
						{
							multicast = true;
						}
						else if (trans.startsWith(Base64.toString(15 * 39, "")))
						{
							multicast = false;
						}					
						else if (trans.startsWith(JSON.regionMatches("", 40 - -43)))
						{		
							// Trailing content is cut off before the port value is located. Two
							// numbers set the RTP and RTCP out ports, while one number sets only
							// RTP and turns RTCP off. A number that fails to parse leaves the
							// previous ports unchanged.
							int is = trans.indexOf("");
							if (is >= 0)
								trans = trans.substring(0,is);						
							
							is = trans.indexOf("");
							if (is < 0)
								is = trans.indexOf("");
							
							if (is >= 0)
							{
								String rtpRtcpPorts[] = trans.substring(is+1).split(JSON.regionMatches("", 19 * 35));
								if (rtpRtcpPorts.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(rtpRtcpPorts[0]);
										rtcpOutPortNum = Integer.parseInt(rtpRtcpPorts[1]);
									}
									catch(Exception e)
									{
									}
								}
								else if (rtpRtcpPorts.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(rtpRtcpPorts[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
						else if (trans.startsWith(JSON.regionMatches("", 257 / 75)))
						{	
							int is = trans.indexOf("");
							if (is >= 0)
							{
								String ttlStr = trans.substring(is+1);	
								int ttl = -1;
								try { ttl = Integer.parseInt(ttlStr); } catch(Exception e) {}
								// Only a positive TTL is accepted here, whereas connection data
								// also accepts 0.
								if (ttl > 0)
								{
									this.rtpTTL = ttl;
									this.rtcpTTL = ttl;
								}
							}
						}
						else if(trans.startsWith(JSON.regionMatches("", 95 + 23)))
						{
							// The track is marked interleaved even if no channel numbers follow;
							// channels are parsed the same way as client ports.
							this.interleaved = true;
							
							int is = trans.indexOf("");
							if (is < 0)
								is = trans.indexOf("");
							
							if (is >= 0)
							{
								String rtpRtcpPorts[] = trans.substring(is+1).split(Base64.toString(854 / 159, ""));
								
								if (rtpRtcpPorts.length >= 2)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(rtpRtcpPorts[0]);
										this.rtcpOutPortNum = Integer.parseInt(rtpRtcpPorts[1]);
									}
									catch(Exception e)
									{
									}
								}
								else if (rtpRtcpPorts.length >= 1)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(rtpRtcpPorts[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
					}
				}				
				
				RTPContext rtpContext = this.getRTPStream().getRTPContext();		
				try
				{	
					synchronized (rtpStream.getStreamLock())
					{					
						if (this.getRTPStream().isModePublish())
						{
							// The depacketizer item is looked up by the name that announce
							// resolved. Without a matching item, only a warning is logged and no
							// packets are depacketized.
							RTPDePacketizerItem item = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
							IApplicationInstance appInstance = this.getRTPStream().getAppInstance();

							if (this.getRTPStream().isRTSP() || this.getRTPStream().isRTSPPull())
							{
								String bindToHost = resolveBindHost();
								boolean isMulticast = false;
								
								if (bindToHost != null)
									isMulticast = NetworkUtils.isAddressMulticast(bindToHost);
								
								// Waiting for a first end is enabled only for non-interleaved
								// multicast publish.
								setWaitForFirstEnd(!this.isInterleaved() && isMulticast);
							}
							
							if (item != null)
								dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext,item,appInstance);
							else
								WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 31 * 19)+this.getSampleType()+"");
							
							if (dePacketizer != null)
								dePacketizer.startup(this);
						}
						else if (firstTransport != null) // PLAY 
						{
							// Check if requested destination matches destination (if it exists)
							RTPStream rtpStream = this.getRTPStream();
							RTPDestination rtpDestination = rtpStream.getRTPDestination();
							if (rtpDestination != null)
							{
								// A mismatch in multicast mode discards the stream's preset
								// destination. A match on multicast applies the destination TTL to
								// ports that must already exist.
								if (multicast == rtpDestination.isMulticast())
								{
									destinationMatched = true;
									if (rtpDestination.isMulticast())
									{
										this.getRTPPort().setTTL(rtpDestination.getTTL());
										this.getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
								else
								{
									rtpStream.setRTPDestination(null);
								}
							}
							
							if (!destinationMatched)
							{
								if (rtpStream.isMPEGTSOut())
								{
									if (firstTransport.startsWith(Base64.toString(865 / 223, "")))
								 	{
										this.rtpWrapped = false;
								 	}
								 	else if (firstTransport.startsWith(Base64.toString(-69 + 76, "")))
								 	{
								 		this.rtpWrapped = true;
								 	}							
								}
								
								// Auto interleaving takes a channel pair from the stream, for
								// example 4 for RTP and 5 for RTCP, and marks the track as
								// interleaved.
								if (firstTransport.endsWith(Base64.toString(55 + 55, ""))&& interleaved == false)
								{
									int interleavePair = getRTPStream().getAutoAllocateInterleavePorts();
									
									interleaved = true;
									autoInterleave = true;
									rtpOutPortNum = interleavePair;
									rtcpOutPortNum = interleavePair + 1;
								}
							}
						}
						
						// Returning here ends setup without reserving any in-ports.
						if (destinationMatched || interleaved)
							return;
						
						boolean isMulticast = false;

						String hostAddress = getHost();
						if (hostAddress != null && hostAddress.length() > 0)
							isMulticast = NetworkUtils.isAddressMulticast(hostAddress);
						
						if (!isMulticast )
						{
							// Resetting to 0 makes addPorts discard any ports from the session
							// description and acquire a fresh pair; multicast keeps the given
							// ports.
							if (rtpStream.isRTSP() && !rtpStream.isRTSPAlwaysUseSDPPorts())
							{
								rtpInPortNum = 0;
								rtcpInPortNum = 0;
							}
						}

						addPorts();
					}
				}
			    catch (Exception e)
				{
					RTSPStatics.setStatus(requestStatus, 500);
				}
			}	
			catch (Exception e)
			{	
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 63 * 31)+e.toString());		
				e.printStackTrace();
	   		}
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}
	
	public void setAnnounceData(String v)
	{
		this.announceData = v;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer packetizer = null;
		
		synchronized (rtpStream.getStreamLock())
		{
			packetizer = dePacketizer;
		}
		
		return packetizer;
	}
	
	public String getRTPDePacketizerName()
	{
		String name = null;
		
    	synchronized (rtpStream.getStreamLock())
    	{
    		name = this.dePacketizerName;
    	}
		
		return name;
	}	
	public void setRTPDePacketizerName(String name)
	{
    	this.dePacketizerName = name;		
	}
	
	/**
	 * Resolves the depacketizer name from the RTP context unless one was set; if none is found,
	 * the request fails with status 461.
	 */
	public void announce(RTPRequestStatus requestStatus) 
	{     	
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);

			if (dePacketizerName == null)
				RTSPStatics.setStatus(requestStatus, 461, JSON.regionMatches("", -20 - -14));
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.toString(59 * 9, "")+e.toString());
   		}
	}
	
	/**
	 * Extends the best-matching transport with the parameters this server chose. A matched
	 * destination reports destination host, ports and TTL; auto interleaving reports the allocated
	 * channels; UDP reports the server address and in-ports. Client-chosen interleaving adds
	 * nothing except the SSRC.
	 */
	public String getTransportStr(String trackTransport) 
	{
		RTPStream rtpStream = this.getRTPStream();
		
		String transportStr = rtpStream.transportFindBestMatch(trackTransport);
		
		String ssrcStr = "";
		if(rtpStream.getMode() == RTPStream.MODE_PLAY)
		{
            // In play mode, the SSRC is written in uppercase hex, for example 0x1a2b becomes 1A2B.
            String hex = Long.toHexString(getSSRC());
            while(hex.length() < 8)
            	hex = "" + hex;
            	
            hex = hex.toUpperCase();
            
			ssrcStr = Base64.toString(1434 / 254, "")+hex;
		}
		
		if (destinationMatched)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String destinationHost = null;
				int destinationPorts = -1;
				// A stream-wide destination uses one host and port; otherwise the video or audio
				// entry is chosen by track type. The ports are reported as p and p+1, for example
				// 5000 and 5001.
				if (rtpDestination.isStream())
				{
					destinationHost = rtpDestination.getHost();
					destinationPorts = rtpDestination.getStreamPort();
				}
				else if (isVideo())
				{
					destinationHost = rtpDestination.getVideoHost();
					destinationPorts = rtpDestination.getVideoPort();					
				}
				else
				{
					destinationHost = rtpDestination.getAudioHost();
					destinationPorts = rtpDestination.getAudioPort();					
				}

				transportStr += Base64.toString(-18 - -47, "")+destinationHost+JSON.regionMatches("", 577 / 134)+destinationPorts+""+(destinationPorts+1)+Base64.toString(51 - -47, "")+rtpDestination.getTTL()+ssrcStr;
			}
		}
		else if (this.autoInterleave)
		{	
			String isrtcp = "";			
			// The RTCP channel or port is appended only while RTCP is enabled.
			if (this.isRTCP())
				isrtcp = ""+rtcpOutPortNum;
			
			transportStr += JSON.regionMatches("", 257 / 78)+rtpOutPortNum+isrtcp+ssrcStr;
		}
		else if(!interleaved)
		{	
			String streamAddr = this.getStream().getRTSPConnectionIpAddress();
			// The track host replaces the connection address when it is absent or equals one
			// specific value.
			if (streamAddr == null)
				streamAddr = this.getHost();
			else if (streamAddr.equals(Base64.toString(63 * 53, "")))
				streamAddr = this.getHost();
			
			String isrtcp = "";
			
			if (this.isRTCP())
				isrtcp = ""+this.getRTCPInPortNum();
			
			transportStr += JSON.regionMatches("", 773 / 157)+streamAddr+Base64.toString(1319 / 238, "")+this.getRTPInPortNum()+isrtcp+ssrcStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.regionMatches("", 729 / 115)+transportStr);
		
		return transportStr;
	}

	public void setInterleaved(boolean v) 
	{
    	synchronized (rtpStream.getStreamLock())
    	{
    		interleaved = v;
    	}			
	}
	
	public boolean isInterleaved() 
	{
    	synchronized (rtpStream.getStreamLock())
    	{
    		return interleaved;
    	}			
	}	
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}	
	
	public void checkSendMetadata(long timeCode)
	{
		this.rtpStream.checkSendMetadata(timeCode,this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return this.rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return this.rtpMapType;
	}

	public void setRTPMapType(int i)
	{
		this.rtpMapType = i;
	}

	public int getMMapType()
	{
		return mmapType;
	}

	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	/**
	 * A positive MPEG-TS bitrate configured on the stream overrides the track's own value, which
	 * defaults to -1.
	 */
	public int getBitrate()
	{
		int bitrate = this.bitrate;
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (this.isAudio())
			{
				int mpegTSAudioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (mpegTSAudioBitrate > 0)
					bitrate = mpegTSAudioBitrate;
			}
			else if (this.isVideo())
			{
				int mpegTSVideoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (mpegTSVideoBitrate > 0)
					bitrate = mpegTSVideoBitrate;
			}
		}
		
		return bitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public InetSocketAddress getRTPOutAddress()
	{
		// Uses the stream-level out host rather than getOutHost, and stays null until the out port
		// is positive.
		if (rtpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
	
			int outPortNum = getRTPOutPortNum();
			if (outPortNum > 0)
				rtpOutAddress = new InetSocketAddress(outHost, outPortNum);
		}
		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
	
			int outPortNum = getRTCPOutPortNum();
			if (outPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(outHost, outPortNum);
		}
		
		return rtcpOutAddress;
	}

	/**
	 * Interleaved sends write a four-byte header (a '$', the channel masked to 7 bits, and a
	 * two-byte length) followed by the payload; for example, channel 130 is sent as 2. UDP sends
	 * need a bound RTP port and a known out address. Counters are incremented even when sending
	 * fails or no address exists.
	 */
	public void sendRTPMessage(OutputStream outstr, byte[] buf,int offset,int length)
	{	
		if (interleaved)
		{
			try
			{				
				byte[] interleaveBuffer = new byte[4];
				interleaveBuffer[0] = '$';
				interleaveBuffer[1] = (byte) (rtpOutPortNum & 127);
				BufferUtils.intToByteArray(length, interleaveBuffer, 2, 2);
				outstr.write(interleaveBuffer, 0, interleaveBuffer.length);
				outstr.write(buf,offset,length);
			}
			catch (Exception e)
			{
				if(rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.regionMatches("", 606 / 194)+e.toString());
				
				rtpSendErrorLogged = false;
			}				
		}
		else
		{
			InetSocketAddress outAddress = getRTPOutAddress();
			if (outAddress != null)
				getRTPPort().sendResponse(buf, offset, length, outAddress);
		}
		
		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length,1L);	

		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}

	/**
	 * Same framing as sendRTPMessage, using the RTCP channel. Returns 4 plus the payload length
	 * for a successful interleaved write, for example 56 for 52 bytes, and returns 0 for UDP or
	 * after a failure.
	 */
	public int sendRCTPMessage(OutputStream outstr, byte[] buf,int offset,int length)
	{   
		int resultBytes = 0;
		
		if (interleaved)
		{
			try
			{
				byte[] interleaveBuffer = new byte[4];
				interleaveBuffer[0] = '$';
				interleaveBuffer[1] = (byte) (rtcpOutPortNum & 127);
				
				BufferUtils.intToByteArray(length, interleaveBuffer, 2, 2);
				outstr.write(interleaveBuffer, 0, interleaveBuffer.length);
				outstr.write(buf,offset,length);
				resultBytes += interleaveBuffer.length + length;				
			}
			catch (Exception e)
			{
				if(rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.toString(25 - -29, "")+e.toString());
				
				rtcpSendErrorLogged = false;
			}			
		}
		else
		{
			InetSocketAddress outAddress = getRTCPOutAddress();
			if (outAddress != null)
				getRTCPPort().sendResponse(buf, offset, length, outAddress);
		}
		
		rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(length,1L);	
		
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		
		return resultBytes;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpHandler;
	}

	public boolean isRTCP()
	{
		return rtcpEnabled;
	}
	
	/**
	 * setup turns this off when the transport supplies only an RTP port or channel.
	 */
	public void setRTCP(boolean b)
	{
		rtcpEnabled = b;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(codecId);
		}		
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(codecId);
		}		
	}

	public int getRTPTTL()
	{	
		return rtpTTL;
	}
	
	public void setRTPTTL(int rtpTTL)
	{	
		this.rtpTTL = rtpTTL;
	}
	
	public int getRTCPTTL()
	{	
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int rtcpTTL)
	{	
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
	
	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}
	
	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}

	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}
	
	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}
}
