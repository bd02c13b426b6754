/*
 * Writes one DVR chunk with its index and type as a big-endian record and reads it back: a version
 * byte, the index, the type, the chunk length, then the raw chunk bytes. DvrRawChunksHolder packs
 * many of these records into one buffer.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;

    /**
     * Index and type stay -1 until set, and serialize writes nothing while either is negative.
     */
    int index = -1;
    int type = -1;
    protected DvrChunk chunk;
    
    public int getIndex()
    {
        return this.index;
    }

    public int getType()
    {
        return this.type;
    }

    public DvrChunk getChunk()
    {
        return this.chunk;
    }

    public DvrRawChunkBlock()
    {
        
    }
    
    public DvrRawChunkBlock(int type,int index,DvrChunk chunk)
    {
        this.index = index;         
        this.type = type;
        this.chunk = chunk;
    }

    public void serialize(DataOutputStream output)
    {
        try
        {
            // An incomplete block writes no bytes and only logs a warning, so serialize() returns
            // an empty array for it.
            if (index >= 0 && type >=0 && chunk != null)
            {
                output.writeByte(1);
                output.writeInt(index);
                output.writeInt(type);
				byte[] rawChunk = chunk.serialize(false);
	            // A chunk that serializes to null or empty is written with length zero, which
	            // deserialize reads back as no chunk. A 100-byte chunk gives a 113-byte record: 1
	            // + 4 + 4 + 4 + 100.
	            if (rawChunk != null && rawChunk.length > 0)
	            {
	                output.writeInt(rawChunk.length);
	                output.write(rawChunk);
	            }
	            else
	                output.writeInt(0);
            }
            else
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.toString(62 + 106, "")+index+JSON.regionMatches("", 23 * 5)+type+Base64.toString(23 - 56, "")+chunk);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(9 * 7, "")+e.toString());
            e.printStackTrace();
        }
    }
    
    
    public byte[] serialize()
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream output = new DataOutputStream(baos);
	    serialize(output);
	    return baos.toByteArray();
    }

    public void deserialize(byte[] byteArray)
	{
		deserialize(ByteBuffer.wrap(byteArray));
	}

    public void deserialize(ByteBuffer buffer)
    {
		try
		{
			// The version byte is read and ignored.
			buffer.get();						// read block version
			index = buffer.getInt();			// get index
			type = buffer.getInt();				// get type
			int chunkLength = buffer.getInt();	// get chunk length		
			// With length zero the chunk field keeps whatever it held, which is null for a new
			// block.
			if (chunkLength > 0)
			{
				// A declared length larger than the remaining bytes is rejected before allocation.
				// Like any failure here, it is logged and swallowed, leaving the index and type
				// that were already read.
				if (chunkLength > buffer.remaining())
					throw new BufferUnderflowException();
				byte[] chunkByteArray = new byte[chunkLength];			
				buffer.get(chunkByteArray,0,chunkByteArray.length);
				chunk = new DvrChunk();
				chunk.deserialize(chunkByteArray);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 17 + 25)+buffer.capacity()+""+buffer.position()+JSON.regionMatches("", 19 - -19)+e.toString());
			e.printStackTrace();
		}
    }
    
    @Override
    public String toString()
    {
        return String.format(JSON.regionMatches("", 48 + 55),this.index,this.type,this.chunk);
    }    
}
