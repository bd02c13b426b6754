/*
 * Builds a chunk index for an H.264 file in a QuickTime-style (moov atom) container and fills each
 * chunk with RTMP-framed packets, optionally with caption data packets mixed in. indexFile reads
 * settings once, estimates bitrate from each track's byte size and duration, and records frame
 * size and AVC level/profile. It then splits the timeline into index items, cutting at video key
 * frames, or into fixed time slices when there are none. fillChunk later turns one index item into
 * a MediaReaderH264Chunk through the base class, may hand the packets to a transcoder destination,
 * and writes them into the output chunk. Both methods hold this.lock, and insertCaptions uses the
 * caption provider chosen during indexFile.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reader for one media file; the chunk boundaries produced by indexFile are the only input
 * fillChunk uses to select samples.
 */
public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	/**
	 * Used only as the first format argument of the warning logged when no caption delegate can be
	 * created.
	 */
	private static final Object captionsDelegateWarning = JSON.regionMatches("", 738 / 240);
	/**
	 * Milliseconds taken off the chunk target so a key frame a little early still closes a chunk:
	 * with the defaults, a cut is allowed once 2000 - 150 = 1850 ms have passed.
	 */
	private int indexTolerance = 150;
	private int chunkDurationMillis = 2000;
	/**
	 * How close, in milliseconds, a key frame must be to the requested play start to be used as
	 * the first chunk's start.
	 */
	private int keyFrameToleranceMillis = 500;
	/**
	 * Ensures the settings are read only once per reader, even when several index items are built.
	 */
	private boolean needsPropertyLoad = true;
	/**
	 * Delegate class name passed to the timed-text factory; properties can replace this default.
	 */
	protected String captionsDelegateClass = Base64.toString(21 * 7, "");
	/**
	 * Language id and provider chosen by initTimedTextDelegates; while the provider is null,
	 * insertCaptions adds nothing.
	 */
	private String captionsLanguageId = null;
    private ITimedTextProviderAMF captionsProvider = null;

	@Override
	public void open(String path, String rangeRequestHeader)
	{
		this.setCursorType(0);
		super.open(path, rangeRequestHeader);
	} 
	
	/**
	 * Each setting is looked up in turn under several keys, and the current field value is passed
	 * as the default. A later lookup therefore overrides an earlier one only when its key is
	 * present, and the field keeps its value otherwise.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if(this.needsPropertyLoad)
		{
    		IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
    		if(appContext != null)
    		{
                WMSProperties appProperties = appContext.getProperties();
    			WMSProperties timedtextProperties = appContext.getAppInstance().getTimedTextProperties();
    			// Despite the variable name, these come from the app instance's HTTP streamer
    			// properties.
    			WMSProperties vhostProperties = appContext.getAppInstance().getHTTPStreamerProperties();	
    			
    			this.indexTolerance = appProperties.getPropertyInt(Base64.toString(655 / 95, ""), this.indexTolerance);
    			this.indexTolerance = vhostProperties.getPropertyInt(Base64.toString(27 + 68, ""), this.indexTolerance);
    			this.keyFrameToleranceMillis = vhostProperties.getPropertyInt(Base64.toString(61 * 27, ""), this.keyFrameToleranceMillis);
    			
    			this.chunkDurationMillis = appProperties.getPropertyInt(Base64.toString(126 - 36, ""), this.chunkDurationMillis);
    			this.chunkDurationMillis = vhostProperties.getPropertyInt(Base64.toString(59 * 29, ""), this.chunkDurationMillis);
    			
    			// Four lookups alternate between app and streamer properties under different keys;
    			// the last key found wins.
    			this.optimizeFileReads = appProperties.getPropertyBoolean(JSON.regionMatches("", 21 - 63), this.optimizeFileReads);
    			this.optimizeFileReads = vhostProperties.getPropertyBoolean(Base64.toString(61 * 17, ""), this.optimizeFileReads);
    			this.optimizeFileReads = appProperties.getPropertyBoolean(JSON.regionMatches("", 45 - 34), this.optimizeFileReads);
    			this.optimizeFileReads = vhostProperties.getPropertyBoolean(Base64.toString(13 * 35, ""), this.optimizeFileReads);
    			
    			this.optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.toString(63 * 13, ""), this.optimizeFileReadsBufferSize);
    			this.optimizeFileReadsBufferSize = vhostProperties.getPropertyInt(JSON.regionMatches("", 8 - -12), this.optimizeFileReadsBufferSize);
    			
    			// Caption enabling alternates between app and timed-text properties in the same
    			// last-found-wins order.
    			this.captionsEnabled = appProperties.getPropertyBoolean(JSON.regionMatches("", 54 - -12), this.captionsEnabled);
    			this.captionsEnabled = timedtextProperties.getPropertyBoolean(JSON.regionMatches("", -45 - -35), this.captionsEnabled);
    			this.captionsEnabled = appProperties.getPropertyBoolean(Base64.toString(33 * 7, ""), this.captionsEnabled);
    			this.captionsEnabled = timedtextProperties.getPropertyBoolean(Base64.toString(25 * 57, ""), this.captionsEnabled);
    			this.captionsDelegateClass = appProperties.getPropertyStr(JSON.regionMatches("", -50 - -44), this.captionsDelegateClass);
    			this.captionsDelegateClass = timedtextProperties.getPropertyStr(JSON.regionMatches("", 1706 / 247), this.captionsDelegateClass);	
    		}
			// Cleared even when there is no application context, so a reader without one keeps its
			// defaults for good.
			this.needsPropertyLoad = false;
		}
	}
	
	/**
	 * Creates the delegate at most once, and only when captions are enabled. It indexes the timed
	 * text, then takes the first language whose provider implements the AMF interface, in the
	 * iteration order of the returned map.
	 */
	protected void initTimedTextDelegates(TimedTextRequest ttr)
	{
		if(this.captionsEnabled && this.captionsDelegate==null)
		{
			//only attempt to load delegate if captions are enabled
			this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, ttr), this.captionsDelegateClass);
			if(this.captionsDelegate == null)
			{
				// With no delegate, captionsProvider stays null and no captions are inserted.
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 1051 / 152), captionsDelegateWarning, this.captionsDelegateClass));
			}
			else
			{
				this.captionsDelegate.indexTimedText();
				Map<String, IVODTimedTextProvider> languagesMap = this.captionsDelegate.determineCaptionLanguages(ttr, ITimedTextProviderAMF.class);
				if(languagesMap!=null && !languagesMap.isEmpty())
				{
					//use the first AMF provider
					for(String lid : languagesMap.keySet())
					{
						IVODTimedTextProvider lp = languagesMap.get(lid);
						if(lp instanceof ITimedTextProviderAMF)
						{
							this.captionsProvider = (ITimedTextProviderAMF)lp;
							this.captionsLanguageId = lid;
							break;
						}
					}
				}
			}
		}
	}	

	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized(this.lock)
    	{	   	
	    	try
	    	{
	  			// A missing moov atom or track is not checked here; the resulting exception is
	  			// caught below and logged.
	  			QTAtommoov moovAtom = this.container.getMoovAtom();
				QTAtomtrak audioAtom = moovAtom.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak videoAtom = moovAtom.getVideoTrack(this.trackIndexVideo);

				int audioBitrate = 0;
				int videoBitrate = 0;
				
				int frameWidth = -1;
				int frameHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				
				int avclevel = -1;
				int avcprofile = -1;
				
				// Default MIME type; it is replaced only for files without a video track, with a
				// choice based on the audio codec id.
				String mime = JSON.regionMatches("", -60 - -45);
				
				if(audioAtom != null)
				{
					double duration = 0;
					long timeScale = audioAtom.getMdiaAtom().getTimescale();
					// Duration in seconds is track duration divided by timescale, e.g. 441000 /
					// 44100 = 10 s.
					duration = (double)audioAtom.getMdiaAtom().getDuration() / (double)timeScale;		
					long trackSize = this.cursor.audioGetTotalTrackSize();
					
					if(duration >= 0)
						audioBitrate = (int)Math.round((double)(trackSize*8)/duration);
					this.isPlayReadyEncryptedAudio = audioAtom.isPlayReadySampleInfo();
				}
				
				if(videoAtom != null)
				{
					QTAtomstbl stblAtom = null;
					stblAtom = videoAtom==null?null:videoAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					
					double duration = 0;
					long timeScale = videoAtom.getMdiaAtom().getTimescale();
					duration = (double)videoAtom.getMdiaAtom().getDuration() / (double)timeScale;
					long trackSize = this.cursor.videoGetTotalTrackSize();
					
					if(duration >= 0)
						videoBitrate = (int)Math.round((double)(trackSize*8)/duration);
					
					this.isPlayReadyEncryptedVideo = videoAtom.isPlayReadySampleInfo();
					
					if(stblAtom != null)
					{
						frameWidth = stblAtom.getFrameWidth();
						frameHeight = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
						
						AVCCData avccData = stblAtom.getAVCCData();
						if(avccData != null)
						{
							avclevel = avccData.getAvcLevel();
							avcprofile = avccData.getAvcProfile();
						}
					}
				}
				else if(this.audioCodec == 2)
				{
					mime = JSON.regionMatches("", -39 - -11);
				}
				else
				{
					mime = Base64.toString(39 * 15, "");
				}
				
				// Metadata text is stored on the item only when the utility returns one.
				String xmlMetaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if(xmlMetaData != null)
				{
					indexItem.setMetaData(xmlMetaData);
				}
				
				indexItem.setDuration(this.duration);
				indexItem.setCalculatedBitrate(audioBitrate+videoBitrate);
				
				// The -1 and 0 values mean unknown; only positive values are written, so the item
				// keeps its own values otherwise.
				if(frameWidth > 0)
					indexItem.setWidth(frameWidth);
				if(frameHeight > 0)
					indexItem.setHeight(frameHeight);
				if(displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if(displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				
				if(avclevel > 0)
					indexItem.setAvcLevel(avclevel);
				if(avcprofile > 0)
					indexItem.setAvcProfile(avcprofile);
				
				indexItem.setMimeType(mime);
				
				// Start, in milliseconds, of the chunk being built; each cut moves it forward.
				long timecodeStart = 0;
				
				//play start and duration in milliseconds
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				// With key frames, chunks start and end on key frame boundaries so each chunk can
				// be decoded from its first sample.
				int videoKeyFrameCount = this.cursor.getVideoKeyFrameCount();
				if(videoKeyFrameCount > 0)
				{
					long timecodeStartPrev = 0;
					long sampleStart = 0;
					long sampleStartPrev = 0;
					int indexCount = 0;
					boolean didPlayStart = false;
					boolean needsIndexFlush = true;

					for(int n=0;n<videoKeyFrameCount;n++)
					{
						long sample = this.cursor.getVideoKeyFrameSample(n);
						// A negative sample number is skipped and does not take part in any cut.
						if(sample < 0)
						{
							continue;
						}
						
						long timecode = this.cursor.videoSampleToTimecode(sample);
						
						long timeMs = this.cursor.videoTimecodeToTimeMillis(timecode);
						// Key frames before the play start are remembered. The first one at or
						// after it is used if within tolerance, otherwise the previous one.
						// Example with playStart 5000 and tolerance 500: key frames at 4000 and
						// 6000 give |6000-5000| = 1000, so the start is 4000; key frames at 4000
						// and 5200 give 200, so the start is 5200.
						if(!didPlayStart && playStart > 0)
						{
							if(timeMs < playStart)
							{
								timecodeStartPrev = timeMs;
								sampleStartPrev = sample;
								continue;
							}
							else
							{
								if(Math.abs(timeMs-playStart) < this.keyFrameToleranceMillis)
								{
									timecodeStart = timeMs;
									sampleStart = sample;
								}
								else
								{
									timecodeStart = timecodeStartPrev;
									sampleStart = sampleStartPrev;
								}
								didPlayStart = true;
							}
						}
						
						// The first key frame at or past the play window end closes the last
						// chunk, with its stop clamped to the file duration. A last sample of -2
						// marks this case, and the trailing flush below is skipped.
						if(playDuration > 0 && timeMs >= (playStart+playDuration))
						{
							HTTPStreamerSanJoseIndexItemH264 indexItemNew = new HTTPStreamerSanJoseIndexItemH264();
							indexItemNew.setIndex(++indexCount);
							indexItemNew.setStartTimecode(timecodeStart);
							indexItemNew.setStopTimecode(Math.min(playStart+playDuration, this.duration));

							indexItemNew.setStartVideoSample(sampleStart);
							indexItemNew.setLastVideoSample(-2L); 
							indexItem.addIndexItem(indexItemNew);
							needsIndexFlush = false;
							break;
						}
						else if((timeMs-timecodeStart) >= (this.chunkDurationMillis-this.indexTolerance))
						{
							HTTPStreamerSanJoseIndexItemH264 indexItemNew = new HTTPStreamerSanJoseIndexItemH264();
							indexItemNew.setIndex(++indexCount);
							indexItemNew.setStartTimecode(timecodeStart);
							indexItemNew.setStopTimecode(timeMs);
							indexItemNew.setStartVideoSample(sampleStart);
							indexItemNew.setLastVideoSample(sample);
							indexItem.addIndexItem(indexItemNew);
							timecodeStart = timeMs;
							sampleStart = sample;
						}
					}		
	
					// The remaining span after the last cut becomes the final chunk, running to
					// the window end or file end, with last sample -1.
					if(needsIndexFlush && videoKeyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 indexItemNew = new HTTPStreamerSanJoseIndexItemH264();
						indexItemNew.setIndex(++indexCount);
						indexItemNew.setStartTimecode(timecodeStart);
						
						if(playDuration>0)
							indexItemNew.setStopTimecode(Math.min(playStart+playDuration, this.duration));
						else
							indexItemNew.setStopTimecode(this.duration);
						
						indexItemNew.setStartVideoSample(sampleStart);
						indexItemNew.setLastVideoSample(-1L);
						indexItem.addIndexItem(indexItemNew);
					}
				}
				else
				{
					// Without key frames, the window is cut into fixed slices from the play start.
					// For a 5000 ms file with 2000 ms chunks this gives [0,2000), [2000,4000) and
					// [4000,5000), and both sample numbers are left at -1.
					long startTimeMs = 0;
					if(playStart > 0)
					{
						startTimeMs = playStart;
					}
					
					int indexCount = 0;
					long timecodeStop = this.duration;
					
					if(playDuration>0)
					{
						timecodeStop = Math.min(this.duration, playStart+playDuration);
					}
					
					do {
						long timecodeDuration = this.chunkDurationMillis;
						
						if((startTimeMs + timecodeDuration) > timecodeStop)
						{
							timecodeDuration = timecodeStop - startTimeMs;
						}
						
						// Stops when nothing is left, for example when the play start is at or
						// past the file's end, so no empty or negative chunk is added.
						if(timecodeDuration <= 0)
							break;

						HTTPStreamerSanJoseIndexItemH264 indexItemNew = new HTTPStreamerSanJoseIndexItemH264();
						indexItemNew.setIndex(++indexCount);
						indexItemNew.setStartTimecode(startTimeMs);
						indexItemNew.setStopTimecode(startTimeMs+timecodeDuration);
						
						indexItemNew.setStartVideoSample(-1L);
						indexItemNew.setLastVideoSample(-1L);
						indexItem.addIndexItem(indexItemNew);
						startTimeMs = startTimeMs + timecodeDuration;
					}
					while(startTimeMs < timecodeStop);
				}
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if(httpSession != null)
				{
					// The session records the byte length and the duration in seconds
					// (milliseconds / 1000).
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, this.duration/1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
	    	}
	    	catch(Exception e)
	    	{
	    		// Any failure while indexing is only logged, so the index item may hold just the
	    		// chunks added before the error.
	    		WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.toString(1081 / 226, "")+e.toString());
	    	}
    	}
		
    	// The caption delegate is set up outside the lock, after indexing, using the index's
    	// caption request.
    	if(this.captionsEnabled)
    	{
    		this.captionRequest = indexItem.getIndex().getCaptionRequest();
    		initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());
    	}
	}	
	
	/**
	 * The index item must be an HTTPStreamerSanJoseIndexItemH264; any other type fails the cast
	 * below, and the failure is caught and logged.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexZero,IHTTPStreamerSanJoseIndexItem ihindexItem,LiveStreamPacketizerSanJoseChunk chunk)
	{
    	synchronized(this.lock)
    	{
       		try
			{
    			IHTTPStreamerSession httpSession = null;
    			IHTTPStreamerSanJoseIndex idx = indexZero.getIndex();
    			if(idx != null)
    			{
    				httpSession = idx.getHttpStreamerSession();
    			}

    			HTTPStreamerSanJoseIndexItemH264 indexItem = (HTTPStreamerSanJoseIndexItemH264)ihindexItem;
    			MediaReaderH264Chunk fileChunk = new MediaReaderH264Chunk();
    			
    			fileChunk.timecodeStart = indexItem.getStartTimecode();
    			// Chunk duration is stop minus start, e.g. 3900 - 1900 = 2000 ms.
    			fileChunk.timecodeDuration = indexItem.getStopTimecode() - fileChunk.timecodeStart;
    			
    			fileChunk.sampleVideoStart = indexItem.getStartVideoSample();
    			fileChunk.sampleVideoStop = indexItem.getLastVideoSample();
    			
    			fileChunk.audioOnly = false;
    			
    			fileChunk.chunkDurationTarget = this.chunkDurationMillis;
    			
    			// The base class fills fileChunk.packets from the sample range and time span set
    			// above.
    			this.fillChunk(httpSession, fileChunk);
    			
    			// A transcoder destination is looked up by the first item's bitrate as a string;
    			// when there is one, it gets the packets before they are written out.
    			TranscoderVODDestination destination = (idx == null || idx.getTranscoderSession() == null) ? null : idx.getTranscoderSession().getDestination(indexZero.getBitrate()+"");
    			if(destination != null)
    			{
    				List<AMFPacket> packets = new ArrayList<AMFPacket>();
    				for(MediaReaderH264Packet packet : (List<MediaReaderH264Packet>)(List)fileChunk.packets)
    					packets.add(packet.getPacket());
    				destination.transcode2(packets);
    			}
    			
    			for(MediaReaderH264Packet packet : (List<MediaReaderH264Packet>)(List)fileChunk.packets)
    			{
    				int packetType = packet.getPacketType();
    				
    				AMFPacket pkt = packet.getPacket();
    				long timecode = pkt.getAbsTimecode();
    				
    				byte[] packetData = pkt.getData();
    				
    				// The whole packet body is written, since the offset is zero.
    				int offset = 0;
    				int packetSize = packetData.length-offset;
    				
    				// Each packet is framed by an RTMP header carrying type, size and timecode,
    				// then its body, then a footer sized to the same length.
    				chunk.addRTMPHeader(packetType,packetSize,timecode);
    				chunk.addBlock(packetData,offset,packetSize);
    				chunk.addRTMPFooter(packetSize);
    			}
    			
    			chunk.setStartTimecode(fileChunk.timecodeStart);
    			chunk.setDuration(fileChunk.timecodeDuration);
			}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.regionMatches("", 13 - 63)+e.toString());
    			e.printStackTrace();
    		}
    	}
	}
	
	/**
	 * Mixes caption packets into the chunk's packet list by start time, using the provider and
	 * language chosen in initTimedTextDelegates. It returns unchanged when there is no delegate or
	 * provider, or when no captions fall in the chunk's time span.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
		if(this.captionsDelegate==null)
			return;
		
		if(this.captionsProvider==null)
			return;
		
		final long chunkStartMillis = chunk.timecodeStart;
		final long chunkEndMillis = chunk.timecodeStart+chunk.timecodeDuration;
		
		//determine the track value, default 99
		int trackId = 99;
		TimedTextLanguageRenditionAMF lang = this.captionsProvider.getLanguageRenditionAMF(this.captionsLanguageId);
		if(lang!=null)
		{
			trackId = lang.getTrackIndex();
		}
		
		// A TreeMap hands the captions out in ascending key order; each caption's own start time
		// is then used as its position and timestamp.
		TreeMap<Long, TimedTextAMF> amfFullMap = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet amfSet = this.captionsProvider.getTimedTextAMF(this.captionsLanguageId, chunkStartMillis, chunkEndMillis);
		if(amfSet==null)
		{
			return;
		}
		
		amfFullMap.putAll(amfSet.getTimedTextMap());
		if(amfFullMap.isEmpty())
			return;
		
		int insertIndex = 0;
		Long nextKey = amfFullMap.firstKey();
		TimedTextAMF timedTextAMF = amfFullMap.remove(nextKey);
		nextKey = timedTextAMF.getStartTime();
		
		// The loop walks a snapshot array while inserting into the live list, and insertIndex
		// tracks the insertion point in that list.
		MediaReaderH264Packet[] packetArray = packets.toArray(new MediaReaderH264Packet[packets.size()]);
		for(MediaReaderH264Packet packet : packetArray)
		{
			// When the pending caption's start time is at least this packet's timecode, the
			// caption is inserted at the current position and the next caption becomes pending; at
			// most one caption is placed per packet.
			if(nextKey >= packet.getTimecode())
			{
				//insert the caption at this position
				packets.add(insertIndex, buildCaptionPacket(timedTextAMF,nextKey,trackId));
				timedTextAMF = null;
				if(amfFullMap.isEmpty())
					break;
				nextKey = amfFullMap.firstKey();
				timedTextAMF = amfFullMap.remove(nextKey);
				nextKey = timedTextAMF.getStartTime();
			}
			insertIndex++;
		}
		
		//add any leftovers to the end
		if(timedTextAMF!=null)
		{
			packets.add(buildCaptionPacket(timedTextAMF,nextKey,trackId));
		}
	}	
	
	/**
	 * Wraps the serialized caption data in an AMF packet of type 18, an RTMP data message, with
	 * its millisecond timecode. The wrapper also gets that time multiplied by 90, e.g. 1000 ms
	 * gives 90000.
	 */
	private final MediaReaderH264Packet buildCaptionPacket(TimedTextAMF timedTextAMF, long timestamp, int trackId)
	{
		AMFDataList captionData = this.buildCaptionDataList(timedTextAMF, trackId);
		byte[] bufferData = captionData.serialize(0);
		
		AMFPacket packet = new AMFPacket();
		packet.setType(18);
		packet.setAbsTimecode(timestamp);
		packet.setDataBuffer(bufferData);
		
		return new MediaReaderH264Packet(packet, timestamp*90L, -1, 0, false);
	}
	
	/**
	 * Builds a two-entry list: the text type, then an object holding the caption text, track id
	 * and language id.
	 */
	private final AMFDataList buildCaptionDataList(TimedTextAMF timedTextAMF, int trackId)
	{
		AMFDataList list = new AMFDataList();
		AMFDataObj caption = new AMFDataObj();
		
		list.add(new AMFDataItem(timedTextAMF.getTextType()));
		list.add(caption);
		
		caption.put(Base64.toString(-38 - 56, ""), new AMFDataItem(timedTextAMF.getText()));
		caption.put(Base64.toString(-40 - -50, ""), new AMFDataItem(trackId));
		caption.put(Base64.toString(1087 / 223, ""), new AMFDataItem(timedTextAMF.getLanguageId()));
		
		return list;
	}
}
