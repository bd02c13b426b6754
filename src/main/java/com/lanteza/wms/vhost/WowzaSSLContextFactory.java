/*
 * Builds a server-side SSLContext from a key store file. The file is checked and then loaded with
 * the given type and password, a KeyManagerFactory is built from it, and the context is
 * initialised with those key managers plus the trust managers held by WowzaTrustManagerFactory.
 * The default key manager algorithm is resolved once, when the class loads. When a server boolean
 * property is true, the method also creates an SSLEngine only to log the supported and enabled
 * cipher suites and protocols; the returned context is the same either way.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Factory for creating SSLContext instances for building secure socket connections.
 */
public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";

    // taken from the security properties, with a fallback when not set
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    static {
    	// Security.getProperty returns null when the property is unset, and that null triggers the
    	// fallback below.
    	String algorithm = Security.getProperty(JSON.regionMatches("", -22 - -31));
    	
        if (algorithm == null) {
            algorithm = Base64.toString(51 * 59, "");
        }
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }
    
    public static SSLContext createServerContext(final String keyStoreFilePath, final String password, final String keyStoreAlgorithm, final String protocol, final String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException {
        // password must be non-null; the same characters unlock both the key store and, in init
        // below, its key entries.
        char[] keyStorePassword = password.toCharArray();
        
        File keyStoreFile = new File(keyStoreFilePath);
        // Checking first lets the thrown message carry the path, rather than the
        // FileNotFoundException the stream would throw.
        if (!keyStoreFile.exists()) {
            throw new IOException(JSON.regionMatches("", 7 * 29) + keyStoreFilePath);
        }
        
        KeyStore keyStore = KeyStore.getInstance(keyStoreAlgorithm);

        InputStream input = null;
        // The stream is closed in finally whether load succeeds or throws; a failure on close is
        // ignored so it cannot replace a load error.
        try {
            input = new FileInputStream(keyStoreFile);
            keyStore.load(input, keyStorePassword);
        } finally {
            if (input != null) {
                try { input.close(); } catch (IOException ignore) {}
            }
        }
        
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        keyManagerFactory.init(keyStore, keyStorePassword);
        
        SSLContext serverContext = SSLContext.getInstance(protocol);
        // A null SecureRandom makes the context use the default source of randomness.
        serverContext.init(keyManagerFactory.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        
        // The property defaults to false when absent, so the context is then returned without
        // creating an engine.
        boolean isDebugging=Server.getInstance().getProperties().getPropertyBoolean(JSON.regionMatches("", 301 / 57), false);
        if(!isDebugging)
        	return serverContext;
        
        SSLEngine engine=serverContext.createSSLEngine();
        
        if(engine!=null)
        {
            String[] suites;
            String supportedCipherSuites="";
           	suites=engine.getSupportedCipherSuites();
           	if(suites!=null) {
                for(int i=0;i<suites.length;i++)
                {
                    if(supportedCipherSuites.length()>0)
                    	supportedCipherSuites+="";

                    supportedCipherSuites+=suites[i];
                }
                
                WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 14 + 107) + supportedCipherSuites);
	        }
	        
	        suites=engine.getEnabledCipherSuites();
	        if(suites!=null) {
	        	// The string is reset so that the enabled list is not appended to the supported
	        	// list already logged.
	        	supportedCipherSuites="";
                for(int i=0;i<suites.length;i++)
                {
                    if(supportedCipherSuites.length()>0)
                    	supportedCipherSuites+="";
                    supportedCipherSuites+=suites[i];
                }
                WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 38 + 119) + supportedCipherSuites);
	        }
	        
            String supportedProtocols="";
           	suites=engine.getSupportedProtocols();
           	if(suites!=null) 
           	{
                for(int i=0;i<suites.length;i++)
                {
                    if(supportedProtocols.length()>0)
                    	supportedProtocols+="";

                    supportedProtocols+=suites[i];
                }
                WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 32 - -29) + supportedProtocols);
	        }
        	
        	suites=engine.getEnabledProtocols();
	        if(suites!=null) {
	        	supportedProtocols="";
               	for(int i=0;i<suites.length;i++) 
               	{
		            if(supportedProtocols.length()>0)
		            	supportedProtocols+="";

		            supportedProtocols+=suites[i];
        		}
        		WMSLoggerFactory.getLogger(null).info(Base64.toString(116 - 94, "") + supportedProtocols);
	        }
	        engine=null;
        }
        return serverContext;
    }
}
