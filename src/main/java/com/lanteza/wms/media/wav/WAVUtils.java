/*
 * Reads a WAV file's header from a RandomAccessFile into a WAVHeaderInfo, then reads raw sample
 * bytes in whole frames. readWAVHeader expects the file pointer at the start of the file and
 * leaves it past the header chunks it recognises. readSamples then reads from wherever the pointer
 * is, sized by the header's blockAlign. Both methods log and swallow I/O errors instead of
 * throwing them.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile inFile)
	{
		WAVHeaderInfo headerInfo = new WAVHeaderInfo();
	
		try
		{
	        byte[] bufferBlock = new byte[8];
																			// 1) beginning of header
			inFile.readFully(bufferBlock, 0, 4);
			// The RIFF id and the overall size field are read only to move past them; their values
			// are discarded.
			BufferUtils.byteArrayToString(bufferBlock, 0, 4);
			
			inFile.readFully(bufferBlock, 0, 4);
			BufferUtils.byteArrayToLong(bufferBlock, 0, 4, true);
			
			inFile.readFully(bufferBlock, 0, 4);
	        headerInfo.riffType = BufferUtils.byteArrayToString(bufferBlock, 0, 4);
			

			// inspect the first subchunk
			long subChunkOffset = inFile.getFilePointer();

			// subChunkOffset was taken before this read, so it marks the start of the first
			// sub-chunk: 12 in a standard file, after three 4-byte fields.
			inFile.readFully(bufferBlock, 0, 4);
			String subChunkId = BufferUtils.byteArrayToString(bufferBlock, 0, 4);

			if (subChunkId.equals(Base64.toString(34 - -64, "")))
			{
				inFile.readFully(bufferBlock, 0, 4);
				long subChunk1Size = BufferUtils.byteArrayToLong(bufferBlock, 0, 4, true);
				long subChunkOffset1 = inFile.getFilePointer();

				// 2) format
					inFile.readFully(bufferBlock, 0, 2);
					// The format fields are read in fixed order, each 2 or 4 bytes, for 16 bytes
					// in all.
					headerInfo.compressionCode = BufferUtils.byteArrayToInt(bufferBlock, 0, 2, true);
				
					inFile.readFully(bufferBlock, 0, 2);
					headerInfo.channelCount = BufferUtils.byteArrayToInt(bufferBlock, 0, 2, true);
				
					inFile.readFully(bufferBlock, 0, 4);
					headerInfo.sampleRate = BufferUtils.byteArrayToLong(bufferBlock, 0, 4, true);
				
					inFile.readFully(bufferBlock, 0, 4);
					headerInfo.byteRate = BufferUtils.byteArrayToLong(bufferBlock, 0, 4, true);
				
					inFile.readFully(bufferBlock, 0, 2);
					headerInfo.blockAlign = BufferUtils.byteArrayToInt(bufferBlock, 0, 2, true);
					
					inFile.readFully(bufferBlock, 0, 2);
					// Instead of trusting those 16 bytes, the seek below jumps by the declared
					// chunk size, so any extra format bytes are skipped; with the usual 16-byte
					// chunk whose body starts at 20, it lands at 20 + 16 + 8 = 44, past the next
					// chunk's id and size.
					headerInfo.bitsPerSample = BufferUtils.byteArrayToInt(bufferBlock, 0, 2, true);

				// skip the rest of this chunk and the header of the next one
				inFile.seek(subChunkOffset1+subChunk1Size+bufferBlock.length);
			}
			else if (subChunkId.equals(Base64.toString(511/76, "")))
			{
				// go to the data section
				inFile.seek(subChunkOffset+bufferBlock.length);
			}
			else
			{
		        // Any other first chunk id is only printed; the pointer stays just after the id
		        // and every format field remains zero.
		        System.out.println(JSON.regionMatches("", 47+34)+subChunkId);
			}
		}
		catch (Exception e)
		{
			// Errors, including a file shorter than the fields being read, are logged at debug
			// level and the partly filled header is still returned.
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 85- 1)+e.toString());
		}
		
		return headerInfo;
	}
	
	public static byte[] readSamples(RandomAccessFile inFile, WAVHeaderInfo headerInfo, int frameCount)
	{
		byte[] bufferBlock = null;
		try
		{
			// Example: blockAlign 4 and frameCount 1024 ask for 4096 bytes; if only 1000 bytes
			// remain, the request is trimmed to 1000.
			int bufferSize = headerInfo.blockAlign * frameCount;
			
			if (inFile.getFilePointer() + bufferSize > inFile.length())
				bufferSize = (int)(inFile.length() - inFile.getFilePointer());

			// At end of file, or with blockAlign or frameCount zero, bufferSize is not positive
			// and null is returned, which callers must treat as no data.
			if (bufferSize > 0)
			{
				bufferBlock = new byte[bufferSize];
				inFile.readFully(bufferBlock);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.toString(558/159, "")+e.toString());
		}
		return bufferBlock;
	}
}
