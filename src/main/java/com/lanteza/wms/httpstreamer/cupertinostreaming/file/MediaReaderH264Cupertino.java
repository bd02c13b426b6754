/*
 * Serves a file, read through its moov atom and track sample tables, as chunked HTTP streams. It
 * reads per-application settings once, builds a chunk index from the tracks, and fills each chunk
 * with packets for the packetizer. It can also write CEA-608 caption commands into H.264 SEI
 * messages. indexFile must run before fillChunk, because fillChunk reads the start and stop
 * timecodes and the video samples stored in the index items. Indexing and chunk filling both hold
 * the inherited lock, while loadProperties runs before that lock is taken. Captions come from a
 * timed-text delegate created at the end of indexing, and insertCaptions rewrites video packets in
 * place using the provider and language chosen there.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds per-reader settings loaded once from properties and a lazily built chunker. It uses the
 * cursor, container, lock and caption fields of the H.264 HTTP base reader.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> selfClass = MediaReaderH264Cupertino.class;
	/**
	 * Static value passed as the first format argument of the warning logged when the caption
	 * delegate cannot be created.
	 */
	private static final Object captionsDelegateWarningFormat = JSON.regionMatches("", -65 - 24);

	/**
	 * A chunk is closed at the first key frame lying at least chunkDurationTarget minus this
	 * tolerance after the current chunk start. With the defaults, 10000 - 500, a chunk closes at
	 * the first key frame 9500 ms or more in.
	 */
	private int chunkDurationTolerance = 500;
	/**
	 * Target chunk length in milliseconds. It is also the fixed slice length when the file has no
	 * video key frames, and it is copied into every chunk request.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * Largest gap in milliseconds between the requested play start and the first key frame at or
	 * after it for that key frame to start the first chunk. Otherwise the last key frame before
	 * the start is used.
	 */
	private int playStartTolerance = 500;
	/**
	 * Only passed to the chunker when it is first built.
	 */
	private int audioGroupCount = 3;

	/**
	 * Built lazily by getChunker with the settings in place at that moment; later property or
	 * setter changes do not reach an existing chunker.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * Cleared after the first loadProperties call, even when no application context exists, so
	 * properties are read at most once per reader.
	 */
	private boolean propertiesPending = true;
	private boolean defaultEnabledFlag = true;
	private boolean defaultEnabledFlagAlt = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	/**
	 * When true, stream mode 1 replaces the codec-based mode in both indexing and chunk filling,
	 * and the chunker receives the same flag.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	// Timed Text properties
	private String captionsLanguage = null;
	/**
	 * Chosen in initTimedTextDelegates together with captionsLanguage; while it is null,
	 * insertCaptions leaves packets unchanged.
	 */
	private ITimedTextProviderCEA608 cea608Provider = null;
	
	/**
	 * Class name handed to the timed-text delegate factory; application or timed-text properties
	 * can replace this default.
	 */
	protected String captionsDelegateClass = Base64.toString(-19 + 76, "");

	/**
	 * Upper bound on CEA-608 commands written into one video frame; it also sets the frame count
	 * used in alignCaptionMap. The default of 31 is the largest count the five-bit cc_count field
	 * built in buildCEA608SeiBytes can hold.
	 */
	protected int captionMaxCommandsPerFrame = 31;

	@Override
	public void open(String filePath, String pathToSegmentIndex)
	{
		// The cursor type is set before delegating, so it is already in place while the base class
		// opens the file.
		this.setCursorType(0);
		super.open(filePath, pathToSegmentIndex);
	}
	
	/**
	 * Each setting starts from its current field value, which is passed as the default of each
	 * lookup in turn, so the last source that defines a key wins. Lookups go through application
	 * properties first, then HTTP streamer properties, or timed-text properties for caption
	 * settings. Several settings are looked up under two keys each.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = index.getApplicationContext();
			if (appCtx != null)
			{
				// The data-event and counter-reset flags come only from the Cupertino streamer
				// context; other context types keep the field defaults.
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
                {
                    enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
                    onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
                }
                
				WMSProperties appProps = appCtx.getProperties();		
				WMSProperties inHTTPStreamerProps = appCtx.getAppInstance().getHTTPStreamerProperties();	
				WMSProperties timedTextProps = appCtx.getAppInstance().getTimedTextProperties();				

				// Four lookups: two keys, each checked in application properties and then in HTTP
				// streamer properties; a value found later overrides one found earlier.
				chunkDurationTolerance = appProps.getPropertyInt(Base64.toString(45 * 5, ""), chunkDurationTolerance);
				chunkDurationTolerance = inHTTPStreamerProps.getPropertyInt(Base64.toString(-36 - 23, ""), chunkDurationTolerance);
				chunkDurationTolerance = appProps.getPropertyInt(JSON.regionMatches("", -27 - -13), chunkDurationTolerance);
				chunkDurationTolerance = inHTTPStreamerProps.getPropertyInt(JSON.regionMatches("", 724 / 236), chunkDurationTolerance);

				playStartTolerance = appProps.getPropertyInt(JSON.regionMatches("", 381 / 69), playStartTolerance);
				playStartTolerance = inHTTPStreamerProps.getPropertyInt(Base64.toString(90 + 75, ""), playStartTolerance);

				chunkDurationTarget = appProps.getPropertyInt(Base64.toString(94 - 58, ""), chunkDurationTarget);
				chunkDurationTarget = inHTTPStreamerProps.getPropertyInt(JSON.regionMatches("", 93 + 101), chunkDurationTarget);
				chunkDurationTarget = appProps.getPropertyInt(Base64.toString(23 - 14, ""), chunkDurationTarget);
				chunkDurationTarget = inHTTPStreamerProps.getPropertyInt(Base64.toString(52 - 41, ""), chunkDurationTarget);
				
				audioGroupCount = appProps.getPropertyInt(Base64.toString(94 - 45, ""), audioGroupCount);
				audioGroupCount = inHTTPStreamerProps.getPropertyInt(JSON.regionMatches("", 98 + 62), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.toString(280 / 43, ""), audioGroupCount);
				audioGroupCount = inHTTPStreamerProps.getPropertyInt(JSON.regionMatches("", 97 + 117), audioGroupCount);

				// Both keys are read from application properties first and then from HTTP streamer
				// properties, so the streamer values take precedence.
				forceH264BaselineProfile = appProps.getPropertyBoolean(Base64.toString(1149 / 190, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = appProps.getPropertyBoolean(JSON.regionMatches("", 5 * 61), forceH264BaselineProfile);
				forceH264BaselineProfile = inHTTPStreamerProps.getPropertyBoolean(Base64.toString(1 - 30, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = inHTTPStreamerProps.getPropertyBoolean(JSON.regionMatches("", 79 - 27), forceH264BaselineProfile);

				debugAACTimecodes = appProps.getPropertyBoolean(JSON.regionMatches("", 64 + 89), debugAACTimecodes);
				debugAACTimecodes = inHTTPStreamerProps.getPropertyBoolean(Base64.toString(729 / 185, ""), debugAACTimecodes);
				debugMP3Timecodes = appProps.getPropertyBoolean(Base64.toString(410 / 94, ""), debugMP3Timecodes);
				debugMP3Timecodes = inHTTPStreamerProps.getPropertyBoolean(Base64.toString(13 + 42, ""), debugMP3Timecodes);

				optimizeFileReads = appProps.getPropertyBoolean(Base64.toString(898 / 166, ""), optimizeFileReads);
				optimizeFileReads = inHTTPStreamerProps.getPropertyBoolean(Base64.toString(41 - -30, ""), optimizeFileReads);

				// A second pair of keys for the same flag; these lookups can override the pair
				// above.
				optimizeFileReads = appProps.getPropertyBoolean(Base64.toString(416 / 105, ""), optimizeFileReads);
				optimizeFileReads = inHTTPStreamerProps.getPropertyBoolean(JSON.regionMatches("", 13 - -10), optimizeFileReads);

				optimizeFileReadsBufferSize = appProps.getPropertyInt(Base64.toString(35 * 23, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = inHTTPStreamerProps.getPropertyInt(JSON.regionMatches("", 954 / 171), optimizeFileReadsBufferSize);
				
				// Only application properties are consulted for this flag.
				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(JSON.regionMatches("", 22 + 27), packetizeAllStreamsAsTS);				
				
				// Timed Text Properties
				captionsEnabled = appProps.getPropertyBoolean(Base64.toString(646 / 152, ""), captionsEnabled);	
				// Caption settings fall back from application properties to timed-text properties,
				// and timed-text values win.
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.toString(124 + 14, ""), captionsEnabled);	
				captionsEnabled = appProps.getPropertyBoolean(Base64.toString(469 / 77, ""), captionsEnabled);	
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.toString(-4 - 47, ""), captionsEnabled);	

				captionsDelegateClass = appProps.getPropertyStr(JSON.regionMatches("", 94 - 93), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(Base64.toString(61 * 63, ""), captionsDelegateClass);
				
				// Read only from timed-text properties.
				captionMaxCommandsPerFrame = timedTextProps.getPropertyInt(JSON.regionMatches("", -57 - -34), captionMaxCommandsPerFrame);
			}				
			
			propertiesPending = false;
		}		
	}

	/**
	 * Creates the caption delegate at most once per reader, and only when captions are enabled. On
	 * success it indexes the timed text and keeps the first CEA-608 provider, in the map's
	 * iteration order, along with its language code. If the delegate cannot be created, a warning
	 * is logged and cea608Provider stays null.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		// sets captionsDelegate
		if (!captionsEnabled || captionsDelegate != null)
			return;
		
		// The context carries this reader's file location, stream and request, so the delegate
		// works on the same media.
		captionsDelegate = VODTimedTextDelegateFactory.createInstance(
			this,
			new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, request),
			captionsDelegateClass);
		
		if (captionsDelegate == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 5 + 89), captionsDelegateWarningFormat, captionsDelegateClass));
			return;
		}

		captionsDelegate.indexTimedText();  
		
		// Only providers of the CEA-608 interface are requested; a null or empty result leaves
		// captions off for this reader.
		Map<String, IVODTimedTextProvider> captionProviders = captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderCEA608.class);

		if (captionProviders == null || captionProviders.isEmpty())
			return;		

		
		for (String languageCode : captionProviders.keySet())  // we will use the first one we find
		{
			IVODTimedTextProvider captionProvider = captionProviders.get(languageCode);
			
			if (captionProvider instanceof ITimedTextProviderCEA608)
			{
				cea608Provider = (ITimedTextProviderCEA608) captionProvider;
				captionsLanguage = languageCode;
				break;
			}
			
		}

	}
	
	/*    
	 * Builds the chunk index: from the video key frames, or from fixed-length time slices when the file has no video key frames.
	 */    
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// Settings are loaded before the lock is taken, so the tolerances and targets used below
		// are already in place.
		loadProperties(index);
		
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);
				
				QTAtommoov moovAtom = container.getMoovAtom();
				
				QTAtomstbl stblAtom;
				
				QTAtomtrak audioTrak;
				QTAtomtrak videoTrak;
				
				double audioDuration = 0.0;
				double videoDuration = 0.0;
				
				// Audio fills in the bitrate, duration and codec info. For example, 1,200,000
				// bytes over a 10-second track gives round(9,600,000 / 10) = 960,000 bits per
				// second.
				audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				if (audioTrak != null)
				{
					double duration = 0.0;
					long timescale = audioTrak.getMdiaAtom().getTimescale();
					// Duration in seconds, taken from the media header duration divided by its
					// timescale.
					duration = (double)audioTrak.getMdiaAtom().getDuration() / (double)timescale;
					long dataSize = cursor.audioGetTotalTrackSize();
					
					if (duration >= 0.0)
					{
						index.setAudioBitrate((int)Math.round((dataSize * 8) / duration));
						audioDuration = duration;
					}

					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();					

					stblAtom = (audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom());
					
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stblAtom.getAudioChannels());
						codecInfoAudio.setAudioSampleFrequency((int)audioTrak.getMdiaAtom().getTimescale());
						// 1024 is only the starting value; for audioCodec 10 it is replaced by the
						// sample count decoded from the ESDS config when decoding succeeds.
						codecInfoAudio.setAudioSamplesPerFrame(1024);
						
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);
						
						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							byte[] specData = esdsData.getSpecData();
							if (specData != null)
							{
								codecInfoAudio.setCodecConfig(specData);
								// Only for audioCodec 10 does the decoded config override the
								// object type, samples per frame, channels and sample rate taken
								// from the track.
								if (audioCodec == 10)
								{
									AACFrame aacConfig = AACUtils.decodeAACCodecConfig(specData, 0);
									if (aacConfig != null)
									{
										codecInfoAudio.setAudioObjectType(aacConfig.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacConfig.getSampleCount());
										codecInfoAudio.setAudioChannels(aacConfig.getChannels());
										codecInfoAudio.setAudioSampleFrequency(aacConfig.getSampleRate());
									}
								}
							}						
						}

						String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						// The log message used depends on whether there are more than two channels
						// or a rate above 48000; both messages log the codecs string and the codec
						// info, and no setting changes.
						if (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 91 - 27) + stream.getContextStr() + Base64.toString(-2 - 27, "") + codecsStr + JSON.regionMatches("", 368 / 91) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.regionMatches("", -25 - -45) + codecInfoAudio.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(3 * 27, "") + stream.getContextStr() + JSON.regionMatches("", 61 * 5) + codecsStr + JSON.regionMatches("", 63 + 105) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.toString(24 - -14, "") + codecInfoAudio.toString());
						}
					}
				}
				
				videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
				if (videoTrak != null)
				{
					double duration = 0.0;
					long timescale = videoTrak.getMdiaAtom().getTimescale();
					duration = (double)videoTrak.getMdiaAtom().getDuration() / (double)timescale;
					long dataSize = cursor.videoGetTotalTrackSize();
					
					if (duration >= 0.0)
					{
						index.setVideoBitrate((int)Math.round((dataSize * 8) / duration));
						videoDuration = duration;
					}

					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();					
					
					stblAtom = (videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom());
					
					if (stblAtom != null)
					{
						// Video codec info is filled only when the sample table has AVCC data. The
						// codec id is fixed at 7, and profile, level and config bytes come from
						// that data.
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(avccData.getAvcLevel());
							codecInfoVideo.setVideoProfile(avccData.getAvcProfile());
							codecInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
							codecInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
							codecInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
							codecInfoVideo.setFrameRate(stblAtom.getFrameRate());
							byte[] codecConfig = avccData.getAvccBytes();
							if (codecConfig != null)
								codecInfoVideo.setCodecConfig(codecConfig);
							
							String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
							// Only the choice of log message depends on a profile other than 66 or
							// a level above 30.
							if (codecInfoVideo.getVideoProfile() != 66 || codecInfoVideo.getVideoLevel() > 30)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 757 / 204) + stream.getContextStr() + Base64.toString(51 * 49, "") + codecsStr + Base64.toString(44 + 18, "") + codecInfoVideo.toString());
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", -31 - -51) + stream.getContextStr() + Base64.toString(125 - 34, "") + codecsStr + JSON.regionMatches("", -64 - 36) + codecInfoVideo.toString());
							}
						}						
					}
				}
				
				// The index duration is the longer track's duration in seconds; a missing track
				// contributes 0.
				index.setDuration(Math.max(audioDuration, videoDuration));
				
				// Play start and play duration come from the index; a value of 0 or less means no
				// start offset or no duration limit.
				long timecodeStart = index.getPlayStart();
				long timecodeDuration = index.getPlayDuration();
				HTTPStreamerCupertinoIndexItemH264 indexItem = null;
				// Stays true unless a key frame reaches start plus play duration, which ends
				// indexing early.
				boolean hasRemaining = true;
				long lastStartTimecode = 0;
				long lastStartSample = 0;
				// last key frame seen before the requested play start
				long preStartTimecode = 0;
				long preStartSample = 0;
				
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				// Key-frame path. Example with the defaults, key frames at 0, 4000, 8000, 12000
				// and 16000 ms, and no play start: 12000 is the first key frame 9500 ms or more
				// past 0, giving item 1 from 0 to 12000. The trailing item then runs from 12000 to
				// the end, with last sample -1.
				if (videoKeyFrameCount > 0)
				{
					int itemIndex = 0;
					boolean firstKeyFrame = true;
					for(int i=0;i<videoKeyFrameCount;i++)
					{
						long sample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped and never become chunk boundaries.
						if (sample >= 0)
						{
							long timecode = cursor.videoSampleToTimecode(sample);
							timecode = cursor.videoTimecodeToTimeMillis(timecode);

							// The first chunk start is chosen only once; with no play start it
							// stays at timecode 0 and sample 0.
							if (firstKeyFrame)
							{
								if (timecodeStart > 0)
								{
									// Key frames before the play start only update the pre-start
									// candidate; firstKeyFrame stays true until a key frame at or
									// after the start is seen.
									if (timecode < timecodeStart)
									{
										preStartTimecode = timecode;
										preStartSample = sample;
										continue;
									}
									else
									{
										// Example with start 20000 and tolerance 500: a key frame
										// at 20200 starts the first chunk itself. A key frame at
										// 24000 falls back to the last key frame before 20000, or
										// to timecode 0 and sample 0 if none came before.
										if (Math.abs(timecode - timecodeStart) < playStartTolerance)
										{
											lastStartTimecode = timecode;
											lastStartSample = sample;
										}
										else
										{
											lastStartTimecode = preStartTimecode;
											lastStartSample = preStartSample;
										}
									}
								}
								
								firstKeyFrame = false;
							}							
							
							// The final item starts at the current chunk start. Its stop is
							// clamped to both start plus play duration and the reader's duration
							// field, its last sample is -2, and the loop stops.
							if (timecodeDuration > 0 && timecode >= (timecodeStart+timecodeDuration))
							{
								indexItem = new HTTPStreamerCupertinoIndexItemH264();
								itemIndex++;
								indexItem.setIndex(itemIndex);
								indexItem.setStartTimecode(lastStartTimecode);
								indexItem.setStopTimecode(Math.min(timecodeStart + timecodeDuration, duration));
								indexItem.setStartVideoSample(lastStartSample);
								indexItem.setLastVideoSample(-2);
								
								index.addIndexItem(indexItem);
								hasRemaining = false;
								
								break;
							}
							
							// The boundary key frame closes the current item as its last sample
							// and becomes the start of the next item.
							if ((timecode - lastStartTimecode) >= (chunkDurationTarget - chunkDurationTolerance))
							{
								indexItem = new HTTPStreamerCupertinoIndexItemH264();
								itemIndex++;
								indexItem.setIndex(itemIndex);
								indexItem.setStartTimecode(lastStartTimecode);
								indexItem.setStopTimecode(timecode);
								indexItem.setStartVideoSample(lastStartSample);
								indexItem.setLastVideoSample(sample);
	
								index.addIndexItem(indexItem);
	
								lastStartTimecode = timecode;
								lastStartSample = sample;
							}							
						}					
					}
					
					// The trailing item runs from the last boundary to the end with last sample
					// -1; it is skipped when the play-duration cut already ended the index.
					if (hasRemaining && videoKeyFrameCount > 0)
					{
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						itemIndex++;
						indexItem.setIndex(itemIndex);
						indexItem.setStartTimecode(lastStartTimecode);
						if (timecodeDuration > 0)
							indexItem.setStopTimecode(Math.min(timecodeStart + timecodeDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(lastStartSample);
						indexItem.setLastVideoSample(-1);
						
						index.addIndexItem(indexItem);
					}					
				}
				else
				{
					// stream mode depends on the audio codec
					int streamMode = 3;
					// Any audio codec not listed keeps mode 3.
					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}
					
					// The TS flag overrides the codec-based mode.
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
						
					index.setStreamMode(streamMode);
					
					// No key frames: the index becomes fixed slices of chunkDurationTarget from
					// the play start, or 0, up to the earlier of duration and start plus play
					// duration. With duration 25000 and target 10000, this gives 0-10000,
					// 10000-20000 and 20000-25000, each with video samples -1.
					long timecode = 0;
					if (timecodeStart > 0)
						timecode = timecodeStart;

					long timecodeEndMax = duration;
					if (timecodeDuration > 0)
						timecodeEndMax = Math.min(duration, timecodeStart + timecodeDuration);
					
					int itemIndex = 0;
					long timecodeDiff = chunkDurationTarget;
					do
					{
						long timecodeDiffAdjusted = timecodeDiff;
						// The last slice is shortened to end exactly at timecodeEndMax. A zero or
						// negative length ends slicing, which also covers a play start at or past
						// the end.
						if ((timecode + timecodeDiffAdjusted) > timecodeEndMax)
							timecodeDiffAdjusted = timecodeEndMax - timecode;
							
						if (timecodeDiffAdjusted <= 0)
							break;
						
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						itemIndex++;
						indexItem.setIndex(itemIndex);
						indexItem.setStartTimecode(timecode);
						indexItem.setStopTimecode(timecode + timecodeDiffAdjusted);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						
						index.addIndexItem(indexItem);

						timecode += timecodeDiffAdjusted;
					} while(timecode < timecodeEndMax);
				}
					
				// When a session exists, file length and duration / 1000.0 are registered with it
				// under the stream name.
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo hd = new HTTPStreamerFileInfo(index.getStreamName(), length, duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), hd);
				}
			}
			catch(Exception e)
			{
				// Any failure is logged and swallowed, so the index may hold only the items added
				// before it; caption setup below still runs.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.regionMatches("", 28 - 16) + e.toString());
			}
		}
		
		// if captions enabled, initialize delegates
		if (captionsEnabled)
		{
			// The caption request is stored on the reader and then used to create the delegate,
			// after the lock has been released.
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());
		}

	}

	/**
	 * Builds the chunker on first use by copying the loaded settings, and logs once if
	 * baseline-profile forcing is on; both callers hold the lock.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 30 - -24) + appInstance.getContextStr() + "" + mediaName + Base64.toString(68 - 58, ""));
		}
		return chunker;
	}
	
	/**
	 * Turns one index item into a chunk. Its time range and samples are copied into a chunk
	 * request, the base reader's fillChunk is called, and each packet in the request is wrapped
	 * with its alternate timecode. The chunker then writes the chunk. Errors are logged and
	 * swallowed, so the chunk may be left partly filled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk,
						  boolean audioOnly, ID3Frames id3Frames, ID3Frames id3FramesAlt, ICupertinoEncryptor encryptor)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				mediaChunk.timecodeStart = indexItem.getStartTimecode();
				mediaChunk.timecodeDuration = indexItem.getStopTimecode() - mediaChunk.timecodeStart;
				// The casts need items of the H.264 item type that indexFile builds; any other
				// item type throws here and is caught below.
				mediaChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				mediaChunk.audioOnly = audioOnly;
				mediaChunk.chunkDurationTarget = chunkDurationTarget;
				
				// mediaChunk.packets is read right after this call, so its contents decide what
				// the chunker receives.
				fillChunk(httpSession, mediaChunk);
				
				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				for(MediaReaderH264Packet packet : mediaChunk.packets)
					packets.add(new CupertinoPacketHolder(packet.getPacket(), packet.getTimecodeAlt()));
				
				chunk.setStartTimecode(mediaChunk.timecodeStart);
				chunk.setDuration(mediaChunk.timecodeDuration);
				
				// Audio-only requests, and items with a negative start sample such as the time
				// slices built without key frames, use a codec-based stream mode and pass -1 as
				// the video codec.
				if (audioOnly || mediaChunk.sampleVideoStart < 0)
				{
					// stream mode depends on the audio codec
					int streamMode = 3;
					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;						
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					
					
					chunk.setStreamMode(streamMode);
					
					chunker.fillChunk(appCtx, index, indexItem, audioOnly, chunk, packets, -1, audioCodec, id3Frames, id3FramesAlt, encryptor);
				}
				else
				{
					// Video items pass the reader's video codec, so the chunker writes video as
					// well.
					chunker.fillChunk(appCtx, index, indexItem, audioOnly, chunk, packets, videoCodec, audioCodec, id3Frames, id3FramesAlt, encryptor);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.toString(43 * 51, "") + e.toString());
			}
		}
	}

	/**
	 * Writes CEA-608 commands into SEI messages of this chunk's H.264 frames, changing the packets
	 * in place. Captions for the chunk's time range are sorted by timecode, and the last one is
	 * moved earlier if needed. A caption becomes active at the first eligible frame whose timecode
	 * is above its key, and its commands are spread over following eligible frames, at most
	 * captionMaxCommandsPerFrame each. Only one caption is active at a time, so a later caption
	 * waits until the current one is fully written.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> nextChunkPackets, MediaReaderH264Chunk chunkInput)
	{
		// SEI payload type used for the caption messages
		int seiPayloadType = 4;
		// Without a delegate or a CEA-608 provider, nothing is changed.
		if (captionsDelegate == null)
			return;
		if (cea608Provider == null)
			return;
		
		long start = chunkInput.timecodeStart;
		long stop = chunkInput.timecodeStart + chunkInput.timecodeDuration;

		// get the appropriate CEA608 commands out of the provider       
		TreeMap<Long, TimedTextCEA608> captionData = new TreeMap<Long, TimedTextCEA608>();
		// An absent or empty caption set for start to start plus duration leaves the packets
		// untouched.
		TimedTextCEA608Set cea608Set = cea608Provider.getCEA608Data(captionsLanguage, start, stop);
		if (cea608Set == null)
			return;
		
		captionData.putAll(cea608Set.getCEA608TimedText());

		if (captionData.isEmpty())
			return;

		// alignCaptionMap needs a non-empty map, which the check above ensures.
		alignCaptionMap(nextChunkPackets, captionMaxCommandsPerFrame, captionData);

		// now we have the start + ending keytimes aligned, start modifying the video packets

		TimedTextCEA608 caption = null;
		int commandOffset = 0;
		
		for (MediaReaderH264Packet packetHolder : nextChunkPackets)
		{
			
			if (caption == null && captionData.isEmpty())
				break; // No need to go through all the packets; no more captions.
			
			AMFPacket packet = packetHolder.getPacket();
			
			if (packet == null || packet.getSize() < 2)
				continue;

			int packetType = packet.getType();
			int secondByte = packet.getSecondByte();
			
			if (!(packetType == 9 && (this.videoCodec == 7 && secondByte != 0x00) && getH264FrameType(packet) != 3))
				continue;  // only H.264 video frames with data that are not of frame type 3

			// Frames whose SEI messages cannot be extracted are skipped and receive no commands.
			H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
			if (seiMessages == null)
				continue;
			
			long packetTimecode = packet.getAbsTimecode();
			
			if (caption == null && captionData.size() > 0)
			{
				Long nextCaptionKey = captionData.firstKey();
				// Strictly later: a frame with exactly the caption's timecode does not start it.
				if (packetTimecode > nextCaptionKey)
				{
					caption = captionData.remove(nextCaptionKey);
					commandOffset = 0;
				}
			}
			
			if (caption == null)
				continue;

			// there is a caption active; determine the commands for this frame to insert
			int commandLength = caption.getCEA608Commands().length - commandOffset;
			if (commandLength > captionMaxCommandsPerFrame)
				commandLength = captionMaxCommandsPerFrame;
			
			byte[] seiBytes = buildCEA608SeiBytes(caption.getCEA608Commands(), commandOffset, commandLength);
			if (seiBytes != null)
			{
				// The offset advances only when a message is actually added, so the next frame
				// continues where this one stopped.
				commandOffset += commandLength;
				seiMessages.setModified(true);
				seiMessages.addMessage(new H264SEIMessage(seiPayloadType, seiBytes, 0, seiBytes.length));
			}
			
			if (commandOffset >= caption.getCEA608Commands().length)
			{
				// all CEA608 commands have been entered.
				commandOffset = 0;
				caption = null;
			}

			// Packet data is rewritten only when the message set is marked modified.
			if (seiMessages.isModified())
				seiMessages.injectSEIMessages(packet, nalUnitLen);
		}
		
	}
	
	/**
	 * Moves the last caption earlier so the chunk's trailing frames can carry all of its commands.
	 * framesNeeded is ceil(commands / captionMaxCommands); for example, 70 commands with a limit
	 * of 31 gives 3, so the timecode of the third eligible frame from the end is used. If that
	 * timecode is earlier than the last key, every caption keyed from it through the last key is
	 * removed and the last caption is stored at it. With too few eligible frames, the map is left
	 * unchanged.
	 */
	private final void alignCaptionMap(List<MediaReaderH264Packet> nextChunkPackets, int captionMaxCommands, TreeMap<Long, TimedTextCEA608> captionData)
	{

		// move the last caption back so that enough frames remain in the chunk to carry all of its commands
		
		Long lastCaptionKey = captionData.lastKey();
		TimedTextCEA608 lastCEA608 = captionData.get(lastCaptionKey);
		
		int framesNeeded = (int) Math.ceil((1.0 * lastCEA608.getCEA608Commands().length) / captionMaxCommands);
		
		long realLastTimecode = lastCaptionKey;
		// Walks backward, counting frames with the same eligibility test insertCaptions uses. With
		// zero commands, framesNeeded is already 0, so the last packet's timecode is taken.
		for (int i = nextChunkPackets.size(); --i >= 0;)
		{
			AMFPacket packet = nextChunkPackets.get(i).getPacket(); 

			if (packet.getSize() >= 2)
			{
				int packetType = packet.getType();
				int secondByte = packet.getSecondByte();
				
				if (packet != null && packetType == 9 && (this.videoCodec == 7 && secondByte != 0x00) && getH264FrameType(packet) != 3)
					framesNeeded--;
			}
			
			if (framesNeeded == 0)
			{
				realLastTimecode = packet.getAbsTimecode();
				break;
			}
			
		}
		
		if (realLastTimecode < lastCaptionKey)
		{
			// update the captionData timecodes - first delete the old, then add the new
			Set<Long> oldCaptions = TreeMapUtils.subMapCopy(captionData, realLastTimecode, true, lastCaptionKey, true).keySet();
			for (Long key : oldCaptions)
				captionData.remove(key);

			captionData.put(realLastTimecode, lastCEA608);
		}
		
		return;
	}
	
	/**
	 * Returns the frame type from the FLV video header. When that type is 2 and the packet has
	 * data past its 5-byte header, the type is instead read from the H.264 NAL units after it,
	 * using nalUnitLen.
	 */
	private final int getH264FrameType(AMFPacket packet)
	{
		int frameType = FLVUtils.getVideoFrameType(packet);
		if (frameType == 2)
			if (packet.getSize() > 5)
			{
				byte[] packetBuffer = packet.getData();
				frameType = H264Utils.extractFrameType(packetBuffer, 5, packetBuffer.length - 5, nalUnitLen);
			}
		return frameType;
	}
	
	
	
	/**
	 * Builds one caption SEI payload: the start code, three header bytes, three bytes per command
	 * and one closing marker byte. For 31 commands, that is the start-code length + 3 + 93 + 1
	 * bytes. Each 16-bit command is split into its high and low bytes, and each byte passes
	 * through calcParity.
	 */
	private final byte[] buildCEA608SeiBytes(short[] cea608Commands, int offset, int length)
	{
		int pos = 0;
		byte[] bytes =  new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 1 + 1 + 1 + 3*length + 1];

		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, bytes, pos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		pos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		
		bytes[pos] = 3;         // user_data_type_code
		pos++;
		

		bytes[pos] = (byte)(0xC0 | length);       // flag bits, cc_count
		pos++;

		// Fixed byte written between the count byte and the command triplets.
		bytes[pos] = (byte)0xFF;
		pos++;
		
		for (int i = 0; i < length; i++)
		{
			bytes[pos] = (byte)0xFC;        // marker_bits, cc_valid, cc_type
			pos++;
			
			bytes[pos] = ClosedCaptionCEA608Utils.calcParity((byte)((cea608Commands[offset + i] >> 8) & 0xff));  // cc_data_1
			pos++;
			bytes[pos] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608Commands[offset + i] & 0xff));         // cc_data_2
			pos++;
		}
		
		bytes[pos] = (byte)(0xFF);                                          // marker_bits
		pos++;
		
		return bytes;
	}
	
	/**
	 * The first loadProperties call may replace this value from the Cupertino streamer context.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Reaches the chunker only if set before getChunker first builds it, and a later first
	 * loadProperties call can overwrite it.
	 */
	public void setOnChunkStartResetCounter(
			boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
