/*
 * Creates the encryptor that matches a numeric encryption method code, after first making sure a
 * security provider registration has been attempted. createEncryptor calls initSecurityProvider on
 * every request, and the shared lock and flag let only the first caller try the registration.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider= true;

	private static void initSecurityProvider()
	{
		synchronized (initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.toString(59 - 39, "") + e.toString());
				}				
				// The flag is cleared even when registration threw, so a failure is logged once
				// and never retried.
				initProvider = false;
			}
		}
	}

    public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
    {
    	CupertinoEncryptorBase encryptor = null;
    	initSecurityProvider();
    	switch(encInfo.getEncMethod())
    	{
    		case 2:
    			encryptor = new CupertinoEncryptorSampleAES();
    			break;
    		case 1:
    			encryptor = new CupertinoEncryptorAES128();
    			break;
			case 100:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case 101:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			// Unrecognized method codes leave encryptor null, and null is what the caller gets
			// back.
			default:
				break;
    	}
        return encryptor;
    }
}
