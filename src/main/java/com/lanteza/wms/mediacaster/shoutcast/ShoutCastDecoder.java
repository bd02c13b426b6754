/*
 * Splits an HTTP-style audio stream into its response header, its audio and periodic metadata
 * blocks, and turns the audio into MP3 or AAC frames for an IShoutCastFrameReceiver. addData is
 * the entry point. Under one lock it collects the header up to its terminator and passes it to
 * parseHeaders and handleHeader, which choose the codec and the metadata interval. It then
 * alternates between feeding dataLength audio bytes to decodeMp3 or decodeAac and reading one
 * length-prefixed metadata block. Both decoders share audioBuffer, bufferedBytes and readPos: they
 * append each chunk, extract whole frames and move the leftover bytes to the front.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder {
	
	/**
	 * Upper bound on an accepted MP3 frame size; any larger computed size is treated as a lost
	 * sync in decodeMp3.
	 */
	static final public int LARGEST_FRAMESIZE = 2889;
	/**
	 * Number of bytes, 10240, that must be buffered before either decoder looks for the first
	 * frame.
	 */
	static final public int SYNCBLOCKSIZE = 10 * 1024;
	
	static final public int SOUNDFORMAT_MP3 = 1;
	static final public int SOUNDFORMAT_AAC = 2;

	/**
	 * Set when the header or a metadata block is complete; it stays true while audio is being
	 * counted, and addData clears it after each dataLength audio bytes so that the next bytes are
	 * read as metadata.
	 */
	private boolean blockReady = false;
	/**
	 * Header bytes seen so far without a terminator, prepended to the next call's data by
	 * readHeaderBytes.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBytes = null;

	/**
	 * Holds audio not yet turned into frames: bytes up to bufferedBytes are valid and readPos
	 * marks the next unread byte. It grows but is never shrunk.
	 */
	private byte[] audioBuffer = null;
	private long bufferedBytes = 0;
	private long readPos = 0;

	private MP3HeaderData mp3Header = new MP3HeaderData();

	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Sliding four-byte window that decodeMp3 tests for an MP3 frame header.
	 */
	private byte[] syncBytes = new byte[4];

	/**
	 * Guards addData and reset, so a reset cannot interleave with parsing.
	 */
	private Object lock = new Object();
	/**
	 * True until the first-chunk sync has run. It is set again after a bad frame, so the decoder
	 * resynchronises.
	 */
	private boolean expectingFirstChunk = true;

	/**
	 * Shared map that parseHeaders clears and refills; decodeMp3 reads a frame-size value from it
	 * later.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Audio bytes between metadata blocks, taken from the header; 0 means no metadata blocks, so
	 * all data after the header is audio.
	 */
	private int dataLength = 0;
	private int dataRead = 0;

	private boolean parsingHeader = true;
	private int codecType = SOUNDFORMAT_MP3;
	private boolean codecConfigNeeded = true;
	
	private long lastWarningTime = -1;
	private int errorCount = 0;

	/**
	 * Size of the metadata block being read; -1 means its length byte has not been read yet.
	 */
	private int metaLength = -1;
	private byte[] metaBytes = null;
	private int metaReceived = 0;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver) {
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Rate limiter shared by every warning in this class. It returns true on the first call and
	 * afterwards only when more than 5000 ms have passed since the last true, so calls at 0, 3000
	 * and 6000 ms give true, false, true.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean sendWarning = false;
		if (lastWarningTime == -1)
		{
			sendWarning = true;
			lastWarningTime = now;
		}
		else if (now - lastWarningTime > 5000)
		{
			sendWarning = true;
			lastWarningTime = now;
		}
		
		return sendWarning;
	}
	
	/**
	 * Returns the decoder to header parsing with an empty audio buffer and a fresh MP3 header, and
	 * asks for AAC codec config again. It leaves dataLength, errorCount and the metadata fields as
	 * they are.
	 */
	public void reset() {
		synchronized (lock) {
			blockReady = false;
			headerBytes = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferedBytes = 0;
			readPos = 0;
			codecType = SOUNDFORMAT_MP3;
			codecConfigNeeded = true;
			parsingHeader = true;
			expectingFirstChunk = true;
			mp3Header = new MP3HeaderData();
		}
	}

	/*
	 * Splits the incoming bytes into the response header, the audio data and,
	 * after every dataLength audio bytes, a metadata block.
	 */
	public void addData(byte[] data, int offset, int length) {

		// Decode failures are only recorded inside the lock; the reset is scheduled after the lock
		// is released.
		boolean needReset = false;
		synchronized (lock) {
			try {
				int dataOffset = 0;
				// Each pass finishes a pending header or metadata block, then feeds audio up to
				// the next metadata boundary; the loop ends once every byte of this call is
				// consumed.
				do {
					if (blockReady == false) {
						if (parsingHeader) {
							int retc = readHeaderBytes(data, offset + dataOffset, length - dataOffset);
							dataOffset += retc;
							// handleHeader sets dataLength and codecType before any audio below is
							// decoded, and clearHeaderState sets dataRead to 0 for the first audio
							// block.
							if (blockReady) {
								handleHeader(headerBytes);
								parsingHeader = false;
								clearHeaderState();
							}
						}
						else {
							int retc = readMetaBytes(data, offset + dataOffset, length - dataOffset);
							dataOffset += retc;
							if (blockReady) {
								dispatchMetaData(headerBytes);
								clearMetaState();
							}
						}
					}
					
					if (dataOffset < length) {
						if (dataLength > 0) {
							int thisLength = length - dataOffset;
							// Caps the audio slice at the boundary. With dataLength 8192, dataRead
							// 8000 and 500 bytes left, only 192 bytes are decoded and the other
							// 308 go through the metadata branch on the next pass.
							if (thisLength >= (dataLength - dataRead))
								thisLength = (dataLength - dataRead);

							if (thisLength > 0) 
							{
								switch (codecType)
								{
									case SOUNDFORMAT_AAC:
										if(!decodeAac(data, offset + dataOffset, thisLength))	
											needReset = true;
										break;
									default:
										if(!decodeMp3(data, offset + dataOffset, thisLength))
											needReset = true;
										break;
								}
								
								dataOffset += thisLength;
								dataRead += thisLength;
							}

							// Clearing blockReady here makes the next pass read a metadata block
							// instead of audio.
							if (dataRead == dataLength) {
								blockReady = false;
								dataRead = 0;
							}
						}
						else {
							switch (codecType)
							{
								case SOUNDFORMAT_AAC:
									if(!decodeAac(data, offset + dataOffset, length - dataOffset))
										needReset = true;
									break;
								default:
									if(!decodeMp3(data, offset + dataOffset, length - dataOffset))
										needReset = true;
									break;
							}
							dataOffset += length - dataOffset;
						}
					}
					
				} while (dataOffset != length);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 27 - -52) + e.toString());
				e.printStackTrace();
			}
		}
		
		// A false from either decoder means repeated bad frames. The warning is rate-limited, but
		// a ForceReset is queued on every such call.
		if(needReset)
		{
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.toString(458/103, "")+receiver.getStream().getName()+JSON.regionMatches("", 155));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	/**
	 * Calls receiver.forceReset on a handler pool thread, outside the decoder lock, so addData
	 * returns without waiting; any exception it throws is ignored.
	 */
	class ForceReset implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if(receiver != null)
					receiver.forceReset();
			}catch(Exception e) {
				
			}
		}
	}
	
	private final void clearMetaState() {
		metaLength = -1;
		metaBytes = null;
		metaReceived = 0;
	}

	/**
	 * Returns how many bytes of buf it consumed. The first byte of a block gives its length in
	 * units of 16, so a byte of 3 means 48 bytes follow and 0 means an empty block, which
	 * completes at once. A block can span several calls; blockReady is set once metaReceived
	 * reaches metaLength.
	 */
	private final int readMetaBytes(byte[] buf, int dataOffset, int numBytes) {
		int readLength = 0;

		if (metaLength == -1) {
			metaLength = buf[dataOffset] & 0xff;
			metaLength = metaLength << 4;
			metaBytes = new byte[metaLength];
			metaReceived = 0;
			readLength++;
			dataOffset++;
			numBytes--;
		}

		int thisLength = numBytes;

		if (thisLength > metaLength - metaReceived)
			thisLength = metaLength - metaReceived;

		if (thisLength > 0) {
			System.arraycopy(buf, dataOffset, metaBytes, metaReceived, thisLength);
			metaReceived += thisLength;
			readLength += thisLength;
		}

		if (metaReceived == metaLength)
			blockReady = true;

		return readLength;
	}

	/**
	 * Decodes the collected metadata with the receiver's character encoding, splits it into items
	 * and strips single quotes around values. It passes the map to onMetaData only if at least one
	 * item was stored; errors are logged and the block is dropped.
	 */
	private final void dispatchMetaData(byte[] buf) {
		if (metaBytes == null || metaBytes.length == 0) {
			return;
		}
		try 
		{
			Map<String, String> metadata = new HashMap<String, String>();
			
			String metastring = new String(metaBytes, receiver.getCharacterEncoding());
			String[] metaitems = metastring.split(Base64.toString(72+82, ""));
			
			for (int i = 0; i < metaitems.length; i++) {
				String metaitem = metaitems[i].trim();

				if (metaitem.length() > 0) {
					int eq = metaitem.indexOf("");
					if (eq > 0) {
						String metaName = metaitem.substring(0, eq);
						String metaValue = metaitem.substring(eq + 1);

						if (metaValue.length() >= 2) {
							if (metaValue.charAt(0) == '\'' && metaValue.charAt(metaValue.length() - 1) == '\'') {
								metaValue = metaValue.substring(1, metaValue.length() - 1);
							}
						}

						metadata.put(metaName, metaValue);
					}
				}
			}

			if (metadata.size() > 0) {
				if (frameReceiver != null)
					frameReceiver.onMetaData(metadata);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 259/42) + e.toString());
		}
	}

	/**
	 * Clearing dataRead makes the first audio block after the header count from 0.
	 */
	private final void clearHeaderState() {
		headerBytes = null;
		dataRead = 0;
	}

	/**
	 * Appends this call's bytes to any pendingHeader and scans for a four-byte terminator:
	 * CRLFCRLF, four LFs or four CRs. It returns the bytes consumed from this call: with 10
	 * pending bytes, 20 new ones and the terminator at index 25, it returns 25 + 4 - 10 = 19,
	 * leaving one byte of audio.
	 */
	private final int readHeaderBytes(byte[] buf, int dataOffset, int numBytes) {

		byte[] headerData = null;
		int headerOffset = 0;

		if (pendingHeader != null) {
			headerOffset = pendingHeader.length;

			headerData = new byte[pendingHeader.length + numBytes];
			System.arraycopy(pendingHeader, 0, headerData, 0, pendingHeader.length);
			System.arraycopy(buf, dataOffset, headerData, pendingHeader.length, numBytes);

			pendingHeader = null;
		}
		else {
			headerData = new byte[numBytes];
			System.arraycopy(buf, dataOffset, headerData, 0, numBytes);
		}

		int hdrEnd;
		for (hdrEnd = 0; hdrEnd <= headerData.length-4; hdrEnd++) {
			if ((headerData[hdrEnd] == '\r' && headerData[hdrEnd + 1] == '\n' && headerData[hdrEnd + 2] == '\r' && headerData[hdrEnd + 3] == '\n') || (headerData[hdrEnd] == '\n' && headerData[hdrEnd + 1] == '\n' && headerData[hdrEnd + 2] == '\n' && headerData[hdrEnd + 3] == '\n')
					|| (headerData[hdrEnd] == '\r' && headerData[hdrEnd + 1] == '\r' && headerData[hdrEnd + 2] == '\r' && headerData[hdrEnd + 3] == '\r')) {
				blockReady = true;
				break;
			}
		}
		
		// Without a terminator, hdrEnd ends at length - 3 and is lowered to length - 4, so for a
		// buffer of at least four bytes the return value equals numBytes and all input is kept.
		if (!blockReady) {
			// no header end yet: keep the bytes for the next call
			pendingHeader = headerData;
			hdrEnd--;
		}
		else {
			pendingHeader = null;
			// The stored header excludes the terminator; hdrEnd is its first byte.
			headerBytes = new byte[hdrEnd];
			System.arraycopy(headerData, 0, headerBytes, 0, hdrEnd);
		}
		
		return hdrEnd + 4 - headerOffset;
	}

	/**
	 * Chooses AAC when the content type starts with a given prefix, otherwise MP3, and reads
	 * dataLength from a header; a missing or non-numeric value gives 0. Depending on the status
	 * line it redirects the receiver, hands the headers to onHeaderData or logs a warning.
	 */
	private final void handleHeader(byte[] buf) {

		Map<String, String> headers = parseHeaders(buf);

		String httpStatusType = headers.get(Base64.toString(55 - -60, ""));
		String httpStatusCode = headers.get(JSON.regionMatches("", 103-26));

		String contentType = headers.get(JSON.regionMatches("", 64+62));

		codecType = SOUNDFORMAT_MP3;
		if(contentType != null)
		{
			if(contentType.toLowerCase().startsWith(Base64.toString(260/69, "")))
				codecType = SOUNDFORMAT_AAC;
		}
		
		String dataLengthValue = headers.get(Base64.toString(-43 - -44, ""));
		if (dataLengthValue != null) {
			try {
				dataLength = Integer.parseInt(dataLengthValue);
			} catch (Exception e) {
				dataLength = 0;
			}
		}
		else {
			dataLength = 0;
		}
		
		// Status handling is skipped when the first line did not give both a status type and a
		// code.
		if(httpStatusType != null && httpStatusCode != null)
		{
			if(httpStatusType.toLowerCase().startsWith(JSON.regionMatches("", 64))  )
			{
				if(httpStatusCode.equals(JSON.regionMatches("", 70-66)))
				{
	
					String redirectURL = (String)headers.get(Base64.toString(-2 - -30, ""));
					if(redirectURL != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.toString(28+11, "")+receiver.getStream().getName()+Base64.toString(146, "")+redirectURL);
						receiver.doRedirect(redirectURL);
					}
					
				}
				else if(httpStatusCode.equals(JSON.regionMatches("", 45*29)))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.regionMatches("", 757/178)+receiver.getStream().getName()+JSON.regionMatches("", -20-60));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.toString(47*37, "")+receiver.getStream().getName()+Base64.toString(208/44, "")+httpStatusCode);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.regionMatches("", 35*21)+receiver.getStream().getName()+Base64.toString(-53 - -11, "")+(String)headers.get(JSON.regionMatches("", -82+93)));
				if(httpStatusCode.startsWith(""))
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				
			}
			
			
		}
	}

	/**
	 * Normalises line endings to LF and splits the header into lines. The first line is split on
	 * spaces and its parts are stored under fixed keys; too few tokens raise an exception, which
	 * is logged, and parts stored before the failure remain. Other lines are kept only when they
	 * split into exactly two parts, with the name lower-cased.
	 */
	private final Map<String, String> parseHeaders(byte[] buf) {
		headers.clear();
		String[] lines = null;
		try {
			// If decoding with the receiver's encoding fails, lines stays null and the returned
			// map stays empty.
			lines = new String(buf, receiver.getCharacterEncoding()).replace(Base64.toString(-55 - 16, ""), "\n").replace("\r", "\n").split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 59*47)+e.toString());
		}
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0)
					continue;
				if (i == 0) {
					try {
						String[] fl = lines[i].split(" ");
						headers.put(JSON.regionMatches("", 51 * 43), lines[i]);
						headers.put(JSON.regionMatches("", -56 - -24), fl[0]);
						headers.put(Base64.toString(863/162, ""), fl[1]);
						headers.put(JSON.regionMatches("", 175), fl[2]);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 171) + e.toString());
					}

				}
				else {
					try {
						String[] parts = lines[i].split(Base64.toString(606/105, ""));
						if (parts.length != 2)
							parts = lines[i].split("");
						if (parts.length == 2) {
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.toString(17*33, "") + e.toString());
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Copies from readPos and advances it, so every read moves the shared cursor; the caller must
	 * make sure length bytes are available.
	 */
	private final void copyBuffered(byte[] dest, int offset, int length) {
		System.arraycopy(audioBuffer, (int) (readPos), dest, offset, length);
		readPos += length;
	}

	private final long getReadPos() {
		return readPos;
	}

	private final void setReadPos(long pos) {
		readPos = pos;
	}

	private final long getAvailable() {
		return bufferedBytes - readPos;
	}

	/**
	 * Derives the channel count from the header mode and builds a one-byte config: 34 plus
	 * channels - 1, ORed with rate bits. For 44100 Hz stereo that is 35 | 12 = 47; for 22050 Hz
	 * mono it is 34 | 8 = 42.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int hdrdata, int frameSize) {
		int frqhz = MP3BufferedDecoder.frequency(mp3Header);
		int samples = MP3BufferedDecoder.samples_per_frame(mp3Header);
		int channels = 0;

		switch (mp3Header.h_mode) {
		case 0: // stereo
			channels = 2;
			break;
		case 1: // joint stereo
			channels = 2;
			break;
		case 2: // dual
			channels = 2;
			break;
		case 3: // mono
			channels = 1;
			break;
		}

		byte[] codecHeader = new byte[4];
		byte[] audioSpecificConfig = new byte[1];

		// 00100010
		audioSpecificConfig[0] = (byte) 34;
		audioSpecificConfig[0] += channels - 1;

		if (frqhz > 22050)
			audioSpecificConfig[0] |= 12; // 3
		else if (frqhz > 11025)
			audioSpecificConfig[0] |= 8; // 2
		else if (frqhz > 8000)
			audioSpecificConfig[0] |= 4; // 1

		// Stores the 32-bit header word big-endian, most significant byte first.
		codecHeader[3] = (byte) (0xff & hdrdata); // byte 1 (unsigned)
		codecHeader[2] = (byte) (0xff & (hdrdata >> 8)); // byte 2 (unsigned)
		codecHeader[1] = (byte) (0xff & (hdrdata >> 16)); // byte 3 (unsigned)
		codecHeader[0] = (byte) (0xff & (hdrdata >> 24)); // byte 4 (unsigned)

		// Copies frameSize bytes starting at readPos, which decodeMp3 leaves just past the four
		// header bytes.
		byte[] frameData = new byte[frameSize];
		copyBuffered(frameData, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frqhz, samples, channels, codecHeader, audioSpecificConfig, frameData);
	}
	
	/**
	 * Appends the chunk, waits for 10240 bytes to find the first frame, then delivers each
	 * complete frame in place and advances readPos by its size. It returns false only after more
	 * than five bad frames; errorCount is never lowered.
	 */
	private final boolean decodeAac(byte[] buf, int offset, int length)
	{
		boolean ok = true;

		try {
			if (audioBuffer == null)
				audioBuffer = new byte[length];

			// Grows the buffer to exactly the size needed, keeping the bytes already buffered.
			if (audioBuffer.length < (int) (bufferedBytes + length)) {
				byte[] newBuffer = new byte[(int) (bufferedBytes + length)];
				System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedBytes);
				audioBuffer = newBuffer;
			}

			System.arraycopy(buf, offset, audioBuffer, (int) bufferedBytes, length);
			bufferedBytes += length;

			// we can't decode AAC until we have at least 10k buffered
			if(expectingFirstChunk) {
				if(bufferedBytes < SYNCBLOCKSIZE)
				{
					return ok;
				}
				
				setReadPos(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes));
				expectingFirstChunk = false;
			}

			// look for AAC frames
			int sampleCount = 0;
			AACFrame frame = null;
			// At least 7 bytes must be buffered before a frame is decoded at readPos.
			while(getAvailable() >= 7)
			{
				frame = AACUtils.decodeFrame(audioBuffer, getReadPos());
				if (frame == null) {
					expectingFirstChunk = true;
					errorCount++;
					if(errorCount > 5)
					{
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.toString(428/91, "")+receiver.getStream().getName()+Base64.toString(685/208, ""));
						ok = false;
					}
					else
					{
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.toString(69+126, "")+receiver.getStream().getName()+JSON.regionMatches("", 1297/196));
					}
					break;
				} else if (getAvailable() < frame.getSize()) {
					break;
				}
				
				// Codec config is sent once, before the first frame, and again only after reset.
				if (codecConfigNeeded) {
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPos());

					codecConfigNeeded = false;
				}

				if (frameReceiver != null) {
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPos());
					sampleCount++;
				}

				// Advance over the data
				setReadPos(getReadPos() + frame.getSize());
				

			}

			
			if (sampleCount > 0) {
				if (frameReceiver != null) {
					frameReceiver.onTrim();
				}
			}

			// Moves the unread tail to the front; System.arraycopy handles the overlap. After
			// this, readPos is 0 and bufferedBytes counts only leftover bytes. An exception skips
			// this step.
			System.arraycopy(audioBuffer, (int) readPos, audioBuffer, 0, (int) (bufferedBytes - readPos));
			bufferedBytes -= readPos;
			readPos = 0;

		} catch (Exception e) {
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 57*27) + offset + JSON.regionMatches("", 1504/215) + length + Base64.toString(-23 - -5, "") + e.toString());
			e.printStackTrace();
		}
		
		return ok;
	}

	/**
	 * Appends the chunk and, once 10240 bytes are buffered, finds the first frame with MP3Utils,
	 * using a frame-size header value when present (-1 otherwise). It then slides a four-byte
	 * window over the data and emits each valid frame. It returns false only after more than five
	 * invalid headers.
	 */
	private final boolean decodeMp3(byte[] buf, int offset, int length) {

		boolean ok = true;

		try {
			if (audioBuffer == null)
				audioBuffer = new byte[length];

			if (audioBuffer.length < (int) (bufferedBytes + length)) {
				byte[] newBuffer = new byte[(int) (bufferedBytes + length)];
				System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedBytes);
				audioBuffer = newBuffer;
			}

			System.arraycopy(buf, offset, audioBuffer, (int) bufferedBytes, length);
			bufferedBytes += length;
			int count = 0;

			if (expectingFirstChunk) {
				if(bufferedBytes < SYNCBLOCKSIZE)
				{
					return ok;
				}

				String blockSize = headers.get(Base64.toString(-41 - -61, ""));
				int frameSizeBytes = -1;
				if (blockSize != null) {
					try {
						frameSizeBytes = Integer.parseInt(blockSize);
					} catch (Exception e) {
						frameSizeBytes = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.regionMatches("", 90 + 94) + blockSize);
					}
				}

				count = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, frameSizeBytes);
				// A negative result from the first-chunk search is treated as offset 0.
				if (count < 0)
					count = 0;

				setReadPos(count);
				expectingFirstChunk = false;
			}

			long dataBytes = getAvailable();
			count = 0;

			if (dataBytes >= 4) {
				// Reading the window advances readPos by 4, so dataBytes counts only bytes after
				// the window.
				copyBuffered(syncBytes, 0, 4);
				dataBytes -= 4;

				while (true) {
					int hdrdata = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, mp3Header);
					if(hdrdata != 0)
					{
						MP3BufferedDecoder.decodeHeader(hdrdata, 0, mp3Header);
						
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samples = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitrate = mp3Header.bitrate_instant();
						
						// Implausible sizes, bitrates or sample counts mean sync was lost: the
						// first-chunk search runs again on the next call.
						if(frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samples <=0)
						{
							expectingFirstChunk = true;
							errorCount++;
							if(errorCount > 5)
							{
								if(sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.toString(15*61, "")+receiver.getStream().getName()+Base64.toString(50+10, ""));
								ok = false;
							}
							else
							{
								if(sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.toString(1217/239, "")+receiver.getStream().getName()+JSON.regionMatches("", 25*27));
							}
							break;
						}
						
						// A frame is emitted only if four more bytes follow it, which fill the
						// next window: three here and one after the shift below. Each frame
						// therefore consumes frameSize + 4 bytes.
						if (frameSize + 4 <= dataBytes) {
							emitMp3Frame(mp3Header, hdrdata, frameSize);
							++count;

							copyBuffered(syncBytes, 1, 3);
							dataBytes -= frameSize + 3;
						}
						else {
							// We don't have a full frame so back the pointer up to the start of the frame
							setReadPos(getReadPos() - 4);
							break;
						}
					}
					else
					{
						// No header at this window: it is logged and the window slides forward by
						// one byte.
						if(sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.toString(41*9, "")+receiver.getStream().getName()+JSON.regionMatches("", 49+53));
					}
					
					if (dataBytes == 0)
						break;

					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];

					copyBuffered(syncBytes, 3, 1);
					dataBytes -= 1;
				}
			}

			// onTrim is called once per chunk, and only when at least one frame was emitted.
			if (count > 0) {
				if (frameReceiver != null) {
					frameReceiver.onTrim();
				}
			}

			System.arraycopy(audioBuffer, (int) readPos, audioBuffer, 0, (int) (bufferedBytes - readPos));
			bufferedBytes -= readPos;
			readPos = 0;

		} catch (Exception e) {
			if(sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 87 + 88) + offset + JSON.regionMatches("", -15 - 16) + length + JSON.regionMatches("", 206 / 64) + e.toString());
			e.printStackTrace();
		}
		
		return ok;
	}
}
