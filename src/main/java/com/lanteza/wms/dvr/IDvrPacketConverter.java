/*
 * Turns the packet holders of one track into a DvrChunk, and an onMetadata AMF packet into a
 * metadata chunk; DvrPacketConverter builds both as MP4 fragment bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrTime, int index, int chunkSize, DvrPacketHolder holder);
	public DvrChunk createDvrVideoChunk(long dvrTime, int index, int chunkSize, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrTime, int index, int chunkSize, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long startTime, long packetTime, AMFPacket packet);
}
