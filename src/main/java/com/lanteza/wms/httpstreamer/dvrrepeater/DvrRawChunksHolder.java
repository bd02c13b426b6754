/*
 * Keeps a list of DvrRawChunkBlock records and packs them into one buffer and back: a version
 * byte, the block count, then each block's bytes behind an int length. The list is reached through
 * synchronized methods, and deserialize appends to the list already held rather than replacing it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;

	/**
	 * getBlockList returns this list itself, so changes made through that reference show up here
	 * outside the lock.
	 */
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}
	
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}
	
	public synchronized void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blocks = blockList;
	}
	
	public synchronized int getNumberChunks()
	{
		// A list set to null through setBlockList counts as zero chunks.
		if (blocks == null)
			return 0;
		else
			return blocks.size();
	}
		
	public synchronized void serialize(DataOutputStream output)
	{
		try
		{
			// An empty or null list still gets a header with count zero, so a reader always finds
			// the version byte and the count. Two blocks of 113 bytes give 1 + 4 + 2 × (4 + 113) =
			// 239 bytes.
			if (blocks != null && blocks.isEmpty() == false)
			{
				output.writeByte(1);                                        // write block version
				output.writeInt(blocks.size());                             // write number of chunks
				for(DvrRawChunkBlock block : blocks)                        // write each chunk
				{
					byte[] rawChunkBlock = block.serialize();
					if (rawChunkBlock != null && rawChunkBlock.length > 0)
					{
						output.writeInt(rawChunkBlock.length);
						output.write(rawChunkBlock);
					}
					else
						output.writeInt(0);                                 // empty block, skipped on deserialize
				}
			}
			else
			{
				output.writeByte(1);
				output.writeInt(0);
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 698 / 144)+blocks);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 13 * 55)+e.toString());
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
			buffer.get();                                                   // block version
			int numChunks = buffer.getInt();		
			// A count of zero or less reads nothing more. Otherwise the loop trusts the count, so
			// a short buffer ends in an exception that is logged and swallowed, and blocks added
			// before it stay.
			if (numChunks > 0)
			{
				for (int i = 0; i < numChunks; ++i)
				{
					int chunkLength = buffer.getInt();	
					if (chunkLength > 0)
					{
						// The length is checked against the remaining bytes before allocating, so
						// the array can never be larger than what is left in the buffer.
						if (chunkLength > buffer.remaining())
							throw new BufferUnderflowException();
						byte[] chunkByteArray = new byte[chunkLength];			
						buffer.get(chunkByteArray,0,chunkByteArray.length);
						DvrRawChunkBlock chunk = new DvrRawChunkBlock();
						// Each block decodes from its own copied array, so it cannot read past its
						// own length into the next block.
						chunk.deserialize(chunkByteArray);
						addChunk(chunk);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(63 * 43, "")+buffer.capacity()+""+buffer.position()+Base64.toString(98 + 126, "")+e.toString());
			e.printStackTrace();
		}
	}
}
