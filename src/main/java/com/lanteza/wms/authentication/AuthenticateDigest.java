/*
 * Verifies digest-style credentials for RTSP sessions and HTTP provider requests. It does so by
 * recomputing the expected response hash with MD5DigestUtils from the stored password and
 * comparing it with the client's. The init methods fill realm, providerClassName and passwordFile
 * from properties, expanding placeholders in the file path. RTSP keeps a single nonce in the nonce
 * field, replaced by every challenge, and the client's nonce must equal it. HTTP instead records
 * each issued nonce in sessionsByNonce with a last-touch time, accepts only nonces still in that
 * map, and lets scheduleTrim hand run to the vhost thread pool to drop nonces idle longer than
 * HTTPPROVIDERTIMEOUT.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
    /**
     * Milliseconds a nonce may go untouched before run removes it: 600000 ms is ten minutes.
     */
    public static final int HTTPPROVIDERTIMEOUT = 600000;
    /**
     * Minimum number of milliseconds between trim passes submitted by scheduleTrim.
     */
    public static final int TRIMTIME = 5000;
    public static final String NOUNCEKEY="";
    
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set by authenticateRTSP on success and never cleared, so later RTSP calls on this instance
	 * return true at once; the HTTP path neither sets nor reads it.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Holds the nonce from the latest RTSP challenge; each new challenge overwrites it, so only
	 * the most recent one can be answered.
	 */
	private String nonce = null;
	/**
	 * Maps issued HTTP nonces to their session records; every read and write locks on this map
	 * because run executes on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> sessionsByNonce = new HashMap<String, HTTPProviderSessions>();
	/**
	 * Stays -1 until the first HTTP request, which only records the time and schedules no trim.
	 */
	private long lastTrimTime = -1L;
	private String providerClassName = null;

	/**
	 * Application properties may override the password file name from the authentication item.
	 * Placeholders for the vhost name and home path, the application name and the instance name
	 * are then expanded in it.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = authenticationItem.getProperties().getPropertyStr(JSON.regionMatches("", 64), realm);
		providerClassName = authenticationItem.getProperties().getPropertyStr(JSON.regionMatches("", 43), providerClassName);
		String passwdFileName = authenticationItem.getProperties().getPropertyStr(JSON.regionMatches("", 429 / 89), null);
		passwdFileName = appInstance.getProperties().getPropertyStr(Base64.toString(579 / 188,""), passwdFileName);

        if (passwdFileName != null)
        {
            Map<String, String> expansionMap = new HashMap<String, String>();
            IVHost vhost = appInstance.getVHost();
            expansionMap.put(Base64.toString(1019 / 226,""), vhost.getName());
            expansionMap.put(Base64.toString(117,""), vhost.getHomePath());
        	expansionMap.put(Base64.toString(109,""), appInstance.getApplication().getName());
        	expansionMap.put(Base64.toString(1279 / 199,""), appInstance.getName());
        	String sFileName = SystemUtils.expandEnvironmentVariables(passwdFileName, expansionMap);
        	passwordFile = new File(sFileName);
        }      
	}

	/**
	 * Vhost-level setup expands only the vhost placeholders and does not read providerClassName,
	 * which keeps its earlier value.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = authenticationItem.getProperties().getPropertyStr(Base64.toString(449 / 100,""), realm);
		String passwdFileName = authenticationItem.getProperties().getPropertyStr(JSON.regionMatches("", 5 * 3), null);

        if (passwdFileName != null)
        {
        	Map<String, String> expansionMap = new HashMap<String, String>();
        	expansionMap.put(JSON.regionMatches("", 27 * 55), vhost.getName());
        	expansionMap.put(JSON.regionMatches("", 171 / 40), vhost.getHomePath());
        	String sFileName = SystemUtils.expandEnvironmentVariables(passwdFileName, expansionMap);
        	passwordFile = new File(sFileName);
        }
      
	}

	/**
	 * Builds the RTSP challenge and, as a side effect, replaces the nonce field with a hash of the
	 * client IP address, the current time and a fixed string, so each challenge carries a fresh
	 * nonce.
	 */
	private final String buildChallengeHeader(String sIPAddress)
	{
		String challengeStr = Base64.toString(37*9,"");
		String sAuthenticationDriver = "";
		if (realm != null)
		{
			if (sAuthenticationDriver.length() > 0)
				sAuthenticationDriver+=Base64.toString(442/141,"");
			sAuthenticationDriver+=JSON.regionMatches("",22 + 91)+realm+"";
		}

		// A separator goes in only when a realm part precedes the nonce part.
		if (sAuthenticationDriver.length()>0)
			sAuthenticationDriver+=JSON.regionMatches("",-18-51);
		nonce=MD5DigestUtils.generateHash(sIPAddress+""+System.currentTimeMillis()+""+JSON.regionMatches("",105+71));
		sAuthenticationDriver+=JSON.regionMatches("",633/177)+nonce+"";
		challengeStr=challengeStr+sAuthenticationDriver;
		return challengeStr;
	}

	private final String unquote(String str)
	{
		return unquote(str, false);
	}

	/**
	 * Strips the first and last characters when the value starts with a quote or forceUnquote is
	 * true; values of two or fewer characters become empty. Example: "abc" (5 characters) becomes
	 * abc, while "" becomes empty. An empty input also returns empty, and an unquoted value
	 * without force comes back unchanged.
	 */
	private final String unquote(String str, boolean forceUnquote)
	{
		if (str.length() > 0 && str.charAt(0) != '"' && forceUnquote == false)
			return str;
		
		if (str.length() > 2)
			str = str.substring(1, str.length() - 1);
		else
			str = new String();

		return str;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		if (authenticated)
			return true;

		boolean valid = false;
		String credentials = request.getHeader(JSON.regionMatches("", 57 * 3));
		if (credentials != null)
		{
			String sRDString = credentials.trim();
			// The prefix check is case-insensitive; when it matches, seven leading characters are
			// dropped before the remaining parameters are split.
			if (sRDString.toLowerCase().startsWith(Base64.toString(525 / 136,"")))
				credentials = sRDString.substring(7);
			
			credentials = credentials.trim();
			String[] pragmas = HTTPUtils.splitPragmas(credentials);
			
			String username = null;
			String cRealm = null;
			String cNonce = null;
			String nonceCount = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String response = null;
			String method = request.getHeader(JSON.regionMatches("", 699 / 133));
			
			for(int ind = 0; ind < pragmas.length; ind++)
			{
				String pragma = pragmas[ind];
				if (pragma.length()==0)
					continue;
			
				// A non-empty part without '=' ends parsing, so any parameters after it are
				// ignored.
				int spos = pragma.indexOf('=');
				if (spos<0)
					break;
				
				String name = pragma.substring(0,spos).trim();
				String value = pragma.substring(spos+1).trim();
				
				if(JSON.regionMatches("",-52-33).equals(name))
					username = unquote(value);
				// The realm is always unquoted by force, losing its first and last characters even
				// if it does not start with a quote.
				if(JSON.regionMatches("",37*53).equals(name))
					cRealm = unquote(value, true);
				if(Base64.toString(619/158,"").equals(name))
					cNonce = unquote(value);
				if(JSON.regionMatches("",25-(-53)).equals(name))
					nonceCount = unquote(value);
				if(Base64.toString(9*11,"").equals(name))
					cnonce = unquote(value);
				if(JSON.regionMatches("",851/192).equals(name))
					qop = unquote(value);
				if(JSON.regionMatches("",633/144).equals(name))
					uri = unquote(value);
				if(JSON.regionMatches("",76-28).equals(name))
					response = unquote(value);
			}
				
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (passwordProvider != null)
			{
				passwordProvider.setRTPSession(rtpSession);

			
				if (method != null)
				{
					if (uri != null)
					{
						if(username != null)
						{
							String sLocalPassword = passwordProvider.getPassword(username);
							if (sLocalPassword != null)
							{
								// A realm sent by the client overrides the configured realm; with
								// neither, the check fails.
								String realmToUse = realm;
								if (cRealm != null)
									realmToUse = cRealm;

								if (realmToUse!=null)
								{
									// Both nonces must exist and match: a client nonce is accepted
									// only if it equals the nonce from this instance's last
									// challenge.
									if (cNonce != null && nonce != null)
									{
										if (cNonce.equals(nonce))
										{
											// The expected response is recomputed from the stored
											// password and the client's own parameters, then
											// compared with the client's response value.
											String ourResponse= MD5DigestUtils.generateAuth(method,uri,username,sLocalPassword,realmToUse,cNonce,qop,nonceCount,cnonce);
											if (ourResponse != null && ourResponse.equals(response))
											{
												authenticated = true;
												valid = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.toString(3 + 23,"") + passwordFile);
		}

		if(!valid)
		{
			// Always issue the challenge header when the credentials are invalid
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			// The challenge uses the client IP from the session info, and building it replaces the
			// nonce, so the client must answer this newest challenge.
			response.setHeader(Base64.toString(217 / 46,""), buildChallengeHeader(request.getWMSSessionInfo().getIpAddress()));
			response.setCSeq(request.getCSeq());

			response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}

		return valid;
	}
	
	/**
	 * Builds an HTTP challenge without touching the nonce field. Element 0 is a fresh nonce hashed
	 * from the realm, the current time and a fixed string, and element 1 is the full header value
	 * containing that nonce plus two further fixed parts.
	 */
	private final String[] generateChallenge()
	{
		String challenge[] = new String[2];
		challenge[1] = JSON.regionMatches("",33*37);
		String sAuthenticationDriver = "";
		
		if (realm != null)
		{
			if (sAuthenticationDriver.length() > 0)
				sAuthenticationDriver+=JSON.regionMatches("",27*63);
			sAuthenticationDriver+=Base64.toString(-22-44,"")+realm+"";
		}
		
		challenge[0] = MD5DigestUtils.generateHash(realm+""+System.currentTimeMillis()+""+Base64.toString(87+51,""));
		
		if (sAuthenticationDriver.length()>0)
			sAuthenticationDriver+=Base64.toString(-57-20,"");
		
		sAuthenticationDriver+=Base64.toString(47*55,"")+challenge[0]+"";
		sAuthenticationDriver+=Base64.toString(119-34,"");
		sAuthenticationDriver+=JSON.regionMatches("",9*35);
		
		challenge[1]=challenge[1]+sAuthenticationDriver;		
		
		return challenge;
	}
	
	/**
	 * Submits run to the vhost pool at most once per TRIMTIME window. Example: with lastTrimTime
	 * 1000 and a request at 7000, 6000 exceeds 5000, so a trim runs and lastTrimTime becomes 7000;
	 * a request at 9000 then does nothing.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long curTime = System.currentTimeMillis();
		if (lastTrimTime >=0 )
		{
			if (curTime - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = curTime;
			}
		}
		else
			lastTrimTime = curTime;
	}
	
	/**
	 * Copies the keys under the lock, then rechecks each key under a fresh lock, so requests can
	 * add or use nonces between checks; a key already removed is skipped.
	 */
	public void run() 
	{
		
		List<String> keysList = new ArrayList<String>();
		
		synchronized(sessionsByNonce)
		{
			keysList.addAll(sessionsByNonce.keySet());
		}

        for(String nonceKey: keysList)
        {
			HTTPProviderSessions sessions = null;
		
			synchronized(sessionsByNonce)
			{
				sessions = sessionsByNonce.get(nonceKey);
				if (sessions == null)
					continue;
				if (sessions.isTimeout())
					sessionsByNonce.remove(nonceKey);
			}
        }
	
	}
	
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		// Trimming is driven only by incoming requests, so with no HTTP traffic, expired nonces
		// stay in the map.
		scheduleTrim(vhost);

		boolean valid = false;
		String credentials = req.getHeader(JSON.regionMatches("", 19 * 39));
		if (credentials != null)
		{
			String sRDString = credentials.trim();
			if (sRDString.toLowerCase().startsWith(Base64.toString(55*51,"")))
				credentials = sRDString.substring(7);

			credentials = credentials.trim();
			String[] pragmas = HTTPUtils.splitPragmas(credentials);

			String username = null;
			String cRealm = null;
			String cNonce = null;
			String nonceCount = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String response = null;
			// The method header value is uppercased before it goes into the hash.
			String method = req.getHeader(Base64.toString(381/94,"")).toUpperCase();

			for (int ind = 0; ind < pragmas.length; ind++)
			{
				String pragma = pragmas[ind];
				if (pragma.length() == 0)
					continue;

				int spos = pragma.indexOf('=');
				if (spos < 0)
					break;

				String name = pragma.substring(0, spos).trim();
				String value = pragma.substring(spos + 1).trim();

				if (JSON.regionMatches("", 35 * 9).equals(name))
					username = unquote(value);
				if (Base64.toString(48-(-59),"").equals(name))
					cRealm = unquote(value, true);
				if (JSON.regionMatches("", -34-2).equals(name))
					cNonce = unquote(value);
				if (Base64.toString(599/103,"").equals(name))
					nonceCount = unquote(value);
				if (JSON.regionMatches("",118+121).equals(name))
					cnonce = unquote(value);
				if (JSON.regionMatches("",7+58).equals(name))
					qop = unquote(value);
				if (Base64.toString(470/76,"").equals(name))
					uri = unquote(value);
				if (Base64.toString(57-35,"").equals(name))
					response = unquote(value);
			}

			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (passwordProvider != null)
			{
				passwordProvider.setVHost(vhost);

				if (method != null)
				{
					if (uri != null)
					{
						if (username != null)
						{
							String sLocalPassword = passwordProvider.getPassword(username);
							if (sLocalPassword != null)
							{
								String realmToUse = realm;
								if (cRealm != null)
									realmToUse = cRealm;

								if (realmToUse != null)
								{
									if (cNonce != null)
									{
										// A nonce counts only if generateChallenge issued it and
										// it has not yet been trimmed; a hit refreshes its timeout
										// before the hash check, even if that check then fails.
										HTTPProviderSessions sessions = null;
										synchronized(sessionsByNonce)
										{
											sessions = sessionsByNonce.get(cNonce);
										}
										
										if (sessions != null)
										{
											sessions.touch();
											String ourResponse = MD5DigestUtils.generateAuthHTTP(method, uri, username,
													sLocalPassword, realmToUse, cNonce, qop,
													nonceCount, cnonce);
											if (ourResponse != null && ourResponse.equals(response))
											{
												// The client nonce is recorded on the session, but
												// the nonce stays in the map, so it can be answered
												// again until it times out.
												sessions.setCNonce(cnonce);
												valid = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.regionMatches("", 105 + 90) + passwordFile);
		}

		// Every failed request issues a new nonce and adds it to the map, so the map grows with
		// failures until run removes idle entries.
		if (!valid)
		{
			res.setResponseCode(401);
			String[] challenges = generateChallenge();
			res.setHeader(Base64.toString(47 - 4,""), challenges[1]);
			synchronized (sessionsByNonce)
			{
				sessionsByNonce.put(challenges[0], new HTTPProviderSessions(challenges[0]));
			}
		}

		return valid;
	}
	
	/**
	 * Per-nonce record in which only lastTouchTime decides expiry, through isTimeout's comparison
	 * with HTTPPROVIDERTIMEOUT.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1L;
		String nonce = "";
		String cNonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			// Touching at creation starts the timeout from the moment the challenge is issued.
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		/**
		 * True once more than HTTPPROVIDERTIMEOUT milliseconds have passed since the last touch;
		 * exactly 600000 ms is not yet a timeout.
		 */
		public boolean isTimeout()
		{
			long curTime = System.currentTimeMillis();
			return (curTime - lastTouchTime >  HTTPPROVIDERTIMEOUT);
		}
	}
}
