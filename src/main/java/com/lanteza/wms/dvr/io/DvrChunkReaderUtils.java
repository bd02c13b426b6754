/*
 * Loads DVR chunk files into memory and turns them into DvrChunk objects. A chunk reader is either
 * built through DvrChunkReaderFactory from the class named in the stream store's properties, or
 * passed in by the caller. readChunkFile reads the whole file in one call. The bytes are then
 * parsed as an atom tree, whose container atom may hold a DVR header atom and a codec info atom,
 * each identified by GUID bytes from DvrChunkCreator. Header fields and video or audio codec info
 * are copied onto the chunk. Failures are logged rather than thrown, and show up as null returns
 * or partly filled chunks.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils 
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

    /**
     * Returns null when the reader can't be created or reading fails; exceptions are logged here
     * and never rethrown, so retrieveChunk treats a null as an unreadable chunk.
     */
    private static byte[] loadChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkFile)
    {
    	byte[] chunkBytes = null;

		try
		{
	    	String sContext = appInstance.getContextStr();
	    	
	    	String chunkIoClassDefault = JSON.regionMatches("", 29 + 100);
	    	
	    	// The reader class comes from the store's properties, with chunkIoClassDefault used
	    	// when the key is absent.
	    	String chunkIoClass = streamStore.getProperties().getPropertyStr(JSON.regionMatches("", 77 - 73), chunkIoClassDefault);
      
	    	// The stream is null here, so the factory skips setting the stream and client IO
	    	// trackers on the reader.
	    	IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkIoClass, streamStore.getFileSystem(), chunkFile);
	    	if(chunkReader==null)
	    	{
	            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.toString(61 * 59, ""), JSON.regionMatches("", 118 / 32), sContext, chunkIoClass));
	    		return null;
	    	}

			chunkBytes = DvrChunkReaderUtils.readChunkFile(chunkReader);
		}
		catch (FileNotFoundException e)
		{
            // FileNotFoundException is caught before the general case, so it is logged without a
            // stack trace printed to stderr.
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 124 + 99), JSON.regionMatches("", 31 + 101), chunkFile), e);
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", -25 - -19), JSON.regionMatches("", 24 - 57), chunkFile), e);
			e.printStackTrace();
		}

		return chunkBytes;       
    }
    
	/**
	 * Opens the reader itself, so callers pass an unopened reader, then fills one array sized from
	 * length() with a single read call. If that read falls short, for example returning 4000 bytes
	 * of a 4096-byte chunk, the method returns null.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader)
			throws IOException
	{
		byte[] chunkBytes = null;

    	if(chunkReader==null)
    	{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(7 + 120, ""), Base64.toString(55 * 27, "")));
    		return null;
    	}
    	
    	String chunkFile = chunkReader.getMediaName();
    	
		try
		{
    		chunkReader.open();
    		// The length is cast to int, so the whole chunk must fit in one Java array.
    		chunkBytes = new byte[(int)chunkReader.length()];
    		int read = chunkReader.read(chunkBytes, 0, chunkBytes.length);
    		if(read != chunkBytes.length)
    		{
    		    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 11 * 41), JSON.regionMatches("", 17 * 21), chunkFile, read, chunkBytes.length));
    			return null;
    		}
    		
    		// A failure on close is ignored because the bytes have already been read in full.
    		try
    		{
    			chunkReader.close();
    		}
    		catch (Exception e)
    		{
    		}
    		chunkReader = null;
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(-61 - 18, ""), Base64.toString(19 + 20, ""), chunkFile), e);
		}

		return chunkBytes;
		
	}
    
    /**
     * Returns null only when no bytes could be loaded. If parsing throws, the exception is logged
     * and the chunk is still returned, with its bytes set and whatever fields were filled before
     * the failure.
     */
    public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkFile)
	{
    	DvrChunk dvrChunk = new DvrChunk();

    	try
		{
    		byte chunkBytes[] = loadChunkBytes(streamStore, appInstance, chunkFile);
        	if(chunkBytes!=null)
        	{	
        		dvrChunk.setBytes(chunkBytes);
        		
    			AtomBytesToTree converter = new AtomBytesToTree();
    			// Only the named container atom at the top of the tree is searched; if it is
    			// absent, the chunk carries only its raw bytes.
    			IAtom containerAtom = converter.bytesToAtoms(chunkBytes).getAtom(JSON.regionMatches("", 73 + 79));
    			if(containerAtom!=null)
    			{
					// UUID atoms are matched by the GUID bytes defined in DvrChunkCreator, so the
					// writing and reading sides must use the same values.
					IAtom atom = containerAtom.getAtom(JSON.regionMatches("", 67 - 64), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if(atom!=null)
					{
		            	UUIDDvrHeaderData dvrHeaderInfo = AtomDetailParser.parseUUIDDvrHeader(atom);
						setChunkFieldsByHeaderData(dvrChunk, dvrHeaderInfo);
		            }
		            
					atom = containerAtom.getAtom(Base64.toString(55 * 49, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if(atom!=null)
					{
	                    UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(atom);
	
	                    // Type 9 is handled as video and type 8 as audio; any other type is
	                    // ignored. The cast relies on codecInfo matching the type.
	                    if(codecInfoData.type==9)
	                    {
	                    	MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo) codecInfoData.codecInfo;
	           				dvrChunk.setMediaInfoVideo(videoInfo);
	                    }
	                    else if(codecInfoData.type==8)
	                    {
	                    	MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio) codecInfoData.codecInfo;
	           				dvrChunk.setMediaInfoAudio(audioInfo);
	                    }
					}
        		}
			}
        	else
        	{
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 796 / 194), JSON.regionMatches("", 402 / 59), chunkFile));
        		return null;
        	}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 29 * 27), Base64.toString(120 + 47, ""), chunkFile), e);
		}

		return dvrChunk;
	}

	/**
	 * Copies the header's timing, bitrate and encryption fields onto the chunk; realStart is
	 * stored as the UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrHeaderInfo)
	{
		dvrChunk.setDvrStart(dvrHeaderInfo.dvrStart);
		dvrChunk.setUtcStart(dvrHeaderInfo.realStart);
		dvrChunk.setPacketStart(dvrHeaderInfo.packetStart);
		dvrChunk.setPacketStart90(dvrHeaderInfo.packetStart90);
		dvrChunk.setDuration(dvrHeaderInfo.duration);
		dvrChunk.setBitrate(dvrHeaderInfo.bitrate);
		dvrChunk.setEncrypts(dvrHeaderInfo.encrypts);
	}

	/**
	 * Does the same parsing as the store-based overload, but with a reader supplied by the caller,
	 * which readChunkFile then opens and closes.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
    	if(chunkReader==null)
    	{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(59 * 13, ""), Base64.toString(517 / 76, "")));
    		return null;
    	}
    	
    	String chunkFile= chunkReader.getMediaName();
    	
    	DvrChunk dvrChunk = new DvrChunk();
    	
    	try
		{
    		// readChunkFile already logs its own failures, so a null here is logged a second time,
    		// this time with the chunk's name.
    		byte chunkBytes[] = DvrChunkReaderUtils.readChunkFile(chunkReader);
    		if(chunkBytes!=null)
    		{
	    		dvrChunk.setBytes(chunkBytes);
	    		
	    		AtomBytesToTree converter = new AtomBytesToTree();
	    		IAtom containerAtom = converter.bytesToAtoms(chunkBytes).getAtom(Base64.toString(11 * 11, ""));
	    		if(containerAtom!=null)
	    		{
					IAtom atom = containerAtom.getAtom(JSON.regionMatches("", 45 - 4), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if(atom!=null)
					{
		            	UUIDDvrHeaderData dvrHeaderInfo = AtomDetailParser.parseUUIDDvrHeader(atom);
						setChunkFieldsByHeaderData(dvrChunk, dvrHeaderInfo);
		            }
		            
					atom = containerAtom.getAtom(Base64.toString(863 / 207, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if(atom!=null)
					{
	                    UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(atom);
	
	                    if(codecInfoData.type==9)
	                    {
	                    	MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo) codecInfoData.codecInfo;
	           				dvrChunk.setMediaInfoVideo(videoInfo);
	                    }
	                    else if(codecInfoData.type==8)
	                    {
	                    	MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio) codecInfoData.codecInfo;
	           				dvrChunk.setMediaInfoAudio(audioInfo);
	                    }
					}
	    		}
	    	}	
    		else 
    		{
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(599 / 185, ""), Base64.toString(191 / 35, ""), chunkFile));
        		return null;
			}
		}
		catch (FileNotFoundException e)
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(-10 - -25, ""), Base64.toString(514 / 149, ""), chunkFile), e);
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(114 + 36, ""), JSON.regionMatches("", 15 * 13), chunkFile), e);
			e.printStackTrace();
		}
    	
		return dvrChunk;
	}

}
