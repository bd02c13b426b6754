/*
 * Guards RTMP connections in two ways, chosen per client in onConnect by whether its reported
 * version string starts with a configured prefix. Matching clients go through a two-round
 * challenge-response login. The first connect is rejected with a random salt and challenge kept in
 * pendingAuths. The second connect carries a hashed response, and on a match the client id joins
 * acceptedClientIds, which publish and releaseStream consult and onDisconnect clears. Other
 * clients may get an encrypted token that secureTokenResponse checks, and play, play2, FCSubscribe
 * and FCUnSubscribe rely on a per-client flag through verifySecureToken.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase
{
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";

	public static final String AUTHPASSWORDFILEPATH = "";

	/**
	 * One outstanding challenge for a user, stored under its realm string; the challenge field is
	 * filled with that same realm value.
	 */
	class PendingAuth
	{
		long createdAt = -1;
		String userName = null;
		String challenge = null;
		String salt = null;

		public PendingAuth(String userName, String challenge, String salt)
		{
			super();
			this.userName = userName;
			this.challenge = challenge;
			this.salt = salt;
			this.createdAt = System.currentTimeMillis();
		}

	}

	/**
	 * Raw prefix list from configuration; onAppStart splits it into flashVersions, which stays an
	 * empty array, so no client is authenticated, unless the spec is nonblank.
	 */
	private String flashVersionsSpec = JSON.regionMatches("", 19*27);
	private String[] flashVersions = new String[0];
	private Random random = null;
	/**
	 * Keyed by realm, and only touched under its own lock because connects from different clients
	 * can run concurrently.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	private MessageDigest digest = null;
	/**
	 * Ids of clients whose response matched; list access is always synchronized on the list
	 * itself.
	 */
	private List<Integer> acceptedClientIds = new ArrayList<Integer>();
	private String encryptionKey = null;
	private boolean requireSecure = false;

	private File passwordFile = null;
	private String usernamePasswordConfig = null;

	/**
	 * SecureRandom supplies the salt and realm bytes; if the digest algorithm cannot be loaded,
	 * the failure is only logged and digest stays null.
	 */
	public ModuleRTMPAuthenticate()
	{
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(Base64.toString(25+85,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.toString(50-(-45),"")+e.toString());
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		this.flashVersionsSpec = appInstance.getProperties().getPropertyStr(Base64.toString(111-20,""), this.flashVersionsSpec);

		// A missing key leaves encryptionKey null, which turns off both token issuing and token
		// checks in verifySecureToken.
		this.encryptionKey = props.getPropertyStr(JSON.regionMatches("", 53*13));

		// If true, connections that are not secure are rejected
		this.requireSecure = appInstance.getProperties().getPropertyBoolean(Base64.toString(31*41,""), this.requireSecure);

		// username/password provider configuration
		this.usernamePasswordConfig = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", 41-(-57)), this.usernamePasswordConfig);

		if (flashVersionsSpec != null && flashVersionsSpec.trim().length() > 0)
		{
			flashVersions = flashVersionsSpec.split(JSON.regionMatches("",231/53));
			for (int i = 0; i < flashVersions.length; i++)
				flashVersions[i] = flashVersions[i].trim();
		}
		// When a password path is present, placeholders in it are expanded from the vhost name,
		// vhost home path, application name and instance name before the File is built.
		String passwordFilename = appInstance.getProperties().getPropertyStr(JSON.regionMatches("", -17-7), AUTHPASSWORDFILEPATH);
		if (passwordFilename != null)
		{
			Map<String, String> envmap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			envmap.put(JSON.regionMatches("",25*47), vhost.getName());
			envmap.put(Base64.toString(44+1,""), vhost.getHomePath());
			envmap.put(Base64.toString(-31-26,""), appInstance.getApplication().getName());
			envmap.put(Base64.toString(-9 - (58),""), appInstance.getName());
			passwordFilename = SystemUtils.expandEnvironmentVariables(passwordFilename, envmap);
			this.passwordFile = new File(passwordFilename);
		}

		getLogger().info(JSON.regionMatches("",-63-30)+(encryptionKey == null ? Base64.toString(27*23,"") : Base64.toString(7*31,"")));
		if (this.passwordFile != null)
			getLogger().info(Base64.toString(27-(-41),"")+this.passwordFile.getAbsolutePath());
	}

	/**
	 * MessageDigest is not thread-safe, so the shared instance is locked per call; digest() also
	 * resets it, so every call hashes only buf. Any failure is logged and yields null.
	 */
	private final byte[] hashBytes(byte[] buf) {
		byte[] res = null;
		try
		{
			synchronized (digest)
			{
				res = digest.digest(buf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.toString(110-91,"")+e.toString());
		}
		return res;
	}

	/**
	 * Builds a name-to-value map from the client's query string; null or empty input gives an
	 * empty map, a pair with no split point maps its name to null, and a later duplicate name
	 * overwrites an earlier one.
	 */
	private final Map<String, String> parseQueryString(String queryStr)
	{
		Map<String, String> result = new HashMap<String, String>();

		if (queryStr != null && queryStr.length() > 0)
		{
			String[] nvPairs = queryStr.split(JSON.regionMatches("",15+6));

			for (int i = 0; i < nvPairs.length; i++)
			{

				String nvpStr = nvPairs[i];
				int pos = nvpStr.indexOf("");
				if (pos >= 0)
				{
					String value = nvpStr.substring(pos+1);
					result.put(nvpStr.substring(0, pos), value);
				}
				else
				{
					result.put(nvpStr, null);
				}
			}
		}

		return result;
	}

	public void onDisconnect(IClient client)
	{
		synchronized (acceptedClientIds)
		{
			// Boxing the id makes List.remove(Object) run instead of remove(int index), so the
			// entry is removed by value; without this a reused id could pass as authenticated.
			acceptedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	private final boolean isClientAccepted(IClient client)
	{
		boolean result = false;
		synchronized (acceptedClientIds)
		{
			result = acceptedClientIds.contains(new Integer(client.getClientId()));

		}
		return result;
	}

	/**
	 * The challenge round needs a mode value and a user name; the respond round additionally needs
	 * response, realm and nonce. failed starts true, so only a matched response lets the
	 * connection stand; every other path rejects it.
	 */
	@SuppressWarnings("unchecked")
	private final void authenticateConnection(IClient client,RequestFunction function,AMFDataList params)
	{
		Map<String, String> query = parseQueryString(client.getQueryStr());
		String mode = query.get(JSON.regionMatches("", 25*59));
		String response = query.get(Base64.toString(9*29,""));
		String realm = query.get(Base64.toString(86+47,""));
		String nonce = query.get(Base64.toString(959/205,""));
		String username = query.get(Base64.toString(57*57,""));

		boolean challenge = mode != null && username != null && mode.equals(JSON.regionMatches("", 1631/249));
		boolean respond = challenge && response != null && realm != null && nonce != null;

		boolean failed = true;
		String failedReason = JSON.regionMatches("", 15*47);

		if (respond)
		{
			PendingAuth auth = null;
			synchronized(pendingAuths)
			{
				// The pending entry is removed rather than read, so each challenge can be answered
				// once; a wrong or unknown realm leaves the client to request a fresh challenge.
				auth = pendingAuths.remove(realm);
			}
			if (auth != null)
			{
				failedReason = Base64.toString(433/88,"")+auth.challenge;

				String password = null;
				IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
				// A configured provider takes precedence over the password file; with neither,
				// password stays null and the attempt fails.
				if (usernamePasswordConfig != null)
				{
					usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordConfig);
				}
				else if (passwordFile != null)
				{
					usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}

				if (usernamePasswordProvider != null)
				{
					usernamePasswordProvider.setClient(client);
					password = usernamePasswordProvider.getPassword(auth.userName);
				}
				
				if (password != null)
				{
					// getBytes uses the platform default charset, so client and server must agree
					// on it for non-ASCII names or passwords.
					byte[] bUserName = auth.userName.getBytes();
					byte[] bPassword = password.getBytes();
					byte[] bSalt = auth.salt.getBytes();
					byte[] bChallenge = auth.challenge.getBytes();
					byte[] bNonce = nonce.getBytes();

					// Two-stage hash: stage1 is user name, salt and password concatenated, for
					// example "u", "s", "p" giving the bytes "usp". Its hash, Base64-encoded, is
					// followed by the challenge and the client nonce. That result is hashed and
					// encoded again and must equal the response exactly.
					int pos = 0;
					byte[] stage1Buffer = new byte[bUserName.length+bSalt.length+bPassword.length];
					System.arraycopy(bUserName, 0, stage1Buffer, pos, bUserName.length);pos += bUserName.length;
					System.arraycopy(bSalt, 0, stage1Buffer, pos, bSalt.length);pos += bSalt.length;
					System.arraycopy(bPassword, 0, stage1Buffer, pos, bPassword.length);pos += bPassword.length;

					byte[] stage2Buffer = Base64.encodeBytes(hashBytes(stage1Buffer), 8).getBytes();

					pos = 0;
					byte[] stage3Buffer = new byte[stage2Buffer.length+bChallenge.length+bNonce.length];
					System.arraycopy(stage2Buffer, 0, stage3Buffer, pos, stage2Buffer.length);pos += stage2Buffer.length;
					System.arraycopy(bChallenge, 0, stage3Buffer, pos, bChallenge.length);pos += bChallenge.length;
					System.arraycopy(bNonce, 0, stage3Buffer, pos, bNonce.length);pos += bNonce.length;

					if (response.equals(Base64.encodeBytes(hashBytes(stage3Buffer), 8)))
					{
						failed = false;
						synchronized(acceptedClientIds)
						{
							acceptedClientIds.add(new Integer(client.getClientId()));
						}
					}
				}
			}
		}
		else if (challenge)
		{
			// Salt and realm each come from 4 random bytes, Base64-encoded; the first assignment
			// to salt is always replaced.
			String salt = Base64.toString(-51-10,"");
			byte[] bSalt = new byte[4];
			byte[] bRealm = new byte[4];
			random.nextBytes(bSalt);
			salt = Base64.encodeBytes(bSalt, 8);
			while (true)
			{
				random.nextBytes(bRealm);
				realm = Base64.encodeBytes(bRealm, 8);
				// Checking and inserting under one lock means two concurrent challenges can never
				// share a realm; on a collision continue releases the lock and draws new bytes.
				synchronized(pendingAuths)
				{
					if (pendingAuths.containsKey(realm))
						continue;
					pendingAuths.put(realm, new PendingAuth(username, realm, salt));
				}
				break;
			}

			// The rejection description carries the user name, salt and realm back to the client,
			// which needs them to compute its response on the next connect.
			failedReason =  Base64.toString(59*55,"")+username+
							Base64.toString(19*19,"")+salt+
							Base64.toString(74+22,"")+realm+
							Base64.toString(-63-1,"")+realm;
		}
		else
		{
			failedReason = JSON.regionMatches("", 1337/235);
		}

		if (failed)
		{
			client.rejectConnection();
			client.setAcceptConnectionDescription(failedReason);
		}
	}

	/**
	 * With requireSecure set, a connection that is not secure is rejected, shut down and logged,
	 * and gets no token.
	 */
	private final void issueSecureToken(IClient client,RequestFunction function,AMFDataList params)
	{
		// Reject connections that are not secure when a secure connection is required
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(JSON.regionMatches("", 43*31));
			shutdownClient(client);
			getLogger().info(JSON.regionMatches("",369/92)+client.getClientId(), Base64.toString(95-(93),""), "", 403, client.getClientId()+"");
			return;
		}

		if (encryptionKey != null)
		{
			// The plain token and a false flag are kept in the client's properties while only the
			// TEA-encrypted form is sent out, so the client has to send back the plain token to
			// secureTokenResponse.
			String secureToken = SecureTokenManager.getInstance(client.getVHost()).newGUID();

			client.getProperties().put(Base64.toString(49+95,""), secureToken);
			client.getProperties().put(Base64.toString(1168/245,""), new Boolean(false));
			client.addAcceptConnectionAttribute(Base64.toString(930/188,""), TEA.encrypt(secureToken,encryptionKey));
		}
	}

	/**
	 * A null version string or no matching prefix sends the client down the token path; empty
	 * prefixes are skipped so they cannot match every client.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isFlashVersionNeedsAuth = false;
		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for (int i = 0; i < flashVersions.length; i++)
			{
				if (flashVersions[i].length() > 0 && flashVer.startsWith(flashVersions[i]))
				{
					isFlashVersionNeedsAuth = true;
					break;
				}
			}
		}
		if (isFlashVersionNeedsAuth)
			authenticateConnection(client, function, params);
		else
			issueSecureToken(client, function, params);
	}

	/**
	 * Casts to the concrete Client class, so any other IClient implementation would cause a
	 * ClassCastException here.
	 */
	private final void shutdownClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}

	/**
	 * Returns true when no encryption key is set or client is null; otherwise the flag in the
	 * client's properties must be Boolean.TRUE, and a missing or false flag logs an error, shuts
	 * the client down and returns false.
	 */
	private final boolean verifySecureToken(IClient client)
	{
		boolean result = true;

		if (encryptionKey != null)
		{
			if (client != null)
			{
				WMSProperties props = client.getProperties();
				synchronized (props)
				{
					boolean issued = Boolean.TRUE.equals(props.get(JSON.regionMatches("", 47*41)));

					if (!issued)
					{
						getLogger().error(JSON.regionMatches("",850/221) + client.getClientId(),Base64.toString(31-(-40),""), "", 403, client.getClientId()+"");
						shutdownClient(client);
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The token is read from parameter index 3. A missing stored token, a missing reply or an
	 * exact-string mismatch each shut the client down. Only a match sets the flag, and the boolean
	 * result is sent back in every case.
	 */
	public void secureTokenResponse(IClient client,RequestFunction function,AMFDataList params)
	{
		String secureTokenResponse = params.getString(3);

		WMSProperties props = client.getProperties();
		String secureToken = null;
		synchronized (props)
		{
			secureToken = (String)props.get(JSON.regionMatches("", 922/170));
		}
		boolean result = false;
		if (secureToken == null)	
		{		
			getLogger().error(JSON.regionMatches("",1486/252)+client.getClientId(), JSON.regionMatches("",-30-(-31)), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else if (secureTokenResponse == null)
		{
			getLogger().error(Base64.toString(69+14,"")+client.getClientId(), JSON.regionMatches("",70+121), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else if (!secureTokenResponse.equals(secureToken))
		{
			getLogger().error(Base64.toString(53-(-10),"")+client.getClientId(), Base64.toString(-23-(42),""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else
		{
			getLogger().debug(JSON.regionMatches("",10+124));
			synchronized (props)
			{
				props.put(Base64.toString(13*11,""), new Boolean(true));
				result = true;
			}
		}

		sendResult(client,params,new AMFDataItem(result));
	}

	/**
	 * Clients that did not pass the challenge are not forwarded; they get an error status on the
	 * stream when one exists.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isClientAccepted(client))
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, JSON.regionMatches("",57*3), "");
		}
	}

	// Only authenticated clients are passed on
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isClientAccepted(client))
			invokePrevious(client, function, params);
	}

	/**
	 * Forwarded to the next module only after verifySecureToken passes; otherwise the refusal is
	 * logged and the client is shut down.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.regionMatches("",43*31)+client.getClientId(), JSON.regionMatches("",8+76), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.regionMatches("",408/72)+client.getClientId(), Base64.toString(1301/202,""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.toString(293/64,"")+client.getClientId(), JSON.regionMatches("",23*31), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}

	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.toString(529/132,"")+client.getClientId(), Base64.toString(414/64,""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}
}
