/*
 * Helpers for the San Jose packetizer's chunk naming and encryption. They provide placeholder
 * tokens and templates for playlist, media and chunk URLs, a mapping from stream mode to file
 * extension, parsing of chunk indexes out of file names, loading of per-stream key settings from a
 * key file, and encryption of a chunk's blocks. getEncInfo produces the SanJoseEncInfo that
 * encryptChunk consumes; when it returns null, encryptChunk leaves the chunk untouched. The only
 * shared mutable state is the static initProvider flag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils 
{
	/**
	 * Cleared after the first encryptChunk call that has encryption info, so registering the
	 * security provider is tried once per class load, whether or not it succeeded.
	 */
	public static boolean initProvider = true;
    public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
    public static final String PLAYLISTSTARTSTR = "";
    public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
    public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
    public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
    public static final String PLAYLISTITEMSTR = "#EXTINF";
    public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
    public static final String AVAILABILITYSTR = "";
    public static final String PLAYLISTSTREAMINF = "";
    public static final String SESSIONIDPLACHOLDER = "{session-id}";
    public static final String BITRATEPLACHOLDER = "{bitrate}";
    public static final String KBITRATEPLACHOLDER = "{kbitrate}";
    public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
    public static final String QUERYSTRPLACHOLDER = "{query}";
    public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
    
    /**
     * Each {...} token inside these templates matches the text of one placeholder constant, so
     * changing a constant's text means changing the templates too.
     */
    public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
    public static final String PLAYSTARTPLACHOLDER = "{playStart}";
    public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
    public static final String RANDOMPLACHOLDER = "{randomId}";
    public static final String MEDIAPLACHOLDER = "media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/";
    public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}.abst/";
    
    public static final String DOMAINPLACHOLDER = "{domain}";
    public static final String APPLICATIONPLACHOLDER = "{application}";
    public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
    public static final String STREAMPLACHOLDER = "{stream}";
    public static final String FILENAMEPLACHOLDER = "{filename}";
    public static final String INDEXPLACHOLDER = "{index}";
    public static final String EXTPLACEHOLDER = "";
    public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
    public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
    /**
     * {encmethod} and {enckeyurl} match the two constants above; ENCMETHOD_DEFAULT gives a default
     * method value.
     */
    public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
    
    public static final String FILENAMEPATTERN = "media_{index}{ext}";
    
    public static final String URLPATTERN = "http://"+DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
    public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
    public static final String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Stream modes 2 and 3 each get their own extension; any other mode, including 0, gets the
	 * default set before the switch.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
        String ret = JSON.regionMatches("", 119 + 35);
		switch(streamMode)
		{
			case 2:
                ret = JSON.regionMatches("", 110 + 119);
				break;
			case 3:
                ret = JSON.regionMatches("", 53 * 61);
				break;
		}
		return ret;
	}
	
    /**
     * Returns the integer between the last '_' and the last '.', or -1 when either is missing, the
     * dot comes first or the text is not an int. Example: "media_42.ts" gives start 5 and end 8,
     * and "42" parses to 42; "media_x.ts" gives -1. A null name throws NullPointerException.
     */
    public static int chunkFilenameToIndex(String fileName)
    {
        int index = -1;
        
        // index goes from the last '_' to the last '.'
        int start = fileName.lastIndexOf("_");
        if(start >= 0)
        {
            int end = fileName.lastIndexOf(".");
            if(end >= 0 && start < end)
            {
                String strIndex = fileName.substring(start+1, end);
                try
                {
                	index = Integer.parseInt(strIndex);
                }
                catch(Exception e){}
            }
        }
        
        return index;
    }
    
    /**
     * Replaces the chunk's block list with encrypted blocks when encInfo is non-null and leaves
     * the chunk as is when it is null. The key comes from encInfo and the IV from the chunk index,
     * so the same key and index always give the same IV. On any cipher error the error is logged
     * and the original, unencrypted block list stays in place, because setBlockList runs only at
     * the end.
     */
    public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
    {
        // encrypt the chunk
        if(encInfo != null)
        {
			if(initProvider)
			{
				try 
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("",43*13)+e.toString());
				}
				initProvider = false;
			}
        	
			try 
			{
				SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(),JSON.regionMatches("",57*3));
                
                long sequenceNumber =  chunk.getChunkIndex();

				byte[] iv = new byte[16];
				// 16-byte IV: bytes 0..7 stay zero and the chunk index fills bytes 8..15.
				BufferUtils.longToByteArray(sequenceNumber, iv, 8, 8);
                IvParameterSpec aps = new IvParameterSpec(iv);
				
				Cipher c = Cipher.getInstance(JSON.regionMatches("",73+11),"");
				c.init(Cipher.ENCRYPT_MODE, keySpec, aps);
				
				List<LiveStreamingSanJoseBlock> srcList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> dstList = new ArrayList<LiveStreamingSanJoseBlock>();
				int count = srcList.size();
				int offset = 0;
				int len = 0;
				// Blocks are fed in order as one continuous stream; only the last one goes through
				// doFinal, which flushes any buffered input.
				for(int i=0;i<count;i++)
				{
					LiveStreamingSanJoseBlock block = srcList.get(i);
                    len += block.getLen();
                    byte[] data = null; 
                    if(i == count-1)
                    	data = c.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
                    else
                    	data = c.update(block.getBuffer(), block.getOffset(), block.getLen());
                    // update can return null when the input is too short to complete a cipher
                    // block, so the number of output blocks can differ from the number of input
                    // blocks.
                    if(data != null)
                    {
                        offset += data.length;
                        dstList.add(new LiveStreamingSanJoseBlock(data, 0, data.length));
                    }
				}
                chunk.setBlockList(dstList);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.toString(28-9,"")+e.toString());
			}
		}
    }
        
    /**
     * Reads the stream's key file under the application's stream key path and returns encryption
     * info only when both a key URL and a valid key are found; otherwise it returns null.
     */
    public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String baseFileName)
    {
        SanJoseEncInfo encInfo = null;
        String encKey = null;
        String encKeyURL = null;
        byte encKeyBytes[] = null;
        
        String streamKeyPath = appInstance.getStreamKeyPath();

        // The key file is <streamKeyPath>/<baseFileName> followed by a fixed suffix; if it does
        // not exist, no encryption info is produced.
        File keyFile = new File(streamKeyPath+"/"+baseFileName+JSON.regionMatches("~:7*", -63 - -47));
    	if(keyFile.exists())
    	{
			Map<String,String> encInfoMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			// The key URL is looked up under four alternative entry names in order, and the first
			// non-null value wins.
			encKeyURL = encInfoMap.get(JSON.regionMatches("",100-92));
			if(encKeyURL == null)
				encKeyURL = encInfoMap.get(Base64.toString(-32-44,""));
			if(encKeyURL == null)
				encKeyURL = encInfoMap.get(Base64.toString(64-20,""));
			if(encKeyURL == null)
				encKeyURL = encInfoMap.get(Base64.toString(7*61,""));

			// The key value is looked up under two alternative entry names.
			encKey = encInfoMap.get(Base64.toString(365/85,""));
			if(encKey == null)
				encKey = encInfoMap.get(JSON.regionMatches("<51'10,((;=8.- '!7|36'ddou2?\"",35*21));

			if(encKey != null)
			{
				// Only a 32-character value is decoded as hex, giving 16 key bytes; any other
				// length is logged with the file and its length and leaves no key.
				if(encKey.length() == 32)
	                encKeyBytes = BufferUtils.decodeHexString(encKey);
				else
	        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.toString(110+102,"")+keyFile+Base64.toString(47 - -6,"")+encKey.length());
			}
    	}
        
        // Both parts are required: a URL without a valid key, or a key without a URL, yields null.
        if(encKeyURL != null && encKeyBytes != null)
        {
            encInfo = new SanJoseEncInfo(encKey, encKeyBytes, encKeyURL);
            
        }
        return encInfo;
    }

}
