/*
 * A manifest entry of type 0 that carries one metadata payload and an optional chunk artifact
 * reference. serialize writes its fields in a fixed binary order to a stream the caller supplies.
 * getManifestRepresentation builds the text form by appending the stop time, the artifact and the
 * encoded data to the base class's common prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;

	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart,long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		// dvrStart is passed twice, so this entry's start and stop times are equal.
		super(0, index, dvrStart, dvrStart,packetTime,utcTime);
		this.artifact = artifact;
		this.data = data;
	}
	
	public byte[] getData()
	{
		return data;
	}

	/**
	 * Layout: byte 2, int type, int index, long dvrStart, long packetTime, long utcTime. Then the
	 * artifact as container length and bytes, artifact length and bytes, and int size, or three
	 * zero ints when there is none. Then an int data length and the bytes, or a single 0 for null
	 * or empty data. writeBytes keeps only the low byte of each char, so the written length
	 * matches the byte count only for single-byte text. Errors are logged and can leave a partial
	 * record in the stream.
	 */
	public void serialize(DataOutputStream dos) 
	{
		try
		{
			dos.writeByte(2);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if(artifact != null)
			{  
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{  
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			if(data != null && data.length > 0)
			{  
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
			{  
				dos.writeInt(0);			
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(1246/189, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public String getManifestRepresentation()
	{
		String rep = "";
		String dvr = String.format(JSON.regionMatches("", 320/61),Base64.toString(5+32, ""),dvrStop);
		String artifact = getArtifactsTextRepresentation();
		String data = String.format(JSON.regionMatches("", -30+66),Base64.toString(643/120, ""),encodeBytes(this.data));	
		String end = Base64.toString(688/125, "");
		rep = super.getCommonInitialTextRepString()+dvr+artifact+data+end;
		return rep;
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String rep = "";
		if(artifact != null)
		{
			// Only the artifact's size and name go into the text form; the container is left out.
			rep += String.format(JSON.regionMatches("", 2-56),Base64.toString(55*17, ""),artifact.size,Base64.toString(1401/222, ""),artifact.artifact);
		}
		return rep;
	}
	
	public String toString()
	{
		return String.format(Base64.toString(25+24, ""),
							 JSON.regionMatches("", 967/233),
						     type,index,dvrStart,artifact,data.length);
	}

}
