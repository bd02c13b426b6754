/*
 * Dispatches one RTMP or RTMPT request for a client and fills in its response. service() first
 * handles new-client and out-of-order RTMPT cases. It then runs the request through a per-client
 * handshake state machine (0, 1, 2, then 3). After that it writes pending function and stream
 * output, or a one-byte filler, to the response. Incomplete input is kept as the client's
 * left-over data and joined to the next request by readRequestBody(). validateConnection() pings
 * idle connections, and its ValidateResult callback decides whether to flag the client for
 * shutdown. The static string helpers are independent of this flow.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionSupport;

public class RTMPRequestAdapter
{	
	/**
	 * Table of filler bytes written to empty responses, indexed by the client's response index; an
	 * index past its end uses byte 33 instead.
	 */
	static final byte[] responseBytes = new byte[]{};
	
	/**
	 * Parses s as a base-36 number and XORs each byte of its two's-complement form with two key
	 * bytes. One key index is offset by the byte length plus 5 and the other by a key byte chosen
	 * from that length. The bytes are returned as a String in the platform charset.
	 */
	public static String fN(String s)
	{
		byte[] encDecKey = new byte[]{};
		byte[] b1 = new BigInteger(s, 36).toByteArray();

		int z1 = b1.length + 5;
		int z2 = encDecKey[b1.length % encDecKey.length] & 0xff;

		for (int i = 0; i < b1.length; i++)
		{
			b1[i] ^= encDecKey[(i+z1)%encDecKey.length];
			b1[i] ^= encDecKey[(i+z2)%encDecKey.length];
		}
		
		return new String(b1);
	}

	public static String fS(byte[] b1, String sContext)
	{
		return Server.fS(b1, sContext);
	}
	
	/**
	 * Needs sValue to be at least 25 characters long. The characters at 11, 21 and 24 and beyond
	 * are dropped, leaving 23 characters. The character at 11 is decoded with mask to pick a
	 * position table s1. Character i of the remaining text is then written to position s1[i], so
	 * s1 must hold at least 23 positions, each below 23.
	 */
	public static String sDescramble2(String sValue, int mask)
	{
		String sOut = "";
		
		int s1[] = ModuleConnect.getS2(ServerHandler.dDecode(sValue.substring(11,12),mask));
		
		String sTemp = sValue.substring(0,11)+sValue.substring(12,21)+sValue.substring(22,25);

		int l = sTemp.length();
		
		sOut = sTemp;
		
		for(int i=0; i<l; i++)
		{
			int n = s1[i];
			// Rebuilds sOut around position n, so each step replaces exactly one character and the
			// length stays l.
			sOut=sOut.substring(0,n) + sTemp.substring(i,i+1) + sOut.substring(n+1, l);
	
		}
		
		
		return sOut;
	}

	
	/**
	 * Concatenates at most the first five fields of sText, split on the separator pattern,
	 * dropping the separators and anything after the fifth field.
	 */
	public static String sUnpretty(String sText)
	{
		String s = "";

		String[] ss = sText.split(JSON.regionMatches("", -2 - -13));
		
		for(int i=0; i<ss.length; i++)
		{
			if (i>=5)
				break;
			
			s += ss[i];
		}

		return s;
	}
	
	static long lastSequence = -1;

	/**
	 * Returns the sixth field (index 5) of sText split on the separator pattern, or null when
	 * there are five fields or fewer.
	 */
	public static String sBaggage(String sText)
	{
		String[] ss = sText.split(JSON.regionMatches("", 45 * 39));
		
		if (ss.length > 5)
			return ss[5];
	
		return null;
	}
	
	/**
	 * Every exception is caught and printed, so a failing request never propagates to the caller.
	 * Returns inside the synchronized block, such as the handshake paths and incomplete data, skip
	 * the response section entirely.
	 */
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long lstart = System.currentTimeMillis();
		
		boolean shouldEncrypt = false;
		Client client = null;
		
		try
		{
			int req_requestType = request.getType();
			
			// Type 5 requests are handed off whole to FCSRequestAdapter, with no client lookup.
			if (req_requestType == 5)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}

			boolean processResponse = true;
			
			int req_clientId = request.getClientId();
			
			String vhostName = request.getVHostName();
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			
			// A client id of -1 means a new connection: the vhost creates a client and the
			// response carries its id back.
			if (req_clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.toString(59 * 13,""));
				
				client = (Client)vhost.getClient(req_clientId, true);
				
				req_clientId = client.getClientId();

				response.setClientId(req_clientId);
				
				int protocol = request.getProtocol();
			
				// RTMPT
				if (protocol == 3)
				{
					// RTMPT clients get their id as a text line in the response body. The next
					// expected sequence is set one past this request's sequence.
					String clientIdStr = req_clientId + "\n";
					client.incrementTotalOutBytes(clientIdStr.length());
					response.getOutputStream().write(clientIdStr.getBytes());
					client.setRequestRTMPTSequence(request.getSequence()+1);
				}
				
				client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
				return;
			}
			
			client = (Client)vhost.getClient(req_clientId);
			// something bad happened, and we can no longer reference this client id
			if (client == null)
				return;
			
			// Holding the per-client request lock serializes all processing of one client,
			// including RTMPT reordering and the handshake state.
			synchronized(client.getRequestLock())
			{
				client.touch();
				
				client.setThreadContext();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// The response index that picks filler bytes restarts whenever the request type
				// changes.
				if (client.getLastRequestType() != req_requestType)
					client.resetResponseIndex();			
				client.setLastRequestType(req_requestType);
				
				int req_contentLength = request.getContentLength();
				int req_headerLength = request.getHeaderLength();
				ByteBuffer req_body = request.getBody();

				// RTMPT requests may arrive out of order and are reassembled by sequence number
				if (request.getProtocol() == 3)
				{
					long req_rtmptSequence = request.getSequence();
					Long req_rtmptSequenceL = new Long(req_rtmptSequence);

					long c_requestRTMPSequence = client.getRequestRTMPTSequence();
					
					Map c_requestPending = client.getRequestPending();
					
					// In-order RTMPT request with nothing queued: it is processed directly and the
					// expected sequence advances by one.
					if (c_requestPending.size() <= 0 && req_rtmptSequence == c_requestRTMPSequence)
					{
						client.setRequestRTMPTSequence(req_rtmptSequence+1);
					}
					else if (c_requestPending.size() > 200)
					{
						// More than 200 queued requests only logs a warning. The request is then
						// processed as received, outside the reordering.
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.toString(63 * 7,"")+client.getClientId()+JSON.regionMatches("",27 * 35)+c_requestPending.size());						
					}
					else
					{
		 				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.regionMatches("",-6 - -8)+client.getClientId()+Base64.toString(92 + 29,"")+c_requestPending.size()+Base64.toString(670 / 131,"")+req_rtmptSequence+""+client.getRequestRTMPTSequence());

						// Out-of-order or queued case: the body (type 2 only) is copied into a
						// holder and the buffer released. The current request is turned into a
						// type 3 poll with no body.
						RequestRTMPTHolder rtmptHolder = new RequestRTMPTHolder();
						rtmptHolder.sequence = req_rtmptSequence;
						rtmptHolder.reqType = req_requestType;
						
						if (req_requestType == 2)
						{
							rtmptHolder.buffer = new byte[req_contentLength];
							req_body.position(req_headerLength);
							req_body.get(rtmptHolder.buffer, 0, req_contentLength);
							req_body.release();
						}

						req_body = null;
						req_headerLength = 0;
						req_contentLength = 0;
						req_requestType = 3;

						c_requestPending.put(req_rtmptSequenceL, rtmptHolder);
						
						// This request fills the gap. The run of consecutive queued sequences
						// starting here is merged into one body. The first pass sizes it and notes
						// any close (type 4) holder. The second pass removes the holders in order
						// and copies their bytes.
						if (req_rtmptSequence == c_requestRTMPSequence)
						{
							boolean shouldClose = false;
							int bLength = 0;
							long seqNum = req_rtmptSequence;
							while(true)
							{
								Long seqNumL = new Long(seqNum);
								seqNum++;

								RequestRTMPTHolder seqObj = (RequestRTMPTHolder) c_requestPending.get(seqNumL);
								if (seqObj == null)
									break;

								if (seqObj.buffer != null)
									bLength += seqObj.buffer.length;
								
								if (seqObj.reqType == 4)
									shouldClose = true;
							}
							
							// don't read the body previously - let's read it now
							if (bLength > 0)
								req_body = ByteBuffer.allocate(bLength, false);
						
							// Example: expected 7 with holders 7, 8 and 10 queued: 7 and 8 are
							// merged, the expected sequence becomes 9, and 10 stays queued.
							seqNum = req_rtmptSequence;
							while(true)
							{
								Long seqNumL = new Long(seqNum);
								seqNum++;

								RequestRTMPTHolder seqObj = (RequestRTMPTHolder) c_requestPending.remove(seqNumL);
								if (seqObj == null)
									break;

								client.setRequestRTMPTSequence(seqObj.sequence+1);
								
								if (seqObj.buffer != null)
									req_body.put(seqObj.buffer);
							}
							
							// A merged body is treated as a type 2 data request starting at offset
							// 0. A queued close only flags shutdown here, after the data is
							// processed.
							if (req_body != null)
							{
								req_body.position(0);
								
								req_headerLength = 0;
								req_contentLength = bLength;
								
								req_requestType = 2;
								
								if (shouldClose)
									client.setShutdownClient(true);
							}
						}
						else
						{
							// The gap is still open: total queued bytes above the client's read
							// limit, or more than 200 queued requests, flag the client for
							// shutdown.
							Iterator<Long> keys = (new ArrayList<Long>(c_requestPending.keySet())).iterator();
							int c_pendingLength = 0;
							while(keys.hasNext())
							{
								Long seqNumL = keys.next();
								RequestRTMPTHolder seqObj = (RequestRTMPTHolder) c_requestPending.get(seqNumL);
								if (seqObj.buffer != null)
									c_pendingLength += seqObj.buffer.length;
							}
							
							if (c_pendingLength > client.getMaximumPendingReadBytes() || c_requestPending.size() > 200)
								client.setShutdownClient(true);
						}
						
	 					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.regionMatches("",76 + 26)+client.getClientId()+JSON.regionMatches("",21 - 6)+c_requestPending.size()+JSON.regionMatches("",121 + 32)+req_rtmptSequence+""+client.getRequestRTMPTSequence());
						
					}
				}
				
				// process request
				switch(req_requestType)
				{
				// Type 4 closes the client: it is removed from its vhost, and the response is
				// still built below.
				case 4:
				{
					closeClient(client, request, response);
					break;
				}

				// Type 3 is a poll. Persistent connections (protocols 1 and 4) may be pinged here.
				// A client flagged for shutdown is closed and gets no response body.
				case 3:
				{
					client.touch();

					if (request.getProtocol() == 1 || request.getProtocol() == 4)
						validateConnection(request, client);
					
					client.checkPingTimeout();					
					if (client.isShutdownClient())
					{
						closeClient(client, request, response);
						processResponse = false;
					}
					
					break;
				}

				// Type 2 carries data and drives the handshake state kept on the client: 0 waits
				// for the client's opening handshake, 1 for its echo, and 2 and 3 accept messages.
				case 2:
				{
					client.touch();
					
					client.incrementTotalInBytes(req_contentLength);
					
					int hstate = client.getHandshake();
					if (hstate == 0)
					{
						byte[] req_body_bytes = readRequestBody(client, req_body, req_headerLength, req_contentLength);
						
						if (logger != null)
							logger.info(Base64.toString(23 * 11,"")+req_body_bytes.length);

						// handshake type byte followed by 1536 bytes of handshake data
						if (req_body_bytes.length >= 1537)
						{
							// Byte 1536 is the last byte of the 1536-byte block that follows the
							// type byte.
							client.setHandshake(1);
							client.setLastHandshakeByte(req_body_bytes[1536]);
						}
						else
						{
							client.setLeftOverData(req_body_bytes, 0, req_body_bytes.length);
							return;
						}
						
						IServer wtcServer = Server.getInstance();
						
						// The client version is read from the handshake block. Version 1 or higher
						// selects the WOWZ protocol, and only when the server accepts WOWZ
						// connections.
						int clientVersion = WOWZUtils.getWOWZClientVersion(req_body_bytes, 1);
						if(((Server)wtcServer).debugWOWZProtocol)
							WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.toString(542 / 103,"")+clientVersion+Base64.toString(-43 - -62,"")+wtcServer.isAcceptWOWZConnections());
						
						int totalBytesOut = 0;
						OutputStream os = response.getOutputStream();
						byte[] responseData = new byte[4];
						
						if(clientVersion >= 1 && wtcServer.isAcceptWOWZConnections())
						{
							WOWZSession wowzSession = new WOWZSession(clientVersion, 0);
							client.setProtocol(4);
							client.setWowzSession(wowzSession);
							IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
							IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
							
							shouldEncrypt = false;
							client.setEncrypted(shouldEncrypt);
							
							byte[] serverRandomData = new byte[1536];
							System.arraycopy(req_body_bytes, 1, serverRandomData, 0, 1536);
							
							int os_size = 0;
							
							// WOWZ reply: the server handshake type byte, the fixed WOWZ handshake
							// block, then the client's own 1536 bytes echoed back.
							responseData[0] = RequestConnectHandshake.getServerHandshakeType(req_body_bytes[0]);
							os.write(responseData, 0, 1);
							os_size += 1;
							
							os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
							os.write(serverRandomData);	
							
							os_size += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + serverRandomData.length;
							totalBytesOut += os_size;
						}
						else
						{
							// A type byte of 0x06 requests an encrypted handshake. Without a
							// secure handshake provider, the connection is killed and the
							// handshake reset to 0.
							shouldEncrypt = (req_body_bytes[0] == (byte)0x06);
							
							if (shouldEncrypt && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
							{
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.regionMatches("",21 * 29));							
								client.setHandshake(0);
								RequestProcessData.killConnection(vhost, client);
								return;
							}
							
							client.setEncrypted(shouldEncrypt);
							
							byte[] serverRandomData = null;
							byte[] temp = null;
							int clientHandshakeOffset = 1;
							
							// When the byte at index 5 is zero, the client's 1536 bytes are echoed
							// unchanged. Otherwise the client handshake offset is located and a
							// server handshake block is generated from it.
							if (req_body_bytes[5] == 0)
							{
								temp = new byte[1536];
								System.arraycopy(req_body_bytes, 1, temp, 0, 1536);
								serverRandomData = temp;							
							}
							else
							{
								clientHandshakeOffset = RequestConnectHandshake.getClientHandshakeLocation(req_body_bytes, 1);
								serverRandomData = RequestConnectHandshake.generateServerHandshake(req_body_bytes, 1, clientHandshakeOffset, shouldEncrypt);	
							}
							
							byte handshakeResponse = RequestConnectHandshake.getServerHandshakeType(req_body_bytes[0]);
							
							int os_size = 0;
							int rp = 0;
		
							// Protocol 1 replies with only the type byte. Other protocols prefix
							// it with 0x01, giving two header bytes.
							if (request.getProtocol() == 1)
							{
								responseData[0] = handshakeResponse;
								os.write(responseData, 0, 1);
								os_size += 1;							
							}
							else
							{
								responseData[rp++] = (byte) 0x01; // if there is a client response, make sure that the first byte is a 1
								responseData[rp++] = handshakeResponse;
								os.write(responseData, 0, 2);
								os_size = 2;
							}
		
							// The encrypted path sends a block generated for this client. The
							// plain path sends the fixed block. Both add the server data after it,
							// and the byte count is taken from the fixed block's length in either
							// case.
							if (shouldEncrypt)
								os.write(RequestConnectHandshake.generateServerHandshake(client, req_body_bytes, 1, clientHandshakeOffset, shouldEncrypt));
							else
								os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);							
							os.write(serverRandomData);
							
							os_size += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverRandomData.length;
							totalBytesOut += os_size;
						}

						client.incrementTotalOutBytes(totalBytesOut);						
						
						// Bytes past the 1537-byte opening handshake are kept as left-over data
						// for the next request.
						if (req_body_bytes.length > 1537)
							client.setLeftOverData(req_body_bytes, 1537, req_body_bytes.length - 1537);
																
						// The handshake reply is the whole response, so response processing and
						// the validate-time update are skipped.
						return;
					}
					
					boolean requestProcessed = false;
					byte[] req_body_bytes = null;
					
					if (hstate == 1)
					{
					   	req_body_bytes = readRequestBody(client, req_body, req_headerLength, req_contentLength);
					   	
						if (logger != null)
							logger.debug(Base64.toString(3 * 25,"")+req_body_bytes.length);
											   	
						// State 1 needs the client's 1536-byte echo plus at least one more byte.
						// Shorter input is kept and the next request is awaited.
						if (req_body_bytes.length <= 1536)
						{
							client.setLeftOverData(req_body_bytes, 0, req_body_bytes.length);
							return;
						}
						// The first four bytes of the echo become the client's timebase.
						client.setTimebase((~0L&BufferUtils.byteArrayToInt(req_body_bytes, 0)));
						
						hstate = 2;
						client.setHandshake(hstate);
						
						// The echo is stripped, and the remaining bytes fall through to state 2 in
						// this same call.
						byte[] t = req_body_bytes;
						req_body_bytes = new byte[req_body_bytes.length - 1536];
						System.arraycopy(t, 1536, req_body_bytes, 0, req_body_bytes.length);
					}
					
					if (hstate == 2)
					{
						boolean allowProcessing = false;

						// see if we can read additional data
						if (req_body_bytes == null)
							req_body_bytes = readRequestBody(client, req_body, req_headerLength, req_contentLength);
						
						if (logger != null)
							logger.debug(JSON.regionMatches("",532 / 112)+req_body_bytes.length);

						// RTMPT allways continues
						if (request.getProtocol() == 3)
						{
							// RTMPT bodies are processed as soon as they arrive.
							allowProcessing = true;
						}
						else if (client.getProtocol() == 4)
						{
							// see if the request can be processed
							WOWZSession wowzSession = client.getWowzSession();
							// WOWZ needs a complete message: the header size comes from the first
							// byte, and the parsed header's size gives the payload. Anything
							// incomplete is kept as left-over data.
							byte[] data = req_body_bytes;
						
							boolean leftOverData = true;
							
							if (data.length >= 1)
							{
								int headerSize = wowzSession.getHeaderSize(data[0]);
								if (data.length >= headerSize)
								{
									WOWZHeader wowzHeader = wowzSession.parseHeader(data, 0, data.length);
									if (wowzHeader != null)
									{
										if(data.length >= headerSize + wowzHeader.size)
										{
											allowProcessing = true;
											leftOverData = false;
										}
									}
								}
							}
							
							if (leftOverData)
								client.setLeftOverData(req_body_bytes, 0, req_body_bytes.length);								
						}
						else
						{
							if (req_body_bytes.length > 12)
							{
								// A plain RTMP first chunk needs its 12-byte header, with the
								// message size taken from the 3 bytes at offset 4. One extra
								// separator byte is counted for each chunk boundary inside the
								// message.
								int packetSize = BufferUtils.byteArrayToInt(req_body_bytes, 4, 3, false);
								// Example: size 300 with chunk size 128 gives 300/128 = 2
								// separators, so 314 bytes are needed. Size 256 divides evenly,
								// leaving 1 separator, so 269 bytes are needed.
								int packetOffset = packetSize/client.getReceiveChunkSize();
								if (packetSize % client.getReceiveChunkSize() == 0)
									packetOffset--;
								
								if (req_body_bytes.length >= 12+packetSize+packetOffset)
									allowProcessing = true;
								else
									client.setLeftOverData(req_body_bytes, 0, req_body_bytes.length);																				

							}
							else
							{
								client.setLeftOverData(req_body_bytes, 0, req_body_bytes.length);
							}
						}
						
						// we are not ready to process this request
						if (!allowProcessing)
							return;
						
						// The joined bytes replace the request body, and the handshake moves to
						// state 3, so later data skips these checks.
						req_contentLength = req_body_bytes.length;
						req_body = ByteBuffer.wrap(req_body_bytes);

						client.setHandshake(3);					

						String ip = request.getSessionInfo().getIpAddress();
						if (ip != null)
							client.setIp(ip);

						ArrayList<Object> functions = new ArrayList<Object>();
						// Decoded messages are collected into functions first, then executed in a
						// second step.
						RequestProcessData.processNextRequest(vhost, client, req_body, 0, req_contentLength, functions);
						
						client.touch();
						
						RequestProcessFunctions.processFunctions(vhost, client, functions);

						client.touch();

						requestProcessed = true;
					}
					
					// State 3 data was not read through readRequestBody, so the body is decrypted
					// in place here before it is handed to ClientWorker.
					if (!requestProcessed)
					{					
						IRTMPEncrypt rtmpCompatEncriptor = client.getRTMPEncryptHandlerIn();
						if (rtmpCompatEncriptor != null)
							rtmpCompatEncriptor.encrypt(req_body.array(), req_headerLength, req_contentLength);

						ClientWorker.processNextReq(vhost, client, req_body, req_headerLength, req_contentLength);
					}
					
					client.touch();
					
					break;
				}
				default:
					break;
				}

				// process the response
				if (processResponse)
				{
	  				// Response phase: queued play data, shared-object updates and direct stream
	  				// messages are gathered only when the client may send.
	  				response.addResponseListener(client.getWriteListener());

	  				client.touch();

	  				boolean canSendData = client.canSendData();
	  				
					if (canSendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

	  				
	  				client.touch();

					ResponseFunctions respFunc = client.getRespFunctions();
	  				ResponseStreams respStrm = client.getRespStreams();
					IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream)response.getOutputStream();   
					IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(os, client.getWowzSession());

					int totalBytesOut = 0;
					boolean emptyResponse = false;
					// Responses for protocols other than 1 and 4 (RTMPT) must never be empty, so a
					// filler byte is written when there is no pending output.
					if (request.getProtocol() != 1 && request.getProtocol() != 4)
						emptyResponse = true;
					
					if (canSendData && (respFunc.isPending() || respStrm.isPending()) )
					{
						client.resetResponseIndex();
											
						// Ahead of real output, RTMPT writes a leading 1 byte.
						if (request.getProtocol() != 1 && request.getProtocol() != 4)
						{
							byte[] b = new byte[1];
							b[0] = 1;
							os.write(b);
							shouldEncrypt = true;
							totalBytesOut += b.length;
						}
						
						totalBytesOut += respFunc.output(os, client.getSendChunkSize());

						client.touch();
						
						totalBytesOut += respStrm.output(os, client);
						
						client.touch();
						
						emptyResponse = false;
					}
					
					if (emptyResponse)
					{
						byte[] b = new byte[1];
						
						// The filler is taken from responseBytes at the next response index, or is
						// byte 33 once the index passes the table's end.
						int res = client.incResponseIndex();
						
						if (res >= responseBytes.length)
							res = (byte)33;
						else
							res = responseBytes[res];
						
						b[0] = (byte)res;
						
						totalBytesOut += b.length;
						client.touch();
						os.write(b);
						
						shouldEncrypt = true;
					}
					
					if (totalBytesOut > 0)
						client.incrementTotalOutBytes(totalBytesOut);
					
					if (canSendData)
						client.doneSendData();
										
					// Immediate idle is requested only for non-RTMPT connections, but the client's
					// flag is cleared in every case.
					if (client.clearImmediateIdle() && request.getProtocol() != 3)
						response.setImmediateIdle(true);	
					
					// Outgoing encryption covers the response stream. shouldEncrypt was set
					// wherever this call wrote a leading or filler byte.
					IRTMPEncrypt rtmpCompatEncriptor = client.getRTMPEncryptHandlerOut();
					if (rtmpCompatEncriptor != null)
						os.encrypt(rtmpCompatEncriptor, shouldEncrypt);
				}

				// Data on a persistent connection counts as proof of life: it resets the validate
				// time, which delays pings and makes an in-flight failed ping count as passed.
				if ((request.getProtocol() == 1 || request.getProtocol() == 4) && req_requestType == 2)
				{
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}
		}
		catch (Exception e)
		{
			// The exception is only printed; the response keeps whatever was written before the
			// failure.
			e.printStackTrace();
		}
		
		long ltime = System.currentTimeMillis() - lstart;
	}

	/**
	 * Returns the client's left-over bytes followed by this request's body, and clears the
	 * left-over data. Callers must store the result again if it is still incomplete. Only the new
	 * bytes are decrypted, because left-over bytes were decrypted when first read. Example: 100
	 * left-over bytes and 50 new bytes give 150 bytes, with bytes 100 to 149 decrypted.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer req_body, int req_headerLength, int req_contentLength)
	{
		byte[] req_body_bytes = null;
		byte[] leftOverBuffer = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt rtmpCompatEncriptor = client.getRTMPEncryptHandlerIn();

		if (leftOverBuffer != null)
		{
			req_body_bytes = new byte[leftOverBuffer.length+req_contentLength];
			System.arraycopy(leftOverBuffer, 0, req_body_bytes, 0, leftOverBuffer.length);
			
			req_body.position(req_headerLength);
			req_body.get(req_body_bytes, leftOverBuffer.length, req_contentLength);

			if (rtmpCompatEncriptor != null)
				rtmpCompatEncriptor.encrypt(req_body_bytes, leftOverBuffer.length, req_contentLength);
		}
		else 
		{
			// get the contents of the body
			req_body_bytes = new byte[req_contentLength];
			req_body.position(req_headerLength);
			req_body.get(req_body_bytes);		
		
			if (rtmpCompatEncriptor != null)
				rtmpCompatEncriptor.encrypt(req_body_bytes, 0, req_contentLength);
		}
		
		// The request buffer is released, so callers must not read req_body after this.
		req_body.release();
		return req_body_bytes;
	}
	
	/**
	 * Removes the client from its vhost and marks the response as closed. Nothing happens if the
	 * vhost name no longer resolves.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		String vhostName = request.getVHostName();
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",1123 / 231)+vhostName+JSON.regionMatches("",126 + 65)+clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	/**
	 * Decides whether to ping the client. The first call only records the time. Encoder clients
	 * are skipped when their validation is disabled, and a ping already in flight blocks new ones.
	 * A ping is sent once the validation frequency has elapsed, or early when queued write bytes
	 * exceed the client's limit. A frequency of 0 or less disables pinging.
	 */
	private static void validateConnection(RtmpRequestMessage request, Client client)
	{
		long curTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validateFrequency = client.getValidationFrequency();
		
		long checkTimeout = validateFrequency; 

		boolean willPing = false;

		long pendingBytes = 0;
		long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		
		if (maxPendingWriteBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
				pendingBytes = ioSession.getScheduledWriteBytes();

			if (pendingBytes > maxPendingWriteBytes)
				willPing = true;
		}
		
		// if we need to ping, do it now
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(curTime);
		}
		else if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
		{
			// Do nothing
		}
		else if (!client.isValidatingConnection() && checkTimeout > 0)
		{
			if (curTime - lastValidateTime > checkTimeout || willPing)
			{
				client.setValidatingConnection(true);
				
				final long validateTime = System.currentTimeMillis();
				client.setLastValidateTime(validateTime);
				
				// Callback for one ping. The constructor snapshots the session's written bytes,
				// first queued write id and queued bytes at ping time so the reply can be compared
				// against them.
				class ValidateResult implements IModulePingResult
				{
					private long validateTime = 0;
					private long writtenBytes = 0;
					private long firstWriteId = -1;
					private long scheduledBytes = 0; 
					
					public ValidateResult(Client client, long validateTime)
					{
						this.validateTime = validateTime;
						
						IoSession ioSession = client.getIoSession();
						if (ioSession != null)
						{
							writtenBytes = ioSession.getWrittenBytes();
							firstWriteId = IoSessionSupport.getFirstWriteRequestId(ioSession);
							scheduledBytes = ioSession.getScheduledWriteBytes();
						}
					}
					
					/**
					 * A failed ping is forgiven in two cases. The first is when bytes were written
					 * since the ping while writes were queued. The second is when the client's
					 * validate time changed, meaning data arrived in between. The ping then fails
					 * again if queued bytes exceed the limit.
					 */
					public void onResult(IClient client, long callNumber, int responseNumber, boolean callSuccess)
					{
						Client wtcClient = (Client)client;
						
						IoSession ioSession = wtcClient.getIoSession();   

						long curWrittenBytes = 0;						    		
						long curFirstWriteId = -1;
						long lastPingWriteId = wtcClient.getLastPingWriteId();

						long curScheduledBytes = 0;
						if (ioSession != null)
						{
							curWrittenBytes = ioSession.getWrittenBytes();
							curScheduledBytes = ioSession.getScheduledWriteBytes();
							curFirstWriteId = IoSessionSupport.getFirstWriteRequestId(ioSession);
						}
						
						boolean debugPing = false;
						if (debugPing)
							WMSLoggerFactory.getLogger(null).info(Base64.toString(31 - -22,"")+wtcClient.getClientId()+JSON.regionMatches("",-18 + 102)+callSuccess+JSON.regionMatches("",6 - -19)+validateTime+Base64.toString(106 - 91,"")+wtcClient.getLastValidateTime()+JSON.regionMatches("",11 - -41)+scheduledBytes+Base64.toString(-16 - -40,"")+writtenBytes+JSON.regionMatches("",-26 - 28)+curWrittenBytes);
						
						// check if we have an active write and that write is not the same one at the ping
						// otherwise check that the ping made it through
						if (!callSuccess && (lastPingWriteId == -1  || (lastPingWriteId != curFirstWriteId)) )
						{
							// check to see if we scheduled a force write
							if (writtenBytes > 0 && curWrittenBytes > 0 && scheduledBytes > 0 && writtenBytes != curWrittenBytes)
							{								
								if (debugPing)
									WMSLoggerFactory.getLogger(VHost.class).info(Base64.toString(61 - 40,"")+wtcClient.getClientId()+JSON.regionMatches("",21 * 37)+scheduledBytes+Base64.toString(-24 - -5,"")+writtenBytes+""+curWrittenBytes);
								callSuccess = true;
							}
						
							if (validateTime != wtcClient.getLastValidateTime())
							{
								if (debugPing)
									WMSLoggerFactory.getLogger(VHost.class).info(JSON.regionMatches("",60 - 17)+wtcClient.getClientId()+Base64.toString(20 - -10,"")+validateTime+""+wtcClient.getLastValidateTime());
								callSuccess = true;
							}
						}

						// Remembering the first queued write id lets the next ping spot a write
						// that has not moved between two pings.
						wtcClient.setLastPingWriteId(curFirstWriteId);

						String errStr = "";
						
						// add write bytes checking
						long maxScheduledBytes = wtcClient.getMaximumPendingWriteBytes();
						
						if (maxScheduledBytes > 0)
						{
							if (curScheduledBytes > maxScheduledBytes)
							{
								callSuccess = false;
								errStr += JSON.regionMatches("",-1 - -3)+curScheduledBytes+Base64.toString(1132 / 254,"")+maxScheduledBytes+"";
							}
						}

						if (lastPingWriteId != -1 && (lastPingWriteId == curFirstWriteId))
						{
							errStr += Base64.toString(35 * 17,"")+lastPingWriteId+JSON.regionMatches("",41 - 27)+curFirstWriteId+Base64.toString(14 - -44,"")+firstWriteId+"";
						}
						
						// On failure the client is flagged for shutdown and stays marked as
						// validating, so no further ping is sent. On success the flag is cleared
						// and the timer restarts.
						if (!callSuccess)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.toString(51 * 47,"")+wtcClient.getClientId()+JSON.regionMatches("",35 * 25)+errStr, JSON.regionMatches("",15 * 13), "", 401, ""+wtcClient.getClientId());
							wtcClient.setShutdownClient(true);
						}
						else
						{
							wtcClient.setValidatingConnection(false);
							wtcClient.setLastValidateTime(System.currentTimeMillis());
						}
					}
				}
				
				ValidateResult pingResult = new ValidateResult(client, validateTime);
				client.ping(pingResult);								
			}
		}
		
		if (client.isValidatingConnection())
		{
		}
	}
}
