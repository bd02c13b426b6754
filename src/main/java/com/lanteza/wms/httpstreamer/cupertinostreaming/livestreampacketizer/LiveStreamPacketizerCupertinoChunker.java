/*
 * Fills one chunk from a list of packet holders using a packetizer it owns and reuses across
 * chunks. fillChunk configures the packetizer, writes the chunk header and an optional ID3 header
 * block, then walks the packets in order: audio is batched into groups, video passes straight
 * through in TS mode, and data packets become ID3 blocks through the application context's
 * listener. It ends with any partial audio group, an optional ID3 footer and the final flush that
 * writes the last held block. Continuity counters carry over between chunks unless
 * onChunkStartResetCounter is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Packets per audio group; a group is emitted as soon as it reaches this count.
	 */
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * Kept across calls so codec config and continuity counters persist from chunk to chunk.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();

	/**
	 * Returns null when data events are off or there are no frames; addBlockToChunk ignores a null
	 * block.
	 */
	private final byte[] id3Block(ID3Frames id3Frames, int streamMode, long timecode90)
	{
		if (!enableDataEvents || id3Frames == null || id3Frames.isEmpty())
			return null;
		return (streamMode == 1) ? packetizer.dataPacketsToTS(id3Frames, timecode90) : packetizer.dataPacketsToAAC(id3Frames);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		int streamMode = chunk.getStreamMode();
		long startTimecode = chunk.getStartTimecode();

		if (onChunkStartResetCounter)
			packetizer.resetCounters();
		packetizer.setEnableDataEvents(enableDataEvents);
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		// Only a sample encryptor is handed over; otherwise the packetizer gets null and encrypts
		// nothing.
		packetizer.setEncryptor(encryptor != null && encryptor.isSampleEncryptor() ? encryptor : null);

		// Video codec and its info reach the header only in TS mode with a non-negative codec;
		// otherwise -1 and null are passed.
		int headerVideoCodec = (streamMode == 1 && videoCodec >= 0) ? videoCodec : -1;
		packetizer.startChunk(chunk, streamMode, headerVideoCodec, headerVideoCodec >= 0 ? index.getCodecInfoVideo() : null, audioCodec, index.getCodecInfoAudio(), startTimecode);
		packetizer.addBlockToChunk(id3Block(id3FramesHeader, streamMode, startTimecode * 90), startTimecode);

		CupertinoPacketHolder audioGroup = null;
		// Follows every packet's timecode, skipped ones included, for the footer; stays at the
		// chunk start when there are no packets.
		long lastTimecode = startTimecode;
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			int type = packet.getType();
			long timecode = packet.getAbsTimecode();
			lastTimecode = timecode;
			if (type == 8)
			{
				holder.setType(8);
				holder.setCodec(FLVUtils.getAudioCodec(packet));
				holder.setCodecConfig(FLVUtils.isAudioCodecConfig(packet));
				holder.setTimecode(timecode);
				// Group holders are created on demand; the packetizer reads timing from the
				// holders inside.
				if (audioGroup == null)
				{
					audioGroup = new CupertinoPacketHolder();
					audioGroup.setType(8);
				}
				audioGroup.addHolder(holder);
				// With a group count of 3, packets 1 to 3 go out as one block and packet 4 starts
				// a new group.
				if (audioGroup.getPacketCount() >= audioGroupCount)
				{
					packetizer.addToChunk(audioGroup, streamMode);
					audioGroup = null;
				}
			}
			else if (type == 9 && !audioOnly && streamMode == 1)
			{
				holder.setType(9);
				holder.setCodec(FLVUtils.getVideoCodec(packet));
				holder.setCodecConfig(FLVUtils.isVideoCodecConfig(packet));
				holder.setKey(FLVUtils.isVideoKeyFrame(packet));
				holder.setTimecode(timecode);
				holder.setTimecode90(timecode * 90);
				packetizer.addToChunk(holder, streamMode);
			}
			else if ((type == 18 || type == 15) && enableDataEvents)
			{
				ID3Frames frames = new ID3Frames();
				// The listener fills the empty frame set; it becomes a block only if frames were
				// added.
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, frames);
				packetizer.addBlockToChunk(id3Block(frames, streamMode, timecode * 90), timecode);
			}
		}
		// A partial group left at the end is still written.
		if (audioGroup != null)
			packetizer.addToChunk(audioGroup, streamMode);

		packetizer.addBlockToChunk(id3Block(id3FramesFooter, streamMode, lastTimecode * 90), lastTimecode);
		// Writes the held-back last block and marks it final for chunk encryption.
		packetizer.flush(null, true);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
