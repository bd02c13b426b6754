/*
 * Streams an MP3 file as a series of audio messages. init builds a read-ahead file reader. open
 * reads the first frame header and any ID3 tags into timing values and serialized AMF metadata.
 * writePackets then takes one MP3 frame at a time from a JLayer Bitstream and writes it as
 * RTMP-style chunks, through a WOWZSession, or as AMFPacket objects. Calls must run in the order
 * setProperties, setMediaReaderItem, init, open, because init uses the configured reader settings
 * and the item's extension, and open needs the readers init built. seek turns a timecode into a
 * byte offset and sample index, which setStreamPosition applies to the shared reader and to
 * currentSample.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * An instance holds one file at a time. close resets the timing fields so that a later open
 * recomputes them. A duration of -1 tells getDuration that nothing has been computed yet.
 */
public class MediaReaderMP3 implements IMediaReader {
    /**
     * Number of bytes read at a seek target, in which MP3Utils.decodeFirstChunkMP3 searches for a
     * frame sync. Near the end of the file, seek reads fewer bytes than this.
     */
    public static final int SYNCBLOCKSIZE = 10240;

    /**
     * The Bitstream reads through fileReader, the read-ahead wrapper around this reader.
     * getLength, getPath, isOpen and getStreamPosition query this underlying reader directly.
     */
    protected IRandomAccessReader fileStream = null;
    protected ScheduledRandomAccessReaderWrapper fileReader = null;
    protected Bitstream bitstream = null;
    /**
     * Set after the first logged failure so that later failures in open and readMetadata are not
     * logged again. open clears it once the file has been reopened.
     */
    protected boolean errorReported = false;
    protected IMediaStream stream = null;
    /**
     * Monitor for all reader state. init replaces it with the stream object when one is given, so
     * any other code synchronizing on that same stream object shares this monitor.
     */
    protected Object lock = new Object();
    protected String mediaReaderType = JSON.regionMatches("", 1180 / 171);
    protected String mediaReaderExt = Base64.toString(183 / 56, "");
    /**
     * Scratch buffers reused for every frame written. syncHeader receives the 4-byte frame header.
     * packetHeader holds the single tag byte placed before it. workBuffer fits the largest chunk
     * header built here: 1 basic byte, 3 timestamp bytes, 3 length bytes, 1 type byte and 4
     * source-id bytes.
     */
    protected byte[] syncHeader;
    protected byte[] packetHeader;
    protected byte[] workBuffer;
    protected MediaReaderItem mediaReaderItem = null;
    protected MediaReaderMP3NodeData nodeData = null;

    /**
     * Values taken from the first frame header and reset by close. frequency is in Hz and feeds
     * every timecode conversion. streamSize is the file length minus headerOffset and tailOffset,
     * that is, the bytes the bitstream reports as audio.
     */
    protected int frequency = 0;
    protected int bitrate = 0;
    protected int samplesPerFrame = 0;
    protected long streamSize = 0;
    protected long headerOffset = 0;
    protected long tailOffset = 0;
    protected long maxFrames = 0;
    /**
     * -1 means not computed yet, and getDuration then probes the file itself. readMetadata sets it
     * in milliseconds, or to 0 when the header gives no frequency.
     */
    protected long duration = -1;
    protected long length = 0;
    protected int channels = 0;
    protected int layers = 3;

    protected List metaData = null;

    /**
     * When set, both writePackets methods report the end of media at once, so only the metadata
     * built by open is delivered.
     */
    protected boolean justID3Tags = false;
    protected boolean readID3Tags = true;
    protected boolean readAttachedPictures = true;

    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = Base64.toString(-64 - 34, "");

    /**
     * Index of the first sample of the next frame to be sent. writePackets advances it by
     * samplesPerFrame per frame, and setStreamPosition restores it after a seek.
     */
    protected long currentSample = 0;

    /**
     * Limits the zero-frame-size error to one log line for the life of this instance; close does
     * not clear it.
     */
    protected boolean bitrateErrorSent = false;

    /**
     * Read-ahead buffer size and refill trigger handed to ScheduledRandomAccessReaderWrapper in
     * init. The trigger defaults to half the size.
     */
    protected int readAheadSize = 16384;
    protected int readAheadTrigger = readAheadSize / 2;
    protected String randomAccessReaderClass = JSON.regionMatches("",
            681 / 120);
    protected IApplicationInstance appInstance = null;
    /**
     * When enabled for constant-bitrate files, the frame count is re-estimated from the average
     * size of up to calculateMoreAccurateFrameWindow + 1 measured frames instead of from the first
     * header alone.
     */
    protected boolean calculateMoreAccurateFrameSize = false;
    protected int calculateMoreAccurateFrameWindow = 100;
    protected boolean isVBR = false;
    protected long saveLastAudioPos = 0;
    protected int saveLastAudioSize = 0;
    protected Header h = null;
    /**
     * Pictures taken from ID3v2 picture frames, keyed by picture type, so a later frame with the
     * same type replaces an earlier one. close does not clear this map.
     */
    protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<>();

    /**
     * Sizes the scratch buffers. packetHeader starts as 47 (0x2f) and is replaced in readMetadata
     * once channels and frequency are known.
     */
    public MediaReaderMP3() {
        syncHeader = new byte[4];
        packetHeader = new byte[1];
        workBuffer = new byte[12];

        packetHeader[0] = (byte) 47;
    }

    /**
     * Each setting falls back to the current field value, except justID3Tags, which falls back to
     * false. This must run before init, because init uses readAheadSize, readAheadTrigger and
     * randomAccessReaderClass to build the readers.
     */
    public void setProperties(WMSProperties properties) {
        justID3Tags = properties.getPropertyBoolean(Base64.toString(305 / 44,
                ""), false);
        readID3Tags = properties.getPropertyBoolean(Base64.toString(59 - 24,
                ""), readID3Tags);
        readAttachedPictures = properties.getPropertyBoolean(Base64.toString(5 * 37,
                ""), readAttachedPictures);
        readAheadSize = properties.getPropertyInt(Base64.toString(14 - 12, ""),
                readAheadSize);
        // The trigger is reset to half of the possibly overridden size before its own override is
        // read. A size of 32768 with no trigger property therefore gives a trigger of 16384.
        readAheadTrigger = readAheadSize / 2;
        readAheadTrigger = properties.getPropertyInt(JSON.regionMatches("",
                41 * 29), readAheadTrigger);
        randomAccessReaderClass = properties.getPropertyStr(Base64.toString(42 - 32,
                ""), randomAccessReaderClass);
        calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.toString(733 / 110,
                ""), calculateMoreAccurateFrameSize);
        calculateMoreAccurateFrameWindow = properties.getPropertyInt(JSON.regionMatches("",
                -16 - -45), calculateMoreAccurateFrameWindow);

