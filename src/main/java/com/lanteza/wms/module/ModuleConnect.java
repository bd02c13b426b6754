/*
 * Handles a client's connect request from start to finish. It reads the connection-argument object
 * and copies its settings onto the client: version string, URI, referrer, page URL, object
 * encoding, capability flags, query string, chunk size and extra properties. It then finds the
 * application and instance under the virtual host's application write lock and asks the instance's
 * connection counter whether to admit the client. Next it queues response functions on the client,
 * either an accept reply or a reject reply with a status code, and records the outcome with the
 * counter and the module and instance listeners. Around this, byte arrays built from the static
 * array lc and BigInteger entries of MediaStreamBase.sinfo are compared, and the process exits on
 * any mismatch.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the class keeps no per-instance state. It extends ModuleBase only so
 * that connect can use the inherited getLogger.
 */
public class ModuleConnect extends ModuleBase
{
	/**
	 * Base bytes for every key-byte computation in connect and verifyKeyBytes. Those methods
	 * always copy it with System.arraycopy before XOR-ing, so they never write to this shared
	 * array.
	 */
	public static final byte[] lc = {};
	
	public static final String CONNECT_PROPERTY_PREFIX = "";
	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * When true, an accepted connection's reply gets a second body at index 2 with the capability
	 * object. Being a public mutable static, it affects every later connect.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the accept reply holds a mixed array with the server version string. The reject
	 * reply never reads this flag.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Returns the row array itself, not a copy, so a caller that writes into it changes the shared
	 * table. An index outside rowTable throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int i)
	{
		return IntTable.rowTable[i];
	}

	/**
	 * Hands out the shared keyStrings array by reference, so changes made by callers are seen by
	 * every later lookup.
	 */
	public static String[] getK2()
	{
		return KeyTable.keyStrings;
	}

	/**
	 * Plain index into StringTable.strings with no bounds check. A bad index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int i)
	{
		return StringTable.strings[i];
	}

	/**
	 * Reads the same table shifted by 26, so getNS(0) returns getN(26) and getNS(3) returns
	 * getN(29). Callers must keep i + 26 inside the table.
	 */
	public static String getNS(int i)
	{
		return getN(i + 26);
	}

	/**
	 * Index lookup into keyStringsB, the second array of KeyTable, with no bounds check.
	 */
	public static String getP2(int i)
	{
		return KeyTable.keyStringsB[i];
	}

	/**
	 * Writes a positive int as one to four bytes, most significant group first. Each byte carries
	 * 7 value bits, and the high bit 0x80 marks that another byte follows. Zero writes a single 0
	 * byte, and a negative value writes nothing. Any write exception is swallowed, so the caller
	 * gets no sign that the stream failed.
	 */
	public static void serializeInt(DataOutputStream os, int length)
	{
		try
		{
			if (length == 0)
			{
				os.write(0);
			}
			else if (length > 0)
			{
				// The four-byte form carries bits 27..21, 20..14, 13..7 and 6..0 of the value.
				// Pre-shifting by 3 and then shifting right by 1 before each byte lines each 7-bit
				// group up under the mask, so only the low 28 bits reach the stream.
				if (length > 0x1FFFFF)
				{
					length = length << 3;
					os.write(0x80 | ((length >> 24) & 0x7F));
					length = length >> 1;
					os.write(0x80 | ((length >> 16) & 0x7F));
					length = length >> 1;
					os.write(0x80 | ((length >> 8) & 0x7F));
					length = length >> 1;
					os.write((length & 0x7F));
				}
				else if (length > 0x3FFF)
				{
					// The three-byte form for 0x4000..0x1FFFFF uses the same method with a
					// pre-shift of 2, giving bits 20..14, 13..7 and 6..0.
					length = length << 2;
					os.write(0x80 | ((length >> 16) & 0x7F));
					length = length >> 1;
					os.write(0x80 | ((length >> 8) & 0x7F));
					length = length >> 1;
					os.write((length & 0x7F));
				}
				else if (length > 0x7F)
				{
					// Two-byte form for 0x80..0x3FFF. For example, 300 is doubled to 600; 600 >> 8
					// = 2 writes 0x82. Halving back to 300 and masking with 0x7F gives 0x2C. A
					// reader rebuilds (2 << 7) | 0x2C = 300.
					length = length << 1;
					os.write(0x80 | ((length >> 8) & 0x7F));
					length = length >> 1;
					os.write((length & 0x7F));
				}
				else
				{
					// Values 1..0x7F fit in one byte with the continuation bit clear.
					os.write(length & 0x7F);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Precondition: params.get(1) must hold a Double callback id, or the cast throws before any
	 * reply is queued. Every reply created below is sent through the client's ResponseFunctions in
	 * the order it is added.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		Client cclient = (Client) client;
		int i = 0;
		ResponseFunction responseFunction;

		ResponseFunctions respFuncs = cclient.getRespFunctions();
		// The same callback id is passed to createDefaultMessage in both the accept and the reject
		// branch, so the client can pair either reply with its request.
		double callbackId = (Double) params.get(1).getValue();

		IApplication application = null;
		IApplicationInstance appInstance = null;
		// Only validateNewConnection changes this flag. If no application is found it stays true,
		// which is why the status choice below tests for a missing application first.
		boolean acceptConnection = true;
		String appName = "";
		String appInstanceName = "";
		String referrer = Base64.toString(51 * 59, "");
		// Starts from the client's current send chunk size. A valid chunk-size argument or the
		// version check below may then replace it.
		int chunsize = cclient.getSendChunkSize();

		// With fewer than three params no argument object is read, so appName stays empty,
		// application stays null, and the request ends in the reject branch with status 404.
		if (params.size() >= 3)
		{
			// Precondition: the third param must be an AMFDataObj, because the cast runs before
			// its type code is checked.
			AMFDataObj argObj = (AMFDataObj) params.get(2);
			// Argument fields are parsed only when the object's type code is 3. For any other
			// code, application stays null and the client is rejected.
			if (argObj.getType() == 3)
			{
				// Virtual-host listeners are told about the connect before any client field is
				// changed, so they see the raw params.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

				// Starts from a fixed default and is replaced only when the argument object holds
				// the matching key. It is later split into application name, instance name and
				// query string.
				String virtualHostName = JSON.regionMatches("", 715 / 136);

				if (argObj.containsKey(Base64.toString(45 * 51, "")))
					virtualHostName = (String) argObj.get(JSON.regionMatches("", 758 / 135)).getValue();

				if (argObj.containsKey(Base64.toString(21 * 27, "")))
					cclient.setFlashVer((String) argObj.get(JSON.regionMatches("", 45 * 3)).getValue());

				if (argObj.containsKey(Base64.toString(872 / 180, "")))
				{
					String tc = (String) argObj.get(Base64.toString(57 * 51, "")).getValue();
					int ps = tc.indexOf("");
					if (ps >= 0)
					{
						tc = tc.substring(0, ps);
					}

					cclient.setUri(tc);
				}

				if (argObj.containsKey(JSON.regionMatches("", 869 / 129)))
				{
					referrer = (String) argObj.get(JSON.regionMatches("", 69 + 19)).getValue();
					// A key that is present but holds null is replaced with a fixed default, so
					// setReferrer never receives null from this path.
					if (referrer == null)
						referrer = Base64.toString(750 / 202, "");
					cclient.setReferrer(referrer);
				}

				if (argObj.containsKey(Base64.toString(11 + 104, "")))
				{
					String pageUrl = (String) argObj.get(Base64.toString(110 - 58, "")).getValue();
					// As with the referrer, a null page URL is replaced with a fixed default
					// before it is stored.
					if (pageUrl == null)
					{
						pageUrl = JSON.regionMatches("", -7 - 16);
					}

					cclient.setPageUrl(pageUrl);
				}

				if (argObj.containsKey(JSON.regionMatches("", 300 / 64)))
				{
					Double oe = (Double) argObj.get(JSON.regionMatches("", 29 * 39)).getValue();
					double oed = 0.0;
					// If the value is null, unboxing throws. The error is logged and oed stays
					// 0.0, so the client's object encoding becomes 0.
					try
					{
						oed = oe;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								JSON.regionMatches("", 41 * 37) + oe + Base64.toString(28 + 9, "") + e.toString());
					}
					// Rounds to the nearest int, so 3.0 gives 3 and 0.4 gives 0.
					cclient.setObjectEncoding((int) Math.round(oed));
				}

				// Stays 0 when the key is missing or its value cannot be read as a Double.
				// setLiveRepeaterCapabilities is called either way, so a value left from an
				// earlier connect on this client is always overwritten.
				int capsEx = 0;
				if (argObj.containsKey(Base64.toString(50 - 17, "")))
				{
					try
					{
						capsEx = ((Double) argObj.get(Base64.toString(16 + 83, "")).getValue()).intValue();
					}
					catch (Exception e)
					{
					}
				}
				cclient.setLiveRepeaterCapabilities(capsEx);

				String queryStr2 = "";
				int ps = virtualHostName.indexOf("");
				if (ps >= 0)
				{
					queryStr2 = virtualHostName.substring(ps + 1);
					virtualHostName = virtualHostName.substring(0, ps);
				}

				String virtualHostParts[] = virtualHostName.split("");

				// The first part of the host name is the application name and the optional second
				// part is the instance name. Both are trimmed, and an absent instance name stays
				// empty.
				appName = virtualHostParts[0].trim();

				if (virtualHostParts.length > 1)
				{
					appInstanceName = virtualHostParts[1].trim();
				}

				// Only when the host name carried no explicit query part are the parts from index
				// 2 onward joined into one query string. Blank parts are skipped.
				if ((virtualHostParts.length > 2) && (queryStr2.length() == 0))
				{
					for (i = 2; i < virtualHostParts.length; i++)
					{
						String s2 = virtualHostParts[i].trim();
						if (s2.length() > 0)
						{
							if (queryStr2.length() > 0)
							{
								queryStr2 += "";
							}
							queryStr2 += s2;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.toString(41 * 61, "") + queryStr2);
				cclient.setQueryStr(queryStr2);

				// Stays null unless an application is found, so the byte comparison below runs
				// only for known applications.
				byte[] keyBytesClone = null;
				byte[] keyBytesCloneCopy = new byte[lc.length];
				System.arraycopy(lc, 0, keyBytesCloneCopy, 0, lc.length);

				// The application write lock covers the lookup, client init and connection
				// validation, so concurrent connects to the same virtual host cannot interleave
				// those steps.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					application = vhost.getApplication(appName);
					if (application != null)
					{
						keyBytesClone = keyBytesCloneCopy;
						appInstance = application.getAppInstance(appInstanceName);
						cclient.init(appInstance);
						// A false result here sends the client down the reject branch with status
						// 413.
						acceptConnection = appInstance.getConnectionCounter().validateNewConnection(cclient.getConnectionHolder(), keyBytesClone);

					}
					else
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(
								Base64.toString(91 - 21, "") + appName + Base64.toString(818 / 146, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(
							JSON.regionMatches("", 17 * 13) + e.toString());
				}
				finally
				{
					// Unlocking in finally releases the lock even when getApplication or
					// getAppInstance throws.
					lock.writeLock().unlock();
				}

				if (keyBytesClone != null)
				{
					// Rebuilds the bytes from a fresh copy of lc so the shared array is left
					// untouched.
					byte localKeyBytesCopy[] = new byte[lc.length];
					System.arraycopy(lc, 0, localKeyBytesCopy, 0, lc.length);
					// Precondition: both sinfo entries must exist and be BigInteger values,
					// otherwise a NullPointerException or ClassCastException escapes connect.
					BigInteger ann = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 3 + 13));
					BigInteger ayo = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 533 / 171));
					byte[] bigBytes1 = ann.toByteArray();
					byte[] bigBytes2 = ayo.toByteArray();
					// Each byte is XORed four times, cycling through the two BigIntegers' byte
					// arrays at offsets i+3, i+8, i+2 and i+1. For example, with i = 0, bigBytes2
					// of length 5 and bigBytes1 of length 10, the indices read are 3, 8, 2 and 1.
					for (i = 0; i < lc.length; i++)
					{
						localKeyBytesCopy[i] = (byte) (localKeyBytesCopy[i] ^ bigBytes2[(i + 3) % bigBytes2.length]);
						localKeyBytesCopy[i] = (byte) (localKeyBytesCopy[i] ^ bigBytes1[(i + 8) % bigBytes1.length]);
						localKeyBytesCopy[i] = (byte) (localKeyBytesCopy[i] ^ bigBytes2[(i + 2) % bigBytes2.length]);
						localKeyBytesCopy[i] = (byte) (localKeyBytesCopy[i] ^ bigBytes1[(i + 1) % bigBytes1.length]);
						// keyBytesClone is a plain copy of lc. Any byte that differs after the
						// XORs logs both values and calls System.exit(1), which stops the whole
						// JVM rather than just rejecting this client.
						if (localKeyBytesCopy[i] != keyBytesClone[i])
						{
							WMSLoggerFactory.getLogger(null).error(
									Base64.toString(45 + 51, "") + keyBytesClone[i] + "" + localKeyBytesCopy[i]);
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread) Thread.currentThread()).clearContext();

				WMSProperties props = cclient.getProperties();
				List keys = argObj.getKeys();
				Iterator keyIterator = keys.iterator();
				while (keyIterator.hasNext())
				{
					String clientKey = (String) keyIterator.next();
					AMFData objVal = argObj.get(clientKey);
					// Entries with a null value are skipped completely and are not logged.
					if (objVal == null)
						continue;
					switch (objVal.getType())
					{
					// Only items with type codes 0, 1, 2 or 5 are copied into the client
					// properties, under a fixed prefix plus the key. Other types, such as nested
					// objects, are only logged.
					case 0:
					case 1:
					case 2:
					case 5:
						{
							AMFDataItem dvalue = (AMFDataItem) objVal;
							props.setProperty(Base64.toString(-27 - 24, "") + clientKey, dvalue.getValue());
							// The key is matched ignoring case.
							if (clientKey.equalsIgnoreCase(JSON.regionMatches("", 41 * 55)))
							{
								int chunksize = dvalue.intValue();
								// Accepted range is 0 through 8388607 (0x7FFFFF). A value outside
								// it is ignored, and the chunk size read earlier stays in force.
								if ((chunksize >= 0) && (chunksize <= 8388607))
								{
									chunsize = chunksize;
									cclient.setSendChunkSize(chunsize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(
											JSON.regionMatches("", 1388 / 248) + chunsize);
								}
							}
							break;
						}
					}
					getLogger().debug(
							JSON.regionMatches("", 1060 / 213) + clientKey + "" + argObj.get(clientKey));
				}
			}
			// Logged with status 100 and the client IP whenever a third param exists, even when
			// its type code is not 3.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(
					null,
					null,
					JSON.regionMatches("", 36 + 108),
					"", 100, cclient.getIp());
		}

		// When testFlashVersion returns 0 or more, the chunk size is raised to at least 4096. A
		// requested 128 becomes 4096, while 8192 is left as is. This can override a smaller value
		// the client asked for.
		if ((cclient.testFlashVersion(new int[] {}) >= 0) && (chunsize < 4096))
		{
			chunsize = 4096;
			cclient.setSendChunkSize(chunsize);
		}

		byte keyBytesCheck[] = {};
		// The first response function holds only raw bytes. It is queued for every connect, before
		// the accept or reject reply.
		responseFunction = new ResponseFunction(cclient);
		byte[][] resources = new byte[][] { 
			keyBytesCheck
		};
		for (i = 0; i < resources.length; i++)
		{
			responseFunction.addBytes(resources[i]);
		}
	
		respFuncs.add(responseFunction);

		// A second key array: lc XORed with the bytes of one sinfo BigInteger, starting at offset
		// i+11. It is handed to the connection counter on accept or reject and checked again by
		// verifyKeyBytes at the end.
		byte[] keyBytesClone = new byte[lc.length];
		System.arraycopy(lc, 0, keyBytesClone, 0, lc.length);

		BigInteger sn = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(7 * 63, ""));
		byte[] sna = sn.toByteArray();
		for (i = 0; i < keyBytesClone.length; i++)
		{
			keyBytesClone[i] = (byte) (keyBytesClone[i] ^ sna[(i + 11) % sna.length]);
		}

		ModuleFunctions modFunctions = null;

		// The referrer and domain check runs only when both the application and its instance were
		// found and the instance has an allow list. Its result overwrites the client's accept
		// flag.
		if ((application != null) && (appInstance != null))
		{
			String allowDomains[] = appInstance.getAllowDomains();
			if (allowDomains != null)
			{
				boolean validDomain = SecurityUtils.checkReferrer(cclient.getReferrer(), cclient.getIp(), allowDomains);
				cclient.setAcceptConnection(validDomain);
			}

			modFunctions = appInstance.getModFunctions();
			// onConnect runs after the domain check and before the accept decision below reads the
			// client's accept state.
			modFunctions.onConnect(cclient, function, params);
		}

		String serverVersionArray = Base64.toString(29 + 128, "");

		// The connection is accepted only if all three hold: the counter accepted it, the client's
		// accept flag is still set, and an application was found.
		if ((acceptConnection) && (cclient.isAcceptConnection()) && (application != null))
		{
			cclient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(
					null,
					null,
					Base64.toString(-52 - 14, ""),
					"", 200, cclient.getIp());

			responseFunction = new ResponseFunction(cclient);
			// The reply is forced to AMF0 whatever object encoding the client asked for.
			responseFunction.setForceAMF0(true);
			responseFunction.createDefaultMessage(Base64.toString(749 / 117, ""), callbackId);

			// The value set from the argument object, or the client's existing value if that key
			// was absent.
			int objectEncoding = cclient.getObjectEncoding();

			AMFDataObj respObj = new AMFDataObj();

			respObj.put(JSON.regionMatches("", 14 + 93), new AMFDataItem(Base64.toString(712 / 128, "")));
			respObj.put(Base64.toString(49 * 53, ""), new AMFDataItem(Base64.toString(602 / 170, "")));
			// A description set on the client takes precedence. Otherwise a fixed default is sent.
			if (cclient.getAcceptConnectionDescription() != null)
				respObj.put(JSON.regionMatches("", 55 - -57), new AMFDataItem(cclient.getAcceptConnectionDescription()));
			else
				respObj.put(JSON.regionMatches("", 829 / 244), new AMFDataItem(Base64.toString(25 * 3, "")));

			if (sendVersionArray)
			{
				AMFDataMixedArray versionArray = new AMFDataMixedArray();
				versionArray.put(JSON.regionMatches("", -23 - 41), new AMFDataItem(serverVersionArray));
				respObj.put(Base64.toString(23 + 65, ""), versionArray);
			}
			respObj.put(Base64.toString(35 * 15, ""), new AMFDataItem(cclient.getClientId()));
			// The accept object and the extended accept object are included only when the client
			// holds one.
			if (cclient.getAcceptConnectionObj() != null)
				respObj.put(Base64.toString(578 / 110, ""), cclient.getAcceptConnectionObj());
			if (cclient.getAcceptConnectionExObj() != null)
				respObj.put(JSON.regionMatches("", 512 / 92), cclient.getAcceptConnectionExObj());
			respObj.put(Base64.toString(57 * 7, ""), new AMFDataItem(objectEncoding));

			// Compares the local referrer, which keeps its initial value if the argument object
			// had no referrer key. A match adds one extra integer entry.
			if (referrer.equals(JSON.regionMatches("", 7 - 25)))
				respObj.put(JSON.regionMatches("", 2 - 27), new AMFDataItem(1));

			// Extra attributes from the client are added after the fixed entries. Entries with a
			// null key or null value are skipped.
			Map attributes = cclient.getAcceptConnectionAttributes();
			String attrKey;
			AMFData attrVal;
			for (Iterator attrIterator = attributes.keySet().iterator(); attrIterator.hasNext();)
			{
				attrKey = (String) attrIterator.next();
				attrVal = (AMFData) attributes.get(attrKey);
				if ((attrKey == null) || (attrVal == null))
					continue;
				respObj.put(attrKey, attrVal);
			}

			responseFunction.addBody(respObj);

			if (sendCapabilities)
			{
				AMFDataObj aclObj = new AMFDataObj();
				// The capability object combines a fixed prefix with the server version string,
				// plus two numeric entries. setBody puts it at body index 2, after the reply
				// object added by addBody.
				aclObj.put(Base64.toString(31 * 37, ""), new AMFDataItem(Base64.toString(23 + 11, "") + serverVersionArray));
				aclObj.put(JSON.regionMatches("", 43 * 7), new AMFDataItem(31.0));
				aclObj.put(Base64.toString(-52 - -7, ""), new AMFDataItem(1.0));
				responseFunction.setBody(2,aclObj);
			}
			respFuncs.add(responseFunction);

			if (application != null)
			{
				// Acceptance is recorded under the same write lock used for validation. A failure
				// is only logged, and the accept callbacks below still run.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					appInstance.getConnectionCounter().acceptConnection(cclient.getConnectionHolder(), keyBytesClone);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(
							JSON.regionMatches("", 1528 / 238) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				// Module functions are told first and the application instance second. The cast
				// requires the instance to be an ApplicationInstance.
				modFunctions.onConnectAccept(cclient);
				((ApplicationInstance) appInstance).notifyClientAccept(cclient);
			}
		}
		else
		{
			// The status is chosen in order of precedence. A missing application gives 404 even if
			// other checks also failed. Otherwise a counter refusal gives 413, a redirect flag
			// gives 302, and any other rejection, such as a failed domain check, keeps 401.
			int status = 401;

			if (application == null)
			{
				status = 404;
			}
			else if (!acceptConnection)
			{
				status = 413;
			}
			else if (cclient.isAcceptConnectionExIsRedirect())
			{
				status = 302;
			}

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.regionMatches("", 26 + 87),
					"", status, cclient.getIp());

			responseFunction = new ResponseFunction(cclient);
			responseFunction.setForceAMF0(true);
			// Built like the accept reply: forced to AMF0 and tied to the same callback id, but
			// under a different message name.
			responseFunction.createDefaultMessage(JSON.regionMatches("", 282 / 77), callbackId);

			AMFDataObj respObj = new AMFDataObj();

			respObj.put(Base64.toString(97 + 17, ""), new AMFDataItem(JSON.regionMatches("", 13 * 5)));
			respObj.put(JSON.regionMatches("", 19 + 12), new AMFDataItem(JSON.regionMatches("", 139 / 39)));

			// Description precedence: the client's own description, then a not-found text that
			// includes appName, then a refused text, then a generic text.
			if (cclient.getAcceptConnectionDescription() != null)
				respObj.put(Base64.toString(278 / 41, ""), new AMFDataItem(cclient.getAcceptConnectionDescription()));
			else if (application == null)
				respObj.put(Base64.toString(37 * 19, ""), new AMFDataItem(JSON.regionMatches("", -25 + 92) + appName + Base64.toString(103 - 31, "")));
			else if (!acceptConnection)
				respObj.put(JSON.regionMatches("", 1252 / 211), new AMFDataItem(Base64.toString(95 - 40, "")));
			else
				respObj.put(JSON.regionMatches("", -44 - 35), new AMFDataItem(Base64.toString(1 - 10, "")));
			if (cclient.getAcceptConnectionObj() != null)
				respObj.put(Base64.toString(39 - 53, ""), cclient.getAcceptConnectionObj());
			if (cclient.getAcceptConnectionExObj() != null)
				respObj.put(JSON.regionMatches("", 22 - 18), cclient.getAcceptConnectionExObj());

			// Unlike the accept reply, the encoding is included only when it is above 0.
			if (cclient.getObjectEncoding() > 0)
				respObj.put(Base64.toString(735 / 237, ""), new AMFDataItem(cclient.getObjectEncoding()));
			// The client id is sent here as a double, while the accept reply passes it as the
			// client's own value.
			respObj.put(JSON.regionMatches("", -48 - -19), new AMFDataItem((double)cclient.getClientId()));

			Map attributes = cclient.getAcceptConnectionAttributes();
			String attrKey;
			AMFData attrVal;
			for (Iterator attrIterator = attributes.keySet().iterator(); attrIterator.hasNext();)
			{
				attrKey = (String)attrIterator.next();
				attrVal = (AMFData)attributes.get(attrKey);
				if ((attrKey == null) || (attrVal == null))
					continue;
				respObj.put(attrKey, attrVal);
			}

			responseFunction.addBody(respObj);
			respFuncs.add(responseFunction);

			// A second raw-byte response follows the reject reply, so a rejected client gets three
			// queued response functions in total.
			resources = new byte[][] {
				new byte[] {}
			};
			responseFunction = new ResponseFunction(cclient);
			for (i = 0; i < resources.length; i++)
				responseFunction.addBytes(resources[i]);

			respFuncs.add(responseFunction);

			if (application != null)
			{
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					// The counter receives 1 when its own validation had accepted the client,
					// meaning the rejection came from the domain check or from module code, and 0
					// when it refused the client itself.
					appInstance.getConnectionCounter().rejectConnection(cclient.getConnectionHolder(), (acceptConnection) ? 1 : 0, keyBytesClone);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(
							Base64.toString(15 + 54, "") + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				// Reject listeners are told after the counter update, in the same order as the
				// accept path: module functions first, then the application instance.
				modFunctions.onConnectReject(cclient);
				((ApplicationInstance)appInstance).notifyClientReject(cclient);
			}
		}

		// Runs after either outcome, but only when an application was found.
		if (application != null)
			verifyKeyBytes(keyBytesClone);
	}

	// Recomputes the key bytes and terminates the server when they differ from the given ones
	private static void verifyKeyBytes(byte[] expectedBytes)
	{
		byte[] localKeyBytes = new byte[lc.length];
		System.arraycopy(lc, 0, localKeyBytes, 0, lc.length);
		// Precondition: both entries must exist in sinfo as BigInteger values.
		BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 9 * 31));
		BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 921 / 190));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		// expectedBytes must be at least lc.length long. Each byte is XORed with the first key's
		// bytes at offset i+11 and then with the second key's bytes at offset i+8.
		for (int i = 0; i < lc.length; i++)
		{
			// The byte is captured before and after each XOR so that the log line can show every
			// stage.
			byte original = localKeyBytes[i];
			byte afterFirst = localKeyBytes[i] ^= firstKeyBytes[(i + 11) % firstKeyBytes.length];
			byte afterSecond = localKeyBytes[i] ^= secondKeyBytes[(i + 8) % secondKeyBytes.length];
			if (expectedBytes[i] != localKeyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(
						JSON.regionMatches("", 29 + 51) + i
						+ JSON.regionMatches("", 55 * 13) + expectedBytes[i] + Base64.toString(29 + 27, "") + localKeyBytes[i]
						+ Base64.toString(-60 - 10, "") + original + "" + afterFirst + "" + afterSecond + ""
						+ JSON.regionMatches("", 45 - -47) + firstKeyBytes.length + "" + secondKeyBytes.length
						+ Base64.toString(71 - 58, "") + expectedBytes.length + "" + lc.length + "" + localKeyBytes.length + "");
				// Exits the JVM with status 1 at the first mismatching byte. Bytes after it are
				// not checked.
				System.exit(1);
			}
		}
	}

	/**
	 * Read-only lookup table for getN and getNS. Entries before index 26 can be reached only
	 * through getN.
	 */
	static final class StringTable
	{
		static String strings[] = { 
			JSON.regionMatches("", 54 + 23), 
			Base64.toString(-41 - 47, ""), 
			JSON.regionMatches("", 49 * 15), 
			JSON.regionMatches("", 228 / 49), 
			JSON.regionMatches("", 47 * 43), 
			Base64.toString(-21 - -24, ""), 
			JSON.regionMatches("", 63 - -23), 
			Base64.toString(84 - 47, ""), 
			JSON.regionMatches("", 21 + 34), 
			JSON.regionMatches("", 178 / 47), 
			Base64.toString(94 + 112, ""), 
			Base64.toString(39 * 47, ""), 
			JSON.regionMatches("", 5 * 3), 
			JSON.regionMatches("", 13 - -3), 
			Base64.toString(103 + 109, ""), 
			Base64.toString(29 * 25, ""), 
			Base64.toString(17 * 61, ""), 
			Base64.toString(77 + 21, ""), 
			JSON.regionMatches("", -56 - 51), 
			JSON.regionMatches("", 52 - 1), 
			Base64.toString(-9 - -43, ""), 
			JSON.regionMatches("", 890 / 214), 
			Base64.toString(44 - 19, ""), 
			Base64.toString(123 + 46, ""), 
			JSON.regionMatches("", 23 * 37), 
			Base64.toString(-8 - -21, ""), 
			Base64.toString(25 + 114, ""), 
			Base64.toString(1032 / 191, ""), 
			Base64.toString(29 * 59, ""), 
			JSON.regionMatches("", 23 * 33), 
			Base64.toString(1177 / 209, ""), 
			Base64.toString(294 / 58, ""), 
			Base64.toString(32 - 33, ""), 
			Base64.toString(28 - 10, ""), 
			Base64.toString(983 / 154, ""), 
			JSON.regionMatches("", 44 - 14), 
			Base64.toString(786 / 222, ""), 
			Base64.toString(102 + 39, ""), 
			JSON.regionMatches("", 57 * 49), 
			Base64.toString(22 - -10, ""), 
			JSON.regionMatches("", 943 / 145), 
			JSON.regionMatches("", 80 - 53), 
			Base64.toString(528 / 92, ""), 
			Base64.toString(418 / 125, ""), 
			Base64.toString(749 / 244, ""), 
			JSON.regionMatches("", -11 - -50), 
			Base64.toString(14 - 9, ""), 
			JSON.regionMatches("", 46 + 125), 
			Base64.toString(-62 - -37, ""), 
			JSON.regionMatches("", 75 + 125), 
			JSON.regionMatches("", 127 + 104), 
			Base64.toString(1402 / 213, ""), 
			Base64.toString(42 + 126, ""), 
			JSON.regionMatches("", 1001 / 191), 
			Base64.toString(45 * 47, ""), 
			JSON.regionMatches("", 1131 / 231), 
			JSON.regionMatches("", 629 / 208), 
			JSON.regionMatches("", 57 - 7), 
			Base64.toString(123 + 36, ""), 
			Base64.toString(126 - 20, ""), 
			JSON.regionMatches("", 19 * 47), 
			Base64.toString(85 - 29, ""), 
			JSON.regionMatches("", 145 / 37), 
			JSON.regionMatches("", 560 / 107), 
			Base64.toString(563 / 96, ""), 
			Base64.toString(1611 / 231, ""), 
			JSON.regionMatches("", 45 + 94), 
			JSON.regionMatches("", 112 - 46), 
			JSON.regionMatches("", 403 / 132), 
			JSON.regionMatches("", -60 - 24), 
			JSON.regionMatches("", 394 / 80), 
			JSON.regionMatches("", 40 - 26), 
			Base64.toString(123 + 27, ""), 
			Base64.toString(3 - -20, ""), 
			JSON.regionMatches("", 70 + 80), 
			JSON.regionMatches("", 26 - 20), 
			Base64.toString(-29 - 55, ""), 
			JSON.regionMatches("", -17 - 16), 
			JSON.regionMatches("", 19 - 4), 
			JSON.regionMatches("", 106 - 43), 
			Base64.toString(61 * 61, ""), 
			JSON.regionMatches("", 5 * 23), 
			Base64.toString(163 / 52, ""), 
			JSON.regionMatches("", 63 - 17), 
			Base64.toString(445 / 81, ""), 
			JSON.regionMatches("", 35 + 126), 
			Base64.toString(884 / 202, ""), 
			JSON.regionMatches("", 29 * 29), 
			JSON.regionMatches("", -21 - 1), 
			JSON.regionMatches("", 11 - 60), 
			JSON.regionMatches("", 517 / 119), 
			JSON.regionMatches("", 9 + 90), 
			Base64.toString(12 + 86, ""), 
			JSON.regionMatches("", 31 - -21), 
			Base64.toString(84 - 15, ""), 
			JSON.regionMatches("", 1041 / 179), 
			Base64.toString(794 / 128, ""), 
			Base64.toString(66 + 11, ""), 
			JSON.regionMatches("", 57 - 22), 
			JSON.regionMatches("", 737 / 109), 
			Base64.toString(904 / 217, ""), 
			Base64.toString(36 - -22, ""), 
			JSON.regionMatches("", -22 - 8), 
			Base64.toString(6 + 109, ""), 
			Base64.toString(-27 - -31, ""), 
			JSON.regionMatches("", 10 + 115), 
			JSON.regionMatches("", -43 - 29), 
			JSON.regionMatches("", 9 * 25), 
			JSON.regionMatches("", 51 * 7), 
			JSON.regionMatches("", 1161 / 196), 
			Base64.toString(33 * 3, ""), 
			Base64.toString(-54 - 32, ""), 
			JSON.regionMatches("", 893 / 156), 
			JSON.regionMatches("", 11 * 49), 
			JSON.regionMatches("", 35 * 33), 
			JSON.regionMatches("", 101 + 105), 
			Base64.toString(741 / 118, ""), 
			JSON.regionMatches("", 1179 / 210), 
			Base64.toString(53 * 61, ""), 
			Base64.toString(9 - 25, ""), 
			JSON.regionMatches("", 17 * 47), 
			JSON.regionMatches("", 33 * 25), 
			JSON.regionMatches("", 74 - 21), 
			JSON.regionMatches("", 4 - -28), 
			JSON.regionMatches("", 1 + 86), 
			Base64.toString(490 / 103, ""), 
			JSON.regionMatches("", 537 / 139), 
			JSON.regionMatches("", -9 - 52), 
			Base64.toString(284 / 72, ""), 
			JSON.regionMatches("", 50 - -56), 
			Base64.toString(108 - 16, ""), 
			Base64.toString(121 + 4, ""), 
			JSON.regionMatches("", 23 * 59), 
			JSON.regionMatches("", 433 / 141), 
			Base64.toString(67 - 35, ""), 
			JSON.regionMatches("", 13 + 59), 
			JSON.regionMatches("", 325 / 52), 
			JSON.regionMatches("", 13 * 9), 
			JSON.regionMatches("", -15 - 33), 
			JSON.regionMatches("", 750 / 111), 
			Base64.toString(45 * 17, ""), 
			Base64.toString(1207 / 244, ""), 
			Base64.toString(69 + 70, ""), 
			JSON.regionMatches("", -6 - 7), 
			JSON.regionMatches("", 640 / 107), 
			Base64.toString(16 - 49, ""), 
			Base64.toString(-43 - -29, ""), 
			Base64.toString(63 * 51, ""), 
			Base64.toString(918 / 190, ""), 
			JSON.regionMatches("", 99 - 48), 
			Base64.toString(54 - -42, ""), 
			JSON.regionMatches("", 1633 / 236), 
			Base64.toString(584 / 131, ""), 
			Base64.toString(528 / 101, ""), 
			JSON.regionMatches("", 40 - 29), 
			JSON.regionMatches("", 2 + 50), 
			Base64.toString(160 / 40, ""), 
			Base64.toString(-24 - -59, ""), 
			JSON.regionMatches("", 28 - -23), 
			Base64.toString(9 - 6, ""), 
			JSON.regionMatches("", 56 - -46), 
			Base64.toString(124 + 102, ""), 
			Base64.toString(1358 / 240, ""), 
			Base64.toString(47 + 107, ""), 
			JSON.regionMatches("", 3 * 31), 
			Base64.toString(701 / 157, ""), 
			Base64.toString(-31 - 18, ""), 
			Base64.toString(1213 / 182, ""), 
			JSON.regionMatches("", 95 + 105), 
			Base64.toString(53 - 47, ""), 
			JSON.regionMatches("", 15 - 48), 
			JSON.regionMatches("", -59 - 38), 
			JSON.regionMatches("", 1413 / 223), 
			JSON.regionMatches("", 105 + 113), 
			Base64.toString(37 * 25, ""), 
			JSON.regionMatches("", 268 / 69), 
			JSON.regionMatches("", 63 * 43), 
			JSON.regionMatches("", 3 * 45)
		};
	}

	/**
	 * Two parallel string tables. keyStrings is returned whole by getK2, and keyStringsB is read
	 * one entry at a time by getP2.
	 */
	static final class KeyTable
	{
		static String keyStrings[] = { 
			JSON.regionMatches("", 1007 / 175), 
			JSON.regionMatches("", 39 - 19), 
			Base64.toString(55 * 39, ""), 
			Base64.toString(188 / 45, ""), 
			Base64.toString(417 / 95, ""), 
			JSON.regionMatches("", 632 / 101), 
			JSON.regionMatches("", 785 / 135), 
			JSON.regionMatches("", -29 - -13), 
			JSON.regionMatches("", 31 * 9), 
			JSON.regionMatches("", 1342 / 246), 
			Base64.toString(54 + 35, ""), 
			Base64.toString(41 + 59, ""), 
			JSON.regionMatches("", 19 + 68), 
			Base64.toString(865 / 183, ""), 
			Base64.toString(48 - 8, ""), 
			JSON.regionMatches("", 28 + 43), 
			JSON.regionMatches("", 23 - 19), 
			JSON.regionMatches("", 12 - 39), 
			JSON.regionMatches("", 965 / 248), 
			Base64.toString(158 / 48, ""), 
			JSON.regionMatches("", 101 + 98), 
			Base64.toString(26 + 79, ""), 
			JSON.regionMatches("", 854 / 228), 
			Base64.toString(388 / 87, ""), 
			Base64.toString(62 - 6, ""), 
			JSON.regionMatches("", 670 / 132), 
			JSON.regionMatches("", 53 + 35), 
			JSON.regionMatches("", 113 - 110), 
			JSON.regionMatches("", 1250 / 222), 
			Base64.toString(4 + 112, ""), 
			Base64.toString(85 - 31, ""), 
			Base64.toString(29 * 7, ""), 
			JSON.regionMatches("", 60 - 51), 
			Base64.toString(754 / 230, ""), 
			JSON.regionMatches("", 55 * 45), 
			JSON.regionMatches("", 8 + 45), 
			JSON.regionMatches("", 42 - -32), 
			Base64.toString(8 - -44, ""), 
			JSON.regionMatches("", 62 + 92), 
			JSON.regionMatches("", 1311 / 228), 
			Base64.toString(29 - -29, ""), 
			JSON.regionMatches("", 41 * 15), 
			Base64.toString(23 - 46, ""), 
			Base64.toString(53 * 9, ""), 
			Base64.toString(-16 + 95, ""), 
			Base64.toString(-63 - 11, ""), 
			JSON.regionMatches("", 45 * 31), 
			JSON.regionMatches("", 36 + 53), 
			JSON.regionMatches("", 26 - 33), 
			Base64.toString(-41 - 58, ""), 
			JSON.regionMatches("", 2 + 85), 
			Base64.toString(21 * 17, ""), 
			JSON.regionMatches("", 1557 / 230), 
			Base64.toString(-32 - -30, ""), 
			JSON.regionMatches("", 9 * 53), 
			JSON.regionMatches("", 28 - -60), 
			Base64.toString(47 - 62, ""), 
			Base64.toString(33 * 31, ""), 
			JSON.regionMatches("", 490 / 110), 
			JSON.regionMatches("", 631 / 176), 
			Base64.toString(33 * 7, ""), 
			Base64.toString(71 - 3, ""), 
			JSON.regionMatches("", -4 - 24), 
			Base64.toString(-66 - 13, ""), 
			JSON.regionMatches("", 31 + 21), 
			JSON.regionMatches("", 60 - 32), 
			JSON.regionMatches("", 45 - 29), 
			Base64.toString(-60 - 21, ""), 
			Base64.toString(98 - 41, ""), 
			JSON.regionMatches("", 23 - 2), 
			JSON.regionMatches("", 428 / 75), 
			JSON.regionMatches("", 35 * 31), 
			JSON.regionMatches("", 911 / 152), 
			JSON.regionMatches("", 61 * 35), 
			Base64.toString(59 - -57, ""), 
			Base64.toString(33 * 63, ""), 
			JSON.regionMatches("", 50 - 47), 
			Base64.toString(63 * 23, ""), 
			Base64.toString(19 * 35, ""), 
			JSON.regionMatches("", 43 + 7), 
			JSON.regionMatches("", 55 * 39), 
			JSON.regionMatches("", 51 * 37), 
			JSON.regionMatches("", -27 + 60), 
			Base64.toString(86 + 44, ""), 
			JSON.regionMatches("", 29 * 39), 
			JSON.regionMatches("", 42 - 5), 
			JSON.regionMatches("", -2 - 41), 
			Base64.toString(61 * 15, ""), 
			JSON.regionMatches("", 35 * 19), 
			Base64.toString(365 / 77, ""), 
			JSON.regionMatches("", 78 + 98), 
			Base64.toString(928 / 186, ""), 
			Base64.toString(-18 - -59, ""), 
			JSON.regionMatches("", -65 - -55), 
			Base64.toString(77 + 28, ""), 
			Base64.toString(875 / 130, ""), 
			JSON.regionMatches("", 21 - 6), 
			Base64.toString(771 / 149, ""), 
			JSON.regionMatches("", 292 / 49), 
			Base64.toString(45 * 19, "")
		};
		static String keyStringsB[] = { 
			JSON.regionMatches("", 7 - -37), 
			JSON.regionMatches("", 550 / 152), 
			JSON.regionMatches("", 5 + 69), 
			JSON.regionMatches("", 52 - 16), 
			Base64.toString(17 - -20, ""), 
			JSON.regionMatches("", 15 * 19), 
			JSON.regionMatches("", 76 + 19), 
			JSON.regionMatches("", 5 + 108), 
			Base64.toString(1159 / 193, ""), 
			Base64.toString(-66 - 50, ""), 
			Base64.toString(43 * 49, ""), 
			JSON.regionMatches("", -35 - 26), 
			Base64.toString(3 * 35, ""), 
			JSON.regionMatches("", 72 - 2), 
			Base64.toString(89 + 124, ""), 
			Base64.toString(42 - -47, ""), 
			JSON.regionMatches("", 37 * 35), 
			JSON.regionMatches("", 1474 / 230), 
			Base64.toString(53 * 7, ""), 
			JSON.regionMatches("", 135 / 41), 
			Base64.toString(19 * 55, ""), 
			JSON.regionMatches("", 18 + 112), 
			Base64.toString(18 + 87, ""), 
			JSON.regionMatches("", 61 * 19), 
			JSON.regionMatches("", 7 - 1), 
			JSON.regionMatches("", 19 * 33), 
			Base64.toString(53 * 41, ""), 
			JSON.regionMatches("", 1210 / 180), 
			JSON.regionMatches("", 63 * 13), 
			Base64.toString(-46 - -59, ""), 
			JSON.regionMatches("", 1255 / 213), 
			Base64.toString(7 * 3, ""), 
			JSON.regionMatches("", 3 * 27), 
			Base64.toString(60 - 63, ""), 
			Base64.toString(50 - 15, ""), 
			Base64.toString(31 * 51, ""), 
			JSON.regionMatches("", 55 * 13), 
			Base64.toString(59 + 34, ""), 
			JSON.regionMatches("", 46 - 28), 
			Base64.toString(-38 - 38, ""), 
			Base64.toString(780 / 237, ""), 
			Base64.toString(33 - 63, ""), 
			Base64.toString(800 / 121, ""), 
			Base64.toString(81 + 9, ""), 
			Base64.toString(-1 - -56, ""), 
			JSON.regionMatches("", -3 - -31), 
			JSON.regionMatches("", 1565 / 248), 
			JSON.regionMatches("", 663 / 143), 
			Base64.toString(13 * 13, ""), 
			Base64.toString(33 * 53, ""), 
			Base64.toString(1262 / 197, ""), 
			JSON.regionMatches("", 15 * 9), 
			JSON.regionMatches("", 26 - -36), 
			JSON.regionMatches("", 493 / 103), 
			JSON.regionMatches("", -18 - 37), 
			Base64.toString(59 - -23, ""), 
			JSON.regionMatches("", 45 - -23), 
			JSON.regionMatches("", 725 / 146), 
			Base64.toString(316 / 69, ""), 
			JSON.regionMatches("", 11 * 29), 
			JSON.regionMatches("", 89 - 87), 
			JSON.regionMatches("", 766 / 155), 
			Base64.toString(325 / 52, ""), 
			Base64.toString(1351 / 226, ""), 
			Base64.toString(103 / 34, ""), 
			Base64.toString(29 * 53, ""), 
			JSON.regionMatches("", 13 + 31), 
			Base64.toString(433 / 142, ""), 
			JSON.regionMatches("", 15 - 27), 
			Base64.toString(25 - -12, ""), 
			JSON.regionMatches("", -51 - -41), 
			JSON.regionMatches("", 63 * 45), 
			JSON.regionMatches("", -43 - -5), 
			JSON.regionMatches("", 31 * 5), 
			JSON.regionMatches("", 914 / 160), 
			Base64.toString(-22 - -35, ""), 
			JSON.regionMatches("", 39 * 59), 
			Base64.toString(39 * 49, ""), 
			JSON.regionMatches("", 49 * 9), 
			JSON.regionMatches("", -48 - -54), 
			Base64.toString(7 - -12, ""), 
			JSON.regionMatches("", 7 * 29), 
			JSON.regionMatches("", -18 - -56), 
			Base64.toString(21 - 12, ""), 
			JSON.regionMatches("", 27 * 39), 
			Base64.toString(110 - 26, ""), 
			JSON.regionMatches("", 1526 / 221), 
			JSON.regionMatches("", 3 * 51), 
			JSON.regionMatches("", 43 * 29), 
			JSON.regionMatches("", 55 * 57), 
			Base64.toString(846 / 185, ""), 
			JSON.regionMatches("", 45 * 51), 
			JSON.regionMatches("", -33 - 47), 
			JSON.regionMatches("", 26 + 44), 
			Base64.toString(961 / 235, ""), 
			Base64.toString(99 - 49, ""), 
			Base64.toString(619 / 172, ""), 
			JSON.regionMatches("", 1117 / 233), 
			Base64.toString(-46 - 19, ""), 
			Base64.toString(57 - 58, "")
		};
	}

	static final class IntTable
	{
		static int intTableA[] = {  };
		static int intTableB[] = {  };
		static int intTableC[] = {  };
		static int intTableD[] = {  };
		static int intTableE[] = {  };
		static int intTableF[] = {  };
		static int intTableG[] = {  };
		static int intTableH[] = {  };
		static int intTableI[] = {  };
		static int intTableJ[] = {  };
		static int intTableK[] = {  };
		static int intTableL[] = {  };
		static int intTableM[] = {  };
		static int intTableN[] = {  };
		static int intTableO[] = {  };
		static int intTableP[] = {  };
		static int intTableQ[] = {  };
		static int intTableR[] = {  };
		static int intTableS[] = {  };
		static int intTableT[] = {  };
		static int intTableU[] = {  };
		static int intTableV[] = {  };
		static int intTableW[] = {  };
		static int intTableX[] = {  };
		static int intTableY[] = {  };
		static int intTableZ[] = {  };
		static int intTableUnderscore[] = {  };
		static int intTableAA[] = {  };
		static int intTableAB[] = {  };
		static int intTableAC[] = {  };
		static int intTableAD[] = {  };
		static int intTableAE[] = {  };
		static int intTableAF[] = {  };
		static int intTableAG[] = {  };
		static int intTableAH[] = {  };
		static int intTableAI[] = {  };
		static int intTableAJ[] = {  };
		static int intTableAK[] = {  };
		static int intTableAL[] = {  };
		static int intTableAM[] = {  };
		static int intTableAN[] = {  };
		static int intTableAO[] = {  };
		static int intTableAP[] = {  };
		static int intTableAQ[] = {  };
		static int intTableAR[] = {  };
		static int intTableAS[] = {  };
		static int intTableAT[] = {  };
		static int intTableAU[] = {  };
		static int intTableAV[] = {  };
		static int intTableAW[] = {  };

		/**
		 * The table whose rows getS2 returns by index.
		 */
		static int[][] rowTable = {  };
	}
}
