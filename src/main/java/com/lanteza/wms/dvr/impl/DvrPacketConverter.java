/*
 * Writes one recorded track's packets as a single MP4 movie fragment that the DVR stores as a
 * chunk. The holder tree is flattened into media packets, skipping codec config holders, and their
 * sizes, timecodes and composition offsets drive the track atoms. The moof atoms come first, then
 * the DVR header and codec UUID atoms, then an mdat holding the raw payloads in the same packet
 * order. The chunk also carries its DVR, UTC and packet start times, duration, computed bitrate
 * and encryption entries. Any writer exception is logged and yields a null chunk.
 */
package com.lanteza.wms.dvr.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

// A chunk is one MP4 fragment: moof(mfhd, traf(tfhd, trun, sdtp, uuid), dvr header uuid, codec uuid) and mdat with the packet payloads minus their FLV headers
public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Audio, video and data chunks are built the same way; the track type comes from the holder,
	 * and index is not used.
	 */
	public DvrChunk createDvrAudioChunk(long dvrTime, int index, int chunkSize, DvrPacketHolder holder)
	{
		return createDvrChunk(dvrTime, chunkSize, holder);
	}

	public DvrChunk createDvrVideoChunk(long dvrTime, int index, int chunkSize, DvrPacketHolder holder)
	{
		return createDvrChunk(dvrTime, chunkSize, holder);
	}

	public DvrChunk createDvrDataChunk(long dvrTime, int index, int chunkSize, DvrPacketHolder holder)
	{
		return createDvrChunk(dvrTime, chunkSize, holder);
	}

	/**
	 * Metadata chunks hold only the UUID metadata atom, with DVR and packet start times but no
	 * duration or bitrate.
	 */
	public DvrChunk createDvrOnMetadataChunk(long startTime, long packetTime, AMFPacket packet)
	{
		byte[] buffer = new byte[DvrOnMetadataChunkWriter.getFragmentSize(packet)];
		int len = 0;
		try
		{
			len = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, 0, new MP4FragmentWriterContext(), packet);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error(e.toString());
			return null;
		}

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(startTime);
		chunk.setPacketStart(packetTime);
		// The buffer is sized by getFragmentSize, so the copy trims it to the bytes actually
		// written.
		chunk.setBytes(Arrays.copyOf(buffer, len));
		return chunk;
	}

	/**
	 * dvrTime is the chunk's DVR start and chunkSize its duration; holder may be a single packet
	 * or a group.
	 */
	protected DvrChunk createDvrChunk(long dvrTime, int chunkSize, DvrPacketHolder holder)
	{
		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
		addPackets(holder, packets);
		// A holder with only codec config or packetless entries gives no chunk at all.
		if (packets.isEmpty())
			return null;

		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = packets;
		media.trackType = holder.getType();
		media.trackCodec = holder.getCodec();
		// DVR start and duration are scaled by the media's timescaleAdjust, while lastTimecode
		// stays in packet time: the first packet's timecode plus the duration.
		media.startTimecode = dvrTime * media.timescaleAdjust;
		media.duration = chunkSize * media.timescaleAdjust;
		media.lastTimecode = holder.getPacketTimecode() + chunkSize;

		int mediaSize = MP4FragmentWriter.getMediaSize(media);
		// Bits per second when chunkSize is in milliseconds, e.g. 250000 media bytes over 10000
		// gives 250000 * 8 * 1000 / 10000 = 200000; a zero duration gives 0 instead of dividing by
		// zero.
		int bitrate = chunkSize > 0 ? (int)((mediaSize * 8L * 1000L) / chunkSize) : 0;

		// If writing runs past this estimated size the copy throws, which the catch below turns
		// into a null chunk.
		byte[] buffer = new byte[DvrChunkCreator.getFragmentSize(media, holder, true)];
		int pos = 0;
		try
		{
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			pos = MP4FragmentWriter.writeStartMOOF(buffer, pos, ctx);
			pos = MP4FragmentWriter.writeAtomMFHD(buffer, pos, ctx, media);
			pos = MP4FragmentWriter.writeStartTRAF(buffer, pos, ctx);
			pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomSDTP(buffer, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomUUID(buffer, pos, ctx, media);
			pos = MP4FragmentWriter.writeStopTRAF(buffer, pos, ctx);
			// the header atom holds dvr start, utc start, packet start (ms and 90kHz), duration and bitrate
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, pos, ctx, holder, dvrTime, chunkSize, bitrate);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, pos, ctx, holder.getCodecInfo(), holder.getType(), holder.getCodec());
			pos = MP4FragmentWriter.writeStopMOOF(buffer, pos, ctx);
			pos = MP4FragmentWriter.writeStartMDAT(buffer, pos, ctx);
			// Payloads are appended in the order of the packets list, the same list the track run
			// atoms were written from, so each sample's bytes sit where its size entry says.
			for (IMP4MediaPacket packet : packets)
			{
				for (Object fragmentObj : packet.getFragmentList().getFragments())
				{
					PacketFragment fragment = (PacketFragment)fragmentObj;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, fragment.getLen());
					pos += fragment.getLen();
				}
			}
			pos = MP4FragmentWriter.writeStopMDAT(buffer, pos, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error(e.toString());
			return null;
		}

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrTime);
		chunk.setUtcStart(holder.getUtcTimecode());
		chunk.setPacketStart(holder.getPacketTimecode());
		chunk.setPacketStart90(holder.getPacketTimecode90());
		chunk.setDuration(chunkSize);
		chunk.setBitrate(bitrate);
		chunk.setEncrypts(holder.getEncryptions());
		// The buffer is reused as is when the estimate was exact, and trimmed otherwise.
		chunk.setBytes(pos == buffer.length ? buffer : Arrays.copyOf(buffer, pos));
		return chunk;
	}

	/**
	 * Depth-first, so packets keep the order of the holder tree; codec config holders are left out
	 * because their data travels in the codec info atom.
	 */
	private final void addPackets(DvrPacketHolder holder, List<IMP4MediaPacket> packets)
	{
		if (holder == null)
			return;
		if (holder.isGroup())
		{
			for (DvrPacketHolder child : holder.getHolders())
				addPackets(child, packets);
		}
		else if (!holder.isCodecConfig() && holder.getPacket() != null)
			packets.add(new DvrMediaPacket(holder));
	}

	/**
	 * Wraps one holder's FLV payload as an MP4 sample, pointing past the tag header it strips.
	 */
	static class DvrMediaPacket implements IMP4MediaPacket
	{
		private long timecode;
		private long ctts = 0;
		private int frameType;
		private PacketFragmentList fragmentList = new PacketFragmentList();
		private int size;

		DvrMediaPacket(DvrPacketHolder holder)
		{
			byte[] data = holder.getPacket().getData();
			// Header bytes skipped per FLV tag type: 5 for video (type 9), 2 for AAC audio (type
			// 8, codec 10), 1 for other audio, 0 for any other type.
			int headerSize = 1;
			if (holder.getType() == 9)
			{
				// frame type/codec, AVC packet type, 24 bit composition time
				headerSize = 5;
				if (data.length >= 5)
				{
					ctts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
					// Sign-extends the 24 bit offset, so bytes FF FF D8 give 0xFFFFD8 and then
					// -40.
					if ((ctts & 0x800000) != 0)
						ctts |= ~0xffffffL;
				}
			}
			else if (holder.getType() == 8 && holder.getCodec() == 10)
				headerSize = 2;
			else if (holder.getType() != 8)
				headerSize = 0;
			// Keeps a payload shorter than its header from giving a negative size; such a packet
			// becomes an empty sample.
			headerSize = Math.min(headerSize, data.length);

			this.timecode = holder.getPacketTimecode();
			// Audio, data and key video frames are type 1 and the remaining video frames type 2,
			// which feeds the sample flags written for the fragment.
			this.frameType = (holder.getType() != 9 || holder.isKey()) ? 1 : 2;
			this.size = data.length - headerSize;
			fragmentList.addPacketFragment(new PacketFragment(data, headerSize, size));
		}

		public int getSize()
		{
			return size;
		}

		public long getTimecode()
		{
			return timecode;
		}

		public long getCTTS()
		{
			return ctts;
		}

		public int getFrameType()
		{
			return frameType;
		}

		public PacketFragmentList getFragmentList()
		{
			return fragmentList;
		}
	}
}
