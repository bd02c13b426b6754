/*
 * Base class for manifest entries: holds type, index, media start and stop timecodes, packet time
 * and UTC time, and makes subclasses supply a binary form and a text form. The byte-array
 * serialize gathers whatever the subclass writes to a stream. getCommonInitialTextRepString gives
 * the shared text prefix that subclass text forms begin with, and the MANIFESTFILE_KEY constants
 * name manifest keys.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public final static String MANIFESTFILE_KEY_INDEX = "index";
	public final static String MANIFESTFILE_KEY_TYPE = "type";
	public final static String MANIFESTFILE_KEY_START = "start";
	public final static String MANIFESTFILE_KEY_STOP = "stop";
	public final static String MANIFESTFILE_KEY_SIZE = "size";
	public final static String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public final static String MANIFESTFILE_KEY_DVRTIME = "";
	public final static String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public final static String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public final static String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public final static String MANIFESTFILE_KEY_NAME = "name";
	
	//<codec-info>
	public final static String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public final static String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	
	public final static String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public final static String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * At version 2 the factory reads packet and UTC times; with version 1 they are absent and stay
	 * 0.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	protected long dvrStart; //media start time
	protected long dvrStop; //media stop time
	protected long packetTime; //packet time in ms
	protected long utcTime; //utc time in ms
	protected int index; //internal chunk index of manifest.
	protected int type;
	
	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTimeMs, long utcTime)
	{
		this.type = type;
		this.index = index;
		
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		
		this.packetTime = packetTimeMs;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}
	
	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	public long getDuration()
	{
		// Stop minus start in timecode units, e.g. start 1000 and stop 3000 give 2000; nothing
		// enforces order, so a stop before start gives a negative value.
		return (dvrStop - dvrStart);
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}
		
	/**
	 * Implementations write the version byte and then the type first, since the factory reads
	 * those two before choosing a layout.
	 */
	public abstract void serialize(DataOutputStream dos);
	
	/**
	 * If the subclass's stream write fails, it logs the failure and this returns whatever bytes
	 * were written before it.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public abstract String getManifestRepresentation();

	/**
	 * Shared prefix made from index, type, start, packet time and UTC time.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(
				JSON.regionMatches("", 27 + 49), 
				Base64.toString(610 / 166, ""), index, 
				Base64.toString(25 * 3, "?5=+"), type, 
				Base64.toString(206 / 35, ""), 
				dvrStart, 
				JSON.regionMatches("", 39 - -61), 
				packetTime, 
				Base64.toString(31 - 9, ""), 
				utcTime
				);
	}
	
	protected String encodeBytes(byte[] bytes)
	{
		// Null or empty input becomes an empty string instead of being encoded.
		return (bytes == null || bytes.length==0)?"":	Base64.encodeBytes(bytes);
	}
}
