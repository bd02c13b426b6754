/*
 * Contract for readers that expose per-track details: track ids, languages, video size and trak
 * atoms. They also send audio or video track data to a stream using the same cursor, write-control
 * and results objects as the playback path.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;

public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
	/**
	 * Both send methods share one parameter shape and differ only in which header object they
	 * take.
	 */
	public int sendVideoTrakData(int tcAdj, boolean isTimecodeAbs, IMediaStream stream, OutputStream os, AMFObj videoHeader, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats, boolean sendAsZeroTC, byte[] aCodecConfig);
	public int sendAudioTrakData(int tcAdj, boolean isTimecodeAbs, IMediaStream stream, OutputStream os, AMFObj audioHeader, PlaylistCursor pc, PlaylistWriteControl wc, PlaylistReaderWriteResults results, long[] sentStats, boolean sendAsZeroTC, byte[] aCodecConfig);
	public int getTrackIndexData();
	/**
	 * The data track index and the data character set can be set, while the other track details
	 * are read per track index.
	 */
	public void setTrackIndexData(int trackIndexData);
	public int getTrackCountData();
	public String getTrackLanguageAudio(int trackIdx);
	public String getTrackLanguageData(int trackIdx);
	public long getTrackDataTrackId(int trackIdx);
	public long getTrackAudioTrackId(int trackIdx);
	public QTAtomtrak getTrackDataAtom(int trackIdx);
	public QTAtomtrak getTrackAudioAtom(int trackIdx);
	public QTAtomtrak getTrackVideoAtom(int trackIdx);
	public long getTrackVideoTrackId(int trackIdx);
	public long getTrackVideoWidth(int trackIdx);
	public long getTrackVideoHeight(int trackIdx);
	public String getTrackDataCharSet();
	public void setTrackDataCharSet(String trackDataCharSet);
}