        if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("",
                                                                                      287 / 63) + readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.toString(31 - 52,
                                                                                   "") + readAheadTrigger);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("",
                                                                                      38 - 42) + justID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.toString(86 + 76,
                                                                                   "") + readID3Tags);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.toString(56 + 107,
                                                                                   "") + readAttachedPictures);
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("",
                                                                                      -30 - 63) + randomAccessReaderClass);
        }
    }

    public void setMediaReaderItem(MediaReaderItem item) {
        mediaReaderItem = item;
    }

    /**
     * Requires setMediaReaderItem to have been called first, since the media extension comes from
     * the item. The random-access reader is created from basePath, mediaName, that extension and
     * the configured class. mediaPart is not used.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream,
            String mediaPart, String basePath, String mediaName) {
        this.appInstance = appInstance;
        this.stream = stream;

        // Switching the monitor here means init must finish before any other method locks. A later
        // init would move callers onto a different monitor.
        lock = stream == null ? lock : stream;

        // mediaReaderExt ends up equal to the lowercased type string.
        mediaReaderType = mediaReaderType.toLowerCase();
        mediaReaderExt = mediaReaderType;
        this.basePath = basePath;
        this.mediaName = mediaName;
        mediaExtension = mediaReaderItem.getFileExtension();

        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance,
                                                              randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension,
                                                              this.stream);
        // The wrapper takes the same stream, so read-ahead is scheduled per stream with the sizes
        // from setProperties.
        fileReader = new ScheduledRandomAccessReaderWrapper(this.stream,
                                                            fileStream, readAheadSize, readAheadTrigger);

        appInstance.notifyMediaReaderInit(this, stream);
    }

    /**
     * Reopening closes first, which clears the timing fields and sends the close notification. Any
     * exception is logged once and swallowed, including the one readMetadata throws when no
     * positive duration was found. In that case the open notification has already been sent but
     * the metadata notification has not.
     */
    public void open(String mediaPart, String extra) {
        synchronized (lock) {
            if (fileStream.isOpen())
                close();

            try {
                fileStream.open();
                fileReader.open();
                bitstream = new Bitstream(fileReader);
                errorReported = false;
                appInstance.notifyMediaReaderOpen(this, stream);

                readMetadata();
                appInstance.notifyMediaReaderExtractMetaData(this, stream);
            } catch (Exception e) {
                if (!errorReported)
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(33 * 19,
                                                                                           "") + e.toString());
                errorReported = true;
            }
        }
    }

    /**
     * Closes the bitstream, then the read-ahead wrapper, then the underlying reader. Each step
     * logs its own failure so a failing step does not stop the next one. Timing fields return to
     * their initial values, with duration -1 so getDuration probes again. metaData,
     * attachedPictures and currentSample are left as they are. The close notification is sent
     * outside the lock.
     */
    public void close() {
        try {
            synchronized (lock) {
                if (bitstream != null) {
                    bitstream.close();
                }
                bitstream = null;

                try {
                    if (fileReader != null) {
                        WMSLoggerFactory.getLogger(null).debug(Base64.toString(27 * 19,
                                                                               ""));

                        fileReader.close();
                    }
                } catch (Exception fileException) {
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(29 * 31,
                                                                                           "") + fileException.toString());
                }
                try {
                    if (fileStream != null) {
                        WMSLoggerFactory.getLogger(null).debug(Base64.toString(63 + 16,
                                                                               ""));
                        fileStream.close();
                    }
                } catch (Exception fileStreamException) {
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                              -24 - -61) + fileStreamException.toString());
                }

                frequency = 0;
                samplesPerFrame = 0;
                streamSize = 0;
                maxFrames = 0;
                headerOffset = 0;
                tailOffset = 0;
                duration = -1;
                length = 0;
                bitrate = 0;
            }
            appInstance.notifyMediaReaderClose(this, stream);
        } catch (Exception closeException) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                      1398 / 241) + closeException.toString());
            closeException.printStackTrace();
        }
    }

    /**
     * False before init; otherwise reports the underlying reader's state, not the bitstream's.
     */
    public boolean isOpen() {
        if (fileStream != null)
            return fileStream.isOpen();

        return false;
    }

    /**
     * Called from open with the bitstream at the file start. It reads the first frame header for
     * timing, optionally refines the frame count by measuring frames, appends a serialized
     * duration block to metaData, and sets the tag byte. Each stage catches and logs its own
     * failure (once, through errorReported) so later stages still run. Only the final check
     * throws.
     */
    protected void readMetadata() throws Exception {
        try {
            length = fileStream.length();

            // Only the first frame is read here. For variable-bitrate files the frame count
            // therefore depends on what max_number_of_frames can derive from this one header.
            Header header = bitstream.readFrame();

            if (header != null) {
                frequency = header.frequency();
                bitrate = header.bitrate();
                samplesPerFrame = header.samples_per_frame();
                headerOffset = bitstream.header_pos();
                tailOffset = bitstream.tail_size();
                // For a 4,010,000-byte file with 9,872 leading bytes and 128 trailing bytes,
                // streamSize is 4,000,000.
                streamSize = length - headerOffset - tailOffset;
                isVBR = header.vbr();
                maxFrames = header.max_number_of_frames((int) streamSize);

                // Duration is samples over sample rate in milliseconds: 9,592 frames of 1,152
                // samples at 44,100 Hz give 11,049,984,000 / 44,100 = 250,566.5, rounded to
                // 250,567 ms.
                if (frequency > 0)
                    duration = Math
                            .round(1000.0 * samplesPerFrame * maxFrames / frequency);
                else
                    duration = 0;

                // All three two-channel modes give 2 and the single-channel mode gives 1. Any
                // other mode value leaves channels unchanged.
                switch (header.mode()) {
                    case Header.STEREO:
                        channels = 2;
                        break;
                    case Header.JOINT_STEREO:
                        channels = 2;
                        break;
                    case Header.DUAL_CHANNEL:
                        channels = 2;
                        break;
                    case Header.SINGLE_CHANNEL:
                        channels = 1;
                        break;
                }

                layers = header.layer();

                // Tags are decoded before the duration block is added below. decodeID3V2Tags
                // resets metaData, so the final list holds the tag block first and the duration
                // block second.
                if (readID3Tags) {
                    decodeID3V2Tags();
                }

                // The frame is released before the bitstream is rewound below, so the header
                // fields read above stay valid in the local fields only.
                bitstream.closeFrame();
            }
        } catch (Exception e) {
            if (!errorReported)
                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                           39 - 24) + e.toString());
            errorReported = true;
        }

        // Runs only when enabled and the first header is not variable-bitrate. The estimate above
        // is then replaced by streamSize divided by the measured average frame size.
        if (calculateMoreAccurateFrameSize && !isVBR) {
            try {
                bitstream.rewind();

                long start = -1;
                int bytes = 0;
                int frames = 0;
                Header header;

                // Each pass first adds the change in fileReader's file pointer across the previous
                // readFrame, then reads the next frame. The first pass adds nothing because start
                // is -1. The loop ends at the end of the stream or once frames exceeds the window,
                // so a window of 100 averages 101 frames.
                while (true) {
                    if (start > 0) {
                        bytes += (int) (fileReader.getFilePointer() - start);
                        frames++;

                        if (frames > calculateMoreAccurateFrameWindow)
                            break;
                    }

                    start = fileReader.getFilePointer();

                    header = bitstream.readFrame();
                    if (header != null) {
                        bitstream.closeFrame();
                    } else
                        break;
                }

                // get average frame size in bytes and then multiply by the
                // number of audio frames in the file
                if (frames > 0) {
                    // For example, 101 frames totalling 42,117 bytes give 417.0 bytes per frame. A
                    // streamSize of 4,000,000 then yields 9,592 frames and, at 44,100 Hz with
                    // 1,152 samples per frame, a duration of 250,567 ms.
                    double frameSize = bytes / (double) frames;
                    if (frameSize > 0) {
                        maxFrames = (int) Math.round(streamSize / frameSize);
                        if (frequency > 0)
                            duration = Math.round(1000.0 * samplesPerFrame
                                    * maxFrames / frequency);
                    }
                }
            } catch (Exception e) {
                if (!errorReported)
                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                               536 / 113) + e.toString());
                errorReported = true;
            }
        }

        // The block is an AMF list of a name string followed by an object. The duration entry is
        // in seconds, so 250,567 ms becomes 250.567. The size-based entry is bytes per second
        // divided by 1024 using integer division: 4,000,000 bytes over 250,567 ms gives 15.
        if (duration > 0) {
            if (metaData == null)
                metaData = new ArrayList();

            AMFDataObj obj = new AMFDataObj();

            double durationInSeconds = (duration) / 1000.0;

            obj.put(Base64.toString(20 - 18, ""), new AMFDataItem(
                    durationInSeconds));
            obj.put(Base64.toString(3 * 27, ""), new AMFDataItem(
                    JSON.regionMatches("", 63 - -61)));
            if (frequency > 0)
                obj.put(JSON.regionMatches("", 69 + 107), new AMFDataItem(
                        frequency));
            if (streamSize > 0 && duration > 0)
                obj.put(Base64.toString(37 * 47, ""), new AMFDataItem(
                        streamSize * 1000 / (duration * 1024)));

            AMFDataList dataList = new AMFDataList();
            dataList.add(new AMFDataItem(Base64.toString(923 / 206, "")));
            dataList.add(obj);

            byte[] metaBytes = dataList.serialize();
            metaData.add(ByteBuffer.wrap(metaBytes));
        }

        // setup the packet header
        try {
            // Rewinding leaves the bitstream at the first frame, so the first writePackets after
            // open starts at the beginning unless setStreamPosition moves it.
            bitstream.rewind();

            // The tag byte starts at 0x22. Adding channels - 1 sets the low bit for two channels.
            // The frequency tests then OR rate bits into bits 2 and 3, so stereo at 44,100 Hz
            // gives 0x2f, mono at 22,050 Hz gives 0x2a, and rates below 11,025 Hz add no rate
            // bits.
            packetHeader[0] = (byte) 0x22;

            packetHeader[0] += channels - 1;
            if (frequency >= 32000) {
                packetHeader[0] |= 0xc; // 44.1K
            } else if (frequency >= 22050) {
                packetHeader[0] |= 0x8; // 22.05K
            } else if (frequency >= 11025) {
                packetHeader[0] |= 0x4; // 11.025K
            }

            // When the client check passes, the byte is rebuilt as 0x2e, which carries both rate
            // bits whatever the frequency, plus the low bit for two or more channels.
            if (isConfigDecodeCapable(stream)) {
                packetHeader[0] = (byte) (0x2e);
                if (channels >= 2)
                    packetHeader[0] |= (byte) (0x1);
            }
        } catch (Exception e) {
            if (!errorReported)
                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(-66 - -15,
                                                                                       "") + e.toString());
            errorReported = true;
        }

        // This is the one exception readMetadata lets escape. open catches it, so a file without a
        // usable first frame opens without error, but writePackets sends nothing because duration
        // is not positive.
        if (duration <= 0) {
            throw new Exception(Base64.toString(59 + 18,
                                                "") + mediaName);
        }
    }

    /**
     * Returns false without a stream or client. Otherwise the client's testFlashVersion result for
     * an empty version array decides, and any non-negative result counts as capable.
     */
    protected boolean isConfigDecodeCapable(IMediaStream stream) {
        if (stream == null)
            return false;

        IClient client = stream.getClient();
        if (client == null)
            return false;
        int[] compatibleWithVersion = {};
        int testFlashVersion = client.testFlashVersion(compatibleWithVersion);

        if (testFlashVersion >= 0)
            return true;

        return false;
    }

    /**
     * Opens a second reader only to get the file path, then parses the tags with MP3File from that
     * path. This works only when the reader's path names a file on the local file system. Each
     * ID3v2 frame and each ID3v1 field becomes one string entry in an AMF object, whose keys can
     * be renamed through the virtual host's tag map. Errors are logged, never thrown, and the
     * second reader is closed at the end.
     */
    protected void decodeID3V2Tags() {
        IRandomAccessReader id3FileStream = null;

        try {
            id3FileStream = RandomAccessReaderFactory.createInstance(appInstance,
                                                                     randomAccessReaderClass, basePath, mediaName, mediaExtension,
                                                                     stream);
            id3FileStream.open();

            int count = 0;

            AMFDataObj id3DataObject = new AMFDataObj();

            // The second constructor argument is passed as false for every file.
            MP3File mp3File = new MP3File(new File(id3FileStream.getPath()), false);

            if (mp3File != null) {
                Map tagMap;

                // Without a stream an empty map is used, so every entry keeps its own key name.
                if (stream != null)
                    tagMap = stream.getStreams().getVHost().getMp3TagMap();
                else
                    tagMap = new HashMap();

                if (mp3File.hasID3v2Tag()) {
                    Iterator i = mp3File.getID3v2Tag().iterator();
                    while (i.hasNext()) {
                        String id3KeyName = Base64.toString(-65 - -27, "");
                        String id3KeyBrief = JSON.regionMatches("", 68 + 24);

                        try {
                            AbstractID3v2Frame frame = (AbstractID3v2Frame) i.next();
                            AbstractMP3FragmentBody body = frame.getBody();
                            if (body != null) {
                                id3KeyName = frame.getIdentifier();
                                String query = id3KeyName;
                                // Lookups in the tag map and the picture check use at most the
                                // first four characters of the frame identifier. Entries left
                                // unmapped keep the full identifier as their key.
                                if (query.length() > 4) {
                                    query = id3KeyName.substring(0, 4);
                                }

                                id3KeyBrief = body.getBriefDescription();

                                // Frames without a brief description are skipped entirely: they
                                // add no entry, no picture and no count.
                                if (id3KeyBrief != null) {
                                    // For the picture frame id each field is read on its own. A
                                    // missing field keeps its default (encoding 0, picture type
                                    // 16, null text), and the picture is kept only if image bytes
                                    // were found.
                                    if (readAttachedPictures && query.equals(Base64.toString(4 + 49, ""))) {
                                        String mimeType = null;
                                        String description = null;
                                        byte[] imageData = null;

                                        int textEncoding = 0;
                                        int pictureType = 16;
                                        // A failure here stops reading the remaining fields but
                                        // does not drop the frame's tag entry below.
                                        try {
                                            Long textEncodingL = (Long) body.getObject(JSON.regionMatches("",
                                                                                                          184 / 31));
                                            if (textEncodingL != null) {
                                                textEncoding = textEncodingL.intValue();
                                            }
                                            Long pictureTypeL = (Long) body.getObject(Base64.toString(541 / 100,
                                                                                                      ""));
                                            if (pictureTypeL != null) {
                                                pictureType = pictureTypeL.intValue();
                                            }
                                            mimeType = (String) body.getObject(Base64.toString(-2 - 31,
                                                                                               ""));
                                            description = (String) body.getObject(JSON.regionMatches("",
                                                                                                      48 + 79));
                                            imageData = (byte[]) body.getObject(JSON.regionMatches("",
                                                                                                   7 * 23));
                                        } catch (Exception exception) {
                                        }

                                        if (imageData != null) {
                                            ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
                                            attachedPicture.setTextEncoding(textEncoding);
                                            attachedPicture.setPictureType(pictureType);
                                            attachedPicture.setPictureData(imageData);
                                            if (mimeType != null)
                                                attachedPicture.setMimeType(mimeType);
                                            if (description != null)
                                                attachedPicture.setDescription(description);

                                            // Keyed by picture type, so two pictures of the same
                                            // type leave only the later one.
                                            attachedPictures.put(new Integer(pictureType), attachedPicture);
                                        }
                                    }

                                    // The tag map holds one map per four-character key. The name
                                    // found in that inner map replaces the frame identifier as the
                                    // key; when the name is missing, the identifier is used.
                                    Map tags = (Map) tagMap.get(query);
                                    if (tags != null) {
                                        String id3Extension = (String) tags.get(JSON.regionMatches("",
                                                                                                    59 * 5));
                                        if (id3Extension != null)
                                            id3DataObject.put(id3Extension, new AMFDataItem(
                                                    id3KeyBrief));
                                        else
                                            id3DataObject.put(id3KeyName, new AMFDataItem(
                                                    id3KeyBrief));
                                    } else
                                        id3DataObject.put(id3KeyName, new AMFDataItem(
                                                id3KeyBrief));

                                    count++;
                                }
                            }
                        } catch (UnsupportedOperationException e) {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.toString(35 - -57,
                                                                                                   "") + id3KeyName + Base64.toString(-15 - 7,
                                                                                                                                      "") + id3KeyBrief + Base64.toString(577 / 152,
                                                                                                                                                                          "") + e.toString());
                        } catch (Exception e1) {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                                      -44 - -24) + id3KeyName + JSON.regionMatches("",
                                                                                                                                                   -15 - -47) + id3KeyBrief + Base64.toString(39 - 7,
                                                                                                                                                                                              "") + e1.toString());
                        }
                    }
                }

                // Each ID3v1 field below follows the same pattern in its own try block. A
                // non-empty value is added under a fixed key, or under the name from the tag map
                // when the map has an entry for that key.
                if (mp3File.hasID3v1Tag()) {
                    AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();
                    try {
                        if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0) {
                            String id3KeyName = Base64.toString(13 - -45,
                                                                "");
                            String id3KeyBrief = id3v1Tag.getSongTitle();

                            Map tags = (Map) tagMap.get(id3KeyName);
                            if (tags != null) {
                                String id3Extension = (String) tags.get(Base64.toString(60 + 86,
                                                                                        ""));
                                id3DataObject.put(id3Extension, new AMFDataItem(
                                        id3KeyBrief));
                            } else
                                id3DataObject.put(id3KeyName, new AMFDataItem(
                                        id3KeyBrief));

                            count++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("",
                                                                                                  582 / 177) + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                                  356 / 52) + e.toString());
                    }

                    try {
                        if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0) {
                            String id3KeyName = Base64.toString(328 / 103,
                                                                "");
                            String id3KeyBrief = id3v1Tag.getLeadArtist();

                            Map tags = (Map) tagMap.get(id3KeyName);
                            if (tags != null) {
                                String id3Extension = (String) tags.get(Base64.toString(-23 - -41,
                                                                                        ""));
                                id3DataObject.put(id3Extension, new AMFDataItem(
                                        id3KeyBrief));
                            } else
                                id3DataObject.put(id3KeyName, new AMFDataItem(
                                        id3KeyBrief));

                            count++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("",
                                                                                                  14 - 3) + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(13 + 121,
                                                                                               "") + e.toString());
                    }

                    try {
                        if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0) {
                            String id3KeyName = Base64.toString(336 / 78,
                                                                "");
                            String id3KeyBrief = id3v1Tag.getAlbumTitle();

                            Map tags = (Map) tagMap.get(id3KeyName);
                            if (tags != null) {
                                String id3Extension = (String) tags.get(JSON.regionMatches("",
                                                                                            -23 - -12));
                                id3DataObject.put(id3Extension, new AMFDataItem(
                                        id3KeyBrief));
                            } else
                                id3DataObject.put(id3KeyName, new AMFDataItem(
                                        id3KeyBrief));

                            count++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("",
                                                                                                  28 + 38) + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(4 - 59,
                                                                                               "") + e.toString());
                    }

                    try {
                        if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0) {
                            String id3KeyName = JSON.regionMatches("",
                                                                   -64 - -33);
                            String id3KeyBrief = id3v1Tag.getYearReleased();

                            Map tags = (Map) tagMap.get(id3KeyName);
                            if (tags != null) {
                                String id3Extension = (String) tags.get(JSON.regionMatches("",
                                                                                            59 - -36));
                                id3DataObject.put(id3Extension, new AMFDataItem(
                                        id3KeyBrief));
                            } else
                                id3DataObject.put(id3KeyName, new AMFDataItem(
                                        id3KeyBrief));

                            count++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.toString(50 - 5,
                                                                                               "") + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                                  5 * 61) + e.toString());
                    }

                    try {
                        if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0) {
                            String id3KeyName = Base64.toString(42 - -31,
                                                                "");
                            String id3KeyBrief = id3v1Tag.getSongComment();

                            Map tags = (Map) tagMap.get(id3KeyName);
                            if (tags != null) {
                                String id3Extension = (String) tags.get(JSON.regionMatches("",
                                                                                            -2 - -17));
                                id3DataObject.put(id3Extension, new AMFDataItem(
                                        id3KeyBrief));
                            } else
                                id3DataObject.put(id3KeyName, new AMFDataItem(
                                        id3KeyBrief));

                            count++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("",
                                                                                                  608 / 194) + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(17 * 5,
                                                                                               "") + e.toString());
                    }

                    try {
                        if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0) {
                            String id3KeyName = JSON.regionMatches("",
                                                                   61 * 23);
                            String id3KeyBrief = id3v1Tag.getSongGenre();

                            Map tags = (Map) tagMap.get(id3KeyName);
                            if (tags != null) {
                                String id3Extension = (String) tags.get(JSON.regionMatches("",
                                                                                            55 * 3));
                                id3DataObject.put(id3Extension, new AMFDataItem(
                                        id3KeyBrief));
                            } else
                                id3DataObject.put(id3KeyName, new AMFDataItem(
                                        id3KeyBrief));

                            count++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("",
                                                                                                  19 - -37) + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                                  543 / 147) + e.toString());
                    }

                    try {
                        if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0) {
                            String id3KeyName = Base64.toString(901 / 203,
                                                                "");
                            String id3KeyBrief = id3v1Tag.getTrackNumberOnAlbum();

                            Map tags = (Map) tagMap.get(id3KeyName);
                            if (tags != null) {
                                String id3Extension = (String) tags.get(JSON.regionMatches("",
                                                                                            -5 - -1));
                                id3DataObject.put(id3Extension, new AMFDataItem(
                                        id3KeyBrief));
                            } else
                                id3DataObject.put(id3KeyName, new AMFDataItem(
                                        id3KeyBrief));
                            count++;
                        }
                    } catch (UnsupportedOperationException e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.toString(-64 - -30,
                                                                                               "") + e.toString());
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(82 - 41,
                                                                                               "") + e.toString());
                    }
                }
            }

            // The logger is kept only when debug output is enabled, which decides whether the
            // entries are listed below.
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
            if (!logger.isDebugEnabled())
                logger = null;

            // Clearing the list here discards metadata from an earlier open, so after this call
            // metaData holds at most the tag block until readMetadata appends the duration block.
            metaData = null;
            if (count > 0) {
                if (metaData == null)
                    metaData = new ArrayList();

                if (logger != null) {
                    // The debug listing walks the first count keys of the object, pairing each key
                    // with its value.
                    for (int i = 0; i < count; i++) {
                        String key = id3DataObject.getKey(i);
                        AMFDataItem item = (AMFDataItem) id3DataObject.get(key);
                        logger.debug(Base64.toString(60 + 16, "") + key + "" + item.toString());
                    }
                }

                // The tag block is serialized the same way as the duration block: a name string
                // followed by the object.
                AMFDataList dataList = new AMFDataList();
                dataList.add(new AMFDataItem(
                        JSON.regionMatches("", 417 / 60)));
                dataList.add(id3DataObject);

                byte[] metaBytes = dataList.serialize();
                metaData.add(ByteBuffer.wrap(metaBytes));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(47 * 37,
                                                                                   "") + e.toString());
            e.printStackTrace();
        }

        // The probe reader is closed after all parsing, whether or not parsing failed.
        try {
            if (id3FileStream != null)
                id3FileStream.close();
        } catch (Exception fse) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                      -12 - 63) + fse.toString());
        }
    }

    /**
     * Returns the field itself, not a copy. It is null when open found neither tags nor a positive
     * duration.
     */
    public List getMetadata() {
        return metaData;
    }

    /**
     * Does nothing before open has built the bitstream; otherwise moves it back to the file start
     * under the lock.
     */
    public void rewind() {
        if (bitstream == null)
            return;

        synchronized (lock) {
            bitstream.rewind();
        }
    }

    /**
     * Converts a sample index to milliseconds with integer division: at 44,100 Hz, sample 1,152
     * gives 26 and sample 44,100 gives 1,000. frequency must not be 0, or the division throws
     * ArithmeticException.
     */
    protected long sample2TC(long sample) {
        return sample * 1000 / frequency;
    }

    /**
     * Same conversion on a 90,000-per-second clock: 1,152 samples at 44,100 Hz give 2,351.
     */
    protected long sample290(long sample) {
        return sample * 90000 / frequency;
    }

    /**
     * Inverse of sample2TC, also truncating: 1,000 ms at 44,100 Hz gives 44,100 samples.
     */
    protected long tc2Sample(long tc) {
        return (tc * frequency) / 1000;
    }

    /**
     * Called between the blocking steps of seek. Does nothing without a stream or client.
     */
    public void touchClient() {
        if (stream == null)
            return;

        IClient client = stream.getClient();
        if (client == null)
            return;

        client.touch();
    }

    /**
     * Maps a timecode to a file offset by the ratio of streamSize to duration, then reads a block
     * there with a separate reader and searches it for a frame sync; the main readers are not
     * moved. The result carries an MP3StreamPosition for setStreamPosition and the timecode of the
     * chosen sample. It returns null only when the file no longer exists. When no offset can be
     * found, it points at the first frame with timecode 0. playMode is not used.
     */
    public PlaylistSeekResult seek(long tc, int playMode) {
        PlaylistSeekResult result = null;

        // Negative requests become 0, and requests past the duration are clamped to it below.
        if (tc <= 0)
            tc = 0;
        if (!fileStream.exists()) {
            return null;
        }

        if (duration > 0) {
            if (tc > duration)
                tc = duration;

            long fileOffset = -1;
            long chunkSample = 0;

            IRandomAccessReader file = null;

            if (tc <= 0) {
                fileOffset = headerOffset;
                chunkSample = 0;
            } else {
                // With headerOffset 10,000, streamSize 4,000,000 and duration 250,000, a request
                // for 62,500 ms starts the search at byte 1,010,000.
                long seekOffset = headerOffset + (streamSize * tc) / duration;
                if (seekOffset >= headerOffset + streamSize) {
                    fileOffset = headerOffset + streamSize;
                    chunkSample = maxFrames * samplesPerFrame;
                } else {
                    try {
                        file = RandomAccessReaderFactory.createInstance(appInstance,
                                                                        randomAccessReaderClass, basePath, mediaName, mediaExtension,
                                                                        stream);
                        file.open();

                        // When fewer than SYNCBLOCKSIZE bytes remain, the start moves back by one
                        // average frame (streamSize / maxFrames, or 256 when there is no frame
                        // count) if that stays above zero. The block then shrinks to what is left
                        // in the file.
                        long chunkSize = SYNCBLOCKSIZE;
                        if (seekOffset + chunkSize > file.length()) {
                            // backup a bit to make sure we have enough to read
                            long avgBitrate = maxFrames > 0 ? streamSize
                                    / maxFrames : 256;
                            if (avgBitrate > 0 && avgBitrate < seekOffset)
                                seekOffset -= avgBitrate;

                            chunkSize = file.length() - seekOffset;
                        }

                        file.seek(seekOffset);

                        byte[] bytes = new byte[(int) chunkSize];

                        touchClient();
                        file.read(bytes, 0, bytes.length);
                        touchClient();

                        int syncOffset = 0;

                        // The returned offset is relative to the block start; a negative result
                        // means no frame sync was found in the block.
                        syncOffset = MP3Utils.decodeFirstChunkMP3(bytes, 0,
                                                                  bytes.length, bitrate);
                        touchClient();

                        if (syncOffset >= 0) {
                            fileOffset = seekOffset + syncOffset;
                            // The sample index is proportional to the requested time, not to where
                            // the sync was found. For example, 9,570 frames of 1,152 samples with
                            // tc 62,500 of 250,000 give 2,756,160, which sample2TC turns into
                            // 62,497 ms at 44,100 Hz.
                            chunkSample = maxFrames * samplesPerFrame * tc
                                    / duration;
                        } else {
                            // Without a sync, only requests past 95% of the duration jump to the
                            // end. Earlier requests leave fileOffset at -1 and fall through to the
                            // start position below.
                            if (tc * 100.0 / duration > 95.0) {
                                fileOffset = headerOffset + streamSize;
                                chunkSample = maxFrames * samplesPerFrame;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // Any exception during the probe also leaves fileOffset at -1. The probe reader is
            // closed in every case.
            try {
                if (file != null)
                    file.close();
            } catch (Exception e) {
            }

            if (fileOffset >= 0) {
                result = new PlaylistSeekResult(0);
                // The 8 passed here matches the message type writePackets uses for every frame.
                // The video position is cleared because this reader produces audio messages only.
                result.setResults(
                        new MP3StreamPosition(fileOffset, chunkSample),
                        sample2TC(chunkSample), 8,
                        0);
                result.setVideoStreamPos(null);
            }
        }

        // The fallback is reached when duration is not positive or no offset was found, and always
        // restarts at the first frame with timecode 0.
        if (result == null) {
            long fileOffset = headerOffset;
            long chunkSample = 0;
            result = new PlaylistSeekResult(0);
            result.setResults(new MP3StreamPosition(fileOffset, chunkSample),
                              0, 8, 0);
            result.setVideoStreamPos(null);
        }

        return result;
    }

    /**
     * Captures currentSample and the underlying reader's pointer. A failure is logged and the
     * partly filled position is still returned.
     */
    public IMediaReaderStreamPosition getStreamPosition() {
        MP3StreamPosition p = new MP3StreamPosition();
        try {
            p.setSample(currentSample);
            if (fileStream != null)
                p.setFilePos(fileStream.getFilePointer());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(295 / 48,
                                                                                   "") + e.toString());
        }

        return p;
    }

    /**
     * Moves the read-ahead reader to the saved byte offset and restores the sample counter, so
     * timecodes resume from that sample. The cast runs outside the try, so a position of another
     * type throws ClassCastException to the caller.
     */
    public void setStreamPosition(IMediaReaderStreamPosition position) {
        MP3StreamPosition pos = (MP3StreamPosition) position;
        try {
            if (fileReader != null)
                fileReader.seek(pos.getFilePos());
            currentSample = pos.getSample();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                      1185 / 184) + e.toString());
        }
    }

    /**
     * Writes nothing and reports 0 bytes.
     */
    public int rewriteLastPacket(int packetType, long tc, boolean reset,
            IMediaStream stream, OutputStream os, AMFObj amfObj,
            PlaylistCursor cursor, long[] byteCount,
            FastPlaySettings fastplaySettings) {
        return 0;
    }

    /**
     * No preparation is needed before playback; the bitstream is positioned by open, rewind or
     * setStreamPosition.
     */
    public void startPlayback() {
    }

    /**
     * Writes nothing and reports 0 bytes.
     */
    public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os,
            AMFObj amfObj, AMFObj audioCodecObj, AMFObj videoCodecObj,
            PlaylistCursor cursor, PlaylistWriteControl writeControl,
            PlaylistReaderWriteResults recordingResults, long[] byteCount,
            FastPlaySettings fastplaySettings, boolean isVideoChanged) {
        return 0;
    }

    /**
     * Sends MP3 frames from the current bitstream position, one frame per message, until the
     * cursor asks to stop, the timecode reaches writeControl's maximum, or the stream ends. With a
     * maximum of 0, at most one frame is sent. byteCount[1] counts messages and byteCount[0]
     * receives the total bytes at the end. The results are marked as at the end only when
     * readFrame returned null.
     */
    public int writePackets(IMediaStream stream, OutputStream os,
            AMFObj amfObj, AMFObj audioCodecObj, AMFObj videoCodecObj,
            PlaylistCursor cursor, PlaylistWriteControl writeControl,
            PlaylistReaderWriteResults recordingResults, long[] byteCount,
            FastPlaySettings fastplaySettings, boolean useAbsTimecode) {
        int totalBytes = 0;

        // Each early return marks the end with zero bytes, so a caller does not keep polling a
        // reader that has nothing to send.
        if (justID3Tags) {
            recordingResults.setHitEnd(true);
            return totalBytes;
        }

        if (duration <= 0) {
            recordingResults.setHitEnd(true);
            return totalBytes;
        }

        synchronized (lock) {
            if (bitstream == null) {
                recordingResults.setHitEnd(true);
                return totalBytes;
            }
        }

        Header header = null;
        int packetCount = 0;
        long maxTC = writeControl.getMaxTC();
        long lastTc = cursor.getLastAudioTC();
        // sampleCount and lastTc are local copies; both are written back to currentSample and the
        // cursor after every frame, so a break leaves them consistent.
        long sampleCount = currentSample;

        try {

            while ((header = bitstream.readFrame()) != null) {
                synchronized (lock) {
                    if (cursor.isBreakLoop()) {
                        break;
                    }

                    boolean isAbsTimecode = cursor.isSendAbsAudioTC();

                    // A frame with no body size stops the loop while the header is still non-null,
                    // so the results are not marked as at the end.
                    if (bitstream.framesize <= 0) {
                        if (!bitrateErrorSent) {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(-54
                                                                                                           - -42, "") + bitstream.framesize + JSON.regionMatches("",
                                                                                                                                                                 61 * 51));
                            bitrateErrorSent = true;
                        }
                        break;
                    }

                    int chunkSize;

                    int chunkBufferPos;
                    int curPacketSize;
                    boolean sendExtendedTimecode;

                    // Protocol value 4 selects the session path below; any other value selects the
                    // chunk-header path.
                    int outputProtocol = IFasterByteArrayOutputStream.getProtocol(os);
                    int channelId = amfObj.getId();
                    int src = this.stream.getSrc();
                    // Message length counts the 1-byte tag byte and the 4-byte sync header in
                    // front of the frame body: a 413-byte body gives 418.
                    int size = bitstream.framesize + 5;
                    int type = 8;

                    boolean isNew = amfObj.isNew();
                    // Either a fresh object or an absolute-timecode request forces the full header
                    // form: the absolute flag on the session path, or the source id on the chunk
                    // path.
                    boolean isSentChanged = isNew | isAbsTimecode;

                    amfObj.setNew(false);

                    long time;

                    // The first frame after the cursor asks for an absolute timecode carries the
                    // sample time plus the cursor's start offset; later frames carry the
                    // difference from the last timecode. Because each difference comes from the
                    // sample-derived time, rounding does not build up: at 44,100 Hz with 1,152
                    // samples per frame the steps are mostly 26 ms, with a 27 ms step such as from
                    // 208 to 235.
                    if (cursor.isSendAbsAudioTC()) {
                        cursor.setSendAbsAudioTC(false);

                        time = sample2TC(sampleCount)
                                + cursor.getStartTCOffset();

                        // A negative absolute time drops the frame. The flag is already cleared,
                        // and neither the sample count nor lastTc moves.
                        if (time < 0) {
                            bitstream.closeFrame();
                            continue;
                        }
                    } else {
                        long curAudioTC = sample2TC(sampleCount);
                        time = curAudioTC - lastTc;
                    }

                    // lastTc becomes the start time of this frame, and sampleCount moves to the
                    // first sample of the next frame.
                    lastTc += time;
                    sampleCount += samplesPerFrame;

                    cursor.setLastAudioTC(lastTc);
                    cursor.incAudioPacketCount();
                    cursor.setLastTC(lastTc);

                    currentSample = sampleCount;

                    recordingResults.setLastTC(lastTc);
                    recordingResults.incAudioPackets();

                    packetCount++;

                    sendExtendedTimecode = false;

                    // All the bookkeeping above uses the real time; only the timecode written into
                    // the header becomes 0.
                    if (useAbsTimecode)
                        time = 0;

                    // The message is framed with the session's start and stop around a WOWZHeader.
                    // The frame body follows in pieces of the write control's chunk size, with no
                    // per-piece headers.
                    if (outputProtocol == 4) {
                        WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(os);

                        WOWZHeader wowzHeader = new WOWZHeader();
                        wowzHeader.cid = channelId;
                        wowzHeader.timecode = time;
                        wowzHeader.isTimecodeAbs = isSentChanged;
                        wowzHeader.size = size;
                        wowzHeader.type = type;
                        wowzHeader.src = src;
                        wowzHeader.updateFlags();

                        // The object records what was sent so that later messages on this channel
                        // can compare against it, for example its source id.
                        amfObj.setSize(size);
                        amfObj.setType(type);
                        amfObj.setTimecode(time);
                        amfObj.setLastSentAbsTimecode(isNew);
                        amfObj.setSrc(src);

                        totalBytes += session.sendStart(os);

                        totalBytes += session.writeHeader(os, wowzHeader);

                        // audio tag header and frame sync header
                        header.getSyncHeader(syncHeader);
                        // The tag byte and the sync header go out before the body on both paths,
                        // matching the 5 extra bytes counted in size.
                        os.write(packetHeader, 0, 1);
                        totalBytes += 1;

                        os.write(syncHeader, 0, 4);
                        totalBytes += 4;

                        byteCount[1]++;

                        if (size > 0) {
                            chunkBufferPos = 0;

                            int totalPacketSize = bitstream.framesize;

                            do {
                                // write a chunk

                                chunkSize = cursor.getWriteControl().getChunkSize();
                                // The last piece is clipped to what remains: with a chunk size of
                                // 4,096, a 413-byte body goes out in one piece.
                                if (chunkSize > totalPacketSize - chunkBufferPos) {
                                    chunkSize = totalPacketSize - chunkBufferPos;
                                }

                                try {
                                    os.write(bitstream.frame_bytes, chunkBufferPos, chunkSize);
                                    totalBytes += chunkSize;
                                } catch (Exception sockException) {
                                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                                              34 - -22) + chunkBufferPos + "" + chunkSize + Base64.toString(21 - 30,
                                                                                                                                                                            "") + sockException.toString());
                                }

                                // A failed write is logged and the position still advances, so the
                                // loop ends and the message is still counted.
                                chunkBufferPos += chunkSize;
                            } while (chunkBufferPos != totalPacketSize);
                        }

                        totalBytes += session.sendStop(os);
                    } else {
                        // Otherwise the message is written as RTMP-style chunks. The header is 8
                        // bytes (basic byte, 3-byte timestamp, 3-byte length, type), or 12 bytes
                        // when the 4-byte source id is added.
                        curPacketSize = size;

                        workBuffer[0] = (byte) (0xff & channelId);
                        int headersize = 0;

                        // bytes of the current chunk already taken by headers
                        int chunkHeaderBytes;

                        // Times of 16,777,215 (0xffffff) or more do not fit in three bytes. The
                        // field is filled with 0xff and the full 32-bit time, for example
                        // 20,000,000, follows the header as an extended timestamp.
                        if (time >= 16777215L) {
                            workBuffer[1] = (byte) 0xff;
                            workBuffer[2] = (byte) 0xff;
                            workBuffer[3] = (byte) 0xff;
                            sendExtendedTimecode = true;
                        } else {
                            workBuffer[1] = (byte) (0xff & (time >> 16));
                            workBuffer[2] = (byte) (0xff & (time >> 8));
                            workBuffer[3] = (byte) (0xff & time);
                        }

                        int startPos = 4;

                        workBuffer[startPos++] = (byte) ((curPacketSize >> 16) & 0xff);
                        workBuffer[startPos++] = (byte) ((curPacketSize >> 8) & 0xff);
                        workBuffer[startPos++] = (byte) (curPacketSize & 0xff);
                        workBuffer[startPos++] = (byte) type;

                        // headersize so far counts the basic byte, 3 timestamp bytes, 3 length
                        // bytes and the type byte.
                        headersize += 8;

                        amfObj.setSize(curPacketSize);
                        amfObj.setType(type);
                        amfObj.setTimecode(time);

                        // The source id is added when the absolute flag or a fresh object asks for
                        // it, or when the source changed since the last message on this object. It
                        // is stored low byte first.
                        if (isSentChanged
                                || amfObj.getSrc() != src) {
                            workBuffer[startPos++] = (byte) (0xff & src);
                            workBuffer[startPos++] = (byte) (0xff & (src >> 8));
                            workBuffer[startPos++] = (byte) (0xff & (src >> 16));
                            workBuffer[startPos++] = (byte) (0xff & (src >> 24));

                            headersize += 4;
                            amfObj.setSrc(src);
                        }

                        // Ids from 64 use a two-byte basic header. The first byte is 64 for the
                        // 8-byte form and 0 for the 12-byte form, and the second byte is the id
                        // minus 64, so id 70 starts with 0x40 0x06. The rest of workBuffer from
                        // index 1 follows, making the total one byte more than headersize.
                        if (channelId >= 64) {
                            int startBytes = 2;
                            byte[] adjBuffer = new byte[startBytes];

                            if (headersize < 12) {
                                adjBuffer[0] = 64;
                            }
                            adjBuffer[1] = (byte) ((channelId - 64) & 0xff);

                            os.write(adjBuffer, 0, startBytes);
                            os.write(workBuffer, 1, headersize - 1);
                            // add 1 because the two-byte channel header is 1 byte longer
                            totalBytes += headersize + 1;
                        } else {
                            // Below 64 the id shares the first byte, and 0x40 marks the 8-byte
                            // form: id 4 without a source id gives 0x44.
                            if (headersize < 12)
                                workBuffer[0] |= 0x40;

                            os.write(workBuffer, 0, headersize);
                            totalBytes += headersize;
                        }

                        // The extended timestamp follows the message header and, when used, is
                        // repeated after every continuation header below.
                        if (sendExtendedTimecode) {
                            // extended timestamp
                            workBuffer[0] = (byte) (0xff & (time >> 24));
                            workBuffer[1] = (byte) (0xff & (time >> 16));
                            workBuffer[2] = (byte) (0xff & (time >> 8));
                            workBuffer[3] = (byte) (0xff & time);
                            os.write(workBuffer, 0, 4);
                            totalBytes += 4;
                        }

                        // audio tag header and frame sync header
                        header.getSyncHeader(syncHeader);
                        os.write(packetHeader, 0, 1);
                        totalBytes += 1;
                        os.write(syncHeader, 0, 4);
                        totalBytes += 4;

                        byteCount[1]++;

                        if (curPacketSize > 0) {
                            chunkBufferPos = 0;
                            // The first chunk already holds the 5 tag and sync bytes, so it
                            // carries that much less frame data. With a chunk size of 128, a
                            // 413-byte body is split into 123, 128, 128 and 34 bytes.
                            chunkHeaderBytes = 5;

                            int totalPacketSize = bitstream.framesize;

                            do {
                                // Later chunks each start with a continuation header: 0xc0
                                // combined with the id, or 0xc0 followed by the id minus 64 for
                                // ids from 64.
                                if (chunkHeaderBytes == 0) {
                                    // write continuation chunk header
                                    if (channelId >= 64) {
                                        workBuffer[0] = (byte) 0xc0;
                                        workBuffer[1] = (byte) ((channelId - 64) & 0xff);
                                        os.write(workBuffer, 0, 2);
                                        totalBytes += 2;
                                    } else {
                                        workBuffer[0] = (byte) ((0xff & channelId) | 0xc0);
                                        os.write(workBuffer, 0, 1);
                                        totalBytes += 1;
                                    }

                                    if (sendExtendedTimecode) {
                                        // extended timestamp
                                        workBuffer[0] = (byte) (0xff & (time >> 24));
                                        workBuffer[1] = (byte) (0xff & (time >> 16));
                                        workBuffer[2] = (byte) (0xff & (time >> 8));
                                        workBuffer[3] = (byte) (0xff & time);
                                        os.write(workBuffer, 0, 4);
                                        totalBytes += 4;
                                    }
                                }

                                // write a chunk
                                chunkSize = cursor.getWriteControl().getChunkSize()
                                        - chunkHeaderBytes;

                                // Clipping to the remaining bytes makes the last chunk end exactly
                                // at the body's end, which the loop condition depends on.
                                if (chunkSize > totalPacketSize - chunkBufferPos)
                                    chunkSize = totalPacketSize - chunkBufferPos;

                                try {
                                    os.write(bitstream.frame_bytes,
                                             chunkBufferPos, chunkSize);
                                    totalBytes += chunkSize;
                                } catch (Exception sockException) {
                                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(101
                                                                                                                   + 25, "") + chunkBufferPos + "" + chunkSize + Base64.toString(704
                                                                                                                                                                                         / 171, "") + sockException.toString());
                                }

                                chunkBufferPos += chunkSize;
                                chunkHeaderBytes = 0;

                            } while (chunkBufferPos != totalPacketSize);
                        }
                    }

                    // The frame must be released only after its bytes are written, because the
                    // writes above read bitstream.frame_bytes.
                    bitstream.closeFrame();

                    // lastTc is the start time of the frame just sent. With maxTC 5,000 and frames
                    // starting at 4,990 and 5,016, both frames are sent and the loop stops after
                    // the second.
                    if (maxTC == 0) {
                        if (packetCount > 0) // write at least one packet
                            break;
                    } else if (lastTc >= maxTC)
                        break;
                }
            }

            // A null header means readFrame found no further frame. Stopping for the cursor, maxTC
            // or a bad frame leaves the header non-null.
            if (header == null) {
                recordingResults.setHitEnd(true);
            }
        } catch (Exception e) {
            // An exception ends the loop without marking the end; the bytes written so far are
            // still reported.
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                      -24 - -57) + e.toString());
            e.printStackTrace();
        }

        recordingResults.setTotalSize(totalBytes);

        // byteCount[0] accumulates across calls, while the return value and the results' total
        // cover this call only.
        byteCount[0] += totalBytes;

        return totalBytes;
    }

    /**
     * Returns the cached duration once readMetadata has set it. Otherwise it probes the file with
     * its own reader and bitstream, computing the same first-header estimate without storing it,
     * so calls made before open read the file again each time. A failure while probing gives 0.
     */
    public long getDuration() {
        boolean isLocalVBR = false;
        int localFrequency = 0;
        int localSamplesPerFrame = 0;
        long localStreamSize = 0;
        long localDuration = 0;
        long result = 0;

        // A cached 0 from a header without frequency is returned as is, without probing.
        if (duration >= 0)
            return duration;

        Bitstream requestBitStream = null;
        IRandomAccessReader fileStream = null;

        try {
            fileStream = RandomAccessReaderFactory.createInstance(appInstance,
                                                                  randomAccessReaderClass, basePath, mediaName, mediaExtension,
                                                                  stream);
            fileStream.open();
            requestBitStream = new Bitstream(fileStream);

            Header header = requestBitStream.readFrame();

            if (header != null) {
                localFrequency = header.frequency();
                localSamplesPerFrame = header.samples_per_frame();

                long localHeaderOffset = requestBitStream.header_pos();

                long localTailOffset = requestBitStream.tail_size();

                // Same layout as in readMetadata: the file length minus the bytes before the first
                // frame and after the audio.
                localStreamSize = fileStream.length() - localHeaderOffset
                        - localTailOffset;

                isLocalVBR = header.vbr();
                long localMaxFrames = header
                        .max_number_of_frames((int)localStreamSize);

                if (localFrequency > 0) // sampleRate
                    localDuration = Math.round(1000.0 * localSamplesPerFrame
                            * localMaxFrames / localFrequency);
                else
                    localDuration = 0;

                requestBitStream.closeFrame();
            }

            requestBitStream.close();
            fileStream.close();
            result = localDuration;
        } catch (Exception e) {
        }

        if (calculateMoreAccurateFrameSize && !isLocalVBR) {
            try {
                requestBitStream.rewind();
                long start = -1;

                int bytes = 0;
                int frames = 0;
                Header header;

                while (true) {
                    if (start > 0) {
                        bytes += (int) (fileStream.getFilePointer() - start);
                        frames++;

                        if (frames > calculateMoreAccurateFrameWindow)
                            break;
                    }

                    start = fileStream.getFilePointer();

                    header = requestBitStream.readFrame();
                    if (header != null) {
                        requestBitStream.closeFrame();
                    } else
                        break;
                }

                // get average frame size in bytes and then multiply by the number of audio frames in the file
                if (frames > 0) {
                    double frameSize = bytes / (double) frames;
                    if (frameSize > 0) {
                        int localMaxFrames = (int) Math
                                .round(localStreamSize / frameSize);
                        if (localFrequency > 0)
                            localDuration = Math.round(1000.0 * localSamplesPerFrame
                                    * localMaxFrames / localFrequency);
                        result = localDuration;
                    }
                }
            } catch (Exception e) {
            }
        }

        try {
            if (fileStream != null)
                fileStream.close();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Asks the underlying reader each time instead of returning the length field, and returns 0
     * before init.
     */
    public long getLength() {
        if (fileStream != null)
            return fileStream.length();

        return 0;
    }

    public String getPath() {
        return fileStream.getPath();
    }

    public String getMediaExtension() {
        return mediaExtension;
    }

    /**
     * Writes nothing and reports 0 bytes.
     */
    public int sendZeroLengthPacket(int packetType, int repeat, boolean reset,
            IMediaStream stream, OutputStream os, AMFObj amfObj,
            PlaylistCursor cursor, PlaylistWriteControl writeControl,
            PlaylistReaderWriteResults recordingResults, long[] byteCount,
            boolean useAbsTimecode) {
        return 0;
    }

    /**
     * Same frame loop and bookkeeping as the stream-writing writePackets, but each frame becomes
     * an AMFPacket appended to packets. byteCount[0] is updated per packet rather than at the end,
     * and no chunk or session header bytes are counted.
     */
    public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor,
            PlaylistWriteControl writeControl,
            PlaylistReaderWriteResults recordingResults, long[] byteCount,
            FastPlaySettings fastPlaySettings) {
        int totalBytes = 0;

        if (justID3Tags) {
            recordingResults.setHitEnd(true);
            return totalBytes;
        }

        if (duration <= 0) {
            recordingResults.setHitEnd(true);
            return totalBytes;
        }

        synchronized (lock) {
            if (bitstream == null) {
                recordingResults.setHitEnd(true);
                return totalBytes;
            }
        }

        Header header = null;
        int packetCount = 0;
        long maxTC = writeControl.getMaxTC();
        long lastTc = cursor.getLastAudioTC();
        long sampleCount = currentSample;

        try {

            while ((header = bitstream.readFrame()) != null) {
                synchronized (lock) {
                    if (cursor.isBreakLoop()) {
                        break;
                    }

                    // As in the other loop, a frame with no body size stops without marking the
                    // end, and the error is logged once per instance.
                    if (bitstream.framesize <= 0) {
                        if (!bitrateErrorSent) {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.toString(302 / 58,
                                                                                                   "") + bitstream.framesize + JSON.regionMatches("",
                                                                                                                                                  34 - 32));
                            bitrateErrorSent = true;
                        }
                        break;
                    }

                    long time;
                    if (cursor.isSendAbsAudioTC()) {
                        cursor.setSendAbsAudioTC(false);

                        time = sample2TC(sampleCount)
                                + cursor.getStartTCOffset();

                        if (time < 0) {
                            bitstream.closeFrame();
                            continue;
                        }
                    } else {
                        long curAudioTC = sample2TC(sampleCount);
                        time = curAudioTC - lastTc;
                    }

                    lastTc += time;
                    sampleCount += samplesPerFrame;

                    cursor.setLastAudioTC(lastTc);
                    cursor.incAudioPacketCount();
                    cursor.setLastTC(lastTc);

                    currentSample = sampleCount;

                    recordingResults.setLastTC(lastTc);
                    recordingResults.incAudioPackets();

                    packetCount++;

                    // The packet is built before closeFrame because it copies the frame body still
                    // held by the bitstream.
                    AMFPacket p = createPacket(header);
                    // The packet's absolute timecode is lastTc, so after an absolute-timecode
                    // frame it includes the cursor's start offset.
                    p.setAbsTimecode(lastTc);
                    packets.add(p);
                    int packetSize = p.getSize();
                    totalBytes += packetSize;
                    byteCount[0] += packetSize;
                    byteCount[1]++;
                    bitstream.closeFrame();

                    if (maxTC == 0) {
                        if (packetCount > 0) // write at least one packet
                            break;
                    } else if (lastTc >= maxTC)
                        break;
                }
            }

            // Only reaching the end of the stream marks the end; a break for the cursor, maxTC or
            // a bad frame does not.
            if (header == null) {
                recordingResults.setHitEnd(true);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                      57 - -15) + e.toString());
            e.printStackTrace();
        }

        recordingResults.setTotalSize(totalBytes);

        return totalBytes;
    }

    /**
     * Builds a packet of the frame body size plus 5 bytes: the tag byte at index 0, the 4-byte
     * sync header at indexes 1 to 4, and the body from index 5. A 413-byte body gives a 418-byte
     * packet. It reads the frame currently held by bitstream, so it must run before closeFrame.
     */
    protected AMFPacket createPacket(Header header) {
        AMFPacket p = new AMFPacket(8, 0,
                                    bitstream.framesize + 4 + 1); // frame, 4-byte sync header and 1-byte audio tag header
        try {
            p.getData()[0] = packetHeader[0];

            header.getSyncHeader(syncHeader);
            // Index 1 follows the tag byte already stored at index 0; the body then starts at
            // index 5.
            p.addDataEx(syncHeader, 0, 1, 4); // sync header
            p.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize); // frame
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("",
                                                                                      1022 / 234) + e.toString());
            e.printStackTrace();
        }
        return p;
    }
}
