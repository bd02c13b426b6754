/*
 * Splits the bytes read from a connection into chunked messages and dispatches each one once it is
 * complete. processNextRequest first puts back any bytes and partial functions saved on the
 * connection by the previous call. It then loops over the input, reading either a WOWZ session
 * header (protocol 4) or an RTMP-style chunk header, and appends the payload to the AMFObj kept
 * for that channel in the connection's reqAMFObjs list. When an AMFObj is full, the message is
 * routed by its type: media types go to a stream, control types change the chunk size or answer
 * pings, and call and data types become RequestFunctions handed to NetConnectionProcessFunctions.
 * Unread bytes, an unfinished WOWZ channel and partial functions are saved back on the connection
 * for the next call, and the buffer is released in the finally block.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData {

	/**
	 * Logs the client id and closes the connection; an exception from close is logged and
	 * swallowed, so the caller's parse loop is not cut short by it.
	 */
	private static void closeConnection(INetConnection conn) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.toString(1144/200,"") + conn.getClientId());
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(-21-52,"") + e.toString());
			}
		}
	}

	/**
	 * The new bytes are taken as the last bytesInBuffer bytes before byteBuffer's limit. Functions
	 * left partial by the previous call are appended to requestFuncs, and any function in it still
	 * partial at the end is moved back onto the connection.
	 */
	public static void processNextRequest(
		INetConnection conn,
		ByteBuffer byteBuffer,
		int readOffset,
		int bytesInBuffer,
		List<RequestFunction> requestFuncs) {

		// Set once closeConnection has been called, so later error branches do not close the
		// connection a second time.
		boolean connClosed = false;
		
		try {
			// Setup the main input buffer array
			byte[] input = null;
			// End of the valid data in input
			int bytesAvailable = bytesInBuffer;
			
			// Read position in input; it starts at 0 but moves to the start of the new bytes when
			// input is the buffer's own backing array.
			int offset = 0;
			int cid = 0;
			int src = 0;
			int size = 0;
			
			// Payload that must be buffered after a WOWZ header before the header is used, and the
			// length passed to the session's message handlers.
			int wowzProtocolChunkSize = 512;
			
			// Bytes and channel carried over from the previous call; they are cleared here and
			// stored again at the end if they are still not used.
			byte[] dataTmp = conn.getLeftOverData();
			int currentCIDLeftOver = conn.getLeftOverCID();
			conn.clearLeftOverData();
		
			// Handle left over bytes
			if (dataTmp != null) {
				// Leftover bytes go first and the new bytes follow; for example 10 leftover and
				// 100 new bytes give a 110-byte input that is parsed from offset 0.
				int newBufferSize = dataTmp.length + bytesAvailable;
				input = new byte[newBufferSize];
				System.arraycopy(dataTmp, 0, input, 0, dataTmp.length);
				byteBuffer.position(byteBuffer.limit() - bytesInBuffer);
				byteBuffer.get(input, dataTmp.length, bytesInBuffer);
				bytesAvailable = newBufferSize;
			}
			else {
				// With no leftovers the backing array is used in place: offset starts at limit -
				// bytesInBuffer and bytesAvailable rises by the same amount, so it stays the end
				// of valid data; for example limit 300 with 100 new bytes gives offset 200 and end
				// 300.
				try {
					input = byteBuffer.array();
					bytesAvailable += offset = byteBuffer.limit() - bytesInBuffer;
				} catch (Exception e) {}
				// Copies the bytes out when array() threw and left input null.
				if (input == null) {
					input = new byte[bytesInBuffer];
					byteBuffer.position(byteBuffer.limit() - bytesInBuffer);
					byteBuffer.get(input);
				}
			}
		
			// Create the function list map
			Map<Integer, RequestFunction> functionList = new HashMap<Integer, RequestFunction>();
			// copy any previous partial requests back into the function list
			Map<Integer, RequestFunction> partialFunctions = conn.getPartialFunctions();
			// Partial functions saved on the connection are registered again by channel id and
			// added back to requestFuncs, then cleared from the connection.
			for(int partialFunctionCid : partialFunctions.keySet())
			{
				functionList.put(partialFunctionCid, partialFunctions.get(partialFunctionCid));
				requestFuncs.add(partialFunctions.get(partialFunctionCid));
			}
			conn.clearPartialFunctions();			
			
			// Handle chunking
			List<AMFObj> reqAMFObjs = conn.getReqAMFObjs();
			
			MediaStreamMap streamMap = conn.getStreams();
			
			// Chunk size for RTMP-style payloads; a type 1 message changes it partway through the
			// loop, so later chunks in the same input already use the new size.
			int clientReceiveChunkSize = conn.getReceiveChunkSize();

			IMediaStream stream = null;
			// Source id whose stream was looked up last, so back-to-back media messages from one
			// source skip the lookup.
			int streamCID = -1;
			AMFObj reqAMFObj = null;
			// Channel of the AMFObj held in reqAMFObj, so consecutive chunks on the same channel
			// do not fetch it again.
			int lastReqAMFObjCID = -1;
			
			RequestFunction currentFunction=null;
			int currentFunctionCID = -1;
	
			int protocol = conn.getProtocol();
			WOWZSession wowzSession = conn.getWowzSession();
			// Each pass reads one header and at most one chunk of payload; a 'need more data'
			// break leaves offset on the first unparsed byte so the rest is saved as leftover.
			while(true) {
				int currentOffset = offset;
				int amfChunkSize = 1;
				int fmt = 0;
				
				int deltaCount = 0;
				long tsDelta = -1;
				
				WOWZHeader header = null;
				
				// Protocol 4 uses WOWZ session framing; any other value is read as RTMP-style
				// chunk headers.
				if(protocol == 4) {

					// A channel left over from the previous call means the input starts with more
					// payload for that channel's unfinished message, with no header in front of
					// it.
					if (currentCIDLeftOver >= 0)
					{
						cid = currentCIDLeftOver;
						currentCIDLeftOver = -1;
					}
					else
					{
						header = wowzSession.parseHeader(input, offset, bytesAvailable - offset);
						if (header == null)
							break; // need more data
						
						int headerSize = wowzSession.getHeaderSize(header.flags);
						// Needs the header plus min(size, 512) payload bytes; for example a
						// 2000-byte message needs only 512 payload bytes buffered before its
						// header is used.
						if (offset + headerSize + Math.min(header.size, wowzProtocolChunkSize) > bytesAvailable)
							break; // need more data
						
						offset = offset + headerSize;
						
						WOWZProtocolMsgResponse msgResponse;
		
						// Action 2 from the session closes the connection, but the loop keeps
						// parsing this input.
						if ((msgResponse = wowzSession.handleMessage(header, input, offset, Math.min(header.size, wowzProtocolChunkSize))).action == 2) {
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.toString(7*37,"") + msgResponse.description);
							closeConnection(conn);
						}

						// Protocol messages are left to the session and skipped, moving past at
						// most 512 payload bytes without touching any AMFObj.
						if (header.isProtocol == true) {
							if (wowzSession.handleProtocolMessage(header, input, offset, Math.min(header.size, wowzProtocolChunkSize)).action == 2) {
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("",687/149) + msgResponse.description);
								closeConnection(conn);
							}
							offset += Math.min(header.size, wowzProtocolChunkSize);
							continue;
						}
						cid = header.cid;
					}

					// Gets or creates the AMFObj for this channel, padding reqAMFObjs with nulls
					// so that index cid exists; for example cid 5 with a 3-entry list adds three
					// nulls and then sets index 5.
					if (lastReqAMFObjCID != cid) {
						reqAMFObj = cid < reqAMFObjs.size() ? reqAMFObjs.get(cid) : null;
						if (reqAMFObj == null) {
							reqAMFObj = new AMFObj(cid, conn.getObjectEncoding());
							while(reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, reqAMFObj);
						}
						lastReqAMFObjCID = cid;
					}
					
					// Only a new header resets the message: an absolute timecode replaces the
					// stored one, a relative one is added to it, and bytes collected so far are
					// dropped.
					if (header != null) {
						reqAMFObj.setSize(header.size);
						reqAMFObj.setType(header.type);
						reqAMFObj.setSrc(header.src);

						if (header.isTimecodeAbs)
							reqAMFObj.setAbsTimecodeLong(header.timecode);
						else
							reqAMFObj.incAbsTimecode(header.timecode);
						
						reqAMFObj.clearByteContainer();
					}
					
					src = reqAMFObj.getSrc();
					
					// size holds the message type, not its length; the dispatch below switches on
					// it.
					size = reqAMFObj.getType();

					// Bytes still missing from the message; a negative value means more arrived
					// than the header declared, and the connection is closed.
					amfChunkSize = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
					if (amfChunkSize < 0) {
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(899/169,"") + amfChunkSize);
						if (!connClosed) {
							closeConnection(conn);
							connClosed = true;
							amfChunkSize = 0;
							break; // stop after closing
						}
						amfChunkSize = 0;
					}
					
					// If the message runs past this input, the bytes present are taken and the
					// channel is remembered, so the next call's leading bytes continue it; for
					// example 300 missing with 120 available takes 120.
					if (amfChunkSize > (bytesAvailable - offset)) {
						amfChunkSize = bytesAvailable - offset;
						currentCIDLeftOver = cid;
					}

				}
				else {
					fmt = 1;
					// fmt is the header length in bytes including this first byte (12, 8, 4 or 1),
					// chosen by the top two bits; the low six bits give the channel.
					int header1 = input[offset] & 0xC0;

					switch(header1) {
						case 0x00: fmt = 12; break;
						case 0x40: fmt = 8; break;
						case 0x80: fmt = 4; break;
						case 0xC0: fmt = 1; break;
						default:
							String hexByteString = Integer.toHexString(0xFF & input[offset]);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("",-60-(-56)) + hexByteString + Base64.toString(4+109,"") + offset);
							if (!connClosed) {
								closeConnection(conn);
								connClosed = true;
							}
							break;
					}

					cid = input[offset] & 0x3F;
					// Low bits 0 or 1 mean an extended channel id: 1 or 2 more bytes whose value
					// plus 64 is the channel; for example low bits 0 and a next byte of 10 give
					// channel 74.
					if (cid <= 1) {
						offset++;
						deltaCount += cid + 1;
						if (offset + deltaCount > bytesAvailable) {
							offset = currentOffset;
							break; // need more data
						}
						cid = 64 + BufferUtils.byteArrayToInt(input, offset, deltaCount, true);
						offset += (deltaCount - 1);
					}

					if (lastReqAMFObjCID != cid)
					{
						reqAMFObj = cid < reqAMFObjs.size() ? reqAMFObjs.get(cid) : null;
						if (reqAMFObj == null) {
							reqAMFObj = new AMFObj(cid, conn.getObjectEncoding());
							while(reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, reqAMFObj);
						}
						lastReqAMFObjCID = cid;
					}

					// The whole header must be buffered, or offset goes back to the chunk start to
					// wait for more data.
					if (offset + fmt + deltaCount > bytesAvailable) {
						offset = currentOffset;
						break; // need more data
					}

					offset++;

					// Headers of 4 bytes or more carry a 3-byte timestamp; the value 0xFFFFFF
					// marks that a 4-byte extended timestamp follows the header.
					if (fmt >= 4) {
						tsDelta = BufferUtils.byteArrayToInt(input, offset, 3, false);
						reqAMFObj.setLongTimecode(tsDelta == 0xFFFFFF ? true : false);
						offset += 3;
					}

					// 8- and 12-byte headers add a 3-byte message length and a 1-byte type; the
					// 12-byte header also adds a 4-byte source id.
					if (fmt >= 8) {
						reqAMFObj.setSize(BufferUtils.byteArrayToInt(input, offset, 3, false));
						offset += 3;
						reqAMFObj.setType(0xFF & input[offset]);
						offset++;
					}

					if (fmt == 12) {
						reqAMFObj.setSrc(BufferUtils.byteArrayToInt(input, offset, 4, true));
						offset += 4;
					}

					// The extended flag stays on the AMFObj until the message is complete, so
					// 1-byte continuation headers also read the 4 extra bytes.
					if (reqAMFObj.isLongTimecode()) {
						if (offset + 4 > bytesAvailable) {
							offset = currentOffset;
							break; // need more data
						}
						tsDelta = BufferUtils.byteArrayToLong(input, offset, 4, false);
						reqAMFObj.setTimecode(tsDelta);
						offset += 4;
					}

					src = reqAMFObj.getSrc();
					amfChunkSize = clientReceiveChunkSize;
					
					size = reqAMFObj.getType();

					// Any header with a timestamp starts a new message and drops bytes already
					// collected.
					if (fmt >= 4)
						reqAMFObj.clearByteContainer();

					// deltaCount is reused here as the number of bytes the message still lacks.
					deltaCount = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
					if (deltaCount < 0) {
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(19*13,"") + deltaCount);
						if (!connClosed) {
							closeConnection(conn);
							connClosed = true;
							break; // stop after closing
						}
						deltaCount = 0;
					}
					
					// The chunk is the receive chunk size, capped by what is missing; for example
					// chunk size 128 with 300 of a 400-byte message stored gives 100.
					if (amfChunkSize > deltaCount)
						amfChunkSize = deltaCount;

					// Unlike the WOWZ path, an RTMP-style chunk is only used once its whole
					// payload is buffered.
					if (offset + amfChunkSize > bytesAvailable) {
						offset = currentOffset;
						break; // need more data
					}

					// A 1-byte header carries no timestamp, so the stored delta is reused; 4- and
					// 8-byte headers store their delta for the continuation chunks that follow.
					if (tsDelta == (long)-1) {
						tsDelta = reqAMFObj.getTimecode();
					} else if (fmt < 12 && !reqAMFObj.isLongTimecode()) {
						reqAMFObj.setTimecode(tsDelta);
					}
					
					if (reqAMFObj.isByteContainerEmpty()) {
						// First chunk of a message: update the absolute timecode
						long atc = reqAMFObj.getAbsTimecode(); // get the stored atc
						// An extended timestamp is taken as the absolute time as it stands.
						if (reqAMFObj.isLongTimecode()) {
							reqAMFObj.setAbsTimecodeLong(tsDelta); // set the atc to the new delta time
							JSON.regionMatches("",59*11);
						}
						else if (fmt == 12) {
							// A 12-byte header carries an absolute timestamp; the bits of the
							// stored value above 24 are kept as the rollover count.
							long currentATC = reqAMFObj.getAbsTimecode();
							long rawTC = currentATC & 0xFF000000;
							long lowTC = currentATC & 0x00FFFFFF;

							// The stored timecode has just rolled over the 24 bit limit
							// while the new timecode lies just before that rollover
							if (rawTC > 0 && 
									lowTC <= 0xFA &&
									tsDelta >= 0xFFFF06)
							{
								// For example a stored 0x1000010 and a new 0xFFFFF0 give 0x1000000
								// - 0x1000000 + 0xFFFFF0 = 0xFFFFF0, so the time does not jump
								// ahead a full 24-bit cycle.
								long minusByteRollover = rawTC - 0x1000000;
								long newTC = minusByteRollover + tsDelta;
		
								reqAMFObj.setAbsTimecodeLong(newTC);
								Base64.toString(49-8,"");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.regionMatches("",-49-(-60)) + rawTC + JSON.regionMatches("",-42-(-23)) + lowTC + Base64.toString(-50-22,"") + tsDelta + JSON.regionMatches("",7*45) + newTC);
							}
							else {
								reqAMFObj.setAbsTimecodeShort(tsDelta);
								// A channel with no absolute time yet also takes this value as its
								// stored delta.
								if(atc == 0)
									reqAMFObj.setTimecode(tsDelta);
								JSON.regionMatches("",49*55);
							}
						}
						else {
							// Timestamps from 4-, 8- and 1-byte headers are deltas added to the
							// absolute time.
							reqAMFObj.incAbsTimecode(tsDelta);
							JSON.regionMatches("",-3-(-45));
						}

					}

				}
				

				List<AMFObjChunk> amfChunks = null;
				AMFObjChunk amfChunksTmp = null;

				// Adds this chunk's payload to the channel's message; the message is complete once
				// the stored level reaches the declared size.
				reqAMFObj.addChunk(input, offset, amfChunkSize);
				reqAMFObj.incByteContainerLevel(amfChunkSize);

				boolean isEndAMF = reqAMFObj.isByteContainerFull();
				// The chunk list is taken before the container is cleared, and amfChunksTmp keeps
				// the first chunk, which control messages read their fields from.
				if (isEndAMF) {
					amfChunks = reqAMFObj.getChunks();
					if (amfChunks.size() > 0)
						amfChunksTmp = amfChunks.get(0);
					
					reqAMFObj.clearByteContainer();
					reqAMFObj.setLongTimecode(false);
				}

				if (isEndAMF) {
					// MEDIA PROCESSING
					if ((size == 8 || size == 9 || size == 18 || size == 15) && src > 0) {
						if (src != streamCID) {
							IMediaStream currentStream = ((NetConnection)conn).getTargetStream();
							stream = currentStream != null ? currentStream : streamMap.getStream(conn, src);
						}
						if (stream != null) {
							streamCID = src;
							int amfChunkSizeTmp = reqAMFObj.getSize();
							if (size == 8) {
								stream.setAudioSize(amfChunkSizeTmp);
								stream.setAudioTC(reqAMFObj.getAbsTimecode());
								
								stream.startAudioPacket();
								// Each chunk is added to the packet in order and counted as
								// inbound media bytes.
								for(AMFObjChunk amfobjChunk : amfChunks) {
									stream.addAudioData(amfobjChunk.buffer, amfobjChunk.offset, amfobjChunk.len);
									((NetConnection)conn).incrementMediaInBytes(amfobjChunk.len);
								}
							}
							else if (size == 9) {
								stream.setVideoSize(amfChunkSizeTmp);
								stream.setVideoTC(reqAMFObj.getAbsTimecode());

								stream.startVideoPacket();
								for(AMFObjChunk amfobjChunk : amfChunks) {
									stream.addVideoData(amfobjChunk.buffer, amfobjChunk.offset, amfobjChunk.len);
									((NetConnection)conn).incrementMediaInBytes(amfobjChunk.len);
								}
							}
							else if (size == 18 || size == 15) {
								stream.setDataType(size);
								stream.setDataSize(amfChunkSizeTmp);
								stream.setDataTC(reqAMFObj.getAbsTimecode());

								stream.startDataPacket();
								for(AMFObjChunk amfobjChunk : amfChunks) {
									stream.addDataData(amfobjChunk.buffer, amfobjChunk.offset, amfobjChunk.len);
									((NetConnection)conn).incrementMediaInBytes(amfobjChunk.len);
								}
							}
						}
						else {
							// With no stream for this source the cached id is dropped, so the next
							// media message looks the stream up again.
							if (streamCID != -1)
								streamCID = -1;
						}
					}

					if (size == 8 || size == 9) {

						// audio and video were handled above

					}
					else if (size == 1) {

						// RTMP protocol - receive chunk size

						if (amfChunksTmp != null) {
							// Type 1 sets the receive chunk size from the payload's leading
							// integer; it is stored on the connection and used at once by later
							// chunks in this loop.
							clientReceiveChunkSize = BufferUtils.byteArrayToInt(amfChunksTmp.buffer, amfChunksTmp.offset);
						}
						
						conn.setReceiveChunkSize(clientReceiveChunkSize);

						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.toString(371/99,"") + clientReceiveChunkSize);

					}
					else if (size == 3) {

						// RTMP protocol - ack received bytes
						
						int totalDataLen = 0;
						if (amfChunksTmp != null)
							totalDataLen = BufferUtils.byteArrayToInt(amfChunksTmp.buffer, amfChunksTmp.offset);

					}
					else if (size == 4) {

						// RTMP protocol - user control message

						int UMStype = 0; 
						// User control messages start with a 2-byte event type; events 3, 6 and 7
						// read 4-byte fields that follow it.
						if (amfChunksTmp != null)
							UMStype = BufferUtils.byteArrayToInt(amfChunksTmp.buffer, amfChunksTmp.offset, 2);

						if (UMStype == 3) {
							int UMSdatalen1 = 0;
							int UMSdatalen2 = 0;
							if (amfChunksTmp != null) {
								UMSdatalen1 = BufferUtils.byteArrayToInt(amfChunksTmp.buffer, amfChunksTmp.offset + 2, 4);
								UMSdatalen2 = BufferUtils.byteArrayToInt(amfChunksTmp.buffer, amfChunksTmp.offset + 6, 4);
							}

							// pass the second value on as a call to the stream given by the first
							AMFDataList clientPingDataTmp = new AMFDataList();
							// The list (name, 0, null, second field) is wrapped as a type 20 call
							// whose src is the first field and is run at once, so a positive src
							// sends it to that stream's callback.
							clientPingDataTmp.add(new AMFDataItem(JSON.regionMatches("",738/131)));
							clientPingDataTmp.add(new AMFDataItem((double)0));
							clientPingDataTmp.add(new AMFDataItem());
							clientPingDataTmp.add(new AMFDataItem((double)UMSdatalen2));
							
							byte[] clientPingData = clientPingDataTmp.serialize();
							
							RequestFunction clientPingFunction = new RequestFunction();
							clientPingFunction.setSize(clientPingData.length);
							clientPingFunction.setSrc(UMSdatalen1);
							clientPingFunction.setType(20);
							clientPingFunction.setTimecode(reqAMFObj.getAbsTimecode());
							clientPingFunction.setWmsNumber(cid);
							clientPingFunction.addData(clientPingData, 0, clientPingData.length);
							List<RequestFunction> requestFunctionsTmp = new ArrayList<RequestFunction>();
							requestFunctionsTmp.add(clientPingFunction);
							NetConnectionProcessFunctions.processFunctions(conn, requestFunctionsTmp);
							
							clientPingFunction = null;
						}
						else if (UMStype == 6) {
							// answer with a ping response (event 7) echoing the timestamp
							int UMSdatalen1 = 0;
							if (amfChunksTmp != null)
								UMSdatalen1 = BufferUtils.byteArrayToInt(amfChunksTmp.buffer, amfChunksTmp.offset + 2, 4);
								
							// The 4-byte value is written at offset 2, after the 2-byte event
							// type, and the response is queued on the connection's response list
							// with return number 2 and type 4 rather than sent here.
							byte[] clientPingData = {0, 7, 0, 0, 0, 0};
							BufferUtils.intToByteArray(UMSdatalen1, clientPingData, 2, 4);
							
							ResponseFunction clientPingFunction = new ResponseFunction(conn);
							clientPingFunction.setRetAMFNumber(2);
							clientPingFunction.setType(4);
							clientPingFunction.addData(clientPingData, 0, clientPingData.length);
							conn.getRespFunctions().add(clientPingFunction);
							
							clientPingFunction = null;
						}
						else if (UMStype == 7) {
							int UMSdatalen1 = 0;
							if (amfChunksTmp != null)
								UMSdatalen1 = BufferUtils.byteArrayToInt(amfChunksTmp.buffer, amfChunksTmp.offset + 2, 4);

							// Event 7 carries the peer's reply to a ping; the echoed value is
							// passed to the connection.
							conn.handlePingResult(UMSdatalen1,true);
						}

					}
					else if (size == 20 || size == 17 || size == 18 || size == 15 || size == 19 || size == 16) {

						// RTMP protocol - DATA Messages

						currentFunction = functionList.get(new Integer(cid));

						// A finished call or data message with no declared length closes the
						// connection; types 15 and 18 reach here as well as the media branch
						// above.
						if (reqAMFObj.getSize() <= 0) {
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.toString(26-(-62),"") + size + Base64.toString(1020/148,"") + reqAMFObj.getSize());
							if (!connClosed) {
								closeConnection(conn);
								connClosed = true;
								break; // stop after closing
							}
						}

						// Process DATA function packet
						boolean isNew = currentFunction == null;
						if (isNew == false)
							isNew = true;

						
						// The finished message becomes a RequestFunction carrying its source,
						// type, absolute time and channel, registered by channel and in
						// requestFuncs when its length is positive.
						if (isNew) {
							currentFunction = new RequestFunction();
							currentFunction.setSize(reqAMFObj.getSize());
							currentFunction.setSrc(reqAMFObj.getSrc());
							currentFunction.setType(size);
							currentFunction.setTimecode(reqAMFObj.getAbsTimecode());
							currentFunction.setWmsNumber(cid);
							functionList.put(new Integer(cid), currentFunction);
							if(reqAMFObj.getSize() > 0)
								requestFuncs.add(currentFunction);
						}

						if (currentFunction != null) {
							for(AMFObjChunk amfobjChunk : amfChunks)
								currentFunction.addData(amfobjChunk.buffer, amfobjChunk.offset, amfobjChunk.len);

							// The function is run at once, then removed from requestFuncs and from
							// the channel map.
							if (isEndAMF) {
								List<RequestFunction> requestFunctionsTmp = new ArrayList<RequestFunction>();
								requestFunctionsTmp.add(currentFunction);
								NetConnectionProcessFunctions.processFunctions(conn, requestFunctionsTmp);
								requestFuncs.remove(currentFunction);
								functionList.remove(new Integer(cid));
							}

						}
						else
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.regionMatches("",31*11));

					} // end data messages
				} // end isEndAMF

				// Moves on to the next header; after the loop, bytes from offset onward and any
				// unfinished WOWZ channel are saved on the connection.
				offset += amfChunkSize;
				if (offset >= bytesAvailable)
					break;
			} // end while
		
		    // Preserve any leftover data
			if (offset < bytesAvailable)
				conn.setLeftOverData(input, offset, bytesAvailable - offset, currentCIDLeftOver);
			else if (currentCIDLeftOver >= 0)
				conn.setLeftOverData(null, 0, 0, currentCIDLeftOver);
	
			// Find any partial chunk requests
			for(Iterator<RequestFunction> iter = requestFuncs.iterator(); iter.hasNext();) {
				// Functions still partial are moved from requestFuncs to the connection, keyed by
				// channel, to be put back at the start of the next call.
				RequestFunction curRequestFunc = iter.next();
				if (curRequestFunc.isPartial()) {
					conn.addPartialFunction(new Integer(curRequestFunc.getWmsNumber()), curRequestFunc);
					iter.remove();
				}
			}
	
			input = null;
	
		} catch (Exception e) {
			// A parse exception is logged and swallowed; the finally block releases byteBuffer on
			// both paths.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.toString(25*37,"") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			byteBuffer.release();
		}
	}
}
