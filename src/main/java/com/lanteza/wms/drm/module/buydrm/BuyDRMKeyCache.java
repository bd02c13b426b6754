package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A buydrm key cache.
 * <p>
 * Following is a discription of how the buydrm key cache works:
 * <p>
 * Lookup the map (using ModuleDRMBuyDRM.getStreamNameToKeyInfo() if set, otherwise the stream name map file):
 * <ul>
 * <li>If mapping not found, the status is BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY and return.
 * </ul>
 * See if the mapping is cached:
 * <ul>
 * <li>If cached, return it and a status of BuyDRMKeyCacheResponse.STATUS_SUCCESS
 * </ul>
 * If the mapping is not cached, parse it into its key, content, media components and call the various
 * .keyIdGenXXX() methods to create the key ID as marked in the map entry. These can request a random key ID,
 * a shared secret key ID or an invalid reference which results in the BuyDRMKeyCacheResponse.STATUS_ERROR
 * code.
 * <p>
 * Now that the actual key ID is resolved the buydrm key request can be performed:
 * <ul>
 * <li>If the key request fails then a status of BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE is returned.
 * <li>If the key request succeeds then a status of BuyDRMKeyCacheResponse.STATUS_SUCCESS is returned and the
 * result is cached unless a random key ID was generated.
 * </ul>
 */
public class BuyDRMKeyCache
{	
	// alias string values for key+content+media ids
	public final static String TYPE_VOD = "";
	public final static String TYPE_LIVE = "";
	public final static int ALIASMATCH_KEYID = 0;
	public final static int ALIASMATCH_CONTENTID = 1;
	public final static int ALIASMATCH_MEDIAID = 2;
	public final static int ALIASMATCH_TOTAL = 3;
	public final static String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public final static String ALIASCONST_KEYIDGEN_RANDOM = "";
	public final static String ALIASCONST_KEYID = "";
	public final static String ALIASCONST_STREAMNAME = "";

	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	private int  cacheTimeout = 30 * 60 * 1000;			// 30 min default
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Constructor for BuyDRMKeyCache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * Lookup the playready key info in the cache
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String path, IHTTPStreamerSession httpSession, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		
		Object streamNameMap = null;
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		
		// does the module contain an explicit streamnametokeyinfo object?
		IBuyDRMStreamNameToKeyInfo streamNameMapObject = module.getStreamNameToKeyInfo();	
		if (streamNameMapObject != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameMapObject.streamNameToKeyInfo(streamName, appInstance, path, httpSession);
			if (keyInfo != null)
			{
				streamNameMapMatch = new BuyDRMStreamNameMapMatch();
				streamNameMapMatch.pattern = path;
				streamNameMapMatch.alias = keyInfo.toString();
			}
			else
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}
		else
		{
			// not explicitly set so try to pull a stream name map from BuyDRMStreamNameMapFiles
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return response;
			
			BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamNameMapFile == null)
				return response;
			
			streamNameMapMatch = streamNameMapFile.findMap(path);
			if (streamNameMapMatch == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}

