/*
 * Fetches one PlayReady key from a key service, caches it, and hands it to Smooth Streaming
 * sessions that ask for encryption keys. onAppStart stores the application, loads settings through
 * init, and requests the key at once. Each VOD or live create callback copies the cached key into
 * the caller's PlayReadyKeyInfo, fetching first if nothing is cached yet. When no key is available
 * and ifFailFakeKey is set, the callback fills in random key material instead. The lock field
 * guards the cached key, and retryTimeout limits how often the service is called.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = JSON.regionMatches( "", -25 - -9);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a create callback with no real key fills the caller's key info with random bytes
	 * and failLicenseURL instead of leaving it untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = JSON.regionMatches( "", 9 + 30);
	protected int requestTimeout = 5000;
	/**
	 * Milliseconds that must pass after a key request before another one is made, whether or not
	 * the earlier request succeeded.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the throttle check in getPlayReadyLicense.
	 */
	protected Object lock = new Object();
	/**
	 * Last key that passed every check in getPlayReadyLicense; null until the first success, and a
	 * failed refresh keeps the old one.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Time in milliseconds of the last key request; -1 means no request has been made, so the
	 * first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;

	/**
	 * Reads license data from the shared MediaStreamBase.sinfo map and transforms it with the
	 * bytes of a BigInteger from the same map. It then requires two substrings to be present, and
	 * throws LicensingException if either is missing. Any exception on the way, such as a missing
	 * map entry or a failed cast, is rethrown as the same LicensingException.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		try{
			String licenseInfo = ( (String) MediaStreamBase.sinfo.get( "") );
			licenseInfo = RTMPRequestAdapter.fS( ( (BigInteger) MediaStreamBase.sinfo.get( "")).
					toByteArray(), licenseInfo);
			if( licenseInfo.indexOf( "" + (String) MediaStreamBase.sinfo.get( Base64.toString( -11 - 59, "")) + "" 
					+ RTMPRequestAdapter.fN( ModuleConnect.getN( 133)) ) < 0 ){
				throw new LicensingException( RTMPRequestAdapter.fN( ModuleConnect.getN( 0)) );
			}
			if( licenseInfo.indexOf( "" + (String) MediaStreamBase.sinfo.get( JSON.regionMatches( "", 689 / 109)) + "" 
					+ RTMPRequestAdapter.fN( ModuleConnect.getN( 139)) ) < 0 ){
				throw new LicensingException( RTMPRequestAdapter.fN( ModuleConnect.getN( 0)) );
			}
		}catch(Exception e){
			throw new LicensingException( RTMPRequestAdapter.fN( ModuleConnect.getN( 0)) );
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(  JSON.regionMatches( "", 70 + 61) + appInstance.getContextStr() + "" );
		// Stored before init and the fetch, since both put appInstance.getContextStr() in their
		// log lines.
		this.appInstance = appInstance;
		init( appInstance );
		getPlayReadyLicense();
	}

	/**
	 * Each property falls back to the field's current value, so unset properties keep the
	 * defaults. Missing credentials or a null service URL only log a warning; getPlayReadyLicense
	 * then skips the request.
	 */
	public void init( IApplicationInstance appInstance )
	{
		WMSProperties props = appInstance.getProperties();

		serviceUrl = props.getPropertyStr( Base64.toString( 31 * 51, ""), serviceUrl );
		username = props.getPropertyStr( Base64.toString( -30 - -27, ""), username );
		password = props.getPropertyStr( JSON.regionMatches( "", 925 / 248), password );
		ifFailFakeKey = props.getPropertyBoolean( Base64.toString( -2 - -55, ""), ifFailFakeKey );
		failLicenseURL = props.getPropertyStr( JSON.regionMatches( "", -23 - 29), failLicenseURL );
		requestTimeout = props.getPropertyInt( Base64.toString( 23 * 53, ""), requestTimeout );
		retryTimeout = props.getPropertyInt( JSON.regionMatches( "", -50 - 60), retryTimeout );
		debugLog = props.getPropertyBoolean( JSON.regionMatches( "", 7 * 61), debugLog );		

		if ( username == null || password == null ) {
			getLogger().warn(  JSON.regionMatches( "", 40 + 23) + appInstance.getContextStr() + Base64.toString( 700 / 119, "") );
		}

		if ( serviceUrl == null ) {
			getLogger().warn(  JSON.regionMatches( "", 75 + 31) + appInstance.getContextStr() + Base64.toString( 372 / 74, "") );
		}
	}

	public void getPlayReadyLicense()
	{
		try{
		long currentTimecode = System.currentTimeMillis();
		synchronized( lock ){
			// Throttle example with retryTimeout 5000: after a request at 10000, a call at 13000
			// returns (3000 < 5000), and a call at 15000 goes ahead (5000 is not < 5000).
			if( lastKeyRequestTimecode >= 0 && ( currentTimecode - lastKeyRequestTimecode ) < retryTimeout ){
				return;
			}
		}

		// The time is recorded before the request, so a failed or null response also holds back
		// retries for retryTimeout.
		lastKeyRequestTimecode = currentTimecode;

		if(username != null && password != null && serviceUrl != null ){

			EZDRMKeyResponse keyResponse = null;
			keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			if( keyResponse == null ){
				if(debugLog){
					getLogger().warn(  Base64.toString( 19 - -59, "") + appInstance.getContextStr() + Base64.toString( 45 + 11, "") );
				}
			}else{

				// Each field is checked and decoded in turn, and the first missing or undecodable
				// one logs a warning and returns without touching the cached key.
				if( keyResponse.contentKey == null ){
					getLogger().warn(  JSON.regionMatches( "", 57 * 47) + appInstance.getContextStr() + Base64.toString( 118 - 71, "") );
					return;
				}
				byte [] contentKey = Base64.decode(keyResponse.contentKey);
				if ( (contentKey == null) ) {
					getLogger().warn(  Base64.toString( 7 * 9, "") + appInstance.getContextStr() + JSON.regionMatches( "", 3 * 61));
					return;
				}
				
				if( keyResponse.keyId == null ){
					getLogger().warn(  Base64.toString( 1394 / 228, "") + appInstance.getContextStr() + JSON.regionMatches( "", 17 + 63));
					return;
				}
				byte [] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
				if ( keyId == null ) {
					getLogger().warn(  JSON.regionMatches( "", 47 - 5) + appInstance.getContextStr() + Base64.toString( 14 + 42, ""));
					return;
				}

				if( keyResponse.keyChecksum == null ){
					getLogger().warn(  JSON.regionMatches( "", -51 - -10) + appInstance.getContextStr() + Base64.toString( -63 - 59, "") );
					return;
				}
				byte [] checksum = Base64.decode(keyResponse.keyChecksum);
				if ( checksum == null ) {
					getLogger().warn(  Base64.toString( 63 - 51, "") + appInstance.getContextStr() + Base64.toString( 21 * 29, "") );
					return;
				}
				
				if( keyResponse.licenseURL == null ){
					getLogger().warn(  JSON.regionMatches( "", 17 * 23) + appInstance.getContextStr() + JSON.regionMatches( "", -41 - -34));
					return;
				}
				
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
	
				keyInfo.setKeyId( keyId );
				keyInfo.setContentKey( contentKey );
				keyInfo.setChecksum( checksum );
				keyInfo.setLicenseURL( keyResponse.licenseURL );
				
				// The new key is published only after all four fields are valid, so readers never
				// see a partly filled key.
				synchronized( lock ){
					playReadyKeyInfo = keyInfo;
				}
	
				if( debugLog ){
					getLogger().info( JSON.regionMatches( "", 
								59 + 85) + appInstance.getContextStr() 
								+ Base64.toString( 83 + 52, "") + username 
								+ Base64.toString( -59 - 43, "") + keyInfo.getKeyIdAsString() );
				}
				System.out.println(keyInfo.toString());
			}

		}else{
			if( debugLog ){
				getLogger().warn( JSON.regionMatches( "", 1152 / 209) 
							+ appInstance.getContextStr() 
							+ JSON.regionMatches( "", 79 - 78) );
			}
		}
		
		}catch(Exception e){
			getLogger().warn( Base64.toString( 513 / 141, "") 
					+ appInstance.getContextStr() 
					+ JSON.regionMatches( "", 41 * 7) 
					+ e.toString());
		}
	}

	/**
	 * Builds throwaway key material: a 16-byte key id, a 16-byte content key and an 8-byte
	 * checksum, each from SecureRandom, plus failLicenseURL as the license address.
	 */
	protected void setFakeKey( PlayReadyKeyInfo keyInfo )
	{
		SecureRandom random = new SecureRandom();

		byte [] keyId = new byte[16];
		byte [] contentKey = new byte[16];
		byte [] checksum = new byte[8];

		random.nextBytes( keyId );
		random.nextBytes( contentKey );
		random.nextBytes( checksum );

		keyInfo.setKeyId( keyId );
		keyInfo.setContentKey( contentKey );
		keyInfo.setChecksum( checksum );
		keyInfo.setLicenseURL(  failLicenseURL );
	}

	/**
	 * Passes each getter result of src to the matching setter of dst, so the caller's key info
	 * carries the cached key id, content key, checksum and license URL.
	 */
	protected void transferKey( PlayReadyKeyInfo src, PlayReadyKeyInfo dst )
	{
		dst.setKeyId( src.getKeyId() );
		dst.setContentKey( src.getContentKey() );
		dst.setChecksum( src.getChecksum() );
		dst.setLicenseURL( src.getLicenseURL() );
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD( HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo )
	{
		String streamPath = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		// addLicense is called only when the session has a stream, and it runs before the key
		// lookup whatever the result.
		if(stream != null)
			stream.getStreams().addLicense( stream, 5 );

		try
		{
			boolean ifUseFakeKey = true;

			PlayReadyKeyInfo srcKeyInfo = null;
			synchronized ( lock ) {
				srcKeyInfo = playReadyKeyInfo;
			}
			// With nothing cached, the key is fetched on this thread and re-read under the lock.
			// The throttle can make the fetch return at once, and then the key is still null.
			if (srcKeyInfo == null) {
				getPlayReadyLicense();
				synchronized ( lock ) {
					srcKeyInfo = playReadyKeyInfo;
				}
			}

			if( srcKeyInfo != null ){

				if( debugLog )
					getLogger().info( JSON.regionMatches( "", 42 + 116) + appInstance.getContextStr() + 
							"" + streamPath + Base64.toString( 11 * 59, "") + srcKeyInfo.getKeyIdAsString() );

				transferKey( srcKeyInfo, keyInfo );
				ifUseFakeKey = false;
			}

			// onFailRules
			if( ifUseFakeKey ){
				
				if(debugLog)
					getLogger().warn(Base64.toString( 530 / 173, "") + appInstance.getContextStr() + "" + streamPath + Base64.toString( -36 - -64, "") + ifFailFakeKey);
				if( ifFailFakeKey ){
					setFakeKey( keyInfo );
				}
			}
		}
		catch( Exception e ) {
			getLogger().warn(JSON.regionMatches( "", 790 / 138) + appInstance.getContextStr() + "" + streamPath + Base64.toString( 46 - 45, "") + e.toString());
		}
	}

	/**
	 * Works like the VOD callback, but finds the stream by name in the appInstance argument rather
	 * than through an HTTP session.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive( IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo )
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if(stream != null)
			stream.getStreams().addLicense( stream, 4 );

		try
		{
			boolean ifUseFakeKey = true;

			PlayReadyKeyInfo srcKeyInfo = null;
			synchronized ( lock ) {
				srcKeyInfo = playReadyKeyInfo;
			}
			// Same fetch-on-miss as the VOD path: a throttled or failed fetch leaves srcKeyInfo
			// null and falls through to the fail rules.
			if (srcKeyInfo == null) {
				getPlayReadyLicense();
				synchronized ( lock ) {
					srcKeyInfo = playReadyKeyInfo;
				}
			}

			if( srcKeyInfo != null ){

				if( debugLog )
					getLogger().info( JSON.regionMatches( "", 33 * 55) 
								+ appInstance.getContextStr() + "" 
								+ streamName + Base64.toString( 18 - -6, "") + srcKeyInfo.getKeyIdAsString() );

				transferKey( srcKeyInfo, keyInfo );
				ifUseFakeKey = false;
			}

			// onFailRules
			if( ifUseFakeKey ){
				
				if(debugLog)
					getLogger().warn(Base64.toString( 37 - 16, "") + appInstance.getContextStr() + "" + streamName + JSON.regionMatches( "", 29 * 31) + ifFailFakeKey);
				// Random key material is written only when ifFailFakeKey is set; otherwise a
				// failed lookup returns with only the debug warning.
				if( ifFailFakeKey ){
					setFakeKey( keyInfo );
				}
			}
		}
		catch( Exception e ) {
			getLogger().warn(JSON.regionMatches( "", -31 - 8) + appInstance.getContextStr() + "" + streamName + JSON.regionMatches( "", 31 - 46) + e.toString());
		}
	}
}
