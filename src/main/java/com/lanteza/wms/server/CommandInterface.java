/*
 * Handles HTTP-style requests that arrive over a MINA session and dispatches them to registered
 * commands. messageReceived optionally authenticates the request with isRequestAuthorized. It then
 * looks up a command by a lowercased query parameter through the server's
 * CommandInterfaceCommandHandler and invokes it. Finally it encrypts the response body with the
 * key derived during authentication before writing it back. Authentication checks a date header
 * against a tolerance, compares a hash of the request line with the authorization header and
 * decrypts the body with a key derived from the admin GUID.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public final static String DATEFORMAT = "";
	public final static String QUERY_ACTION = "";
	/**
	 * This is the default allowed clock difference, in milliseconds, between a request's date
	 * header and the server.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean authenticationEnabled = true;

	/**
	 * FastDateFormat is thread-safe, so one instance built with the GMT zone and the default
	 * locale serves every getHTTPDate call.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.toString(53*63, QUERY_ACTION), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();

		// Both settings are read from the server properties, with the current field values passed
		// as defaults.
		WMSProperties props = this.server.getProperties();
		messageDateTolerance = props.getPropertyInt(Base64.toString(85+116,DATEFORMAT), messageDateTolerance);
		authenticationEnabled = props.getPropertyBoolean(Base64.toString(21*37,QUERY_ACTION), authenticationEnabled);
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		// Sets a 10-second idle time for reads and writes combined; sessionIdle does nothing, so
		// idleness only raises an event.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public String getHTTPDate()
	{
		return dateFormat.format(new java.util.Date())+JSON.regionMatches(DATEFORMAT,853/187);
	}

	/**
	 * Takes the first 16 bytes of a digest over the admin GUID and the request hash as the key, so
	 * the digest must give at least 16 bytes; returns null if hashing fails.
	 */
	private static byte[] computeAuthKey(String adminGUID,String textMD5)
	{
		byte[] key=null;
		try
		{
			MessageDigest md=MessageDigest.getInstance(JSON.regionMatches(DATEFORMAT,29+102));
			byte[] digest=md.digest((adminGUID+QUERY_ACTION+textMD5).getBytes(Base64.toString(345/65, DATEFORMAT)));
			if(digest!=null)
			{
				key=new byte[16];
				System.arraycopy(digest, 0, key, 0, key.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.toString(-55-(-51),DATEFORMAT)+e.toString());
		}
		return key;
	}

	/**
	 * Returns the digest of the text as a hex string, or null on failure. The result is both
	 * compared with the authorization header and fed to computeAuthKey.
	 */
	private static String md5Hex(String text)
	{
		String md5Hex=null;
		byte[] digest=null;
		try
		{
			MessageDigest md=MessageDigest.getInstance(JSON.regionMatches(DATEFORMAT,55*57));
			digest=md.digest(text.getBytes(JSON.regionMatches(DATEFORMAT,31*27)));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.toString(-64-(-3),DATEFORMAT)+e.toString());
		}
		if(digest!=null)
			md5Hex=BufferUtils.encodeHexString(digest);
		return md5Hex;
	}

	/**
	 * Builds a new SimpleDateFormat on each call because SimpleDateFormat instances are not
	 * thread-safe; Locale.US keeps month and day names fixed.
	 */
	public static String httpDate()
	{
		SimpleDateFormat formatter = new SimpleDateFormat(Base64.toString(832/138, DATEFORMAT),Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone(JSON.regionMatches(DATEFORMAT,49*3)));
		return formatter.format(new java.util.Date())+Base64.toString(740/155, DATEFORMAT);
	}

	/**
	 * Returns null when the string does not parse, which isRequestAuthorized treats as
	 * unauthorized.
	 */
	public static java.util.Date parseHTTPDate(String dateStr)
	{
		java.util.Date date=null;

		SimpleDateFormat formatter = new SimpleDateFormat(Base64.toString(61-(-16), DATEFORMAT),Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone(Base64.toString(-34-62, DATEFORMAT)));
		try
		{
			date=formatter.parse(dateStr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.toString(31-13, DATEFORMAT)+dateStr+JSON.regionMatches(DATEFORMAT,45*27)+e.toString());
		}

		return date;
	}

	/**
	 * Decrypts the whole buffer in one doFinal call; any failure is logged and returns null.
	 */
	private static byte[] decryptAes(byte[] key,byte[] decData)
	{
		byte[] decBytes=null;
		try
		{
			SecretKeySpec keyspec=new SecretKeySpec(key, Base64.toString(210/67, DATEFORMAT));
			Cipher c=Cipher.getInstance(JSON.regionMatches(DATEFORMAT,36+25));
			c.init(Cipher.DECRYPT_MODE, keyspec);
			decBytes=c.doFinal(decData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.regionMatches(DATEFORMAT,18-(-18))+e.toString());
		}
		return decBytes;
	}

	/**
	 * Encrypts response bodies the same way and returns null on failure, in which case
	 * messageReceived sends the body unencrypted.
	 */
	private static byte[] encryptAes(byte[] key,byte[] encData)
	{
		byte[] decBytes=null;
		try
		{
			SecretKeySpec keyspec=new SecretKeySpec(key, JSON.regionMatches(DATEFORMAT,730/213));
			Cipher c=Cipher.getInstance(JSON.regionMatches(DATEFORMAT,57*17));
			c.init(Cipher.ENCRYPT_MODE, keyspec);
			decBytes=c.doFinal(encData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.toString(55*57, DATEFORMAT)+e.toString());
		}
		return decBytes;
	}

	/**
	 * Returns true only when every check passes: admin GUID, method, path, protocol and date
	 * header are present, the date is within tolerance, the second space-separated token of the
	 * authorization header equals the request hash, and, for a positive content length, the body
	 * decrypts. Any exception also yields false.
	 */
	private final boolean isRequestAuthorized(CommandInterfaceRequestMessage requestMessage,CommandInterfaceResponseMessage responseMessage)
	{
		boolean isAuthorized = false;
		try
		{
			String adminGUID = ((Server)server).getAdminGUID();
			if (adminGUID != null)
			{
				String reqMethod=requestMessage.getMethod();
				if(reqMethod!=null)
				{
					String reqPath=requestMessage.getPath();
					if(reqPath!=null)
					{
						String reqProtocol=requestMessage.getProtocolStr();
						if(reqProtocol!=null)
						{
							String reqDateStr=requestMessage.getHeader(Base64.toString(60+28, DATEFORMAT));
							if(reqDateStr!=null)
							{
								long reqContentLength=requestMessage.getContentLength();

								java.util.Date reqDate=parseHTTPDate(reqDateStr);
								if(reqDate!=null)
								{
									// This is an absolute difference, so with a tolerance of 60000
									// a date up to 60 seconds ahead of or behind the server clock
									// passes; a tolerance of zero or less skips the check.
									long delta=Math.abs(new java.util.Date().getTime()-reqDate.getTime());
									if(messageDateTolerance<=0 || delta<=messageDateTolerance)
									{
										// The hashed string joins method, path, protocol, the raw
										// date header, content length and admin GUID with
										// newlines, so the client must hash exactly these values
										// in this order.
										String reqStrMD5=md5Hex(reqMethod+"\n"+reqPath+"\n"+reqProtocol+"\n"+reqDateStr+"\n"+reqContentLength+"\n"+adminGUID);
										byte[] key=computeAuthKey(adminGUID,reqStrMD5);

										// The key is stored before the authorization header is
										// checked, so a request that fails after this point still
										// gets its response body encrypted.
										if (responseMessage != null)
											responseMessage.setEncryptionKey(key);

										String auth=requestMessage.getHeader(Base64.toString(-18-16, DATEFORMAT));
										if(auth!=null)
										{
											auth=auth.trim();
											String[] tmp=auth.split(" ");
											// For a header such as "Scheme abc123", tmp[1] is
											// "abc123" and must match the hash exactly, including
											// case.
											if(tmp.length>=2 && tmp[1].equals(reqStrMD5))
											{
												boolean gotData=true;
												if(reqContentLength>0)
												{
													gotData=false;
													if(key!=null)
													{
														byte[] reqData=requestMessage.getBody();
														if(reqData!=null)
														{
															byte[] decData=decryptAes(key,reqData);
															if(decData!=null)
															{
																// The decrypted body replaces the encrypted one, so
																// commands read the plain data.
																requestMessage.setBody(decData);
																gotData=true;
															}
														}
													}
												}

												if(gotData)
													isAuthorized=true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.regionMatches(DATEFORMAT,8+57)+e.toString());
		}
		return isAuthorized;
	}

	public void messageReceived(IoSession session, Object message)
	{
		// Other message types are dropped without a response.
		if(!(message instanceof CommandInterfaceRequestMessage))
			return;

		CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage) message;
		// Attaching the session lets commands reach it through the request.
		requestMessage.setIoSession(session);

		CommandInterfaceResponseMessage responseMessage = null;

		responseMessage = new CommandInterfaceResponseMessage();
		// A failed authorization answers 404, the same as an unknown command.
		if(!authenticationEnabled || isRequestAuthorized(requestMessage,responseMessage))
		{
			String queryParam = requestMessage.getQueryParam(Base64.toString(56-(-20), DATEFORMAT));
			if (queryParam == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.regionMatches(DATEFORMAT,-60-(-15)));
				responseMessage.setResponseCode(404);
			}
			else
			{
				// Because of this lowercasing, a command is found only if it was registered under
				// a lowercase name.
				queryParam = queryParam.toLowerCase();
				ICommandInterfaceCommand command = this.commandHandler.getCommand(queryParam,requestMessage);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.regionMatches(DATEFORMAT,43*23)+queryParam);
					responseMessage.setResponseCode(404);
				}
				else
				{
					try
					{
						command.invoke(requestMessage, responseMessage);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.regionMatches(DATEFORMAT,7*7)+e.toString());
						// An exception from a command becomes status 500, and whatever the command
						// already put in the response stays.
						responseMessage.setResponseCode(500);
					}
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.regionMatches(DATEFORMAT,-27-(-43)));
			responseMessage.setResponseCode(404);
		}

		if (responseMessage != null)
		{
			byte[] resData=responseMessage.getBody();
			byte[] key=responseMessage.getEncryptionKey();
			if(resData!=null && key!=null)
			{
				// If encryption fails, the original body is sent as it is.
				resData=encryptAes(key,resData);
				if(resData!=null)
					responseMessage.setBody(resData);
			}

			try
			{
				session.write(responseMessage);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.toString(895/236, DATEFORMAT)+e.toString());
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any error raised on the session closes it.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Changes only this handler's tolerance; a value of zero or less disables the date check.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
