/*
 * Runs one inbound RTMP message for a connection through a handshake state machine, then through
 * normal message processing. In state 0 it writes a 1537-byte client handshake and moves to state
 * 1. In state 1 it gathers body bytes, including bytes held back from earlier calls, until at
 * least 3073 are present. It then answers with either a WOWZ or a plain RTMP handshake, depending
 * on the server version read from those bytes, moves to state 2 and fires any handshake callback.
 * Later messages are parsed into requests, ping checks run and acknowledgement thresholds are
 * tracked. Queued response functions and publisher output are then written to the response stream,
 * and any exception is logged and swallowed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter {

	public static void service(INetConnection inetConnection, RtmpRequestMessage in, RtmpResponseMessage out) {
		try
		{
			int handshakeState = inetConnection.getHandshake(); 
			if (handshakeState == 0)
			{
				OutputStream outputStream = out.getOutputStream();
    			// Index 0 holds RTMP version 3, and the handshake template is copied in starting
    			// at index 1.
    			byte[] shakeBytes = new byte[1537];
    			shakeBytes[0] = 3;			
    			
    			IServer server = Server.getInstance();
    			if (((Server)server).debugWOWZProtocol)
    				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.regionMatches("", 6 + 91)+server.isInitiateWOWZConnections());
    			
    			if (server.isInitiateWOWZConnections())
    			{
    				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, shakeBytes, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
    			} 
    			else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, shakeBytes, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				
    			outputStream.write(shakeBytes);

    			// Returning here means nothing else is written on this call; the next inbound
    			// message is read as the server's handshake reply.
    			inetConnection.setHandshake(1);
				return;
			}
			
			int contentLength = in.getContentLength();
			int readOffset = in.getHeaderLength();
			ByteBuffer ioBuffer = in.getBody();
						
			NetConnection netConnection = (NetConnection)inetConnection;
	
			// Bytes are counted once, when they arrive, even if they are later held back as
			// left-over data and read again.
			netConnection.incrementTotalInBytes(contentLength);

			byte[] b = null;

			// wait for at least 3073 bytes before processing the rest of the request too
			if (handshakeState == 1)
			{
				if (contentLength == 0)
					return;
				
				// readBody puts any held-back bytes in front of this body and releases ioBuffer,
				// so the buffer is not touched again on this path.
				b = readBody(inetConnection, ioBuffer, readOffset, contentLength);
				
				
				// 3073 is the version byte plus two 1536-byte blocks. For example, 1000 bytes are
				// stored and the call returns; a later 2073-byte body joins them to make 3073, and
				// the handshake goes on.
				if (b.length < 3073)
				{
					// put the unread data back into the inetConnection's queue and try again
					inetConnection.setLeftOverData(b, 0, b.length);
					return;
				}

				OutputStream outputStream = out.getOutputStream();
				// Offset 1 skips the version byte.
				int serverProtoVer = WOWZUtils.getWOWZServerVersion(b, 1);
				if (Server.getInstance().debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.toString(84 + 64, "")+serverProtoVer);

				// A WOWZ server switches the connection to protocol 4 and attaches a session. The
				// output stream gets the same settings before the reply is written, and later
				// calls copy them onto each stream.
				if (serverProtoVer >= 1)
				{
					WOWZSession wowzSession = new WOWZSession(serverProtoVer, 0);
					
					inetConnection.setProtocol(4);
					inetConnection.setWowzSession(wowzSession);
					
					IFasterByteArrayOutputStream.setProtocol(outputStream, 4);
					IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);
					byte[] wowzClientHandshake = RequestConnectHandshake.generateWOWZClientHandshake(b, 1);
					outputStream.write(wowzClientHandshake);
				}
				else
				{
					// plain RTMP client handshake response
					byte[] clientHandshake = RequestConnectHandshake.generateClientHandshake(b, 1);
					outputStream.write(clientHandshake);
				}
			
				// Setting contentLength to zero skips the request parsing below for this call,
				// since ioBuffer has already been released.
				inetConnection.setHandshake(2);
				// the handshake consumed the whole body
				contentLength = 0;
				
				// if this connection is of the result type, fire the result
				INetConnectionCallResult callResult = inetConnection.getHandshakeResult();
				// The callback gets null for the function and the params because no request is
				// involved.
				if (callResult != null)
					callResult.onResult(inetConnection, null, null);
			}
			
			// This runs only after an earlier call has completed the handshake and the body is not
			// empty.
			if (contentLength > 0)
			{
		    	inetConnection.setLastValidateTime(System.currentTimeMillis());
		    	
	    		List requests = new ArrayList();
	    		NetConnectionProcessData.processNextRequest(inetConnection, ioBuffer, readOffset, contentLength, requests);
	    		
	    		if (requests.size() > 0)
	    			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.regionMatches("", 2 - 28) + requests.size());
		    				
				inetConnection.packetComplete();
				
				inetConnection.checkPingTimeout();
				inetConnection.checkLastIdlePing();
				
				long totalInBytes = inetConnection.getTotalInBytes();
    		 	long nextConfirmBytesReceived = inetConnection.getNextConfirmBytesReceived();
    		 	// Once the total received passes the next confirm point, that point is moved ahead
    		 	// and a response function is queued, so it goes out with the pending output below.
    		 	if (totalInBytes > nextConfirmBytesReceived)
    			{
    				inetConnection.incrementNextConfirmBytesReceived();
        		    // send acknowledge back to the server
    		 		long sendCount = totalInBytes; 
    				byte[] receivedHeader = {};
        			ResponseFunction netResponse = new ResponseFunction(inetConnection);
	    			netResponse.addBytes(receivedHeader);
	    			inetConnection.getRespFunctions().add(netResponse);
    			}
				
				inetConnection.setLastValidateTime(System.currentTimeMillis());
			}

			// Only bytes returned by the pending response functions are added to the out-byte
			// total; publisher output is not counted.
			int sentToclient = 0;
			OutputStream outputStream = out.getOutputStream();
			// The stream is set up again on every call from the connection's current protocol and
			// WOWZ session.
			IFasterByteArrayOutputStream.setProtocol(outputStream, inetConnection.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(outputStream, inetConnection.getWowzSession());
			
    		ResponseFunctions respPendingFunctions = inetConnection.getRespFunctions();
    		if (respPendingFunctions.isPending())
    		{
   				sentToclient += respPendingFunctions.output(outputStream, inetConnection.getSendChunkSize());
    		}
		
			INetConnectionPublisher publisher = inetConnection.getPublishHandler();
			if (publisher != null)
				publisher.play(inetConnection, outputStream, new long[8]);
			
			netConnection.incrementTotalOutBytes(sentToclient);
		}
		catch(Exception e)
		{
			// If the exception is thrown before a setHandshake call, the handshake state stays as
			// it was, and the next message retries that state.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.toString(1712 / 250, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The connection's left-over data is cleared before any copy. A caller that does not have
	 * enough bytes yet must store the returned array again with setLeftOverData.
	 */
	private static byte[] readBody(INetConnection inetConnection, ByteBuffer ioBuffer, int readOffset, int contentLength) {

		byte[] b = null;
		// now is the inetConnection has left over data internal to 
		// it then use that and append the current inbound buffer on the end
		byte[] leftOverData = inetConnection.getLeftOverData();
		inetConnection.clearLeftOverData();
		
		if (leftOverData != null)
		{
			b = new byte[leftOverData.length + contentLength];
			System.arraycopy(leftOverData, 0, b, 0, leftOverData.length);
			ioBuffer.position(readOffset);
			ioBuffer.get(b, leftOverData.length, contentLength);
		}
		else
		{
			b = new byte[contentLength];
			ioBuffer.position(readOffset);
			ioBuffer.get(b);
		}
		ioBuffer.release();
		
		return b;
	}
}
