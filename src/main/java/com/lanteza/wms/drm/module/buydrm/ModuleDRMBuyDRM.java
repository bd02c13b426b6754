/*
 * Connects the server's HTTP streaming key callbacks to a BuyDRM key cache. These are Smooth
 * Streaming PlayReady and Cupertino, each for VOD and live. Each callback checks that setup is
 * complete and looks the stream up in the key cache. On success it copies the key into the
 * caller's key structure, notifies registered listeners and registers a license on the stream.
 * onAppStart must run first: it reads the application properties and picks either a pluggable
 * key-info class or a stream map file, then builds the env map, the key cache and a daemon worker.
 * The cache and worker are given this module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase 
{
	public final static String CR = "\n";

	public final static String BUYDRM_SERVICEURL = "";
		
	/**
	 * Default service URL; onAppStart replaces it with the configured property when one is
	 * present, and isSetupGood requires it to be non-null.
	 */
	private String serviceUrl = Base64.toString(67+109,"");
	/**
	 * Starts null, so isSetupGood stays false until the application properties or setUserKey
	 * provide a value; onAppStart logs an error while it is still missing.
	 */
	private String userKey = null;
	private String serverKey = JSON.regionMatches("",71+85);
	/**
	 * Prefix of the hash input in keyIdGenSharedSecret; null unless configured or set through the
	 * setter.
	 */
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
		
	/**
	 * Filled at the end of onAppStart with vhost, application and instance names. getEnvMap
	 * returns it live and copyEnvMap copies it. It is separate from the local map of the same name
	 * that onAppStart uses for map-file path expansion.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	
	/**
	 * Set only when no key-info class is configured and a map-file property exists; isSetupGood
	 * needs either this or streamNameToKeyInfo.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Monitor handed out by getLock; isServerAvailable blocks on it.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Default 250, passed once to worker.setInterval in onAppStart.
	 */
	private int workInterval = 250;
	/**
	 * 1000 * 60 * 30 = 1,800,000, which is thirty minutes when counted in milliseconds; exposed
	 * through getCacheTimeout.
	 */
	private int cacheTimeout = 1000 * 60 * 30;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, a lookup ending in status 3 or 5 writes random key material into the output
	 * instead of leaving it untouched.
	 */
	private boolean ifFailFakeKey = false;
	/**
	 * License URL written into every fake key by both setFakeKey overloads.
	 */
	private String failLicenseURL = JSON.regionMatches("",35-(-8));
	private int requestTimeout = 5000;
	private int readTimeout = 5000;
	/**
	 * Optional mapper loaded by class name in onAppStart; when its property is set, the map-file
	 * property is not read.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created in the constructor only after the license test passes; keyIdGenRandom draws from it.
	 */
	private Random random = null;
	/**
	 * Guarded by synchronizing on the set itself. As a HashSet it registers a given instance once
	 * and gives no fixed notification order.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logKeyInfo = true;
	/**
	 * When false, onHTTPSmoothStreamingPlayReadyCreateVOD and ...Live return at once and leave the
	 * PlayReadyKeyInfo unchanged.
	 */
	private boolean smoothStreamingEnabled = true;
	/**
	 * When false, both Cupertino key callbacks return at once and leave the CupertinoEncInfo
	 * unchanged.
	 */
	private boolean cupertinoEnabled = true;
	
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// license check for this module
		try {
			// Any exception in this block is rethrown by the catch below as the same
			// LicensingException, so callers see one failure type. This includes a missing sinfo
			// entry or a failed cast.
			String licenseDecodeKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger licenseBigInteger = (BigInteger)MediaStreamBase.sinfo.get("");
			String product1 = RTMPRequestAdapter.fS(licenseBigInteger.toByteArray(), licenseDecodeKey);
			// Both composed tokens must occur somewhere in product1; indexOf returning -1 for
			// either one rejects construction.
			if(product1.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.toString(655/133,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(product1.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.toString(30+27,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		} catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		// Reached only when both tokens were found, so a rejected module never gets a random
		// source.
		random = new SecureRandom();
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored first because addActionListener, called further down, logs through appInstance.
		this.appInstance = appInstance;

		getLogger().info(Base64.toString(14+100,"")+appInstance.getContextStr()+"");

		// Each read passes the current field value as default, so an absent property keeps the
		// initializer value. For example, workInterval stays 250 and requestTimeout and
		// readTimeout stay 5000.
		WMSProperties props = appInstance.getProperties();

		serviceUrl = props.getPropertyStr(Base64.toString(55*29,""), serviceUrl);
		userKey = props.getPropertyStr(JSON.regionMatches("",-19-(-46)),userKey);
		serverKey = props.getPropertyStr(JSON.regionMatches("",530/158),serverKey);
		debugLog = props.getPropertyBoolean(JSON.regionMatches("",62+40), debugLog);
		logKeyInfo = props.getPropertyBoolean(Base64.toString(27*33,""), logKeyInfo);
		pathDelimiter = props.getPropertyStr(Base64.toString(17*13,""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.toString(63*61,""), nameDelimiter);
		workInterval = props.getPropertyInt(JSON.regionMatches("",53-59), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.toString(794/176,""), cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(Base64.toString(53*9,""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.regionMatches("",661/110), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.regionMatches("",11*27), requestTimeout);
		readTimeout = props.getPropertyInt(Base64.toString(5*51,""), readTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(Base64.toString(28-25,""),keyIdGenSharedSecret);
		smoothStreamingEnabled = props.getPropertyBoolean(Base64.toString(833/133,""),smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(JSON.regionMatches("",3*9),cupertinoEnabled);

		// Optional list of listener class names; each trimmed, non-blank entry goes to
		// addActionListener(String), which logs and skips a class that fails without stopping the
		// rest.
		String listenerClasses = props.getPropertyStr(Base64.toString(59-51,""),null);
		if (listenerClasses != null)
		{
			String listenerClassArray[] = listenerClasses.split("");
			for (int i = 0; i < listenerClassArray.length; i++)
			{
				String listenerClassName = listenerClassArray[i].trim();
				if (listenerClassName.length() > 0)
				{
					addActionListener(listenerClassName);
				}
			}
		}
		
		// Pushes the delimiter into the shared BuyDRMStreamNameMapFiles before getMapFile preloads
		// the map file further down.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged. Start-up continues, but isSetupGood returns false, so
		// every key callback returns early with a warning.
		if (userKey == null)
		{
			getLogger().error(Base64.toString(15*29,""));
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Local map that shadows the field; it supplies only the variables expanded into the
		// map-file path below.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(JSON.regionMatches("",7+70), appInstance.getVHost().getName());
		envMap.put(Base64.toString(47*57,""), appInstance.getVHost().getHomePath());
		envMap.put(JSON.regionMatches("",5*29), appInstance.getApplication().getName());
		envMap.put(JSON.regionMatches("",1529/243), appInstance.getName());

		// A configured key-info class takes precedence: with it set the map-file branch is
		// skipped, so streamMapFilePtr stays null.
		String streamNameToKeyInfoClassString = props.getPropertyStr(JSON.regionMatches("",56-(-10)));
		if (streamNameToKeyInfoClassString != null)
		{
			Class<?> clz;
			try {
				clz = Class.forName(streamNameToKeyInfoClassString);
				if (clz != null) 
				{
					// Needs a public no-argument constructor. If loading, instantiation or the
					// cast throws, the catch logs it and streamNameToKeyInfo stays null. If init
					// throws, the instance has already been assigned and stays set.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)clz.newInstance();
					if (streamNameToKeyInfo != null)
					{
						streamNameToKeyInfo.init(appInstance);
					}
				} 
				else 
				{
					getLogger().warn(JSON.regionMatches("",7-34)+streamNameToKeyInfoClassString);
				}
			} 
			catch (Exception e) 
			{
				getLogger().error(JSON.regionMatches("",53-32)+e.toString());
			}
		}
		else
		{
			String mapFileName = props.getPropertyStr(Base64.toString(26+56,""));
			if (mapFileName == null)
			{
				getLogger().warn(JSON.regionMatches("",280/41));
			} 		
			else
			{
    			// Variables in the path are replaced from the local map (vhost name, vhost home
    			// path, application name, instance name) before the File is built; the file is not
    			// checked for existence here.
    			mapFileName = SystemUtils.expandEnvironmentVariables(mapFileName, envMap);
	    		streamMapFilePtr = new File(mapFileName);
	    		if (debugLog)
					getLogger().info(Base64.toString(-36-(-51),"")+streamMapFilePtr.getAbsolutePath());
			}
		}
		
		if (streamMapFilePtr != null)
		{
			// Preloads the map file into the shared BuyDRMStreamNameMapFiles instance at start-up.
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		}

		// These entries are what getEnvMap and copyEnvMap expose; two different keys both map to
		// the instance name.
		this.envMap.put(Base64.toString(159/42,""), appInstance.getVHost().getName());
		this.envMap.put(Base64.toString(26-16,""), appInstance.getApplication().getName());
		this.envMap.put(Base64.toString(39*3,""), appInstance.getName());
		this.envMap.put(JSON.regionMatches("",84+19), appInstance.getName());

		// The cache and worker are built last, after every setting is read, and both receive this
		// module. As a daemon thread the worker does not keep the JVM alive; onAppStop stops it.
		keyCache = new BuyDRMKeyCache(this);
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.toString(24-16,""));
		worker.start();
		
	}
	
	/**
	 * Derives a repeatable 16-byte key id by hashing the shared secret, vhost name, context string
	 * and stream name joined into one string. The copy takes the first 16 bytes of the hash. Equal
	 * inputs give an equal id on any server, and changing any part, such as the stream name, gives
	 * a different one.
	 */
	protected byte []keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte []keyIdByteArray = new byte[16];
		
		byte []baseHash = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);

		System.arraycopy(baseHash, 0, keyIdByteArray, 0, keyIdByteArray.length);
		
		return keyIdByteArray;
	}

	/**
	 * Returns 16 bytes from the module's SecureRandom; both arguments are ignored, so each call
	 * yields a new id even for the same stream.
	 */
	protected byte []keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte [] randomBytes = new byte[16];
		random.nextBytes(randomBytes);
		return randomBytes;
	}

	/**
	 * All three credentials must be non-null, and at least one key source must exist: a map file
	 * or a key-info class. Every key callback checks this before touching the cache.
	 */
	public boolean isSetupGood()
	{
		return serviceUrl != null && userKey != null && serverKey != null && (streamMapFilePtr != null || streamNameToKeyInfo != null);
	}

	/**
	 * New map holding the same entries, so a caller can add its own keys without changing the
	 * module's map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> returnValue = new HashMap<String, String>();
		returnValue.putAll(envMap);
		return returnValue;
	}

	/**
	 * Makes sure the Cupertino info carries a PlayReadyKeyInfo, creating and attaching one if
	 * absent, and sets encryption method 101. It then copies key id, content key, checksum,
	 * license URL and WRMDSID from the cache response. Custom attributes go through
	 * addWRMCustomAttributes, unlike the set calls used for the other fields.
	 */
	private final void copyKeyInfoToCupertino(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse bdkcr)
	{
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		keyInfo.setChecksum(bdkcr.getKeyInfo().getChecksum());
		keyInfo.setKeyId(bdkcr.getKeyInfo().getKeyId());
		keyInfo.setContentKey(bdkcr.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(bdkcr.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(bdkcr.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(bdkcr.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Same copy as the Cupertino variant, written straight into the caller's PlayReadyKeyInfo,
	 * which must not be null.
	 */
	private final void copyKeyInfoToPlayReady(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse bdkcr)
	{
		playReadyKeyInfo.setChecksum(bdkcr.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(bdkcr.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(bdkcr.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(bdkcr.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(bdkcr.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(bdkcr.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Writes random key material into the Cupertino info: a 16-byte key id, a 16-byte content key
	 * and an 8-byte checksum from a fresh SecureRandom, plus failLicenseURL. WRMDSID and custom
	 * attributes are not touched, and callers register no license after a fake key.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{					
		Random prn = new SecureRandom();
		byte [] keyId = new byte[16];
		byte [] contentKey = new byte[16];
		byte [] chkSum = new byte[8];
		prn.nextBytes(keyId);
		prn.nextBytes(contentKey);
		prn.nextBytes(chkSum);
		
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(chkSum);
		keyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * PlayReady counterpart of the overload above, writing the same kind of random values and
	 * failLicenseURL into the caller's key info.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{					
		Random prn = new SecureRandom();
		byte [] keyId = new byte[16];
		byte [] contentKey = new byte[16];
		byte [] chkSum = new byte[8];
		prn.nextBytes(keyId);
		prn.nextBytes(contentKey);
		prn.nextBytes(chkSum);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(chkSum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Resolves the key for one VOD Cupertino chunk. It returns with nothing changed when Cupertino
	 * is disabled, the session has no stream name, or setup is incomplete. Otherwise it looks the
	 * stream up in the key cache with this session and acts on the response status.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long offset, int index)
	{
		if (cupertinoEnabled)
		{
			String streamName = httpStreamerSession.getStreamName();
			if(streamName == null)
				return;
			
			// Set only on status 1, so a license is registered only after a real key was copied.
			boolean addLicense = false;
			
			if (!isSetupGood())
			{
				getLogger().warn(Base64.toString(58-8,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",108+28));
				return;
			}
			
			// VOD lookups pass the streaming session; the live callbacks pass null in this
			// position.
			BuyDRMKeyCacheResponse bdkcr = keyCache.lookupKey(appInstance, streamName, httpStreamerSession,Base64.toString(27*25,""));
			if(bdkcr == null)
			{
				getLogger().warn(JSON.regionMatches("",43*47)+appInstance.getContextStr()+""+streamName+Base64.toString(114+72,""));
			}
			else
			{
				// Status 1 is the only case that writes a real key; 0 and 2 only log, and 3 and 5
				// log and may write a fake key. Any other value, such as 4, falls through the
				// switch and changes nothing.
				switch(bdkcr.getStatus())
				{
					case 0:
						getLogger().warn(JSON.regionMatches("",-63-21)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",7*49));
						break;
					case 1:
						if(debugLog)
							getLogger().info(JSON.regionMatches("",3-18)+appInstance.getContextStr()+""+streamName+Base64.toString(62+84,""));
						// Holds key id, content id and media id for the listeners and the log
						// line; the content key is not included.
						BuyDRMKeyInfo bdki = new BuyDRMKeyInfo(bdkcr.getKeyInfo().getKeyIdAsString(), bdkcr.getContentId(), bdkcr.getMediaId());
						// With logKeyInfo, on by default, one info line records vhost, context,
						// stream, session id, key id, content id and media id.
						if (logKeyInfo)
						{
							StringBuffer buff = new StringBuffer();
							buff.append(JSON.regionMatches("",45*63));
							buff.append(Base64.toString(19-12,"")+appInstance.getVHost().getName()+JSON.regionMatches("",9*41));
							buff.append(Base64.toString(116-23,"")+appInstance.getContextStr()+JSON.regionMatches("",29*7));
							buff.append(Base64.toString(45-35,"")+streamName+JSON.regionMatches("",1204/210));
							buff.append(Base64.toString(25*53,"")+httpStreamerSession.getSessionId()+Base64.toString(11+41,""));
							buff.append(JSON.regionMatches("",49*49)+bdki.getKeyId()+Base64.toString(41*3,""));
							buff.append(Base64.toString(11*47,"")+bdki.getContentId()+Base64.toString(1387/211,""));
							buff.append(Base64.toString(1+117,"")+bdki.getMediaId()+"");
							buff.append("");
							getLogger().info(buff.toString());
						}
						// Listeners are told about the key before it is copied into
						// cupertinoEncInfo.
						notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, bdki);
						copyKeyInfoToCupertino(cupertinoEncInfo, bdkcr);
						addLicense = true;
						break;
					case 2:
						if(debugLog)
							getLogger().info(JSON.regionMatches("",93+20)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",18-16));
						break;
					case 3:
						getLogger().warn(Base64.toString(-36-42,"")+appInstance.getContextStr()+""+streamName+Base64.toString(43+83,"")+bdkcr.getStatusStr());
						if(ifFailFakeKey)
							setFakeKey(cupertinoEncInfo);
						break;
					case 5:
						getLogger().warn(Base64.toString(19*47,"")+appInstance.getContextStr()+""+streamName+ JSON.regionMatches("",15*51)+bdkcr.getStatusStr());
						if(ifFailFakeKey)
							setFakeKey(cupertinoEncInfo);
						break;
				}
				
				if (addLicense)
				{
					IMediaStream nms = httpStreamerSession.getStream();
					if (nms != null)
					{
						// VOD paths pass 10 to addLicense and the live paths pass 9; a session
						// whose getStream returns null gets no license.
						nms.getStreams().addLicense(nms, 10);		
					}
				}
			}	
		}
	}

	/**
	 * Smooth Streaming VOD counterpart of the Cupertino VOD callback. It runs the same checks and
	 * status handling, but copies the key into the caller's PlayReadyKeyInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothStreamingEnabled)
		{
			String streamName = httpStreamerSession.getStreamName();
			if(streamName == null)
				return;
			
			boolean addLicense = false;
			
			if (!isSetupGood())
			{
				getLogger().warn(JSON.regionMatches("",31*15)+appInstance.getContextStr()+""+streamName+Base64.toString(21*41,""));
				return;
			}
			
			BuyDRMKeyCacheResponse bdkcr = keyCache.lookupKey(appInstance, streamName, httpStreamerSession,JSON.regionMatches("",43*43));
			if(bdkcr == null)
			{
				getLogger().warn(JSON.regionMatches("",37*21)+appInstance.getContextStr()+""+streamName+Base64.toString(346/95,""));
			}
			else
			{
				// Status 0, 2, 4 or any unlisted value leaves playReadyKeyInfo unchanged; only 3
				// and 5 may write a fake key.
				switch(bdkcr.getStatus())
				{
					case 0:
						getLogger().warn(Base64.toString(125+10,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",243/52));
						break;
					case 1:
						if(debugLog)
							getLogger().info(Base64.toString(40+14,"")+appInstance.getContextStr()+""+streamName+Base64.toString(61*7,""));
						BuyDRMKeyInfo bdki = new BuyDRMKeyInfo(bdkcr.getKeyInfo().getKeyIdAsString(), bdkcr.getContentId(), bdkcr.getMediaId());
						if (logKeyInfo)
						{
							StringBuffer buff = new StringBuffer();
							buff.append(JSON.regionMatches("",24+125));
							buff.append(JSON.regionMatches("",482/101)+appInstance.getVHost().getName()+Base64.toString(804/181,""));
							buff.append(JSON.regionMatches("",45*53)+appInstance.getContextStr()+Base64.toString(3*11,""));
							buff.append(JSON.regionMatches("",741/158)+streamName+JSON.regionMatches("",94+126));
							buff.append(Base64.toString(63*27,"")+httpStreamerSession.getSessionId()+JSON.regionMatches("",37*5));
							buff.append(Base64.toString(53*35,"")+bdki.getKeyId()+JSON.regionMatches("",110-29));
							buff.append(Base64.toString(18-9,"")+bdki.getContentId()+JSON.regionMatches("",1164/201));
							buff.append(JSON.regionMatches("",125+17)+bdki.getMediaId()+"");
							buff.append("");
							getLogger().info(buff.toString());
						}
						
						notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, bdki);
						copyKeyInfoToPlayReady(playReadyKeyInfo, bdkcr);
						addLicense = true;
						break;
					case 2:
						if(debugLog)
							getLogger().info(Base64.toString(985/245,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",51+82));
						break;
					case 3:
						getLogger().warn(Base64.toString(-52-(-55),"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",39*37)+bdkcr.getStatusStr());
						if(ifFailFakeKey)
							setFakeKey(playReadyKeyInfo);
						break;
					case 5:
						getLogger().warn(Base64.toString(63*3,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",59*57)+bdkcr.getStatusStr());
						if(ifFailFakeKey)
							setFakeKey(playReadyKeyInfo);
						break;
				}
				
				if (addLicense)
				{
					// The license goes to the session's stream with the VOD value 10.
					IMediaStream nms = httpStreamerSession.getStream();
					if (nms != null)
					{
						nms.getStreams().addLicense(nms, 10);		
					}
				}
			}
		}		
	}

	/**
	 * Live Cupertino counterpart. The stream name arrives as a parameter rather than from a
	 * session, and the cache lookup is made without a session.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveCupertino, String streamName, CupertinoEncInfo cupertinoEncInfo, long offset, int index)
	{		
		if (cupertinoEnabled)
		{
			boolean addLicense = false;
			
			if (!isSetupGood())
			{
				getLogger().warn(JSON.regionMatches("",57*51)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",66+34));
				return;
			}
			
			BuyDRMKeyCacheResponse bdkcr = keyCache.lookupKey(appInstance, streamName,null,JSON.regionMatches("",86-45));
			if(bdkcr == null)
			{
				getLogger().warn(Base64.toString(62+74,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",51-(-47)));
			}
			else
			{
				switch(bdkcr.getStatus())
				{
					case 0:
						getLogger().warn(JSON.regionMatches("",441/73)+appInstance.getContextStr()+""+streamName+Base64.toString(806/143,""));
						break;
					case 1:
						if(debugLog)
							getLogger().info(JSON.regionMatches("",-1-(-30))+appInstance.getContextStr()+""+streamName+Base64.toString(-15-(-9),""));
						BuyDRMKeyInfo bdki = new BuyDRMKeyInfo(bdkcr.getKeyInfo().getKeyIdAsString(), bdkcr.getContentId(), bdkcr.getMediaId());
						if (logKeyInfo)
						{
							StringBuffer buff = new StringBuffer();
							// The live log line has no session id, since no session exists on this
							// path.
							buff.append(JSON.regionMatches("",6-15));
							buff.append(JSON.regionMatches("",110+21)+appInstance.getVHost().getName()+JSON.regionMatches("",21*45));
							buff.append(Base64.toString(-8-31,"")+appInstance.getContextStr()+JSON.regionMatches("",96-33));
							buff.append(JSON.regionMatches("",34-20)+streamName+Base64.toString(1404/234,""));
							buff.append(Base64.toString(247/53,"")+bdki.getKeyId()+Base64.toString(-61-42,""));
							buff.append(JSON.regionMatches("",718/149)+bdki.getContentId()+Base64.toString(49-25,""));
							buff.append(JSON.regionMatches("",989/243)+bdki.getMediaId()+"");
							buff.append("");
							getLogger().info(buff.toString());
						}
						
						notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, bdki);
						copyKeyInfoToCupertino(cupertinoEncInfo, bdkcr);
						addLicense = true;
						break;
					case 2:
						if(debugLog)
							getLogger().info(Base64.toString(61-59,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",-62-22));
						break;
					case 3:
						getLogger().warn(JSON.regionMatches("", 3*41)+appInstance.getContextStr()+""+streamName+Base64.toString(19*11,"")+bdkcr.getStatusStr());
						if(ifFailFakeKey)
							setFakeKey(cupertinoEncInfo);
						break;
					case 5:
						getLogger().warn(Base64.toString(-29-28,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",912/163)+bdkcr.getStatusStr());
						if(ifFailFakeKey)
							setFakeKey(cupertinoEncInfo);
						break;
				}
				
				if (addLicense)
				{
					// Live paths find the stream by name in the application instance and pass 9;
					// if no stream of that name exists, no license is added.
					IMediaStream nms = appInstance.getStreams().getStream(streamName);
					if (nms != null)
					{
						nms.getStreams().addLicense(nms, 9);		
					}
				}
			}
		}
	}

	/**
	 * Uses its appInstance parameter, not the field, for the lookup, logging, notification and
	 * stream search; isSetupGood still reads the module's own fields.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothStreamingEnabled)
		{
			boolean addLicense = false;
			
			if (!isSetupGood())
			{
				getLogger().warn(Base64.toString(427/77,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",104+90));
				return;
			}

			BuyDRMKeyCacheResponse bdkcr = keyCache.lookupKey(appInstance, streamName, null,Base64.toString(-17-(-28),""));
			if(bdkcr == null)
			{
				getLogger().warn(Base64.toString(2+70,"")+appInstance.getContextStr()+""+streamName+Base64.toString(6+41,""));
			}
			else
			{
				switch(bdkcr.getStatus())
				{
					case 0:
						getLogger().warn(Base64.toString(32-17,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",39+12));
						break;
					case 1:
						if(debugLog)
							getLogger().info(Base64.toString(405/127,"")+appInstance.getContextStr()+""+streamName+Base64.toString(384/121,""));
						BuyDRMKeyInfo bdki = new BuyDRMKeyInfo(bdkcr.getKeyInfo().getKeyIdAsString(), bdkcr.getContentId(), bdkcr.getMediaId());
						if (logKeyInfo)
						{
							StringBuffer buff = new StringBuffer();
							buff.append(Base64.toString(33-60,""));
							buff.append(Base64.toString(22+121,"")+appInstance.getVHost().getName()+JSON.regionMatches("",9-(-59)));
							buff.append(Base64.toString(-24-(-42),"")+appInstance.getContextStr()+Base64.toString(1443/230,""));
							buff.append(JSON.regionMatches("",279/72)+streamName+Base64.toString(945/151,""));
							buff.append(JSON.regionMatches("",3*63)+bdki.getKeyId()+JSON.regionMatches("",647/164));
							buff.append(JSON.regionMatches("",183/31)+bdki.getContentId()+Base64.toString(-58-52,""));
							buff.append(Base64.toString(55*21,"")+bdki.getMediaId()+"");
							buff.append("");
							getLogger().info(buff.toString());
						}
						
						// Listeners are notified before the key is copied into playReadyKeyInfo,
						// as in the other callbacks.
						notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, bdki);
						
						copyKeyInfoToPlayReady(playReadyKeyInfo, bdkcr);
						addLicense = true;
						break;
					case 2:
						if(debugLog)
							getLogger().info(JSON.regionMatches("",19-37)+appInstance.getContextStr()+""+streamName+Base64.toString(786/239,""));
						break;
					case 3:
						getLogger().warn(Base64.toString(1181/202,"")+appInstance.getContextStr()+""+streamName+Base64.toString(278/75,"")+bdkcr.getStatusStr());
						if(ifFailFakeKey)
							setFakeKey(playReadyKeyInfo);
						break;
					case 5:
						getLogger().warn(JSON.regionMatches("",110+114)+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",105+15)+bdkcr.getStatusStr());
						if(ifFailFakeKey)
							setFakeKey(playReadyKeyInfo);
						break;
				}
				
				if (addLicense)
				{
					IMediaStream nms = appInstance.getStreams().getStream(streamName);
					if (nms != null)
					{
						// Same live license registration as the Cupertino live path, with value 9.
						nms.getStreams().addLicense(nms, 9);		
					}
				}
			}
		}
	}
	
	/**
	 * Housekeeping entry point that only delegates to keyCache.trim; keyCache is null until
	 * onAppStart has run, so an earlier call throws NullPointerException.
	 */
	public void doWork()
	{
		keyCache.trim();
	}

	/**
	 * Delegates to keyCache.clearCache; like doWork it needs onAppStart to have built the cache.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * Stops the worker and drops the reference, so a second call does nothing; the key cache and
	 * listeners are left in place.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/**
	 * The empty synchronized block makes the caller wait until any thread holding lock releases
	 * it. The return value is always true, so only the wait carries meaning.
	 */
	public boolean isServerAvailable()
	{
		// waits until no other thread holds the lock
		synchronized (lock)
		{

		}
		return true;
	}
	
	/**
	 * Shares the monitor so other classes can hold it around work that isServerAvailable should
	 * wait for.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret() {
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret) {
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so a caller's changes are seen by the module and by later copyEnvMap
	 * results.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads a listener by class name. The class needs a public no-argument constructor and must
	 * implement IBuyDRMStreamActionNotify, or the cast fails. Any exception is logged with the
	 * context and class name and the listener is skipped. appInstance must already be set, as
	 * onAppStart does before reading listener classes.
	 */
	public void addActionListener(String classString)
	{
		try
		{
			Class<?> clz = Class.forName(classString);
			if (clz != null) 
			{
				IBuyDRMStreamActionNotify an = (IBuyDRMStreamActionNotify)clz.newInstance();
				if (an != null) addActionListener(an);
			} else {
				getLogger().warn(JSON.regionMatches("",894/243)+appInstance.getContextStr()+JSON.regionMatches("",37*61)+classString);
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.regionMatches("",313/101)+appInstance.getContextStr()+Base64.toString(16*1,"")+classString+JSON.regionMatches("",-38-(-40))+e.toString());
		}
	}
	
	/**
	 * Synchronizes on the set so registration cannot interleave with a notify method taking its
	 * snapshot; adding the same instance twice has no effect.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify an)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(an);
		}
	}
	
	/**
	 * Takes the same lock as registration; removing an instance that was never added does nothing.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify an)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(an);
		}
	}
	
	/**
	 * Copies the listener set under its lock, then calls each listener outside it, so a listener
	 * may add or remove listeners without blocking or breaking the iteration. An exception from
	 * one listener is caught and dropped, so the rest still run and the key callback continues.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo bdki)
	{
		List<IBuyDRMStreamActionNotify> anList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			anList.addAll(actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> anIter = anList.iterator();
		while(anIter.hasNext())
		{
			IBuyDRMStreamActionNotify anListener = anIter.next();
			try
			{
				anListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, bdki);
			}
			catch (Exception e)
			{
			}
		}
		
	}

	/**
	 * Same snapshot-then-call pattern, for Cupertino VOD key events.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo bdki)
	{
		List<IBuyDRMStreamActionNotify> anList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			anList.addAll(actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> anIter = anList.iterator();
		while(anIter.hasNext())
		{
			IBuyDRMStreamActionNotify anListener = anIter.next();
			try
			{
				anListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, bdki);
			}
			catch (Exception e)
			{
			}
		}
		
	}

	/**
	 * Same snapshot-then-call pattern, for Smooth Streaming live key events; no session exists
	 * here, so listeners get the stream name.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo bdki)
	{
		List<IBuyDRMStreamActionNotify> anList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			anList.addAll(actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> anIter = anList.iterator();
		while(anIter.hasNext())
		{
			IBuyDRMStreamActionNotify anListener = anIter.next();
			try
			{
				anListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, bdki);
			}
			catch (Exception e)
			{
			}
		}
		
	}

	/**
	 * Same snapshot-then-call pattern, for Cupertino live key events, called from
	 * onHTTPCupertinoEncryptionKeyLiveChunk.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo bdki)
	{
		List<IBuyDRMStreamActionNotify> anList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			anList.addAll(actionListeners);
		}
		
		Iterator<IBuyDRMStreamActionNotify> anIter = anList.iterator();
		while(anIter.hasNext())
		{
			IBuyDRMStreamActionNotify anListener = anIter.next();
			try
			{
				anListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, bdki);
			}
			catch (Exception e)
			{
			}
		}
		
	}

}
