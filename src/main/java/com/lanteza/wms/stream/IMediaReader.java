/*
 * Contract for a pluggable reader of stored media. A reader is configured, opened on a base path
 * and media name, and positioned with rewind, seek or a saved stream position. It then writes
 * packets, either to a stream's output with audio, video and data headers, or into a packet list,
 * advancing a shared playlist cursor.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	/**
	 * MediaReaderFactory calls setMediaReaderItem and then setProperties right after construction,
	 * before init or open.
	 */
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getMediaExtension();
	public String getPath();
	public List getMetadata();
	public void rewind();
	/**
	 * Returns a PlaylistSeekResult carrying the found timecode and stream position for the
	 * requested timecode and seek type.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType);
	/**
	 * A position taken here can later be handed back to setStreamPosition to return to the same
	 * place.
	 */
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] sentStats, FastPlaySettings fastPlaySettings, boolean sendAsZeroTC);
	public int sendZeroLengthPacket(int type, int tcAdj, boolean isTimecodeAbs, IMediaStream stream, OutputStream out, AMFObj header, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] sentStats, boolean sendAsZeroTC);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] sentStats, FastPlaySettings fastPlaySettings, boolean sendAsZeroTC);
	/**
	 * This overload takes a packet list in place of the stream, output stream and header objects,
	 * and drops the sendAsZeroTC flag.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] sentStats, FastPlaySettings fastPlaySettings);
}
