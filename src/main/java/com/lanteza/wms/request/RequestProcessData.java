/*
 * Reassembles the bytes a client sends into whole messages and acts on each completed one.
 * processNextRequest joins any bytes left over from the previous read with the new buffer, then
 * walks message headers. Protocol 4 headers are parsed by the client's WOWZSession; other headers
 * are parsed here from the two-bit header type in the first byte. Each payload slice is appended
 * to the AMFObj for its channel number, kept in the client's reqAMFObjs list across calls. When a
 * container fills, media types go to the client's own stream, control types 1, 3 and 4 update
 * client state or queue replies, and function types become RequestFunction objects passed through
 * flushFunction. Unconsumed bytes and still-partial functions are stored back on the client for
 * the next call, and killConnection handles fatal errors.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * One contiguous byte range for the parser: myData is the array, index is where parsing
	 * starts, and myDataLen is the end offset the parser stops at, not a count of bytes from
	 * index.
	 */
	public static class ContentChunk
	{
		public byte myData[] = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Window around the 24-bit timecode wrap point used by the rollover test: the previous low
	 * part must be at most 250 and the new value at least 0x1000000 - 250.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	/**
	 * Logs the client id, then closes the client's IoSession and removes the client from the vhost
	 * by id. The close and the removal run only when both vhost and client are non-null.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.toString(42 - -28, "") + client.getClientId());
		if (vhost != null && client != null)
		{
			IoSession session = client.getIoSession();
			if (session != null)
			{
				try
				{
					// Exceptions from close are swallowed so the vhost removal below still runs.
					session.close();
				}
				catch (Exception e)
				{
					// ignore exceptions
				}
			}
			vhost.removeClient(client.getClientId());
		}
	}
	
	/**
	 * Sends one complete function to RequestProcessFunctions as a one-element list. It then
	 * removes that function from the caller's list so the end-of-call sweep in processNextRequest
	 * does not see it, and touches the client. A function that is still partial stays in the list
	 * untouched.
	 */
	public static void flushFunction(IVHost vhost, Client client, List functions, RequestFunction function)
	{
		if (!function.isPartial())
		{
			List singleFunction = new ArrayList();
			singleFunction.add(function);
			RequestProcessFunctions.processFunctions(vhost, client, singleFunction);
			functions.remove(function);
			client.touch();
		}
	}
	
	/**
	 * Parses msg bytes from contentStart to contentStart + contentLength, plus any stored
	 * leftover, for this client. Functions completed during the call are processed at once, and
	 * partial ones are parked on the client. msg is always released in the finally block, so the
	 * caller must not use it after this returns. Errors are logged and end processing of this
	 * buffer.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer msg, int contentStart, int contentLength, List functions)
	{
	    int killed = 0;
	    int len = 0;
	    
	    try
	    {
	        // Leftover state is read and then cleared before parsing. New leftover is set only at
	        // the end of each content chunk, after all complete headers and payloads in it have
	        // been consumed.
	        byte[] clientLeftOverData = client.getLeftOverData();
	        int clientLeftOverMissing = client.getLeftOverMissing();
	        int clientLeftOverCID = client.getLeftOverCID();

	        client.clearLeftOverData();

	        msg.position(0);

	        boolean bp = false;
	        boolean bc = false;

	        ContentChunk contentChunk[] = null;

	        int index = contentStart;
	        byte[] myData = msg.array();

	        // Three layouts are possible: stored bytes plus exactly the missing part, stored bytes
	        // plus everything, or the new data parsed in place in msg's array.
	        if (clientLeftOverData != null)
	        {
	            // The earlier read ended short by a known count that the new data covers. Chunk 0
	            // is the leftover plus those missing bytes in a new array. Chunk 1 is the rest of
	            // msg, used in place. For example, 10 leftover bytes, 20 missing, contentStart 12
	            // and contentLength 50 give chunk 0 of 30 bytes, then chunk 1 from offset 32 to
	            // end 62.
	            if (clientLeftOverMissing > 0 && clientLeftOverMissing <= contentLength)
	            {
	                int chunkCnt = 1;
	                if (clientLeftOverMissing < contentLength)
	                {
	                    chunkCnt++;
	                    bp = true;
	                }

	                contentChunk = new ContentChunk[chunkCnt];
	                contentChunk[0] = new ContentChunk();
	                contentChunk[0].myDataLen = clientLeftOverMissing + clientLeftOverData.length;
	                contentChunk[0].myData = new byte[contentChunk[0].myDataLen];
	                System.arraycopy(clientLeftOverData, 0, contentChunk[0].myData, 0, clientLeftOverData.length);
	                System.arraycopy(myData, contentStart, contentChunk[0].myData, clientLeftOverData.length, clientLeftOverMissing);

	                // bp is set only when the new data holds more than the missing bytes, so chunk
	                // 1 is never empty.
	                if (bp)
	                {
	                    contentChunk[1] = new ContentChunk();
	                    contentChunk[1].myDataLen = contentStart + contentLength;
	                    contentChunk[1].myData = myData;
	                    contentChunk[1].index = contentStart + clientLeftOverMissing;
	                }

	            }
	            else
	            {
	                // The missing count is zero or larger than the new data, so all stored and new
	                // bytes are joined into one array and parsed from offset 0.
	                contentChunk = new ContentChunk[1];
	                contentChunk[0] = new ContentChunk();
	                contentChunk[0].myDataLen = contentLength + clientLeftOverData.length;
	                contentChunk[0].myData = new byte[contentChunk[0].myDataLen];
	                System.arraycopy(clientLeftOverData, 0, contentChunk[0].myData, 0, clientLeftOverData.length);
	                System.arraycopy(myData, contentStart, contentChunk[0].myData, clientLeftOverData.length, contentLength);

	            }
	        }
	        else
	        {
	            // No leftover: parse msg's backing array directly from contentStart, stopping at
	            // contentStart + contentLength.
	            contentChunk = new ContentChunk[1];
	            contentChunk[0] = new ContentChunk();
	            contentChunk[0].myDataLen = contentStart + contentLength;
	            contentChunk[0].myData = myData;
	            contentChunk[0].index = index;
	        }

	        // Functions that are still being filled, keyed by channel number. It is seeded with
	        // the partial functions stored on the client, which are also added to the caller's
	        // list so the final sweep can store them back.
	        Map pendingFunctions = new HashMap();

	        Map chunkFunctions = client.getPartialFunctions();
	        for (Iterator iter = chunkFunctions.keySet().iterator(); iter.hasNext();)
	        {
	            Integer i = (Integer)iter.next();
	            pendingFunctions.put(i, chunkFunctions.get(i));
	            functions.add(chunkFunctions.get(i));
	        }
	        client.clearPartialFunctions();

	        int size;
	        int type;
	        int src;

	        RequestFunction function = null;

	        AMFObj amfo = null;
	        // Per-channel AMFObj containers, indexed by channel number. The list lives on the
	        // client, so a message split across reads keeps its partly filled container.
	        List reqAMFObjs = client.getReqAMFObjs();

	        IApplicationInstance appInstance = client.getAppInstance();
	        MediaStreamMap streams = null;
	        if (appInstance != null)
	            streams = appInstance.getStreams();

	        // Largest payload per chunk in the non-protocol-4 path. A type 1 message changes it
	        // for the rest of this call and stores it on the client.
	        int recvChunkSize = client.getReceiveChunkSize();
	        IMediaStream stream = null;
	        // Channel number and src of the previous chunk, so consecutive chunks on the same
	        // channel or stream skip the list and stream lookups.
	        int lastStreamSrc = -1;

	        int wmsNumber;
	        int lastAAMFWMSNumber = -1;

	        int maxBytes;

	        // Selects the bits above the low 24. For example, 0x1000123 & TCMASK is 0x1000000, and
	        // the low part is 0x123.
	        final int TCMASK = ~0xFFFFFF;

	        int headerLength = 0;
	        int size1, size2xx;
	        int missing = 0;
	        int dataLength;
	        int dataSent = 0;

	        int protocol = client.getProtocol();

	        WOWZSession session = client.getWowzSession();

	        // clientLeftOverCID carries over between chunk 0 and chunk 1. The channel continued
	        // from the last read is therefore consumed once, at the start of chunk 0.
	        for (int nci = 0; nci < contentChunk.length; nci++)
	        {
	            index = contentChunk[nci].index;
	            myData = contentChunk[nci].myData;
	            len = contentChunk[nci].myDataLen;

	            while (true)
	            {
	                // Start of the current message. Breaking with index reset here keeps the whole
	                // header in the leftover, so the next read re-parses it.
	                int ia1 = index;
	                missing = 0;
	                headerLength = 0;

	                if (protocol == 4)
	                {
	                    WOWZHeader wowzHeader = null;
	                    // The previous read ended inside this channel's payload, so the bytes at
	                    // index continue it with no header in front.
	                    if (clientLeftOverCID >= 0)
	                    {
	                        wmsNumber = clientLeftOverCID;
	                        clientLeftOverCID = -1;
	                    }
	                    else
	                    {
	                        // A null header stops the loop, and the bytes from index onward are
	                        // kept as leftover.
	                        wowzHeader = session.parseHeader(myData, index, len - index);
	                        if (wowzHeader == null)
	                            break;

	                        headerLength = session.getHeaderSize(wowzHeader.flags);
	                        // Only the first 512 payload bytes at most go to handleMessage, and
	                        // those plus the header must already be present before index moves.
	                        dataLength = Math.min(wowzHeader.size, 512);

	                        if ((index + headerLength + dataLength) > len)
	                            break;
	                        index += headerLength;

	                        WOWZProtocolMsgResponse resp = session.handleMessage(wowzHeader, myData, index, dataLength);
	                        // Action 2 is treated as fatal here: it is logged and the connection
	                        // is killed.
	                        if (resp.action == 2)
	                        {
	                            WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(125 + 95, "") + resp.description);
	                            killConnection(vhost, client);
	                        }

	                        // Protocol messages are consumed entirely here and never reach an
	                        // AMFObj container. index skips the dataLength bytes that were handed
	                        // over.
	                        if (wowzHeader.isProtocol)
	                        {
	                            resp = session.handleProtocolMessage(wowzHeader, myData, index, dataLength);
	                            if (resp.action == 2)
	                            {
	                                WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 76 + 112) + resp.description);
	                                killConnection(vhost, client);
	                            }
	                            index += dataLength;
	                            continue;
	                        }

	                        wmsNumber = wowzHeader.cid;
	                    }

	                    if (lastAAMFWMSNumber != wmsNumber)
	                    {
	                        // Looks up the channel's container, creating one and padding the list
	                        // with nulls up to that index when it is missing.
	                        amfo = (wmsNumber < reqAMFObjs.size()) ? (AMFObj)reqAMFObjs.get(wmsNumber) : null;
	                        if (amfo == null)
	                        {
	                            amfo = new AMFObj(wmsNumber, client.getObjectEncoding());
	                            while (reqAMFObjs.size() <= wmsNumber)
	                                reqAMFObjs.add(null);
	                            reqAMFObjs.set(wmsNumber, amfo);
	                        }
	                        lastAAMFWMSNumber = wmsNumber;
	                    }

	                    // A header-less continuation keeps the size, type, src and timecode
	                    // already on the container.
	                    if (wowzHeader != null)
	                    {
	                        amfo.setSize(wowzHeader.size);
	                        amfo.setType(wowzHeader.type);
	                        amfo.setSrc(wowzHeader.src);
	                        if (wowzHeader.isTimecodeAbs)
	                            amfo.setAbsTimecodeLong(wowzHeader.timecode);
	                        else
	                            amfo.incAbsTimecode(wowzHeader.timecode);
	                    }

	                    size = amfo.getSize();
	                    src = amfo.getSrc();
	                    type = amfo.getType();

	                    // Bytes still needed to fill the container. A negative value means the
	                    // container holds more than the declared size; that case is logged, the
	                    // connection is killed, and zero bytes are taken.
	                    size1 = size - amfo.getByteContainerLevel();
	                    if (size1 < 0)
	                    {
	                        String sFlashVer = client.getFlashVer();
	                        if (sFlashVer == null)
	                            sFlashVer = Base64.toString(32 - 26, "");

	                        String sDetails = "";

	                        if (ia1 >= 0)
	                        {
	                            // hex dump of at most 128 bytes from the start of this message
	                            int tmpLen = 128;
	                            if (tmpLen > (len - ia1))
	                                tmpLen = (len - ia1);
	                            if (tmpLen > 0)
	                                sDetails = BufferUtils.encodeHexString(myData, ia1, tmpLen);
	                        }

	                        WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(87 + 64, "") + client.getClientId() + "" + sFlashVer + Base64.toString(13 * 41, "") + headerLength + "" + amfo.getByteContainerLevel() + "" + sDetails);
	                        if (killed == 0)
	                            killed = 1;
	                        killConnection(vhost, client);

	                        size1 = 0;
	                    }
	                    size2xx = size1;
	                    // Takes only what this buffer holds and remembers the channel so the next
	                    // read continues it without a header. For example, 300 bytes needed with
	                    // 100 available consumes 100 and sets clientLeftOverCID.
	                    if (size2xx > (len - index))
	                    {
	                        size2xx = (len - index);
	                        clientLeftOverCID = wmsNumber;
	                    }
	                    size1 = size2xx;
	                }
	                else
	                {
	                    int ia2 = index;

	                    // first extract control byte and get the header
	                    headerLength = 1;
	                    // The top two bits of the first byte pick the header length: 0 means 12
	                    // bytes, 64 means 8, 128 means 4, and 192 means 1.
	                    switch (myData[index] & 192)
	                    {
	                        case 0:
	                            headerLength = 12;
	                            break;
	                        case 64:
	                            headerLength = 8;
	                            break;
	                        case 128:
	                            headerLength = 4;
	                            break;
	                        case 192:
	                            headerLength = 1;
	                            break;
	                        default:
	                            String sFlashVer = client.getFlashVer();
	                            if (sFlashVer == null)
	                                sFlashVer = Base64.toString(40 - -62, "");

	                            String sDetails = "";

	                            if (ia2 >= 0)
	                            {
	                                // hex dump of at most 128 bytes from the start of this message
	                                int tmpLen = 128;
	                                if (tmpLen > (len - ia2))
	                                    tmpLen = (len - ia2);
	                                if (tmpLen > 0)
	                                    sDetails = BufferUtils.encodeHexString(myData, ia2, tmpLen);
	                            }

	                            WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 802 / 192) + client.getClientId() + "" + sFlashVer + Base64.toString(1262 / 191, "") + (myData[index] & 192) + Base64.toString(-51 - -13, "") + sDetails);
	                            if (killed == 0)
	                                killed = 1;
	                            killConnection(vhost, client);
	                            break;
	                    }
	                    int basicHeaderLen = 0;

	                    // The low six bits are the channel number. Values 0 and 1 mean the number
	                    // follows in one or two extra bytes and is offset by 64. index is left on
	                    // the last id byte so the increment below moves past it in both cases.
	                    wmsNumber = myData[index] & 63;

	                    // read extended wmsNumber
	                    if (wmsNumber <= 1)
	                    {
	                        int a = wmsNumber; wmsNumber++;

	                        index++;
	                        basicHeaderLen += a + 1;

	                        // Not enough bytes for the extended id: rewind and keep the message
	                        // for the next read.
	                        if ((index + basicHeaderLen) > len)
	                        {
	                            index = ia1;
	                            break;
	                        }

	                        wmsNumber = 64 + BufferUtils.byteArrayToInt(myData, index, basicHeaderLen, true);
	                        index += (basicHeaderLen - 1);
	                    }
	                    if (lastAAMFWMSNumber != wmsNumber)
	                    {
	                        amfo = wmsNumber < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(wmsNumber) : null;
	                        if (amfo == null)
	                        {
	                            amfo = new AMFObj(wmsNumber, client.getObjectEncoding());
	                            while (reqAMFObjs.size() <= wmsNumber)
	                                reqAMFObjs.add(null);
	                            reqAMFObjs.set(wmsNumber, amfo);
	                        }
	                        lastAAMFWMSNumber = wmsNumber;
	                    }

	                    // make sure we have all the data
	                    if ((index + headerLength + basicHeaderLen) > len)
	                    {
	                        index = ia1;
	                        break;
	                    }

	                    index++;

	                    long nextTimecode = -1;
	                    if (headerLength >= 4)
	                    {
	                        // A header of 4 or more bytes carries a 3-byte timecode. 0xFFFFFF
	                        // flags a 4-byte timecode that follows the header.
	                        nextTimecode = BufferUtils.byteArrayToInt(myData, index, 3, false);
	                        amfo.setLongTimecode(nextTimecode == 0xFFFFFF);
	                        index += 3;
	                    }

	                    if (headerLength >= 8)
	                    {
	                        // Headers of 8 or more bytes add a 3-byte message size and a 1-byte
	                        // type, which are stored on the container for later short headers.
	                        size = BufferUtils.byteArrayToInt(myData, index, 3, false);

	                        index += 3;
	                        amfo.setSize(size);
	                        amfo.setType(myData[index] & 0xFF);
	                        index++;
	                    }

	                    if (headerLength == 12)
	                    {
	                        // Only the 12-byte header carries the 4-byte src.
	                        amfo.setSrc(BufferUtils.byteArrayToInt(myData, index, 4, true));
	                        index += 4;
	                    }

	                    // The long-timecode flag stays on the container until the message
	                    // completes. Continuation chunks with 1-byte headers therefore also read 4
	                    // extra timecode bytes.
	                    if (amfo.isLongTimecode())
	                    {
	                        if ((index + 4) > len)
	                        {
	                            index = ia1;
	                            break;
	                        }

	                        nextTimecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
	                        index += 4;
	                    }

	                    size = amfo.getSize();
	                    src = amfo.getSrc();
	                    type = amfo.getType();

	                    maxBytes = recvChunkSize;

	                    size1 = headerLength;

	                    // A header of 4 or more bytes starts a new message, so anything still in
	                    // this channel's container is dropped.
	                    if (size1 >= 4)
	                    {
	                        amfo.clearByteContainer();
	                    }

	                    // Remaining bytes of the message. If the container already holds more than
	                    // the size, this is logged, the connection is killed, and the count is
	                    // forced to 0.
	                    size2xx = size - amfo.getByteContainerLevel();
	                    if (size2xx < 0)
	                    {
	                        String sFlashVer = client.getFlashVer();
	                        if (sFlashVer == null)
	                            sFlashVer = Base64.toString(-23 - -50, "");

	                        String sDetails = "";

	                        if (ia2 >= 0)
	                        {
	                            // hex dump of at most 128 bytes from the start of this message
	                            int tmpLen = 128;
	                            if (tmpLen > (len - ia2))
	                                tmpLen = (len - ia2);
	                            if (tmpLen > 0)
	                                sDetails = BufferUtils.encodeHexString(myData, ia2, tmpLen);
	                        }

	                        WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(47 * 35, "") + client.getClientId() + "" + sFlashVer + Base64.toString(41 - 61, "") + headerLength + "" + amfo.getByteContainerLevel() + "" + sDetails);
	                        if (killed == 0)
	                            killed = 1;
	                        killConnection(vhost, client);

	                        size2xx = 0;
	                    }
	                    // The payload of this chunk is the smaller of the chunk size and the
	                    // remaining bytes. For example, size 300, chunk size 128 and 256 already
	                    // held give 44.
	                    if (maxBytes > size2xx)
	                        maxBytes = size2xx;

	                    size1 = maxBytes;
	                    // The chunk payload is not all here, so the shortfall is recorded and the
	                    // whole chunk, header included, is kept as leftover. For example, 128
	                    // needed with 100 available gives missing 28.
	                    if ((index + size1) > len)
	                    {
	                        missing = size1 - (len - index);
	                        index = ia1;
	                        break;
	                    }

	                    // A 1-byte header has no timecode, so the container's last value is
	                    // reused. A 4- or 8-byte header stores its value so later 1-byte headers
	                    // reuse it.
	                    if (nextTimecode == -1)
	                    {
	                        nextTimecode = amfo.getTimecode();
	                    }
	                    else if (headerLength < 12 && !amfo.isLongTimecode())
	                    {
	                        amfo.setTimecode(nextTimecode);
	                    }

	                    // The absolute timecode advances only on the first chunk of a message,
	                    // while the container is still empty. A long timecode sets it directly, a
	                    // 12-byte header sets it with the wrap test, and other headers add the
	                    // value as a delta.
	                    if (amfo.isByteContainerEmpty())
	                    {
	                        long pTC = amfo.getAbsTimecode();
	                        String detailText = "";

	                        if (amfo.isLongTimecode())
	                        {
	                            amfo.setAbsTimecodeLong(nextTimecode);
	                            detailText = JSON.regionMatches("", 76 + 36);
	                        }
	                        else if (headerLength == 12)
	                        {
	                            pTC = amfo.getAbsTimecode();
	                            long abshigh = (pTC & TCMASK);
	                            long abslow = (pTC & (~TCMASK));
	                            // 24-bit timecode wrapped around: carry the high part into the new value
	                            if (abshigh > 0 && (abslow <= TIMEROLLOVERSLOP && nextTimecode >= (0x1000000 - TIMEROLLOVERSLOP)))
	                            {
	                                pTC = abshigh - 0x1000000 + nextTimecode;
	                                amfo.setAbsTimecodeLong(pTC);
	                                detailText = JSON.regionMatches("", 11 * 37);
	                                WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.toString(118 - 25, "") + abshigh + JSON.regionMatches("", 3 + 72) + abslow + Base64.toString(31 * 25, "") + nextTimecode + Base64.toString(75 + 108, "") + pTC);
	                            }
	                            else
	                            {
	                                amfo.setAbsTimecodeShort(nextTimecode);
	                                // For the first message on a channel, the absolute value is
	                                // still 0, so the header value also seeds the timecode reused
	                                // by later short headers.
	                                if (pTC == 0)
	                                    amfo.setTimecode(nextTimecode);
	                                detailText = JSON.regionMatches("", 103 + 34);
	                            }
	                        }
	                        else
	                        {
	                            amfo.incAbsTimecode(nextTimecode);
	                            detailText = Base64.toString(25 - 52, "");
	                        }
	                    }
	                }

	                List myChunks = null;

	                // Per-client counter bumped for every chunk. It stamps the container and
	                // drives the pending-bytes check every 100 chunks.
	                long chunkCounter = client.incAndGetLastReqChunkCounter();

	                AMFObjChunk myChunk = null;
	                amfo.addChunk(myData, index, size1);
	                amfo.incByteContainerLevel(size1);
	                amfo.setChunkCounter(chunkCounter);

	                // When the container reaches its declared size, its chunk list is taken and
	                // the container and long-timecode flag are reset for the next message. The
	                // first chunk is kept for small control payloads.
	                bc = amfo.isByteContainerFull();
	                if (bc)
	                {
	                    myChunks = amfo.getChunks();
	                    if (myChunks.size() > 0)
	                        myChunk = (AMFObjChunk)myChunks.get(0);
	                    amfo.clearByteContainer();
	                    amfo.setLongTimecode(false);
	                }

	                // Every 100th chunk, bytes sitting in partly filled containers are summed.
	                // Only channels above 63 that did not get this chunk count toward outQSize2.
	                // If a positive client limit is exceeded, the connection is killed.
	                if ((chunkCounter % 100) == 0)
	                {
	                    long qlen = 0;
	                    long maxqd = 0;
	                    long outQSize2 = 0;
	                    // iterate all AMFObj's for this connection and figure out how far back the lowest CID is compared to this one
	                    for (Iterator iter = reqAMFObjs.iterator(); iter.hasNext();)
	                    {
	                        AMFObj iObj = (AMFObj)iter.next();
	                        if (iObj == null)
	                            continue;
	                        long clen = iObj.getByteContainerLevel();
	                        if (clen <= 0)
	                            continue;
	                        qlen += clen;
	                        if (iObj.getChunkCounter() != chunkCounter)
	                        {
	                            // ids 0 - 63 are not counted as pending
	                            if (iObj.getId() > 63)
	                            {
	                                long cqd = chunkCounter - iObj.getChunkCounter();
	                                if (cqd > maxqd)
	                                    maxqd = cqd;
	                                outQSize2 += clen;
	                            }
	                        }
	                    }

	                    long maxPendingReadBytes = client.getMaximumPendingReadBytes();
	                    if (maxPendingReadBytes > 0 && outQSize2 > maxPendingReadBytes)
	                    {
	                        String sFlashVer = client.getFlashVer();
	                        if (sFlashVer == null)
	                            sFlashVer = Base64.toString(420 / 99, "");

	                        WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 20 + 26) + client.getClientId() + "" + sFlashVer + Base64.toString(43 + 20, "") + type + Base64.toString(5 * 43, "") + amfo.getSize() + Base64.toString(57 - 21, "") + outQSize2 + "" + maxPendingReadBytes);
	                        killConnection(vhost, client);
	                    }
	                }

	                if (bc)
	                {
	                    // Audio (8), video (9) and data (18, 15) messages with a nonzero src go to
	                    // the stream with that src. A stream whose client is some other client is
	                    // skipped.
	                    if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
	                    {
	                        if (src != lastStreamSrc)
	                            stream = streams.getStream(client, src);

	                        if (stream != null)
	                        {
	                            IClient streamClient = stream.getClient();
	                            if (streamClient != null && streamClient.getClientId() != client.getClientId())
	                                stream = null;
	                        }

	                        if (stream != null)
	                        {
	                            lastStreamSrc = src;
	                            int mediaSize = amfo.getSize();
	                            if (type == 8)
	                            {
	                                stream.setAudioSize(mediaSize);
	                                stream.setAudioTC(amfo.getAbsTimecode());
	                                stream.setHeaderSize(headerLength);
	                                stream.startAudioPacket();
	                                for (Iterator iter = myChunks.iterator(); iter.hasNext();)
	                                {
	                                    AMFObjChunk c = (AMFObjChunk)iter.next();
	                                    stream.addAudioData(c.buffer, c.offset, c.len);
	                                }
	                            }
	                            else if (type == 9)
	                            {
	                                stream.setVideoSize(mediaSize);
	                                stream.setVideoTC(amfo.getAbsTimecode());
	                                stream.setHeaderSize(headerLength);
	                                stream.startVideoPacket();
	                                for (Iterator iter = myChunks.iterator(); iter.hasNext();)
	                                {
	                                    AMFObjChunk c = (AMFObjChunk)iter.next();
	                                    stream.addVideoData(c.buffer, c.offset, c.len);
	                                }
	                            }
	                            else if (type == 18 || type == 15)
	                            {
	                                stream.setDataType(type);
	                                stream.setDataSize(mediaSize);
	                                stream.setDataTC(amfo.getAbsTimecode());
	                                stream.setHeaderSize(headerLength);
	                                stream.startDataPacket();
	                                for (Iterator iter = myChunks.iterator(); iter.hasNext();)
	                                {
	                                    AMFObjChunk c = (AMFObjChunk)iter.next();
	                                    stream.addDataData(c.buffer, c.offset, c.len);
	                                }
	                            }
	                            // number of bytes including for control chunks
	                            int mediaBytes = mediaSize + headerLength + (mediaSize / recvChunkSize);
	                            client.incrementMediaInBytes(mediaBytes);
	                            stream.incrementMediaInBytes(mediaBytes);
	                        }
	                        else
	                        {
	                            lastStreamSrc = -1;
	                        }
	                    }

	                    // Types 18 and 15 reach both the stream delivery above and the function
	                    // path below.
	                    if (type != 8 && type != 9)
	                    {

	                        if (type == 1)
	                        {
	                            // The new chunk size is the int at the start of the payload. It
	                            // applies at once to later chunks in this buffer and is saved on
	                            // the client.
	                            if (myChunk != null)
	                                recvChunkSize = BufferUtils.byteArrayToInt(myChunk.buffer, myChunk.offset);
	                            client.setReceiveChunkSize(recvChunkSize);
	                        }
	                        else if (type == 3)
	                        {
	                            dataSent = 0;
	                            if (myChunk != null)
	                            {
	                                dataSent = BufferUtils.byteArrayToInt(myChunk.buffer, myChunk.offset);
	                            }
	                        }
	                        else if (type == 4)
	                        {
	                            // The first 2 payload bytes give the event kind. Event 3 carries a
	                            // stream id at offset 2 and a buffer time at offset 6.
	                            int ev = 0;
	                            if (myChunk != null)
	                                ev = BufferUtils.byteArrayToInt(myChunk.buffer, myChunk.offset, 2);

	                            if (ev == 3) // SetBufferTime
	                            {
	                                int streamID = 0;
	                                int bt = 0;
	                                if (myChunk != null)
	                                {
	                                    streamID = BufferUtils.byteArrayToInt(myChunk.buffer, myChunk.offset + 2, 4);
	                                    bt = BufferUtils.byteArrayToInt(myChunk.buffer, myChunk.offset + 6, 4);
	                                }

	                                if (streamID == 0)
	                                {
	                                    client.setBufferTime(bt);
	                                }
	                                else
	                                {
	                                    // For a nonzero stream id, a four-item AMF list ending in
	                                    // the buffer time as a double is wrapped as a type 20
	                                    // function on that stream id and processed at once through
	                                    // flushFunction.
	                                    AMFDataList clist = new AMFDataList();
	                                    clist.add(new AMFDataItem(Base64.toString(-14 - 36, "")));
	                                    clist.add(new AMFDataItem(0.0));
	                                    clist.add(new AMFDataItem());
	                                    clist.add(new AMFDataItem((double)bt));

	                                    byte[] buff = clist.serialize();
	                                    function = new RequestFunction();
	                                    function.setSize(buff.length);
	                                    function.setSrc(streamID);
	                                    function.setType(20);
	                                    function.setTimecode(amfo.getAbsTimecode());
	                                    function.setWmsNumber(wmsNumber);
	                                    function.addData(buff, 0, buff.length);
	                                    functions.add(function);
	                                    flushFunction(vhost, client, functions, function);
	                                }

	                            }
	                            else if (ev == 6) // Ping request
	                            {
	                                int val = 0;
	                                if (myChunk != null)
	                                    val = BufferUtils.byteArrayToInt(myChunk.buffer, myChunk.offset + 2, 4);
	                                // ping response (event 7) echoing the request's timestamp
	                                byte[] buf = {0, 7, 0, 0, 0, 0};
	                                // Writes the request's 4-byte value into bytes 2 to 5 of the
	                                // reply.
	                                BufferUtils.intToByteArray(val, buf, 2, 4);
	                                ResponseFunction respFunc = new ResponseFunction(client);
	                                respFunc.setRetAMFNumber(2);
	                                respFunc.setType(4);
	                                respFunc.addData(buf, 0, buf.length);
	                                // The reply is only queued on the client's response list; it
	                                // is not written here.
	                                client.getRespFunctions().add(respFunc);
	                            }
	                            else if (ev == 7) // Ping response packet
	                            {
	                                int val = 0;
	                                if (myChunk != null)
	                                    val = BufferUtils.byteArrayToInt(myChunk.buffer, myChunk.offset + 2, 4);
	                                // The echoed value from the peer's reply is passed to the
	                                // client's ping handling.
	                                client.handlePingResult(val, true);
	                            }
	                        }
	                        else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
	                        {
	                            Integer i = new Integer(wmsNumber);
	                            function = (RequestFunction)pendingFunctions.get(i);
	                            if (amfo.getSize() <= 0)
	                            {
	                                String sFlashVer = client.getFlashVer();
	                                if (sFlashVer == null)
	                                    sFlashVer = JSON.regionMatches("", 93 + 118);

	                                String sDetails = "";

	                                if (ia1 >= 0 && myChunk != null)
	                                {
	                                    sDetails = BufferUtils.encodeHexString(myChunk.buffer, myChunk.offset, myChunk.len);
	                                }

	                                WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.regionMatches("", 31 - -23) + client.getClientId() + "" + sFlashVer + JSON.regionMatches("", 21 * 17) + type + Base64.toString(28 - -38, "") + amfo.getSize() + "" + sDetails);
	                                if (killed == 0)
	                                    killed = 1;
	                                killConnection(vhost, client);
	                            }

	                            // a new function is always started, also when one is pending for this channel
	                            boolean newFunction = (function == null);
	                            if (!newFunction)
	                                newFunction = true;

	                            if (newFunction)
	                            {
	                                function = new RequestFunction();
	                                // The function copies size, src, type, absolute timecode,
	                                // channel and header length from the container. It is always
	                                // recorded as pending, but only a non-empty one joins the
	                                // caller's list.
	                                function.setSize(amfo.getSize());
	                                function.setSrc(amfo.getSrc());
	                                function.setType(type);
	                                function.setTimecode(amfo.getAbsTimecode());
	                                function.setWmsNumber(wmsNumber);
	                                function.setHeaderSize(headerLength);
	                                pendingFunctions.put(i, function);
	                                if (amfo.getSize() > 0)
	                                    functions.add(function);
	                            }

	                            if (function != null)
	                            {
	                                // All payload slices of the completed message are appended in
	                                // order. flushFunction then processes and removes the function
	                                // once it is no longer partial.
	                                for (Iterator iter = myChunks.iterator(); iter.hasNext();)
	                                {
	                                    AMFObjChunk c = (AMFObjChunk)iter.next();
	                                    function.addData(c.buffer, c.offset, c.len);
	                                }
	                                if (bc)
	                                {
	                                    pendingFunctions.remove(i);
	                                }
	                                flushFunction(vhost, client, functions, function);
	                            }
	                            else
	                            {
	                                WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(122 + 103, ""));
	                                if (killed == 0)
	                                    killed = 1;
	                            }
	                        }
	                    }
	                }
	                // Moves past the payload just taken. In the protocol 4 path this is the amount
	                // clamped to the buffer end.
	                index += size1;
	                if (index >= len)
	                    break;
	            }

	            // Stops short of the end only after a break, so the bytes from index are saved
	            // with the missing count and continued channel for the next read.
	            if (index < len)
	            {
	                // keep the unprocessed bytes for the next read
	                client.setLeftOverData(myData, index, len - index, missing, clientLeftOverCID);
	            }
	            else if (clientLeftOverCID >= 0)
	            {
	                // we have processed all the frames split over a length boundary
	                client.setLeftOverData(null, 0, 0, 0, clientLeftOverCID);
	            }
	        }

	        // move all partial functions back to the client
	        for (Iterator iter = functions.iterator(); iter.hasNext();)
	        {
	            // Functions still partial are moved to the client keyed by channel number and
	            // taken out of the caller's list; the next call puts them back into both
	            // pendingFunctions and the list.
	            function = (RequestFunction)iter.next();
	            if (function.isPartial())
	            {
	                client.addPartialFunction(new Integer(function.getWmsNumber()), function);
	                iter.remove();
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.toString(-33 - -7, "") + e.toString());
	        e.printStackTrace();
	    }
	    finally
	    {
	        // Runs on success and on error, so msg is released exactly once by this method.
	        msg.release();
	    }
	}


}
