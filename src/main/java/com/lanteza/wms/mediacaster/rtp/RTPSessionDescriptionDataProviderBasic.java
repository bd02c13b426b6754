/*
 * Builds the SDP text a MediaCaster needs to open an RTP stream, then watches that source for
 * changes. getSessionDescriptionData picks one of four routes from the source name. It writes a
 * single-port SDP itself from a URI and its query, fetches one through an RTSP worker, downloads
 * one over HTTP, or reads a file under the stream storage path. The HTTP and file routes record a
 * CRC32 checksum or the file's modified time and length, which doIdle later compares, calling
 * forceReset on the MediaCaster when they differ. One lock guards all shared state; the background
 * SDPHTTPCheck takes it to report its result, and sessionStop clears that state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Holds at most one RTSP worker and one watched file or HTTP URL at a time; a later successful
 * load replaces them.
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Upper bound in bytes (25 x 1024) passed to the HTTP download of the SDP; the file route uses
	 * its own 2 MB limit instead.
	 */
	public static final long MAXSDPFILESIZE = 25600; // 25kb

	// This is the current RTSP worker object when downloading an SDP over RTSP.
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;

	// Used to protect class data.
	private Object lock = new Object();

	// Other default parameter values. These can be overridden from the MediaCaster properties.
	private int sessionTimeout = 8000; // 8sec
	/**
	 * Milliseconds passed to the RTSP worker's doConnect.
	 */
	private int connectionTimeout = 8000; // 8sec
	/**
	 * Milliseconds between file change checks in doIdle; doIdle requires a positive value, so zero
	 * or less disables them.
	 */
	private int fileIdleThreshold = 0; // 0sec (never check)
	/**
	 * Milliseconds between background HTTP re-downloads; only values above zero start checks.
	 */
	private int sdpCheckInterval = 0; // 0sec (never check)

	// HTTP SDP Settings
	private long lastHttpCheckTime = -1; // unknown
	/**
	 * Set only after a successful HTTP download; while it is non-null, doIdle keeps monitoring
	 * that URL.
	 */
	private String httpSdpUrl = null; // unknown
	/**
	 * CRC32 of the bytes first downloaded, the baseline each SDPHTTPCheck compares against.
	 */
	private Checksum checksum = null; // unknown
	/**
	 * True from the moment doIdle submits a check until that check's run ends, so at most one
	 * check is in flight.
	 */
	private boolean httpCheckRunning = false; // HTTP SDP check not running
	/**
	 * Set by SDPHTTPCheck and read by doIdle; only sessionStop clears it.
	 */
	private boolean httpSdpChanged = false; // HTTP SDP has not changed.

	// File SDP Settings
	private String filePath = null; // unknown
	/**
	 * Time of the last load or file check, measured against fileIdleThreshold.
	 */
	private long fileLoadTime = -1; // unknown
	/**
	 * Modified time and length captured at load; a difference in either on a later check counts as
	 * a change.
	 */
	private long fileLastModified = -1; // unknown
	private long fileLength = -1; // unknown
	
	// The MediaCaster for this RTPSessionDescriptionDataProviderBasic.
	private MediaCaster mediaCaster = null;

	public RTPSessionDescriptionDataProviderBasic()
	{
	}
	
	/**
	 * This function allows the IRTPSessionDescriptionDataProvider implementation to specify
	 * its settings. The RTPSessionDescriptionDataProviderBasic implementation gets its
	 * settings for sessionTimeout, connectionTimeout, fileIdleThreshold and sdpCheckInterval.
	 * 
	 * @param mediaCaster
	 *   The MediaCaster instance that will use the
	 *   RTPSessionDescriptionDataProviderBasic to load SDP data.
	 */
	public void init(MediaCaster mediaCaster)
	{
		// Kept so getSessionDescriptionData can load the MediaCaster properties into its contexts;
		// without init those contexts keep their own defaults.
		this.mediaCaster = mediaCaster;
		this.sessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.regionMatches("", 27 + 54),this.sessionTimeout);
		this.connectionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.regionMatches("", 59 * 31),this.connectionTimeout);

		// Each setting is read under two property names in turn, each time with the current value
		// as the fallback, so a value under the second name overrides the first.
		this.fileIdleThreshold = mediaCaster.getProperties().getPropertyInt(JSON.regionMatches("", 12 + 101),this.fileIdleThreshold);
		this.fileIdleThreshold = mediaCaster.getProperties().getPropertyInt(Base64.toString(2 - 61, ""),this.fileIdleThreshold);

		this.sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.toString(96 + 63, ""),this.sdpCheckInterval);
		this.sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.toString(4 - 3, ""),this.sdpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.regionMatches("", 957 / 175)+this.sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.toString(35 + 62, "")+this.connectionTimeout);
	}

	/**
	 * Returns the session description data for the specified sdpFile.
	 * 
	 * @param appInstance
	 *   The application instance used to resolve stream aliases and the stream storage path.
	 *   
	 * @param sdpFile
	 *   The stream name, path or URL from which the SDP data is loaded or built.
	 *   
	 * @param verbosity
	 *   0 - also log informational messages and warnings.<br>
	 *   Any other value - most of these messages are suppressed.<br>
	 * 
	 * @param sessionDescriptionSessionHandler
	 *   Not used by this implementation.
	 * 
	 * @param mediaCaster
	 *   The MediaCaster passed on to the stream alias resolution.
	 * 
	 * @return
	 *   The RTPSessionDescriptionData instance with SDP data and the stream and provider contexts.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpFile,
			int verbosity,
			IRTPSessionDescriptionSessionHandler sessionDescriptionSessionHandler,
			IMediaCaster mediaCaster)
	{
		// The stream and RTSP contexts are created fresh on each call and handed back inside the
		// result; only the timeouts below are written back to fields.
		RTPSessionDescriptionData rtpSessionDescriptionData = new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtspProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		
		String postReturnSDPData = null;
		byte[] sdpBytes = null;
		JSON jsonObj = null;
		boolean isJSONSource = false;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		
		// Load the MediaCaster properties into the stream and RTSP provider contexts.
		if(this.mediaCaster != null)
		{
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rtspProviderContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		// Pass the created contexts on with the session description data.
		rtpSessionDescriptionData.setRTPStreamContext(rtpStreamContext);
		rtpSessionDescriptionData.setRTPProviderContext(rtspProviderContext);

		// Resolve any stream alias.
		String resolvedStreamName = sdpFile;
		// Alias resolution casts to ApplicationInstance, so appInstance must be that concrete
		// class.
		resolvedStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(resolvedStreamName, mediaCaster);
		sdpFile = resolvedStreamName;
		if(sdpFile != null && sdpFile.length() > 0)
		{
			if(sdpFile.trim().startsWith(""))
			{
				try
				{
					String v;
					// A source given as JSON is parsed here. Its URI, when present, replaces
					// sdpFile and marks the source so the transport-stream settings are later
					// taken from the JSON. A parse error nulls sdpFile, so no route runs and the
					// result carries null SDP data.
					jsonObj = new JSON(sdpFile);
					
					// Keep the original value when the JSON holds no URI.
					if((v=RTPStreamContext.getURI(jsonObj)) != null)
					{
						sdpFile = v;
						isJSONSource = true;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.toString(25 + 27, "")+e.toString()+" "+sdpFile);
					sdpFile = null;
				}
			}
		}
		
		// Override the timeouts with the RTSP provider context settings if available.
		sessionTimeout = rtspProviderContext.rtspSessionTimeout.get(sessionTimeout);
		connectionTimeout = rtspProviderContext.rtspConnectionTimeout.get(connectionTimeout);
	
		if(sdpFile != null)
		{
			// Single-port source: the session description is built here.
			if(sdpFile.indexOf(JSON.regionMatches("", 23 * 37)) >= 0)
			{
				singlePort = true;
				
				if(verbosity == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 271 / 63)+appInstance.getContextStr()+JSON.regionMatches("", 39 * 53)+sdpFile);

				String uri = sdpFile;
				String serverIP = null;
				int serverPort = -1;
				String uriQuery = null; 
				
				try
				{
					// A URI that fails to parse leaves serverIP null, which skips SDP building and
					// only logs a warning.
					URI uriObj = new URI(uri);
					if(uriObj != null)
					{
						serverIP = uriObj.getHost();
						serverPort = uriObj.getPort();
						uriQuery = uriObj.getQuery();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.toString(-40 - 29, "")+e.toString());
				}
				
				if(serverIP != null)
				{
					String sdp = "";
					
					// The same clock-seeded random number is written into the header twice, once
					// as sessionNum and once as sdpTimeNum.
					int sessionNum = new Random(System.currentTimeMillis()).nextInt();
					int sdpTimeNum = sessionNum;

					sdp+=JSON.regionMatches("", -16 - -18);
					sdp+=Base64.toString(51 * 25, "")+sessionNum+" "+sdpTimeNum+JSON.regionMatches("", 730 / 194);
					sdp+=Base64.toString(1042 / 180, ""); 
					sdp+=Base64.toString(-35 - 41, ""); 
					sdp+=Base64.toString(34 - 1, "");
					sdp+=Base64.toString(59 * 19, "")+serverIP+"\n";
					sdp+=Base64.toString(37 * 51, "")+serverPort+JSON.regionMatches("", 34 - 12);
					sdp+=Base64.toString(22 - -14, ""); 
					sdp+=JSON.regionMatches("", 69 + 95);

					String tsAudioPID = null;
					String tsAudioLanguage = null;
					String tsVideoPID = null;
					String tsProgramID = null;
					int tsAudioBitrate = -1;
					int tsVideoBitrate = -1;
					
					// The query is split into entries; each is trimmed, empty ones are skipped,
					// and the rest are divided into a name and a value.
					if(uriQuery != null)
					{
						String[] nvPairs = uriQuery.split(Base64.toString(23 * 37, ""));
						for(int i=0; i<nvPairs.length; i++)
						{
							String nv = nvPairs[i].trim();
							if(nv.length() > 0)
							{
								String name = nv;
								String value = null;
								
								int eqIdx = nv.indexOf("");
								if(eqIdx >= 0)
								{
									name = nv.substring(0,eqIdx).trim();
									value = nv.substring(eqIdx+1).trim();
								}
							
								// Names are compared ignoring case and unknown names are ignored.
								// A bitrate that does not parse as an integer stays -1 and is
								// later left out.
								if(name.equalsIgnoreCase(Base64.toString(-16 - 47, "")))
									tsAudioPID = value;
								else
									if(name.equalsIgnoreCase(JSON.regionMatches("", -15 - -48)))
										tsVideoPID = value;
									else
										if(name.equalsIgnoreCase(Base64.toString(5 - 4, "")))
											tsProgramID = value;
										else
											if(name.equalsIgnoreCase(Base64.toString(58 + 121, "")))
												tsAudioLanguage = value;
											else
												if(name.equalsIgnoreCase(Base64.toString(70 - 25, "")))
													try { tsAudioBitrate = Integer.parseInt(value); } catch (Exception e) {}
												else
													if(name.equalsIgnoreCase(JSON.regionMatches("", -49 - -34))) 
														try { tsVideoBitrate = Integer.parseInt(value); } catch (Exception e) {}
													
							}
						}
					}

					
					RTPDePacketizerMPEGTSContext packetizerMPEGTSContext = rtpSessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					
					// For a JSON source the JSON settings win: any filter set in the JSON (not -1
					// or null) replaces the value from the query, and the JSON may also change the
					// timeouts.
					if(isJSONSource)
					{
						packetizerMPEGTSContext.loadSettings(jsonObj);
						rtpStreamContext.loadSettings(jsonObj);
						rtspProviderContext.loadSettings(jsonObj);
						
						if(packetizerMPEGTSContext.audioPIDFilter.get(-1) != -1)
							tsAudioPID = packetizerMPEGTSContext.audioPIDFilter.get(-1).toString();
						if(packetizerMPEGTSContext.videoPIDFilter.get(-1) != -1)
							tsVideoPID = packetizerMPEGTSContext.videoPIDFilter.get(-1).toString();
						if(packetizerMPEGTSContext.programIDFilter.get(-1) != -1)
							tsProgramID = packetizerMPEGTSContext.programIDFilter.get(-1).toString();
						if(packetizerMPEGTSContext.audioLanguageFilter.get(null) != null)
							tsAudioLanguage = packetizerMPEGTSContext.audioLanguageFilter.get(null);
						tsAudioBitrate = packetizerMPEGTSContext.audioBitrate.get(tsAudioBitrate);
						tsVideoBitrate = packetizerMPEGTSContext.videoBitrate.get(tsVideoBitrate);

						sessionTimeout = rtspProviderContext.rtspSessionTimeout.get(sessionTimeout);
						connectionTimeout = rtspProviderContext.rtspConnectionTimeout.get(connectionTimeout);
					}
					else
					{
						// Without JSON the query values are pushed into the depacketizer context;
						// bitrates of zero or less are not set.
						if(tsAudioPID != null)
							packetizerMPEGTSContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(tsAudioPID));
						if(tsVideoPID != null)
							packetizerMPEGTSContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(tsVideoPID));
						if(tsProgramID != null)
							packetizerMPEGTSContext.programIDFilter.set(MediaCasterStreamContext.getInt(tsProgramID));
						if(tsAudioLanguage != null)
							packetizerMPEGTSContext.audioLanguageFilter.set(tsAudioLanguage);
						if(tsAudioBitrate > 0)
							packetizerMPEGTSContext.audioBitrate.set(tsAudioBitrate);
						if(tsVideoBitrate > 0)
							packetizerMPEGTSContext.videoBitrate.set(tsVideoBitrate);
					}
					
					// Only values that are present end up in the SDP, each on its own line.
					if(tsAudioPID != null)
						sdp+=Base64.toString(107 / 35, "")+tsAudioPID+"\n";
					if(tsVideoPID != null)
						sdp+=Base64.toString(4 - 55, "")+tsVideoPID+"\n";
					if(tsProgramID != null)
						sdp+=Base64.toString(728 / 123, "")+tsProgramID+"\n";
					if(tsAudioLanguage != null)
						sdp+=Base64.toString(98 - 36, "")+tsAudioLanguage+"\n";
					if(tsAudioBitrate > 0)
						sdp+=JSON.regionMatches("", -7 - -30)+tsAudioBitrate+"\n";
					if(tsVideoBitrate > 0)
						sdp+=JSON.regionMatches("", 1188 / 223)+tsVideoBitrate+"\n";
					
					postReturnSDPData = sdp;
				}
				else
					if(verbosity == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 3 * 37)+sdpFile);
			}
			else
			if(sdpFile.indexOf(Base64.toString(9 * 43, "")) >= 0)
			{
				// RTSP route: the worker negotiates the ports, and the result reports this through
				// setPortsNegotiated.
				portsNegotiated = true;
				
				String rtspServerURL = sdpFile;
				boolean rtspServerConnectResult = false;
				
				// Any earlier worker is closed before the new one is made, so this provider drives
				// only one RTSP connection. The connect runs while holding the lock, so
				// sessionStart, sessionStop and doIdle wait for it.
				synchronized(this.lock)
				{
					if(this.rtspWorker != null)
						this.rtspWorker.close();
					this.rtspWorker = null;

					this.rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance,rtpSessionDescriptionData.getRTPProviderContext());
					rtspServerConnectResult = this.rtspWorker.doConnect(rtspServerURL,this.connectionTimeout);
				}
				
				if(rtspServerConnectResult)
				{						
					// Wait for the worker to provide the SDP data.
					long startTimerMili = System.currentTimeMillis(); 
					
					// Polls the worker every 250 ms until it has SDP data or sessionTimeout
					// elapses; with the default 8000 ms that is about 32 polls. An interrupted
					// sleep ends the wait with no data.
					while(true)
					{
						String workerSDPData = null;
						synchronized(this.lock)
						{
							workerSDPData = this.rtspWorker.getSDPData();
						}
						
						if(workerSDPData != null)
						{
							postReturnSDPData = workerSDPData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.toString(815 / 159, "")+appInstance.getContextStr()+JSON.regionMatches("", 762 / 115));
							break;
						}
						
						if((System.currentTimeMillis() - startTimerMili) > this.sessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 33 * 39));
							break;
						}

						try { Thread.sleep(250); } catch (Exception e) {	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", 35 - 21)+e.toString()); break; }
					}
				}
				else
				{
					// A failed connect drops the worker, so later idle and session calls have
					// nothing to forward to.
					if(verbosity == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.toString(330 / 62, "")+sdpFile);

					synchronized(this.lock)
					{
						if(this.rtspWorker != null)
							this.rtspWorker.close();
						this.rtspWorker = null;
					}
				}				
			}
			else 
			if(sdpFile.indexOf(JSON.regionMatches("", 25 * 47)) >= 0)
			{
				// HTTP route: the body is downloaded whole, up to MAXSDPFILESIZE bytes.
				String httpSdpUrlStr = sdpFile;
				
				if(verbosity == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.toString(53 * 51, "")+appInstance.getContextStr()+JSON.regionMatches("", -52 - 45)+sdpFile);

				sdpBytes = HTTPUtils.HTTPRequestToByteArray(httpSdpUrlStr,JSON.regionMatches("", -30 - -50),null,null,null,MAXSDPFILESIZE);
				
				// The URL is remembered, with a CRC32 of the bytes and the time, only when the
				// download returned data; otherwise it is cleared and doIdle does not monitor it.
				synchronized(this.lock)
				{
					this.httpSdpUrl = null;
					if(sdpBytes != null)
					{
						this.httpSdpUrl = sdpFile;
						this.checksum = new CRC32();
						this.checksum.update(sdpBytes, 0, sdpBytes.length);
						this.lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				
				if(sdpBytes != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.regionMatches("", 465 / 70)+sdpBytes.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 724 / 123));

			}
			else
			{
				// File route: the name is appended to the stream storage path, and the file is
				// read only if it exists and its canonical path stays inside that folder.
				String sdpFullPath = appInstance.getStreamStoragePath() + "" + sdpFile;
				
				if(verbosity == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.toString(604 / 104, "")+appInstance.getContextStr()+Base64.toString(53 * 13, "")+sdpFullPath.replace("", ""));

				File file = new File(sdpFullPath);
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					// Files over 2 MB (2,097,152 bytes) are refused with a warning.
					int fileSize = (int) file.length();
					if (fileSize <= (1024 * 1024 * 2))
					{
						BufferedInputStream bis = null;
						try
						{
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);

							int bufferSize = 4096;
							int readLen = 0;
							byte[] buffer = new byte[bufferSize];

							// Reads in 4096-byte chunks until read returns no more data; a
							// 10,000-byte file takes three reads of 4096, 4096 and 1808 bytes.
							bis = new BufferedInputStream(new FileInputStream(file));
							while ((readLen = bis.read(buffer, 0, bufferSize)) > 0)
								dos.write(buffer, 0, readLen);
							
							sdpBytes = bos.toByteArray();
							// The file's modified time and length are recorded only after a full
							// read, so a read error leaves the previous watch state in place.
							synchronized(this.lock)
							{
								this.filePath = sdpFullPath;
								this.fileLastModified = file.lastModified();
								this.fileLength = file.length();
								this.fileLoadTime = System.currentTimeMillis();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.toString(57 * 51, "")+sdpFullPath+JSON.regionMatches("", 61 + 51)+e.toString());
						}
						
						// The stream is closed in its own try, so a close error is logged
						// separately and does not discard bytes already read.
						try
						{
							if (bis != null)
								bis.close();
							bis = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.toString(52 - 9, "")+sdpFullPath+JSON.regionMatches("", 35 * 5)+e.toString());
						}
							
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 96 + 117) + sdpFullPath + Base64.toString(59 - 46, "") + fileSize);
				}
				else
					if(verbosity == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.toString(18 - -43, "") + sdpFullPath.replace("", ""));
			}				
		}

		if(sdpBytes != null)
		{
			try
			{
				// The bytes are decoded with the platform default charset.
				postReturnSDPData = new String(sdpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", 41 - 47)+sdpFile+JSON.regionMatches("", 491 / 139)+e.toString());
			}
		}

		// Passes through filterSessionDescriptionData so subclasses can rewrite the text; the text
		// is null when no route produced data.
		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(postReturnSDPData));
		rtpSessionDescriptionData.setPortsNegotiated(portsNegotiated);
		rtpSessionDescriptionData.setSinglePort(singlePort);
		
		return rtpSessionDescriptionData;
	}
	
	/**
	 * Checks the watched file and HTTP source and pumps the RTSP worker. When the SDP source
	 * changed or vanished, it calls forceReset on the MediaCaster and returns true.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean resetMediaCaterInstance = false;
		
		long currentTime = System.currentTimeMillis();

		synchronized (this.lock)
		{
			// Check if sdpFile has changed.
			if(this.filePath != null && this.fileIdleThreshold > 0 && (currentTime - this.fileLoadTime) > this.fileIdleThreshold)
			{
				try
				{	    	
					File file = new File(this.filePath);
					if(file.exists())
					{
						long times[] = new long[2];
						
						times[0] = file.lastModified();
						times[1] = file.length();
						
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.toString(-64 + 119, "")+file.getAbsolutePath()+JSON.regionMatches("", 28 - 1)+this.fileLastModified+""+times[0]+Base64.toString(211 / 64, "")+this.fileLength+""+times[1]);

						// Clearing filePath stops further checks until the SDP is loaded again.
						if(this.fileLastModified != times[0] || this.fileLength != times[1])
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 11 * 5)+file.getAbsolutePath()+Base64.toString(56 + 19, "")+this.fileLastModified+""+times[0]+Base64.toString(81 + 120, "")+this.fileLength+""+times[1]);
							this.filePath = null;
							resetMediaCaterInstance = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.toString(60 - -21, "")+file.getAbsolutePath()+Base64.toString(25 * 15, ""));
						this.filePath = null;
						resetMediaCaterInstance = true;
					}
				}
				catch(Exception e) {}
				
				// fileLoadTime is advanced even when the check threw, so a failing check retries
				// only after another full threshold.
				this.fileLoadTime = currentTime;
			}

			if(this.httpSdpUrl != null)
			{
				// A change reported by the background check triggers the reset. httpSdpUrl is
				// cleared so no more checks start, while the flag itself stays set until
				// sessionStop.
				if(httpSdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.toString(35 * 17, "")+this.httpSdpUrl+Base64.toString(124 - 40, ""));
					this.httpSdpUrl = null;
					resetMediaCaterInstance = true;
				}
				else
				{
					if(sdpCheckInterval > 0)
					{
						// A new check goes to the virtual host thread pool only when the interval
						// has passed and no earlier check is still running.
						if((currentTime - lastHttpCheckTime) > sdpCheckInterval && !this.httpCheckRunning)
						{
							// Skip this round if a check is already running.
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(this.httpSdpUrl,this.checksum));
							this.httpCheckRunning = true;
							this.lastHttpCheckTime = currentTime;
						}
					}
				}
			}

			// The RTSP worker is idled only when no reset is pending.
			if(!resetMediaCaterInstance)
				if(this.rtspWorker != null)
					this.rtspWorker.doIdle();
		}

		// forceReset is called after the lock is released, so the reset does not run while this
		// provider's lock is held.
		if(resetMediaCaterInstance)
			mediaCaster.forceReset();
		
		return resetMediaCaterInstance;
	}
	
	// This simply returns what was passed in sdpData. 
	// Subclasses may override this to modify the data.
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}

	/**
	 * Compares canonical paths, which resolve relative segments and links, so a name that climbs
	 * out of the storage folder is rejected. The separator is appended to the base before the
	 * prefix test, so a base of /data/content does not admit /data/content2/x. Any error returns
	 * false.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			String base = new File(basePath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch(Exception e)
		{
			return false;
		}
	}
	

	// This hook allows developers to easily log rtsp request dumps.
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		// The request text is built only when debug logging is on.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if(logger.isDebugEnabled())
			logger.debug(Base64.toString(61 - -17, "")+rtspRequest.toString());
	}

	/**
	 * Forwards the session start to the RTSP worker when one exists; file and HTTP sources need
	 * nothing here.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(this.lock)
		{
			if(this.rtspWorker != null)
				this.rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Closes the RTSP worker and clears all file and HTTP watch state, including a pending change
	 * flag, so doIdle stops checking until the next load.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(this.lock)
		{
			if(this.rtspWorker != null)
				this.rtspWorker.close();
			this.rtspWorker = null;
			
			this.filePath = null;
			this.fileLastModified = -1;
			this.fileLength = -1;
			this.fileLoadTime = -1;
			
			this.httpSdpUrl = null;
			this.lastHttpCheckTime = -1;
			this.checksum = null;
			this.httpSdpChanged = false;
		}
	}
	
	/**
	 * Background check, run once per submission by doIdle, that downloads the URL again and
	 * compares its CRC32 with the baseline. A download that returns nothing counts as a change,
	 * while an exception counts as none. Either way it clears httpCheckRunning under the
	 * provider's lock, so the next interval can start another check.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url,Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		
		public void run()
		{
			byte[] sdpBytes = null;

			boolean hasChanged = false;
			
			try
			{
				sdpBytes = HTTPUtils.HTTPRequestToByteArray(this.url, JSON.regionMatches("", 823 / 127), null, null);

				if(sdpBytes != null)
				{
					Checksum currentChecksum = new CRC32(); 
					currentChecksum.update(sdpBytes, 0, sdpBytes.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.regionMatches("", 37 * 35)+this.url+Base64.toString(-19 - -27, "")+ currentChecksum.getValue()+""+this.checksum.getValue());

					// The SDP data has changed.
					if(currentChecksum.getValue() != this.checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 47 * 63)+this.url+Base64.toString(925 / 212, "")+currentChecksum.getValue()+""+this.checksum.getValue());
						hasChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 91 + 49)+this.url+JSON.regionMatches("", 846 / 121));
					hasChanged = true;
				}
			}
			catch(Exception e) {}
			
			synchronized(lock)
			{
				if(hasChanged)
					httpSdpChanged = true;
				httpCheckRunning = false;
			}
		}
	}

	public MediaCaster getMediaCaster() 
	{
		return mediaCaster;
	}

	/**
	 * Replaces the MediaCaster whose properties getSessionDescriptionData loads into its contexts.
	 */
	public void setMediaCaster(MediaCaster mediaCaster) 
	{
		this.mediaCaster = mediaCaster;
	}
}
