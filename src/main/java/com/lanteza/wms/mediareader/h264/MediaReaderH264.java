/*
 * Streams an H.264 MP4/QuickTime-style file as FLV-typed messages: audio as type 8, video as type
 * 9 and data as type 15 or 18. init creates two random access readers and reads the caption
 * settings. open parses the atom tree with QTUtils into a QTMediaContainer, places an H264Cursor
 * over the selected video, audio and data tracks, and has readMetadata serialize one AMF metadata
 * message. seek maps a millisecond time to a sample in each track and aligns the tracks on a video
 * key frame. The write methods step the shared cursor under `lock` and pull payload bytes through
 * getReadAheadPacket, whose requests run on the virtual host's IO scheduler; they emit RTMP-style
 * chunks, WOWZ session packets or AMFPacket objects. setMediaReaderItem must come before init and
 * init before open, and seek and the write methods return early while no container is parsed.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * The class is its own IQTDataDataToAMF: dataDataToAMF below is the converter handed to new
 * read-ahead requests until a caption cursor takes over that role.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Passed as the first argument of the format string that is logged when no captions delegate
	 * can be created for captionsDelegateClass.
	 */
	private static final Object warningLabel = JSON.regionMatches("", 28 - 63);
	private static final Class<MediaReaderH264> logClass = com.lanteza.wms.mediareader.h264.MediaReaderH264.class;

	public static final String H264_DATATYPE_3GPP = "";

	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it without a null check.
	 */
	protected MediaReaderItem mediaReaderItem = null;

	protected IMediaStream stream = null;
	/**
	 * Replaced by the stream itself in init when a stream is given, so open and every packet loop
	 * synchronize on the same monitor as other code that locks the stream.
	 */
	protected Object lock = new Object();

	/**
	 * Lowercased in init and then copied into mediaReaderExt, so the initial value of
	 * mediaReaderExt is overwritten on every init.
	 */
	protected String mediaReaderType = Base64.toString(10 + 65, "");
	protected String mediaReaderExt = JSON.regionMatches("", 202 / 35);

	protected String basePath = "";
	protected String mediaName = "";

	protected String mediaExtension = Base64.toString(15 * 5, "");

	protected QTMediaContainer container = null;

	/**
	 * Reading position shared by seek, the write loops and readMetadata. open may replace it with
	 * an H264CursorCaptionProvider, and close sets it to null. cursorType is handed to each cursor
	 * constructor in open, while debugPackets uses type 1 instead.
	 */
	protected H264Cursor cursor = null;
	protected int cursorType = 2;

	/**
	 * A second cursor that runs ahead of `cursor` to list the file locations and sizes of upcoming
	 * samples. It is created lazily in tiggerNextReadAhead and moved to the start position of each
	 * new request.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead holds the request whose packets are being consumed, and nextReadAhead holds
	 * the request prefetched after a packet marked isAfterTrigger is returned. Both are changed
	 * only under readAheadLock.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;

	/**
	 * When true, requests that no longer hold the wanted sample go into readAheadCache and are
	 * cleared for reuse instead of being dropped.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Sample bytes gathered per read-ahead request before it stops. readAheadTrigger defaults to
	 * half of this, so 65536 gives 32768, and it is handed to each request through
	 * setReadAheadTrigger.
	 */
	protected int readAheadSize = 65536;
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * Block size for index parsing. It is handed to the QTParseContext and, with half of it as the
	 * second argument, to the ScheduledRandomAccessReaderWrapper when bufferSeekIO is set.
	 */
	protected int indexBufferSize = 65536;
	/**
	 * Chooses whether the first width/height pair in the metadata comes from the display size or
	 * from the frame size; both sizes are also written under their own keys.
	 */
	protected boolean useDisplaySize = true;

	/**
	 * videoFileStream serves payload reads and read-ahead requests. metaFileStream feeds index
	 * parsing, and open closes it and sets it to null when the parse context reports no index
	 * references left.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * Holds the serialized metadata message as one ByteBuffer built by readMetadata; it is null
	 * before that and after close.
	 */
	protected List metaData = null;
	/**
	 * Milliseconds, or -1 until readMetadata computes it; while it is -1, getDuration parses the
	 * file again on each call.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * Sample counts taken from the active cursor and reset to -1 by close. writePackets compares
	 * videoSampleCount - 1 with the current sample to find the last video frame.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Staging buffer for chunk headers and FLV payload headers. checkWorkBuffer grows it to at
	 * least the chunk size, and it is reused across calls.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Shared per-sample header: [0] is the message type, [1] the payload size, [2] the timecode in
	 * milliseconds (absolute or delta) and [3] the first FLV payload byte. Each write loop
	 * overwrites it for every sample, and getFramePacket reads slot 3 from this field rather than
	 * from its argument.
	 */
	protected int[] chunkHeaderValues = null;

	/**
	 * Set by startPlayback. writeGeneratedKeyFrame reads doSendEnhanceSeek once and clears it, so
	 * enhanced seek commands go out only on the first generated key frame after playback starts.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;

	/**
	 * Suppresses repeated open warnings. It is cleared when both readers open and set after any
	 * logged failure.
	 */
	protected boolean errorReported = false;

	/**
	 * First byte of every FLV audio payload; 175 (0xAF) is the AAC form. audioExtraSize counts the
	 * payload header bytes: 2 for AAC (that byte plus a packet type byte), and 1 once readMetadata
	 * switches to another codec.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2;

	protected String randomAccessReaderClass = JSON.regionMatches("", 511 / 167);

	protected String randomAccessReadOptimizerClass = Base64.toString(1517 / 230, "");

	protected IApplicationInstance appInstance = null;
	/**
	 * FLV codec ids, where 7 is AVC and 10 is AAC. readMetadata can change audioCodec, and only
	 * the AAC value lets the packet-list writer add audio config packets.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	
    /**
     * Passed to the parse context so that open can skip parsing audio or video tracks.
     */
    protected boolean openAudioTrack = true;
    protected boolean openVideoTrack = true;

	/**
	 * Zero-based selectors among the tracks of each kind. open, readMetadata and the codec config
	 * lookups read them, so change them before open.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;

	protected String trackDataCharSet = Base64.toString(-11 - 7, "");

	/**
	 * Index of the data sample whose AMF content was merged into the metadata, or -1 when there is
	 * none. The write loops skip that sample so it is not sent twice.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When set, open parses the index through a ScheduledRandomAccessReaderWrapper over a
	 * separately opened reader instead of reading metaFileStream directly.
	 */
	protected boolean bufferSeekIO = false;

	/**
	 * Converter handed to newly built read-ahead requests. It starts as this reader and becomes
	 * the caption cursor when the read-ahead cursor is an H264CursorCaptionProvider.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	/**
	 * Caption settings are read in init. initTimedTextDelegates picks captionProvider and
	 * captionLanguage once, and they decide whether open swaps in the caption cursor.
	 */
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = Base64.toString(7 * 49, "");
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = Base64.toString(-21 - -53, "");
	protected String captionFilenameQueryParameter = Base64.toString(30 - -13, "");
	
	/**
	 * When set, the seek result timecode uses the video sample time instead of the earlier of the
	 * audio and video times.
	 */
	protected boolean onSeekUseVideoTimecode = false;

	static long reserved = -1L;
	
	/**
	 * Allocates the shared header array once; every write loop overwrites its slots for each
	 * sample.
	 */
	public MediaReaderH264()
	{
		super();
		chunkHeaderValues = new int[5];
	}

	/**
	 * Applies tuning overrides; each lookup keeps the current value when the property is absent.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(JSON.regionMatches("", 1069 / 245), readAheadSize);
		// The trigger is first reset to half of the possibly changed size, and then an explicit
		// trigger property wins. For example, a size of 131072 with no trigger property gives
		// 65536.
		readAheadTrigger = readAheadSize / 2;

		readAheadTrigger = props.getPropertyInt(Base64.toString(-40 - 29, ""), readAheadTrigger);

		indexBufferSize = props.getPropertyInt(JSON.regionMatches("", 36 - -41), indexBufferSize);

		cacheReadAhead = props.getPropertyBoolean(Base64.toString(9 - 12, ""), cacheReadAhead);

		randomAccessReaderClass = props.getPropertyStr(JSON.regionMatches("", 1330 / 249), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(Base64.toString(717 / 197, ""), randomAccessReadOptimizerClass);

		useDisplaySize = props.getPropertyBoolean(JSON.regionMatches("", 56 - 23), useDisplaySize);
		bufferSeekIO = props.getPropertyBoolean(JSON.regionMatches("", 232 / 45), bufferSeekIO);
		// The flag is read under two keys, and the second lookup wins when both are present.
		bufferSeekIO = props.getPropertyBoolean(Base64.toString(59 * 19, ""), bufferSeekIO);

		onSeekUseVideoTimecode = props.getPropertyBoolean(Base64.toString(59 - -5, ""), onSeekUseVideoTimecode);
		
		if (WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(JSON.regionMatches("", 170 / 43) + readAheadSize);
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(Base64.toString(-19 - -11, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(JSON.regionMatches("", 51 - -3) + indexBufferSize);
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(Base64.toString(38 + 105, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(JSON.regionMatches("", 90 - 10) + randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem readerItem)
	{
		mediaReaderItem = readerItem;
	}

	/**
	 * Stores the context and creates the metadata and video readers without opening them; open
	 * opens them. The ename argument becomes basePath and ext becomes mediaName, and both go to
	 * the reader factory in that order.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String resourceDir, String ename, String ext)
	{
		this.appInstance = appInstance;
		this.stream = stream;

		// From here on, open and the write loops lock on the stream.
		if (stream != null)
			lock = stream;

		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		basePath = ename;
		mediaName = ext;

		// get the media extension
		mediaExtension = mediaReaderItem.getFileExtension();

		// create the metadata and video readers
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, ename, ext, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, ename, ext, mediaExtension, stream);
		

		// Each caption setting is read first from the application properties and then from the
		// timed-text properties, so a value set in the timed-text properties wins. captionsEnabled
		// is checked under two keys in each source.
		WMSProperties timedTextProps = this.appInstance.getTimedTextProperties();
		WMSProperties props = this.appInstance.getProperties();
		captionsEnabled = props.getPropertyBoolean(JSON.regionMatches("", 79 + 84), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(Base64.toString(-59 - 47, ""), captionsEnabled);
		captionsEnabled = props.getPropertyBoolean(Base64.toString(435 / 89, ""), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(Base64.toString(26 - 42, ""), captionsEnabled);
		captionsDelegateClass = props.getPropertyStr(Base64.toString(-1 - -37, ""), captionsDelegateClass);
		captionsDelegateClass = timedTextProps.getPropertyStr(JSON.regionMatches("", 462 / 72), captionsDelegateClass);
		captionLanguageQueryParameter = props.getPropertyStr(JSON.regionMatches("", 474 / 77), captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProps.getPropertyStr(JSON.regionMatches("", 21 + 24), captionLanguageQueryParameter);
		captionFilenameQueryParameter = props.getPropertyStr(Base64.toString(50 + 61, ""), captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProps.getPropertyStr(JSON.regionMatches("", 9 - 38), captionFilenameQueryParameter);

		// Notification point
		// - readers created
		// - IApplicationInstance.notifyMediaReaderInit() notification
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Builds the caption request from the stream's query string and creates the delegates. It runs
	 * from readMetadata, before open decides whether to swap in the caption cursor.
	 */
	protected void initTimedTextOnOpen()
	{
		if (captionsEnabled)
		{
			String streamQueryStr = null;
			if (stream != null)
				streamQueryStr = stream.getQueryStr();
			// The request keys come from captionLanguageQueryParameter and
			// captionFilenameQueryParameter, so those must be set before this runs, which init
			// does.
			captionRequest = buildTimedTextRequest(HTTPUtils.splitQueryStr(streamQueryStr));
			initTimedTextDelegates(captionRequest);
		}
	}

	/**
	 * Creates the captions delegate only once per reader; later calls return at once because the
	 * delegate is no longer null.
	 */
	protected void initTimedTextDelegates(TimedTextRequest ttRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, ttRequest), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(1075 / 158, ""),
						warningLabel, captionsDelegateClass));
				return;
			}
			// Timed text is indexed before any languages are requested.
			captionsDelegate.indexTimedText();

			Map<String, IVODTimedTextProvider> caps = captionsDelegate.determineCaptionLanguages(ttRequest, ITimedTextProviderAMF.class);
			if (caps != null && !caps.isEmpty())
			{
				// Takes the first AMF-capable provider in the map's iteration order. If none
				// qualifies, captionProvider stays null and open keeps the plain H264Cursor.
				for (String lang : caps.keySet())
				{
					IVODTimedTextProvider provider = caps.get(lang);
					if (provider instanceof ITimedTextProviderAMF)
					{
						captionProvider = (ITimedTextProviderAMF) provider;
						captionLanguage = lang;
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens both readers, parses the atom index into container, builds the cursor and metadata,
	 * and fires the open and extract-metadata notifications. Errors leave container null, so
	 * isOpen reports false and seek and the writers return early. Calling it again on an open
	 * reader closes it first.
	 */
	@Override
	public void open(String resourceDir, String ename)
	{
		synchronized (this.lock)
		{
			// close stream if open
			if (metaFileStream.isOpen())
				close();

			// open the metadata stream and video stream
			try
			{
				metaFileStream.open();
				videoFileStream.open();

				// A successful open re-enables warning output for later failures.
				errorReported = false;
			}
			catch (Exception ex)
			{
				// Open failures are logged with the code 404 and a missing container with 500
				// further down. errorReported keeps each failure to one message until the next
				// successful open.
				if (!errorReported)
					WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).log(Level.WARN, Base64.toString(95 + 57, "") + ex.toString(), null,
							Base64.toString(13 * 7, ""), "", 404, mediaName);

				errorReported = true;
			}

			// Parsing runs only when the metadata reader actually opened.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					// get file length
					length = metaFileStream.length();

					// create parse context variable
					QTParseContext pc = new QTParseContext();
					
					// set the client id which will be used to cache the parse information
					pc.setClientId(stream.getClientId());

					// set the sample buffer blocksize used during the atom parsing 
					pc.setIndexBufferSize(indexBufferSize);
					
					// set the audio and video filter flags used in parsing
					pc.setParseAudioTrack(openAudioTrack);
					pc.setParseVideoTrack(openVideoTrack);

					// reader used for the index
					pc.setIndexFilePtr(metaFileStream);

					// raf is the reader that actually gets parsed; it starts as metaFileStream and
					// changes only when bufferSeekIO is set.
					IRandomAccessReader raf = metaFileStream;
					IRandomAccessReader raf2 = null;
					
					// this is an io wrapper for the metadata parser
					if(bufferSeekIO)
					{
						// If the extra reader or its wrapper fails to open, parsing falls back to
						// metaFileStream.
						raf = null;
						try
						{
							raf2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, resourceDir, mediaName, mediaExtension, stream);
							raf2.open();

						}
						catch (Exception ef)
						{
							raf2 = null;
						}

						// wrapper for reassembling scattered seek read
						try
						{
							if(raf2 != null)
							{
								raf = new ScheduledRandomAccessReaderWrapper(stream, raf2, indexBufferSize, indexBufferSize/2);
								raf.open();
							}
						}
						catch (Exception ef)
						{
							raf = null;
						}

						if(raf == null)
							raf = metaFileStream;
					}

					// parse atoms and build index
					container = QTUtils.parseQTMediaContainer(raf, raf.length(), pc);
					
					// close random access reader wrappers for reassembling scattered seek.
					if(bufferSeekIO)
					{
						// Only the temporary wrapper and its reader are closed; metaFileStream and
						// videoFileStream stay open for playback.
						try{if(raf != null)raf.close();raf=null;}catch(Exception ef){}
						try{if(raf2 != null)raf2.close();raf2=null;}catch(Exception ef){}
					}
					
					
					if (container != null)
					{
						// Notification point
						appInstance.notifyMediaReaderOpen(this, stream);

						// create cursor
						QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataAtom = container.getMoovAtom().getDataTrack(trackIndexData);
						// The cursor is built on the selected track of each kind, and a null track
						// atom is passed through when the file has no such track.
						cursor = new H264Cursor(videoAtom, audioAtom, dataAtom, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// readMetadata runs initTimedTextOnOpen, which sets captionProvider, so
						// this call must come before the caption check below.
						readMetadata();

						// captions replace the data track with a caption provider cursor
						if (captionProvider != null)
						{
							// The caption cursor is built from the video and audio tracks only,
							// and its own sample counts replace those of the plain cursor.
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoAtom, audioAtom, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}
						
						// Notification point
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						
						if(pc.getIndexRefCount() <= 0)
						{
							// the index no longer needs the metadata stream
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					// A parse that returns no container is reported once with the code 500.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).log(Level.WARN, Base64.toString(17 * 5, ""), null,
									Base64.toString(8 - -28, ""), "", 500, mediaName);

						errorReported = true;
					}
				}
				catch (Exception ex)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).log(Level.WARN, JSON.regionMatches("", 1345 / 230) + ex.toString(), null,
								Base64.toString(41 * 35, ""), "", 404, mediaName);

					errorReported = true;

					// Any exception during parsing leaves the reader closed from the caller's
					// view, because isOpen tests container.
					container = null;
				}
			}
		}
	}

	/**
	 * Open means a parsed container exists, whatever state the readers are in.
	 */
	@Override
	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Clearing container first makes seek and the write loops return early instead of using the
	 * cursor. Errors while closing are logged, and the state reset below still runs.
	 */
	@Override
	public void close()
	{
		container = null;
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();

			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).error(Base64.toString(1317 / 223, "") + ex.toString());
		}
		// Resets cached values so that a later open recomputes them; duration -1 sends getDuration
		// back to parsing the file.
		metaData = null;
		duration = -1;

		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;

		cursor = null;
		length = 0;

		onMetadataSample = -1;
		// Notification point
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the single metadata message. It scans up to 10 leading data samples for embedded AMF
	 * metadata, lists the tracks, adds stream properties and the duration, and serializes the
	 * result. It also sets the audio codec fields used when writing audio, and it must run after
	 * the cursor is built and before the caption cursor swap in open.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}
		// Captions are resolved here so that the track list below can describe the selected
		// caption language.
		initTimedTextOnOpen();
		metaData = new ArrayList();

		// Keys merged from an embedded metadata sample go in first, so values put later in this
		// method replace any entries with the same key.
		AMFDataMixedArray mixedArray = new AMFDataMixedArray();

		// extract metadata from container and generate metadata array
		QTAtommoov moovAtom = container.getMoovAtom();

		QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = (videoAtom == null) ? null : videoAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = (audioAtom == null) ? null : audioAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		// metadata doesn't have to be in the file so only check if there is a matching data track
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasDataTrackMatch(moovAtom, trackIndexData))
		{
			// have to save this - could get changed in data sampling
			IMediaReaderStreamPosition streamPos = this.getStreamPosition();

			// look at no more than 10 samples
			for (int i = 0; i < 10; i++)
			{
				// only look for metadata while the sample time is zero
				int atomType = cursor.getCurrentType();
				// Only samples at time zero are examined; the scan stops at the first sample with
				// a later time.
				long sampleTime = this.cursor.getTimeMillis();
				if (sampleTime > 0)
					break;

				// metadata samples are data packets of type 15 or 18
				if (atomType == 18 || atomType == 15)
				{
					try
					{
						// The sample is read straight from videoFileStream. The seek and the read
						// run under one lock on that reader, so other code that locks it cannot
						// move the position between the two steps.
						long loc = cursor.getFileLoc();
						long size = cursor.getSize();
						if (size > 0)
						{
							byte[] metaBytes = new byte[(int) size];
							int bytesRead = 0;
							synchronized (videoFileStream)
							{
								videoFileStream.seek(loc);
								bytesRead = videoFileStream.read(metaBytes, 0, (int) size);
							}
							// A short read skips the sample without logging, and so does any
							// exception while parsing it.
							if (bytesRead == size)
							{
								AMFDataList amfList = new AMFDataList(metaBytes);
								if (amfList.size() > 1)
								{
									// AMF type codes here are 2 for a string, 3 for an object and
									// 8 for a mixed array, as the casts below rely on.
									if (amfList.get(0).getType() == 2)
									{
										// A leading name equal to the fixed string is dropped, so
										// the next element can be tested as the message name.
										if (amfList.getString(0).equals(JSON.regionMatches("", 23 - 3)))
											amfList.remove(0);

										if (amfList.size() > 1 && amfList.get(0).getType() == 2 && amfList.getString(0).equalsIgnoreCase(Base64.toString(52 - 16, "")))
										{
											int dataType = amfList.get(1).getType();
											if (dataType == 3 || dataType == 8)
											{
												if (dataType == 3)
												{
													AMFDataObj metaObj = (AMFDataObj) amfList.get(1);
													List<String> keys = metaObj.getKeys();
													for (String key : keys)
													{
														mixedArray.put(key, metaObj.get(key));
													}
												}
												else if (dataType == 8)
												{
													AMFDataMixedArray metaObj = (AMFDataMixedArray) amfList.get(1);
													List<String> keys = metaObj.getKeys();
													for (String key : keys)
													{
														mixedArray.put(key, metaObj.get(key));
													}
												}
												// Recording the sample ends the scan and lets the
												// write loops skip this sample.
												onMetadataSample = cursor.getSample();
											}
										}
									}
								}
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
				if (onMetadataSample >= 0)
					break;

				// stop at the end of the track
				this.cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			// Restores all three track positions, because the scan moved the cursor.
			this.setStreamPosition(streamPos);
		}

		// build the track list
		boolean foundTX3G = false;
		// Each track with at least one listed sample description becomes one entry holding its
		// language, timescale, duration and a list of description objects.
		AMFDataArray trackList = new AMFDataArray();
		int trakCnt = moovAtom.getTrakCount();
		int trackIndex = 0;
		for (int i = 0; i < trakCnt; i++)
		{
			QTAtomtrak trackAtom = moovAtom.getTrak(i);
			if (trackAtom != null)
			{
				String lang = trackAtom.getLanguageStr();
				// An empty language code is replaced by a fixed default.
				if(lang.length() <= 0)
					lang = JSON.regionMatches("", 473 / 84);
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.toString(43 * 59, ""), new AMFDataItem(lang));
				trackObj.put(Base64.toString(-47 - -58, ""), new AMFDataItem(trackAtom.getMdiaAtom().getTimescale()));
				trackObj.put(Base64.toString(13 * 55, ""), new AMFDataItem(trackAtom.getMdiaAtom().getDuration()));
				AMFDataArray trackSampleDescList = new AMFDataArray();
				boolean hasTrackDesc = false;
				List<String> dataTypes = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				for (String typ : dataTypes)
				{
					// Overwritten for each description, so after the loop trackIndex holds the
					// index of the last track that has any. The synthetic caption entry below uses
					// the next index.
					trackIndex = trackAtom.getTrackIndex();
					boolean skipTrak = false;
					AMFDataObj textDataDesc = new AMFDataObj();
					// The branch for timed-text descriptions, built from the track's TX3G data.
					// Without a caption provider these descriptions are left out entirely.
					if (typ.equals(Base64.toString(61 * 63, "")))
					{
						if (captionProvider == null)
							continue;

						// only the selected caption language is described
						if (!StringUtils.isEmpty(lang) && !lang.equals(captionLanguage))
						{
							// A text track in a language other than the selected caption language
							// stays listed, but it is marked with a fixed value instead of its
							// type.
							skipTrak = true;
						}
						else
						{
							TimedTextLanguageRenditionAMF ttLanguageRendition = captionProvider.getLanguageRenditionAMF(lang);
							if (ttLanguageRendition != null)
							{
								ttLanguageRendition.setTrackIndex(trackIndex);
							}
							textDataDesc = buildTX3GObj(trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), typ);
							foundTX3G = true;
						}
					}
					if (skipTrak)
					{
						textDataDesc.put(Base64.toString(14 - 37, ""), new AMFDataItem(JSON.regionMatches("", 41 - -55)));
					}
					else
					{
						textDataDesc.put(JSON.regionMatches("", 45 * 7), new AMFDataItem(typ));
					}
					trackSampleDescList.add(textDataDesc);
					hasTrackDesc = true;
				}
				if (hasTrackDesc)
				{
					trackObj.put(JSON.regionMatches("", 33 * 55), trackSampleDescList);
					trackList.add(trackObj);
				}
			}
		}

		// Without captions, a data track whose format name contains the fixed substring is
		// dropped. The cursor marks data as ended and forgets the data track, so no data samples
		// are written.
		if (captionProvider == null && shouldIgnoreDataTrack(moovAtom, trackIndexData))
		{

			// Assume data track should be ignored completely when we see this
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}

		// add a track entry for captions that are not in the file
		if (captionProvider != null && !foundTX3G)
		{

			// Adds a track entry for captions that come from the provider rather than from a text
			// track in the file. Its index follows the last track listed above.
			TimedTextLanguageRenditionAMF ttLanguageRendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
			if (ttLanguageRendition != null)
			{
				ttLanguageRendition.setTrackIndex(trackIndex + 1);
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.toString(-24 - -59, ""), new AMFDataItem(captionLanguage));
				// With a timescale of 1000 the duration is in milliseconds, so a rendition
				// duration of 90 becomes 90000.
				trackObj.put(JSON.regionMatches("", 100 + 34), new AMFDataItem(1000));

				trackObj.put(Base64.toString(15 * 41, ""), new AMFDataItem(1000L * ttLanguageRendition.getDuration()));

				AMFDataArray trackSampleDescList = new AMFDataArray();
				AMFDataObj textDataDesc = new AMFDataObj();

				textDataDesc.put(JSON.regionMatches("", 770 / 201), new AMFDataItem(JSON.regionMatches("", -60 - -17)));

				trackSampleDescList.add(textDataDesc);
				trackObj.put(Base64.toString(32 + 42, ""), trackSampleDescList);
				trackList.add(trackObj);
			}
		}

		mixedArray.put(JSON.regionMatches("", 49 - -42), trackList);

		if (audioStbl != null)
		{
			mixedArray.put(JSON.regionMatches("", 2 - 53), new AMFDataItem(audioStbl.getAudioChannels()));
			mixedArray.put(JSON.regionMatches("", 172 / 47), new AMFDataItem(audioAtom.getMdiaAtom().getTimescale()));
		}

		if (videoStbl != null)
		{
			// The frame rate comes from the first time-to-sample entry as timescale divided by
			// that entry's sample delta; for example 90000 / 3000 gives 30.0.
			long timeScale = videoAtom.getMdiaAtom().getTimescale();
			double fps = 0;
			if (videoStbl.getTimeToSample() != null)
				fps = (double) timeScale / (long) videoStbl.getTimeToSample().get(0, 0x01);
			mixedArray.put(JSON.regionMatches("", 1397 / 213), new AMFDataItem(fps));
		}
		mixedArray.put(Base64.toString(443 / 67, ""), new AMFDataItem(2.0));

		if (videoStbl != null)
		{
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				mixedArray.put(JSON.regionMatches("", 53 + 67), new AMFDataItem(avccData.getAvcLevel()));
				mixedArray.put(Base64.toString(654 / 120, ""), new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		if (audioStbl != null)
		{
			// Only the first sample-description type of each stream is reported.
			mixedArray.put(Base64.toString(-65 - 61, ""), new AMFDataItem(audioStbl.getDataTypes().get(0)));
		}
		if (videoStbl != null)
		{
			mixedArray.put(Base64.toString(56 - 34, ""), new AMFDataItem(videoStbl.getDataTypes().get(0)));
		}
		if (videoStbl != null)
		{
			// The first pair follows useDisplaySize, and the frame and display sizes are then
			// written again under their own keys.
			if (useDisplaySize)
			{
				mixedArray.put(Base64.toString(35 * 47, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
				mixedArray.put(JSON.regionMatches("", 15 - -11), new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else
			{
				mixedArray.put(Base64.toString(40 + 106, ""), new AMFDataItem(videoStbl.getFrameWidth()));
				mixedArray.put(Base64.toString(-23 - 39, ""), new AMFDataItem(videoStbl.getFrameHeight()));
			}

			mixedArray.put(JSON.regionMatches("", 61 * 7), new AMFDataItem(videoStbl.getFrameWidth()));
			mixedArray.put(Base64.toString(1507 / 216, ""), new AMFDataItem(videoStbl.getFrameHeight()));

			mixedArray.put(JSON.regionMatches("", 425 / 138), new AMFDataItem(videoStbl.getDisplayWidth()));
			mixedArray.put(JSON.regionMatches("", -15 - 28), new AMFDataItem(videoStbl.getDisplayHeight()));

			// A second frame rate, taken from the sample table, is added only when positive and
			// under a different key from the one above.
			double fps = videoStbl.getFrameRate();
			if (fps > 0)
			{
				mixedArray.put(JSON.regionMatches("", -65 - 10), new AMFDataItem(fps));
			}
		}

		// MOOV atom offset
		mixedArray.put(JSON.regionMatches("", 29 * 29), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));

		// compute duration
		double audioLength = 0;
		// Each length is duration divided by timescale in seconds, so 441000 / 44100 gives 10.0
		// for audio. The locals named duration shadow the field inside these blocks.
		if (audioAtom != null)
		{
			long timeScale = audioAtom.getMdiaAtom().getTimescale();
			long duration = audioAtom.getMdiaAtom().getDuration();
			audioLength = (double) duration / (double) timeScale;
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(Base64.toString(-33 - -1, "") + audioLength + "" + timeScale + "" + duration);
		}
		double videoLength = 0;
		if (videoAtom != null)
		{
			long timeScale = videoAtom.getMdiaAtom().getTimescale();
			long duration = videoAtom.getMdiaAtom().getDuration();
			videoLength = (double) duration / (double) timeScale;
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(Base64.toString(29 * 47, "") + videoLength + "" + timeScale + "" + duration);
		}
		WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(Base64.toString(207 / 41, "") + Math.max(audioLength, videoLength));

		// The longer stream sets the duration: with audio at 10.0 s and video at 10.2 s, the field
		// becomes 10200 ms.
		double durationD = Math.max(audioLength, videoLength);
		duration = Math.round(durationD * 1000.0);
		mixedArray.put(JSON.regionMatches("", 39 * 27), new AMFDataItem(durationD));

		// place mixedarray into metadata list
		AMFDataList dataList = new AMFDataList();
		// The message is a name string followed by the mixed array, serialized once and stored as
		// the only metaData entry.
		dataList.add(new AMFDataItem(Base64.toString(94 + 16, "")));
		dataList.add(mixedArray);

		byte[] metadata = dataList.serialize();
		metaData.add(ByteBuffer.wrap(metadata));

		// get the codec id for audio
		if (audioStbl != null)
		{
			// The codec fields move away from the AAC defaults when the first type name is
			// present, or when the second type name is present and the first audio description has
			// no config bytes; the third name with no config gives the second set. In every other
			// case the AAC defaults stay.
			List<String> dataTypes = audioStbl.getDataTypes();
			byte[] codecConfig = getAudioCodecConfig(0);

			if (dataTypes.contains(Base64.toString(29 * 47, "")) || (dataTypes.contains(JSON.regionMatches("", 3 * 61)) && codecConfig == null))
			{
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (dataTypes.contains(Base64.toString(175 / 31, "")) && codecConfig == null)
			{
				audioType = 178;
				audioExtraSize = 1;
				audioCodec = 11;
			}
		}

	}

	/**
	 * Returns true when the selected data track has a format whose lowercased name contains either
	 * of two fixed substrings. readMetadata scans for embedded metadata only in that case.
	 */
	private final boolean hasDataTrackMatch(QTAtommoov moov, int match)
	{
		boolean hasMatch = false;
		QTAtomtrak trak = moov.getDataTrack(match);
		QTAtomstbl stbl = (trak == null) ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			List<String> dataTypes = stbl.getDataTypes();
			for (String fmtName : dataTypes)
			{
				if (fmtName.toLowerCase().indexOf(JSON.regionMatches("", -41 - 26)) >= 0 || fmtName.toLowerCase().indexOf(Base64.toString(11 - 20, "")) >= 0)
				{
					hasMatch = true;
					break;
				}
			}
		}

		return hasMatch;
	}

	/**
	 * Returns true when the selected data track has a format whose lowercased name contains the
	 * fixed substring. readMetadata consults it only when there is no caption provider.
	 */
	private final boolean shouldIgnoreDataTrack(QTAtommoov moov, int match)
	{
		boolean ignore = false;
		QTAtomtrak trak = moov.getDataTrack(match);
		QTAtomstbl stbl = (trak == null) ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			List<String> dataTypes = stbl.getDataTypes();
			for (String fmtName : dataTypes)
			{
				if (fmtName.toLowerCase().indexOf(Base64.toString(58 + 112, "")) >= 0)
				{
					ignore = true;
					break;
				}
			}
		}

		return ignore;
	}

	/**
	 * Converts TX3G sample-description fields into an AMF object with nested style and text-box
	 * objects and, when fonts exist, a font map keyed by font id as a string. A null tx3g yields
	 * an object holding only the type.
	 */
	private final AMFDataObj buildTX3GObj(QTTX3GData tx3g, String type)
	{
		AMFDataObj textDataDesc = new AMFDataObj();
		textDataDesc.put(JSON.regionMatches("", 19 * 33), new AMFDataItem(type));

		if (tx3g != null)
		{
			AMFDataObj styleObj = new AMFDataObj();
			textDataDesc.put(Base64.toString(59 * 9, ""), styleObj);

			AMFDataObj textBoxObj = new AMFDataObj();
			textDataDesc.put(Base64.toString(1268 / 207, ""), textBoxObj);

			textDataDesc.put(Base64.toString(101 - 67, ""), new AMFDataItem(tx3g.displayFlags));
			textDataDesc.put(Base64.toString(837 / 174, ""), new AMFDataItem(tx3g.justificationHoriz));
			textDataDesc.put(JSON.regionMatches("", 7 * 27), new AMFDataItem(tx3g.justificationVert));
			textDataDesc.put(Base64.toString(53 * 27, ""), new AMFDataItem(tx3g.backgroundColor));

			// The textBox entries are read in the order 0, 3, 1, 2 for the four keys.
			textBoxObj.put(JSON.regionMatches("", 15 * 45), new AMFDataItem(tx3g.textBox[0]));
			textBoxObj.put(JSON.regionMatches("", 352 / 105), new AMFDataItem(tx3g.textBox[3]));
			textBoxObj.put(JSON.regionMatches("", 534 / 85), new AMFDataItem(tx3g.textBox[1]));
			textBoxObj.put(Base64.toString(61 * 11, ""), new AMFDataItem(tx3g.textBox[2]));

			styleObj.put(Base64.toString(44 - 15, ""), new AMFDataItem(tx3g.startChar));
			styleObj.put(Base64.toString(71 + 91, ""), new AMFDataItem(tx3g.endChar));
			styleObj.put(JSON.regionMatches("", 5 * 53), new AMFDataItem(tx3g.fontId));
			styleObj.put(Base64.toString(39 * 29, ""), new AMFDataItem(tx3g.faceStyleFlags));
			styleObj.put(JSON.regionMatches("", 122 + 93), new AMFDataItem(tx3g.fontSize));
			styleObj.put(Base64.toString(300 / 94, ""), new AMFDataItem(tx3g.textColor));

			if (tx3g.fonts.size() > 0)
			{
				AMFDataObj fontList = new AMFDataObj();
				textDataDesc.put(Base64.toString(43 * 11, ""), fontList);
				Iterator<Integer> keys = tx3g.fonts.keySet().iterator();
				while (keys.hasNext())
				{
					int key = keys.next();
					QTTX3GFont fontItem = tx3g.fonts.get(key);
					String skey = fontItem.fontId + "";
					fontList.put(skey, new AMFDataItem(fontItem.fontName));
				}
			}
		}

		return textDataDesc;
	}

	/**
	 * Returns the cached value after open. Otherwise it parses the file with a throwaway reader
	 * and returns the longer of the audio and video durations in milliseconds, or 0 on any
	 * failure. The parse context here gets no index buffer size or track filters, and the result
	 * is not stored.
	 */
	@Override
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		double durationD = 0;
		IRandomAccessReader durationChecker = null;

		try
		{
			// Uses the same factory arguments as init, so it reads the same file as the playback
			// readers.
			durationChecker = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			durationChecker.open();

			QTParseContext pc = new QTParseContext();
			
			pc.setClientId(stream.getClientId());
			
			pc.setIndexFilePtr(durationChecker);

			QTMediaContainer container = QTUtils.parseQTMediaContainer(durationChecker, durationChecker.length(), pc);

			QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioLength = 0;
			if (audioAtom != null)
			{
				long timeScale = audioAtom.getMdiaAtom().getTimescale();
				long duration = audioAtom.getMdiaAtom().getDuration();
				audioLength = (double) duration / (double) timeScale;
				WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(Base64.toString(53 * 23, "") + audioLength + "" + timeScale + "" + duration);
			}

			double videoLength = 0;
			if (videoAtom != null)
			{
				long timeScale = videoAtom.getMdiaAtom().getTimescale();
				long duration = videoAtom.getMdiaAtom().getDuration();
				videoLength = (double) duration / (double) timeScale;
				WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).debug(JSON.regionMatches("", 562 / 103) + videoLength + "" + timeScale + "" + duration);
			}
			
			// For example, audio at 10.0 s and video at 10.2 s give 10.2, which is returned as
			// 10200.
			durationD = Math.max(audioLength, videoLength);

		}
		catch (Exception e)
		{

		}

		if (durationChecker != null)
		{
			try
			{
				durationChecker.close();
			}
			catch (Exception ef2)
			{
			}
		}

		durationChecker = null;

		return Math.round(durationD * 1000.0);
	}

	/**
	 * Captures the cursor's three sample indexes, using -1 for data once the data track has ended
	 * so that setStreamPosition can restore that state. A closed reader yields a default position.
	 */
	@Override
	public IMediaReaderStreamPosition getStreamPosition()
	{
		H264StreamPosition streamPosition = container == null ? new H264StreamPosition() : new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
		return streamPosition;
	}

	/**
	 * Restores a position taken from getStreamPosition, and the argument must be an
	 * H264StreamPosition. A negative audio or video index leaves that track where it is, while a
	 * negative data index marks the data track as ended.
	 */
	@Override
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;

		H264StreamPosition curpos = (H264StreamPosition) streamPos;
		long astreampos = curpos.getAudioSample();
		long vstreampos = curpos.getVideoSample();
		long dstreampos = curpos.getDataSample();

		if (astreampos >= 0)
			cursor.setAudioSample(astreampos);
		if (vstreampos >= 0)
			cursor.setVideoSample(vstreampos);
		if (dstreampos >= 0)
			cursor.setDataSample(dstreampos);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * The length comes from the video reader, not from the length field set during open.
	 */
	@Override
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public List getMetadata()
	{
		return metaData;
	}

	@Override
	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three tracks to sample 0, and does nothing while closed.
	 */
	@Override
	public void rewind()
	{
		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative times are clamped to 0 before the search.
	 */
	@Override
	public PlaylistSeekResult seek(long seekTo, int seekType)
	{
		if (seekTo <= 0)
			seekTo = 0;
		return internalSeek(seekTo, seekType);
	}

	/**
	 * Finds the sample at or after seekTo in each track. For seek types 1 to 3 it then snaps video
	 * to a key frame through videoFindKeySample and aligns audio and data to that key frame's
	 * time. The aligned positions go to setVideoStreamPos, and the unaligned ones go to setResults
	 * with the coalesced time. Any other seek type sets the video position to -1 for all tracks.
	 */
	protected PlaylistSeekResult internalSeek(long seekTo, int seekType)
	{
		PlaylistSeekResult seekResults = new PlaylistSeekResult(seekTo);

		// the reader may have been closed by another thread
		if (this.container == null)
			return seekResults;

		// -1 marks a track that is absent or has no valid sample.
		long asampleSought = -1;
		long vsampleSought = -1;
		long dsampleSought = -1;

		long vsample = -1;

		// find the audio sample
		if (this.cursor.containsAudio())
		{
			// Milliseconds are converted to the track's timecode units before the sample lookup.
			long atimecode = cursor.audioTimeMillisToTimecode(seekTo);
			asampleSought = cursor.audioTimecodeToSample(atimecode);
		}

		// find the data sample
		if (this.cursor.containsData())
		{
			long dtimecode = cursor.dataTimeMillisToTimecode(seekTo);
			dsampleSought = cursor.dataTimecodeToSample(dtimecode);

			// advance the data sample until it is at least at the requested time
			if (dsampleSought >= 0)
			{
				// test data track with 10 samples and fail!
				for (int i = 0; i < 10; i++)
				{
					// get the target timecode and adjust it to the stream
					long dtimeKeyTarget = cursor.dataSampleToTimecode(dsampleSought);
					// The loop takes at most 10 steps forward. For example, with data samples at
					// 0, 2000 and 4000 ms and a seekTo of 3000, a lookup that lands on 2000 steps
					// to 4000. Running out of valid samples gives -1.
					long seekToD = cursor.dataTimecodeToTimeMillis(dtimeKeyTarget);

					// if the seek's target timecode is less than the requested time
					if (seekToD < seekTo)
					{
						if (this.cursor.getDataSampleValid(dsampleSought + 1))
							dsampleSought++;
						else
						{
							dsampleSought = -1;
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
		}

		// find the video sample
		if (this.cursor.containsVideo())
		{
			// Same conversion for video: vsampleSought is the raw sample and vsample the chosen
			// key frame.
			long vtimecode = cursor.videoTimeMillisToTimecode(seekTo);
			vsampleSought = cursor.videoTimecodeToSample(vtimecode);

			// look for closest keyframe according to the seek type
			switch (seekType)
			{
				// The seek type is passed through as the search mode, and the default case leaves
				// vsample at -1.
				case 1:
					vsample = cursor.videoFindKeySample(vsampleSought, 1);
					break;
				case 2:
					vsample = cursor.videoFindKeySample(vsampleSought, 2);
					break;
				case 3:
					vsample = cursor.videoFindKeySample(vsampleSought, 3);
					break;
				default:
					break;
			}
		}

		// sync the other tracks to the video key frame
		if (vsample >= 0)
		{
			// The key frame's own time becomes the target that audio and data are aligned to.
			long vtimecode = cursor.videoSampleToTimecode(vsample);
			long vtimeKeyTarget = cursor.videoTimecodeToTimeMillis(vtimecode);
			long atimecode = cursor.audioTimeMillisToTimecode(vtimeKeyTarget);
			long asamplesync = cursor.audioTimecodeToSample(atimecode);

			long dtimecode = cursor.dataTimeMillisToTimecode(vtimeKeyTarget);
			long dsamplesync = cursor.dataTimecodeToSample(dtimecode);

			// advance the data sample until there is one at least as big as the key target
			if (dsamplesync >= 0)
			{
				// test data track with 10 bad samples and fail!
				for (int i = 0; i < 10; i++)
				{
					// get the target timecode and adjust it to the stream
					long dtimeKeyTarget = cursor.dataSampleToTimecode(dsamplesync);
					// The same bounded forward walk as above, now measured against the key frame
					// time.
					long seekToD = cursor.dataTimecodeToTimeMillis(dtimeKeyTarget);

					// if the seek's target timecode is less than video requested
					if (seekToD < vtimeKeyTarget)
					{
						if (this.cursor.getDataSampleValid(dsamplesync + 1))
							dsamplesync++;
						else
						{
							dsamplesync = -1;
							break;
						}
					}
					else
					{
						break;
					}
				}
			}

			// move the audio sample forward by one if it starts before the key frame
			long adjustedatimecode = cursor.audioSampleToTimecode(asamplesync);
			// Audio that starts before the key frame moves one sample on if that sample is valid.
			// With a key at 2000 ms and audio at 1996 ms, audio moves to the next sample, say 2019
			// ms, and the result video timecode is min(2019, 2000) = 2000.
			long seekToA = cursor.audioTimecodeToTimeMillis(adjustedatimecode);
			if (seekToA < vtimeKeyTarget)
			{
				if (this.cursor.getAudioSampleValid(asamplesync + 1))
				{
					asamplesync++;
					adjustedatimecode = cursor.audioSampleToTimecode(asamplesync);
				}
			}
			
			// Aligned position for all three tracks.
			H264StreamPosition newpos = new H264StreamPosition(asamplesync, vsample, dsamplesync);
			// capture new stream position
			seekResults.setVideoStreamPos(newpos);

			// set timecode to the keyframe
			if (asampleSought >= 0)
				seekResults.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(adjustedatimecode), vtimeKeyTarget));
			else
				seekResults.setResultVideoTimecode(vtimeKeyTarget);

			cursor.resetVideoAtEnd();
		}
		else
		{
			// ensure that we are returning invalid positions if we cannot seek
			H264StreamPosition vstreamPos = new H264StreamPosition(-1, -1, -1);
			// All -1 tells the caller that no key-frame position was found.
			seekResults.setVideoStreamPos(vstreamPos);
		}

		// The result time is the earlier of the audio and video sample times, or the video time
		// when onSeekUseVideoTimecode is set. Audio at 1996 and video at 2000 give 1996.
		long seekToCoalesce = 0;
		// if there was both audio and video, return the one with the earliest
		// time, or if no video use audio
		if (asampleSought >= 0 && vsampleSought >= 0)
		{
			long atimecode = cursor.audioSampleToTimecode(asampleSought);
			seekToCoalesce = cursor.audioTimecodeToTimeMillis(atimecode);

			long vtimecode = cursor.videoSampleToTimecode(vsampleSought);
			long timestamp = cursor.videoTimecodeToTimeMillis(vtimecode);
			
			if(onSeekUseVideoTimecode)
				seekToCoalesce = timestamp;
			else
				seekToCoalesce = Math.min(seekToCoalesce, timestamp);
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (vsampleSought >= 0)
		{

			long vtimecode = cursor.videoSampleToTimecode(vsampleSought);
			seekToCoalesce = cursor.videoTimecodeToTimeMillis(vtimecode);

			cursor.resetVideoAtEnd();
		}
		// use the audio sample if there is no video
		else if (asampleSought >= 0)
		{
			long atimecode = cursor.audioSampleToTimecode(asampleSought);
			seekToCoalesce = cursor.audioTimecodeToTimeMillis(atimecode);

			cursor.resetAudioAtEnd();
		}

		if (dsampleSought >= 0)
			cursor.resetDataAtEnd();

		// The unaligned samples found for seekTo, reported together with the coalesced time.
		H264StreamPosition astreamPos = new H264StreamPosition(asampleSought, vsampleSought, dsampleSought);
		seekResults.setResults(astreamPos, seekToCoalesce, 8, 1);
		seekResults.setResultTimecode(seekToCoalesce);
		seekResults.setSearchTimecode(seekTo);
		return seekResults;
	}

	/**
	 * Grows the shared work buffer to at least size and never shrinks it. A 4096-byte buffer stays
	 * as it is when 128 is requested.
	 */
	protected void checkWorkBuffer(int size)
	{
		// make sure the work buffer is bigger than the largest chunk of the
		// message otherwise we have to create new space
		boolean allocteBuffer = false;
		if (chunkWorkBuffer == null)
			allocteBuffer = true;
		else if (chunkWorkBuffer.length < size)
			allocteBuffer = true;
		if (allocteBuffer)
			chunkWorkBuffer = new byte[size];

	}

	/**
	 * Notifies the media reader that playback is beginning.
	 */
	@Override
	public void startPlayback()
	{
		// set these flags so that the track header information and the enhanced seek command are sent
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * With no client, or when the client's version test with an empty version list returns a
	 * negative value, enhanced seek commands are not sent.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean enhancedSeekCapable = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			// Send enhanced Seek if client supports it
			int testFlashVersionType = client.testFlashVersion(new int[]{});
			if (testFlashVersionType >= 0)
				enhancedSeekCapable = true;
		}

		return enhancedSeekCapable;
	}

	/**
	 * Prefers the description index recorded in the read-ahead packet and falls back to the
	 * cursor's. The lookup also waits for and starts read-ahead IO, so it can block.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket packet = this.getReadAheadPacket(type, sample);
		if (packet != null)
			sampleDesc = packet.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}

	/**
	 * Writes the video frames at the seek start position, framed by enhanced seek commands when supported.
	 * 
	 * @return number of bytes written
	 */
	@Override
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj aHeader, AMFObj vHeader, AMFObj dHeader, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats,
			FastPlaySettings fps, boolean sendAsZeroTC)
	{
		// Writes video samples from the seek start as generated key frames; non-video samples are
		// stepped over without output.
		if (container == null)
			return 0;

		int packetSize = 0;

		int packetCount = 0;
		// Read once and cleared, so only the first call after startPlayback wraps its frames in
		// enhanced seek commands.
		boolean doSendEnhancedSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		// Target video sample for exact seeks (seek target 4), or -1 when there is no seek start
		// position.
		long requestedVideoSample = pc.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition) pc.getSeekStartStreamPos()).getVideoSample();
		int requestType = pc.getSeekTarget();

		// The forced video timecode is consumed here, so later writers do not apply it again.
		long absTCAdj = pc.getForceVideoTC();
		pc.setForceVideoTC(-1);

		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);

		// chunk size from the write control
		int chunkSize = pc.getWriteControl().getChunkSize();

		// make sure the work buffer is bigger than the largest chunk of the
		// message otherwise we have to create new space
		checkWorkBuffer(chunkSize);

		// Direction 1 tells the reader to read forward; the fast-play writer passes its own
		// direction instead.
		videoFileStream.setDirecton(1);

		// Stays true until the first video frame is handled; the stop command is sent only after
		// that has happened.
		boolean doSendEnhancedStart = true;
		while (true)
		{
			synchronized (lock)
			{
				// break from play or seek
				if (pc.isBreakLoop())
					break;

				// Hit end of index
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// setup chunk size
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();

				// determine what kind of packet this is
				chunkHeaderValues[0] = cursor.getCurrentType();

				// The cursor's key flag selects the FLV video byte for this sample.
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = cursor.getSample(); // index into metadata index
				// Looked up before the switch for every sample type, which also keeps the
				// read-ahead moving.
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case 9:
						// bail out if video not in the stream select filter...
						if (!stream.isReceiveVideo())
							break;

						// The first frame carries an absolute timecode, the forced time plus the
						// start offset, and the flag is cleared so that later frames use 0.
						boolean doSendAbsVideoTC = pc.isSendAbsVideoTC();
						if (doSendAbsVideoTC)
						{
							chunkHeaderValues[2] = (int) (absTCAdj + pc.getStartTCOffset());
							pc.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}

						pc.setLastVideoTC(absTCAdj);
						// update stats captures for all periodic outputs
						pc.incVideoPacketCount();

						if (sendAsZeroTC)
							chunkHeaderValues[2] = 0;

						// The start command comes before the first frame only, and only for
						// capable clients on the first call after startPlayback.
						if (doSendEnhancedStart)
						{
							if (enhancedSeekCapable && doSendEnhancedSeek)
								packetSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], doSendAbsVideoTC, stream, os, vHeader, sentStats, chunkSize);

							doSendEnhancedStart = false;
						}

						// send the codec config before the frame if it changed
						if (sampleDesc != pc.getVideoSampleDesc())
						{
							// Config is sent when the description index changes and
							// compareAndSetVideoCodecConfig returns false. If that wrote bytes,
							// the frame follows with a relative timecode of 0 because the config
							// already carried the time.
							byte[] aCodecConfig = getVideoCodecConfig(sampleDesc);
							if (!pc.compareAndSetVideoCodecConfig(aCodecConfig) && sendVideoTrakData(chunkHeaderValues[2], doSendAbsVideoTC, stream, os, vHeader, pc, wc, results, sentStats, sendAsZeroTC, aCodecConfig) > 0)
							{
								doSendAbsVideoTC = false;
								chunkHeaderValues[2] = 0;
							}
							pc.setVideoSampleDesc(sampleDesc);
						}

						// The payload comes from the read-ahead; stats slot 2 counts video bytes
						// and slot 3 counts video messages.
						int videoSize = directOutput(chunkHeaderValues, sample, doSendAbsVideoTC, stream.getSrc(), os, vHeader, chunkWorkBuffer, chunkSize, this.cursor, false);
						packetSize += videoSize;

						// update stats captured for all periodic outputs
						results.incVideoPackets();

						// Last Video
						results.setLastTC(absTCAdj);

						// Actual bytes captures for periodic outputs
						sentStats[2] += videoSize;
						sentStats[3] += 1;

						packetCount++;
						break;

					default:
						break;
				}

				// get next frame
				this.cursor.moveNextSample();

				// stop after the first frame, or at the requested sample for exact seeks
				if (requestType != 4)
				{
					// Any written video frame ends the loop for other request types. For type 4
					// the loop runs until the cursor's video sample reaches requestedVideoSample,
					// leaving the cursor after the last sample handled.
					if (packetCount > 0)
						break;
				}
				else if (this.cursor.getVideoSample() >= requestedVideoSample)
					break;
			}
		}

		// Send stop enhanced
		if (!doSendEnhancedStart && enhancedSeekCapable && doSendEnhancedSeek)
			packetSize += writeEnhancedCmd(87, 1, 0, false, stream, os, vHeader, sentStats, chunkSize);

		results.setTotalSize(packetSize);
		return packetSize;
	}

	/**
	 * Builds the first payload byte for each message type: audioType for audio, 23 (key frame) or
	 * 39 (inter frame) for AVC video in FLV encoding, and 0 for data.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch (cursor.getCurrentType())
		{
			case 8:
				firstByte = (byte) audioType;
				break;

			case 9:
				firstByte = (byte) (cursor.isKeyFrame() ? 23 : 39);
				break;

			case 15:
			case 18:
				firstByte = 0;
				break;

			default:
				break;
		}
		return firstByte;
	}

	/**
	 * Sends a two-byte video message made of enhancedByte followed by the command byte. Callers
	 * pass 87, which is FLV frame type 5 with the AVC codec id, and command 0 to start or 1 to end
	 * a seek. Returns 0 when there is no client, and failures are logged.
	 */
	protected int writeEnhancedCmd(int enhancedByte, int enhancedCmd, int fromTime, boolean isTimecodeAbs, IMediaStream stream, OutputStream os, AMFObj vHeader, long[] sentStats, int chunkSize)
	{
		int packetSize = 0;
		if(stream.getClient() == null)
			return 0;
		try
		{
			// A local header array keeps the shared chunkHeaderValues of the calling loop holding
			// the current sample's values.
			int[] chunkHeaderValues = new int[5];
			chunkHeaderValues[1] = 0;
			chunkHeaderValues[2] = fromTime;
			chunkHeaderValues[0] = 9;

			byte[] wavBuffer = new byte[2];
			wavBuffer[0] = (byte) enhancedByte;
			wavBuffer[1] = (byte) (0xFF & enhancedCmd);
			chunkHeaderValues[1] = 2;
			int videoSize = directOutputBuf(chunkHeaderValues, isTimecodeAbs, stream.getSrc(), os, vHeader, chunkWorkBuffer, chunkSize, wavBuffer);
			packetSize += videoSize;
			sentStats[2] += videoSize;
			sentStats[3] += 1;
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).error(JSON.regionMatches("", 419 / 83) + ee.toString());
		}
		return packetSize;
	}

	// sends an empty video key frame packet
	@Override
	public int sendZeroLengthPacket(int type, int tcAdj, boolean isTimecodeAbs, IMediaStream stream, OutputStream os, AMFObj header, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats,
			boolean sendAsZeroTC)
	{
		// Only type 9 writes anything: a five-byte AVC message with key-frame byte 23, AVC packet
		// type 2 (end of sequence) and a zero composition offset, with nothing after it. Other
		// types return 0.
		int packetSize = 0;

		switch (type)
		{
			case 9:
				// the codec config is looked up but not sent
				byte[] vCodecConfig = null;

				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak tracks = moov.getVideoTrack(trackIndexVideo);
					if (tracks != null)
					{
						QTAtommdia media = tracks.getMdiaAtom();
						if (media != null)
						{
							QTAtomminf minf = media.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								if (stbl != null)
								{
									// A negative description index falls back to the first
									// description.
									long sampleDescIdx = pc.getVideoSampleDesc();
									if (sampleDescIdx < 0)
										sampleDescIdx = 0;
									AVCCData avccData = stbl.getAVCCData((int) sampleDescIdx);
									if (avccData != null)
									{
										vCodecConfig = avccData.getAvccBytes();
									}
								}
							}
						}
					}
				}

				// chunk size from the write control
				int chunkSize = pc.getWriteControl().getChunkSize();

				// make sure the work buffer is bigger than the largest chunk of
				// the message
				// otherwise we have to create new space
				checkWorkBuffer(chunkSize);

				byte[] flvBuffer = new byte[5];

				// A local header array leaves the caller's shared header untouched.
				int[] fdChunkHeaderValues = new int[5];
				fdChunkHeaderValues[1] = 0;
				fdChunkHeaderValues[2] = tcAdj;
				fdChunkHeaderValues[0] = 9;

				flvBuffer[0] = 23;
				flvBuffer[1] = 2;
				flvBuffer[2] = 0x00;
				flvBuffer[3] = 0x00;
				flvBuffer[4] = 0x00;

				fdChunkHeaderValues[1] = 5;

				// Empty header value
				int videoSize = directOutputBuf(fdChunkHeaderValues, isTimecodeAbs, stream.getSrc(), os, header, chunkWorkBuffer, chunkSize, flvBuffer);
				packetSize += videoSize;

				// Actual bytes captures for periodic outputs
				sentStats[2] += videoSize;
				sentStats[3] += 1;

				break;

			default:
				break;
		}

		return packetSize;
	}

	/**
	 * Walks moov, trak, mdia, minf and stbl for the selected video track and returns the avcC
	 * bytes of description idx, or null when any level is missing.
	 */
	protected byte[] getVideoCodecConfig(long idx)
	{
		byte[] aCodecConfig = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak tracks = moov.getVideoTrack(trackIndexVideo);
			if (tracks != null)
			{
				QTAtommdia media = tracks.getMdiaAtom();
				if (media != null)
				{
					QTAtomminf minf = media.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							AVCCData avccData = stbl.getAVCCData((int) idx);
							if (avccData != null)
							{
								aCodecConfig = avccData.getAvccBytes();
							}
						}
					}
				}
			}
		}

		return aCodecConfig;
	}

	/**
	 * Writes the AVC sequence header: bytes 23 and 0, a zero composition offset, then the config,
	 * so a 40-byte config gives a 45-byte payload. A null config writes nothing and returns 0,
	 * which callers use to keep an absolute timecode on the next frame.
	 */
	@Override
	public int sendVideoTrakData(int tcAdj, boolean isTimecodeAbs, IMediaStream stream, OutputStream os, AMFObj videoHeader, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats, boolean sendAsZeroTC,
			byte[] aCodecConfig)
	{
		int packetSize = 0;

		int gapfixPackets = 0;
		int chunkSize = pc.getWriteControl().getChunkSize();

		// make sure the work buffer is bigger than the largest chunk of the
		// message
		// otherwise we have to create new space
		checkWorkBuffer(chunkSize);

		int avcSize = aCodecConfig == null ? 0 : aCodecConfig.length;
		byte[] flvBuffer = new byte[5 + avcSize];

		// reset the keyframe header
		int[] fdChunkHeaderValues = new int[5];
		fdChunkHeaderValues[1] = 0;
		fdChunkHeaderValues[2] = tcAdj;
		fdChunkHeaderValues[0] = 9;

		if (aCodecConfig != null)
		{
			flvBuffer[0] = 23;
			flvBuffer[1] = 0;
			flvBuffer[2] = 0x00;
			flvBuffer[3] = 0x00;
			flvBuffer[4] = 0x00;
			System.arraycopy(aCodecConfig, 0, flvBuffer, 5, aCodecConfig.length);

			// 5byte flv header + AVCC
			fdChunkHeaderValues[1] = 5 + aCodecConfig.length;

			// gapfixPackets is 0 here, so the config is written once.
			int configCount = gapfixPackets > 0 ? 2 : 1;
			for (int i = 0; i < configCount; i++)
			{
				int videoSize = directOutputBuf(fdChunkHeaderValues, isTimecodeAbs, stream.getSrc(), os, videoHeader, chunkWorkBuffer, chunkSize, flvBuffer);
				packetSize += videoSize;

				// update stats captured for all periodic outputs
				sentStats[2] += videoSize;
				sentStats[3] += 1;
			}
		}

		return packetSize;
	}

	
	/**
	 * The same walk as getVideoCodecConfig, but for the selected audio track; it returns the ESDS
	 * specific data of description idx, or null.
	 */
	protected byte[] getAudioCodecConfig(long idx)
	{
		byte[] aCodecConfig = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak tracks = moov.getAudioTrack(trackIndexAudio);
			if (tracks != null)
			{
				QTAtommdia media = tracks.getMdiaAtom();
				if (media != null)
				{
					QTAtomminf minf = media.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							ESDSData esdsData = stbl.getESDSData((int) idx);
							if (esdsData != null)
							{
								aCodecConfig = esdsData.specData;
							}
						}
					}
				}
			}
		}
		
		return aCodecConfig;
	}
	
	/**
	 * Writes the AAC sequence header, 0xAF and 0 followed by the config, so a 2-byte config gives
	 * 4 bytes. Audio stats slots 0 and 1 take the bytes and the message count, and a null config
	 * writes nothing.
	 */
	@Override
	public int sendAudioTrakData(int tcAdj, boolean isTimecodeAbs, IMediaStream stream, OutputStream os, AMFObj audioHeader, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats, boolean sendAsZeroTC, byte[] aCodecConfig)
	{
		int packetSize = 0;

		if (aCodecConfig != null)
		{
			int chunkSize = pc.getWriteControl().getChunkSize();

			checkWorkBuffer(chunkSize);

			int[] chunkHeaderValues = new int[5];
			chunkHeaderValues[1] = 0;
			chunkHeaderValues[2] = tcAdj;
			chunkHeaderValues[0] = 8;

			// 2byte flv header + ESDS
			byte[] audioCodec = new byte[2 + aCodecConfig.length];

			audioCodec[0] = (byte) 0xAF;
			audioCodec[1] = 0;

			System.arraycopy(aCodecConfig, 0, audioCodec, 2, aCodecConfig.length);
			chunkHeaderValues[1] = aCodecConfig.length + 2;

			int audioSize = directOutputBuf(chunkHeaderValues, isTimecodeAbs, stream.getSrc(), os, audioHeader, chunkWorkBuffer, chunkSize, audioCodec);
			packetSize += audioSize;
			// update stats captured for all periodic outputs
			sentStats[0] += audioSize;
			sentStats[1] += 1;
		}
		return packetSize;
	}

	/**
	 * Writes packets, using fast play for forward fast play settings.
	 */
	@Override
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj aHeader, AMFObj vHeader, AMFObj dHeader, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats, FastPlaySettings fps,
			boolean sendAsZeroTC)
	{
		// Forward fast play goes to writePacketsFastPlay, while a negative direction and missing
		// settings both use the standard writer.
		if (container == null)
			return 0;
		// send fast play version
		if (fps != null)
		{
			if (fps.getDirection() < 0)
				return writePackets(stream, os, aHeader, vHeader, dHeader, pc, wc, results, sentStats, sendAsZeroTC);
			else
				return writePacketsFastPlay(stream, os, aHeader, vHeader, dHeader, pc, wc, results, sentStats, fps, sendAsZeroTC);
		}
		// send normal
		else
			return writePackets(stream, os, aHeader, vHeader, dHeader, pc, wc, results, sentStats, sendAsZeroTC);
	}

	/**
	 * Writes standard playback packets. No fast play or reverse play.
	 * 
	 * @return number of bytes written
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj aHeader, AMFObj vHeader, AMFObj dHeader, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats, boolean sendAsZeroTC)
	{
		// Writes one batch of standard playback messages. With maxTC 0 the batch ends after the
		// first video frame or after 21 samples; otherwise it ends at the first sample at or past
		// maxTC. The sentStats slots are 0/1 for audio bytes and count, 2/3 for video, 4/5 for
		// data and 6/7 for filtered video. After the first absolute timecode of a type, timecodes
		// are deltas from the last sent time of that type.
		int packetSize = 0;
		// number of samples processed
		int packetCount = 0;
		boolean hasVideo = false;
		// 0 asks for a short batch, and a positive value is an end time in milliseconds.
		long maxTC = wc.getMaxTC();

		videoFileStream.setDirecton(1);

		// chunk size from the write control
		int chunkSize = pc.getWriteControl().getChunkSize();

		// make sure the work buffer is bigger than the largest chunk of the
		// message
		// otherwise we have to create new space
		checkWorkBuffer(chunkSize);

		while (true)
		{
			synchronized (lock)
			{
				// break from play or seek
				if (pc.isBreakLoop())
					break;
				// Hit end of index
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// setup chunk size
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();

				// determine what kind of packet this is
				chunkHeaderValues[0] = cursor.getCurrentType();

				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = cursor.getSample(); // index into metadata index

				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				// An unsigned view of the 32-bit sample time, used for comparisons and deltas.
				long absTC = (((long) chunkHeaderValues[2]) & 0xFFFFFFFFL);

				// A sample at or past maxTC is left unread for the next call.
				if (maxTC > 0 && absTC >= maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						// bail out if audio not in the stream select filter...
						if (!stream.isReceiveAudio() || wc.isSkipAudio() || wc.isAudioFilter())
							break;

						// The first audio message after a start or seek is absolute. If the start
						// offset makes it negative, the sample is skipped and the flag stays set,
						// so the next audio sample tries again.
						boolean doSendAbsAudioTC = pc.isSendAbsAudioTC();
						if (pc.isSendAbsAudioTC())
						{
							// account for the trim start offset
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + pc.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;

							// Only try to send once
							pc.setSendAbsAudioTC(false);
						}
						// use delta's
						else
						{
							// Delta from the last audio time: a last time of 1000 and a current
							// time of 1023 give 23.
							chunkHeaderValues[2] = (int) (absTC - pc.getLastAudioTC() & 0xFFFFFFFFL);
						}

						// be sure that the timecode is not negative, if it is then ignore
						if (chunkHeaderValues[2] >= 0)
						{

							if (sendAsZeroTC)
								chunkHeaderValues[2] = 0;

							// When the description changes, the new config goes first. If config
							// bytes were written, the frame goes out relative with delta 0 because
							// the config already carried the time.
							if (sampleDesc != pc.getAudioSampleDesc())
							{
								byte[] aCodecConfig = getAudioCodecConfig(sampleDesc);
								if (!pc.compareAndSetAudioCodecConfig(aCodecConfig) && sendAudioTrakData(chunkHeaderValues[2], doSendAbsAudioTC, stream, os, aHeader, pc, wc, results, sentStats, sendAsZeroTC, aCodecConfig) > 0)
								{
									doSendAbsAudioTC = false;
									chunkHeaderValues[2] = 0;
								}
								pc.setAudioSampleDesc(sampleDesc);
							}
							
							// The audio time is recorded here, so the next delta is measured from
							// this sample.
							pc.setLastAudioTC(absTC);
							pc.incAudioPacketCount();

							int audioSize = directOutput(chunkHeaderValues, sample, doSendAbsAudioTC, stream.getSrc(), os, aHeader, chunkWorkBuffer, chunkSize, this.cursor, false);
							packetSize += audioSize;

							// update stats captured for all periodic outputs
							results.incAudioPackets();

							// Actual bytes captures for periodic outputs
							sentStats[0] += audioSize;
							sentStats[1] += 1;
						}
						break;
					}
					// When the client does not take video but the codec is AVC, frames still pass
					// and are written without payload, so the video timing continues.
					case 9:
					{
						// bail out if video not in the stream select filter... but allow for empty key frames if not being sent
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;

						// do not send video packets until there is a keyframe (they can't be decoded otherwise)
						if (pc.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;

							// got one - clear value
							pc.setWaitForKeyFrame(false);
						}

						// A forced timecode replaces the sample time for the first video message
						// and also becomes the base for later deltas.
						boolean doSendAbsVideoTC = pc.isSendAbsVideoTC();
						if (pc.isSendAbsVideoTC())
						{
							long forceTimecode = pc.getForceVideoTC();
							if (forceTimecode >= 0)
							{
								chunkHeaderValues[2] = (int) (forceTimecode + pc.getStartTCOffset());
								absTC = forceTimecode;
							}
							else
							{
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + pc.getStartTCOffset());
							}
							if (chunkHeaderValues[2] < 0)
								break;
							// Only try to send once
							pc.setForceVideoTC(-1);
							pc.setSendAbsVideoTC(false);
						}
						// use delta
						else
						{
							chunkHeaderValues[2] = (int) (absTC - pc.getLastVideoTC() & 0xFFFFFFFFL);
						}

						// Frames rejected by the write control are not sent; header slot 1 is
						// added to stats slot 6, and slot 7 counts the rejected frame.
						boolean testVideoFrame = wc.testVideoFrame(chunkHeaderValues[3]);
						// be sure the adjusted time stamp is not negative and the frame passes the filter
						if (chunkHeaderValues[2] >= 0 && testVideoFrame)
						{
							if (sendAsZeroTC)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != pc.getVideoSampleDesc())
							{
								byte[] aCodecConfig = getVideoCodecConfig(sampleDesc);

								if (!pc.compareAndSetVideoCodecConfig(aCodecConfig))
								{
									// The config bytes are added to the batch size here, unlike in
									// the audio branch.
									int sendVideoTrackInfo = sendVideoTrakData(chunkHeaderValues[2], doSendAbsVideoTC, stream, os, vHeader, pc, wc, results, sentStats, sendAsZeroTC, aCodecConfig);
									if (sendVideoTrackInfo > 0)
									{
										doSendAbsVideoTC = false;
										// caused if was first (0) and now changed to !0
										chunkHeaderValues[2] = 0;
									}
									// add in codec size into the packet
									packetSize += sendVideoTrackInfo;
								}
								pc.setVideoSampleDesc(sampleDesc);
							}
							
							pc.setLastVideoTC(absTC);
							pc.incVideoPacketCount();

							// The payload is dropped exactly when the client does not take video
							// and the codec is AVC, the case that the filter above lets through.
							boolean skipPayload = (!stream.isReceiveVideo() && videoCodec == 7);

							int videoSize = directOutput(chunkHeaderValues, sample, doSendAbsVideoTC, stream.getSrc(), os, vHeader, chunkWorkBuffer, chunkSize, this.cursor, skipPayload);
							packetSize += videoSize;

							// update stats captured for all periodic outputs
							results.incVideoPackets();

							// resend the last video frame without payload
							if (videoSampleCount > 0 && sample == videoSampleCount - 1)
							{
								// When the sample index equals videoSampleCount - 1, a second copy
								// without payload is written, containing only the five-byte FLV
								// video header.
								packetSize += directOutput(chunkHeaderValues, sample, doSendAbsVideoTC, stream.getSrc(), os, vHeader, chunkWorkBuffer, chunkSize, this.cursor, true);
								results.incVideoPackets();
							}
							hasVideo = true;

							// Actual bytes captures for periodic outputs
							sentStats[2] += videoSize;
							sentStats[3] += 1;
							break;
						}
						if (!testVideoFrame)
						{
							sentStats[6] += chunkHeaderValues[1];
							sentStats[7] += 1;
						}
						break;
					}
					case 15:
					case 18:
					{
						// The sample already merged into the metadata message is skipped.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						// Data timecodes follow the same rule of absolute first and deltas after,
						// tracked through the broadcast timecode.
						boolean sendAbsBroadcastTC = pc.isSendAbsBroadcastTC();
						if (pc.isSendAbsBroadcastTC())
						{
							// account for trim start offset
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + pc.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							pc.setSendAbsBroadcastTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (absTC - pc.getLastBroadcastTC() & 0xFFFFFFFFL);
						}

						pc.setLastBroadcastTC(absTC);
						pc.incDataPacketCount();

						if (sendAsZeroTC)
							chunkHeaderValues[2] = 0;

						int metaSize = directOutput(chunkHeaderValues, sample, sendAbsBroadcastTC, stream.getSrc(), os, dHeader, chunkWorkBuffer, chunkSize, this.cursor, false);
						packetSize += metaSize;

						// Actual bytes captures for periodic outputs
						sentStats[4] += metaSize;
						sentStats[5] += 1;
						break;
					}
					default:
					{
						break;
					}
				}
				// Every sample is counted and the cursor advanced, skipped samples included, so
				// the 21-sample cap counts filtered samples too.
				results.setLastTC(absTC);
				packetCount++;

				// get next frame
				this.cursor.moveNextSample();

				// playing or seeking
				if (maxTC == 0)
				{
					// stop after a video frame or enough samples
					if (hasVideo || packetCount > 20)
						break;

				}
				else
				{
					if (absTC >= maxTC)
						break;
				}

			}
		}

		results.setTotalSize(packetSize);
		return packetSize;
	}

	/**
	 * Writes fast playback packets. Supports both forward and reverse.
	 * 
	 * @return number of bytes written
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream os, AMFObj aHeader, AMFObj vHeader, AMFObj dHeader, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats, FastPlaySettings fps,
			boolean sendAsZeroTC)
	{
		// Writes fast play: forward play sends key frames with timecodes compressed by the
		// multiplier, and reverse play steps backwards. Data samples are always sent with
		// absolute, adjusted timecodes. With maxTC 0 the batch ends after the first video frame
		// written; otherwise it ends once the adjusted time reaches maxTC.
		int packetSize = 0;
		// get fast play vars
		double fpsMultiplier = fps.getMultiplier();
		int fpDirection = fps.getDirection();
		long trimTimecode = fps.getStartTC();

		// The reader is told the play direction.
		videoFileStream.setDirecton(fpDirection);

		// Reverse play disables D and P frames in the playlist cursor.
		if (fpDirection < 0)
		{
			pc.setVideoCanDFrame(false);
			pc.setVideoCanPFrame(false);
		}

		// chunk size from the write control
		int chunkSize = pc.getWriteControl().getChunkSize();

		// make sure the work buffer is bigger than the largest chunk of the
		// message
		// otherwise we have to create new space
		checkWorkBuffer(chunkSize);

		// Holds the forced video timecode read when the first absolute frame is sent.
		long a64V = 0;

		boolean videoWritten = false;

		long maxTC = wc.getMaxTC();

		while (true)
		{
			synchronized (lock)
			{
				// break from play or seek
				if (pc.isBreakLoop())
					break;
				// Hit end of index
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// setup chunk size
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();

				// determine what kind of packet this is
				chunkHeaderValues[0] = cursor.getCurrentType();

				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = cursor.getSample(); // index into metadata index

				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				long absTC = (((long) chunkHeaderValues[2]) & 0xFFFFFFFFL);

				if (maxTC > 0 && absTC >= maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						// do not send video packets until there is a keyframe
						// (they can't be decoded otherwise)
						int videoFrameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (pc.isWaitForKeyFrame())
						{
							if (videoFrameType != 1)
								break;

							// got one - clear value
							pc.setWaitForKeyFrame(false);
						}

						boolean sendVideoFrame = true;

						// see if we should be sending a real timecode
						boolean doSendAbsVideoTC = pc.isSendAbsVideoTC();

						if (pc.isSendAbsVideoTC())
						{
							// The first frame takes the forced time, or the sample time, plus the
							// start offset; setLastVideoFastTC makes that time the base for later
							// scaled deltas.
							a64V = pc.getForceVideoTC();

							if (a64V >= 0)
							{
								chunkHeaderValues[2] = (int) (a64V + pc.getStartTCOffset());
								absTC = a64V;
							}
							else
							{
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + pc.getStartTCOffset());
							}

							if (chunkHeaderValues[2] < 0)
								break;

							pc.setForceVideoTC(-1);
							pc.setSendAbsVideoTC(false);
							pc.setLastVideoFastTC(absTC);
						}
						else
						{
							// only key frames are sent, timed by the multiplier
							long deltaOffset = pc.getLastVideoFastTC() - trimTimecode;

							// With a start of 0 and a multiplier of 4, a key frame at 8000 ms
							// scales to 2000; with the last fast time at 0 the delta is 2000. The
							// next key frame at 16000 scales to 4000, and 4000 - 2000 gives a
							// delta of 2000 again.
							long convertedTC = Math.round(Math.abs(trimTimecode - absTC) / fpsMultiplier);
							long deltaTimecode = convertedTC - deltaOffset;

							// After the first frame, only key frames are sent.
							sendVideoFrame = videoFrameType == 1;
							if (sendVideoFrame)
							{
								chunkHeaderValues[2] = (int) (deltaTimecode & 0xFFFFFFFFL);
								pc.incLastVideoFastTC(deltaTimecode);
							}
						}
						if (sendVideoFrame)
						{
							if (sendAsZeroTC)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != pc.getVideoSampleDesc())
							{
								byte[] aCodecConfig = getVideoCodecConfig(sampleDesc);
								if (!pc.compareAndSetVideoCodecConfig(aCodecConfig) && sendVideoTrakData(chunkHeaderValues[2], doSendAbsVideoTC, stream, os, vHeader, pc, wc, results, sentStats, sendAsZeroTC, aCodecConfig) > 0)
								{
									doSendAbsVideoTC = false;
									// caused if was first (0) and now changed to !0
									chunkHeaderValues[2] = 0;
								}
								pc.setVideoSampleDesc(sampleDesc);
							}

							pc.setLastVideoTC(absTC);

							// Send the Video Packet
							int videoSize = directOutput(chunkHeaderValues, sample, doSendAbsVideoTC, stream.getSrc(), os, vHeader, chunkWorkBuffer, chunkSize, this.cursor, false);
							packetSize += videoSize;

							videoWritten = true;

							// update stats captures for all periodic outputs
							pc.incVideoPacketCount();
							results.incVideoPackets();

							// Actual bytes captures for periodic outputs
							sentStats[2] += videoSize;
							sentStats[3] += 1;

							// In forward play a sent frame re-enables P frames, and a key frame
							// also re-enables D frames.
							boolean isKeyFrame = videoFrameType == 1;

							if (fpDirection > 0)
							{
								pc.setVideoCanPFrame(true);
								if (isKeyFrame)
									pc.setVideoCanDFrame(true);
							}
						}
						else
						{
							if (fpDirection > 0)
							{
								pc.setVideoCanPFrame(false);
								if (videoFrameType == 1)
									pc.setVideoCanDFrame(false);
							}
						}
						break;
					}
					case 15:
					case 18:
					{
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						// Always absolute: the sample time plus the start offset, adjusted by
						// calcTCAdj, and samples whose offset time is negative are skipped.
						boolean sendAbsBroadcastTC = true;

						long a64 = (chunkHeaderValues[2] & 0xFFFFFFFFL) + pc.getStartTCOffset();
						if (a64 < 0)
							break;

						a64 = pc.calcTCAdj(a64);

						chunkHeaderValues[2] = (int) (a64 & 0xFFFFFFFFL);

						if (sendAsZeroTC)
							chunkHeaderValues[2] = 0;

						int metaSize = directOutput(chunkHeaderValues, sample, sendAbsBroadcastTC, stream.getSrc(), os, dHeader, chunkWorkBuffer, chunkSize, this.cursor, false);
						packetSize += metaSize;

						pc.setLastBroadcastTC(absTC);
						pc.incDataPacketCount();

						// Actual bytes captures for periodic outputs
						sentStats[4] += metaSize;
						sentStats[5] += 1;
						break;
					}
					default:
						break;
				}
				results.setLastTC(absTC);

				// Fast play forward and backward
				if (fpDirection < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();

				// The stop check runs only after a video frame has been written, and absTC is
				// adjusted by calcTCAdj before it is compared with maxTC.
				if (videoWritten)
				{
					if (maxTC != 0)
					{
						absTC = pc.calcTCAdj(absTC);
						if (absTC >= maxTC)
							break;
					}
					else
					{
						break;
					}
				}
			}
		}
		results.setTotalSize(packetSize);
		return packetSize;
	}

	/**
	 * Writes the current sample from the read ahead buffer to the output stream, split into chunks.
	 * 
	 * @return number of bytes written
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean sendAbsTC, int cid, OutputStream os, AMFObj header, byte[] chunkWorkBuffer, int chunkSize, H264Cursor cursor, boolean skipPayload)
	{
		// Writes the current sample as one message, with the payload from its read-ahead packet
		// preceded by an FLV payload header built from the cursor. Output is either a WOWZ session
		// packet or RTMP-style chunks of at most chunkSize bytes. The cursor must still be on the
		// sample, because the first byte and the composition offset are read from it. Returns the
		// bytes counted as written.
		int packetSize = 0;
		try
		{
			// Chunk header values
			// 0 = packet type (packettype)
			// 1 = payloadSize
			// 2 = timestamp (timecode)
			// 3 = first payload byte

			long thisTimecode = (chunkHeaderValues[2] & 0xFFFFFFFFL);
			int packettype = chunkHeaderValues[0];
			int payloadSize = 0;

			byte[] rbuf = null;
			int rboff = 0;

			// get it from the generated read ahead queue
			H264ReadAheadPacket packet = getReadAheadPacket(packettype, sample);
			// With no read-ahead packet the payload size is zero, leaving only the payload header.
			if (packet != null)
			{
				rbuf = packet.getBuffer();
				rboff = packet.getBufferOffet();
				int aint = (int) packet.getSize();

				// data packets starting with a zero byte are sent as type 15
				if (aint > 0 && (packettype == 18 || packettype == 15) && rbuf[rboff] == 0x00)
					packettype = 15;

				payloadSize = aint;
			}

			// skipPayload keeps the payload header, so a video message shrinks to five bytes.
			if (skipPayload)
				payloadSize = 0;

			// The audio header is audioExtraSize bytes (the first byte, then 1). The video header
			// is five bytes: the first byte, 1, then a 24-bit composition offset. Data has no
			// header, and a 1000-byte video frame gives totalLen 1005.
			int payloadHeaderLength = 0;
			chunkHeaderValues[1] = payloadSize;

			// Build the FLV header payload header before calculating the totalLen
			if (packettype == 8)
				payloadHeaderLength = audioExtraSize;
			else if (packettype == 9)
				payloadHeaderLength = 5;

			int totalLen = payloadSize + payloadHeaderLength;
			int cid_outpt = 0;
			boolean isWarmup = false;

			int protocol = IFasterByteArrayOutputStream.getProtocol(os);

			cid_outpt = header.getId();
			// A new header or sendAbsTC makes the timecode absolute, and the header is marked used
			// so that later messages on it can be shorter.
			isWarmup = header.isNew();

			boolean isFParty = (isWarmup || sendAbsTC);
			boolean isLongTC = false;

			header.setNew(false);

			// send the packet
			if (protocol == 4)
			{
				// Protocol 4 writes through the WOWZ session as start, header, payload and stop.
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);

				WOWZHeader woHead = new WOWZHeader();
				woHead.cid = cid_outpt;
				woHead.timecode = thisTimecode;
				woHead.isTimecodeAbs = isFParty;
				woHead.size = totalLen;
				woHead.type = packettype;
				woHead.src = cid;
				woHead.updateFlags();

				header.setSize(totalLen);
				header.setType(packettype);
				header.setTimecode(thisTimecode);
				header.setLastSentAbsTimecode(isWarmup);
				header.setSrc(cid);

				packetSize += wowzSession.sendStart(os);
				packetSize += wowzSession.writeHeader(os, woHead);

				if (totalLen > 0)
				{
					int lenLeft = totalLen;
					int alenToCopy = 0;
					int pos = 0;
					int bufOffset = rboff;
					boolean isFirstChunk = true;

					while (true)
					{
						// The first chunk holds the payload header and chunk size minus its length
						// of payload. A 300-byte payload with a 5-byte header and chunk size 128
						// goes out as 5+123, 128 and 54.
						int alenNow = chunkSize;
						if (alenNow > lenLeft - alenToCopy)
							alenNow = lenLeft - alenToCopy;

						try
						{
							// payload header goes in front of the first chunk
							if (payloadHeaderLength > 0 && isFirstChunk)
							{
								chunkWorkBuffer[pos++] = getFirstByte(cursor);
								chunkWorkBuffer[pos++] = (byte) 0x01;

								if (payloadHeaderLength >= 5 && cursor.getCurrentType() == 9)
								{
									int ct = cursor.getCTTSMillis();
									chunkWorkBuffer[pos++] = (byte) (ct >> 16 & 0xFF);
									chunkWorkBuffer[pos++] = (byte) (ct >> 8 & 0xFF);
									chunkWorkBuffer[pos++] = (byte) (ct & 0xFF);
								}
								os.write(chunkWorkBuffer, 0, payloadHeaderLength);
							}

							if (rbuf != null)
							{
								int lenToWrite = isFirstChunk ? (alenNow - payloadHeaderLength) : alenNow;
								os.write(rbuf, bufOffset, lenToWrite);
								bufOffset += lenToWrite;
							}
							isFirstChunk = false;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).error(Base64.toString(1 - 40, "") + e.toString());
							e.printStackTrace();
						}
						packetSize += alenNow;
						alenToCopy += (alenNow);

						if (alenToCopy == lenLeft)
							break;
					}
				}
				packetSize += (wowzSession.sendStop(os));
			}
			else
			{
				// RTMP-style message header: a basic header byte, a 3-byte timestamp, a 3-byte
				// length, the type, and a 4-byte little-endian stream id when a full header is
				// needed.
				int headerOffset = 0;

				chunkWorkBuffer[0] = (byte) (cid_outpt & 0xFF);
				headerOffset++;
				// Times of 0xFFFFFF and above put 0xFFFFFF in the 3-byte field and send the full
				// time as a 4-byte extended timestamp; 20000000 ms needs the extension.
				if (thisTimecode >= 0x00FFFFFF)
				{
					chunkWorkBuffer[1] = (byte) 0xFF;
					chunkWorkBuffer[2] = (byte) 0xFF;
					chunkWorkBuffer[3] = (byte) 0xFF;
					isLongTC = true;
				}
				else
				{
					chunkWorkBuffer[1] = (byte) ((thisTimecode & 0x00FF0000) >> 16);
					chunkWorkBuffer[2] = (byte) ((thisTimecode & 0x0000FF00) >> 8);
					chunkWorkBuffer[3] = (byte) (thisTimecode & 0x000000FF);
				}
				headerOffset += 3;

				chunkWorkBuffer[4] = (byte) ((totalLen & 0x00FF0000) >> 16);
				chunkWorkBuffer[5] = (byte) ((totalLen & 0x0000FF00) >> 8);
				chunkWorkBuffer[6] = (byte) (totalLen & 0x000000FF);
				chunkWorkBuffer[7] = (byte) packettype;
				headerOffset += 4;

				header.setSize(totalLen);
				header.setType(packettype);
				header.setTimecode(thisTimecode);

				// A full 12-byte header is used when the timecode is absolute, the header is new
				// or the source id changed. Otherwise the header is 8 bytes, with the 0x40 bit
				// marking a header that reuses the stream id.
				if (isFParty || header.getSrc() != cid)
				{
					chunkWorkBuffer[8] = (byte) (cid & 0xFF);
					chunkWorkBuffer[9] = (byte) ((cid >> 8) & 0xFF);
					chunkWorkBuffer[10] = (byte) ((cid >> 16) & 0xFF);
					chunkWorkBuffer[11] = (byte) ((cid >> 24) & 0xFF);
					headerOffset += 4;

					header.setSrc(cid);
				}

				// Chunk stream ids below 64 fit in the one-byte basic header. Larger ids are
				// written as id - 64, in 2 bytes up to 255 and in 3 bytes beyond; id 100, for
				// example, is written as 36.
				if (cid_outpt < 64)
				{
					if (headerOffset < 12)
						chunkWorkBuffer[0] |= 0x40;
					os.write(chunkWorkBuffer, 0, headerOffset);
					packetSize += headerOffset;
				}
				else
				{
					// determine the writable bytes
					int csidLength = (cid_outpt - 64) > 255 ? 3 : 2;
					byte[] csidBuffer = new byte[csidLength];

					// chunk type and csid length
					if (headerOffset < 12)
						csidBuffer[0] = (byte) (0X40 | (csidLength - 2));

					// first LSB byte
					csidBuffer[1] = (byte) (0xFF & ((cid_outpt - 64)));

					// second LSB byte
					if (csidLength == 3)
						csidBuffer[2] = (byte) (0xFF & ((cid_outpt - 64) >> 8));

					os.write(csidBuffer, 0, csidLength);
					os.write(chunkWorkBuffer, 1, headerOffset - 1);
					packetSize += (1 + headerOffset);
				}

				// The extended timestamp follows the message header.
				if (isLongTC)
				{
					chunkWorkBuffer[0] = (byte) ((thisTimecode & 0xFF000000) >> 24);
					chunkWorkBuffer[1] = (byte) ((thisTimecode & 0x00FF0000) >> 16);
					chunkWorkBuffer[2] = (byte) ((thisTimecode & 0x0000FF00) >> 8);
					chunkWorkBuffer[3] = (byte) (thisTimecode & 0x000000FF);
					os.write(chunkWorkBuffer, 0, 4);
					packetSize += 4;
				}

				// Continuation chunks get a one-byte 0xC0 header, or the 2- or 3-byte form for ids
				// from 64, plus the extended timestamp again when it is in use.
				if (totalLen > 0)
				{
					int lenLeft = totalLen;
					int alenToCopy = 0;

					int alenWritten = 0;
					int bufOffset = rboff;
					boolean isFirstChunk = true;

					while (true)
					{
						// continuation chunk header
						if (alenWritten > 0)
						{
							if (cid_outpt < 64)
							{
								chunkWorkBuffer[0] = (byte) (((cid_outpt & 0xFF) | 0xC0));
								os.write(chunkWorkBuffer, 0, 1);
								packetSize += 1;
							}
							else
							{
								// determine the writable bytes
								int csidLength = (cid_outpt - 64) > 255 ? 3 : 2;
								chunkWorkBuffer[0] = (byte) ((0XC0 | (csidLength - 2)));
								chunkWorkBuffer[1] = (byte) (0xFF & ((cid_outpt - 64)));
								if (csidLength == 3)
									chunkWorkBuffer[2] = (byte) (0xFF & ((cid_outpt - 64) >> 8));
								os.write(chunkWorkBuffer, 0, csidLength);
								packetSize += csidLength;
							}

							if (isLongTC)
							{
								chunkWorkBuffer[0] = (byte) ((thisTimecode & 0xFF000000) >> 24);
								chunkWorkBuffer[1] = (byte) ((thisTimecode & 0x00FF0000) >> 16);
								chunkWorkBuffer[2] = (byte) ((thisTimecode & 0x0000FF00) >> 8);
								chunkWorkBuffer[3] = (byte) (thisTimecode & 0x000000FF);
								os.write(chunkWorkBuffer, 0, 4);
								packetSize += 4;
							}
						}

						int alenNow = chunkSize;
						if (alenNow > lenLeft - alenToCopy)
							alenNow = lenLeft - alenToCopy;

						try
						{
							// payload header goes in front of the first chunk
							if (payloadHeaderLength > 0 && isFirstChunk)
							{
								chunkWorkBuffer[0] = getFirstByte(cursor);
								chunkWorkBuffer[1] = (byte) 0x01;

								if (payloadHeaderLength >= 5 && cursor.getCurrentType() == 9)
								{
									int ct = cursor.getCTTSMillis();
									chunkWorkBuffer[2] = (byte) (ct >> 16 & 0xFF);
									chunkWorkBuffer[3] = (byte) (ct >> 8 & 0xFF);
									chunkWorkBuffer[4] = (byte) (ct & 0xFF);
								}
								os.write(chunkWorkBuffer, 0, payloadHeaderLength);
							}

							if (rbuf != null)
							{
								// The first chunk's share of the payload is reduced by the payload
								// header length.
								int lenToWrite = isFirstChunk ? (alenNow - payloadHeaderLength) : alenNow;
								os.write(rbuf, bufOffset, lenToWrite);
								bufOffset += lenToWrite;
							}
							isFirstChunk = false;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).error(Base64.toString(-12 - 12, "") + e.toString());
							e.printStackTrace();
						}
						packetSize += alenNow;
						alenWritten += alenNow;
						alenToCopy += (alenNow);

						if (alenToCopy == lenLeft)
							break;
					}
				}
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).error(JSON.regionMatches("", -47 - -42) + ee.toString());
			ee.printStackTrace();
		}
		return packetSize;
	}

	/**
	 * Writes the given buffer to the output stream as one packet, split into chunks.
	 * 
	 * @return number of bytes written
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean sendAbsTC, int cid, OutputStream os, AMFObj header, byte[] chunkWorkBuffer, int chunkSize, byte[] wavBuffer)
	{
		// The same framing as directOutput, but for a buffer that already holds the whole payload
		// including any FLV header, with chunkHeaderValues[1] giving its length. It is used for
		// config, enhanced seek and empty messages.
		int packetSize = 0;
		try
		{
			// Chunk header values
			// 0 = packet type (packettype)
			// 1 = payloadSize
			// 2 = timestamp (timecode)

			long thisTimecode = (chunkHeaderValues[2] & 0xFFFFFFFFL);
			int payloadSize = chunkHeaderValues[1];
			int packettype = chunkHeaderValues[0];

			int totalLen = payloadSize;
			int cid_outpt = 0;
			boolean isWarmup = false;

			int protocol = IFasterByteArrayOutputStream.getProtocol(os);

			cid_outpt = header.getId();
			isWarmup = header.isNew();
			boolean isFParty = (isWarmup || sendAbsTC);
			boolean isLongTC = false;

			header.setNew(false);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);

				WOWZHeader woHead = new WOWZHeader();
				woHead.cid = cid_outpt;
				woHead.timecode = thisTimecode;
				woHead.isTimecodeAbs = isFParty;
				woHead.size = totalLen;
				woHead.type = packettype;
				woHead.src = cid;
				woHead.updateFlags();

				header.setSize(totalLen);
				header.setType(packettype);
				header.setTimecode(thisTimecode);
				header.setLastSentAbsTimecode(isWarmup);
				header.setSrc(cid);

				packetSize += wowzSession.sendStart(os);
				packetSize += wowzSession.writeHeader(os, woHead);

				if (totalLen > 0)
				{
					os.write(wavBuffer, 0, totalLen);
					packetSize += totalLen;
				}
				packetSize += (wowzSession.sendStop(os));
			}
			else
			{
				int headerOffset = 0;

				chunkWorkBuffer[0] = (byte) (cid_outpt & 0xFF);
				headerOffset++;
				if (thisTimecode >= 0x00FFFFFF)
				{
					chunkWorkBuffer[1] = (byte) 0xFF;
					chunkWorkBuffer[2] = (byte) 0xFF;
					chunkWorkBuffer[3] = (byte) 0xFF;
					isLongTC = true;
				}
				else
				{
					chunkWorkBuffer[1] = (byte) ((thisTimecode & 0x00FF0000) >> 16);
					chunkWorkBuffer[2] = (byte) ((thisTimecode & 0x0000FF00) >> 8);
					chunkWorkBuffer[3] = (byte) (thisTimecode & 0x000000FF);
				}
				headerOffset += 3;

				chunkWorkBuffer[4] = (byte) ((totalLen & 0x00FF0000) >> 16);
				chunkWorkBuffer[5] = (byte) ((totalLen & 0x0000FF00) >> 8);
				chunkWorkBuffer[6] = (byte) (totalLen & 0x000000FF);
				chunkWorkBuffer[7] = (byte) packettype;
				headerOffset += 4;

				// The size recorded here is the payload length, which equals totalLen.
				header.setSize(payloadSize);
				header.setType(packettype);
				header.setTimecode(thisTimecode);

				if (isFParty || header.getSrc() != cid)
				{
					chunkWorkBuffer[8] = (byte) (cid & 0xFF);
					chunkWorkBuffer[9] = (byte) ((cid >> 8) & 0xFF);
					chunkWorkBuffer[10] = (byte) ((cid >> 16) & 0xFF);
					chunkWorkBuffer[11] = (byte) ((cid >> 24) & 0xFF);
					headerOffset += 4;

					header.setSrc(cid);
				}

				if (cid_outpt < 64)
				{
					if (headerOffset < 12)
						chunkWorkBuffer[0] |= 0x40;
					os.write(chunkWorkBuffer, 0, headerOffset);
					packetSize += headerOffset;
				}
				else
				{
					// determine the writable bytes
					int csidLength = (cid_outpt - 64) > 255 ? 3 : 2;
					byte[] csidBuffer = new byte[csidLength];

					// chunk type and csid length
					if (headerOffset < 12)
						csidBuffer[0] = (byte) (0X40 | (csidLength - 2));

					// first LSB byte
					csidBuffer[1] = (byte) (0xFF & ((cid_outpt - 64)));

					// second LSB byte
					if (csidLength == 3)
						csidBuffer[2] = (byte) (0xFF & ((cid_outpt - 64) >> 8));

					os.write(csidBuffer, 0, csidLength);
					os.write(chunkWorkBuffer, 1, headerOffset - 1);
					packetSize += (1 + headerOffset);
				}

				if (isLongTC)
				{
					chunkWorkBuffer[0] = (byte) ((thisTimecode & 0xFF000000) >> 24);
					chunkWorkBuffer[1] = (byte) ((thisTimecode & 0x00FF0000) >> 16);
					chunkWorkBuffer[2] = (byte) ((thisTimecode & 0x0000FF00) >> 8);
					chunkWorkBuffer[3] = (byte) (thisTimecode & 0x000000FF);
					os.write(chunkWorkBuffer, 0, 4);
					packetSize += 4;
				}

				if (totalLen > 0)
				{
					int lenLeft = totalLen;
					int alenToCopy = 0;

					int alenWritten = 0;
					int bufOffset = 0;
					while (true)
					{
						// continuation chunk header
						if (alenWritten > 0)
						{
							if (cid_outpt < 64)
							{

								chunkWorkBuffer[0] = (byte) (((cid_outpt & 0xFF) | 0xC0));
								os.write(chunkWorkBuffer, 0, 1);
								packetSize += 1;
							}
							else
							{
								// determine the writable bytes
								int csidLength = (cid_outpt - 64) > 255 ? 3 : 2;
								chunkWorkBuffer[0] = (byte) ((0XC0 | (csidLength - 2)));
								chunkWorkBuffer[1] = (byte) (0xFF & ((cid_outpt - 64)));
								if (csidLength == 3)
									chunkWorkBuffer[2] = (byte) (0xFF & ((cid_outpt - 64) >> 8));

								os.write(chunkWorkBuffer, 0, csidLength);
								packetSize += csidLength;
							}

							if (isLongTC)
							{
								chunkWorkBuffer[0] = (byte) ((thisTimecode & 0xFF000000) >> 24);
								chunkWorkBuffer[1] = (byte) ((thisTimecode & 0x00FF0000) >> 16);
								chunkWorkBuffer[2] = (byte) ((thisTimecode & 0x0000FF00) >> 8);
								chunkWorkBuffer[3] = (byte) (thisTimecode & 0x000000FF);
								os.write(chunkWorkBuffer, 0, 4);
								packetSize += 4;
							}
						}

						int alenNow = chunkSize;
						if (alenNow > lenLeft - alenToCopy)
							alenNow = lenLeft - alenToCopy;

						try
						{
							// copy the frame or set of frames
							os.write(wavBuffer, bufOffset, alenNow);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).error(JSON.regionMatches("", 39 * 37) + e.toString());
						}
						bufOffset += alenNow;
						alenWritten += alenNow;
						packetSize += alenNow;
						alenToCopy += (alenNow);

						if (alenToCopy == lenLeft)
							break;
					}
				}

			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).error(Base64.toString(800 / 147, "") + ee.toString());
			ee.printStackTrace();
		}
		return packetSize;
	}

	/**
	 * Debug path to read through the index and log packets whose size is zero or at least the given size.
	 * 
	 * @param size
	 */
	public void debugPackets(int size)
	{
		// Logs each sample whose size is zero or at least size, then the number of cursor moves.
		// It walks a fresh type-1 cursor, so the playback cursor is not moved, and it needs an
		// open container.
		WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class);

		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak video = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak audio = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak data = moov.getDataTrack(trackIndexData);

		H264Cursor wfindex = new H264Cursor(video, audio, data, 1);
		// one sample at a time
		int len;
		int count = 0;
		while (true)
		{
			len = (int) wfindex.getSize();
			if (len <= 0 || len >= size)
			{
				logger.info(Base64.toString(279 / 56, "") + len + "" + size);
			}

			wfindex.moveNextSample();
			if (wfindex.isAtEnd())
				break;
			count++;
		}

		logger.info(JSON.regionMatches("", 38 - 15) + count);
	}

	/**
	 * Builds a read-ahead request that starts at the end of request, or at the main cursor when
	 * request is null. It gathers sample locations until their sizes exceed readAheadSize and
	 * submits the request to the virtual host's IO scheduler. Returns null when the read-ahead
	 * cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest request)
	{
		H264ReadAheadRequest readAheadRequest = null;

		QTAtomtrak video = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audio = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak data = container.getMoovAtom().getDataTrack(trackIndexData);

		// The read-ahead cursor type follows captions: with a provider it is a caption cursor,
		// which also becomes the data converter for new requests.
		if (cursorReadAhead == null)
		{
			if (this.captionProvider == null)
			{
				cursorReadAhead = new H264Cursor(video, audio, data);
			}
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(this.captionProvider, this.captionLanguage, video, audio);
				dataDataToAMFHandler = (IQTDataDataToAMF) cursorReadAhead;
			}
		}

		if (request != null)
			cursorReadAhead.setCurrentPosition(request.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		if (cursorReadAhead.isAtEnd())
			return null;

		// reuse a cached read ahead request or create a new one
		if (readAheadCache.size() > 0)
		{
			// Cached requests are cleared and keep the data track and converter they were given
			// when first created.
			readAheadRequest = readAheadCache.remove(0);
			readAheadRequest.clear();
		}
		else
		{
			readAheadRequest = new H264ReadAheadRequest();
			readAheadRequest.setDataTrack(data);
			readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
		}

		readAheadRequest.setFileStream(videoFileStream);
		readAheadRequest.setReadAheadTrigger(readAheadTrigger);

		// collect packets until the read ahead size is exceeded
		long thisReadSize = 0;
		// At least one sample is always added, and the request can exceed the size by one sample.
		// With a 65536 limit and 30000-byte samples it takes three samples, 90000 bytes.
		while (true)
		{
			long asize = cursorReadAhead.getSize();
			int atype = cursorReadAhead.getCurrentType();
			long asample = cursorReadAhead.getSample();
			long asampled = cursorReadAhead.getSampleDesc();

			// record location and size
			readAheadRequest.addPacket(atype, asample, cursorReadAhead.getFileLoc(), asize, asampled);

			thisReadSize += asize;
			cursorReadAhead.moveNextSample();

			if (thisReadSize > readAheadSize)
				break;

			// bailout if we are actually at the end
			if (cursorReadAhead.isAtEnd())
				break;
		}

		// start the read on the IO scheduler
		if (readAheadRequest != null)
		{
			// Saving the end position lets the next request continue from here.
			readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
			// Without a stream, the request is not submitted.
			if (stream != null)
				stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
		}
		return readAheadRequest;
	}

	/**
	 * Finds the buffered packet for a sample by checking the current request, then the prefetched
	 * one, then a fresh request from the main cursor's position. Each wait blocks until that
	 * request's IO finishes, and requests that lack the sample are dropped or cached. When a
	 * packet marked isAfterTrigger is returned and no prefetch is pending, the next request starts
	 * from the end of the current one. Returns null if even a fresh request lacks the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int packetType, long sample)
	{
		H264ReadAheadPacket packet = null;
		synchronized (readAheadLock)
		{
			search:
			{
				// look in the current read ahead
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();

					packet = currReadAhead.getReadAheadPacket(packetType, sample);
					// found it
					if (packet != null)
						break search;

					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}

				// use next cached (may still be loading)
				currReadAhead = nextReadAhead;
				nextReadAhead = null;

				// not null - wait for results
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();

					packet = currReadAhead.getReadAheadPacket(packetType, sample);
					// found it
					if (packet != null)
						break search;

					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}

				// build current data
				currReadAhead = tiggerNextReadAhead(null);

				// not null - wait for results
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(packetType, sample);

					if (packet == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}

			// only fire the next read ahead once
			if (packet != null && nextReadAhead == null && packet.isAfterTrigger)
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}

		return packet;
	}

	/**
	 * Builds AMFPacket objects into packetList instead of writing bytes, each carrying its
	 * absolute timecode. Config packets are added when descriptions change, and for audio only
	 * with AAC. The batch ends as in the standard writer: one video frame or 21 packets when maxTC
	 * is 0, otherwise the first sample at or past maxTC. It also stops when the cursor is null.
	 */
	@Override
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats, FastPlaySettings fps)
	{
		int packetSize = 0;

		boolean hasVideo = false;
		int packetCount = 0;
		long maxTC = wc.getMaxTC();

		videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized (lock)
			{
				// break from play or seek
				if (pc.isBreakLoop() || this.cursor == null)
					break;
				// Hit end of index
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// setup chunk size
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();

				// determine what kind of packet this is
				chunkHeaderValues[0] = cursor.getCurrentType();

				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = cursor.getSample(); // index into metadata index

				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				long absTC = (((long) chunkHeaderValues[2]) & 0xFFFFFFFFL);

				if (maxTC > 0 && absTC >= maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						// bail out if audio not in the stream select filter...
						if (!stream.isReceiveAudio() || wc.isSkipAudio() || wc.isAudioFilter())
							break;

						// Audio timing and counts are updated before any packet is built, even
						// when no packet results.
						pc.setLastAudioTC(absTC);
						pc.incAudioPacketCount();

						// send the AAC codec config if it changed
						if (audioCodec == 10 && sampleDesc != pc.getAudioSampleDesc())
						{
							// The recorded description changes only when a config packet was
							// built, so a null config is looked up again on the next audio sample.
							byte[] aCodecConfig = getAudioCodecConfig(sampleDesc);
							if (!pc.compareAndSetAudioCodecConfig(aCodecConfig))
							{
								AMFPacket aCodecConfigPacket = createAudioConfigPacket(chunkHeaderValues[2], aCodecConfig);
								if (aCodecConfigPacket != null)
								{
									aCodecConfigPacket.setAbsTimecode(absTC);
									packetList.add(aCodecConfigPacket);
									packetCount++;
									packetSize += aCodecConfigPacket.getSize();

									sentStats[0] += aCodecConfigPacket.getSize();
									sentStats[1] += 1;
									pc.setAudioSampleDesc(sampleDesc);
								}
							}
						}

						// A frame with no read-ahead payload produces no packet and is not
						// counted.
						AMFPacket frameAudioPacket = getFramePacket(chunkHeaderValues, sample);
						if (frameAudioPacket != null)
						{
							frameAudioPacket.setAbsTimecode(absTC);

							packetList.add(frameAudioPacket);
							packetCount++;

							packetSize += frameAudioPacket.getSize();
							results.incAudioPackets();

							hasVideo = false;
							sentStats[0] += frameAudioPacket.getSize();
							sentStats[1] += 1;
						}

						break;
					}
					case 9:
					{
						// bail out if video not in the stream select filter...
						if (!stream.isReceiveVideo())
							break;

						// do not send video packets until there is a keyframe
						// (they can't be decoded otherwise)
						if (pc.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;

							// got one - clear value
							pc.setWaitForKeyFrame(false);
						}

						boolean testVideoFrame = wc.testVideoFrame(chunkHeaderValues[3]);
						if (testVideoFrame)
						{
							// send the codec config if it changed
							if (sampleDesc != pc.getVideoSampleDesc())
							{
								byte[] aCodecConfig = getVideoCodecConfig(sampleDesc);
								if (!pc.compareAndSetVideoCodecConfig(aCodecConfig))
								{
									AMFPacket vCodecConfigPacket = createVideoConfigPacket(chunkHeaderValues[2], aCodecConfig);
									if (vCodecConfigPacket != null)
									{
										vCodecConfigPacket.setAbsTimecode(absTC);
										packetList.add(vCodecConfigPacket);
										packetCount++;
										packetSize += vCodecConfigPacket.getSize();
										results.incVideoPackets();

										sentStats[2] += vCodecConfigPacket.getSize();
										sentStats[3] += 1;
										pc.setVideoSampleDesc(sampleDesc);
									}
								}
							}

							pc.setLastVideoTC(absTC);
							pc.incVideoPacketCount();

							AMFPacket frameVideoPacket = getFramePacket(chunkHeaderValues, sample);
							if (frameVideoPacket != null)
							{
								frameVideoPacket.setAbsTimecode(absTC);

								packetList.add(frameVideoPacket);
								packetCount++;

								packetSize += frameVideoPacket.getSize();
								results.incVideoPackets();

								sentStats[2] += frameVideoPacket.getSize();
								sentStats[3] += 1;
								hasVideo = true;
							}
							break;
						}
						if (!testVideoFrame)
						{
							sentStats[6] += chunkHeaderValues[1];
							sentStats[7] += 1;
						}
						break;
					}
					case 15:
					case 18:
					{
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						pc.incDataPacketCount();

						AMFPacket dataPacket = getFramePacket(chunkHeaderValues, sample);
						if (dataPacket != null)
						{
							dataPacket.setAbsTimecode(absTC);

							packetList.add(dataPacket);
							packetCount++;

							packetSize += dataPacket.getSize();
							results.incDataPackets();

							hasVideo = false;
							sentStats[4] += dataPacket.getSize();
							sentStats[5] += 1;
						}
						break;
					}
					default:
					{
						break;
					}
				}
				results.setLastTC(absTC);

				this.cursor.moveNextSample();

				// playing or seeking
				if (maxTC == 0)
				{
					// stop after a video frame or enough packets
					if (hasVideo || packetCount > 20)
						break;
				}
				else
				{
					if (absTC >= maxTC)
						break;
				}
			}
		}
		results.setTotalSize(packetSize);

		return packetSize;
	}

	/**
	 * Builds an AVC sequence header packet: 23, 0 and a zero composition offset, then the config.
	 * Returns null for a null config, and callers set the absolute time on the result.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] codecConfig)
	{
		AMFPacket packet = null;
		if (codecConfig != null)
		{
			packet = new AMFPacket(9, 0, codecConfig.length + 5);
			byte[] data = packet.getData();
			data[0] = 23;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			packet.addDataEx(codecConfig, 0, 5, codecConfig.length);
		}
		return packet;
	}

	/**
	 * Builds an AAC sequence header packet: 0xAF, 0, then the config.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] codecConfig)
	{
		AMFPacket packet = null;
		if (codecConfig != null)
		{
			packet = new AMFPacket(8, 0, codecConfig.length + 2);
			byte[] data = packet.getData();
			data[0] = (byte) 0xAF;
			data[1] = 0;
			packet.addDataEx(codecConfig, 0, 2, codecConfig.length);
		}
		return packet;
	}

	/**
	 * Builds a packet for the sample with the same payload header as directOutput: five bytes for
	 * video, audioExtraSize for audio and none for data. Returns null when there is no read-ahead
	 * payload or on error. The first byte comes from the chunkHeaderValues field and the
	 * composition offset from the main cursor, so both must still describe this sample.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long sample)
	{
		AMFPacket packet = null;
		try
		{
			int packettype = chunkHeaderValues[0];
			int payloadSize = 0;
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packettype, sample);
			if (readAheadPacket != null)
				payloadSize = (int) readAheadPacket.getSize();

			if (payloadSize > 0)
			{
				// payload header length depends on the packet type
				int payloadHeaderLength = 5;
				if (packettype == 8)
					payloadHeaderLength = audioExtraSize;
				else if (packettype == 18 || packettype == 15)
					payloadHeaderLength = 0;

				packet = new AMFPacket(chunkHeaderValues[0], 0, payloadSize + payloadHeaderLength);
				byte[] data = packet.getData();
				data[0] = (byte) this.chunkHeaderValues[3];
				if (payloadHeaderLength > 1)
					data[1] = 1;
				if (payloadHeaderLength == 5)
				{
					int ct = cursor.getCTTSMillis();
					data[2] = (byte) (ct >> 16 & 0xFF);
					data[3] = (byte) (ct >> 8 & 0xFF);
					data[4] = (byte) (ct & 0xFF);
				}

				byte[] rbuf = null;
				int rboff = 0;
				if (readAheadPacket != null)
				{
					rbuf = readAheadPacket.getBuffer();
					rboff = readAheadPacket.boffset;
				}
				packet.addDataEx(rbuf, rboff, payloadHeaderLength, payloadSize);
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.mediareader.h264.MediaReaderH264.class).error(Base64.toString(46 - 23, "") + ee.toString());
			ee.printStackTrace();
		}
		return packet;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	@Override
	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	@Override
	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Track counts and languages return 0 or an empty string while the reader is closed.
	 */
	public int getTrackCountVideo()
	{
		int tracks = 0;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			tracks = moov.getVideoTrackCount();
		}
		return tracks;
	}

	public int getTrackCountAudio()
	{
		int tracks = 0;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			tracks = moov.getAudioTrackCount();
		}
		return tracks;
	}

	@Override
	public int getTrackCountData()
	{
		int tracks = 0;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			tracks = moov.getDataTrackCount();
		}
		return tracks;
	}

	@Override
	public String getTrackLanguageAudio(int trackIdx)
	{
		String lang = "";
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			lang = moov.getAudioTrackLanguage(trackIdx);
		}
		return lang;
	}

	@Override
	public String getTrackLanguageData(int trackIdx)
	{
		String lang = "";
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			lang = moov.getDataTrackLanguage(trackIdx);
		}
		return lang;
	}

	/**
	 * Track ids are found by media type and index, and -1 is returned when the reader is closed or
	 * the track is missing.
	 */
	@Override
	public long getTrackDataTrackId(int trackIdx)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIdx);
			if(trak != null)
			{
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	@Override
	public long getTrackAudioTrackId(int trackIdx)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIdx);
			if(trak != null)
			{
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}

	@Override
	public QTAtomtrak getTrackDataAtom(int trackIdx)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIdx);
		}
		return trak;
	}
	
	@Override
	public QTAtomtrak getTrackAudioAtom(int trackIdx)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIdx);
		}
		return trak;
	}
	
	@Override
	public QTAtomtrak getTrackVideoAtom(int trackIdx)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIdx);
		}
		return trak;
	}
	
	@Override
	public long getTrackVideoTrackId(int trackIdx)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIdx);
			if(trak != null)
			{
				trackId = trak.getTkhdAtom().getTrackId();
			}
		}
		return trackId;
	}
	
	@Override
	public long getTrackVideoWidth(int trackIdx)
	{
		long width = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIdx);
			if(trak != null)
			{
				width = trak.getTkhdAtom().getTrackWidth();
			}
		}
		return width;
	}
	@Override
	public long getTrackVideoHeight(int trackIdx)
	{
		long height = -1;
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIdx);
			if(trak != null)
			{
				height = trak.getTkhdAtom().getTrackHeight();
			}
		}
		return height;
	}
	
	@Override
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	@Override
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Converts a text data sample into an AMF message: a name string, then an object holding a
	 * fixed empty field, the track index, its language and the text when present. Returns null for
	 * tracks that are not text. The sample begins with a 2-byte text length, so a size of 7 allows
	 * up to 5 text bytes and a length of 6 leaves out the text.
	 */
	@Override
	public byte[] dataDataToAMF(long timestamp, QTAtomtrak dataTrack, byte[] buffer, int buffOffset, int size)
	{
		AMFDataList dataList = null;
		QTAtomstbl dataStbl = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStbl != null && dataStbl.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT)
		{
			dataList = new AMFDataList();
			AMFDataObj dataObj = new AMFDataObj();
			dataList.add(new AMFDataItem(Base64.toString(484 / 86, "")));
			dataList.add(dataObj);
			String isoLang = dataTrack.getLanguageStr();

			dataObj.put(JSON.regionMatches("", -37 + 50), new AMFDataItem(""));
			dataObj.put(Base64.toString(-17 - -34, ""), new AMFDataItem(dataTrack.getTrackIndex()));
			dataObj.put(JSON.regionMatches("", -51 - -58), new AMFDataItem(isoLang));

			if (size >= 2)
			{
				// sample starts with a 16 bit text length
				int region = 0;
				int textLen = BufferUtils.byteArrayToInt(buffer, buffOffset, 2);
				region += 2;
				if (textLen > 0 && textLen <= size - region)
				{
					String text = "";
					try
					{
						// Decoding uses trackDataCharSet, and a decoding failure leaves the text
						// empty.
						text = new String(buffer, buffOffset + region, textLen, trackDataCharSet);
					}
					catch(Exception ee2)
					{}
					
					dataObj.put(Base64.toString(29 * 23, ""), new AMFDataItem(text));
				}
			}
		}

		byte[] output = null;
		if (dataList != null)
			output = dataList.serialize(0);
		dataList = null;
		return output;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Reads PlayReady sample info for the audio track at trackIdx through metaFileStream, starting
	 * at 0.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIdx)
	{
		PlayReadySampleInfo ar = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak tracks = moov.getAudioTrack(trackIdx);
			if (tracks != null)
			{
				ar = tracks.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return ar;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIdx)
	{
		PlayReadySampleInfo ar = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak tracks = moov.getVideoTrack(trackIdx);
			if (tracks != null)
			{
				ar = tracks.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		return ar;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo ar = null;
		if (container.getMoovAtom() != null)
		{
			ar = container.getMoovAtom().getPlayReadyInfo();
		}

		return ar;
	}
	
	/**
	 * Builds the caption request from the query parameters. The language value is lowercased and
	 * parsed into language ids, and a parse failure leaves the request without language fields. A
	 * missing or empty value leaves that part of the request unset.
	 */
	private final TimedTextRequest buildTimedTextRequest(Map<String, String> queryMap)
	{
		TimedTextRequest newRequest = new TimedTextRequest();
		
		String langRequestStr = queryMap.get(captionLanguageQueryParameter);
		
		if(StringUtils.isNotEmpty(langRequestStr))
		{	
			langRequestStr = langRequestStr.toLowerCase();
			try
			{
				List languages = TimedTextRequest.parseTimedTextLanguageIDs(langRequestStr);
				newRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				newRequest.setLanguageRequestStr(langRequestStr);
				newRequest.setLanguageIDs(languages);
			}
			catch(Exception ee)
			{}
		}
		
		String filenameStr = queryMap.get(captionFilenameQueryParameter);
		if(StringUtils.isNotEmpty(filenameStr))
		{
			newRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			newRequest.setFilename(filenameStr);
		}
		
		return newRequest;
	}

	@Override
	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}
}
