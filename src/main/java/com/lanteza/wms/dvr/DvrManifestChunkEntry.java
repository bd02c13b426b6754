/*
 * A manifest entry for a media chunk that carries an optional DvrChunkArtifact and an optional
 * DvrEncryptionInfoHolder on top of the base timing fields. serialize writes the common header and
 * then the artifact and encryption sections in the order DvrManifestEntryFactory reads them for
 * types 8, 9 and 18. getManifestRepresentation joins the shared text prefix, the stop time, the
 * artifact text and the Base64 form of the encryption bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	protected DvrChunkArtifact artifact;
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type, int index, long dvrstart, long dvrstop, long packetTimeMs, long packetUtcTimeMs, DvrChunkArtifact artifact)
	{
		// Delegates with no encryption holder.
		this(type, index, dvrstart, dvrstop, packetTimeMs, packetUtcTimeMs, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int index, long dvrstart, long dvrstop, long packetTimeMs, long packetUtcTimeMs, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrstart, dvrstop, packetTimeMs, packetUtcTimeMs);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream dos) 
	{
		try
		{
			// Layout: version byte, type, index, start, stop, packet time, UTC time; the factory
			// reads the two times only when the version is above 1, and the current version is 2.
			dos.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);
			
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(this.dvrStart);
			dos.writeLong(this.dvrStop);
			dos.writeLong(this.packetTime);
			dos.writeLong(this.utcTime);

			//[DvrChunkArtifact serialize]
			if (artifact != null)
			{
				// writeBytes emits one byte per char, so the String.length prefix equals the bytes
				// written; the factory rebuilds the text with new String on those bytes.
				dos.writeInt( artifact.container.length() );
				dos.writeBytes(artifact.container);

				dos.writeInt( artifact.artifact.length() );
				dos.writeBytes(artifact.artifact);

				dos.writeInt(artifact.size);
			}
			else
			{
				// Three zeros stand for no container, no artifact and size 0; the factory then
				// leaves the artifact null because both strings are missing.
				dos.writeInt( 0 );
				dos.writeInt( 0 );
				dos.writeInt( 0 );
			}
			//[DvrEncryptionInfoHolder serialize]
			if (encryptions != null)
			{
				// The nested holder bytes are length-prefixed so the factory can slice them out;
				// an empty holder still writes 5 bytes and reads back as a holder with no entries.
				byte[] bytes = encryptions.serialize();
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			else
			{
				// A zero length is read back by the factory as no holder.
				dos.writeInt(0);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(105 + 6, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String stop = String.format(JSON.regionMatches("", 57 - 56), JSON.regionMatches("", 3 + 7), dvrStop);
		String artifactsJsonRepresentation = 	getArtifactsTextRepresentation();
		String encryptionsJsonRepresentation =  getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + stop + artifactsJsonRepresentation + encryptionsJsonRepresentation + JSON.regionMatches("", 246 / 60);
	}

	protected String getEncryptionsTextRepresentation()
	{
		// Gives an empty string when there is no holder or it has no entries, otherwise the
		// holder's serialized bytes in Base64.
		return encryptions==null || encryptions.isEmpty()?"":String.format(	
				JSON.regionMatches("", 509 / 76),
				JSON.regionMatches("", 76 - 58), 
				Base64.encodeBytes( encryptions.serialize() )
				);
	}
		
	protected String getArtifactsTextRepresentation()
	{
		// The artifact part is left out entirely when there is no artifact.
		return (artifact == null)?"":(	String.format(
				JSON.regionMatches("", 38 + 4),
				Base64.toString(59 - 42, ""), 
				artifact.size,
				JSON.regionMatches("", 7 * 59), 
				artifact.artifact
				));
	}

	@Override
	public String toString()
	{
		// Debug text built from type, index, start, stop, the duration stop minus start, packet
		// time and UTC time with its formatted form.
		String usefulInfoTimecodes = 
				String.format(
						Base64.toString(53 * 31, ""), 
						Base64.toString(722 / 116, ""),
						type,
						index, 
						
						dvrStart,
						dvrStop,
						dvrStop-dvrStart,
						
						packetTime,
						utcTime,
						DebugUtils.formatUtcTime(utcTime)
						);
		
		return usefulInfoTimecodes;
	}
}
