/*
 * Repackages FLV-style audio and video packets as an MPEG-2 transport stream, optionally wrapped
 * in RTP with payload type 33. Each call to handleAMFPacket may first emit PAT/PMT tables, then
 * turn H.264 video or grouped AAC/MP3 audio into PES packets split across 188-byte TS packets. TS
 * packets are written into a shared `block` buffer through advanceTsPacket, which sends a block
 * once it holds the configured number of packets. extractStreamInfo should run before the first
 * PMT is written, because the stream types and the choice of which PID carries the PCR come from
 * the codec ids it records.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Minimum wall-clock gap in milliseconds between PAT/PMT repeats; it is the default for
	 * patInterval.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;

	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default packets per send: 7 * 188 = 1316 bytes, plus a 12-byte RTP header when wrapped,
	 * gives 1328 bytes.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames collected into one PES packet before they are written.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	protected RTPTrack transportTrack = null;

	protected long lastPAT = -1L;
	protected int patInterval = PATINTERVAL;

	/**
	 * Output buffer of up to mpegtsPacketsPerBlock TS packets; pcount is how many slots are in use
	 * and pptr is the offset of the current slot.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;

	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte) 0xE0;
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte) 0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * TS continuity counters; -1 means no packet sent yet, and only the low 4 bits are written.
	 */
	protected long videoCCounter = -1L;
	protected long audioCCounter = -1L;

	protected long patCCounter = 0L;

	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;

	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;

	/**
	 * Milliseconds subtracted from the PCR so it runs behind the media timestamps it is derived
	 * from.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;

	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;

	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1L;

	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;

	/**
	 * When zero or more, these override the stream types derived from the codec ids in the PMT.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;

	protected int nalUnitLen = 4;

	public RTPPacketizerMPEGTS()
	{
		// Static RTP payload type 33 is MPEG-2 transport stream.
		sdpTypeId = 33;
	}

	/**
	 * Moves pptr to the next free 188-byte slot. When there is no block or it is full, the full
	 * block is sent and a new zeroed one is allocated, leaving room for the RTP header if wrapped.
	 * Callers must call this before writing each TS packet.
	 */
	private final void advanceTsPacket(OutputStream out, RTPTrack rtpTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(out, rtpTrack, false, timecode, false);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = isRTPWrapped ? TS_RTPHEADER : 0;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever packets the block holds and drops it, so the next advanceTsPacket starts a
	 * fresh block.
	 */
	private final void flushBlock(OutputStream out, RTPTrack rtpTrack, boolean lastInBlock, long timecode, boolean marker)
	{
		if (block != null)
			sendBlock(out, rtpTrack, lastInBlock, timecode, marker);

		block = null;
	}

	/**
	 * Fills the RTP header (which increments the shared sequence) when wrapped, then sends only
	 * the pcount packets used. With 3 packets and RTP wrapping: 12 + 3 * 188 = 576 bytes.
	 */
	private final void sendBlock(OutputStream out, RTPTrack rtpTrack, boolean lastInBlock, long timecode, boolean marker)
	{
		if (block == null)
			return;

		if (isRTPWrapped)
		{
			long ssrc = rtpTrack.getSSRC();
			fillHeader(block, marker, sequence, timecode, ssrc, sdpTypeId);
			sequence++;
		}
		int len = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;
		rtpTrack.sendRTPMessage(out, block, 0, len);
	}

	/**
	 * Writes one PAT packet and one PMT packet, both tagged with patCCounter, which is then
	 * incremented so the tables' continuity counter advances once per repeat.
	 */
	private final int writePatPmt(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, long timecode)
	{
		int bufferUsed = 0;

		advanceTsPacket(out, transportTrack, timecode);

		bufferUsed += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		bufferUsed += TS_PACKETLEN;

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;

		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;

		advanceTsPacket(out, transportTrack, timecode);

		bufferUsed += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		bufferUsed += TS_PACKETLEN;

		patCCounter++;

		return bufferUsed;
	}

	/**
	 * Derives the PCR in milliseconds from the older of the last audio and video timestamps. It is
	 * clamped so it never drops below the previous PCR, then reduced by pcrBufferTime. Example:
	 * audio 2000, video 1800, previous PCR 1000 gives 1800 - 750 = 1050.
	 */
	private final long computePCRTimecode()
	{
		long timecode = -1;

		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			timecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			timecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			timecode = lastVideoTimecode;

		// The comparison uses the stored, already-reduced PCR, so the result is still monotonic.
		if (lastPCRTimecode != -1 && timecode < lastPCRTimecode)
			timecode = lastPCRTimecode;

		if (timecode < 0)
			timecode = 0;

		if (timecode >= pcrBufferTime)
			timecode -= pcrBufferTime;

		lastPCRTimecode = timecode;

		return timecode;
	}

	/**
	 * Converts one FLV-style media packet (type 8 audio, type 9 video) into TS packets and returns
	 * the byte total it counts. Audio frames are held in waitingAAC until a group is complete, so
	 * many audio calls write nothing but the PAT/PMT.
	 */
	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesUsed = 0;

		// Milliseconds to the 90 kHz clock used for RTP, PTS and DTS: 1000 ms becomes 90000.
		long rtpTimecode = timecode * 90;
		long flushTimecode = rtpTimecode;

		// Stream properties are read only on the first call; later property changes are ignored.
		if (!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();

			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.toString(1320 / 241, ""), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(JSON.regionMatches("", 120 + 127), pcrBufferTime);

					mpegtsPacketsPerBlock = props.getPropertyInt(JSON.regionMatches("", 52 + 41), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.toString(-5 - -57, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(JSON.regionMatches("", 947 / 230), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(JSON.regionMatches("", 1029 / 247), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.toString(-89 + 90, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(JSON.regionMatches("", 25 * 35), moreAccurateTimecodes);

					videoPID = props.getPropertyInt(Base64.toString(56 - -22, ""), videoPID);
					videoStreamID = (byte) (props.getPropertyInt(JSON.regionMatches("", -58 - -53), videoStreamID) & 0xFF);
					videoStreamType = props.getPropertyInt(JSON.regionMatches("", 61 * 13), videoStreamType);

					audioPID = props.getPropertyInt(Base64.toString(3 * 61, ""), audioPID);
					audioStreamID = (byte) (props.getPropertyInt(JSON.regionMatches("", 32 - -57), audioStreamID) & 0xFF);
					audioStreamType = props.getPropertyInt(Base64.toString(275 / 47, ""), audioStreamType);

					patInterval = props.getPropertyInt(JSON.regionMatches("", 34 - -19), patInterval);

					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.toString(47 - 56, "") + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		// The PAT/PMT repeat is driven by wall-clock time, not media time, and always happens on
		// the first call.
		long currentTime = System.currentTimeMillis();
		if (lastPAT == -1 || currentTime - lastPAT > patInterval)
		{
			lastPAT = currentTime;
			bytesUsed += writePatPmt(out, stream, rtpTrack, rtpTimecode);
		}

		int mediaType = amfPacket.getType();

		// The transport track is looked up lazily by name from the RTP stream; until it is found,
		// no media is packetized.
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(JSON.regionMatches("", 46 + 29));

		handlePacket:
		if (transportTrack != null)
		{
			rtpTrack.getRTPStream();
			// Packets under two bytes cannot carry the codec and packet-type bytes read below, so
			// they are skipped.
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();

				int payloadLen = 0;

				if (mediaType == 8)
				{
					byte[] audio = amfPacket.getData();
					int audioSize = amfPacket.getSize();

					// FLV audio codec ids: 10 is AAC, 2 is MP3
					int afc = FLVUtils.getAudioCodec(firstByte);
					// For AAC the second byte is the packet type: 0 is the codec config, which is
					// decoded and kept; any type other than 1 (raw frame) carries no audio.
					if (afc == 10 && secondByte != 1)
					{
						if (secondByte == 0)
						{
							aacFrame = AACUtils.decodeAACCodecConfig(audio, 2);
						}
						break handlePacket;
					}
					else if (afc == 10 && aacFrame == null)
					{
						break handlePacket;
					}
					else if (afc == 10)
					{
						// Rebuilds the PTS from sample counts instead of the millisecond
						// timestamp, as long as the two agree within 1 ms. A sample-rate change or
						// drift resyncs to the incoming timestamp.
						if (moreAccurateTimecodes)
						{
							if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
							}
							else
							{
								// Example at 44100 Hz with 1024-sample frames: a last count of
								// 44100 (1000 ms) gives 45124, which checks as 1023 ms. At 1023 ms
								// the PTS becomes round(45124 * 90000 / 44100) = 92090 instead of
								// 92070.
								long nextAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
								long nextCheckTimecode = Math.round((double) nextAACTimecode * 1000.0 / (double) lastAACSampleRate);
								int timecodeDiff = (int) Math.abs(nextCheckTimecode - timecode);
								if (debugAACTimecodes)
									System.out.println(Base64.toString(815 / 232, "") + timecodeDiff + Base64.toString(1090 / 231, "") + nextCheckTimecode + "" + timecode + "" + lastAACSampleRate);
								if (timecodeDiff <= 1)
								{
									rtpTimecode = Math.round((double) (nextAACTimecode * 90000L) / lastAACSampleRate);
									lastAACTimecode = nextAACTimecode;
								}
								else
								{
									lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(JSON.regionMatches("", 49 * 21) + timecodeDiff + JSON.regionMatches("", 49 * 63) + lastAACTimecode);
								}
							}
						}

						// Each raw AAC frame gets a 7-byte ADTS header whose size field covers the
						// header plus the frame after the 2-byte FLV audio prefix.
						aacFrame.setSize((audioSize - 2) + 7);

						byte[] aacHdrBuf = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, aacHdrBuf, 0);

						// Fragments reference the packet's own array rather than copying it; they
						// are consumed before this call returns.
						waitingAAC.fragments.add(new PacketFragment(aacHdrBuf, 0, aacHdrBuf.length));
						waitingAAC.byteCount += aacHdrBuf.length;
						waitingAAC.fragments.add(new PacketFragment(audio, 2, audioSize - 2));
						waitingAAC.byteCount += audioSize - 2;
						waitingAAC.frameCount++;
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPTS = rtpTimecode;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPTS = rtpTimecode;

					}
					else if (afc == 2)
					{
						// MP3 frames follow a single FLV prefix byte and are queued without an
						// extra header.
						waitingAAC.fragments.add(new PacketFragment(audio, 1, audioSize - 1));
						waitingAAC.byteCount += audioSize - 1;
						waitingAAC.frameCount++;
						if (waitingAAC.firstTimecode == -1)
						{
							waitingAAC.firstTimecode = timecode;
							waitingAAC.firstPTS = rtpTimecode;
						}
						waitingAAC.lastTimecode = timecode;
						waitingAAC.lastPTS = rtpTimecode;
					}
					else
					{
						break handlePacket;
					}

					// Audio is written only when mpegtsAudioGroupCount frames are queued. With the
					// default 3, two calls return early and the third writes all three frames as
					// one PES using the first frame's PTS.
					if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					{
						break handlePacket;
					}

					// The group's first timestamp feeds computePCRTimecode, so the PCR trails the
					// oldest audio still being sent.
					lastAudioTimecode = waitingAAC.firstTimecode;

					payloadLen = waitingAAC.byteCount;

					long firstPTS = waitingAAC.firstPTS;
					long ptsTimecode = firstPTS;

					boolean hasPts = false;

					int waitingByteCount = 0;

					PacketFragment packetFragment = waitingAAC.fragments.remove(0);
					int waitingPtr = 0;
					int waitingOffset = packetFragment.getOffset();
					int waitingLen = packetFragment.getLen();
					byte[] waiting = packetFragment.getBuffer();

					boolean first = true;
					boolean hasPCR = false;

					// without video the audio stream carries the PCR
					long pcrTimecode = firstPTS;
					// With no video codec recorded, the first TS packet of each audio group
					// carries the PCR.
					if (videoCodec == -1)
					{
						pcrTimecode = computePCRTimecode();
						hasPCR = true;
					}

					do
					{
						int bptr = 0;

						flushTimecode = firstPTS;
						advanceTsPacket(out, transportTrack, flushTimecode);

						bytesUsed += TS_PACKETLEN;

						block[pptr + bptr] = TS_SYNCBYTE;
						bptr++;
						// Bit 0x40 is payload_unit_start, set only on the packet that opens the
						// PES.
						block[pptr + bptr] = (byte) ((audioPID >> 8) & 0x001F);
						if (first)
							block[pptr + bptr] |= (byte) 0x40;
						bptr++;
						block[pptr + bptr] = (byte) (audioPID & 0x00FF);
						bptr++;

						if (audioCCounter == -1)
							audioCCounter = 1;
						else
							audioCCounter++;

						// 0x10 marks a payload; 0x20 is ORed in later when an adaptation field is
						// added.
						block[pptr + bptr] = (byte) (0x10 + (audioCCounter & 0x0F));
						bptr++;

						int pesLen = 0;
						int pesHeaderSize = 0;

						if (first)
						{
							// hasPts is never set for audio, so the PES header is 9 bytes plus a
							// 5-byte PTS.
							pesHeaderSize = 9 + (hasPts ? 10 : 5);
						}
						pesLen = TS_PACKETLEN - bptr - pesHeaderSize;
						if (pesLen > payloadLen - waitingByteCount)
							pesLen = payloadLen - waitingByteCount;

						// The PCR adaptation field is 8 bytes (length, flags, 6-byte PCR) plus
						// padding, sized so the packet ends exactly at 188. Example: 50 payload
						// bytes give 188 - (4 + 50 + 14 + 8) = 112 padding bytes and a length byte
						// of 119.
						if (hasPCR)
						{
							block[pptr + 3] |= (byte) 0x20;
							int afDataLen = 8;
							int afPacketSize = TS_PACKETLEN - bptr - pesHeaderSize - afDataLen;
							if (afPacketSize > payloadLen - waitingByteCount)
								afPacketSize = payloadLen - waitingByteCount;

							int afRemainder = TS_PACKETLEN - (bptr + afPacketSize + pesHeaderSize + afDataLen);
							if (afRemainder < 0)
								afRemainder = 0;

							block[pptr + bptr] = (byte) ((afDataLen - 1 + afRemainder) & 0xFF);
							bptr++;

							// 0x10 is the PCR flag; 0x80 marks a discontinuity on the very first
							// audio packet.
							block[pptr + bptr] = (byte) (0x10 | (isFirstAudioPacket ? 0x80 : 0x00));
							bptr++;

							// Shifting the 90 kHz base left by 7 aligns its 33 bits with the top
							// of the 5 bytes copied below. The low base bit is merged with six
							// reserved one-bits, and the sixth byte (extension) stays zero from
							// the fresh block.
							long pcrTime27Mhz = (pcrTimecode * 90) << 7;

							byte[] tsBuf = BufferUtils.longToByteArray(pcrTime27Mhz);

							// convert to 33bit base
							block[pptr + bptr + 0 + 4] = (byte) (((tsBuf[7] & 0x80) | 0x7E));
							block[pptr + bptr + 0 + 3] = (byte) ((tsBuf[6] & 0xFF));
							block[pptr + bptr + 0 + 2] = (byte) ((tsBuf[5] & 0xFF));
							block[pptr + bptr + 0 + 1] = (byte) ((tsBuf[4] & 0xFF));
							block[pptr + bptr + 0 + 0] = (byte) ((tsBuf[3] & 0xFF));
							bptr += 0 + 6;

							if (afRemainder > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + bptr, afRemainder);

								bptr += afRemainder;
							}
							pesLen = TS_PACKETLEN - bptr - pesHeaderSize;
							if (pesLen > payloadLen - waitingByteCount)
								pesLen = payloadLen - waitingByteCount;
						}
						else
						{
							// Packets without a PCR that have less payload than space are padded
							// by an adaptation field. One spare byte becomes a zero length byte;
							// otherwise a length byte, a zero flags byte and fill follow. Example:
							// 10 spare bytes give length 9, flags, and 8 fill bytes.
							if (bptr + pesLen + pesHeaderSize < TS_PACKETLEN)
							{
								int afPacketSize = TS_PACKETLEN - (bptr + pesLen + pesHeaderSize);
								block[pptr + 3] |= (byte) 0x20;
								if (afPacketSize <= 1)
								{
									block[pptr + bptr] = (byte) (0);
									bptr++;
								}
								else
								{
									afPacketSize -= 1;
									block[pptr + bptr] = (byte) (afPacketSize & 0xFF);
									bptr++;
									block[pptr + bptr] = (byte) (0);
									bptr++;
									afPacketSize -= 1;
									if (afPacketSize > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + bptr, afPacketSize);
									}
									bptr += afPacketSize;
								}
							}
						}

						// Only the first packet of a group can carry the PCR.
						hasPCR = false;

						if (first)
						{
							block[pptr + bptr] = 0;
							bptr++;
							block[pptr + bptr] = 0;
							bptr++;
							block[pptr + bptr] = 1;
							bptr++;

							block[pptr + bptr] = audioStreamID;
							bptr++;

							// The PES length counts everything after the length field: 3 flag
							// bytes, the 5-byte PTS and the payload. Zero, when forced, marks an
							// unbounded PES.
							int ptsHeaderSize = hasPts ? 10 : 5;
							int pesPack6PakLen = payloadLen + ptsHeaderSize + 3;
							if (mpegtsAlwaysSendZeroPacketLen)
								pesPack6PakLen = 0;

							BufferUtils.intToByteArray(pesPack6PakLen, block, pptr + bptr, 2);
							bptr += 2;
							block[pptr + bptr] = (byte) 0x80;
							bptr++;
							block[pptr + bptr] = (byte) (hasPts ? 0xC0 : 0x80);
							bptr++;
							block[pptr + bptr] = (byte) (ptsHeaderSize);
							bptr++;

							// The 33-bit PTS is split into 3, 15 and 15 bits, each followed by a
							// marker bit; the 0x20 or 0x30 prefix says whether a DTS follows.
							long ts = ptsTimecode;

							block[pptr + bptr + 0 + 4] = (byte) (((ts & 0x7F) << 1L) + 1);
							ts = ts >> 7;
							block[pptr + bptr + 0 + 3] = (byte) (ts & 0xFF);
							ts = ts >> 8;
							block[pptr + bptr + 0 + 2] = (byte) (((ts & 0x7F) << 1L) + 1);
							ts = ts >> 7;
							block[pptr + bptr + 0 + 1] = (byte) (ts & 0xFF);
							ts = ts >> 8;
							block[pptr + bptr + 0 + 0] = (byte) (((ts & 0x07) << 1L) + 1 + (hasPts ? 0x30 : 0x20));
							bptr += 0 + 5;

							if (hasPts)
							{
								ts = firstPTS;

								block[pptr + bptr + 0 + 4] = (byte) (((ts & 0x7F) << 1L) + 1);
								ts = ts >> 7;
								block[pptr + bptr + 0 + 3] = (byte) (ts & 0xFF);
								ts = ts >> 8;
								block[pptr + bptr + 0 + 2] = (byte) (((ts & 0x7F) << 1L) + 1);
								ts = ts >> 7;
								block[pptr + bptr + 0 + 1] = (byte) (ts & 0xFF);
								ts = ts >> 8;
								block[pptr + bptr + 0 + 0] = (byte) (((ts & 0x07) << 1L) + 1 + (hasPts ? 0x10 : 0x20));
								bptr += 0 + 5;
							}
						}

						// Fills the rest of the packet from the queued fragments and moves to the
						// next fragment as each one runs out. The size math above ensures the copy
						// ends at byte 188 or at the end of the payload.
						do
						{
							int cnt = pesLen;
							if (cnt > waitingLen - waitingPtr)
								cnt = waitingLen - waitingPtr;

							System.arraycopy(waiting, waitingOffset + waitingPtr, block, pptr + bptr, cnt);

							waitingPtr += cnt;
							bptr += cnt;

							waitingByteCount += cnt;
							pesLen -= cnt;

							if (waitingPtr >= waitingLen)
							{
								waitingPtr = 0;

								if (waitingAAC.fragments.size() > 0)
								{
									packetFragment = waitingAAC.fragments.remove(0);
									waitingOffset = packetFragment.getOffset();
									waitingLen = packetFragment.getLen();
									waiting = packetFragment.getBuffer();
								}
							}

						} while (bptr < TS_PACKETLEN && waitingByteCount < payloadLen);

						first = false;
						isFirstAudioPacket = false;

					} while (waitingByteCount < payloadLen);

					// firstPTS is not reset here but is reassigned along with firstTimecode by the
					// next frame queued.
					waitingAAC.clear();
				}

				// Video is handled only as H.264 NAL units when the codec is AVC; any other codec
				// id also enters the branch below.
				if (mediaType == 9)
				{
					lastVideoTimecode = timecode;

					// FLV video codec id 7 is AVC (H.264)
					int vfc = FLVUtils.getVideoCodec(firstByte);

					byte[] video = amfPacket.getData();
					int videoSize = amfPacket.getSize();

					// AVC packets with type 1 carry length-prefixed NAL units after a 5-byte
					// prefix. The 3-byte composition offset inside that prefix turns DTS into PTS.
					if (vfc != 7 || secondByte == 1)
					{
						int baseTimecode = FLVUtils.getVideoTimecodeOffset(video);

						long dtsTimecode = (timecode * 90);
						long ptsTimecode = dtsTimecode;

						// With a nonzero offset both PTS and DTS are written; otherwise only a PTS
						// equal to the DTS.
						if (baseTimecode != 0)
							ptsTimecode = ((timecode + baseTimecode) * 90);

						boolean hasPts = baseTimecode != 0;

						// Rewrites length-prefixed NAL units as Annex B units, each preceded by a
						// shared 00 00 00 01 start code. Because of that, payloadLen grows by 4
						// per unit.
						List<PacketFragment> naluFragments = new ArrayList<PacketFragment>();

						byte[] naluStartCode = new byte[4];
						naluStartCode[3] = 1;

						int naluCount = 0;
						int srcPtr = 5;
						// The prefix width comes from the stored AVC config and defaults to 4
						// bytes before any config arrives.
						int naluLen = h264CodecConfigInfo != null ? h264CodecConfigInfo.nalUnitLen : 4;
						boolean hasAUDelimiter = false;
						boolean hasSPS = false;
						boolean hasPPS = false;
						boolean hasIDR = false;

						naluCount = 0;
						payloadLen = 0;

						while (srcPtr + naluLen <= videoSize)
						{
							int len = BufferUtils.byteArrayToInt(video, srcPtr, naluLen);
							srcPtr += naluLen;

							// Parsing stops at a non-positive length or one that would run past
							// the packet, keeping the units found so far.
							if (len <= 0 || srcPtr + len > videoSize)
								break;

							// The low 5 bits of the first NAL byte are the unit type; 7 is SPS and
							// 8 is PPS.
							int nalType = video[srcPtr] & 0x1F;

							if (nalType == 0x07)
								hasSPS = true;
							else if (nalType == 0x08)
								hasPPS = true;
							else if (nalType == 0x09)
								hasIDR = true;

							naluFragments.add(new PacketFragment(naluStartCode, 0, naluStartCode.length));
							naluFragments.add(new PacketFragment(video, srcPtr, len));

							payloadLen += len + naluStartCode.length;

							naluCount++;
							srcPtr += len;

							if (srcPtr >= videoSize)
								break;
						}

						int fti = 0;
						int frameType = FLVUtils.getFrameType(firstByte);

						// fti is the insertion index at the front of the list for units added
						// ahead of the frame's own units.
						if (hasIDR)
						{
							fti += 2;
						}
						else
						{
							// Adds an access unit delimiter (start code, type 9, one picture-type
							// byte) at the front of the list.
							if (hasAUDelimiter == false)
							{
								byte[] nalu = new byte[6];
								nalu[3] = 1;
								nalu[4] = (byte) 0x09;
								if (frameType == 1)
									nalu[5] = (byte) 0x10;
								else if (frameType == 3)
									nalu[5] = (byte) 0x50;
								else
									nalu[5] = (byte) 0x30;

								naluFragments.add(fti, new PacketFragment(nalu, 0, nalu.length));
								fti++;

								payloadLen += nalu.length;

								naluCount++;
								hasAUDelimiter = true;
							}
						}

						// Keyframes missing an SPS or PPS get them from the stored codec config,
						// inserted after the delimiter so the frame can be decoded alone.
						if (frameType == 1 && (!hasSPS || !hasPPS))
						{
							if (frameType == 1)
							{
								if (hasSPS)
								{
									fti += 2;
								}
								else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
								{
									byte[] nalu = new byte[4];
									nalu[3] = 1;
									naluFragments.add(fti, new PacketFragment(nalu, 0, nalu.length));
									fti++;
									naluFragments.add(fti, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
									fti++;

									payloadLen += h264CodecConfigPart.sps.length + nalu.length;

									naluCount++;

									hasSPS = true;
								}
							}
							if (frameType == 1)
							{
								if (hasPPS)
								{
									fti += 2;
								}
								else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
								{
									for (byte[] ppsBuffer : h264CodecConfigPart.ppss)
									{
										byte[] nalu = new byte[4];
										nalu[3] = 1;

										naluFragments.add(fti, new PacketFragment(nalu, 0, nalu.length));
										fti++;
										naluFragments.add(fti, new PacketFragment(ppsBuffer, 0, ppsBuffer.length));
										fti++;
										payloadLen += ppsBuffer.length + nalu.length;

										naluCount++;
										hasPPS = true;
									}
								}
							}
						}

						// Nothing is sent when no NAL units were found or added.
						if (naluCount > 0)
						{
							int srcCnt = 0;

							PacketFragment pf = naluFragments.remove(0);
							int naluPtr = 0;
							int naluOffset = pf.getOffset();
							int naluBufferLen = pf.getLen();
							byte[] naluBuffer = pf.getBuffer();

							// Video always carries the PCR, on the first TS packet of every PES
							// slice.
							long pcrTimecode = computePCRTimecode();

							int sliceCnt = 0;

							// The 16-bit PES length limits each slice: 65522 payload + 13 header
							// bytes = 65535. Larger frames are split into several PES packets,
							// each with a full header.
							int maxVideoLen = 65522;

							if (mpegtsAlwaysSendZeroPacketLen)
								maxVideoLen = Integer.MAX_VALUE;

							do
							{
								boolean first = true;

								boolean isStart = true;

								int tsPayloadLen = 0;

								int plen = payloadLen - srcCnt;
								if (plen > maxVideoLen)
								{
									plen = maxVideoLen;
								}

								sliceCnt++;

								// Writes one TS packet per pass until this slice's plen bytes are
								// placed.
								do
								{
									int bptr = 0;

									flushTimecode = rtpTimecode;
									advanceTsPacket(out, transportTrack, flushTimecode);

									bytesUsed += TS_PACKETLEN;

									block[pptr + bptr] = TS_SYNCBYTE;
									bptr++;
									block[pptr + bptr] = (byte) ((videoPID >> 8) & 0x001F);
									if (first)
										block[pptr + bptr] |= (byte) 0x40;
									bptr++;
									block[pptr + bptr] = (byte) (videoPID & 0x00FF);
									bptr++;

									if (videoCCounter == -1)
										videoCCounter = 1;
									else
										videoCCounter++;

									block[pptr + bptr] = (byte) (0x10 + (videoCCounter & 0x0F));
									bptr++;

									int exHdrLen = 0;

									if (first)
									{
										exHdrLen = ((9 + (hasPts ? 10 : 5)));
									}
									int pesLen = TS_PACKETLEN - bptr - exHdrLen;
									if (pesLen > plen - tsPayloadLen)
										pesLen = plen - tsPayloadLen;

									if (isStart)
									{
										block[pptr + 3] |= (byte) 0x20;
										int afHdrLen = 8;
										int afPayLoad = TS_PACKETLEN - bptr - exHdrLen - afHdrLen;
										if (afPayLoad > plen - tsPayloadLen)
											afPayLoad = plen - tsPayloadLen;
										int afPadding = 0;
										if (bptr + afPayLoad + exHdrLen + afHdrLen < TS_PACKETLEN)
											afPadding = TS_PACKETLEN - (bptr + afPayLoad + exHdrLen + afHdrLen);

										block[pptr + bptr] = (byte) ((afHdrLen - 1 + afPadding) & 0xFF);
										bptr++;

										// 0x40 (random access) is set on keyframes and 0x80
										// (discontinuity) only on the first video packet ever
										// sent.
										block[pptr + bptr] = (byte) (0x10 | (isFirstVideoPacket ? 0x80 : 0x00) | (frameType == 1 ? 0x40 : 0x00));
										bptr++;

										byte[] tsBuf = BufferUtils.longToByteArray((pcrTimecode * 90) << 7);

										// convert to 33bit base
										block[pptr + bptr + 0 + 4] = (byte) (((tsBuf[7] & 0x80) | 0x7E));
										block[pptr + bptr + 0 + 3] = (byte) ((tsBuf[6] & 0xFF));
										block[pptr + bptr + 0 + 2] = (byte) ((tsBuf[5] & 0xFF));
										block[pptr + bptr + 0 + 1] = (byte) ((tsBuf[4] & 0xFF));
										block[pptr + bptr + 0 + 0] = (byte) ((tsBuf[3] & 0xFF));
										bptr += 0 + 6;

										if (afPadding > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + bptr, afPadding);

											bptr += afPadding;
										}
										pesLen = TS_PACKETLEN - bptr - exHdrLen;
										if (pesLen > plen - tsPayloadLen)
											pesLen = plen - tsPayloadLen;
									}
									else
									{
										if (bptr + pesLen + exHdrLen < TS_PACKETLEN)
										{
											int afPacketSize = TS_PACKETLEN - (bptr + pesLen + exHdrLen);
											block[pptr + 3] |= (byte) 0x20;
											if (afPacketSize <= 1)
											{
												block[pptr + bptr] = (byte) (0);
												bptr++;
											}
											else
											{
												afPacketSize -= 1;
												block[pptr + bptr] = (byte) (afPacketSize & 0xFF);
												bptr++;
												block[pptr + bptr] = (byte) (0);
												bptr++;
												afPacketSize -= 1;
												if (afPacketSize > 0)
													System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + bptr, afPacketSize);
												bptr += afPacketSize;
											}
										}
									}

									isStart = false;

									// Only the first TS packet of each slice gets the PES header.
									if (first)
									{
										block[pptr + bptr] = 0;
										bptr++;
										block[pptr + bptr] = 0;
										bptr++;
										block[pptr + bptr] = 1;
										bptr++;

										block[pptr + bptr] = videoStreamID;
										bptr++;

										int ptsSize = hasPts ? 10 : 5;

										int pesPack6PakLen = plen + ptsSize + 3;
										if (mpegtsAlwaysSendZeroPacketLen)
											pesPack6PakLen = 0;

										if (pesPack6PakLen >= 0x010000)
											System.out.println(JSON.regionMatches("", 41 * 53) + pesPack6PakLen);
										BufferUtils.intToByteArray(pesPack6PakLen, block, pptr + bptr, 2);
										bptr += 2;

										// The first slice sets the data-alignment bit (0x84);
										// continuation slices use 0x80.
										block[pptr + bptr] = (byte) (sliceCnt > 1 ? 128 : 132);
										bptr++;
										block[pptr + bptr] = (byte) (hasPts ? (byte) 0xC0 : 0x80);
										bptr++;
										block[pptr + bptr] = (byte) (ptsSize);
										bptr++;

										long ts = ptsTimecode;

										block[pptr + bptr + 0 + 4] = (byte) (((ts & 0x7F) << 1L) + 1);
										ts = ts >> 7;
										block[pptr + bptr + 0 + 3] = (byte) (ts & 0xFF);
										ts = ts >> 8;
										block[pptr + bptr + 0 + 2] = (byte) (((ts & 0x7F) << 1L) + 1);
										ts = ts >> 7;
										block[pptr + bptr + 0 + 1] = (byte) (ts & 0xFF);
										ts = ts >> 8;
										// The PTS prefix 0x30 announces a following DTS, which is
										// written with prefix 0x10.
										block[pptr + bptr + 0 + 0] = (byte) (((ts & 0x07) << 1L) + 1 + (hasPts ? 0x30 : 0x20));
										bptr += 0 + 5;

										if (hasPts)
										{
											ts = dtsTimecode;

											block[pptr + bptr + 0 + 4] = (byte) (((ts & 0x7F) << 1L) + 1);
											ts = ts >> 7;
											block[pptr + bptr + 0 + 3] = (byte) (ts & 0xFF);
											ts = ts >> 8;
											block[pptr + bptr + 0 + 2] = (byte) (((ts & 0x7F) << 1L) + 1);
											ts = ts >> 7;
											block[pptr + bptr + 0 + 1] = (byte) (ts & 0xFF);
											ts = ts >> 8;
											block[pptr + bptr + 0 + 0] = (byte) (((ts & 0x07) << 1L) + 1 + (hasPts ? 0x10 : 0x20));
											bptr += 0 + 5;
										}
									}

									// The copy loop stops at the packet end, the slice limit or
									// the total payload, whichever comes first, and carries its
									// fragment position into the next packet.
									do
									{
										int cnt = pesLen;
										if (cnt > naluBufferLen - naluPtr)
											cnt = naluBufferLen - naluPtr;

										System.arraycopy(naluBuffer, naluOffset + naluPtr, block, pptr + bptr, cnt);

										naluPtr += cnt;
										bptr += cnt;

										srcCnt += cnt;
										pesLen -= cnt;

										tsPayloadLen += cnt;

										if (naluPtr >= naluBufferLen)
										{
											naluPtr = 0;

											if (naluFragments.size() > 0)
											{
												pf = naluFragments.remove(0);
												naluOffset = pf.getOffset();
												naluBufferLen = pf.getLen();
												naluBuffer = pf.getBuffer();
											}
										}

									} while (bptr < TS_PACKETLEN && tsPayloadLen < plen && srcCnt < payloadLen);

									first = false;

									isFirstVideoPacket = false;

								} while (tsPayloadLen < plen && srcCnt < payloadLen);

							} while (srcCnt < payloadLen);
						}
					}
					else if (secondByte == 0)
					{
						// An AVC sequence header is kept both as separate SPS/PPS buffers, used
						// for keyframe insertion, and as decoded info, which supplies the NAL
						// length width.
						h264CodecConfigPart = H264Utils.breakApartAVCC(video, 5, videoSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(video, 5);
					}
				}
			}
		}

		// Without per-packet flushing, a partial block stays pending until later packets fill it.
		// With flushing, video sends set the RTP marker bit.
		if (transportTrack != null && bytesUsed > 0)
			if (mpegtsFlushEveryPacket)
				flushBlock(out, transportTrack, false, flushTimecode, mediaType == 9);

		return bytesUsed;
	}

	/**
	 * Buffered data is not flushed here; this always returns 0.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Records codec ids (and the AAC object type from the audio header) that later decide the PMT
	 * stream types and whether audio must carry the PCR.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket headerPacket)
	{
		if (packet == null)
			return;

		int mediaType = packet.getType();

		if (mediaType != 8 && mediaType != 9)
			return;

		if (mediaType == 8)
		{
			audioCodec = FLVUtils.getAudioCodec(packet);
			if (audioCodec == 10 && headerPacket != null && headerPacket.getSize() > 2)
			{
				byte[] audioHeader = headerPacket.getData();
				if (audioHeader != null)
				{
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioHeader, 2);
					if (aacFrame != null)
					{
						audioObjectType = aacFrame.getProfileObjectType();
					}
				}
			}

		}
		else if (mediaType == 9)
			videoCodec = FLVUtils.getVideoCodec(packet);
	}

	/**
	 * Builds the SDP attribute text from the payload type and the 90 kHz timescale, and returns it
	 * with the same timescale and type.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioHeaderPacket, AMFPacket videoHeaderPacket, int audioTrackCount, int videoTrackCount)
	{
		StringBuffer sbProps = new StringBuffer();
		int timescale = 90000;

		try
		{
			sbProps.append(JSON.regionMatches("", 45 * 33) + sdpTypeId + Base64.toString(15 - 2, "") + timescale + Base64.toString(28 - 55, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.toString(238 / 57, "") + e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sbProps.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}

	/**
	 * Audio frames collected until a group is complete, with the timestamps and PTS of the first
	 * and last frame and the total queued bytes.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstPTS = -1;
		long lastTimecode = -1;
		long lastPTS = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Resets counts, timestamps and fragments for the next group; the PTS fields are left to
		 * be overwritten by the next frame queued.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	};

}
