/*
 * Rebuilds a DvrManifestEntry from bytes written by an entry's serialize: it reads the version
 * byte and type int, then follows the layout for that type. Type 0 gives a metadata entry, types
 * 8, 9 and 18 a chunk entry, 998 a time-map entry and 999 a codec entry. A version above 1 adds
 * packet and UTC times, plus a chunk index for 998. An unknown type, a metadata entry without
 * payload or any read failure returns null, and the buffer is left past whatever was read.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;
	
	public static DvrManifestEntry deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		try
		{
			// The version only decides whether the extra time fields are present; at 1 they stay
			// 0.
			int version = buffer.get();
			
			int type = buffer.getInt();
			int index = 0;
			int chunkIndex = 0;
			long packetTime = 0;
			long utcTime = 0;
			
			switch(type)
			{
			case 0:
			{
				// metadata entry: no stop time is stored
				index = buffer.getInt();
				long start = buffer.getLong();
				
				if (version > 1)
				{
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}
				
				// Strings are length-prefixed; a length of 0 leaves the string null.
				int clen = buffer.getInt();
				String container = null;
				if (clen > 0)
				{
					byte[] cbuf = new byte[clen];
					buffer.get(cbuf, 0, clen); //byte[]
					container = new String(cbuf);
				}
	
				clen = buffer.getInt();
				String artifact = null;
				if (clen > 0)
				{
					byte[] acbuf = new byte[clen];
					buffer.get(acbuf, 0, clen); //byte[]
					artifact = new String(acbuf);
				}
				
				int artifactSize = buffer.getInt();
				
				DvrChunkArtifact holder = null;
				// An artifact is built only when both strings are present.
				if (container != null && artifact != null)
				{
					holder = new DvrChunkArtifact(container, artifact, artifactSize);
				}

				// Metadata payload: a zero length returns null, so no metadata entry exists
				// without payload.
				clen = buffer.getInt();							
				if (clen > 0)
				{
					byte[] cbuf = new byte[clen];
					buffer.get(cbuf, 0, clen); //byte[]
					return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, holder, cbuf);
				}
				else
				{
					return null;
				}
			}
			case 8:
			case 9:
			case 18:
			{
				// Only chunk types store a stop time; at version 2 with no artifact and no
				// encryption a chunk record is 1 + 4 + 4 + 8 * 4 + 4 * 3 + 4 = 57 bytes.
				index = buffer.getInt();
				long start = buffer.getLong();
				long stop = buffer.getLong();
				
				if (version > 1)
				{
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}
				
				int clen = buffer.getInt();
				String container = null;
				if (clen > 0)
				{
					byte[] cbuf = new byte[clen];
					buffer.get(cbuf, 0, clen); //byte[]
					container = new String(cbuf);
				}
	
				clen = buffer.getInt();
				String artifact = null;
				if (clen > 0)
				{
					byte[] acbuf = new byte[clen];
					buffer.get(acbuf, 0, clen); //byte[]
					artifact = new String(acbuf);
				}
				
				int artifactSize = buffer.getInt();
				
				DvrChunkArtifact holder = null;
				if (container != null && artifact != null)
				{
					holder = new DvrChunkArtifact(container, artifact, artifactSize);
				}

				DvrEncryptionInfoHolder encryptions = null;
				clen = buffer.getInt();
				// Zero means no encryption holder; errors inside the holder's deserialize are
				// logged there and do not stop this method.
				if (clen > 0)
				{
					byte[] ebuf = new byte[clen];
					buffer.get(ebuf, 0, clen); //byte[]
					encryptions = new DvrEncryptionInfoHolder();
					encryptions.deserialize(ebuf);
				}

				return new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, holder, encryptions);
			}
			case 998: {
				index = buffer.getInt();
				long start = buffer.getLong();

				if (version > 1)
				{
					// The chunk index comes before the times and exists only above version 1;
					// otherwise it stays 0.
					chunkIndex = buffer.getInt();
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}
				TimeMapRecord holder = null;
				int tlen = buffer.getInt();
				if (tlen > 0)
				{
					byte[] tbytes = new byte[tlen];
					buffer.get(tbytes, 0, tlen); //byte[]
					holder = new TimeMapRecord();
					holder.deserialize(tbytes, 0, tlen);
				}
				return new DvrManifestTimeMapEntry(index, chunkIndex, start, packetTime, utcTime, holder);
			}
			case 999: {
				// both video and audio codec info
				index = buffer.getInt();
				long start = buffer.getLong();
				if (version > 1)
				{
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}
				// Video is read before audio, matching DvrManifestCodecEntry.serialize.
				int vlen = buffer.getInt();
				
				MediaCodecInfoVideo vcodec = null;
				if (vlen > 0)
				{
					byte[] vbuf = new byte[vlen];
	                buffer.get(vbuf, 0, vlen); //byte[]
	        		vcodec = new MediaCodecInfoVideo();
	        		vcodec.deserialize(vbuf, 0, vlen);
				}

				int alen = buffer.getInt();
				
				MediaCodecInfoAudio acodec = null;
				if (alen > 0)
				{
					byte[] abuf = new byte[alen];
	                buffer.get(abuf, 0, alen); //byte[]
	                acodec = new MediaCodecInfoAudio();
				    acodec.deserialize(abuf, 0, alen);
				}
				
				return new DvrManifestCodecEntry(index, start, packetTime, utcTime, acodec, vcodec);
			}
			}
		}
		catch(Exception ex)
		{
			// A short buffer raises an exception here, which is logged and then falls through to
			// the null return.
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 49 - -47) + ex.toString());
			ex.printStackTrace();
		}
		
		// Also reached for any type no case handles.
		return null;
	}
}
