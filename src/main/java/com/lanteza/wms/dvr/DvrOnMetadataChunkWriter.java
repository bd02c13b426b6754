/*
 * Builds an MP4 atom that holds a fixed identifier and a metadata packet's raw bytes inside a
 * fragment buffer. getFragmentSize gives the room such an atom needs, so callers can size the
 * buffer before writeAtomUUIDMetadataInfo fills it at a given offset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	/**
	 * 8 header bytes plus 32 fixed bytes plus the payload, so a 100-byte packet needs 140. The
	 * fixed 32 must cover the identifier, version, flags and length field written below.
	 */
	public static int getFragmentSize(AMFPacket packet)
	{
		int retSize = 8; // atom header
		retSize += 32;
		if(packet != null && packet.getData() != null)
			retSize += packet.getData().length;

		return retSize;
	}

	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.regionMatches("",7*35));

	/**
	 * Writes the identifier, version byte 1, three zero flag bytes, a 4-byte payload length and
	 * then the payload, and returns the position after the payload. startAtom and stopAtom bracket
	 * the body, and prevPos from startAtom is handed back to stopAtom.
	 */
	public static int writeAtomUUIDMetadataInfo(byte[] buffer, int pos, MP4FragmentWriterContext ctx, AMFPacket packet)
	{
		int metaPos = startAtom(buffer, pos, ctx);
		int prevPos = metaPos;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, metaPos, METADATA_INFO_GUID_BYTES.length);
		pos = metaPos + METADATA_INFO_GUID_BYTES.length;

		// version
		buffer[pos++] = 1;
		// flags
		BufferUtils.intToByteArray(0, buffer, pos, 3);
		pos += 3;

		byte[] packetData = null;

		int dataSize = 0;
		if(packet != null)
		{
			packetData = packet.getData();
			// A null packet or null data is written as length 0 with no payload.
			dataSize = packetData!=null ? packetData.length : 0;
		}

		BufferUtils.intToByteArray(dataSize, buffer, pos, 4);
		pos += 4;

		if(dataSize > 0 && packetData != null)
		{
			System.arraycopy(packetData, 0, buffer, pos, dataSize);
			pos += dataSize;
		}

		stopAtom(buffer, pos, ctx, JSON.regionMatches("",115-42), prevPos);

		return pos;
	}
}
