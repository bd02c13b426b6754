/*
 * Runs the client side of an RTSP conversation that fetches a stream's session description and
 * sets up its tracks for a media caster. doConnect opens the connection through the vhost's
 * MediaCasterConnection, and onOpen sends the first request. Each incoming buffer passes through
 * onMessage into decodeMessage, or into decodeMessageInterleaved in interleaved mode;
 * processBuffer and handleResponse then match every parsed reply to its outstanding request by
 * CSeq. Replies drive a chain: the description body is parsed into RTSPTrack objects, tracks are
 * set up one request at a time, and after the last one applyPlayState builds sdpData.
 * sessionStart, doIdle and close later reuse the same CSeq, session id and credential state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Each instance holds the state of one conversation: CSeq counter, outstanding requests,
 * reassembly buffers, track tables and stored credentials.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Smallest array decodeMessage allocates for reassembly; a first chunk larger than this gets
	 * an array of exactly its own size instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Fixed list of command names; the constructor copies each one, lowercased, into commandSet.
	 */
	public static final String[] RTSP_COMMANDS = { Base64.toString(532 / 143, ""), Base64.toString(39 * 45, ""), JSON.regionMatches("", 962 / 146), JSON.regionMatches("", 122 - 69), JSON.regionMatches("", 21 + 51), Base64.toString(-43 - 17, ""), Base64.toString(-28 - 42, ""), Base64.toString(218 / 34, ""), Base64.toString(-24 - -35, ""),
			JSON.regionMatches("", 981 / 163), Base64.toString(-41 - -10, "") };

	private IApplicationInstance appInstance = null;
	private String sdpData = null;
	private String sdpBody = null;

	private String originalUrl = null;
	private String requestUrl = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;

	/**
	 * Next CSeq to send. Every request this class originates takes the current value and then
	 * increments it, so keys in pendingRequests stay unique and ascending.
	 */
	private int cSeqCounter = 1;

	/**
	 * Reassembly state for decodeMessage: bytes [0, pendingLength) have been received and bytes
	 * [0, pendingOffset) already parsed; all three reset once everything is consumed.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	/**
	 * Outstanding requests keyed by CSeq. A reply is looked up by its CSeq; the sorted keys let
	 * handleResponse walk downward and drop the consecutive earlier entries once a later one is
	 * answered.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Track ids chosen for streaming, in description order; nextTrackIndex is the position of the
	 * next one to set up.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Every parsed RTSPTrack by id, including the entry for session-level lines created before the
	 * first media description.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int nextTrackIndex = 0;

	/**
	 * Taken from the first reply that carries one and sent on later requests; sessionTimeout comes
	 * from the same reply and sets the ping interval.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Ping interval used when no session timeout was received; doIdle compares it against elapsed
	 * milliseconds.
	 */
	private int defaultTimeout = 15000;
	private boolean filterUnknownTracks = false;

	private boolean removeUserInfo = true;
	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * Base port of each UDP pair acquired from the RTPContext for a track setup; close releases
	 * every entry.
	 */
	private List<Integer> udpPorts = new ArrayList<Integer>();

	private Set<String> commandSet = new HashSet<String>();

	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * Stays -1 until applyPlayState arms pinging; doIdle does nothing while it is not positive.
	 */
	private long lastActivityTime = -1;
	private int pingIntervalMs = 30000;

	/**
	 * User-info part of the connect URL, kept even when removeUserInfo strips it from requestUrl,
	 * because the 401 handling builds credentials from it.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeAuth = true;
	private boolean authUseFullUri = false;
	/**
	 * Bytes left undecoded at the end of an interleaved buffer; they are prepended to the next
	 * buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Index of the next interleaved channel pair; pair n uses channels 2n and 2n+1.
	 */
	private int interleaveSeq = 0;
	private RTPSession rtpSession = null;

	/**
	 * Interleaved channel number to handler, filled by sessionStart from each track's RTP and RTCP
	 * input port numbers.
	 */
	private Map<Integer, TrackHolder> interleaveTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets found while the monitor is held, delivered by onMessage after decoding returns so
	 * handlers run outside this object's lock.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();

	private String contentBase = null;
	private boolean debugEnabled = false;

	/**
	 * Nonce count shared by the first digest reply and every later AuthInfo.getResponse call; each
	 * use increments it.
	 */
	private int authNonceCounter = 1;
	private boolean resendAuthHeader = true;
	/**
	 * When non-null, every later request gets an authorization header from getResponse; onOpen
	 * clears it.
	 */
	private AuthInfo authInfo = null;

	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	/**
	 * 1 selects interleaved decoding and channel-based track setup; other values take the UDP or
	 * multicast setup path.
	 */
	private int transportMode = 2;
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = true;
	private boolean streamAudioTrack = true;

	/**
	 * Setup target URL to track id, used to find the track named in each entry of the playback
	 * reply's info header.
	 */
	private Map<String, String> trackUriMap = new HashMap<String, String>();

	/**
	 * Settings are applied in order: media-caster properties through a temporary context, then the
	 * caster's own transport mode, then a boolean property forcing mode 1 or 2, then the passed
	 * context, so each step can override the previous ones.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(final RTPSessionDescriptionDataProviderBasic provider, final IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		super();
		this.provider = provider;
		this.appInstance = appInstance;
		mediaCaster = provider.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		WMSProperties mediaCasterProperties = appInstance.getMediaCasterProperties();
		if (mediaCasterProperties != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext mediaCasterContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			mediaCasterContext.loadSettings(mediaCasterProperties);
			applyContext(mediaCasterContext);
			// Only an RTPMediaCaster supplies a transport mode; other casters keep the value set
			// by the properties context.
			if (mediaCaster instanceof RTPMediaCaster)
			{
				transportMode = ((RTPMediaCaster) mediaCaster).getRTPRequestTransportMode();
			}
			if (mediaCasterProperties.containsKey(JSON.regionMatches("", 40 - 41)))
			{
				if (mediaCasterProperties.getPropertyBoolean(Base64.toString(-6 - 30, ""), false))
				{
					transportMode = 1;
				}
				else
				{
					transportMode = 2;
				}
			}
		}
		// The per-connection context is applied last and so takes precedence over the
		// application-wide properties.
		applyContext(context);
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// Debug logging on the class logger turns on debugEnabled regardless of the context
		// setting.
		if (logger.isDebugEnabled())
			debugEnabled = true;
		// setup the command set to lower case
		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			commandSet.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Copies each setting from the context, passing the field's current value to each getter; a
	 * null context leaves every field as it is.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;
		transportMode = context.rtpRequestTransportMode.get(transportMode);
		defaultTimeout = context.rtspValidationFrequency.get(defaultTimeout);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = context.debugRTSPSession.get(debugEnabled);
		urlDecodeAuth = context.rtspURLDecodeAuthentication.get(urlDecodeAuth);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = context.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
	}

	/**
	 * Messages go out at debug level when the logger allows it and at info otherwise, so debug
	 * output enabled through the context still appears.
	 */
	public void logDebug(String msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	public void logDebug(WMSLogger logger, String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	/**
	 * Sends a keep-alive request to requestUrl with the stored session id and authorization. It is
	 * recorded in pendingRequests like any other request so its reply is matched and consumed. A
	 * failure, for instance ioSession being null after onClose, is only logged.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest rtspReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			rtspReq.setCommand(JSON.regionMatches("", 43 - 30));
			rtspReq.setTarget(this.requestUrl);
			rtspReq.setCSeq(cSeqCounter);
			if (authInfo != null)
				rtspReq.addHeader(JSON.regionMatches("", 33 * 51), authInfo.getResponse(rtspReq.getCommand(), rtspReq.getTarget()));
			if (sessionId != null)
				rtspReq.addHeader(JSON.regionMatches("", 63 * 41), sessionId);

			pendingRequests.put(new Integer(cSeqCounter), rtspReq);
			cSeqCounter++;

			provider.rtspMessageHook(rtspReq);

			byte[] reqBytes = rtspReq.getMessage();

			if (debugEnabled)
				logDebug(JSON.regionMatches("", 59 * 15) + rtspReq.getCommand());

			ioSession.write(ByteBuffer.wrap(reqBytes));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 1124 / 214) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Called when the connection opens: clears stored credentials and sends the first request,
	 * marked initial so its reply starts the setup chain. The request goes out on the passed
	 * session, not ioSession, which doConnect sets.
	 */
	public void onOpen(IoSession conn)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest rtspReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				rtspReq.setCommand(JSON.regionMatches("", 14 + 43));
				rtspReq.setTarget(this.requestUrl);
				rtspReq.setCSeq(cSeqCounter);
				rtspReq.setInitialReq(true);
				pendingRequests.put(new Integer(cSeqCounter), rtspReq);
				cSeqCounter++;

				provider.rtspMessageHook(rtspReq);

				byte[] reqBytes = rtspReq.getMessage();

				if (debugEnabled)
					logDebug(Base64.toString(41 - 19, "") + rtspReq.getCommand() + "" + this.requestUrl + "\n" + rtspReq.toString());

				conn.write(ByteBuffer.wrap(reqBytes));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", -59 - 12) + e.toString());
			e.printStackTrace();
		}
		// Add new sessions to singleton registry
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.requestUrl, conn);
	}

	/**
	 * Clearing ioSession makes doIdle, close and sessionStart skip any further writes.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			ioSession = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.toString(-8 + 74, ""));
		// Remove the closed session from registry
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(this.requestUrl, session);
	}

	/**
	 * Buffers waiting for the thread currently decoding; bufferLock guards this list and the
	 * processing flag.
	 */
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
	private boolean processing = false;
	private Object bufferLock = new Object();

	/**
	 * Serializes decoding across I/O threads: a caller that finds processing false becomes the
	 * single worker and drains the queue in arrival order, while any other caller only enqueues
	 * and returns. The lock on this object is held only around each decode, so interleaved packets
	 * are delivered to track handlers without it.
	 */
	public void onMessage(IoSession session, ByteBuffer buffer)
	{
		ByteBuffer tmpBuffer = null;
		synchronized (bufferLock)
		{
			queuedBuffers.add(buffer);
			if (processing == false)
			{
				tmpBuffer = queuedBuffers.remove(0);
				processing = true;
			}
			else
				return;
		}

		do
		{
			// process this buffer
			if (this.transportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, tmpBuffer);
				}
				for (PenndingInterleaveMessage pendingBytes : pendingInterleaved)
				{
					// A null session is passed to the handler; each entry refers to a slice of the
					// buffer decoded just before.
					pendingBytes.messageHandler.handleMessage(null, pendingBytes.data, pendingBytes.offset, pendingBytes.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, tmpBuffer);
				}
			}

			// see if there is another message
			synchronized (bufferLock)
			{
				if (queuedBuffers.size() > 0)
				{
					tmpBuffer = queuedBuffers.remove(0);
				}
				else
				{
					// processing is cleared under the same lock that guards enqueueing, so a
					// buffer added at this moment is either taken by this loop or starts a new
					// worker.
					processing = false;
					return;
				}
			}
		}
		while (true);

	}

	/**
	 * Splits an interleaved stream into binary packets and text messages. A packet starts with
	 * '$', then a channel byte and a 16-bit big-endian length; for example, bytes '$', 2, 0x01,
	 * 0x00 mean channel 2 with 256 payload bytes, so 260 bytes must be present before it is taken.
	 * Anything else is parsed as a text message and passed to processBuffer. An incomplete item
	 * ends the loop and is saved as leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer buffer)
	{
		// Reads the buffer's backing array from index 0 up to its limit.
		byte[] buf = buffer.array();
		int offset = 0;
		int limit = buffer.limit();

		if (leftover != null)
		{
			RtmpLeftover tmplo = leftover;
			leftover = null;

			// Leftover bytes go first, followed by the new data, in a fresh array, so slices
			// already queued from the previous buffer still point to their own array.
			byte[] tmpBuf = new byte[limit + tmplo.len];
			System.arraycopy(tmplo.buffer, tmplo.offset, tmpBuf, 0, tmplo.len);
			System.arraycopy(buf, 0, tmpBuf, tmplo.len, limit);
			buf = tmpBuf;
			limit = buf.length;
		}

		do
		{
			if (buf[offset] == '$')
			{
				// decode the interleaved sub-message
				if (limit - offset < 4)
					break;
				int packetLen = ((buf[offset + 2] & 0x000000FF) << 8) + (buf[offset + 3] & 0x000000FF);
				if (limit - offset < packetLen + 4)
					break;
				int trackNum = buf[offset + 1] & 0x000000FF;
				TrackHolder holder = interleaveTracks.get(new Integer(trackNum));
				// Packets on channels without a registered handler, including every packet before
				// sessionStart fills the map, are skipped but still consumed.
				if (holder != null)
				{
					PenndingInterleaveMessage pendingBytes = new PenndingInterleaveMessage();
					pendingBytes.data = buf;
					pendingBytes.offset = offset + 4;
					pendingBytes.length = packetLen;
					pendingBytes.messageHandler = holder.handler;
					pendingInterleaved.add(pendingBytes);
					if (holder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.regionMatches("", 539 / 80) + trackNum);
						holder.firstPacket = false;
					}
				}
				offset += packetLen + 4;
			}
			else
			{
				// decode the standard RTSP request
				int[] reslen = RTSPRequestMessage.quickParseHeader(buf, offset, limit - offset);
				// A null result means the header is not complete yet; the bytes from offset onward
				// are kept as leftover.
				if (reslen != null)
				{
					int headerLen = reslen[0];
					int contentLen = reslen[1];
					if (limit - offset >= headerLen + contentLen)
					{
						processBuffer(session, buf, offset, headerLen + contentLen);
						offset += headerLen + contentLen;
					}
					else
					{
						// need the whole message
						break;
					}
				}
				else
				{
					// need more data
					break;
				}
			}
		}
		while (offset < limit);

		// The tail is copied out because the source array belongs to the current buffer.
		if (offset < limit)
		{
			byte[] tmpBytes = new byte[limit - offset];
			System.arraycopy(buf, offset, tmpBytes, 0, limit - offset);
			RtmpLeftover tmplo = new RtmpLeftover();
			tmplo.buffer = tmpBytes;
			tmplo.offset = 0;
			tmplo.len = tmpBytes.length;
			leftover = tmplo;
		}
	}

	/**
	 * Appends the buffer to the reassembly array, parses every complete reply from pendingOffset
	 * on, and advances pendingOffset by the bytes consumed. When the array is too small it is
	 * replaced by one sized to exactly the bytes held plus the new data; consumed bytes are copied
	 * along, not compacted. Example: a 3000-byte first chunk gets a 3000-byte array; if 2500 bytes
	 * parse, an 800-byte chunk then forces a 3800-byte array.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer buffer)
	{
		try
		{
			if (buffer != null)
			{
				int bufferLen = buffer.remaining();
				if (pendingBuffer == null)
				{
					pendingOffset = 0;
					pendingLength = 0;
					pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, bufferLen)];
				}
				if (pendingLength + bufferLen > pendingBuffer.length)
				{
					byte[] tmpBuffer = new byte[pendingLength + bufferLen];
					System.arraycopy(pendingBuffer, 0, tmpBuffer, 0, pendingLength);
					pendingBuffer = tmpBuffer;
				}
				buffer.get(pendingBuffer, pendingLength, bufferLen);
				pendingLength += bufferLen;

				int len = processBuffer(session, pendingBuffer, pendingOffset, pendingLength - pendingOffset);
				pendingOffset += len;

				// All processed
				if (pendingOffset == pendingLength)
				{
					pendingOffset = 0;
					pendingLength = 0;
					pendingBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(26 + 97, "") + e.toString());
		}
	}

	/**
	 * Parses replies one after another while getResponseLength reports a complete message that
	 * fits in the remaining length, then hands each to handleResponse. Parsing all before handling
	 * means a parse error stops at that message but the ones before it are still handled. The
	 * returned count covers only parsed messages, so the caller keeps the rest.
	 */
	private final int processBuffer(IoSession session, byte[] buf, int offset, int length)
	{
		int totalLen = 0;

		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> msgs = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		// look for messages
		try
		{
			do
			{
				int len = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buf, offset, length);
				// A result of 0 means no complete message yet, and a length beyond the data means
				// the message is still arriving.
				if (len == 0 || len > length)
					break;
				// process the message
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext(contentBase == null ? Base64.toString(737 / 120, "") : contentBase);
				response.parseMessage(buf, offset, len);
				msgs.add(response);
				offset += len;
				length -= len;
				totalLen += len;
			}
			while (length != 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(47 * 33, "") + e.toString());
		}
		// handle the messages
		try
		{
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse msg : msgs)
			{
				handleResponse(session, msg);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(31 - -44, "") + e.toString());
		}

		return totalLen;
	}

	/**
	 * Routes one parsed message. If its protocol field matches a fixed value, it is treated as a
	 * request from the server and answered with the same command and CSeq, plus the session id and
	 * stored authorization. Otherwise it is matched to the pending request with the same CSeq; a
	 * negative or unknown CSeq is only logged.
	 */
	private final void handleResponse(IoSession session, final RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			// look for a cseq
			int cSeq = response.getCSeq();
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(347 / 63, ""));
				return;
			}

			String protocol = response.getProtocol();
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debugEnabled)
				logDebug(logger, Base64.toString(-24 + 60, "") + response.toString());
			if (protocol.equalsIgnoreCase(JSON.regionMatches("", 754 / 117)))
			{
				// the server sent a request
				if (sessionId == null)
				{
					String parsedId = response.getSessionId();
					if (parsedId != null)
					{
						sessionId = parsedId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				RTPSessionDescriptionDataProviderBasicRTSPRequest rtspReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				rtspReq.setCommand(response.getResponse());
				rtspReq.setTarget(JSON.regionMatches("", 960 / 233));
				rtspReq.setProtocol(Base64.toString(7 * 43, ""));
				if (sessionId != null)
					rtspReq.addHeader(JSON.regionMatches("", 111 + 84), sessionId);
				if (authInfo != null)
					rtspReq.addHeader(Base64.toString(4 - 5, ""), authInfo.getResponse(rtspReq.getCommand(), rtspReq.getTarget()));
				// The reply reuses the server's CSeq and does not touch cSeqCounter or
				// pendingRequests.
				rtspReq.setCSeq(response.getCSeq());

				provider.rtspMessageHook(rtspReq);

				if (debugEnabled)
					logDebug(logger, JSON.regionMatches("", 62 - -56) + rtspReq.getCommand() + " " + rtspReq.getTarget() + " " + rtspReq.getProtocol() + Base64.toString(-29 - 17, "") + response.getCSeq() + Base64.toString(28 - 42, "") + sessionId);

				ByteBuffer out = ByteBuffer.wrap(rtspReq.getMessage());
				session.write(out);
			}
			else
			{
				// look for the request
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cSeq));
				if (request != null)
				{
					handleRequestResponse(session, request, response);
					// Removes entries with keys cSeq-1, cSeq-2 and so on until the first missing
					// key; for example, answering 5 with 2, 3 and 4 pending drops 4 and 3 only if
					// both exist. The matched entry itself stays in the map, and its handled flag
					// stops it being processed twice.
					for (cSeq--; pendingRequests.remove(new Integer(cSeq)) != null; cSeq--)
						;
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 721 / 141) + cSeq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", -36 - 37) + e.toString());
		}
	}

	/**
	 * Acts on the reply to one of our requests. A 401 leads to a single retry with credentials
	 * built from userInfo. Otherwise the command of the original request picks the next step: the
	 * initial request's reply sends a follow-up request, the reply carrying the description body
	 * is parsed into tracks and starts the first track setup, each setup reply stores its
	 * transport and sets up the next track or builds sdpData, one reply feeds RTP timing into the
	 * tracks, and one closes the connection.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
				logDebug(Base64.toString(41 * 33, "") + request.getCommand() + Base64.toString(59 * 61, "") + response.getHeader(JSON.regionMatches("", 32 - -9)) + Base64.toString(31 + 106, "") + response.getStatus() + JSON.regionMatches("", 55 * 5) + request.isHandled());

			// A request answered once is ignored if another reply with the same CSeq arrives.
			if (request.isHandled())
				return;

			int status = response.getStatus();
			if (sessionId == null)
			{
				String parsedId = response.getSessionId();
				if (parsedId != null)
				{
					sessionId = parsedId;
					sessionTimeout = response.getSessionTimeout();
				}
			}
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			// check for the auth required ...
			if (status == 401)
			{
				// A request that was itself the retry with credentials is not retried again, so a
				// rejected login cannot loop.
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.toString(3 * 3, "") + status + Base64.toString(-6 - -30, ""));
				}
				else if (userInfo != null)
				{
					// Splits userInfo at a separator into username and password; without a
					// separator the whole value is the username and the password is empty.
					int split = userInfo.indexOf("");
					String username = userInfo;
					String password = "";
					if (split >= 0)
					{
						password = userInfo.substring(split + 1);
						username = userInfo.substring(0, split);
					}
					// URL decoding happens only when enabled; if decoding fails, the raw value is
					// kept.
					if (urlDecodeAuth)
					{
						if (password != null)
						{
							try
							{
								password = URLDecoder.decode(password, Base64.toString(43 * 37, ""));
							}
							catch (Exception e)
							{
							}
						}
						if (username != null)
						{
							try
							{
								username = URLDecoder.decode(username, Base64.toString(17 * 63, ""));
							}
							catch (Exception e)
							{
							}
						}
					}
					String digestHeader = null;
					String basicHeader = null;
					String authHeader = null;
					// The last challenge header is kept for logging; the digest-style challenge
					// wins when both styles are offered, since it is checked first below.
					for (String authHeaderIter : response.getHeaderList(Base64.toString(1217 / 210, "")))
					{
						authHeader = authHeaderIter;
						if (authHeader.toLowerCase().startsWith(Base64.toString(398 / 82, "")))
						{
							digestHeader = authHeader;
						}
						else if (authHeader.toLowerCase().startsWith(Base64.toString(121 - 80, "")))
						{
							basicHeader = authHeader;
						}
					}

					if (digestHeader != null)
					{
						Map<String, String> clientHeaderMap = AuthenticationUtils.parseAuthenticationValues(digestHeader.substring(JSON.regionMatches("", 322 / 47).length()));
						String nonceCount = null;
						String cnonce = null;
						String uri = null;

						// The digest uri is either the full request URL without user info or only
						// its path, depending on authUseFullUri; if the URL cannot be parsed, uri
						// stays null unless the challenge supplies one.
						try
						{
							URI tempUri = new URI(requestUrl);
							URI strippedUri = new URI(tempUri.getScheme(), null, tempUri.getHost(), tempUri.getPort(), tempUri.getPath(), tempUri.getQuery(), tempUri.getFragment());
							if (authUseFullUri)
								uri = strippedUri.toString();
							else
								uri = tempUri.getPath();
						}
						catch (Exception e)
						{
						}
						String method = request.getCommand();
						String realm = clientHeaderMap.get(Base64.toString(760 / 206, ""));
						String nonce = clientHeaderMap.get(Base64.toString(-49 - -42, ""));
						String qop = clientHeaderMap.get(JSON.regionMatches("", 15 * 25));
						if (clientHeaderMap.containsKey(Base64.toString(-14 - 46, "")))
							uri = clientHeaderMap.get(JSON.regionMatches("", 1254 / 185));
						// A quality-of-protection value in the challenge requires a client nonce,
						// here 4 random bytes encoded as hex, and the shared nonce count, which is
						// then incremented.
						if (qop != null)
						{
							byte[] rndBytes = new byte[4];
							new Random(System.currentTimeMillis()).nextBytes(rndBytes);
							cnonce = BufferUtils.encodeHexString(rndBytes);
							nonceCount = authNonceCounter + "";
							while (nonceCount.length() < 8)
							{
								nonceCount = "" + nonceCount;
							}
							authNonceCounter++;
						}
						// Stored credentials let every later request carry authorization through
						// AuthInfo.getResponse; with resendAuthHeader off, only this retry is
						// authorized.
						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							authInfo.method = method;
							authInfo.uri = uri;
							authInfo.username = username;
							authInfo.password = password;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.qop = qop;
							authInfo.nonceCount = nonceCount;
							authInfo.cnonce = cnonce;
						}
						String auth = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);

						String authenticateHeader = "" + JSON.regionMatches("", 46 - -36) + username + "";
						authenticateHeader += JSON.regionMatches("", 65 - 24) + realm + "";
						authenticateHeader += JSON.regionMatches("", 33 * 41) + nonce + "";
						authenticateHeader += Base64.toString(79 + 39, "") + uri + "";
						if (qop != null)
						{
							authenticateHeader += Base64.toString(55 * 31, "") + qop + "";
							authenticateHeader += Base64.toString(104 - 2, "") + nonceCount;
							authenticateHeader += Base64.toString(19 * 23, "") + cnonce + "";
						}

						authenticateHeader += JSON.regionMatches("", 109 + 17) + auth + "";

						// The retry is a copy of the rejected request under a fresh CSeq, flagged
						// as an auth response so a second 401 ends the attempt.
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = request.clone();
						req.setCSeq(cSeqCounter);
						req.addHeader(JSON.regionMatches("", 66 + 103), JSON.regionMatches("", -2 - 43) + authenticateHeader);
						req.setAuthResponse(true);

						pendingRequests.put(new Integer(cSeqCounter), req);
						cSeqCounter++;

						provider.rtspMessageHook(req);

						if (debugEnabled)
							logDebug(JSON.regionMatches("", 49 * 7) + req.getCommand() + "\n" + req.toString());

						session.write(ByteBuffer.wrap(req.getMessage()));
					}
					else if (basicHeader != null)
					{
						// The parsed values are not used; the basic credential is the Base64 of
						// the raw, undecoded userInfo.
						AuthenticationUtils.parseAuthenticationValues(basicHeader.substring(JSON.regionMatches("", 61 * 13).length()));

						String basicAuth = "" + " " + Base64.encodeBytes(userInfo.getBytes());

						if (resendAuthHeader)
						{
							authInfo = new AuthInfo();
							// precomputedAuth makes getResponse return this same value for every
							// later request.
							authInfo.precomputedAuth = Base64.toString(55 * 33, "") + basicAuth;
						}

						RTPSessionDescriptionDataProviderBasicRTSPRequest req = request.clone();
						req.setCSeq(cSeqCounter);
						req.addHeader(JSON.regionMatches("", 90 + 54), Base64.toString(45 * 13, "") + basicAuth);
						req.setAuthResponse(true);
						pendingRequests.put(new Integer(cSeqCounter), req);
						cSeqCounter++;

						provider.rtspMessageHook(req);

						if (debugEnabled)
							logDebug(JSON.regionMatches("", 360 / 66) + req.getCommand() + "\n" + req.toString());

						session.write(ByteBuffer.wrap(req.getMessage()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 53 * 7) + status + JSON.regionMatches("", -30 - -4) + authHeader);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 1257 / 215) + status + JSON.regionMatches("", 446 / 103));
				}
			}
			else
			{
				// determine the appropriate handling
				if (request.getCommand().equals(JSON.regionMatches("", 871 / 195)))
				{
					// Only the initial request's reply triggers the follow-up; replies to other
					// requests with this command change nothing.
					if (request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.setCommand(JSON.regionMatches("", -5 - 46));
						req.setTarget(this.requestUrl);
						req.addHeader(JSON.regionMatches("", 113 + 57), "");
						req.setCSeq(cSeqCounter);
						if (authInfo != null)
							req.addHeader(Base64.toString(3 * 15, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));

						pendingRequests.put(new Integer(cSeqCounter), req);
						cSeqCounter++;

						provider.rtspMessageHook(req);

						if (debugEnabled)
							logDebug(JSON.regionMatches("", 105 - 33) + req.getCommand() + "\n" + req.toString());

						ByteBuffer out = ByteBuffer.wrap(req.getMessage());
						session.write(out);
					}
				}
				else
				{
					if (request.getCommand().equals(JSON.regionMatches("", 21 - 13)))
					{
						if (status != 200)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 11 + 113) + status);
						}
						else
						{
							// A content base header, when present, replaces the stored one and is
							// later used to build track and playback targets.
							String contentBase = response.getHeader(Base64.toString(33 * 35, ""));
							if (contentBase != null)
								this.contentBase = contentBase;
							// the sdp data is in the body
							sdpBody = response.getBodyAsString();

							if (sdpBody != null)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(null);
								if (debugEnabled)
									logDebug(logger, sdpBody);
								// Parsing starts over, so a second description replaces earlier
								// tracks; nextTrackIndex is not reset.
								trackIds.clear();
								tracks.clear();
								// session-level lines
								RTSPTrack dataTrack = new RTSPTrack();
								dataTrack.trackId = Base64.toString(47 * 3, "");
								tracks.put(dataTrack.trackId, dataTrack);
								// normalize the line breaks
								sdpBody = sdpBody.replace(Base64.toString(27 - 39, ""), "\n").replace("\r", "\n");

								String[] lines = sdpBody.split("\n");
								boolean inMediaDesc = false;
								String defaultConnectionData = null;
								int defaultTTL = -1;
								boolean defaultMulti = false;
								String currentMedia = "";
								for (int i = 0; i < lines.length; i++)
								{
									String line = lines[i].trim();
									// A media-description line starts a new track that inherits
									// the session-level address, multicast flag and positive TTL.
									// Its second field is read as a port, giving clientPort and
									// clientPort+1; for port 5000 that is 5000 and 5001. A bad
									// port leaves both at 0.
									if (line.startsWith(Base64.toString(547 / 100, "")))
									{
										// start of a media description
										dataTrack = new RTSPTrack();
										if (defaultConnectionData != null)
										{
											dataTrack.destination = defaultConnectionData;
											dataTrack.multicast = defaultMulti;
										}
										if (defaultTTL > 0)
										{
											dataTrack.ttl = defaultTTL;
										}
										String[] mediaSplit = line.substring(2).split(Base64.toString(39 * 21, ""));
										if (mediaSplit.length > 1)
										{
											try
											{
												currentMedia = mediaSplit[0];
												String mediaPortStr = mediaSplit[1].split("")[0];
												int mediaPort = Integer.parseInt(mediaPortStr);
												if (mediaPort > 0)
												{
													dataTrack.clientPort = mediaPort;
													dataTrack.clientCPort = mediaPort + 1;
												}
											}
											catch (Exception e)
											{
											}
										}
										inMediaDesc = true;
									}
									else if (line.startsWith(Base64.toString(-15 - -45, "")))
									{
										// the connection line
										String data = line.substring(2).trim();
										if (data.length() > 0)
										{
											String[] dataSplit = data.split(Base64.toString(77 + 69, ""));
											if (dataSplit.length >= 3)
											{
												String connectionData = dataSplit[2].trim();
												String ttlStr = null;
												int sepIdx = connectionData.indexOf("");
												if (sepIdx >= 0)
												{
													ttlStr = connectionData.substring(sepIdx + 1);
													connectionData = connectionData.substring(0, sepIdx);
												}
												if (ttlStr != null)
												{
													int ttl = -1;
													try
													{
														ttl = Integer.parseInt(ttlStr);
													}
													catch (Exception ex)
													{
													}
													if (ttl > 0)
													{
														if (inMediaDesc == false)
															defaultTTL = ttl;
														else
															dataTrack.ttl = ttl;
													}
												}
												boolean multi = NetworkUtils.isAddressMulticast(connectionData);
												if (inMediaDesc == false)
												{
													defaultConnectionData = connectionData;
													defaultMulti = multi;
												}
												else
												{
													dataTrack.destination = connectionData;
													dataTrack.multicast = multi;
												}
											}
										}
									}
									else if (line.startsWith(Base64.toString(41 * 25, "")))
									{
										int idx = line.indexOf("");
										if (idx >= 0)
										{
											String media = line.substring(idx + 1);
											if (inMediaDesc)
											{
												boolean streamTrack;
												if (currentMedia.toLowerCase().indexOf(Base64.toString(29 * 13, "")) >= 0)
												{
													streamTrack = streamAudioTrack;
												}
												else if (currentMedia.toLowerCase().indexOf(JSON.regionMatches("", 1127 / 211)) >= 0)
												{
													streamTrack = streamVideoTrack;
												}
												else
												{
													streamTrack = !filterUnknownTracks;
												}

												if (streamTrack)
												{
													trackIds.add(media);
													dataTrack.trackId = media;
													tracks.put(dataTrack.trackId, dataTrack);
												}
											}
										}
									}
									// Every line, including the one that opened a media
									// description, goes to the current track.
									dataTrack.lines.add(line);
								}
								// If no track was chosen but a media description was seen, the
								// last one is registered under a fallback id so setup can still
								// proceed.
								if (trackIds.size() <= 0 && dataTrack != null)
								{
									if (inMediaDesc)
									{
										// no media descriptions we can configure, start with what we have
										String tmpTrackId = "";
										trackIds.add(tmpTrackId);
										dataTrack.trackId = tmpTrackId;
										tracks.put(dataTrack.trackId, dataTrack);
									}
								}

								if (debugEnabled)
								{
									String tracksString = "";
									for (String trackName : tracks.keySet())
									{
										if (tracksString.length() > 0)
											tracksString += "";
										if (trackName.length() <= 0)
											trackName = JSON.regionMatches("", 42 - 30);
										tracksString += trackName;
									}
									logDebug(Base64.toString(876 / 176, "") + trackIds.size() + JSON.regionMatches("", 31 * 11) + tracksString + "");
								}

								// Starts the chain by setting up only the first track; each later
								// track is requested from the reply to the previous setup.
								if (trackIds.size() > nextTrackIndex)
								{
									String trackId = trackIds.get(nextTrackIndex);
									RTSPTrack track = tracks.get(trackId);
									nextTrackIndex++;

									RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
									req.setCommand(JSON.regionMatches("", 44 + 123));
									String target = null;
									// A track id containing a fixed marker is used as the target
									// unchanged; otherwise it is appended to the content base, or
									// inserted into requestUrl when content base is unused or
									// missing.
									if (trackId.indexOf(JSON.regionMatches("", 17 * 35)) >= 0)
									{
										target = trackId;
									}
									else
									{
										if (useContentBase && contentBase != null)
										{
											// use the content base ...
											target = this.contentBase + trackId;
											if (this.contentBase.endsWith("") == false && trackId.startsWith("") == false)
											{
												target = this.contentBase + "" + trackId;
											}
										}
										else
										{
											int pathStart = this.requestUrl.indexOf("");
											if (pathStart >= 0)
											{
												target = this.requestUrl.substring(0, pathStart) + "" + trackId + this.requestUrl.substring(pathStart);
											}
											else
											{
												target = this.requestUrl + "" + trackId;
											}
										}
									}
									req.setTarget(target);
									track.rtpUrl = target;
									this.trackUriMap.put(target, trackId);
									if (sessionId != null)
										req.addHeader(Base64.toString(576 / 152, ""), sessionId);
									// In interleaved mode the transport asks for channels 2n and
									// 2n+1: the first track gets 0 and 1, the second 2 and 3.
									if (transportMode == 1)
									{
										req.addHeader(Base64.toString(296 / 66, ""), JSON.regionMatches("", 19 - -9) + ((this.interleaveSeq << 1) + 0) + "" + ((this.interleaveSeq << 1) + 1));
										this.interleaveSeq++;
									}
									else
									{
										// The multicast flag, address, ports and TTL here come
										// from the parsed description, not from any transport
										// reply.
										if (track.multicast)
										{
											req.addHeader(JSON.regionMatches("", 101 + 114), Base64.toString(61 * 41, "") + track.destination + JSON.regionMatches("", 56 + 10) + track.clientPort + "" + track.clientCPort + (track.ttl > 0 ? JSON.regionMatches("", 61 - 28) + track.ttl : ""));
										}
										else
										{
											// Each unicast setup takes a new UDP port pair,
											// recorded so close can release it.
											int udpPortNum = rtpContext.acquireUDPPortPair();
											udpPorts.add(new Integer(udpPortNum));
											req.addHeader(JSON.regionMatches("", -29 - -35), Base64.toString(605 / 146, "") + udpPortNum + "" + (udpPortNum + 1));
										}
									}
									if (blockSize > 0)
									{
										req.addHeader(JSON.regionMatches("", 3 * 39), blockSize + "");
									}
									req.setCSeq(cSeqCounter);
									if (authInfo != null)
										req.addHeader(JSON.regionMatches("", 26 - 50), authInfo.getResponse(req.getCommand(), req.getTarget()));
									// The track id travels on the request so the reply can be
									// matched back to its track.
									req.setTrackId(trackId);

									pendingRequests.put(new Integer(cSeqCounter), req);
									cSeqCounter++;

									provider.rtspMessageHook(req);

									if (debugEnabled)
										logDebug(Base64.toString(127 + 67, "") + req.getCommand() + "\n" + req.toString());
									session.write(ByteBuffer.wrap(req.getMessage()));
								}
							}
						}
					}
					else if (request.getCommand().equals(JSON.regionMatches("", 323 / 72)))
					{
						// Stores the transport header from the setup reply on its track; RTSPTrack
						// parses it on first use of a getter.
						String trackId = request.getTrackId();

						// save the transport description
						RTSPTrack track = tracks.get(trackId);
						if (track != null)
							track.transport = response.getHeader(JSON.regionMatches("", -8 - -39));
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 61 * 57) + trackId);

						// The next track is set up only after the previous reply, so setups never
						// overlap and are sent in description order.
						if (trackIds.size() > nextTrackIndex)
						{
							// request the next track
							trackId = trackIds.get(nextTrackIndex);
							track = tracks.get(trackId);
							nextTrackIndex++;
							RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							req.setCommand(Base64.toString(49 * 13, ""));
							String target = null;
							if (trackId.indexOf(Base64.toString(13 - 7, "")) >= 0)
							{
								target = trackId;
							}
							else
							{
								if (useContentBase && contentBase != null)
								{
									// use the content base ...
									target = contentBase + trackId;
									if (contentBase.endsWith("") == false && trackId.startsWith("") == false)
									{
										target = contentBase + "" + trackId;
									}
								}
								else
								{
									int pathStart = this.requestUrl.indexOf("");
									if (pathStart >= 0)
									{
										target = this.requestUrl.substring(0, pathStart) + "" + trackId + this.requestUrl.substring(pathStart);
									}
									else
									{
										target = this.requestUrl + "" + trackId;
									}
								}
							}
							req.setTarget(target);
							track.rtpUrl = target;
							this.trackUriMap.put(target, trackId);
							if (sessionId != null)
								req.addHeader(Base64.toString(13 * 21, ""), sessionId);
							if (transportMode == 1)
							{
								req.addHeader(JSON.regionMatches("", 31 * 43), Base64.toString(22 + 29, "") + ((this.interleaveSeq << 1) + 0) + "" + ((this.interleaveSeq << 1) + 1));
								this.interleaveSeq++;
							}
							else
							{
								if (track.multicast)
								{
									req.addHeader(Base64.toString(31 * 31, ""), JSON.regionMatches("", 62 + 24) + track.destination + Base64.toString(1060 / 153, "") + track.clientPort + "" + track.clientCPort + (track.ttl > 0 ? JSON.regionMatches("", 59 - -11) + track.ttl : ""));
								}
								else
								{
									int udpPortNum = rtpContext.acquireUDPPortPair();
									udpPorts.add(new Integer(udpPortNum));
									req.addHeader(JSON.regionMatches("", 523 / 132), Base64.toString(598 / 182, "") + udpPortNum + "" + (udpPortNum + 1));
								}
							}
							if (blockSize > 0)
							{
								req.addHeader(JSON.regionMatches("", 3 * 29), blockSize + "");
							}
							req.setCSeq(cSeqCounter);
							if (authInfo != null)
								req.addHeader(Base64.toString(206 / 40, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
							req.setTrackId(trackId);

							pendingRequests.put(new Integer(cSeqCounter), req);
							cSeqCounter++;
							session.write(ByteBuffer.wrap(req.getMessage()));

							if (debugEnabled)
								logDebug(JSON.regionMatches("", 903 / 176) + req.getCommand() + "\n" + req.toString());

							provider.rtspMessageHook(req);
						}
						else
						{
							// all tracks are set up, build the sdp
							applyPlayState();
						}
					}
					else if (request.getCommand().equals(Base64.toString(1440 / 218, "")))
					{
						// Only interleaved mode uses this reply, and only once sessionStart has
						// stored the RTPSession.
						if (transportMode == 1)
						{
							if (rtpSession != null)
							{
								RTPStream stream = rtpSession.getRTSPStream();
								if (stream != null)
								{
									String rtpinfo = response.getHeader(Base64.toString(-53 - 2, ""));
									if (rtpinfo != null)
									{
										rtpinfo = rtpinfo.trim();
										if (rtpinfo.length() > 0)
										{
											long now = RTCPUtils.toNtpTime(System.currentTimeMillis());
											// The header holds one entry per track; each entry is
											// a list of key/value options giving the track URL,
											// RTP timestamp and sequence number. Unparsable
											// numbers stay -1 and are ignored.
											String[] rtpinfos = rtpinfo.split(Base64.toString(3 * 47, ""));
											for (int iidx = 0; iidx < rtpinfos.length; iidx++)
											{
												String trackInfoOpts = rtpinfos[iidx].trim();
												if (trackInfoOpts.length() > 0)
												{
													String url = null;
													long seq = -1;
													long rtpTime = -1;
													String[] infoArr = trackInfoOpts.split(Base64.toString(354 / 68, ""));
													for (int i = 0; i < infoArr.length; i++)
													{
														String opt = infoArr[i].trim();
														if (opt.length() > 0)
														{
															String val = null;
															String key = opt;
															int idx = opt.indexOf("");
															if (idx >= 0)
															{
																key = opt.substring(0, idx).trim();
																val = opt.substring(idx + 1).trim();
															}
															if (key.equalsIgnoreCase(JSON.regionMatches("", 163 / 40)))
															{
																url = val;
															}
															else if (key.equalsIgnoreCase(JSON.regionMatches("", 1024 / 200)))
															{
																try
																{
																	rtpTime = Long.parseLong(val);
																}
																catch (Exception e)
																{
																}
															}
															else if (key.equalsIgnoreCase(Base64.toString(48 + 10, "")))
															{
																try
																{
																	seq = Long.parseLong(val);
																}
																catch (Exception e)
																{
																}
															}
														}
													}
													if (url != null)
													{
														if (rtpTime >= 0 || seq >= 0)
														{
															RTPTrack track = null;
															if (track == null)
															{
																// look up the track by its setup url
																String trackId = this.trackUriMap.get(url);
																if (trackId != null)
																{
																	track = stream.getTrack(trackId);
																}
															}
															if (track == null)
															{
																// see if we can pull the track out of the url
																String trackName = url;
																int idx = url.lastIndexOf("");
																if (idx >= 0)
																{
																	trackName = url.substring(idx + 1);
																}
																if (trackName != null)
																	track = stream.getTrack(trackName);
															}
															if (track != null)
															{
																// With a timestamp, a synthesized sender report
																// pairing the current NTP time with that timestamp
																// is queued for the track's RTCP handler and
																// delivered by onMessage after decoding. With only a
																// sequence number, it and the current time are
																// stored on the track.
																if (rtpTime >= 0)
																{
																	byte[] bytes = RTCPUtils.createSenderReport(track, now, rtpTime, 0, 0);
																	// A report that cannot be built skips this entry,
																	// including its log line and resync change.
																	if (bytes == null)
																		continue;
																	PenndingInterleaveMessage pendingBytes = new PenndingInterleaveMessage();
																	pendingBytes.data = bytes;
																	pendingBytes.offset = 0;
																	pendingBytes.length = bytes.length;
																	pendingBytes.messageHandler = track.getRTCPMessageHandler();
																	pendingInterleaved.add(pendingBytes);
																}
																else if (seq >= 0)
																{
																	track.setRTPInfoSeq(seq);
																	track.setRTPInfoNTPTime(now);
																}
																WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.regionMatches("", 44 - 14) + seq + Base64.toString(111 + 96, "") + rtpTime + Base64.toString(-52 - -2, "") + url);
																// Turns off resynchronizing audio and video on
																// sender reports for the whole stream once any track
																// is timed from this header.
																stream.setResyncAudioVideoOnSR(false);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					else if (request.getCommand().equals(JSON.regionMatches("", 27 * 17)))
					{
						// close the connection
						session.close();
					}
				}
			}
			// Reached only when the branches above did not throw, so a failed reply leaves the
			// request open to a later reply with the same CSeq.
			request.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(33 - -48, "") + e.toString());
		}
	}

	/**
	 * Builds the description other components read through getSDPData. Session-level lines are
	 * copied except those with one prefix, then an optional bind-address line, then each chosen
	 * track's lines with the media line rewritten. The port comes from the transport reply, or 0
	 * in interleaved mode, and SSRC, multicast and interleaved port lines follow. Finally sdpData
	 * is published and keep-alive pinging is armed.
	 */
	private final void applyPlayState()
	{
		try
		{
			// build/munge the sdp
			String mySDPData = "";
			RTSPTrack globalTrack = tracks.get(JSON.regionMatches("", -9 - -41));
			if (globalTrack != null)
			{
				for (String line : globalTrack.lines)
				{
					if (line.startsWith(Base64.toString(1116 / 220, "")) == false)
						mySDPData += line + Base64.toString(120 + 114, "");
				}
			}
			if (this.bindIpAddress != null)
			{
				mySDPData += Base64.toString(57 * 49, "") + this.bindIpAddress + JSON.regionMatches("", 31 * 25);
			}

			for (String trackId : trackIds)
			{
				RTSPTrack track = tracks.get(trackId);
				if (track != null)
				{
					int defaultPayloadType = -1;
					boolean hasRtpMap = false;
					String streamType = null;
					for (String line : track.lines)
					{
						String mySSRC = null;
						String controlPort = null;
						String management = null;
						if (line.startsWith(Base64.toString(6 - 55, "")))
						{
							hasRtpMap = true;
						}
						else if (line.startsWith(Base64.toString(599 / 126, "")))
						{
							// For a media line whose fields after the two-character prefix are A,
							// B, C and 96, B is replaced by the port, A lowercased becomes the
							// stream type and 96 the payload type used for a default mapping.
							String[] rtpMapSplit = line.substring(2).split(JSON.regionMatches("", -43 - 20));
							int port = track.getClientPort();
							if (transportMode == 1)
								port = 0;
							if (rtpMapSplit.length > 1)
								rtpMapSplit[1] = port + "";

							if (rtpMapSplit.length > 0)
							{
								streamType = rtpMapSplit[0].trim().toLowerCase();
							}
							if (rtpMapSplit.length > 3)
							{
								try
								{
									defaultPayloadType = Integer.parseInt(rtpMapSplit[3].trim());
								}
								catch (Exception e)
								{
								}
							}
							line = Base64.toString(771 / 126, "");
							for (int i = 0; i < rtpMapSplit.length; i++)
							{
								if (i > 0)
									line += " ";
								line += rtpMapSplit[i];
							}

							long ssrc = track.getSSRC();
							if (ssrc > 0)
								mySSRC = Base64.toString(636 / 108, "") + ssrc + JSON.regionMatches("", -4 - -19);
							if (transportMode == 1)
							{
								controlPort = Base64.toString(-61 + 109, "") + track.getClientPort() + "" + track.getClientCPort();
							}
							if (track.multicast)
							{
								// add on destination and ttl
								management = JSON.regionMatches("", 79 + 19) + track.getDestination() + (track.getTTL() > 0 ? "" + track.getTTL() : "");
							}
						}
						// Lines with one fixed prefix are left out of the output.
						if (line.startsWith(JSON.regionMatches("", 277 / 72)) == false)
							mySDPData += line + Base64.toString(-50 - 17, "");

						if (management != null)
							mySDPData += management + JSON.regionMatches("", 88 + 17);
						if (mySSRC != null)
							mySDPData += mySSRC + JSON.regionMatches("", 51 - 18);
						if (controlPort != null)
							mySDPData += controlPort + JSON.regionMatches("", 9 - 57);
					}
					// A default mapping is added only when the track had no mapping line, its
					// media line gave a numeric payload type and a default is configured for that
					// stream type.
					if (hasRtpMap == false && defaultPayloadType >= 0 && streamType != null)
					{
						// parse the type
						String rtpMapAdd = null;
						if (streamType.equals(Base64.toString(491 / 142, "")))
						{
							if (this.defaultVideoRtpMap != null)
								rtpMapAdd = Base64.toString(188 / 48, "") + defaultPayloadType + " " + this.defaultVideoRtpMap;
							Base64.toString(-24 - -49, "");
						}
						else if (streamType.equals(Base64.toString(-45 - -25, "")))
						{
							if (this.defaultAudioRtpMap != null)
								rtpMapAdd = JSON.regionMatches("", 752 / 156) + defaultPayloadType + " " + this.defaultAudioRtpMap;
							Base64.toString(1179 / 226, "");
						}
						if (rtpMapAdd != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.toString(29 * 41, "") + streamType + Base64.toString(447 / 73, "") + rtpMapAdd);
							mySDPData += rtpMapAdd + Base64.toString(48 + 54, "");
						}
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, mySDPData);
			synchronized (this)
			{
				sdpData = mySDPData;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.regionMatches("", 959 / 214) + sessionId + Base64.toString(47 - -34, "") + sessionTimeout);
				// A positive session timeout gives a ping interval of half its value, so 60000
				// gives 30000; otherwise defaultTimeout is used. With neither positive,
				// lastActivityTime stays -1 and doIdle never pings.
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{
					if (sessionTimeout > 0)
					{
						pingIntervalMs = sessionTimeout / 2;
					}
					else if (defaultTimeout > 0)
					{
						pingIntervalMs = defaultTimeout;
					}
					lastActivityTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 45 * 61) + e.toString());
		}
	}

	public synchronized void onIdle(IoSession session)
	{

	}

	/**
	 * Sends a keep-alive when at least pingIntervalMs has passed since the last one.
	 * lastActivityTime is set only here and in applyPlayState, so pings follow a fixed schedule
	 * regardless of incoming traffic.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession != null && lastActivityTime > 0)
			{
				long now = System.currentTimeMillis();
				if (now - lastActivityTime >= pingIntervalMs)
				{
					lastActivityTime = now;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(68 + 50, "") + e.toString());
		}
	}

	/**
	 * Null until applyPlayState has run after the last track setup.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Drops the RTP session and channel map, returns every acquired UDP port pair, then, if still
	 * connected, sends a final request and waits for the write to finish before closing the
	 * session.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleaveTracks.clear();
		RTPContext rtpContext = this.appInstance.getVHost().getRTPContext();
		for (Integer udpPortNum : udpPorts)
		{
			rtpContext.releaseUDPPortPair(udpPortNum);
		}
		udpPorts.clear();

		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest rtspReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			rtspReq.setCommand(JSON.regionMatches("", 11 * 17));
			rtspReq.setTarget(this.requestUrl);
			if (sessionId != null)
				rtspReq.addHeader(Base64.toString(13 * 33, ""), sessionId);
			rtspReq.setCSeq(cSeqCounter);
			if (authInfo != null)
				rtspReq.addHeader(JSON.regionMatches("", 102 + 88), authInfo.getResponse(rtspReq.getCommand(), rtspReq.getTarget()));

			pendingRequests.put(new Integer(cSeqCounter), rtspReq);
			cSeqCounter++;

			provider.rtspMessageHook(rtspReq);

			byte[] reqBytes = rtspReq.getMessage();

			if (debugEnabled)
				logDebug(Base64.toString(23 * 47, "") + rtspReq.getCommand() + "\n" + rtspReq.toString());

			WriteFuture wf = ioSession.write(ByteBuffer.wrap(reqBytes));

			// The session is closed only when the write returned a future to wait on.
			if (wf != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.toString(5 * 27, ""));
				try
				{
					wf.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(29 * 63, "") + e.toString());
				}

				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 827 / 216) + e.toString());
				}
			}
		}
	}

	/**
	 * Stores the URL, extracts host, port, credentials and path, and connects through the vhost's
	 * MediaCasterConnection. Returns true only when a session was obtained; the first request is
	 * sent later by onOpen. A URL without a host fails without trying to connect.
	 */
	public synchronized boolean doConnect(String requestUrl, int timeout)
	{
		boolean ret = false;
		originalUrl = requestUrl;
		this.requestUrl = requestUrl;
		this.userInfo = null;
		// parse the url
		String request = "";
		// Port 554, the standard RTSP port, is used when the URL gives none.
		int port = 554;
		String host = null;
		try
		{
			URI tempUri = new URI(requestUrl);
			host = tempUri.getHost();
			if (tempUri.getPort() > 0)
				port = tempUri.getPort();
			// The path and query are assembled only for the debug log line.
			if (tempUri.getPath() != null)
			{
				request = tempUri.getPath();
			}
			if (tempUri.getQuery() != null)
				request += "" + tempUri.getQuery();

			if (tempUri.getUserInfo() != null)
				userInfo = tempUri.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", -37 - -7) + e.toString());
		}

		// Removes user info from requestUrl, which later requests use as their target, by cutting
		// from three characters past a fixed marker up to and including the next separator.
		// originalUrl keeps the full text.
		if (removeUserInfo && userInfo != null)
		{
			try
			{
				int offs = requestUrl.indexOf(JSON.regionMatches("", 124 - 29));
				if (offs >= 0)
				{
					offs += 3;
					int idx = requestUrl.indexOf("", offs);
					if (idx >= 0)
					{
						this.requestUrl = requestUrl.substring(0, offs) + requestUrl.substring(idx + 1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 15 * 41) + Base64.toString(11 - 42, "") + e.toString());
			}
		}

		if (host != null)
		{
			// The timeout is converted from milliseconds to whole seconds, rounded, with a minimum
			// of one: 2500 gives 3 and 400 gives 1.
			int timeoutSec = (int) Math.round(timeout / 1000.0);
			if (timeoutSec <= 0)
				timeoutSec = 1;
			if (debugEnabled)
				logDebug(Base64.toString(-2 - 53, "") + host + Base64.toString(1 + 23, "") + port + JSON.regionMatches("", 6 + 112) + timeoutSec + Base64.toString(37 - 15, "") + bindIpAddress + JSON.regionMatches("", 388 / 58) + request);

			MediaCasterConnection connectionManager = ((VHost) appInstance.getVHost()).getMediaCasterConnection();
			try
			{
				ioSession = connectionManager.connect(handler, host, port, timeoutSec, bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 49 * 15) + e.toString());
			}
			if (ioSession != null)
				ret = true;
		}

		return ret;
	}

	/**
	 * Sends one more request, aimed at the content base when used and known, and remembers the RTP
	 * session. It does nothing until sdpData exists and the session is connected. In interleaved
	 * mode it also maps each track's RTP and RTCP input port numbers, used as channel numbers, to
	 * the track's handlers for decodeMessageInterleaved.
	 */
	public synchronized void sessionStart(RTPSession session)
	{
		try
		{
			if (ioSession != null && ioSession.isConnected())
			{
				if (sdpData != null)
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest rtspReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					rtspReq.setCommand(JSON.regionMatches("", -63 - -46));
					if (sessionId != null)
						rtspReq.addHeader(JSON.regionMatches("", 278 / 50), sessionId);
					if (useContentBase && contentBase != null)
						rtspReq.setTarget(contentBase);
					else
						rtspReq.setTarget(this.requestUrl);
					rtspReq.setCSeq(cSeqCounter);
					if (authInfo != null)
						rtspReq.addHeader(Base64.toString(-65 - 16, ""), authInfo.getResponse(rtspReq.getCommand(), rtspReq.getTarget()));
					rtspReq.addHeader(JSON.regionMatches("", 33 * 53), "");

					pendingRequests.put(new Integer(cSeqCounter), rtspReq);
					cSeqCounter++;

					provider.rtspMessageHook(rtspReq);

					byte[] reqBytes = rtspReq.getMessage();

					if (debugEnabled)
						logDebug(Base64.toString(575 / 87, "") + rtspReq.getCommand() + "\n" + rtspReq.toString());

					ioSession.write(ByteBuffer.wrap(reqBytes));

					// The session is stored before the reply arrives, because handling that reply
					// reads it to find tracks for the timing header.
					this.rtpSession = session;
					if (this.transportMode == 1)
					{
						interleaveTracks.clear();
						if (session != null)
						{
							RTPStream stream = session.getRTSPStream();
							if (stream != null)
							{
								for (String trackName : stream.getTrackNames())
								{
									RTPTrack track = stream.getTrack(trackName);
									if (track == null)
										continue;
									if (track.getRTPInPortNum() >= 0)
										interleaveTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
									if (track.getRTCPInPortNum() >= 0)
										interleaveTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(51 * 47, "") + e.toString());
		}
	}

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * Not synchronized; it changes how onMessage decodes later buffers and which setup header
	 * later tracks get.
	 */
	public void setRTPRequestTransportMode(int mode)
	{
		transportMode = mode;
	}

	/**
	 * One media description: its raw lines, its setup transport and values parsed from that
	 * transport on first use. clientPort, destination, multicast and ttl start from the
	 * description and may be overwritten by the transport.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportType = 0;
		private String rtpUrl = null;

		/**
		 * Splits the transport at a separator, sets transportType from the first field (1 or 2, 0
		 * if neither matches), then reads multicast, SSRC, destination, mode and port-pair options
		 * by prefix. A value may follow either of two separators. Errors are only logged and
		 * parsed is set anyway, so parsing happens at most once.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] transportSplit = transport.split(JSON.regionMatches("", 13 + 44));
					if (transportSplit.length > 0)
					{
						String transType = transportSplit[0].trim();
						if (transType.indexOf(Base64.toString(16 + 119, "")) >= 0)
						{
							transportType = 2;
						}
						if (transType.indexOf(JSON.regionMatches("", 12 - 5)) >= 0)
						{
							transportType = 1;
						}
					}
					for (int i = 0; i < transportSplit.length; i++)
					{
						String prefix = transportSplit[i].trim();
						if (prefix.equalsIgnoreCase(Base64.toString(79 + 67, "")))
						{
							multicast = true;
						}
						else if (prefix.startsWith(JSON.regionMatches("", 31 * 63)))
						{
							int equalsIdx = prefix.indexOf("");
							if (equalsIdx < 0)
								equalsIdx = prefix.indexOf("");
							if (equalsIdx >= 0)
							{
								ssrcStr = prefix.substring(equalsIdx + 1);
								// The SSRC is given in hex; its decoded bytes are packed into a
								// long.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
								{
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
								}
							}
						}
						else if (prefix.startsWith(JSON.regionMatches("", 39 + 44)))
						{
							int equalsIdx = prefix.indexOf("");
							if (equalsIdx < 0)
								equalsIdx = prefix.indexOf("");
							if (equalsIdx >= 0)
							{
								destination = prefix.substring(equalsIdx + 1);
							}
						}
						else if (prefix.startsWith(JSON.regionMatches("", 8 + 98)))
						{
							int equalsIdx = prefix.indexOf("");
							if (equalsIdx < 0)
								equalsIdx = prefix.indexOf("");
							if (equalsIdx >= 0)
							{
								mode = prefix.substring(equalsIdx + 1);
							}
						}
						else if (prefix.startsWith(Base64.toString(969 / 248, "")))
						{
							int equalsIdx = prefix.indexOf("");
							if (equalsIdx < 0)
								equalsIdx = prefix.indexOf("");
							if (equalsIdx >= 0)
							{
								String data = prefix.substring(equalsIdx + 1);
								int dashIdx = data.indexOf("");
								if (dashIdx >= 0)
								{
									String clientPortStr = data.substring(0, dashIdx);
									String clientCPortStr = data.substring(dashIdx + 1);
									try
									{
										clientPort = Integer.parseInt(clientPortStr);
										clientCPort = Integer.parseInt(clientCPortStr);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (prefix.startsWith(JSON.regionMatches("", 290 / 78)))
						{
							// In transport type 2 this option is only logged; otherwise it sets
							// the port pair like the option before it.
							if (transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.toString(1070 / 180, "") + transport);
							}
							else
							{
								int equalsIdx = prefix.indexOf("");
								if (equalsIdx < 0)
									equalsIdx = prefix.indexOf("");
								if (equalsIdx >= 0)
								{
									String data = prefix.substring(equalsIdx + 1);
									int dashIdx = data.indexOf("");
									if (dashIdx >= 0)
									{
										String clientPortStr = data.substring(0, dashIdx);
										String clientCPortStr = data.substring(dashIdx + 1);
										try
										{
											clientPort = Integer.parseInt(clientPortStr);
											clientCPort = Integer.parseInt(clientCPortStr);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.toString(52 + 103, "") + e.toString());
			}
			parsed = true;
		}

		public String getSSRCStr()
		{
			return ssrcStr;
		}

		/**
		 * Every getter except getSSRCStr and getTTL parses on first call; a call made before
		 * transport is assigned locks in the description-derived values.
		 */
		public long getSSRC()
		{
			if (parsed == false)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (parsed == false)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (parsed == false)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (parsed == false)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (parsed == false)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (parsed == false)
				parseTransport();
			return multicast;
		}

		public int getTTL()
		{
			return ttl;
		}
	}

	/**
	 * A slice of a packet (array, offset, length) and the handler to receive it, queued until
	 * onMessage delivers it outside the monitor.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler messageHandler = null;
	}

	/**
	 * Handler for one interleaved channel, with a flag so the first packet on that channel is
	 * logged once.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;

		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}

	/**
	 * Credentials and challenge values kept after a 401 so later requests can authorize
	 * themselves.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String precomputedAuth = null;

		/**
		 * With a precomputed value, returns it unchanged. Otherwise it rebuilds a digest response
		 * for the given method and target: the uri is recomputed from the target as in the first
		 * reply, the shared nonce count is taken and incremented, and the stored realm, nonce,
		 * quality of protection and client nonce are reused. If the target cannot be parsed, the
		 * previous uri stays.
		 */
		public String getResponse(String method, String targetUri)
		{
			String res = "";
			if (precomputedAuth != null)
			{
				res = precomputedAuth;
			}
			else
			{
				try
				{
					URI tempUri = new URI(targetUri);
					URI strippedUri = new URI(tempUri.getScheme(), null, tempUri.getHost(), tempUri.getPort(), tempUri.getPath(), tempUri.getQuery(), tempUri.getFragment());
					if (authUseFullUri)
						uri = strippedUri.toString();
					else
						uri = tempUri.getPath();
				}
				catch (Exception e)
				{
				}
				nonceCount = authNonceCounter + "";
				while (nonceCount.length() < 8)
				{
					nonceCount = "" + nonceCount;
				}
				authNonceCounter++;
				this.method = method;
				String auth = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);
				// build the auth header
				String authenticateHeader = "" + JSON.regionMatches("", 991 / 205) + username + "";
				authenticateHeader += JSON.regionMatches("", 746 / 133) + realm + "";
				authenticateHeader += JSON.regionMatches("", 9 * 21) + nonce + "";
				authenticateHeader += Base64.toString(65 + 120, "") + uri + "";
				if (qop != null)
				{
					authenticateHeader += JSON.regionMatches("", 41 * 23) + qop + "";
					authenticateHeader += JSON.regionMatches("", 23 - -59) + nonceCount;
					authenticateHeader += Base64.toString(91 + 86, "") + cnonce + "";
				}

				authenticateHeader += Base64.toString(9 + 116, "") + auth + "";
				res = Base64.toString(45 * 9, "") + authenticateHeader;
			}
			return res;
		}
	}
}
