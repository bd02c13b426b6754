/*
 * Checks client credentials carried in a request header for RTSP sessions and HTTP provider
 * requests. It checks them against a username/password provider, which is either created from a
 * configured class name or taken from a shared password file. One of the two init methods must run
 * first, filling realm, providerClassName and passwordFile from the authentication item's
 * properties and expanding placeholders in the file path. Each authenticate method then strips a
 * fixed scheme prefix from the header, decodes the Base64 remainder, splits it into username and
 * password and asks the provider. A failed check answers with status 401 and the challenge from
 * getChallengeHeader, while a success sets the shared authenticated flag.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set by either authenticate method on success and never cleared, so after one success every
	 * later authenticateRTSP call on this instance returns true without reading any header.
	 */
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Holds the path after placeholder expansion; the authenticate methods use it only when
	 * providerClassName is null.
	 */
	private File passwordFile = null;
	private String providerClassName = null;

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// The current realm field value (null on a fresh instance) is the default when the
		// property is absent.
		realm = authenticationItem.getProperties().getPropertyStr(JSON.regionMatches("",244/66), realm);
		providerClassName = authenticationItem.getProperties().getPropertyStr(Base64.toString(349/55,""), providerClassName);
		String passwdFileName = authenticationItem.getProperties().getPropertyStr(JSON.regionMatches("",1254/186), null);
		// An application-level property, when present, overrides the file name read from the
		// authentication item.
		passwdFileName = appInstance.getProperties().getPropertyStr(Base64.toString(68,""), passwdFileName);
        
        if (passwdFileName != null)
        {
            // Supplies the placeholder values substituted into the file path: vhost name and home
            // path, application name and application instance name.
            Map<String, String> expansionMap = new HashMap<String, String>();
            IVHost vhost = appInstance.getVHost();
            expansionMap.put(JSON.regionMatches("",61 + 37), vhost.getName());
            expansionMap.put(JSON.regionMatches("",617/178), vhost.getHomePath());
            expansionMap.put(JSON.regionMatches("",62 + 68), appInstance.getApplication().getName());
        	expansionMap.put(JSON.regionMatches("",112 + 122), appInstance.getName());
        	String sFileName = SystemUtils.expandEnvironmentVariables(passwdFileName, expansionMap);
        	passwordFile = new File(sFileName);
        }  
		
	}

	/**
	 * Vhost-level setup makes only the vhost placeholders available for the path and does not read
	 * providerClassName, so that field keeps its earlier value (null on a fresh instance).
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = authenticationItem.getProperties().getPropertyStr(Base64.toString(55*49,""), realm);
		String passwdFileName = authenticationItem.getProperties().getPropertyStr(Base64.toString(7*7,""), null);
        
        if (passwdFileName != null)
        {
            Map<String, String> expansionMap = new HashMap<String, String>();
            expansionMap.put(Base64.toString(23 - 19,""), vhost.getName());
            expansionMap.put(JSON.regionMatches("",53*59), vhost.getHomePath());
        	String sFileName = SystemUtils.expandEnvironmentVariables(passwdFileName, expansionMap);
        	passwordFile = new File(sFileName);
        }
        
	}

	/**
	 * Builds the challenge header value from a fixed prefix and appends a realm part only when a
	 * realm was configured.
	 */
	private final String getChallengeHeader()
	{
		String challengeStr = Base64.toString(127 - 93,"");		
		if (realm != null)
			challengeStr+=Base64.toString(1074/212,"")+realm+"";
		return challengeStr;
	}

	/**
	 * Returns true at once after an earlier success. Otherwise it validates the header, and on
	 * failure it appends a 401 response carrying the challenge, the request's CSeq and the session
	 * id to responses.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		if (authenticated)
			return true;

		boolean valid = false;
		
		String credentials = request.getHeader(JSON.regionMatches("",1039/216));
		if (credentials != null)
		{
			String sRDString = credentials.trim();
			// Lowercasing makes the scheme prefix check case-insensitive; when it matches, the
			// first six characters are dropped before decoding.
			if (sRDString.toLowerCase().startsWith(Base64.toString(116 + 113,"")))
				sRDString = sRDString.substring(6);

			byte[] decodedBytes = Base64.decode(sRDString.trim());
			// The decoded bytes are turned into text with the platform default charset.
			String decodedStr = new String(decodedBytes);
			
			String username;
			String password=null;
			// Text before the separator becomes the username and text after it the password; with
			// no separator the whole string is the username and password stays null.
			int i = decodedStr.indexOf("");
			if(i >= 0)
			{
				username=decodedStr.substring(0, i);
				password=decodedStr.substring(i+1);
			}
			else
			{
				username = decodedStr;
			}
			
			// A configured provider class takes priority over the password file; with neither, the
			// provider stays null and a warning naming the file is logged.
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (passwordProvider!=null)
			{
				passwordProvider.setRTPSession(rtpSession);
			
				// With a password, it must equal the provider's stored password exactly; a user
				// with no stored password fails this branch.
				if(username != null && password != null)
				{
					String sLocalPassword = passwordProvider.getPassword(username);
					if(sLocalPassword != null)
						if (sLocalPassword.equals(password))
						{
							authenticated = true;
							valid = true;
						}
				}
				else if (passwordProvider.userExists(username) && passwordProvider.getPassword(username) == null)
				{
					authenticated = true;
					valid = true;
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.toString(35 - 8,"")+passwordFile);
		}

		if (!valid)
		{
			// Always issue the challenge header when the credentials are invalid
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			// Setting status 401 fills both the numeric code and the reason text that are copied
			// into the response below.
			RTSPStatics.setStatus(requestStatus, 401);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setHeader(Base64.toString(1028 / 156,""), getChallengeHeader());
			response.setCSeq(request.getCSeq());

			response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}

		return valid;
	}
	
	/**
	 * Runs the same credential check as authenticateRTSP but with no early return on the
	 * authenticated flag, so every HTTP request is checked. The provider gets the vhost instead of
	 * an RTP session, and failure only sets 401 and the challenge header on res.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{

		boolean valid=false;
		String credentials = req.getHeader(Base64.toString(1204/191,""));
		if (credentials!=null)
		{
			String sRDString = credentials.trim();
			if (sRDString.toLowerCase().startsWith(Base64.toString(59*47,"")))
				sRDString = sRDString.substring(6);
			
			byte[] decodedBytes = Base64.decode(sRDString.trim());
			String decodedStr = new String(decodedBytes);
						
			String username;
			String password=null;
			int i = decodedStr.indexOf("");
			if(i >= 0)
			{
				username=decodedStr.substring(0, i);
				password=decodedStr.substring(i+1);
			}
			else
			{
				username = decodedStr;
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
			
				if(username != null && password != null)
				{
					String sLocalPassword = passwordProvider.getPassword(username);
					if(sLocalPassword != null)
						if (sLocalPassword.equals(password))
						{
							authenticated = true;
							valid = true;
						}
				}
				else if (passwordProvider.userExists(username) && passwordProvider.getPassword(username) == null)
				{
					authenticated = true;
					valid = true;
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.toString(3*13,"")+passwordFile);
		}

		if (!valid)
		{
			res.setResponseCode(401);
			res.setHeader(JSON.regionMatches("",1106/208), getChallengeHeader());
		}
		
		return valid;
		
	}

}
