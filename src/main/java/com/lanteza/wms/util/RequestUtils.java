/*
 * Writes a diagnostic text dump of a failed request into a debug directory under the virtual
 * host's home path. The file starts with a header of host, application, instance, client id,
 * stream audio, video and data figures, the AMF object, and the error details. A hex listing of
 * the first dataLen bytes follows, with the error's column marked on its line.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	/**
	 * client, stream and amfObj may be null, and their header lines are then omitted; vhost and
	 * buffer are used unconditionally, so a failure there is caught and logged.
	 */
	public static void dumpRequestPacket(String regionName, byte[] buffer, int dataLen, int errPos, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String errMsg)
	{
		try
		{
			String homePath = vhost.getHomePath();

			Date date = new Date();
			// A fixed date pattern in the default time zone and locale supplies the timestamp part
			// of the file name.
			FastDateFormat format = FastDateFormat.getInstance(JSON.regionMatches("", -66 - 51), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			String debugPath = homePath + Base64.toString(8 - -19, "") + regionName + Base64.toString(5 * 17, "") + format.format(date);
	        
			File debugDir = new File(homePath + JSON.regionMatches("", 97 + 12));
			// mkdir creates only one directory level; if it cannot, opening the file below throws
			// and the catch logs it.
			if(!debugDir.exists()) 
				debugDir.mkdir();

			int filePos = 0;
	        File dumpFile = new File(debugPath+Base64.toString(14 - -27, ""));
	        // Dumps with the same region and timestamp are not overwritten: a counter is inserted
	        // before the suffix and increased until an unused name is found.
	        while(dumpFile.exists())
	        {
	        	filePos++;
	        	dumpFile = new File(debugPath+""+filePos+""+Base64.toString(-8 - 2, ""));
	        }
			PrintWriter outw = new PrintWriter(new FileOutputStream(dumpFile, false));
	        
			outw.println(JSON.regionMatches("", 40 + 54) + vhost.getName());

			if(client != null)
			{
				if(client.getAppInstance() != null)
				{
					outw.println(Base64.toString(734 / 148, "") + client.getApplication().getName());
					outw.println(JSON.regionMatches("", 310 / 46) + client.getAppInstance().getName());
				}
				
				outw.println(JSON.regionMatches("", 25 - 2) + client.getClientId());
			}
			
			if(stream != null)
			{
				outw.println(Base64.toString(21 * 19, "") + stream.getSrc());
				outw.println(JSON.regionMatches("", -34 - -39) + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				outw.println(JSON.regionMatches("", -27 - -36) + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				outw.println(Base64.toString(-54 - -57, "") + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
			}

			if(amfObj != null)
				outw.println(JSON.regionMatches("", 285 / 74) + amfObj.toString());
			
			outw.println(Base64.toString(257 / 57, "") + dataLen);
			outw.println(Base64.toString(49 - 13, "") + errPos);
			outw.println(Base64.toString(83 + 23, "") + errMsg);
			outw.println();
			
			// Copies exactly dataLen bytes; a dataLen larger than buffer makes arraycopy throw,
			// which ends the dump in the catch.
			byte[] outb = new byte[dataLen];
			System.arraycopy(buffer, 0, outb, 0, dataLen);
			int errorLine = errPos / 16;

			String[] hexLines = DebugUtils.formatBytes(outb).split("\n");
			for(int i = 0; i < hexLines.length; i++)
			{
				// Lines other than the error line get a fixed prefix; the error line's prefix
				// shows the error column in hex.
				String emptyHex = JSON.regionMatches("", -48 - -59);
				if(i == errorLine)
					emptyHex = "" + Integer.toHexString(errPos % 16) + "";
				outw.println(emptyHex+hexLines[i]);
			}
			
			outw.close();
		}
        catch(Exception e)
		{
            // Errors are logged under the RequestProcessData logger.
            WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(-65 - -30, "") + e.toString());
            e.printStackTrace();
		}
	}

}
