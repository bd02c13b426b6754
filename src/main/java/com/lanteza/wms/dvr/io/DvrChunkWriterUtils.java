/*
 * Writes a DvrChunk's bytes to a chunk file. The writer class is named in the stream store's
 * properties and built by DvrChunkWriterFactory. persistChunk returns the same chunk whatever the
 * outcome, so callers can't tell from the return value whether the write worked.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils 
{
	/**
	 * Writes the chunk in one call; every failure, including a writer that can't be created, is
	 * logged and not thrown.
	 */
	private static void writeChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk dvrChunk) 
	{
		try
		{
	    	String sContext = appInstance.getContextStr();
	    	
	    	String chunkIoClassDefault = JSON.regionMatches("", 63 * 37);
	    	
	    	String chunkIoClass = streamStore.getProperties().getPropertyStr(JSON.regionMatches("", 60 + 58), chunkIoClassDefault);
	    	
	    	// No stream is given, so the writer is initialized only with the app instance, file
	    	// system and chunk name.
	    	IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkIoClass, streamStore.getFileSystem(), chunkName);
	    	if(chunkWriter==null)
	    	{
	            WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.regionMatches("", -60 - 27), JSON.regionMatches("", 836 / 172), sContext, chunkIoClass));
	    		return;
	    	}

			chunkWriter.open();
			byte chunkBytes[] = dvrChunk.getBytes();
			chunkWriter.write(chunkBytes, 0, chunkBytes.length);
			// A failure on close is ignored, since the write call has already returned.
			try
			{
				chunkWriter.close();
			}
			catch (Exception e)
			{
				
			}
			chunkWriter = null;
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.regionMatches("", -69 + 75), JSON.regionMatches("", 1262 / 205), chunkName), e);
            e.printStackTrace();
		}
	}    
	    
    /**
     * Returns the chunk it was given, unchanged, whether or not the write succeeded.
     */
    public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName, DvrChunk dvrChunk)
	{
        try
        {
    		DvrChunkWriterUtils.writeChunk(streamStore, appInstance, chunkName, dvrChunk);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.toString(35 * 51, ""), JSON.regionMatches("", 5 * 53), chunkName), e);
            e.printStackTrace();
        }

        return dvrChunk;
	}
}