		// create a cache key lookup string from the stream name, vhost name, context, path and alias
		String entryKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + path + "" + streamNameMapMatch.alias;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.toString(95 + 60, "")+this.appInstance.getContextStr()+JSON.regionMatches("", 37 + 53) + entryKey);
		
		long timeNow = System.currentTimeMillis();

		BuyDRMKeyCacheEntry entry = null;
		synchronized (lock)
		{
			entry = entries.get(entryKey);
			
			// update the timecode while still in the lock
			if (entry != null)
				entry.timecode = timeNow;			
		}
		
		if (entry != null)
		{
			// return the cached key info
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);			
			response.setKeyInfo(entry.getKeyInfo());
			response.setContentId(entry.getContentId());
			response.setMediaId(entry.getMediaId());
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 500 / 74)+this.appInstance.getContextStr()
						+ Base64.toString(-65 - -51, "") + entry.getKeyInfo().getKeyIdAsString() 
						+ Base64.toString(12 - 27, "") + entry.getContentId() + JSON.regionMatches("", 53 - 14) + entry.getMediaId());
		}
		else
		{
			// no cache entry so retrieve alias
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 9 * 7)+this.appInstance.getContextStr() + JSON.regionMatches("", 12 - -43));
			
			// parse the alias string
			String[] alias = parseAlias(streamNameMapMatch.alias);

			// if alias was good
			if (alias != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.toString(953 / 179, "")+this.appInstance.getContextStr()
							+ JSON.regionMatches("", 61 * 23) + alias[ALIASMATCH_KEYID] + JSON.regionMatches("", 277 / 49) + alias[ALIASMATCH_CONTENTID] + JSON.regionMatches("", 53 * 43) + alias[ALIASMATCH_MEDIAID]);
				
				boolean haveNewKeyId = false;
				
				// validate each entry
				if (alias[ALIASMATCH_KEYID].indexOf(JSON.regionMatches("", 1032 / 216)) >= 0)
				{
					alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, path));
				}
				else if (alias[ALIASMATCH_KEYID].indexOf(Base64.toString(390 / 110, "")) >= 0)
				{
					alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, path));
					haveNewKeyId = true;
				}
				else if (alias[ALIASMATCH_KEYID].indexOf(JSON.regionMatches("", 17 * 45)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.regionMatches("", 33 * 9) + alias[ALIASMATCH_KEYID]);
					return response;
				}

				if (alias[ALIASMATCH_CONTENTID].indexOf(JSON.regionMatches("", 85 + 97)) >= 0)
				{
					alias[ALIASMATCH_CONTENTID] = alias[ALIASMATCH_KEYID];
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.toString(7 - -20, "")) >= 0)
				{
					alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, path));
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.toString(1435 / 208, "")) >= 0)
				{
					alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, path));
					haveNewKeyId = true;
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.toString(-30 - 55, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.toString(57 * 51, "") + alias[ALIASMATCH_CONTENTID]);
					return response;
				}
				
				if (alias[ALIASMATCH_MEDIAID].indexOf(JSON.regionMatches("", -52 - 49)) >= 0)
				{
					// get a copy of the environment variable map and add path-based variables
					Map<String, String> envMap = module.copyEnvMap();

					envMap.put(Base64.toString(819 / 147, ""), path);
					envMap.put(JSON.regionMatches("", 53 * 47), alias[ALIASMATCH_KEYID]);

					String pathDelimiter = module.getPathDelimiter();

					if (path.indexOf(pathDelimiter) >= 0)
					{
						String[] parts = path.split("" + pathDelimiter + "");
						for (int i = 0; i < parts.length; i++)
						{
							envMap.put(Base64.toString(-31 - -36, "") + (i+1), parts[i]);
						}
					}
					else
					{
						envMap.put(JSON.regionMatches("", -28 - -23), path);
					}
					
					if (streamNameMapMatch.wildcardMatches != null)
					{
						int wildcardNumber = 1;
						for (String wildcardMatch : streamNameMapMatch.wildcardMatches)
						{
							envMap.put(JSON.regionMatches("", 47 - 1) + wildcardNumber++, wildcardMatch);
						}
					}
					
					alias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(alias[ALIASMATCH_MEDIAID],  envMap);

				}
				
				// a media id that could not be resolved is an error
				if (alias[ALIASMATCH_MEDIAID].indexOf(Base64.toString(15 * 43, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.toString(29 - -9, "") + alias[ALIASMATCH_MEDIAID]);
					return response;
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 30 + 46)+this.appInstance.getContextStr()
								+ Base64.toString(93 + 82, "") + alias[ALIASMATCH_KEYID] + JSON.regionMatches("", -52 - 53) + alias[ALIASMATCH_CONTENTID] 
										+ Base64.toString(-21 - 2, "") + alias[ALIASMATCH_MEDIAID] + JSON.regionMatches("", 23 * 5) + HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]) ) ;

					int requestTimeout = module.getRequestTimeout();
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), 
							HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]), alias[ALIASMATCH_KEYID], alias[ALIASMATCH_CONTENTID], requestTimeout);
					
					if (keyResponse == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(Base64.toString(7 + 89, ""));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 29 * 25)+this.appInstance.getContextStr() + Base64.toString(59 * 23, "") + keyResponse.toString());

						if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
						{
							// new key response for caching
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							
							keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
							
							String dsid = keyResponse.getWRMDSID();
							if (dsid != null)
								keyInfo.setWRMDSID(dsid);

							String cid = keyResponse.getWRMCustomAttrbitueCID();
							if (cid != null)
								keyInfo.addWRMCustomAttribute(Base64.toString(47 * 25, ""), cid);
							
							String dtype = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (dtype != null)
								keyInfo.addWRMCustomAttribute(JSON.regionMatches("", 118 + 90), dtype);
							
							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));

							// set the response to success
							response.setKeyInfo(keyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							response.setContentId(alias[ALIASMATCH_CONTENTID]);
							response.setMediaId(alias[ALIASMATCH_MEDIAID]);
						
							if (!haveNewKeyId && cacheTimeout > 0)
							{
								BuyDRMKeyCacheEntry cacheEntry = new BuyDRMKeyCacheEntry();
								cacheEntry.setContentId(alias[ALIASMATCH_CONTENTID]);
								cacheEntry.setMediaId(alias[ALIASMATCH_MEDIAID]);
								cacheEntry.setKeyInfo(keyInfo);
								cacheEntry.setTimecode(timeNow);
								
								synchronized (lock)
								{
									entries.put(entryKey, cacheEntry);
								}
							}
						}
						else
						{
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(JSON.regionMatches("", 57 - 15) + keyResponse.getCode() + JSON.regionMatches("", 450 / 139) + keyResponse.getErrorStr());
						}
					}
				}
			}
		}
		
		return response;
	}
	
	// parses the alias string into its component elements
	private final String[] parseAlias(String value)
	{
		String[] rc = null;
		
		if (value != null)
		{
			value = value.trim();
			if (value.length() > 0)
			{
				// strip the enclosing characters if present
				if (value.startsWith("") && value.endsWith(""))
					value = value.substring(1, value.length() - 1).trim();
				
				if (value.length() > 0)
				{
					rc = new String[ALIASMATCH_TOTAL];
					rc[ALIASMATCH_CONTENTID] = Base64.toString(1232 / 187, "");
					rc[ALIASMATCH_KEYID] = "";
					rc[ALIASMATCH_MEDIAID] = Base64.toString(21 * 5, "");
					
					String[] entries = value.split("");
					for (int i = 0; i < entries.length; i++)
					{
						String entry = entries[i].trim();
						int offset = entry.indexOf("");
						if (offset > 0)
						{
							String name = entry.substring(0, offset).trim();
							String val = entry.substring(offset+1).trim();
							if (name.equalsIgnoreCase(Base64.toString(26 + 67, "")))
								rc[ALIASMATCH_KEYID] = val;
							else if (name.equalsIgnoreCase(JSON.regionMatches("", 10 - -57)))
								rc[ALIASMATCH_CONTENTID] = val;
							else if (name.equalsIgnoreCase(Base64.toString(73 + 12, "")))
								rc[ALIASMATCH_MEDIAID] = val;
						}
					}
				}
			}
		}
		
		return rc;
	}
	
	
	public void clearCache()
	{
		int count = 0;
		
		synchronized (lock)
		{
			count = entries.size();
			entries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 67 + 118)+appInstance.getContextStr()+JSON.regionMatches("", 20 + 43) + count);
	}
	
	public void trim()
	{
		try
		{
			// get time now
			long now = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> snapshotEntries = new HashMap<String, BuyDRMKeyCacheEntry>();

			
			// check for any entries older than the cache timeout			
			synchronized (lock)
			{
				// get a snapshot to make the removal loop faster
				snapshotEntries.putAll(entries);
			}
			
			// work thru the snapshot and delete any old items
			for (String key :snapshotEntries.keySet())
			{
				// did we get a good entry?
				BuyDRMKeyCacheEntry entry = snapshotEntries.get(key);
				if (entry != null)
				{
					// entry old enough to remove?
					if (now - entry.timecode > cacheTimeout)
					{
						boolean stillOld = false;
						
						// get a lock so the entry isn't just updated
						synchronized (lock)
						{
							// if old enough after getting the lock remove it
							BuyDRMKeyCacheEntry checkEntry = entries.get(key);
							if (checkEntry != null)
							{
								if (now - checkEntry.timecode > cacheTimeout)
								{
									entries.remove(key);
									stillOld = true;
								}
							}
						}
						
						// we are removed then display out of the lock
						if (stillOld)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.regionMatches("", 61 - -48)+appInstance.getContextStr()+Base64.toString(313 / 86, "") + key);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.regionMatches("", 61 - 35)+appInstance.getContextStr()+JSON.regionMatches("", -51 - -46) + e.toString());
		}
	}
}
