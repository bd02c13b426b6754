/*
 * Turns an MPEG transport stream, bare or behind a 12-byte RTP header, into audio and video frames
 * written to tracks it creates. handleRTPPacketInner walks 188-byte packets: PID 0 feeds parsePAT,
 * which records program map PIDs. Those PIDs feed parsePMT, which picks one audio and one video
 * PID and creates their tracks, and only then is PES data on those PIDs routed. Audio passes
 * through startAudioPes, appendAudioPayload and flushAudioPes; video passes through startVideoPes,
 * extendVideoPes, appendVideoPayload and flushVideoPes. All parsing state sits in instance fields,
 * so each call continues from where the previous packet left off.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Also serves as the timecode provider for the RTCP event handler registered in startup, answering
 * through getAdjTimecode.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Milliseconds; the same value used as the default of mapTimeToSystemTimeWindow.
     */
    public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;
    /**
     * Low 33 bits, the width of a 90 kHz PTS/DTS; 2^33 ticks is about 95,444 seconds, roughly 26.5
     * hours, before a timestamp wraps to zero.
     */
    public static final long SYSTEMTIME_ROLLOVERMASK = 0x00000001FFFFFFFFL;
    /**
     * Bits 33 through 43 (0x0FFE shifted left by 32): the part of a 90 kHz wall-clock tick count
     * that lies above a 33-bit timestamp, copied into the rollover counters when system-time
     * mapping latches.
     */
    public static final long SYSTEMTIME_HIGHMASK = 0x0FFE00000000L;

    public static final String MPEGTSTRACKNAME_VIDEO = "";
    public static final String MPEGTSTRACKNAME_AUDIO = "";
    public static final String MPEGTSTRACKNAME_TRANSPORT = "";
    /**
     * Every TS packet is exactly this long; handleRTPPacketInner advances by it, and the payload
     * left in a packet is TS_PACKETLEN minus the current header position.
     */
    public final static int TS_PACKETLEN = 188;
    /**
     * Size of a fixed RTP header with no CSRC entries; handleRTPPacket looks for the TS sync byte
     * at this distance to detect TS wrapped in RTP.
     */
    public final static int TS_RTPHEADER = 12;
    /**
     * First byte of every TS packet; a packet without it is skipped with a throttled warning.
     */
    public final static int TS_SYNCBYTE = 0x47;
    /**
     * Index of the TS header byte that holds scrambling control, adaptation field control and the
     * 4-bit continuity counter.
     */
    public final static int TS_CONTINUITYOFFSET = 3;
    // splice command types
    public final static int SPLICECOMMANDTYPE_SPLICENULL = 0;
    public final static int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;
    /**
     * Only this command type is decoded in the splice info branch; any other type falls to the
     * default case, which logs a warning and skips the descriptor loop.
     */
    public final static int SPLICECOMMANDTYPE_SPLICEINSERT = 5;
    public final static int SPLICECOMMANDTYPE_TIMESIGNAL = 6;
    public final static int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;
    public final static int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;

    /**
     * PMT stream_type values; the mapping from stream type to codec id that parsePMT actually uses
     * comes from STREAMTYPES_VIDEO.
     */
    public final static int STREAMTYPE_VIDEO_H264 = 0x1B;
    public final static int STREAMTYPE_VIDEO1_MPEG2 = 0x02; // mpeg2 video
    public final static int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
    public final static int STREAMTYPE_VIDEO_MPEG4 = 0x10; // mpeg4 video
    // pairs of {stream type, codec id}
    public final static int[][] STREAMTYPES_VIDEO = {};

    /**
     * PMT stream_type values for audio; parsePMT maps stream types to codec ids through
     * STREAMTYPES_AUDIO.
     */
    public final static int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
    public final static int STREAMTYPE_AUDIO_AAC_2 = 0x11;
    public final static int STREAMTYPE_AUDIO_MP3_1 = 0x03;
    public final static int STREAMTYPE_AUDIO_MP3_2 = 0x04;
    public final static int STREAMTYPE_AUDIO_AC3_1 = 0x06;
    public final static int STREAMTYPE_AUDIO_AC3_2 = 0x81;
    // pairs of {stream type, codec id}
    public final static int[][] STREAMTYPES_AUDIO = {};

    private RTPSequence sequenceTracker = new RTPSequence();
    /**
     * Registered on rtcpHandler in startup with this object as its timecode provider, so time sync
     * queries land in getAdjTimecode.
     */
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Stream timecode used for RTCP time sync; -1 means none, and getAdjTimecode then answers -1.
     */
    private long timeSyncTimecode = -1;
    private long pendingTimecode = -1;
    /**
     * Copied from the track in startup.
     */
    private boolean waitForFirstEnd = true;

    // mpegts internal state
    private int frameCounter = 0;
    /**
     * PID carried by the PAT entry whose program number is 0; packets on it are recognised but
     * only printed in verbose mode.
     */
    private int networkPid = -1;
    /**
     * PIDs named by PAT entries with nonzero program numbers; any TS packet on one of these is
     * parsed as a PMT section. Being a set, a PAT that repeats adds nothing new.
     */
    private Set<Integer> programMapPids = new HashSet<Integer>();
    /**
     * Elementary PIDs chosen by parsePMT; both stay -1 until then, and only packets on audioPid or
     * videoPid reach the PES code.
     */
    private int videoPid = -1;
    private int audioPid = -1;
    /**
     * Selection filters loaded in startup; -1, or null for the language, means no filter, letting
     * parsePMT take the first usable stream.
     */
    private int filteredVideoPid = -1;
    private int filteredAudioPid = -1;
    private String filteredAudioLanguage = null;
    /**
     * When set, parsePMT ignores every PMT whose program number differs, and a later matching
     * stream on a different PID replaces the current one.
     */
    private int filteredProgramId = -1;

    private boolean verboseDump = false;
    private boolean resyncPending = false;

    /**
     * Created by parsePMT on the first match; appendAudioPayload drops all data while audioTrack
     * is null.
     */
    private RTPTrack audioTrack = null;
    private RTPTrack videoTrack = null;
    /**
     * Both hold video PTS values: currentPcr is the PTS of the latest video PES header and
     * lastVideoPcr the PTS that opened the current frame; equality means a new PES belongs to the
     * same frame.
     */
    private long lastVideoPcr = -1;
    private long currentPcr = -1;

    /**
     * Codec id of the selected audio stream: 10 is parsed with AACUtils, 2 with the MP3 decoder
     * and 1 with AC3Utils; -1 until parsePMT selects a stream.
     */
    private int audioCodec = -1;

    private int pesLength = -1;                 // length of current PES packet
    private int pesBytesReceived = 0;           // number of PES bytes received for the current audio PES packet
    private boolean awaitingCodecConfig = true; // cleared once audio codec config is known
    /**
     * Holds the DTS, or the PTS when no DTS is present, of the current audio PES in 90 kHz ticks,
     * through a counter built with the 33-bit timestamp width.
     */
    private RolloverLong audioTimecode = new RolloverLong(33);  // calculated audio timecode
    private RTPPacket audioPacket = new RTPPacket();            // accumulator for current audio PES packet
    /**
     * Starts at 7 for codec 10 so the ADTS header stays out of the fragments; appendAudioPayload
     * raises it to 9 when a CRC follows the header.
     */
    private int headerBytesToSkip = 0;          // number of header bytes to skip
    private int aacRateIndex = -1;              // the AAC rate index from the previous audio frame
    private int aacChannelIndex = -1;           // the AAC channel index from the previous audio frame
    private boolean codecConfigPending = false; // codec config needs to be sent before audio packets
    private int pesFitsFrame = 0;               // 1 if the PES is larger than its first frame, -1 if not, 0 if unknown
    private boolean audioAligned = true;        // should we assume audio frames begin on a PES boundary?
    private boolean videoAligned = true;        // should we assume video frames begin on a PES boundary?
    /**
     * Counts PES starts merged into the current video frame because they share its PTS; once it
     * passes videoExtensionCountMax (30 unless configured), the next PES starts a new frame even
     * with the same PTS.
     */
    private int videoExtensionCount = 0;
    private int videoExtensionCountMax = 30;
    private boolean videoStarted = false;
    /**
     * Unaligned-video staging area of 1024 bytes: the payload of the first two packets of a new
     * PES is gathered here so the start code can be searched for before the frame boundary is
     * decided.
     */
    private byte[] pendingVideoBuffer = null;
    private int pendingVideoLength = 0;
    private int pendingVideoPacketCount = 0;
    /**
     * pendingVideoTimecode holds the PTS and pendingVideoTimecodeOffset the DTS from the PES
     * header that opened the staging buffer; both are passed to startVideoPes once the start code
     * is found.
     */
    private long pendingVideoTimecode = 0;
    private long pendingVideoTimecodeOffset = 0;
    private int pendingVideoPayloadOffset = 0;
    private byte[] audioFrameBuffer = null;     // accumulates a whole audio PES packet when frames must be located in it
    private byte[] audioLeftoverBytes = null;   // leftover bytes to prepend when doing un-aligned audio
    private int maxAudioFrameSize = -1;         // the max size of an audio frame (used to prevent extremely large leftovers)
    private boolean rtpTsLogged = false;
    /**
     * Holds the counter value expected on the next audio packet, incremented without wrapping and
     * compared mod 16; -1 at the start of each PES.
     */
    private int audioLastCounter = -1;          // last continuity counter of audio stream
    private boolean audioContinuityOk = true;   // was there a continuity problem with the audio stream

    /**
     * Same scheme as audioLastCounter for video, reset by flushVideoPes.
     */
    private int videoLastCounter = -1;          // last continuity counter of video stream
    private boolean videoContinuityOk = true;   // was there a continuity problem with the video stream
    private boolean dropIncompleteVideoFrames = false;  // true if we should not forward video frames when there is a missing packet
    private boolean logIncompleteVideoFrames = false;   // true if we should log incomplete video frames

    /**
     * Codec id of the selected video stream: 7 gets start-code conversion and H.264 config
     * handling, while 10 and 11 go through MPEG4Utils and MPEG2Utils.
     */
    private int videoCodec = -1;
    /**
     * Payload bytes the current video frame should contain, summed over merged PES packets; 0 or
     * less means unknown, and flushVideoPes then skips the length check.
     */
    private int videoExpectedLength = -1;
    private int videoBytesReceived = 0;
    /**
     * True until a codec config has been found and written; flushVideoPes writes no frames while
     * it stays true.
     */
    private boolean videoCodecConfigPending = true;
    /**
     * Decode time of the current video frame in ticks, DTS if present and otherwise PTS; left
     * unchanged by a PES that carries neither.
     */
    private RolloverLong videoTimecode = new RolloverLong(33);
    /**
     * Set only when the PES header carried a PTS (and, for the DTS pair below, a DTS);
     * flushVideoPes uses the separate values only when both flags are true.
     */
    private RolloverLong videoPtsTimecode = new RolloverLong(33);
    private boolean hasVideoPtsTimecode = false;
    private RolloverLong videoDtsTimecode = new RolloverLong(33);
    private boolean hasVideoDtsTimecode = false;
    private RTPPacket videoPacket = new RTPPacket();            // accumulator for current video PES packet
    private int videoPendingCount = 0;
    private PendingFragment pendingFragment = new PendingFragment();
    private PacketFragment lastVideoPacketFragment = null;
    private int pendingChunkCount = 0;
    private boolean pendingChunkFlag = false;
    /**
     * PIDs already reported in the log, so a PMT that keeps repeating logs each stream once.
     */
    private Set<Integer> loggedPids = new HashSet<Integer>();
    /**
     * Program numbers whose match or skip decision has already been logged.
     */
    private Set<Integer> loggedPmtPids = new HashSet<Integer>();
    private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
    private int tempChunkBytes = 0;
    private ITranscode transcoder = null;

    private int pidHint = -1;
    /**
     * packetIndex, currentBuffer and currentOffset record where the TS packet under parse sits;
     * they are set again at the top of each packet loop iteration.
     */
    private int packetIndex = -1;
    private byte[] currentBuffer = null;
    private int currentOffset = 0;

    private long lastAudioTimecodeMs = -1;
    private long lastVideoTimecodeMs = -1;

    /**
     * When true and the video codec is 7, flushVideoPes writes each frame one flush late through
     * pendingBFramePacket so its timecode can still be moved.
     */
    private boolean adjustBFrameTimecodes = false;
    private RTPPacket pendingBFramePacket = null;   // the last video packet; written late so its timecode can be adjusted for B-frames
    private long lastBFrameTimecode = -1;           // highest timecode written from the B-frame queue

    private boolean spliceInfoEnabled = false;      // if true then log splice info packets

    /**
     * Given the same high bits as the other rollover counters when system-time mapping latches.
     */
    private RolloverLong pcrRollover = new RolloverLong(33);

    private byte[] scratchBuffer = null;

    private int pendingPmtPid = -1;

    private int unusedCount = 0;
    /**
     * First PID of stream type 134 found while spliceInfoEnabled is set; its packets are dumped to
     * standard output.
     */
    private int spliceInfoPid = -1;

    /**
     * Rate-limits repeated warnings: each warning is guarded by doLog so a broken stream does not
     * flood the log.
     */
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

    /**
     * Created lazily by the first MP3 header check and reused afterwards; mp3HeaderBytes is the
     * 4-byte window passed to syncHeader.
     */
    private MP3HeaderData mp3Header = null;
    private byte[] mp3HeaderBytes = null;

    /**
     * Partially received PMT sections keyed by PMT PID, so sections on different PIDs assemble
     * independently; an entry is removed when complete, when a continuity counter mismatches, or
     * when a continuation arrives with no holder.
     */
    private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
    /**
     * The one partially received PAT section; the PAT always travels on PID 0, so a single holder
     * suffices, and it is dropped on any counter mismatch.
     */
    private PATHolder patHolder = null;

    /**
     * When true, all elementary payload is discarded until a PES start carries a timestamp clear
     * of the 33-bit wrap points; then the wall-clock high bits are stamped into every rollover
     * counter so timecodes line up with system time.
     */
    private boolean mapTimeToSystemTime = false;
    /**
     * Milliseconds, converted to 90 kHz ticks by multiplying by 90: the default 2000 gives a
     * margin of 180000 ticks on each side of the wrap point.
     */
    private long mapTimeToSystemTimeWindow = 2000;
    /**
     * Latches true once, so the mapping is decided only once per instance.
     */
    private boolean systemTimeMapped = false;

    /**
     * Static, so shared by every instance; added in ticks to each parsed PTS and DTS.
     */
    public static long debugTSOffset = 0L;

    /**
     * When false, automatic audio selection in parsePMT passes over streams whose codec id is 1;
     * an explicit PID or language filter still takes them.
     */
    private boolean importAC3 = false;

    /**
     * Sets the static offset for every instance at once and echoes the new value to standard
     * output.
     */
    static public void setDebugTSOffset(long offset)
    {
        System.out.println(Base64.toString(43 * 25, "") + offset);
        debugTSOffset = offset;
    }

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
    {
        super.init(rtpContext, dpItem);

        if(debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.toString(27 - -22, ""));
    }

    /**
     * Loads settings and selection filters, sets the packet types and default codecs of the two
     * accumulators and registers the RTCP handlers; packet handling later reads the flags set
     * here.
     */
    public void startup(RTPTrack dpTrack)
    {
        waitForFirstEnd = dpTrack.isWaitForFirstEnd();

        // Settings are applied twice, first from a context loaded from properties and then from
        // the stream's own context; because applySettings passes each current value as the
        // default, stream values override only what they set.
        RTPDePacketizerMPEGTSContext dpContext = new RTPDePacketizerMPEGTSContext();
        dpContext.loadSettings(properties);
        applySettings(dpContext);

        // Splice info logging is read straight from properties, with the current value as
        // fallback.
        spliceInfoEnabled = properties.getPropertyBoolean(Base64.toString(-19 - 18, ""), spliceInfoEnabled);

        // read current filter settings
        RTPStream stream = dpTrack.getRTPStream();
        // Filters come from the stream context with the stream's own MPEG-TS values as fallbacks;
        // if anything in that chain throws, for example on a null stream or context, the catch
        // block takes the stream values directly when the stream exists and otherwise leaves the
        // filters at -1 and null.
        try
        {
            RTPDePacketizerMPEGTSContext streamDpMPEGTSContext = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
            applySettings(streamDpMPEGTSContext);

            filteredAudioPid = streamDpMPEGTSContext.audioPIDFilter.get(stream.getMPEGTSAudioPID());
            filteredVideoPid = streamDpMPEGTSContext.videoPIDFilter.get(stream.getMPEGTSVideoPID());
            filteredProgramId = streamDpMPEGTSContext.programIDFilter.get(stream.getMPEGTSProgramID());
            filteredAudioLanguage = streamDpMPEGTSContext.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
        }
        catch(Exception e)
        {
            if (stream!=null)
            {
                filteredAudioPid = stream.getMPEGTSAudioPID();
                filteredVideoPid = stream.getMPEGTSVideoPID();
                filteredProgramId = stream.getMPEGTSProgramID();
                filteredAudioLanguage = stream.getMPEGTSAudioLanguage();
            }
        }

        // Options that differ from their defaults are logged once so the active mode is visible.
        if (!audioAligned)
            WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 94 + 13) + audioAligned);
        if (!videoAligned)
            WMSLoggerFactory.getLogger(null).info(Base64.toString(111 + 25, "") + videoAligned);
        if (adjustBFrameTimecodes)
            WMSLoggerFactory.getLogger(null).info(Base64.toString(691 / 106, "") + adjustBFrameTimecodes);
        if (dropIncompleteVideoFrames)
            WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 65 + 116));
        if (logIncompleteVideoFrames)
            WMSLoggerFactory.getLogger(null).info(Base64.toString(1 - 31, ""));

        // Audio packets start with type 8 and codec 10; parsePMT replaces the codec with the
        // selected stream's id.
        audioPacket.setType(8);
        audioPacket.setCodec(10);
        audioPacket.setFrameType(15);
        audioPacket.setDebugLog(debugLog);

        // Video packets are type 9 and default to codec 7 until parsePMT sets the chosen codec.
        videoPacket.setType(9);
        videoPacket.setCodec(7);
        videoPacket.setDebugLog(debugLog);

        // Makes this object the timecode provider before the handler is attached to rtcpHandler.
        timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, dpTrack);
    }

    /**
     * Each setting getter receives the field's current value as its default, so a context that
     * leaves a setting unset keeps whatever an earlier call chose.
     */
    private final void applySettings(RTPDePacketizerMPEGTSContext dpContext)
    {
        audioAligned = dpContext.audioIsAligned.get(audioAligned);
        videoAligned = dpContext.videoIsAligned.get(videoAligned);
        adjustBFrameTimecodes = dpContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
        dropIncompleteVideoFrames = dpContext.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
        logIncompleteVideoFrames = dpContext.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
        videoExtensionCountMax = dpContext.videoExtensionCountMax.get(videoExtensionCountMax);

        mapTimeToSystemTime = dpContext.mapTimeToSystemTime.get(mapTimeToSystemTime);
        mapTimeToSystemTimeWindow = dpContext.mapTimeToSystemTimeWindow.get(mapTimeToSystemTimeWindow);

        importAC3 = dpContext.importAC3.get(importAC3);
    }

    /**
     * Linear search of the {stream type, codec id} pairs: the first pair whose stream type matches
     * gives the codec id, and -1 tells parsePMT the stream is not audio.
     */
    protected int streamTypeToAudioCodec(int streamType)
    {
        for(int i=0;i<STREAMTYPES_AUDIO.length;i++)
        {
            if (streamType == STREAMTYPES_AUDIO[i][0])
                return STREAMTYPES_AUDIO[i][1];
        }
        return -1;
    }

    /**
     * Same lookup over STREAMTYPES_VIDEO; parsePMT tries audio first, and a negative result here
     * sends it on to the splice and unknown-stream branches.
     */
    protected int streamTypeToVideoCodec(int streamType)
    {
        for(int i=0;i<STREAMTYPES_VIDEO.length;i++)
        {
            if (streamType == STREAMTYPES_VIDEO[i][0])
                return STREAMTYPES_VIDEO[i][1];
        }
        return -1;
    }

    /**
     * Accepts a track whose sample type, lowercased, begins with either of two prefixes; a null
     * sample type is refused.
     */
    public boolean canHandle(RTPTrack track)
    {
        String sampleType = track.getSampleType();
        if (sampleType!=null && (sampleType.toLowerCase().startsWith(JSON.regionMatches("", 12 - -36)) || sampleType.toLowerCase().startsWith(Base64.toString(837 / 242, ""))))
            return true;
        return false;
    }

    public void shutdown(RTPTrack dpTrack)
    {
    }

    /**
     * Returns the RTCP-synchronised time for timeSyncTimecode in the track's timescale, or -1 when
     * no timecode is recorded or the handler is not yet ready for this track.
     */
    public long getAdjTimecode(RTPTrack track)
    {
        if (timeSyncTimecode != -1)
        {
            if (rtcpHandler.isTimeSyncReady(track, timeSyncTimecode))
                return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode,track.getTimescale());
        }

        return -1L;
    }

    @Override
    public void handleRTCPPacket(SocketAddress addressFrom, RTPTrack track, byte[] buffer, int offset, int length)
    {
        super.handleRTCPPacket(addressFrom, track, buffer, offset, length);
    }

    /**
     * Parses the program loop of a PAT section; the caller passes only the bytes after the 5-byte
     * section header and before the 4-byte CRC. Each 4-byte entry is a 16-bit program number and a
     * PID in the low 13 bits: program 0 names the network PID and every other program adds a PMT
     * PID.
     */
    public void parsePAT(RTPTrack dpTrack, byte[] buffer, int offset, int length)
    {
        try
        {
            int pos = 0;
            // A trailing partial entry is ignored: 10 bytes give count 2, and the last 2 bytes are
            // never read.
            int count = length / 4;

            for(int i=0;i<count;i++)
            {
                int programNumber = BufferUtils.byteArrayToInt(buffer, offset+pos, 2);
                pos += 2;
                // Masking drops the three reserved bits: bytes E1 00 read as 0xE100 give PID
                // 0x0100.
                int programMapPID = BufferUtils.byteArrayToInt(buffer, offset+pos, 2) & 0x1FFF;
                pos += 2;

                if (programNumber == 0)
                    networkPid = programMapPID;
                else
                    programMapPids.add(new Integer(programMapPID));

                if (verboseDump)
                {
                    System.out.println(Base64.toString(41 * 61, "") + programNumber);
                    System.out.println(Base64.toString(37 * 41, "") + Integer.toHexString(programMapPID));
                }
            }
        }
        catch (Exception e)
        {
            // An exception stops the loop but keeps the PIDs already recorded from earlier
            // entries.
            WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 56 - 34) + e.toString());
        }
    }

    /**
     * Walks the elementary stream entries of one PMT section. buffer starts at the program-level
     * descriptors, length covers them plus the entries but not the CRC, and totalProgramInfoLength
     * bytes are skipped first. For each entry it gathers ISO 639 language codes, then decides
     * whether the stream becomes the audio or the video stream, creating its track on the first
     * match, or records a splice info PID.
     */
    public void parsePMT(RTPTrack dpTrack, int programNumber, byte[] buffer, int offset, int length, int totalProgramInfoLength)
    {
        try
        {
            // Each entry is 5 bytes plus descriptors: stream type, 13-bit PID and 10-bit ES info
            // length. Example: 1B E1 00 F0 00 is stream type 0x1B on PID 0x100 with no
            // descriptors, after which pos has moved 5 bytes.
            int pos = 0;
            pos += totalProgramInfoLength;
            // Local to this call, so the first usable stream means the first within this section;
            // a later PMT can only override the choice through the filtered-program branch.
            int selectedAudioPid = -1;
            int selectedVideoPid = -1;

            // A do-while, so at least one entry is read even if the program descriptors already
            // use up length; the loop ends when pos reaches length.
            do
            {
                int streamType = buffer[offset+pos]&0xFF;
                pos++;
                int elementaryPid = BufferUtils.byteArrayToInt(buffer, offset+pos, 2) & 0x1FFF;
                pos+=2;
                int esInfoLength = BufferUtils.byteArrayToInt(buffer, offset+pos, 2) & 0x3FF;
                pos+=2;
                Set<String> elementaryIsoCodes = new HashSet<String>();
                String elementaryIsoCodesOut = "";
                if (esInfoLength > 0)
                {
                    int nPos = 0;
                    // Descriptors are tag, length and body; the loop needs the 2-byte tag and
                    // length pair inside the ES info before reading one, and stops when the
                    // running offset reaches the declared length.
                    while (nPos+2 <= esInfoLength)
                    {
                        int descriptorTag = buffer[offset+pos+nPos]&0xFF;
                        nPos++;
                        int descriptorLength = buffer[offset+pos+nPos]&0xFF;
                        nPos++;
                        // ISO639 language
                        if (descriptorTag == 10 && descriptorLength>=3)
                        {
                            String isoCode = null;
                            try
                            {
                                // The three code bytes are decoded with the platform default
                                // charset and lowercased, so filter matching ignores case; a
                                // decode failure only skips this descriptor.
                                isoCode = new String(buffer, offset+pos+nPos, 3);
                            }
                            catch(Exception e) {}
                            if (isoCode != null)
                            {
                                isoCode = isoCode.toLowerCase();
                                elementaryIsoCodes.add(isoCode);
                                if (elementaryIsoCodesOut.length() > 0)
                                    elementaryIsoCodesOut += "";
                                elementaryIsoCodesOut += isoCode;
                            }
                        }
                        nPos += descriptorLength;

                        if (nPos >= esInfoLength)
                            break;
                    }
                    // pos advances by the declared ES info length rather than by what the
                    // descriptor loop consumed, so descriptor contents do not shift where the next
                    // entry is read.
                    pos += esInfoLength;
                }

                // Without language codes the log shows a placeholder instead.
                if (elementaryIsoCodesOut.length() <= 0)
                    elementaryIsoCodesOut = Base64.toString(382 / 76, "");

                if (debugLog)
                    WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -3 - 24) + Integer.toHexString(elementaryPid) + JSON.regionMatches("", 62 - 59) + Integer.toHexString(streamType) + Base64.toString(15 * 59, "") + elementaryIsoCodesOut);

                // Entries of a program excluded by the program filter are still parsed so pos
                // moves past them, but none is selected.
                boolean foundProgram = true;
                if (filteredProgramId>=0 && filteredProgramId != programNumber)
                    foundProgram = false;

                Integer pidInt = new Integer(programNumber);
                Integer elementaryPidInt = new Integer(elementaryPid);

                // Logs the match or skip decision once per program number.
                if (!loggedPmtPids.contains(pidInt))
                {
                    WMSLoggerFactory.getLogger(null).info(Base64.toString(114 - 12, "") + (foundProgram ? JSON.regionMatches("", 89 + 73) : Base64.toString(7 * 3, "")) + JSON.regionMatches("", -6 - -31) + Integer.toHexString(programNumber) + Base64.toString(1005 / 213, "") + (filteredProgramId>=0 ? JSON.regionMatches("", -8 - -41) + Integer.toHexString(filteredProgramId) : Base64.toString(62 - 22, "")) + "");
                    loggedPmtPids.add(pidInt);
                }

                if (foundProgram)
                {
                    int audioCodec = streamTypeToAudioCodec(streamType);
                    int videoCodec = streamTypeToVideoCodec(streamType);
                    if (audioCodec >= 0)
                    {
                        // match audio
                        boolean foundAudio = false;

                        // Audio choice order: an explicit PID filter, then a language filter, then
                        // the first stream in this section whose codec is usable, codec 1 only
                        // when importAC3 is set.
                        if (filteredAudioPid >= 0)
                        {
                            if (filteredAudioPid == elementaryPid)
                                foundAudio = true;
                        }
                        else if (filteredAudioLanguage != null)
                        {
                            if (elementaryIsoCodes.contains(filteredAudioLanguage.toLowerCase()))
                                foundAudio = true;
                        }
                        else if (selectedAudioPid<0)
                        {
                            if (audioCodec != 1 || importAC3)
                            {
                                foundAudio = true;
                                selectedAudioPid = elementaryPid;   // flag that we found one we can work with
                            }
                        }

                        if (foundAudio)
                        {
                            // With a program filter active, a matching stream on a PID different
                            // from the current one switches audioPid over without recreating the
                            // track or changing the codec.
                            if (filteredProgramId>=0 && audioPid>=0 && audioPid != elementaryPid)
                            {
                                WMSLoggerFactory.getLogger(null).info(Base64.toString(-56 - 55, "") + Integer.toHexString(programNumber) + Base64.toString(1619 / 240, "") + Integer.toHexString(elementaryPid) + JSON.regionMatches("", 60 - 43) + (filteredAudioPid>=0 ? JSON.regionMatches("", -23 - 59) + Integer.toHexString(filteredAudioPid) : filteredAudioLanguage != null ? Base64.toString(-7 - 1, "") + filteredAudioLanguage : JSON.regionMatches("", 33 - 22)) + Base64.toString(524 / 171, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.toString(744 / 136, "") + elementaryIsoCodesOut);
                                dpTrack.getStream().setMPEGTSAudioPID(audioPid);
                                audioPid = elementaryPid;
                            }
                            else if (audioPid == -1)    // match first one
                            {
                                // First match ever: records the codec, creates an audio track of
                                // type 8 on the stream and points the packet codec at it.
                                loggedPids.add(elementaryPidInt);
                                WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 3 * 15) + Integer.toHexString(programNumber) + Base64.toString(34 - -11, "") + Integer.toHexString(elementaryPid) + Base64.toString(94 + 64, "") + (filteredAudioPid>=0 ? JSON.regionMatches("", 37 + 48) + Integer.toHexString(filteredAudioPid) : filteredAudioLanguage != null ? Base64.toString(107 + 35, "") + filteredAudioLanguage : JSON.regionMatches("", 67 - 60)) + JSON.regionMatches("", 56 - 63) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + JSON.regionMatches("", 38 - -23) + elementaryIsoCodesOut);
                                this.audioCodec = audioCodec;
                                dpTrack.getStream().setMPEGTSAudioPID(audioPid);
                                audioPid = elementaryPid;
                                // The new track joins the stream and is linked back to it;
                                // afterwards any track info of an existing track with a fixed name
                                // is copied in and codec config extracted from it, so config known
                                // there is available before the first frame arrives.
                                audioTrack = new RTPTrack(JSON.regionMatches("", 31 * 45));
                                dpTrack.getStream().addTrackInternal(audioTrack);
                                audioTrack.setStream(dpTrack.getStream());
                                audioTrack.setTrackType(8);
                                setAudioCodecId(dpTrack, this.audioCodec);
                                audioPacket.setCodec(this.audioCodec);
                                RTPTrack previousMatch = dpTrack.getStream().getTrack(JSON.regionMatches("", 87 - 20));
                                if (previousMatch != null)
                                {
                                    for(String key : previousMatch.getTrackInfoKeys())
                                    {
                                        String infoValue = previousMatch.getTrackInfo(key);
                                        audioTrack.addTrackInfo(key, infoValue);
                                    }
                                    audioTrack.extractCodecConfigFromTrackInfo();
                                }
                            }
                        }

                        // Each audio PID, matched or not, is logged once.
                        if (!loggedPids.contains(elementaryPidInt))
                        {
                            WMSLoggerFactory.getLogger(null).info(Base64.toString(37 + 4, "") + Integer.toHexString(programNumber) + JSON.regionMatches("", -77 + 89) + Integer.toHexString(elementaryPid) + Base64.toString(47 * 57, "") + (filteredAudioPid>=0 ? Base64.toString(31 + 57, "") + Integer.toHexString(filteredAudioPid) : filteredAudioLanguage != null ? JSON.regionMatches("", 39 * 35) + filteredAudioLanguage : Base64.toString(55 + 125, "")) + Base64.toString(47 * 49, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + JSON.regionMatches("", 39 * 7) + elementaryIsoCodesOut);
                            loggedPids.add(elementaryPidInt);
                        }
                    }
                    else if (videoCodec >= 0)
                    {
                        // Video follows the same order without a language step: PID filter first,
                        // otherwise the first video entry in this section.
                        boolean foundVideo = false;

                        if (filteredVideoPid >= 0)
                        {
                            if (filteredVideoPid == elementaryPid)
                                foundVideo = true;
                        }
                        else if (selectedVideoPid<0)
                        {
                            foundVideo = true;
                            selectedVideoPid = elementaryPid;   // flag that we found one we can work with
                        }

                        if (foundVideo)
                        {
                            // Under a program filter a new matching PID replaces videoPid, while
                            // the track and codec remain from the first match.
                            if (filteredProgramId>=0 && videoPid>=0 && videoPid != elementaryPid)
                            {
                                WMSLoggerFactory.getLogger(null).info(Base64.toString(57 * 15, "") + Integer.toHexString(programNumber) + Base64.toString(-21 - -50, "") + Integer.toHexString(elementaryPid) + Base64.toString(71 - 18, "") + (filteredVideoPid>=0 ? Base64.toString(12 - -25, "") + Integer.toHexString(filteredVideoPid) : Base64.toString(22 - 41, "")) + Base64.toString(5 * 37, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
                                dpTrack.getStream().setMPEGTSVideoPID(videoPid);
                                videoPid = elementaryPid;
                            }
                            else if (videoPid == -1)    // match first one
                            {
                                // First match ever: sets the video codec, creates a type 9 track
                                // and seeds it from an existing track's info.
                                WMSLoggerFactory.getLogger(null).info(Base64.toString(19 * 55, "") + Integer.toHexString(programNumber) + JSON.regionMatches("", 1226 / 235) + Integer.toHexString(elementaryPid) + JSON.regionMatches("", 63 * 45) + (filteredVideoPid>=0 ? Base64.toString(47 + 25, "") + Integer.toHexString(filteredVideoPid) : JSON.regionMatches("", 35 * 33)) + JSON.regionMatches("", -66 - -9) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
                                loggedPids.add(elementaryPidInt);
                                this.videoCodec = videoCodec;
                                dpTrack.getStream().setMPEGTSVideoPID(videoPid);
                                videoPid = elementaryPid;
                                videoTrack = new RTPTrack(JSON.regionMatches("", 41 * 15));
                                dpTrack.getStream().addTrackInternal(videoTrack);
                                videoTrack.setStream(dpTrack.getStream());
                                videoTrack.setTrackType(9);
                                setVideoCodecId(dpTrack, this.videoCodec);
                                videoPacket.setCodec(this.videoCodec);
                                RTPTrack previousMatch = dpTrack.getStream().getTrack(Base64.toString(-6 - 5, ""));
                                if (previousMatch != null)
                                {
                                    for(String key : previousMatch.getTrackInfoKeys())
                                    {
                                        String infoValue = previousMatch.getTrackInfo(key);
                                        videoTrack.addTrackInfo(key, infoValue);
                                    }
                                    videoTrack.extractCodecConfigFromTrackInfo();
                                }
                            }
                        }

                        if (!loggedPids.contains(elementaryPidInt))
                        {
                            WMSLoggerFactory.getLogger(null).info(Base64.toString(91 + 34, "") + Integer.toHexString(programNumber) + JSON.regionMatches("", 29 * 13) + Integer.toHexString(elementaryPid) + Base64.toString(53 * 49, "") + (filteredVideoPid>=0 ? JSON.regionMatches("", 139 / 37) + Integer.toHexString(filteredVideoPid) : JSON.regionMatches("", 15 * 53)) + Base64.toString(33 - 12, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
                            loggedPids.add(elementaryPidInt);
                        }

                    }
                    else if (spliceInfoEnabled && streamType == 134)
                    {
                        // Stream type 134 entries are tracked only with splice info enabled; the
                        // first such PID is kept for the splice branch of handleRTPPacketInner.
                        if (!loggedPids.contains(elementaryPidInt))
                        {
                            WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 49 * 33) + Integer.toHexString(programNumber) + Base64.toString(42 + 124, "") + Integer.toHexString(elementaryPid) + Base64.toString(1687 / 254, "") + streamType);
                            loggedPids.add(elementaryPidInt);
                        }

                        if (spliceInfoPid == -1)
                            spliceInfoPid = elementaryPid;
                    }
                    else if (!loggedPids.contains(elementaryPidInt))
                    {
                        // Any other stream type is only logged, once per PID.
                        WMSLoggerFactory.getLogger(null).info(Base64.toString(39 * 35, "") + Integer.toHexString(programNumber) + JSON.regionMatches("", 44 - 63) + Integer.toHexString(elementaryPid) + JSON.regionMatches("", 719 / 117) + streamType);
                        loggedPids.add(elementaryPidInt);
                    }
                }

                // Entries end when pos reaches length; a truncated last entry raises an exception
                // that the catch below logs.
                if (pos >= length)
                    break;
            }
            while( true );
        }
        catch (Exception e)
        {
            // Selections made before the exception stay in effect.
            WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 672 / 99) + e.toString());
        }
    }

    /**
     * Detects TS carried inside RTP: when the first byte is not the sync byte, the byte 12
     * positions in is, and there is room for the header plus one TS packet (12 + 188 = 200), the
     * RTP padding and extension are stripped before parsing. Otherwise the buffer is taken to
     * begin with a TS packet.
     */
    @Override
    public void handleRTPPacket(SocketAddress addressFrom, RTPTrack dpTrack, byte[] buffer, int offset, int length)
    {
        super.handleRTPPacket(addressFrom, dpTrack, buffer, offset, length);    // this will process sequence and jitter values

        if (buffer[offset] != TS_SYNCBYTE && length >= 200 && buffer[offset+TS_RTPHEADER] == TS_SYNCBYTE)  // TS carried in RTP: skip the RTP header
        {
            // Padding is removed first so length no longer counts it; offset and length then move
            // by the count skipRTPExtensions returns, so the inner parser receives only TS
            // packets.
            length = removeRTPPadding(buffer, offset, length);
            int extensionBytes = skipRTPExtensions(buffer, offset, length, TS_RTPHEADER);

            offset += extensionBytes;
            length -= extensionBytes;

            // Logged once per instance.
            if (!rtpTsLogged)
            {
                WMSLoggerFactory.getLogger(null).info(Base64.toString(95 + 62, ""));
                rtpTsLogged = true;
            }
        }

        handleRTPPacketInner(addressFrom, dpTrack, buffer, offset, length);
    }

    /**
     * A descriptor from the splice info loop: 8-bit tag and length, 32-bit identifier and length -
     * 4 bytes of private data; totalLength is how many bytes splice_descriptor consumed.
     */
    class SpliceDescriptor
    {
        int tag = 0;                // u8
        int length = 0;             // u8
        long identifier = 0;        // u32
        byte[] privateData = null;  // variable length
        int totalLength = 0;

        @Override
        public String toString()
        {
            return JSON.regionMatches("", 1216 / 205) + tag + Base64.toString(-44 - -18, "") + length + Base64.toString(113 + 73, "") + identifier + Base64.toString(1150 / 175, "") + (privateData == null ? Base64.toString(788 / 182, "") : DebugUtils.formatBytesShort(privateData));
        }
    }

    /**
     * A splice time: ptsTime is a 33-bit value in ticks, and byteLength is 5 when a time is
     * present and 1 when not.
     */
    class SpliceTime
    {
        boolean timeSpecified = false;
        long ptsTime = 0;
        int byteLength = 0;

        @Override
        public String toString()
        {
            return Base64.toString(9 * 63, "") + ptsTime;
        }
    }

    /**
     * Reads a splice time at offset. The top bit of the first byte says whether a time follows; if
     * so, the lowest bit of that byte is PTS bit 32 and the next four bytes are bits 31 to 0.
     * Example: 81 00 00 00 10 gives (1 << 32) + 16 = 4294967312 and byteLength 5, while 7F alone
     * gives byteLength 1 and ptsTime 0.
     */
    protected SpliceTime splice_time(byte[] buffer, int offset)
    {
        SpliceTime result = new SpliceTime();

        int pos = 0;

        boolean timeSpecified = (buffer[offset+pos]&0x80) == 0x80;
        if (timeSpecified)
        {
            result.ptsTime = buffer[offset+pos]&0x01;
            pos++;
            result.ptsTime <<= 8;
            result.ptsTime += buffer[offset+pos]&0xFF;
            pos++;
            result.ptsTime <<= 8;
            result.ptsTime += buffer[offset+pos]&0xFF;
            pos++;
            result.ptsTime <<= 8;
            result.ptsTime += buffer[offset+pos]&0xFF;
            pos++;
            result.ptsTime <<= 8;
            result.ptsTime += buffer[offset+pos]&0xFF;
            pos++;
        }
        else
        {
            pos++;
        }

        result.byteLength = pos;

        return result;
    }

    /**
     * Reads one splice descriptor at offset. The length byte counts the 4-byte identifier plus
     * private data, so totalLength is length + 2 when length exceeds 4 and 6 otherwise. Example:
     * length 8 gives 4 private bytes and totalLength 10.
     */
    protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
    {
        SpliceDescriptor result = new SpliceDescriptor();

        int pos = 0;

        result.tag = buffer[offset+pos]&0xFF;

        pos++;
        result.length = buffer[offset+pos]&0xFF;
        pos++;

        result.identifier = buffer[offset+pos]&0xFF;
        pos++;
        result.identifier <<= 8;
        result.identifier += buffer[offset+pos]&0xFF;
        pos++;
        result.identifier <<= 8;
        result.identifier += buffer[offset+pos]&0xFF;
        pos++;
        result.identifier <<= 8;
        result.identifier += buffer[offset+pos]&0xFF;
        pos++;

        // If the buffer ends early the copy fails, leaving privateData zero-filled, but pos still
        // advances by the declared length.
        if (result.length > 4)
        {
            result.privateData = new byte[result.length-4]; // don't include identifier
            try
            {
                System.arraycopy(buffer, offset+pos, result.privateData, 0, result.length-4);
            }
            catch(Exception e) {}

            pos += (result.length-4);
        }

        result.totalLength = pos;

        return result;
    }

    /**
     * Parses every whole 188-byte TS packet in buffer from offset. For each packet it decodes the
     * 4-byte header and the adaptation field, then dispatches the payload by PID: PID 0 to PAT
     * assembly, PMT PIDs to PMT assembly, the network and splice PIDs to diagnostics, and the
     * selected audio and video PIDs to PES parsing and frame assembly.
     */
    protected void handleRTPPacketInner(SocketAddress addressFrom, RTPTrack dpTrack, byte[] buffer, int offset, int length)
    {
        // start of the current TS packet relative to offset
        int packetStart = 0;

        // packetStart moves 188 bytes per iteration and pos is the position inside the current
        // packet, so buffer[offset+packetStart+pos] is the byte under parse.
        do
        {
            int pos = 0;

            packetIndex = packetStart + pos;
            currentBuffer = buffer;
            currentOffset = offset;

            // Packet header
            byte syncByte = buffer[offset+packetStart+pos];
            pos++;
            // A bad sync byte skips this packet's parsing, but the loop still advances 188 bytes;
            // no search for realignment takes place.
            if (syncByte != TS_SYNCBYTE)
            {
                if (loggingThrottle.doLog())
                    WMSLoggerFactory.getLogger(null).warn(Base64.toString(39 * 29, "")+Integer.toHexString(0xFF&syncByte));
            }
            else
            {
                boolean transport_error_indicator = (buffer[offset+packetStart+pos]&0x80)==0x80;
                boolean payload_unit_start_indicator = (buffer[offset+packetStart+pos]&0x40)==0x40;
                boolean transport_priority = (buffer[offset+packetStart+pos]&0x20)==0x20;
                int pidHigh = (buffer[offset+packetStart+pos]&0x1F);
                pos++;
                // 13-bit PID from the low 5 bits of byte 1 and all of byte 2: bytes 41 00 give
                // 0x100, with 0x40 also setting payload_unit_start_indicator.
                int pid = (pidHigh<<8)+(buffer[offset+packetStart+pos]&0xFF);
                Integer pidInteger = new Integer(pid);
                pos++;
                int transport_scrambling_control = (buffer[offset+packetStart+pos]>>6)&0x03;
                // adaptation_field_control: bit 1 means an adaptation field follows and bit 0
                // means payload follows; 3 means both, and 0 is reserved and only warned about.
                int adaptationField = (buffer[offset+packetStart+pos]>>4)&0x03;
                int continuityCounter = buffer[offset+packetStart+pos]&0x0F;
                pos++;

                if(verboseDump)
                {
                    System.out.println(JSON.regionMatches("", 47 * 21) + Integer.toHexString(pid));
                    System.out.println(JSON.regionMatches("", -8 - 33) + Integer.toHexString(syncByte));
                    System.out.println(JSON.regionMatches("", 19 - 2) + transport_error_indicator);
                    System.out.println(Base64.toString(49 * 49, "") + payload_unit_start_indicator);
                    System.out.println(JSON.regionMatches("", 555 / 81) + transport_priority);
                    System.out.println(JSON.regionMatches("", 39 * 29) + transport_scrambling_control);
                    System.out.println(Base64.toString(-62 - -12, "") + adaptationField);
                    System.out.println(Base64.toString(120 - 106, "") + continuityCounter);
                }

                int flagByte = 0;
                int adaptationFieldStart = 0;
                int adaptationFieldLength = 0;
                int adaptationFieldEndOffset = 0;
                int splice_countdown = 0;
                int pcrStart = 0;
                long PCR_base = 0;
                long PCR_ext = 0;
                long OPCR_base = 0;
                long OPCR_ext = 0;

                // With control value 0 neither branch below runs, so the packet yields nothing.
                if (adaptationField == 0 && loggingThrottle.doLog())
                    WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 39 * 41));

                // adaptation field
                if ((adaptationField&0x02)==0x02) // adaptation field present
                {
                    // A length of 0 means a single stuffing byte: only the length byte is
                    // consumed.
                    adaptationFieldLength = buffer[offset+packetStart+pos]&0xFF;
                    pos++;
                    if (adaptationFieldLength > 0)
                    {
                        // Remembered so pos can be set to the end of the field afterwards,
                        // whichever optional parts were parsed.
                        adaptationFieldStart = pos;
                        if(verboseDump)
                        {
                            System.out.println(JSON.regionMatches("", 52 - 21) + adaptationFieldLength + Base64.toString(1185 / 191, "") + DebugUtils.formatBytes(buffer,offset+packetStart+pos,adaptationFieldLength));
                        }
                        flagByte = buffer[offset+packetStart+pos]&0xFF;
                        boolean discontinuity_indicator = (buffer[offset+packetStart+pos]&0x80)==0x80;
                        boolean random_access_indicator = (buffer[offset+packetStart+pos]&0x40)==0x40;
                        boolean elementaryStreamPriorityIndicator = (buffer[offset+packetStart+pos]&0x20)==0x20;
                        boolean PCR_flag = (buffer[offset+packetStart+pos]&0x10)==0x10;
                        boolean OPCR_flag = (buffer[offset+packetStart+pos]&0x08)==0x08;
                        boolean splicing_point = (buffer[offset+packetStart+pos]&0x04)==0x04;
                        boolean transport_private_data_flag = (buffer[offset+packetStart+pos]&0x02)==0x02;
                        boolean adaptation_field_extension_flag = (buffer[offset+packetStart+pos]&0x01)==0x01;

                        pos++;
                        if(verboseDump)
                        {
                            System.out.println(JSON.regionMatches("", 57 + 57) + adaptationFieldLength);
                            System.out.println(JSON.regionMatches("", 47 * 49) + Integer.toHexString(flagByte));
                            System.out.println(JSON.regionMatches("", 93 + 5) + discontinuity_indicator);
                            System.out.println(Base64.toString(667 / 162, "") + random_access_indicator);
                            System.out.println(Base64.toString(110 + 114, "") + elementaryStreamPriorityIndicator);
                            System.out.println(JSON.regionMatches("", 17 - -19) + PCR_flag);
                            System.out.println(JSON.regionMatches("", 22 - -47) + OPCR_flag);
                            System.out.println(Base64.toString(80 + 83, "") + splicing_point);
                            System.out.println(Base64.toString(430 / 108, "") + transport_private_data_flag);
                            System.out.println(JSON.regionMatches("", 13 * 33) + adaptation_field_extension_flag);
                        }

                        if (PCR_flag)
                        {
                            // PCR_base is the top 33 bits of the first 5 bytes (>> 7), and PCR_ext
                            // the low 9 bits of bytes 4 and 5, so the reads overlap by one byte
                            // and pos advances 6 in total. Example: 00 00 00 01 80 00 gives base 3
                            // and ext 0.
                            pcrStart = offset+packetStart+pos;
                            PCR_base = BufferUtils.byteArrayToLong(buffer, offset+packetStart+pos, 5) >> 7;
                            pos += 4;
                            PCR_ext = BufferUtils.byteArrayToLong(buffer, offset+packetStart+pos, 2)&0x1FF;
                            pos += 2;
                        }

                        // The OPCR uses the same 6-byte layout as the PCR.
                        if (OPCR_flag)
                        {
                            OPCR_base = BufferUtils.byteArrayToLong(buffer, offset+packetStart+pos, 5) >> 7;
                            pos += 4;
                            OPCR_ext = BufferUtils.byteArrayToLong(buffer, offset+packetStart+pos, 2)&0x1FF;
                            pos += 2;
                        }

                        if (verboseDump)
                        {
                            System.out.println(JSON.regionMatches("", -26 - -19) + PCR_base);
                            System.out.println(JSON.regionMatches("", 17 + 118) + PCR_ext);
                            System.out.println(Base64.toString(265 / 42, "") + OPCR_base);
                            System.out.println(JSON.regionMatches("", -33 - 38) + OPCR_ext);
                        }

                        if (splicing_point)
                        {
                            splice_countdown = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                        }
                        if (verboseDump)
                            System.out.println(Base64.toString(214 / 35, "") + splice_countdown);

                        byte[] transport_private_data = null;
                        if (transport_private_data_flag)
                        {
                            int transport_private_data_length = buffer[offset+packetStart+pos]&0xFF;
                            pos++;

                            transport_private_data = new byte[transport_private_data_length];
                            try
                            {
                                System.arraycopy(buffer, offset+packetStart+pos, transport_private_data, 0, transport_private_data_length);
                            }
                            catch (Exception ignore)
                            {
                            }

                            pos += transport_private_data_length;
                        }
                        if (verboseDump && transport_private_data != null)
                        {
                            System.out.println(JSON.regionMatches("", 21 - 12) + transport_private_data.length + Base64.toString(51 + 112, "") + DebugUtils.formatBytesShort(transport_private_data));
                        }

                        // Only the extension length is read; its contents are not parsed, and the
                        // jump below moves past them anyway.
                        if (adaptation_field_extension_flag)
                        {
                            int adaptation_field_extension_length = buffer[offset+packetStart+pos]&0xFF;
                            pos++;

                            adaptationFieldEndOffset = pos+adaptation_field_extension_length;
                        }

                        // Sets pos just past the adaptation field using its declared length, so
                        // unparsed optional fields do not misplace the payload. Example: length 7
                        // starting at pos 5 puts the payload at 12.
                        pos = adaptationFieldStart+adaptationFieldLength;
                    }
                }

                // payload
                if ((adaptationField&0x01)==0x01) // payload present
                {
                    // PAT on PID 0. A section can span packets: the first packet opens patHolder,
                    // continuations fill it only while their continuity counter is the expected
                    // one, and parsePAT runs once all the loop bytes are present.
                    if (pid==0)
                    {
                        if (verboseDump)
                            System.out.println(Base64.toString(-21 - 55, ""));

                        if (!payload_unit_start_indicator)
                        {
                            // continuation of a PAT section
                            if (patHolder != null)
                            {
                                // Payload bytes after the header in this packet; copying is capped
                                // at what the holder still needs, so stuffing after the section
                                // end is ignored.
                                int available = (TS_PACKETLEN-pos);
                                if (available > 0 && patHolder.continuityCounter == continuityCounter)
                                {
                                    if (patHolder.filledLength+available > patHolder.buffer.length)
                                        available = patHolder.buffer.length-patHolder.filledLength;

                                    try
                                    {
                                        System.arraycopy(buffer, offset+packetStart+pos, patHolder.buffer, patHolder.filledLength, available);
                                    }
                                    catch (Exception ignore)
                                    {
                                    }

                                    patHolder.filledLength += available;
                                    // The counter expected on the next continuation, wrapping 15
                                    // to 0.
                                    patHolder.continuityCounter = (continuityCounter + 1) % 16;

                                    if (patHolder.filledLength >= patHolder.buffer.length)
                                    {
                                        parsePAT(dpTrack, patHolder.buffer, 0, patHolder.buffer.length);
                                        patHolder = null;
                                    }
                                }
                                else
                                {
                                    // A wrong counter means a lost or repeated packet, so the
                                    // partial section is abandoned and the next PAT starts over.
                                    patHolder = null;
                                }
                            }
                        }
                        else
                        {
                            // pointer_field says how many bytes to skip before the section begins.
                            int pointer_field = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            pos += pointer_field;

                            int tableId = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            boolean section_syntax_indicator = (buffer[offset+packetStart+pos]&0x80)==0x80;
                            // The 12-bit section_length counts the bytes after this field: 5
                            // header bytes, the program loop and a 4-byte CRC.
                            int sectionLength = (((buffer[offset+packetStart+pos]&0x0F)<<8)+(buffer[offset+packetStart+pos+1]&0xFF));
                            pos+=2;
                            int programNumber = BufferUtils.byteArrayToInt(buffer, offset+packetStart+pos, 2);
                            pos+=2;
                            int version_number = (buffer[offset+packetStart+pos]>>1)&0x1F;
                            boolean currentNextIndicator = (buffer[offset+packetStart+pos]&0x01)==0x01;
                            pos++;
                            int sectionNumber = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            int lastSectionNumber = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            if(verboseDump)
                            {
                                System.out.println(Base64.toString(126 - 32, "") + tableId);
                                System.out.println(JSON.regionMatches("", 467 / 104) + section_syntax_indicator);
                                System.out.println(JSON.regionMatches("", 19 * 57) + sectionLength);
                                System.out.println(JSON.regionMatches("", 59 + 123) + programNumber);
                                System.out.println(Base64.toString(393 / 88, "") + version_number);
                                System.out.println(Base64.toString(25 * 31, "") + currentNextIndicator);
                                System.out.println(Base64.toString(33 * 23, "") + sectionNumber);
                                System.out.println(JSON.regionMatches("", 61 - 19) + lastSectionNumber);
                            }

                            // Without an adaptation field pos is 13 here, leaving 175 bytes.
                            // patBytesExpected drops the 5 header and 4 CRC bytes: section_length
                            // 13 yields 4 bytes, one program entry, parsed at once from this
                            // packet.
                            int spaceInPrimaryHeader = TS_PACKETLEN-pos;
                            int patBytesExpected = sectionLength-9; // 9 is minimum pat length

                            // Lengths that are zero or negative, 5120 or more, or that leave no
                            // room in this packet reset the holder instead of being parsed.
                            if (spaceInPrimaryHeader > 0 && patBytesExpected>0 && patBytesExpected < 5120)
                            {
                                // Too long for this packet: the holder keeps the first
                                // spaceInPrimaryHeader bytes and waits for continuations.
                                if (patBytesExpected > spaceInPrimaryHeader)
                                {
                                    patHolder = new PATHolder();
                                    patHolder.buffer = new byte[patBytesExpected];
                                    try
                                    {
                                        System.arraycopy(buffer, offset+packetStart+pos, patHolder.buffer, patHolder.filledLength, spaceInPrimaryHeader);
                                    }
                                    catch (Exception ignore)
                                    {
                                    }

                                    patHolder.filledLength += spaceInPrimaryHeader;
                                    patHolder.continuityCounter = (continuityCounter + 1) % 16;
                                }
                                else
                                {
                                    parsePAT(dpTrack, buffer, offset+packetStart+pos, sectionLength-9);
                                    patHolder = null;
                                }
                            }
                            else
                            {
                                patHolder = null;
                            }
                        }
                    }
                    else if (programMapPids.contains(pidInteger))
                    {
                        // PMT on a PID announced by the PAT; assembled like the PAT, but with one
                        // holder per PID.
                        if (verboseDump)
                            System.out.println(JSON.regionMatches("", 95 - 14));

                        if (!payload_unit_start_indicator)
                        {
                            // continuation of a PMT section
                            PMTHolder pmtHolder = pmtHolders.get(pidInteger);
                            // A continuation with no holder, with a counter mismatch, or that
                            // completes the section removes the holder.
                            boolean deletePMTHolder = false;
                            if (pmtHolder != null)
                            {
                                int available = (TS_PACKETLEN-pos);
                                if (available > 0 && pmtHolder.continuityCounter == continuityCounter)
                                {
                                    if (pmtHolder.filledLength+available > pmtHolder.buffer.length)
                                        available = pmtHolder.buffer.length-pmtHolder.filledLength;

                                    try
                                    {
                                        System.arraycopy(buffer, offset+packetStart+pos, pmtHolder.buffer, pmtHolder.filledLength, available);
                                    }
                                    catch (Exception ignore)
                                    {
                                    }

                                    pmtHolder.filledLength += available;
                                    pmtHolder.continuityCounter = (continuityCounter + 1) % 16;

                                    if (pmtHolder.filledLength >= pmtHolder.buffer.length)
                                    {
                                        // The stored program number and program info length are
                                        // needed because the holder buffer starts after the
                                        // section header.
                                        parsePMT(dpTrack, pmtHolder.programNumber, pmtHolder.buffer, 0, pmtHolder.buffer.length, pmtHolder.programInfoLength);
                                        deletePMTHolder = true;
                                    }
                                }
                                else
                                {
                                    deletePMTHolder = true;
                                }
                            }
                            else
                            {
                                deletePMTHolder = true;
                            }

                            if (deletePMTHolder)
                                pmtHolders.remove(pidInteger);
                        }
                        else
                        {
                            int pointer_field = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            pos += pointer_field;

                            int tableId = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            boolean section_syntax_indicator = (buffer[offset+packetStart+pos]&0x80)==0x80;
                            // Here section_length is masked to 10 bits.
                            int sectionLength = (((buffer[offset+packetStart+pos]&0x0F)<<8)+(buffer[offset+packetStart+pos+1]&0xFF)) & 0x3FF;
                            pos+=2;
                            // section length counts from here
                            int sectionStart = pos;

                            // sectionStart marks the first byte counted by section_length; the
                            // nine bytes read below (program number, version, section numbers, PCR
                            // PID and program info length) are subtracted later.
                            int programNumber = BufferUtils.byteArrayToInt(buffer, offset+packetStart+pos, 2);
                            pos+=2;
                            int version_number = buffer[offset+packetStart+pos]>>1&0x1F;
                            boolean currentNextIndicator = (buffer[offset+packetStart+pos]&0x01)==0x01;
                            pos++;
                            int sectionNumber = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            int lastSectionNumber = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            int pcrPid = BufferUtils.byteArrayToInt(buffer, offset+packetStart+pos, 2)&0x1FFF;
                            pos += 2;

                            int programInfoLength = BufferUtils.byteArrayToInt(buffer, offset+packetStart+pos, 2) & 0x3FF;
                            pos+=2;

                            if (verboseDump)
                            {
                                System.out.println(JSON.regionMatches("", 528 / 85) + tableId);
                                System.out.println(JSON.regionMatches("", 39 * 31) + section_syntax_indicator);
                                System.out.println(JSON.regionMatches("", 5 * 27) + sectionLength);
                                System.out.println(JSON.regionMatches("", 613 / 174) + programNumber);
                                System.out.println(Base64.toString(1391 / 215, "") + currentNextIndicator);
                                System.out.println(Base64.toString(74 + 48, "") + sectionNumber);
                                System.out.println(Base64.toString(29 * 19, "") + lastSectionNumber);
                                System.out.println(Base64.toString(426 / 74, "") + Integer.toHexString(pcrPid));
                                System.out.println(Base64.toString(1658 / 252, "") + programInfoLength);
                            }

                            // Nine bytes here for any PMT. Example: without an adaptation field
                            // payloadStart is 17, leaving 171 bytes; section_length 23 gives 23 -
                            // 9 - 4 = 10 payload bytes, two 5-byte entries with no program
                            // descriptors.
                            int sectionTopBytesRead = pos-sectionStart;
                            int payloadStart = pos;

                            // Only table id 0x02, a program map section, is handled; other tables
                            // on a PMT PID are ignored.
                            if (tableId == 0x02)
                            {
                                // section length minus the header already read and the 4-byte CRC
                                int bytesInPayload = sectionLength-sectionTopBytesRead-4;

                                int spaceInPrimaryHeader = TS_PACKETLEN-payloadStart;
                                boolean deletePMTHolder = false;
                                if (spaceInPrimaryHeader > 0 && bytesInPayload > 0 && bytesInPayload < 5120)
                                {
                                    // The bytes kept, whether held or parsed at once, begin at the
                                    // program descriptors as parsePMT expects and exclude the CRC.
                                    if (bytesInPayload > spaceInPrimaryHeader)
                                    {
                                        // save partial data for the following packets
                                        PMTHolder pmtHolder = new PMTHolder();
                                        pmtHolder.buffer = new byte[bytesInPayload];
                                        pmtHolder.filledLength = 0;
                                        pmtHolder.continuityCounter = (continuityCounter + 1) % 16;
                                        pmtHolder.programNumber = programNumber;
                                        pmtHolder.programInfoLength = programInfoLength;
                                        try
                                        {
                                            System.arraycopy(buffer, offset+packetStart+payloadStart, pmtHolder.buffer, pmtHolder.filledLength, spaceInPrimaryHeader);
                                        }
                                        catch (Exception ignore)
                                        {
                                        }

                                        pmtHolder.filledLength += spaceInPrimaryHeader;
                                        pmtHolders.put(pidInteger, pmtHolder);
                                    }
                                    else
                                    {
                                        parsePMT(dpTrack, programNumber, buffer, offset+packetStart+payloadStart, bytesInPayload, programInfoLength);
                                        deletePMTHolder = true;
                                    }
                                }
                                else
                                {
                                    deletePMTHolder = true;
                                }

                                if (deletePMTHolder)
                                {
                                    pmtHolders.remove(pidInteger);
                                }
                            }
                        }
                    }
                    else if (networkPid != -1 && pid==networkPid)
                    {
                        // The network PID carries nothing used here; it is only named in verbose
                        // output.
                        if (verboseDump)
                            System.out.println(JSON.regionMatches("", 27 * 61));
                    }
                    else if (spliceInfoPid != -1 && pid == spliceInfoPid)
                    {
                        // Splice info sections are dumped and decoded field by field to standard
                        // output. Only the part inside this one packet is read; no assembly across
                        // packets takes place.
                        System.out.println(DebugUtils.formatBytes(buffer, offset+packetStart+pos, TS_PACKETLEN-pos));
                        int pointer_field = buffer[offset+packetStart+pos]&0xFF;
                        pos++;

                        pos += pointer_field;

                        int spliceTableId = buffer[offset+packetStart+pos]&0xFF;
                        pos++;
                        System.out.println(Base64.toString(59 * 25, "") + Integer.toHexString(0xFF&spliceTableId));

                        // Byte layout after the table id: 2 bytes of flags and 12-bit section
                        // length, 1 byte protocol version, 1 byte with the encryption flag, 6-bit
                        // algorithm and PTS adjustment bit 32, 4 bytes of PTS adjustment, 1 byte
                        // cw_index, then 3 bytes of tier and command length.
                        boolean spliceInfoSection_section_syntax_indicator = (buffer[offset+packetStart+pos]&0x80)==0x80;
                        boolean spliceInfoSection_private_indicator = (buffer[offset+packetStart+pos]&0x40) == 0x40;

                        int spliceInfoSection_section_length = (((buffer[offset+packetStart+pos]&0x0F)<<8)+(buffer[offset+packetStart+pos+1]&0xFF));
                        pos+=2;
                        System.out.println(Base64.toString(26 - -5, "") + spliceInfoSection_section_syntax_indicator);
                        System.out.println(JSON.regionMatches("", 14 - 24) + spliceInfoSection_private_indicator);
                        System.out.println(Base64.toString(877 / 192, "") + spliceInfoSection_section_length);

                        int protocol_version = buffer[offset+packetStart+pos]&0xFF;
                        pos++;
                        System.out.println(Base64.toString(31 * 43, "") + protocol_version);

                        boolean encrypted_packet = (buffer[offset+packetStart+pos]&0x80) == 0x80;
                        int encryption_algorithm = (buffer[offset+packetStart+pos]>>1)&0x3F;
                        System.out.println(Base64.toString(51 - 28, "") + encrypted_packet);
                        System.out.println(JSON.regionMatches("", 304 / 52) + encryption_algorithm);

                        // 33-bit pts_adjustment: bit 32 from the low bit of the encryption byte,
                        // then four whole bytes.
                        long pts_adjustment = (buffer[offset+packetStart+pos]&0x01); // bit 0
                        pos++;
                        pts_adjustment <<= 8;
                        pts_adjustment += buffer[offset+packetStart+pos]&0xFF;
                        pos++;
                        pts_adjustment <<= 8;
                        pts_adjustment += buffer[offset+packetStart+pos]&0xFF;
                        pos++;
                        pts_adjustment <<= 8;
                        pts_adjustment += buffer[offset+packetStart+pos]&0xFF;
                        pos++;
                        pts_adjustment <<= 8;
                        pts_adjustment += buffer[offset+packetStart+pos]&0xFF;
                        pos++;
                        System.out.println(JSON.regionMatches("", -52 - 56) + pts_adjustment);
                        int cw_index = buffer[offset+packetStart+pos]&0xFF;
                        pos++;
                        System.out.println(Base64.toString(37 * 9, "") + cw_index);
                        // Skips the top 8 bits of the 12-bit tier; its low 4 bits share the next
                        // byte with the top of the 12-bit splice_command_length and are masked
                        // off.
                        pos++;

                        int splice_command_length = ((buffer[offset+packetStart+pos]&0x0F)<<8);
                        pos++;
                        splice_command_length += (buffer[offset+packetStart+pos]&0xFF);
                        pos++;
                        System.out.println(Base64.toString(12 + 85, "") + splice_command_length);

                        int splice_command_type = buffer[offset+packetStart+pos]&0xFF;
                        pos++;

                        System.out.println(JSON.regionMatches("", 7 + 17) + splice_command_type);

                        boolean parseCommand = true;
                        switch(splice_command_type)
                        {
                            // splice_insert: a 32-bit event id and a cancel flag, then, when not
                            // cancelled, flags, an optional program-wide splice time, an optional
                            // per-component list, an optional break duration and the unique
                            // program id.
                            case SPLICECOMMANDTYPE_SPLICEINSERT:
                            {
                                long splice_event_id = 0;
                                splice_event_id = buffer[offset+packetStart+pos]&0xFF;
                                pos++;
                                splice_event_id <<= 8;
                                splice_event_id += buffer[offset+packetStart+pos]&0xFF;
                                pos++;
                                splice_event_id <<= 8;
                                splice_event_id += buffer[offset+packetStart+pos]&0xFF;
                                pos++;
                                splice_event_id <<= 8;
                                splice_event_id += buffer[offset+packetStart+pos]&0xFF;
                                pos++;
                                System.out.println(Base64.toString(733 / 165, "") + splice_event_id);

                                int splice_event_cancel_indicator = (buffer[offset+packetStart+pos]>>7)&0x01;
                                pos++;
                                System.out.println(JSON.regionMatches("", 20 - 21) + splice_event_cancel_indicator);

                                if (splice_event_cancel_indicator == 0)
                                {
                                    boolean out_of_network_indicator = (buffer[offset+packetStart+pos]&0x80)==0x80;
                                    boolean program_splice_flag = (buffer[offset+packetStart+pos]&0x40)==0x40;
                                    boolean duration_flag = (buffer[offset+packetStart+pos]&0x20)==0x20;
                                    boolean splice_immediate_flag = (buffer[offset+packetStart+pos]&0x10)==0x10;

                                    pos++;
                                    System.out.println(JSON.regionMatches("", 993 / 182) + out_of_network_indicator);
                                    System.out.println(JSON.regionMatches("", 30 - 20) + program_splice_flag);
                                    System.out.println(Base64.toString(3 * 17, "") + duration_flag);
                                    System.out.println(JSON.regionMatches("", 50 - -55) + splice_immediate_flag);

                                    // A program-wide splice time is present only when the splice
                                    // applies to the whole program and is not immediate.
                                    if (program_splice_flag && !splice_immediate_flag)
                                    {
                                        SpliceTime st = splice_time(buffer, offset+packetStart+pos);
                                        pos += st.byteLength;
                                        System.out.println(JSON.regionMatches("", 35 - -59) + st.ptsTime);
                                    }

                                    // Component mode: each component has a tag byte and, unless
                                    // the splice is immediate, its own splice time.
                                    if (!program_splice_flag)
                                    {
                                        // enumerate component data
                                        int component_count = buffer[offset+packetStart+pos]&0xFF;
                                        pos++;
                                        System.out.println(Base64.toString(-3 - -60, "") + component_count);

                                        for(int componentIndex=0;componentIndex<component_count;componentIndex++)
                                        {
                                            int component_tag = buffer[offset+packetStart+pos]&0xFF;
                                            pos++;
                                            System.out.println(Base64.toString(4 + 67, "") + componentIndex + Base64.toString(29 * 57, "") + component_tag);

                                            if (!splice_immediate_flag)
                                            {
                                                SpliceTime st = splice_time(buffer, offset+packetStart+pos);
                                                pos += st.byteLength;
                                                System.out.println(Base64.toString(918 / 169, "") + st.ptsTime);
                                            }
                                        }
                                    }

                                    // 33-bit break duration, with auto_return in bit 7 of the
                                    // first byte and duration bit 32 in bit 0.
                                    if (duration_flag)
                                    {
                                        boolean auto_return = (buffer[offset+packetStart+pos]&0x80)==0x80;
                                        System.out.println(JSON.regionMatches("", 562 / 159) + auto_return);
                                        long duration = (buffer[offset+packetStart+pos]&0x01); // bit 0
                                        pos++;
                                        duration <<= 8;
                                        duration += buffer[offset+packetStart+pos]&0xFF;
                                        pos++;
                                        duration <<= 8;
                                        duration += buffer[offset+packetStart+pos]&0xFF;
                                        pos++;
                                        duration <<= 8;
                                        duration += buffer[offset+packetStart+pos]&0xFF;
                                        pos++;
                                        duration <<= 8;
                                        duration += buffer[offset+packetStart+pos]&0xFF;
                                        pos++;
                                        System.out.println(Base64.toString(1139 / 166, "") + duration);
                                    }

                                    int unique_program_id = buffer[offset+packetStart+pos]&0xFF;
                                    pos++;
                                    unique_program_id <<= 8;
                                    unique_program_id += buffer[offset+packetStart+pos]&0xFF;
                                    pos++;
                                    System.out.println(Base64.toString(198 / 61, "") + unique_program_id);

                                    int avail_num = buffer[offset+packetStart+pos]&0xFF;
                                    System.out.println(Base64.toString(23 - -9, "") + avail_num);

                                    int avails_expected = buffer[offset+packetStart+pos]&0xFF;
                                    System.out.println(Base64.toString(61 - 12, "") + avails_expected);
                                }
                            }
                            break;

                            default:
                            {
                                WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 11 - 4) + splice_command_type);
                                parseCommand = false;
                            }
                        }

                        // Descriptors are read while at least 6 bytes (tag, length and identifier)
                        // remain in the declared loop length, each one taking totalLength bytes.
                        if (parseCommand)
                        {
                            int descriptor_loop_length = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            descriptor_loop_length <<= 8;
                            descriptor_loop_length += buffer[offset+packetStart+pos]&0xFF;
                            pos++;

                            System.out.println(JSON.regionMatches("", -31 - -47) + descriptor_loop_length);

                            int ctr = 0;
                            while(descriptor_loop_length>=6)
                            {
                                SpliceDescriptor sd = splice_descriptor(buffer, offset+packetStart+pos);
                                System.out.println(Base64.toString(100 - 38, "") + ctr + JSON.regionMatches("", 52 - 45) + sd.toString());
                                pos += sd.totalLength;
                                descriptor_loop_length -= sd.totalLength;
                                ctr++;
                            }
                        }
                    }
                    else if ((audioPid != -1 && pid==audioPid) || (videoPid!=-1 && pid==videoPid))
                    {
                        // Elementary payload for the selected audio or video PID.
                        int available = (TS_PACKETLEN-pos);
                        if (verboseDump)
                        {
                            if (pid == audioPid)
                                System.out.println(Base64.toString(8 - 60, ""));
                            else if (pid==videoPid)
                                System.out.println(JSON.regionMatches("", -28 - 41));
                            else if (pid==spliceInfoPid)
                                System.out.println(JSON.regionMatches("", 54 + 75));
                            else
                                System.out.println(Base64.toString(257 / 45, ""));
                        }

                        int length_PTS = -1;
                        long pts = -1;
                        long dts = -1;

                        // On a PES start the header is decoded for length and timestamps; other
                        // packets are pure continuation payload.
                        if (payload_unit_start_indicator)
                        {
                            // bytes before the PES start code still belong to the previous PES packet
                            int skippedBytes = 0;
                            int skippedStart = pos;
                            // Searches for the 00 00 01 PES start code; pos stays below 185 so the
                            // three-byte check stays inside the 188-byte packet.
                            while (pos < 185 && (buffer[offset+packetStart+pos] != 0 || buffer[offset+packetStart+pos+1] != 0 || buffer[offset+packetStart+pos+2] != 1))
                            {
                                pos++;
                                skippedBytes++;
                            }

                            // Bytes before the start code finish the previous PES, so they are
                            // appended before that PES is flushed below.
                            if (skippedBytes > 0)
                            {
                                if (pid == audioPid)
                                    appendAudioPayload(dpTrack, continuityCounter, buffer, offset+packetStart+skippedStart, skippedBytes);
                                else if (pid == videoPid)
                                    appendVideoPayload(dpTrack, continuityCounter, buffer, offset+packetStart+skippedStart, skippedBytes);
                            }

                            int startCode = BufferUtils.byteArrayToInt(buffer, offset+packetStart+pos, 3);
                            pos += 3;
                            int streamId = buffer[offset+packetStart+pos]&0xFF;
                            pos++;
                            int PES_packet_length = BufferUtils.byteArrayToInt(buffer, offset+packetStart+pos, 2);
                            pos += 2;

                            int pesScramblingControl = (buffer[offset+packetStart+pos]>>4)&0x03;
                            boolean pesPriority = (buffer[offset+packetStart+pos]&0x08)==0x08;
                            boolean dataAlignmentIndicator = (buffer[offset+packetStart+pos]&0x04)==0x04;
                            boolean PES_copyrighted = (buffer[offset+packetStart+pos]&0x02)==0x02;
                            boolean PES_original = (buffer[offset+packetStart+pos]&0x01)==0x01;
                            pos++;

                            int ptsDtsFlagByte = buffer[offset+packetStart+pos]&0xFF;
                            int PTS_DTS_flags = (buffer[offset+packetStart+pos]>>6)&0x03;
                            boolean ESCR_flag = (buffer[offset+packetStart+pos]&0x20)==0x20;
                            boolean ES_rate = (buffer[offset+packetStart+pos]&0x10)==0x10;
                            boolean DSM_trick_mode_flag = (buffer[offset+packetStart+pos]&0x08)==0x08;
                            boolean additional_copy_info_flag = (buffer[offset+packetStart+pos]&0x04)==0x04;
                            boolean PES_CRC_flag = (buffer[offset+packetStart+pos]&0x02)==0x02;
                            boolean PES_extension_flag = (buffer[offset+packetStart+pos]&0x01)==0x01;
                            pos++;

                            int headerDataLen = (buffer[offset+packetStart+pos]&0xFF);
                            pos++;

                            int flagBytesRead = pos;

                            // PES_packet_length counts everything after its own field: 2 flag
                            // bytes, the header length byte, header data and elementary data.
                            // Example: 1000 with headerDataLen 5 leaves 992 data bytes. A length
                            // of 0, allowed for video, goes negative and is clamped to 0, meaning
                            // unknown.
                            length_PTS = PES_packet_length - (headerDataLen + 3);
                            if (length_PTS < 0)
                                length_PTS = 0;

                            if (verboseDump)
                            {
                                System.out.println(Base64.toString(81 + 124, "") + Integer.toHexString(ptsDtsFlagByte));
                                System.out.println(JSON.regionMatches("", 29 * 55) + startCode);
                                System.out.println(JSON.regionMatches("", 647 / 180) + Integer.toHexString(streamId));
                                System.out.println(Base64.toString(55 * 27, "") + length_PTS);
                                System.out.println(JSON.regionMatches("", 35 - -12) + pesScramblingControl);
                                System.out.println(JSON.regionMatches("", 78 - 27) + pesPriority);
                                System.out.println(Base64.toString(3 * 17, "") + dataAlignmentIndicator);
                                System.out.println(Base64.toString(43 * 15, "") + PES_copyrighted);
                                System.out.println(Base64.toString(266 / 76, "") + PES_original);
                                System.out.println(JSON.regionMatches("", 43 * 49) + PTS_DTS_flags);
                                System.out.println(JSON.regionMatches("", -25 - -3) + ESCR_flag);
                                System.out.println(Base64.toString(7 + 22, "") + ES_rate);
                                System.out.println(Base64.toString(41 * 49, "") + DSM_trick_mode_flag);
                                System.out.println(Base64.toString(1011 / 209, "") + additional_copy_info_flag);
                                System.out.println(Base64.toString(17 * 31, "") + PES_CRC_flag);
                                System.out.println(JSON.regionMatches("", 34 - 17) + PES_extension_flag);
                                System.out.println(JSON.regionMatches("", 120 - 56) + headerDataLen);

                                if (headerDataLen > 0)
                                {
                                    byte[] headerBuffer = new byte[headerDataLen];

                                    try
                                    {
                                        System.arraycopy(buffer, offset+packetStart+pos, headerBuffer, 0, headerBuffer.length);
                                    }
                                    catch (Exception ignore)
                                    {
                                    }

                                    System.out.println(Base64.toString(16 - 14, "") + DebugUtils.formatBytes(headerBuffer));
                                }
                            }

                            // The PTS is 33 bits spread over 5 bytes with marker bits, in parts of
                            // 3, 8, 7, 8 and 7 bits. Example: 21 00 05 BF 21 gives parts 0, 0, 2,
                            // 191 and 16, assembled as (((2 << 8) + 191) << 7) + 16 = 90000 ticks,
                            // one second.
                            if ((PTS_DTS_flags&0x02) == 0x02)
                            {
                                // [32..30]
                                long PTS_32_30 = (buffer[offset+packetStart+pos]>>1)&0x7;
                                pos++;

                                // [29..22]
                                long PTS_29_22 = (buffer[offset+packetStart+pos]&0xFF);
                                pos++;

                                // [21..15]
                                long PTS_21_15 = (buffer[offset+packetStart+pos]>>1)&0x7F;
                                pos++;

                                // [14..7]
                                long PTS_14_7 = (buffer[offset+packetStart+pos]&0xFF);
                                pos++;

                                // [6..0]
                                long PTS_6_0 = (buffer[offset+packetStart+pos]>>1)&0x7F;
                                pos++;

                                pts = PTS_32_30;
                                pts <<= 8;
                                pts += PTS_29_22;
                                pts <<= 7;
                                pts += PTS_21_15;
                                pts <<= 8;
                                pts += PTS_14_7;
                                pts <<= 7;
                                pts += PTS_6_0;
                                pts += debugTSOffset;

                                // A DTS follows in the same 5-byte layout only when both flag bits
                                // are set (value 3).
                                if ((PTS_DTS_flags&0x01) == 1)
                                {
                                    // [32..30]
                                    long DTS_32_30 = (buffer[offset+packetStart+pos]>>1)&0x7;
                                    pos++;

                                    // [29..22]
                                    long DTS_29_22 = (buffer[offset+packetStart+pos]&0xFF);
                                    pos++;

                                    // [21..15]
                                    long DTS_21_15 = (buffer[offset+packetStart+pos]>>1)&0x7F;
                                    pos++;

                                    // [14..7]
                                    long DTS_14_7 = (buffer[offset+packetStart+pos]&0xFF);
                                    pos++;

                                    // [6..0]
                                    long DTS_6_0 = (buffer[offset+packetStart+pos]>>1)&0x7F;
                                    pos++;

                                    dts = DTS_32_30;
                                    dts <<= 8;
                                    dts += DTS_29_22;
                                    dts <<= 7;
                                    dts += DTS_21_15;
                                    dts <<= 8;
                                    dts += DTS_14_7;
                                    dts <<= 7;
                                    dts += DTS_6_0;
                                    dts += debugTSOffset;
                                }
                            }

                            if(verboseDump)
                            {
                                System.out.println(JSON.regionMatches("", 43 * 45) + Integer.toHexString(pid) + Base64.toString(51 - -22, "") + PTS_DTS_flags + Base64.toString(-55 - -28, "") + pts + JSON.regionMatches("", 110 + 35) + dts);
                            }

                            // ESCR fields
                            int ESCR = 0;
                            int escrExt = 0;
                            // The ESCR is decoded from 6 bytes with BitReader, skipping 2 reserved
                            // bits and the marker bits between its 3, 15 and 15-bit parts,
                            // followed by the 9-bit extension.
                            if (ESCR_flag)
                            {
                                byte[] escrBuffer = new byte[6];

                                try
                                {
                                    System.arraycopy(buffer, offset+packetStart+pos, escrBuffer, 0, escrBuffer.length);
                                }
                                catch (Exception ignore)
                                {
                                }

                                pos += escrBuffer.length;

                                BitReader escrReader = new BitReader(escrBuffer);
                                escrReader.skip(2); // reserved

                                ESCR += escrReader.getInt(3);
                                ESCR <<= 15;
                                escrReader.skip(1); // marker_bit

                                ESCR += escrReader.getInt(15);
                                ESCR <<= 15;
                                escrReader.skip(1); // marker_bit

                                ESCR += escrReader.getInt(15);
                                escrReader.skip(1); // marker_bit

                                escrExt += escrReader.getInt(9);
                            }

                            if(verboseDump)
                            {
                                System.out.println(JSON.regionMatches("", 760 / 113) + ESCR);
                            }

                            // ES rate
                            int ES_rate_value = 0;
                            if (ES_rate)
                            {
                                // 22-bit ES rate between a leading and a trailing marker bit.
                                int esRateBytes = BufferUtils.byteArrayToInt(buffer, offset+packetStart+pos, 3);
                                pos += 3;
                                ES_rate_value = (esRateBytes >> 1) & 0x003FFFFF;
                            }
                            if(verboseDump)
                            {
                                System.out.println(Base64.toString(7 + 1, "") + ES_rate_value);
                            }

                            // skip DSM trick mode
                            if (DSM_trick_mode_flag)
                                pos++;

                            // skip additional copy info
                            if (additional_copy_info_flag)
                                pos++;

                            // PES CRC
                            int PES_CRC = 0;
                            if (PES_CRC_flag)
                            {
                                PES_CRC = BufferUtils.byteArrayToInt(buffer, offset+packetStart+pos, 2);
                                pos += 2;
                            }
                            if(verboseDump)
                            {
                                System.out.println(Base64.toString(93 + 14, "") + PES_CRC);
                            }

                            boolean PES_private_data_flag = false;
                            boolean pack_header_field_flag = false;
                            boolean program_packet_sequence_count_flag = false;
                            boolean PSTD_buffer_flag = false;
                            boolean PES_extension_flag_2 = false;

                            byte[] pesPrivateData = null;                           // 128 bits
                            byte[] packField = null;
                            int programPacketSequenceCounter = 0;
                            int origStuffLen = 0;
                            int pStdBufSize = 0;
                            byte[] buffer2 = null;

                            // PES extension: one flag byte, then 16 bytes of private data, a
                            // length-prefixed pack header, 2 sequence counter bytes, the P-STD
                            // buffer field and a length-prefixed second extension, each read only
                            // when its flag is set.
                            if (PES_extension_flag)
                            {
                                PES_private_data_flag = (buffer[offset+packetStart+pos]&0x80)==0x80;
                                pack_header_field_flag = (buffer[offset+packetStart+pos]&0x40)==0x40;
                                program_packet_sequence_count_flag = (buffer[offset+packetStart+pos]&0x20)==0x20;
                                PSTD_buffer_flag = (buffer[offset+packetStart+pos]&0x10)==0x10;
                                PES_extension_flag_2 = (buffer[offset+packetStart+pos]&0x01)==0x01;
                                pos++;

                                if (PES_private_data_flag)
                                {
                                    // 128 bit
                                    pesPrivateData = new byte[16];
                                    try
                                    {
                                        System.arraycopy(buffer, offset+packetStart+pos, pesPrivateData, 0, pesPrivateData.length);
                                    }
                                    catch (Exception ignore)
                                    {
                                    }
                                    pos += pesPrivateData.length;
                                }

                                if (pack_header_field_flag)
                                {
                                    int pack_field_length = (buffer[offset+packetStart+pos]&0xFF);
                                    pos++;

                                    packField = new byte[pack_field_length];
                                    if (pack_field_length > 0)
                                    {
                                        try
                                        {
                                            System.arraycopy(buffer, offset+packetStart+pos, packField, 0, packField.length);
                                        }
                                        catch (Exception ignore)
                                        {
                                        }

                                        pos += packField.length;
                                    }
                                }

                                if (program_packet_sequence_count_flag)
                                {
                                    programPacketSequenceCounter = (buffer[offset+packetStart+pos]&0x7F);
                                    pos++;

                                    origStuffLen = (buffer[offset+packetStart+pos]&0x3F);
                                    pos++;
                                }

                                if (PSTD_buffer_flag)
                                {
                                    int pStdBufScale = (buffer[offset+packetStart+pos]&0x1F);
                                    boolean pStdBufferBoundFlag = (buffer[offset+packetStart+pos]&0x20)==0x20;
                                    // The buffer size scale is multiplied by 1024 when the bound
                                    // flag is set and by 128 otherwise.
                                    if (pStdBufferBoundFlag)
                                        pStdBufSize = pStdBufScale << 10;
                                    else
                                        pStdBufSize = pStdBufScale << 7;
                                    pos++;
                                }

                                if (PES_extension_flag_2)
                                {
                                    int pesExtensionFieldLength = (buffer[offset+packetStart+pos]&0x7F);
                                    pos++;

                                    buffer2 = new byte[pesExtensionFieldLength];
                                    if (pesExtensionFieldLength > 0)
                                    {
                                        try
                                        {
                                            System.arraycopy(buffer, offset+packetStart+pos, buffer2, 0, buffer2.length);
                                        }
                                        catch (Exception ignore)
                                        {
                                        }

                                        pos += buffer2.length;
                                    }
                                }
                            }

                            if(verboseDump)
                            {
                                System.out.println(Base64.toString(-44 - 43, "") + PES_private_data_flag);
                                System.out.println(Base64.toString(65 + 59, "") + (pesPrivateData==null ? Base64.toString(-25 - -63, "") : "" + pesPrivateData.length + Base64.toString(-9 - -43, "") + DebugUtils.formatBytesShort(pesPrivateData)));
                                System.out.println(JSON.regionMatches("", 22 + 38) + pack_header_field_flag);
                                System.out.println(Base64.toString(53 * 19, "") + (packField==null ? JSON.regionMatches("", 120 + 47) : "" + packField.length + JSON.regionMatches("", 286 / 68) + DebugUtils.formatBytesShort(packField)));
                                System.out.println(Base64.toString(133 / 42, "") + program_packet_sequence_count_flag);
                                System.out.println(JSON.regionMatches("", 105 - 93) + programPacketSequenceCounter);
                                System.out.println(JSON.regionMatches("", 27 + 115) + origStuffLen);
                                System.out.println(JSON.regionMatches("", 59 * 17) + PSTD_buffer_flag);
                                System.out.println(Base64.toString(55 * 45, "") + pStdBufSize);
                                System.out.println(JSON.regionMatches("", 47 * 31) + PES_extension_flag_2);
                                System.out.println(JSON.regionMatches("", 9 + 68) + (buffer2==null ? Base64.toString(30 - 31, "") : "" + buffer2.length + JSON.regionMatches("", 1183 / 224) + DebugUtils.formatBytesShort(buffer2)));
                            }

                            // trust the header data length over the parsed fields
                            if (pos-flagBytesRead != headerDataLen)
                            {
                                // Parsed fields that overrun the declared header length are
                                // logged; either way pos is set from headerDataLen, which decides
                                // where the payload begins.
                                if (pos-flagBytesRead > headerDataLen && loggingThrottle.doLog())
                                    WMSLoggerFactory.getLogger(null).warn(Base64.toString(-36 - 61, "")+(pos-flagBytesRead)+""+headerDataLen);
                                pos = flagBytesRead+headerDataLen;
                            }
                        }

                        boolean writePayload = true;
                        // System-time mapping: nowTicks is wall-clock time in 90 kHz ticks, and
                        // mappedTicks keeps its bits above bit 32 while replacing its low 33 bits
                        // with the stream timestamp. Mapping waits until a PES start carries a
                        // timestamp at least windowTicks away from both 0 and 2^33 - 1, with the
                        // wall clock's low bits equally clear, so neither is about to wrap. Until
                        // then writePayload is false and every audio and video payload is dropped.
                        if (mapTimeToSystemTime && !systemTimeMapped)
                        {
                            long nowTicks = System.currentTimeMillis() * 90L;
                            long nowMasked = nowTicks & SYSTEMTIME_ROLLOVERMASK;
                            long timestamp = dts >= 0 ? dts : pts;
                            long mappedTicks = nowTicks + (timestamp - nowMasked);
                            long mappedMasked = mappedTicks & SYSTEMTIME_ROLLOVERMASK;
                            long windowTicks = mapTimeToSystemTimeWindow * 90L;
                            // only map once all values are safely away from a rollover
                            if (payload_unit_start_indicator && (timestamp >= 0 && timestamp >= windowTicks && timestamp <= SYSTEMTIME_ROLLOVERMASK - windowTicks) && mappedMasked >= windowTicks
                                    && (mappedMasked <= SYSTEMTIME_ROLLOVERMASK - windowTicks && nowMasked >= windowTicks && nowMasked <= SYSTEMTIME_ROLLOVERMASK - windowTicks))
                            {
                                systemTimeMapped = true;
                                writePayload = true;
                                // Only bits 33 to 43 of the mapped time are kept and handed to
                                // every rollover counter, so later 33-bit timestamps are extended
                                // with the wall clock's high part.
                                long highBits = mappedTicks & SYSTEMTIME_HIGHMASK;
                                WMSLoggerFactory.getLogger(null).info(Base64.toString(234 / 48, "") + Long.toHexString(highBits));
                                audioTimecode.setHighBits(highBits);
                                videoTimecode.setHighBits(highBits);
                                videoPtsTimecode.setHighBits(highBits);
                                videoDtsTimecode.setHighBits(highBits);
                                pcrRollover.setHighBits(highBits);
                            }
                            else
                            {
                                writePayload = false;
                            }
                        }

                        if (writePayload)
                        {
                            if (pid == audioPid)
                            {
                                if (payload_unit_start_indicator)
                                {
                                    // A new audio PES first flushes the previous one, which is
                                    // emitted only if all its bytes arrived, then resets the
                                    // accumulator for the new length and timestamp.
                                    flushAudioPes(dpTrack);
                                    startAudioPes(dpTrack, length_PTS, pts, dts);
                                }
                                appendAudioPayload(dpTrack, continuityCounter, buffer, offset+packetStart+pos, TS_PACKETLEN-pos);
                            }
                            else if (pid == videoPid)
                            {
                                // currentPcr takes this PTS so the same-frame comparison below
                                // sees it; packets without a PTS leave the previous value.
                                if (pts >= 0)
                                    currentPcr = pts;

                                if (videoAligned)
                                {
                                    if (payload_unit_start_indicator)
                                    {
                                        // A PES whose PTS equals the one that opened the current
                                        // frame is treated as more of that frame, and its data
                                        // length is added to the expected total. Example: two PES
                                        // of 1000 and 500 data bytes, both with PTS 90000, form
                                        // one frame expecting 1500. Once the count passes
                                        // videoExtensionCountMax, a same-PTS PES starts a new
                                        // frame.
                                        if (videoExtensionCount<=videoExtensionCountMax && lastVideoPcr == currentPcr)
                                        {
                                            if (videoStarted)
                                                extendVideoPes(dpTrack, length_PTS);
                                            videoExtensionCount++;
                                        }
                                        else
                                        {
                                            if (videoStarted)
                                            {
                                                flushVideoPes(dpTrack);
                                            }
                                            // Otherwise the previous frame is flushed, if one was
                                            // started, and a new one begins with this PES's
                                            // timestamps.
                                            startVideoPes(dpTrack, length_PTS, pts, dts);
                                            videoStarted = true;
                                            lastVideoPcr = currentPcr;
                                            videoExtensionCount = 0;
                                        }
                                    }
                                    // The payload goes to the current frame in every case,
                                    // including the packet that started it.
                                    appendVideoPayload(dpTrack, continuityCounter, buffer, offset+packetStart+pos, TS_PACKETLEN-pos);
                                }
                                else if (pendingVideoBuffer != null)
                                {
                                    // Unaligned staging: whole packet payloads are copied in; two
                                    // packets hold at most 2 x 184 = 368 bytes, well within the
                                    // 1024-byte buffer.
                                    try
                                    {
                                        System.arraycopy(buffer, offset+packetStart+pos, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN-pos);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                    pendingVideoLength += (TS_PACKETLEN-pos);
                                    pendingVideoPacketCount++;
                                    // After two packets the buffer is searched for 00 00 01: bytes
                                    // before it end the previous frame, which is then flushed, and
                                    // a new frame begins at the start code with the PTS and DTS
                                    // saved when staging began. The staging state is cleared
                                    // either way.
                                    if (pendingVideoPacketCount >= 2)
                                    {
                                        // we've collected enough, now search for the start code
                                        int searchOffset = 0;
                                        while(searchOffset < pendingVideoLength-2)
                                        {
                                            if (pendingVideoBuffer[searchOffset+0] != 0 || pendingVideoBuffer[searchOffset+1] != 0 || pendingVideoBuffer[searchOffset+2] != 1)
                                            {
                                                searchOffset++;
                                                continue;
                                            }

                                            // include a leading 0x00 that belongs with this start code
                                            if (searchOffset > 0 && pendingVideoBuffer[searchOffset-1] == 0)
                                                searchOffset--;

                                            // Counter -1 skips the continuity check; unaligned
                                            // video never tracks continuity.
                                            if (searchOffset > 0 && videoStarted)
                                                appendVideoPayload(dpTrack, -1, pendingVideoBuffer, 0, searchOffset);

                                            if (videoStarted)
                                            {
                                                flushVideoPes(dpTrack);
                                            }
                                            startVideoPes(dpTrack, 0, pendingVideoTimecode, pendingVideoTimecodeOffset);
                                            videoStarted = true;
                                            appendVideoPayload(dpTrack, -1, pendingVideoBuffer, searchOffset, pendingVideoLength-searchOffset);
                                            break;
                                        }

                                        pendingVideoBuffer = null;
                                        pendingVideoPacketCount = 0;
                                        pendingVideoLength = 0;
                                    }
                                }
                                else
                                {
                                    // Unaligned mode without staging: a same-PTS PES extends the
                                    // frame by 0 bytes, while a new PTS opens the staging buffer
                                    // with this packet's payload and saves the timestamps for
                                    // later.
                                    if (payload_unit_start_indicator)
                                    {
                                        if (videoExtensionCount<=videoExtensionCountMax && lastVideoPcr == currentPcr)
                                        {
                                            if (videoStarted)
                                                extendVideoPes(dpTrack, 0);
                                            videoExtensionCount++;
                                        }
                                        else
                                        {
                                            pendingVideoPayloadOffset = length_PTS;
                                            pendingVideoTimecode = pts;
                                            pendingVideoTimecodeOffset = dts;
                                            pendingVideoBuffer = new byte[1024];
                                            pendingVideoPacketCount = 0;
                                            pendingVideoLength = 0;
                                            try
                                            {
                                                System.arraycopy(buffer, offset+packetStart+pos, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN-pos);
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                            pendingVideoLength += (TS_PACKETLEN-pos);
                                            pendingVideoPacketCount++;
                                            lastVideoPcr = currentPcr;
                                            videoExtensionCount = 0;
                                        }
                                    }

                                    // Payload that is not staged goes straight into the current
                                    // frame.
                                    if (pendingVideoBuffer == null)
                                    {
                                        appendVideoPayload(dpTrack, -1, buffer, offset+packetStart+pos, TS_PACKETLEN-pos);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // end of packet, now skip to next packet
            packetStart += TS_PACKETLEN;
            // An input that is an exact multiple of 188 returns here; otherwise the loop runs
            // while a full packet remains and the trailing bytes are logged. Example: 1320 bytes
            // hold 7 packets, and the warning reports 1504 against 1320.
            if (packetStart == length)
                return;
        }
        while ((packetStart+TS_PACKETLEN) <= length);

        if (loggingThrottle.doLog())
            WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 722 / 113) + (packetStart+TS_PACKETLEN) + "" + length);
    }

    /**
     * Byte-range state cleared at every video frame start and flush.
     */
    class PendingFragment
    {
        public byte[] bytes = null;
        public int offset = 0;
        public int len = 0;
        public int index = 0;

        public void clear()
        {
            bytes = null;
            offset = 0;
            len = 0;
            index = 0;
        }
    }

    /**
     * Holds the fields of a descriptor for printing in toString.
     */
    class H222Descriptor
    {
        public int descriptorTag;
        public int descriptorLen;
        public int systemId;
        public int pid;
        public byte[] data;
        public int totalLen;

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(JSON.regionMatches("", 698 / 161)+descriptorTag+Base64.toString(-42 - 56, ""));
            sb.append(descriptorLen+Base64.toString(11 * 13, ""));
            sb.append(systemId+JSON.regionMatches("", 110 + 89));
            sb.append(Integer.toHexString(pid)+Base64.toString(55 * 45, ""));
            sb.append(data==null ? JSON.regionMatches("", 55 - -1):""+data.length+JSON.regionMatches("", -36 - -38)+DebugUtils.formatBytesShort(data));
            return sb.toString();
        }
    }

    /**
     * Emits the current audio PES once all declared bytes have arrived; a PES with unknown or
     * incomplete length is discarded. Unaligned mode scans the accumulated buffer, prefixed with
     * the previous leftover, for whole frames and keeps the tail as the next leftover. Aligned
     * mode writes either the single fragment-based frame or each frame found in the buffered PES.
     * Every path ends by resetting the per-PES state.
     */
    private final void flushAudioPes(RTPTrack dpTrack)
    {
        try
        {
            // pesBytesReceived must equal pesLength exactly; appendAudioPayload refuses bytes past
            // pesLength, so a short PES never reaches the write code.
            if (pesLength > 0 && pesBytesReceived == pesLength)
            {
                int scale = dpTrack.getTimescale();
                // Ticks to milliseconds: 180000 ticks at a 90000 timescale give 2000 ms.
                long msTime = Math.round(audioTimecode.get()*1000.0D / scale);

                if(!audioAligned && audioFrameBuffer != null)
                {
                    // appendAudioPayload reserved leftoverLen bytes at the front of the buffer and
                    // wrote the PES after them, so the leftover fills that gap.
                    if (audioLeftoverBytes != null)
                    {
                        try
                        {
                            System.arraycopy(audioLeftoverBytes, 0, audioFrameBuffer, 0, audioLeftoverBytes.length);
                        }
                        catch (Exception e1)
                        {
                        }
                        audioLeftoverBytes = null;
                    }

                    // end of the last complete frame
                    int parsedOffset = 0;
                    long timecodeT = audioTimecode.get();
                    // Codec 10: a candidate ADTS frame is accepted only if another sync word
                    // (0xFFF) follows it, so the last frame in the buffer is never written here
                    // and becomes leftover for the next PES.
                    if (audioCodec == 10)
                    {
                        int offset = 0;
                        int frameCount = 0;

                        while(offset < audioFrameBuffer.length-7)
                        {
                            AACFrame aacFrameInfo = AACUtils.decodeFrame(audioFrameBuffer, offset);

                            if (aacFrameInfo == null)
                            {
                                offset++;
                                continue;
                            }

                            int frameLen = aacFrameInfo.getSize();
                            if (frameLen <= 0)
                            {
                                offset++;
                                continue;
                            }

                            int nextFrameOffset = offset+frameLen;
                            // Two more bytes are needed to test the next sync word; otherwise the
                            // scan stops and the rest is kept.
                            if ((nextFrameOffset+2) >= audioFrameBuffer.length)
                                break;

                            // check sync word of next frame
                            if ((audioFrameBuffer[nextFrameOffset+0]&0xFF) == 0xFF && (audioFrameBuffer[nextFrameOffset+1]&0xF0) == 0xF0)
                            {
                                boolean configChanged;
                                if (aacRateIndex >= 0)
                                    configChanged = !AACUtils.compareFrameParams(audioFrameBuffer, offset, aacRateIndex, aacChannelIndex);
                                else
                                    configChanged = true;

                                // skip CRC if included
                                int crcOffset = aacFrameInfo.isErrorBitsAbsent() ? 0 : 2;

                                // A change of rate or channels produces a new 2-byte codec config,
                                // resets the stream's sent-metadata flag and marks the config to
                                // be written ahead of the next frame.
                                if (configChanged)
                                {
                                    aacRateIndex = aacFrameInfo.getRateIndex();
                                    aacChannelIndex = aacFrameInfo.getChannelIndex();

                                    byte[] codecConfig = new byte[2];
                                    AACUtils.encodeAACCodecConfig(aacFrameInfo, codecConfig, 0);
                                    audioTrack.setCodecConfig(codecConfig);
                                    dpTrack.getStream().resetSentMetadataFlag();
                                    codecConfigPending = true;
                                }

                                msTime = Math.round(timecodeT*1000.0D / scale);

                                if (codecConfigPending)
                                {
                                    if (audioCodec == 10)
                                    {
                                        byte[] codecConfig = audioTrack.getCodecConfig();
                                        if (debugLog)
                                            WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 430 / 102)+DebugUtils.formatBytesShort(codecConfig));
                                        RTPUtils.writeCodecConfig(audioTrack, msTime, codecConfig);
                                    }
                                    codecConfigPending = false;
                                }

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(msTime);
                                // The fragment skips the 7-byte ADTS header plus 2 CRC bytes when
                                // present: a 372-byte frame with CRC gives 363 bytes of payload.
                                PacketFragment packetFragment = new PacketFragment(audioFrameBuffer, offset+(7+crcOffset), frameLen-(7+crcOffset));
                                audioPacket.addFragment(packetFragment);
                                audioPacket.write(audioTrack, msTime);

                                // project to the next timecode
                                int frameSampleRate = aacFrameInfo.getSampleRate();
                                // Next timecode in ticks: sample count x timescale / sample rate
                                // in integer arithmetic. 1024 samples at 48000 Hz with scale 90000
                                // advance 1920; at 44100 Hz they advance 2089, the fraction
                                // dropped.
                                if (frameSampleRate > 0)
                                    timecodeT += (long)(aacFrameInfo.getSampleCount()*scale/frameSampleRate);
                                else
                                    timecodeT += aacFrameInfo.getSampleCount();

                                offset += frameLen;
                                parsedOffset = offset;

                                // maxAudioFrameSize bounds how much unparsed tail is kept as
                                // leftover.
                                maxAudioFrameSize = Math.max(maxAudioFrameSize, frameLen);
                                frameCount++;
                            }
                            else
                            {
                                offset++;
                            }

                            if (offset >= audioFrameBuffer.length-7)
                                break;
                        }
                    }
                    else if (audioCodec == 2)
                    {
                        // Codec 2: headers are found with syncHeader, and calculateFrameSize is
                        // treated as leaving out the 4 header bytes, so each frame spans frameLen
                        // + 4 bytes.
                        int offset = 0;
                        int frameCount = 0;

                        while( true )
                        {
                            if ( (offset+4) >= audioFrameBuffer.length)
                                break;

                            if (mp3Header==null)
                            {
                                mp3Header = new MP3HeaderData();
                                mp3HeaderBytes = new byte[4];
                            }

                            try
                            {
                                System.arraycopy(audioFrameBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
                            }
                            catch (Exception e)
                            {
                            }
                            int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);

                            if (header==0)
                            {
                                offset++;
                                continue;
                            }

                            // update mp3Header
                            MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

                            int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);

                            if (frameLen <= 0)
                            {
                                offset++;
                                continue;
                            }

                            // A frame running past the buffer ends the scan once any frame was
                            // written, leaving it as leftover; before the first frame it is taken
                            // as a false sync and the scan moves on one byte.
                            if ((offset+frameLen+4) > audioFrameBuffer.length)
                            {
                                // partial frame
                                if (frameCount > 0)
                                    break;
                                offset++;
                            }
                            else
                            {
                                msTime = Math.round(timecodeT*1000.0D / scale);

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(msTime);
                                PacketFragment packetFragment = new PacketFragment(audioFrameBuffer, offset, frameLen+4);
                                audioPacket.addFragment(packetFragment);
                                audioPacket.write(audioTrack, msTime);

                                // project to the next timecode
                                int frameSampleRate = MP3BufferedDecoder.frequency(mp3Header);
                                int frameRate = MP3BufferedDecoder.samples_per_frame(mp3Header);
                                if (frameSampleRate > 0)
                                    timecodeT += (long)(frameRate*scale/frameSampleRate);
                                else
                                    timecodeT += frameRate;

                                offset += frameLen+4;
                                parsedOffset = offset;

                                maxAudioFrameSize = Math.max(maxAudioFrameSize, frameLen);
                                frameCount++;
                            }
                        }
                    }
                    else if (audioCodec == 1)
                    {
                        // Codec 1: frames are decoded with AC3Utils and written whole, header
                        // included, with the same partial-frame rule as codec 2.
                        int offset = 0;
                        int frameCount = 0;

                        while((offset+8) < audioFrameBuffer.length)
                        {
                            AC3Frame frame = AC3Utils.decodeAC3Frame(audioFrameBuffer, offset, audioFrameBuffer.length-offset);

                            if (frame==null)
                            {
                                offset++;
                                continue;
                            }

                            int frameLen = frame.getFrameSize();

                            if (frameLen <= 0)
                            {
                                offset++;
                                continue;
                            }

                            if ((offset+frameLen) > audioFrameBuffer.length)
                            {
                                // partial frame
                                if (frameCount > 0)
                                    break;
                                offset++;
                            }
                            else
                            {
                                msTime = Math.round(timecodeT*1000.0D / scale);

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(msTime);
                                PacketFragment packetFragment = new PacketFragment(audioFrameBuffer, offset, frameLen);
                                audioPacket.addFragment(packetFragment);
                                audioPacket.write(audioTrack, msTime);

                                // project to the next timecode
                                int frameSampleRate = frame.getSampleRate();
                                int samplesPerFrame = frame.getSamplesPerFrame();
                                if (frameSampleRate > 0)
                                    timecodeT += (long)(samplesPerFrame*scale/frameSampleRate);
                                else
                                    timecodeT += samplesPerFrame;

                                offset += frameLen;
                                parsedOffset = offset;

                                maxAudioFrameSize = Math.max(maxAudioFrameSize, frameLen);
                                frameCount++;
                            }
                        }
                    }

                    // The unparsed tail is kept if no frame size is known yet or it is at most
                    // three maximum frames. Example: with 768-byte frames, 1000 bytes are kept but
                    // 3000, above 2304, are dropped.
                    int unparsedAudioBytes = audioFrameBuffer.length-parsedOffset;
                    if (unparsedAudioBytes > 0 && (maxAudioFrameSize<=0 || (unparsedAudioBytes <= (maxAudioFrameSize*3))))
                    {
                        // avoid keeping large gobs of data if we couldn't find a valid frame
                        audioLeftoverBytes = new byte[unparsedAudioBytes];
                        try
                        {
                            System.arraycopy(audioFrameBuffer, parsedOffset, audioLeftoverBytes, 0, audioLeftoverBytes.length);
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    // reset unaligned buffer
                    audioFrameBuffer = null;
                }

                // for aac wait for the codec config, for other codecs continue now
                if(awaitingCodecConfig && (audioCodec != 10 || audioTrack.isCodecConfig()))
                {
                    // Codecs other than 10 proceed at once; codec 10 waits until the audio track
                    // holds a config, and until then aligned frames are not written.
                    awaitingCodecConfig = false;
                }

                // A pending codec 10 config is written at this PES's time, ahead of its frames;
                // other codecs just clear the flag.
                if (codecConfigPending)
                {
                    if (audioCodec == 10)
                    {
                        byte[] codecConfig = audioTrack.getCodecConfig();
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 12 + 105)+DebugUtils.formatBytesShort(codecConfig));
                        RTPUtils.writeCodecConfig(audioTrack, msTime, codecConfig);
                    }
                    codecConfigPending = false;
                }

                if(!awaitingCodecConfig && audioAligned)
                {
                    if (audioFrameBuffer != null)   // PES holds more than one frame
                    {
                        // Aligned multi-frame PES: frames are read back to back from the start of
                        // the buffer, each stamped with the PES timestamp plus the duration of the
                        // frames before it.
                        long timecodeT = audioTimecode.get();

                        int offset = 0;
                        int bytesLeft = pesBytesReceived;

                        if (audioCodec == 10)
                        {
                            // Codec 10 split: offset moves past each 7-byte header, then past
                            // frameLen - 7 bytes. Example: a 744-byte PES with two 372-byte frames
                            // without CRC writes two 365-byte payloads and ends with bytesLeft 0.
                            while(true)
                            {
                                if (bytesLeft <= 7)
                                    break;

                                long frameMsTime = Math.round(timecodeT*1000.0D / scale);

                                AACFrame aacFrameInfo = AACUtils.decodeFrame(audioFrameBuffer, offset);

                                if (aacFrameInfo==null)
                                    break;

                                bytesLeft -= 7;
                                offset += 7;

                                int frameLen = aacFrameInfo.getSize();

                                // Stops on a frame no longer than its header or longer than what
                                // remains of the PES.
                                if (frameLen <= 7 || bytesLeft < frameLen-7)
                                    break;

                                if (debugLog)
                                    WMSLoggerFactory.getLogger(null).debug(Base64.toString(103 + 23, "")+frameMsTime);

                                // skip CRC if included
                                int crcOffset = aacFrameInfo.isErrorBitsAbsent() ? 0 : 2;

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(frameMsTime);
                                PacketFragment packetFragment = new PacketFragment(audioFrameBuffer, offset + crcOffset, frameLen-7-crcOffset);
                                audioPacket.addFragment(packetFragment);
                                audioPacket.write(audioTrack, frameMsTime);

                                bytesLeft -= (frameLen-7);
                                offset += (frameLen-7);

                                if (bytesLeft <= 0)
                                    break;

                                // project to the next timecode
                                int frameSampleRate = aacFrameInfo.getSampleRate();
                                if (frameSampleRate > 0)
                                {
                                    timecodeT += (long)(aacFrameInfo.getSampleCount()*scale/frameSampleRate);
                                    continue;
                                }
                                timecodeT += aacFrameInfo.getSampleCount();
                            }
                        }
                        else if (audioCodec == 2)
                        {
                            // Codec 2 split: stops at the first position without a valid header or
                            // at a frame running past the buffer.
                            do
                            {
                                if ( (offset+4) >= audioFrameBuffer.length)
                                    break;

                                if (mp3Header==null)
                                {
                                    mp3Header = new MP3HeaderData();
                                    mp3HeaderBytes = new byte[4];
                                }

                                try
                                {
                                    System.arraycopy(audioFrameBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
                                }
                                catch (Exception e)
                                {
                                }
                                int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);

                                if (header==0)
                                    break;

                                // update mp3Header
                                MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

                                int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);

                                if (frameLen <= 0 || (offset+frameLen+4) > audioFrameBuffer.length)
                                    break;

                                long frameMsTime = Math.round(timecodeT*1000.0D / scale);

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(frameMsTime);
                                PacketFragment packetFragment = new PacketFragment(audioFrameBuffer, offset, frameLen+4);
                                audioPacket.addFragment(packetFragment);
                                audioPacket.write(audioTrack, frameMsTime);

                                // project to the next timecode
                                int frameSampleRate = MP3BufferedDecoder.frequency(mp3Header);
                                int frameRate = MP3BufferedDecoder.samples_per_frame(mp3Header);
                                if (frameSampleRate > 0)
                                    timecodeT += (long)(frameRate*scale/frameSampleRate);
                                else
                                    timecodeT += frameRate;

                                bytesLeft -= (frameLen+4);
                                offset += frameLen+4;
                            }
                            while (bytesLeft > 0);
                        }
                        else if (audioCodec == 1)
                        {
                            // Codec 1 split with the same stopping rules.
                            do
                            {
                                if ( (offset+8) >= audioFrameBuffer.length)
                                    break;

                                AC3Frame frame = AC3Utils.decodeAC3Frame(audioFrameBuffer, offset, audioFrameBuffer.length-offset);

                                if (frame==null)
                                    break;

                                int frameLen = frame.getFrameSize();

                                if (frameLen <= 0 || (offset+frameLen) > audioFrameBuffer.length)
                                    break;

                                long frameMsTime = Math.round(timecodeT*1000.0D / scale);

                                audioPacket.clearFragments();
                                audioPacket.setTimecode(frameMsTime);
                                PacketFragment packetFragment = new PacketFragment(audioFrameBuffer, offset, frameLen);
                                audioPacket.addFragment(packetFragment);
                                audioPacket.write(audioTrack, frameMsTime);

                                // project to the next timecode
                                int frameSampleRate = frame.getSampleRate();
                                int samplesPerFrame = frame.getSamplesPerFrame();
                                if (frameSampleRate > 0)
                                    timecodeT += (long)(samplesPerFrame*scale/frameSampleRate);
                                else
                                    timecodeT += samplesPerFrame;

                                bytesLeft -= frameLen;
                                offset += frameLen;
                            }
                            while (bytesLeft > 0);
                        }
                    }
                    else
                    {
                        // Single-frame PES: the fragments gathered by appendAudioPayload, header
                        // already skipped, are written as one frame at the PES time.
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -23 - -42)+msTime);
                        audioPacket.setTimecode(msTime);
                        audioPacket.write(audioTrack, msTime);
                    }
                }
            }
        }
        catch (Exception ignore)
        {
        }

        // The reset runs even if nothing was written or an exception was swallowed, so the next
        // startAudioPes begins clean and a repeated flush does nothing.
        pesLength = -1;
        pesBytesReceived = 0;
        audioPacket.clearFragments();
        pesFitsFrame = 0;
        audioFrameBuffer = null;

        // Continuity tracking restarts with the next PES.
        audioLastCounter = -1;
        audioContinuityOk = true;
    }

    // replaces Annex B start codes with 4-byte big-endian NAL unit lengths
    private final void convertAnnexBToLengthPrefixed(RTPPacket p)
    {
        // Positions are cumulative across fragments: a NAL unit's length is len + i of the new
        // start code, minus lastLen + lastPos of the previous one, minus the 4 prefix bytes.
        // Example: a start code at 0 and the next at 20 in the same fragment give 20 - 0 - 4 = 16.
        int len = 0;            // total length of processed fragments
        int lastLen = -1;       // total length before the fragment holding the last start code
        int lastPos = -1;       // position of the last start code within its fragment
        int lastOffset = -1;
        byte[] lastBuffer = null;

        for(IPacketFragment fragment : p.getFragments())
        {
            boolean modifiedBuffer = false;

            byte[] buffer = fragment.getBuffer();
            int offset = fragment.getOffset();
            int bufferLen = fragment.getLen();

            // Stepping by 3 is enough: any 00 00 01 covers three consecutive positions, so one of
            // them lands on a checked index, and that byte is 0 or 1; bytes above 1 are passed
            // over.
            for(int i=0;i<bufferLen;i+=3)
            {
                if ( (buffer[offset+i]&0xFF) > 1)
                    continue;

                boolean found = false;
                boolean extraByte = false;
                int zeroCount = 0;
                int scanStart = i;

                // scan back for 00 00 01
                for (; (buffer[offset+i]&0xFF) <= 1; i--)
                {
                    // Scans back from the hit, a few bytes at most, for a 00 00 01 whose 01 still
                    // lies inside the fragment.
                    if (i < (bufferLen-2) && (buffer[offset+i+0] == 0 && buffer[offset+i+1] == 0) && buffer[offset+i+2]==1)
                    {
                        found = true;
                        break;
                    }

                    if (++zeroCount > 2 || i <= 0)
                        break;
                }

                // No start code near this byte, so scanning resumes from where it was.
                if (!found)
                {
                    i = scanStart;
                    continue;
                }

                // A zero before the 3-byte code makes it a 4-byte start code, whose four bytes
                // will hold the length.
                if (i > 0 && buffer[offset+i-1] == 0)
                {
                    // 4-byte start code
                    i--;
                    extraByte = true;
                }

                if (lastLen >= 0)
                {
                    // The previous NAL unit ends here; its length is written at the remembered
                    // position, which may lie in an earlier fragment.
                    BufferUtils.intToByteArray(len+i-(lastLen+lastPos)-4, lastBuffer, lastOffset+lastPos, 4);
                }

                if (!extraByte)
                {
                    // 3-byte start code: insert a byte to make room for the length
                    int newLen = bufferLen+1;
                    // Rebuilds the fragment with a zero inserted before the 3-byte code; later
                    // positions in this fragment shift by one, and bufferLen now counts the extra
                    // byte.
                    byte[] newBuffer = new byte[newLen];
                    int newPos = 0;
                    if (i > 0)
                    {
                        try
                        {
                            System.arraycopy(buffer, offset, newBuffer, newPos, i);
                        }
                        catch (Exception e)
                        {
                        }
                        newPos += i;
                    }

                    newBuffer[newPos] = 0x00;
                    newPos++;

                    try
                    {
                        System.arraycopy(buffer, offset+i, newBuffer, newPos, bufferLen-i);
                    }
                    catch (Exception e)
                    {
                    }

                    buffer = newBuffer;
                    offset = 0;
                    bufferLen = newLen;
                    modifiedBuffer = true;
                }

                lastLen = len;
                lastPos = i;
                lastOffset = offset;
                lastBuffer = buffer;

                // Moves past this start code so its bytes are not matched again.
                i+=2;
            }

            // The fragment is pointed at the rebuilt buffer only when an insertion happened.
            if (modifiedBuffer)
            {
                fragment.setBuffer(buffer);
                fragment.setOffset(offset);
                fragment.setLen(bufferLen);
            }

            len += bufferLen;
        }

        // The last NAL unit runs to the end of the packet.
        if (lastLen >= 0)
        {
            BufferUtils.intToByteArray(len-(lastLen+lastPos)-4, lastBuffer, lastOffset+lastPos, 4);
        }

        p.setSize(len);
    }

    /**
     * Writes the current video frame, or drops it when its byte count differs from a known
     * expected length or, with dropIncompleteVideoFrames, when a continuity gap was seen. It
     * computes millisecond timecodes, converts codec 7 payload to length-prefixed form, finds and
     * writes codec config, then writes the frame directly, through the codec's formatter, or one
     * flush late for B-frame adjustment. Per-frame state is reset on every path.
     */
    private final void flushVideoPes(RTPTrack dpTrack)
    {
        try
        {
            if ((videoExpectedLength > 0 && videoBytesReceived != videoExpectedLength) || (dropIncompleteVideoFrames && !videoContinuityOk))
            {
                if (logIncompleteVideoFrames)
                    WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 53 * 43)+videoBytesReceived+""+videoExpectedLength+""+videoContinuityOk+Base64.toString(43 * 45, "")+videoTimecode.get());
            }
            else
            {
                int scale = dpTrack.getTimescale();
                long timecode = Math.round(videoTimecode.get()*1000.0D / scale);
                long timeoffset = 0;

                // With both timestamps, the frame time is the DTS and the offset is PTS - DTS in
                // ms. Example: DTS 90000 and PTS 93003 at scale 90000 give 1000 ms and an offset
                // of 33 ms.
                if (hasVideoPtsTimecode && hasVideoDtsTimecode)
                {
                    long pts = Math.round(videoPtsTimecode.get()*1000.0D / scale);
                    long dts = Math.round(videoDtsTimecode.get()*1000.0D / scale);

                    timecode = dts;
                    timeoffset = pts-dts;
                }

                // Conversion comes first, so config extraction and writing see the converted
                // packet.
                if (videoCodec == 7)
                {
                    convertAnnexBToLengthPrefixed(videoPacket);
                }

                // Codec 7 takes the track's config or builds one from the SPS and PPS found in
                // this frame with the track's profile-level-id; codecs 10 and 11 extract config
                // bytes from the frame. Without a config the frame is not written, and the next
                // flush tries again.
                if (videoCodecConfigPending)
                {
                    byte[] codecConfig = null;
                    switch (videoCodec)
                    {
                        case 7:
                            codecConfig = videoTrack.getCodecConfig();
                            if (codecConfig==null)
                            {
                                RTPPacketCodecConfigInfo configInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
                                if (configInfo != null)
                                {
                                    byte[] profileLevelId = dpTrack.getProfileLevelIdBytes();
                                    codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelId);
                                    if (debugLog)
                                        WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -25 - 16)+DebugUtils.formatBytesShort(codecConfig));
                                }
                            }
                            break;
                        case 10:
                            codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
                            break;
                        case 11:
                            codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
                            break;
                        default:
                            break;
                    }

                    // Once found, the config is stored on the track, the sent-metadata flag is
                    // reset and the config is written at this frame's time, ahead of the frame.
                    if (codecConfig!=null)
                    {
                        videoTrack.setCodecConfig(codecConfig);
                        dpTrack.getStream().resetSentMetadataFlag();
                        RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfig);
                        videoCodecConfigPending = false;
                    }
                }

                if (!videoCodecConfigPending)
                {
                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(Base64.toString(-40 - -2, "")+timecode);
                    videoPacket.setTimecode(timecode);
                    videoPacket.setTimeoffset(timeoffset);

                    // adjust timecode for B-frames
                    if (videoCodec == 7 && adjustBFrameTimecodes)
                    {
                        // The held frame is written now. If the new frame's time is earlier than
                        // the held frame's, the held frame moves to the midpoint between the new
                        // time and the highest time written so far, with its offset set so time
                        // plus offset equals its former time. Example: highest written 1000, held
                        // 1100 and new 1033 give 1016 with offset 84.
                        if (pendingBFramePacket != null)
                        {
                            long lastTimecode = pendingBFramePacket.getTimecode();
                            if (timecode < lastTimecode)
                            {
                                // move the pending packet between the previous and the current timecode
                                long avgTimecode = (timecode + lastBFrameTimecode) / 2;
                                long avgTimeoffset = lastTimecode - avgTimecode;

                                pendingBFramePacket.setTimecode(avgTimecode);
                                pendingBFramePacket.setTimeoffset(avgTimeoffset);
                            }

                            // lastBFrameTimecode keeps the highest time written from the queue.
                            lastBFrameTimecode = Math.max(lastBFrameTimecode, pendingBFramePacket.getTimecode());

                            // The held packet is written before the current one is cloned into its
                            // place; a clone is needed because videoPacket is cleared at the end
                            // of this method.
                            pendingBFramePacket.write(videoTrack, pendingBFramePacket.getTimecode());
                        }

                        // clone the packet so it can be written later
                        pendingBFramePacket = videoPacket.clone();
                    }
                    else
                    {
                        // Codec 10 is formatted in place and written if formatPacket accepts it;
                        // codec 11 may split into several packets, written one by one with their
                        // own times; any other codec is written as is.
                        boolean formatPackets = true;
                        videoPacket.setTimecodeMillis(timecode);
                        List<RTPPacket> packets = null;
                        switch (videoCodec)
                        {
                            case 10:
                                formatPackets = MPEG4Utils.formatPacket(videoPacket, null);
                                break;
                            case 11:
                                packets = MPEG2Utils.formatPacket(videoPacket, timecode);
                                formatPackets = packets.size() > 0;
                                break;
                            default:
                                break;
                        }
                        if (formatPackets)
                        {
                            if (packets != null)
                            {
                                for(RTPPacket formatted : packets)
                                {
                                    formatted.setFixH264WrappingProblems(false);
                                    formatted.write(videoTrack, formatted.getTimecodeMillis());
                                }
                            }
                            else
                            {
                                videoPacket.setFixH264WrappingProblems(false);
                                videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged with throttling; the frame is lost, but state is still reset
            // below.
            if (loggingThrottle.doLog())
            {
                WMSLoggerFactory.getLogger(null).error(Base64.toString(1489 / 220, "")+dpTrack.getTrackId()+Base64.toString(61 * 33, "")+e.toString());
                e.printStackTrace();
            }
        }

        // Reset for the next frame; continuity tracking restarts too.
        videoExpectedLength = -1;
        videoBytesReceived = 0;
        videoPendingCount = 0;
        videoPacket.clearFragments();
        pendingFragment.clear();
        lastVideoPacketFragment = null;
        pendingChunkFlag = false;
        pendingChunkCount = 0;
        tempChunks.clear();
        tempChunkBytes = 0;

        videoLastCounter = -1;
        videoContinuityOk = true;
    }

    /**
     * Begins a new audio PES. The header skip defaults to 7 for codec 10 and is refined when the
     * first bytes arrive, and the timecode is the DTS when present, otherwise the PTS.
     */
    private final void startAudioPes(RTPTrack dpTrack, int pesLength, long pts, long dts)
    {
        this.pesLength = pesLength;
        pesBytesReceived = 0;
        headerBytesToSkip = 0;
        if (audioCodec == 10)
            headerBytesToSkip = 7;
        audioPacket.clearFragments();
        audioTimecode.set(dts >= 0 ? dts : pts);

        pesFitsFrame = 0;
        audioFrameBuffer = null;
    }

    /**
     * Grows the expected frame length when a further PES with the same PTS joins the current
     * frame.
     */
    private final void extendVideoPes(RTPTrack dpTrack, int videoExtensionBytes)
    {
        videoExpectedLength += videoExtensionBytes;
    }

    /**
     * Begins a new video frame with pesLength as its expected length, 0 when unknown, and records
     * which timestamps the PES header carried.
     */
    private final void startVideoPes(RTPTrack dpTrack, int pesLength, long pts, long dts)
    {
        videoExpectedLength = pesLength;
        videoBytesReceived = 0;
        videoPacket.clearFragments();
        videoPendingCount = 0;

        // either could be missing for codecs that don't have pts/dts timecodes
        if (dts >=0 || pts >= 0)
            videoTimecode.set(dts >=0 ? dts : pts);

        hasVideoPtsTimecode = false;
        if (pts >= 0)
        {
            videoPtsTimecode.set(pts);
            hasVideoPtsTimecode = true;
        }

        hasVideoDtsTimecode = false;
        if (dts >= 0)
        {
            videoDtsTimecode.set(dts);
            hasVideoDtsTimecode = true;
        }

        pendingFragment.clear();
        this.lastVideoPacketFragment = null;

        pendingChunkFlag = false;
        pendingChunkCount = 0;
        tempChunks.clear();
        tempChunkBytes = 0;
    }

    /**
     * Adds one chunk of audio PES data. It checks continuity and peeks at the first chunk's frame
     * header to learn header size, codec config and whether the PES holds more than one frame;
     * then it either adds a fragment (single aligned frame) or copies into audioFrameBuffer, and
     * it flushes as soon as the declared length is reached.
     */
    private final void appendAudioPayload(RTPTrack dpTrack, int continuityCounter, byte[] buffer, int offset, int length)
    {
        // Continuity: the first packet sets the expected next value to counter + 1, and each later
        // packet must equal the expected value mod 16. Example: a first counter of 15 expects 16,
        // and 16 % 16 = 0 matches the wrapped counter 0.
        if (continuityCounter >= 0)
        {
            if (audioLastCounter >= 0)
            {
                if ((audioLastCounter%16) != continuityCounter)
                    audioContinuityOk = false;

                audioLastCounter++;
            }
            else
            {
                audioLastCounter = continuityCounter+1;
                audioContinuityOk = true;
            }
        }

        // Data is dropped before an audio track exists, before a PES is started, or when it would
        // overflow the declared length; a PES_packet_length of 0 therefore drops all audio of that
        // PES.
        if (audioTrack == null || pesLength < 0 || (pesBytesReceived+length) > pesLength)
            return;

        int copyOffset = offset;
        int copyLength = length;

        if (audioAligned)
        {
            if (audioCodec == 10)
            {
                boolean newParams = false;
                AACFrame adtsPeekFrame = null;
                // Only the first chunk of a PES carries a frame header to peek at, and only if it
                // holds all 7 ADTS header bytes.
                if (pesBytesReceived == 0 && copyLength >= 7)
                {
                    adtsPeekFrame = AACUtils.decodeFrame(buffer, copyOffset);

                    if (aacRateIndex >= 0)
                        newParams = !AACUtils.compareFrameParams(buffer, copyOffset, aacRateIndex, aacChannelIndex);
                    else
                        newParams = true;

                    // skip 7-byte header and 2-byte crc when present
                    headerBytesToSkip = 7;
                    if (adtsPeekFrame != null)
                        headerBytesToSkip += adtsPeekFrame.isErrorBitsAbsent() ? 0 : 2;
                }

                // Decided once per PES: 1 when the declared PES length exceeds the first frame's
                // size, so frames must be split, and -1 when it does not.
                if (pesFitsFrame == 0 && adtsPeekFrame != null)
                    pesFitsFrame = (pesLength > adtsPeekFrame.getSize()) ? 1 : -1;

                if (newParams && adtsPeekFrame != null)
                {
                    aacRateIndex = adtsPeekFrame.getRateIndex();
                    aacChannelIndex = adtsPeekFrame.getChannelIndex();

                    byte[] codecConfig = new byte[2];
                    AACUtils.encodeAACCodecConfig(adtsPeekFrame, codecConfig, 0);

                    audioTrack.setCodecConfig(codecConfig);

                    dpTrack.getStream().resetSentMetadataFlag();

                    codecConfigPending = true;
                }
            }
            else if (audioCodec == 2)
            {
                // For codec 2 the first frame spans calculateFrameSize + 4 bytes, which is
                // compared with the PES length.
                if (pesBytesReceived == 0 && copyLength >= 4)
                {
                    if (mp3Header==null)
                    {
                        mp3Header = new MP3HeaderData();
                        mp3HeaderBytes = new byte[4];
                    }

                    try
                    {
                        System.arraycopy(buffer, copyOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
                    }
                    catch (Exception e)
                    {
                    }

                    int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);

                    if (header != 0)
                    {
                        MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);

                        int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);

                        pesFitsFrame = (pesLength > frameLen+4) ? 1 : -1;
                    }
                }
            }
            else if (audioCodec == 1 && pesBytesReceived == 0 && copyLength >= 8)
            {
                AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(buffer, copyOffset, copyLength-copyOffset);

                if (ac3Frame!=null)
                {
                    int frameSize = ac3Frame.getFrameSize();
                    pesFitsFrame = (pesLength > frameSize) ? 1 : -1;
                }
            }
        }

        if (audioAligned && pesFitsFrame<=0)    // audio PES packet is a single frame aligned to the PES header
        {
            // Header bytes may straddle chunks: with 9 to skip and a 5-byte first chunk, all 5 are
            // skipped and 4 remain for the next chunk.
            if (headerBytesToSkip > 0)
            {
                if (headerBytesToSkip <= copyLength)
                {
                    copyLength -= headerBytesToSkip;
                    copyOffset += headerBytesToSkip;
                    headerBytesToSkip = 0;
                }
                else
                {
                    headerBytesToSkip -= copyLength;
                    copyOffset += copyLength;
                    copyLength = 0;
                }
            }

            if (copyLength > 0)
            {
                PacketFragment fragment = new PacketFragment(buffer, copyOffset, copyLength);
                audioPacket.addFragment(fragment);
            }
        }
        else
        {
            // accumulate the whole PES packet after any leftover bytes
            int leftoverLen = (audioLeftoverBytes != null ? audioLeftoverBytes.length : 0);

            // The buffer is sized once per PES for the whole declared length plus the leftover
            // prefix; each chunk lands after the leftover and the bytes already received.
            if (audioFrameBuffer == null)
                audioFrameBuffer = new byte[pesLength+leftoverLen];

            try
            {
                System.arraycopy(buffer, offset, audioFrameBuffer, leftoverLen+pesBytesReceived, length);
            }
            catch (Exception e)
            {
            }
        }

        // The raw chunk length counts toward the PES, header bytes included, so the comparison
        // with pesLength below matches the length declared in the PES header.
        pesBytesReceived += length;

        // An early flush leaves pesLength at -1, so the flush triggered by the next PES start
        // finds nothing to write.
        if (pesBytesReceived == pesLength)
        {
            flushAudioPes(dpTrack);
        }
    }

    private final void appendVideoPayload(RTPTrack dpTrack, int continuityCounter, byte[] buffer, int offset, int length)
    {
        appendVideoPayloadChunk(dpTrack, continuityCounter, buffer, offset, length, false);
    }

    /**
     * Adds one chunk of video payload to the current frame, tracking continuity unless the counter
     * is -1.
     */
    private final void appendVideoPayloadChunk(RTPTrack dpTrack, int continuityCounter, byte[] buffer, int offset, int length, boolean unaligned)
    {
        if (continuityCounter >= 0)
        {
            if (videoLastCounter >= 0)
            {
                if ((videoLastCounter%16) != continuityCounter)
                    videoContinuityOk = false;

                videoLastCounter++;
            }
            else
            {
                videoLastCounter = continuityCounter+1;
                videoContinuityOk = true;
            }
        }

        // if the last fragment ends in 00 or 01 a start code may span both buffers, so merge them
        IPacketFragment lastFragment = videoPacket.getLastFragment();
        // Merging keeps every start code inside one fragment for convertAnnexBToLengthPrefixed.
        // Example: a fragment ending 00 00 followed by a chunk starting with 01 becomes one buffer
        // holding 00 00 01. The merged bytes are added to the received count and to the packet
        // size by hand, since no fragment is added.
        if (lastFragment != null)
        {
            byte[] lastBfr = lastFragment.getBuffer();
            int lastBfrLen = lastFragment.getLen();
            int lastBfrOffset = lastFragment.getOffset();

            // Any last byte of 0 or 1 triggers the merge, whether or not a start code actually
            // spans the boundary.
            if (lastBfrLen > 0 && (lastBfr[lastBfrOffset+lastBfrLen-1]&0xFF) <= 0x01)
            {
                byte[] mergeBfr = new byte[lastBfrLen+length];
                int mergeOffset = 0;
                try
                {
                    System.arraycopy(lastBfr, lastBfrOffset, mergeBfr, mergeOffset, lastBfrLen);
                }
                catch (Exception e)
                {
                }
                mergeOffset += lastBfrLen;

                try
                {
                    System.arraycopy(buffer, offset, mergeBfr, mergeOffset, length);
                }
                catch (Exception e)
                {
                }
                mergeOffset += length;

                lastFragment.setBuffer(mergeBfr);
                lastFragment.setOffset(0);
                lastFragment.setLen(mergeOffset);

                videoBytesReceived += length;
                videoPacket.incSize(length);
                return;
            }
        }

        // Otherwise the chunk becomes its own fragment over the caller's buffer range.
        PacketFragment fragment = new PacketFragment(buffer, offset, length);
        videoPacket.addFragment(fragment);
        videoBytesReceived += length;
    }

    /**
     * continuityCounter holds the counter expected on the next continuation packet.
     */
    class PATHolder
    {
        private byte[] buffer = null;
        private int filledLength = 0;
        private int continuityCounter = -1;
    }

    /**
     * Same as PATHolder, plus the section's program number and program info length, which
     * continuation packets do not carry.
     */
    class PMTHolder
    {
        private byte[] buffer = null;
        private int filledLength = 0;
        private int continuityCounter = -1;
        private int programNumber = 0;
        private int programInfoLength = 0;
    }

    class TempChunk
    {
        public byte[] bytes = null;
        public int offset = 0;
        public int len = 0;

        public TempChunk(byte[] bytes, int offset, int len)
        {
            this.bytes = bytes;
            this.offset = offset;
            this.len = len;
        }
    }
}
