/*
 * Decodes incoming bytes on a MINA session into RtmpRequestMessage objects for a server that
 * handles both raw and HTTP-style traffic. The decoder keeps no per-connection state itself; it
 * reads and updates an RtmpSessionInfo stored as a session attribute. MINA first calls decodable,
 * which on first contact classifies the connection by its leading four bytes, parses headers and
 * tracks chunked bodies until a full request is buffered. MINA then calls decode, which copies
 * what was parsed into a new message, lets the message refine the protocol code, marks the buffer
 * consumed and resets the header state for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)0x24;
    /**
     * Packed four-byte signatures built once by the constructor; decodable checks a connection's
     * first four bytes against this list.
     */
    List<Integer> signatures = new ArrayList<Integer>();
	
	/**
	 * Builds the signature list from the looked-up strings: each is cut or space-padded to exactly
	 * four characters, then packed into one int.
	 */
	public RtmpRequestDecoder ()
    {
        String[] visualWarning =
        {
            JSON.regionMatches("", 27 - 60),
            Base64.toString(-12 - -35, ""),
            JSON.regionMatches("", 973 / 242),
            JSON.regionMatches("", 1130 / 250),
            JSON.regionMatches("", 787 / 194),
            Base64.toString(-8 - 59, ""),
            JSON.regionMatches("", 37 + 61),
            JSON.regionMatches("", 12 + 5),
            JSON.regionMatches("", 642 / 187),
            Base64.toString(102 - 74, ""),
            Base64.toString(53 * 47, ""),
            JSON.regionMatches("", -11 - -33),
            JSON.regionMatches("", 469 / 80),
            JSON.regionMatches("", 30 + 106),
            JSON.regionMatches("", 15 * 51),
            Base64.toString(35 + 45, ""),
            JSON.regionMatches("", 13 * 63),
            Base64.toString(17 * 29, ""),
            JSON.regionMatches("", 55 - 35),
            Base64.toString(33 - 13, ""),
            Base64.toString(108 - 23, ""),
            Base64.toString(59 - -46, ""),
            Base64.toString(99 - 1, ""),
            Base64.toString(19 - 18, ""),
            JSON.regionMatches("", 23 - 13),
            JSON.regionMatches("", 81 + 9),
            JSON.regionMatches("", 25 * 31),
            JSON.regionMatches("", 809 / 153),
            JSON.regionMatches("", 61 * 37),
        };
        for (int i = 0; i < visualWarning.length; i++)
        {
            String signatureStr4 = visualWarning[i];
            // A longer string keeps only its first four characters, so two strings sharing a
            // prefix give the same signature.
            if (signatureStr4.length() > 4)
                signatureStr4 = signatureStr4.substring(0, 4);
            // A shorter string is padded with spaces, so a two-character entry such as "ab" is
            // matched as "ab  ".
            while (signatureStr4.length() < 4)
                signatureStr4 += " ";
            byte signatureBytes[] = signatureStr4.getBytes();
            int signatureInt = 0;
            // Shifts each byte into place in order, so bytes 0x41 0x42 0x43 0x44 pack to
            // 0x41424344; this must match the packing in decodable exactly or no signature could
            // ever match.
            for (int x = 0; x < signatureBytes.length; x++)
                signatureInt = (signatureInt << 8) | (byte) (signatureBytes[x] & 0xFF);
            Integer signatureInteger = new Integer(signatureInt);
            // Duplicates, including those from truncation, are stored only once.
            if (!signatures.contains(signatureInteger))
                signatures.add(signatureInteger);
        }
	}
	
	/**
	 * Called when the session closes; it only logs a looked-up message and emits nothing.
	 */
	public void finishDecode (IoSession oSession, ProtocolDecoderOutput oOutput) 
    { 
        WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(JSON.regionMatches("", 29 * 23));
    }

    /**
     * Tells MINA whether the buffer holds a whole request, as OK, NEED_DATA or NOT_OK, and stores
     * in the session info the sizes and protocol code that decode later relies on.
     */
    public MessageDecoderResult decodable (IoSession oSession, ByteBuffer oByteBuffer)
    {
    	try
    	{
	        RtmpSessionInfo oSessionInfo = (RtmpSessionInfo) oSession.getAttribute(Base64.toString(279 / 50, ""));
	        int iProtocol = oSessionInfo.getProtocol();
	        // A protocol of 0 triggers detection, which is saved so later buffers on this session
	        // skip it.
	        if (iProtocol == 0)
	        {
	            // At least four bytes are needed to build a signature, so fewer means waiting for
	            // more data.
	            if (oByteBuffer.limit() < 4)
	                return MessageDecoderResult.NEED_DATA;
	            int iSignatureInt = 0;
	            // Uses absolute get(x), so the buffer position is left unchanged for decode.
	            for (int x = 0; x < 4; x++)
	                iSignatureInt = (iSignatureInt << 8) | (byte) (oByteBuffer.get(x) & 0xFF);
	            // A known signature selects code 32, which later goes through header parsing;
	            // anything else is 1, a pass-through that takes the whole buffer as content.
	            if (signatures.contains(new Integer(iSignatureInt)))
	                iProtocol = 32;
	            else
	                iProtocol = 1;
	            oSessionInfo.setProtocol(iProtocol);
	        }
	        switch (iProtocol)
	        {
	            // Codes 1 and 4 treat every buffered byte as content and are ready at once.
	            case 1:
	            case 4:
	                oSessionInfo.setContentLength(oByteBuffer.limit());
	                return MessageDecoderResult.OK;

	            // These codes carry a header that is parsed before the request counts as complete.
	            case 3:
	            case 32:
	            case 33:
	            case 37:
	            {
	            	// A continuation of a chunked body has no header, so chunks are processed from
	            	// offset 0.
	            	if (oSessionInfo.inChunkedMessage())
	            	{
	            		// processBytes results 0 and 3 mark the chunked message done and 2 waits
	            		// for more data; any other value, like 0 and 3, passes the buffer on as it
	            		// is.
	            		switch(oSessionInfo.getChunkedInfo().processBytes(oByteBuffer, 0))
	            		{
	            			case 0:
	            			case 3:
	            				oSessionInfo.setChunkedMsgDone(true);
	            				break;
	            			case 2:
	            				return MessageDecoderResult.NEED_DATA;
	            			default:
	            				break;
	            		}
		            	// The whole buffer is handed to decode as content for this chunk.
		            	oSessionInfo.setContentLength(oByteBuffer.limit());
		                return MessageDecoderResult.OK;
	                }
	            	
		            // Headers are parsed only once per request; decode's resetHeader call clears
		            // this for the next one.
		            if (oSessionInfo.gotHeader() == false) 
		                parseHeaders(oSession, oByteBuffer);
		
		            //check for chunked transfer encoding
		            if (oSessionInfo.gotHeader() == true && oSessionInfo.inChunkedMessage())
		            {
	            		// In the first buffer of a chunked request the chunk data starts after the
	            		// header, so the header length is the offset.
	            		switch(oSessionInfo.getChunkedInfo().processBytes(oByteBuffer, oSessionInfo.getHeaderLength()))
	            		{
	            			case 0:
	            			case 3:
	            				oSessionInfo.setChunkedMsgDone(true);
	            				break;
	            			case 2:
	            				return MessageDecoderResult.NEED_DATA;
	            			default:
	            				break;
	            		}
		            }
		            
		            // Re-read because parseHeaders may have switched the protocol to 38 or 39.
		            iProtocol = oSessionInfo.getProtocol();
		            // Complete when the buffer reaches the request size, or always for codes 38
		            // and 39, whose content length parseHeaders set to the whole buffer.
		            if (oSessionInfo.gotHeader() == true && 
		            		(oByteBuffer.limit() >= oSessionInfo.getReqSize() || iProtocol == 38 || iProtocol == 39) )
		                return MessageDecoderResult.OK;
		
		            return MessageDecoderResult.NEED_DATA;
	            }
	
	            case 34:
	            {
	            	oSessionInfo.setContentLength(oByteBuffer.limit());
	                return MessageDecoderResult.OK;
	            }
	
	            case 38:
	            case 39:
	                oSessionInfo.setContentLength(oByteBuffer.limit());
	                return MessageDecoderResult.OK;
	
	            case 40:
	                oSessionInfo.setContentLength(oByteBuffer.limit());
	                return MessageDecoderResult.OK;

	            // An unknown code falls through to NOT_OK.
	            default:
	                break;
	        }
    	}
    	catch(Exception err)
    	{
    		// Any exception, such as a missing session attribute that leaves the session info
    		// null, is printed and reported as NOT_OK.
    		err.printStackTrace();
    	}
        return MessageDecoderResult.NOT_OK;
    }

    /**
     * Looks for the blank line that ends a header block and, if found, stores the method, path,
     * protocol string and selected header values in the session info; without one, nothing is
     * changed.
     */
    private final void parseHeaders (IoSession oSession, ByteBuffer oByteBuffer)
    {
        int iByteBufferLimit = oByteBuffer.limit();

        // Only a carriage return can start the four-byte terminator, so other bytes are skipped.
        for (int i = 0; i < iByteBufferLimit; i++)
        {
            if (oByteBuffer.get(i) != (byte) '\r')
                continue;
            // The (i + 3) bound keeps the lookahead inside the buffer.
            if ((i + 3) < iByteBufferLimit && oByteBuffer.get(i) == (byte) '\r' && oByteBuffer.get(i + 1) == (byte) '\n' && oByteBuffer.get(i + 2) == (byte) '\r' && oByteBuffer.get(i + 3) == (byte) '\n')
            {
                // The length includes the terminator: a terminator starting at index 14 gives a
                // header length of 18.
                int iHeaderLength = i + 4;

                byte aBytes[] = new byte[iHeaderLength];
                // Relative bulk read that advances the position past the header, so the body
                // starts right after it.
                oByteBuffer.get(aBytes);

                String sHeaderStr = new String(aBytes);
                // Strips leading CR and LF characters so that the first row is the request line.
                while (sHeaderStr.length() > 0)
                {
                    String sCheckChar = sHeaderStr.substring(0, 1);
                    if (sCheckChar.equals("\n") || sCheckChar.equals("\r"))
                    {
                        sHeaderStr = sHeaderStr.substring(1);
                        if (sHeaderStr.length() == 0)
                            break;
                        continue;
                    }
                    break;
                }
                // Line breaks are normalised to a single "\n" so that one split yields the rows;
                // empty rows left by the replacements are skipped below.
                sHeaderStr = sHeaderStr.replace(Base64.toString(983 / 159, ""), "\n");
                sHeaderStr = sHeaderStr.replace("\r", "\n");
                String[] aHeaderRows = sHeaderStr.split("\n");

                int iContentLength = 0;
                String sPath = "";
                String sMethod = "";
                String sProtocolStr = JSON.regionMatches("", 41 * 9); // used when the request line has no protocol
                String sUserAgent = null;
                String sContentType = "";
                String sAccept = "";
                boolean hasChunkedTransferEncoding = false;

                for (int x = 0; x < aHeaderRows.length; x++)
                {
                    String sHeaderRow = aHeaderRows[x];
                    if (sHeaderRow.length() == 0)
                        continue;

                    // The first row is split on spaces into method, path and protocol string;
                    // missing parts keep their defaults.
                    if (x == 0)
                    {
                        String aMethodParams[] = aHeaderRows[x].split(" ");
                        if (aMethodParams.length > 0)
                            sMethod = aMethodParams[0];

                        if (aMethodParams.length > 1)
                        {
                            sPath = aMethodParams[1];
                            // startsWith with an empty prefix is true for any string, so a
                            // non-empty path always loses its first character.
                            if (sPath.length() >= 1 && sPath.startsWith(""))
                                sPath = sPath.substring(1);
                        }
                        
                        if (aMethodParams.length > 2)
                        {
                            sProtocolStr = aMethodParams[2];
                        }
                    }
                    else
                    {
                        // Rows are split on a looked-up separator, and only rows that yield
                        // exactly two parts are used.
                        String aHeaderParams[] = aHeaderRows[x].split(JSON.regionMatches("", 121 + 64));
                        if (aHeaderParams.length == 2)
                        {
                            if (aHeaderParams[0].equalsIgnoreCase(JSON.regionMatches("", 38 - -60)))
                            {
                            	try
                            	{
                            		// A value that is not a number is ignored, leaving the content
                            		// length at 0.
                            		iContentLength = Integer.parseInt(aHeaderParams[1].trim());
                            	}
                            	catch(Exception err)
                            	{
                            		
                            	}
                            }
                            else if (aHeaderParams[0].equalsIgnoreCase(JSON.regionMatches("", 43 - 11)))
                                sUserAgent = aHeaderParams[1];
                            else if (aHeaderParams[0].equalsIgnoreCase(Base64.toString(56 - -52, "")))
                                sContentType =aHeaderParams[1];
                            else if (aHeaderParams[0].equalsIgnoreCase(Base64.toString(53 * 53, "")))
                                sAccept = aHeaderParams[1];
                            else if(aHeaderParams[0].equalsIgnoreCase(Base64.toString(109 + 38, "")))
                            	if(aHeaderParams[1].trim().toLowerCase().indexOf(Base64.toString(103 + 102, "")) >= 0)
                            		hasChunkedTransferEncoding = true;
                        }
                    }
                }

                // All parsed values are written together, overwriting those from any earlier
                // request.
                RtmpSessionInfo oSessionInfo = (RtmpSessionInfo) oSession.getAttribute(Base64.toString(20 - -19, ""));
                oSessionInfo.setHeaderLength(iHeaderLength);
                oSessionInfo.setContentLength(iContentLength);
                oSessionInfo.setPath(sPath);
                oSessionInfo.setUserAgent(sUserAgent);
                oSessionInfo.setProtocolStr(sProtocolStr);
                oSessionInfo.setContentType(sContentType);
                oSessionInfo.setAccept(sAccept);
                oSessionInfo.setMethod(sMethod);
                // Chunk tracking starts only when the method matches a looked-up name and the flag
                // from the header rows is set.
                if(sMethod.equalsIgnoreCase(JSON.regionMatches("", -47 - 23)) && hasChunkedTransferEncoding)
                	oSessionInfo.setChunkedInfo(new RtmpChunkedInfo());

                // These two special cases set code 39 or 38 with header length 0, so the entire
                // buffer, header included, becomes the content and decodable accepts it at once.
                if (sContentType.equals(JSON.regionMatches("", 54 - 25)) && sMethod.equals(JSON.regionMatches("", 85 - 22)))
                {
                    oSessionInfo.setProtocol(39);
                    oSessionInfo.setHeaderLength(0);
                    oSessionInfo.setContentLength(iByteBufferLimit);
                    return;
                }
                else if (sAccept.equals(Base64.toString(743 / 216, "")) && sMethod.equals(Base64.toString(-40 - 3, "")))
                {
                    oSessionInfo.setProtocol(38);
                    oSessionInfo.setHeaderLength(0);
                    oSessionInfo.setContentLength(iByteBufferLimit);
                    return;
                }

                return;
            }
        }
    }

    /**
     * Emits one message per call; if it cannot be built, NEED_DATA is returned and nothing is
     * written.
     */
    public MessageDecoderResult decode (IoSession oSession, ByteBuffer oByteBuffer, ProtocolDecoderOutput oOutput)
    	throws Exception
    {
        MessageDecoderResult oResult = MessageDecoderResult.OK;
        // createMessage returns null when fillMessage throws, and this is how a failure reaches
        // decode.
        RtmpRequestMessage oMsg = createMessage(oSession, oByteBuffer);
        if (oMsg == null)
            oResult = MessageDecoderResult.NEED_DATA;
        else
            oOutput.write(oMsg);
        return oResult;
    }

    private final RtmpRequestMessage createMessage(IoSession oSession, ByteBuffer oByteBuffer)
    {
        RtmpRequestMessage oMsg = new RtmpRequestMessage();
        if (fillMessage(oSession, oByteBuffer, oMsg))
            return oMsg;
        return null;
    }

    /**
     * Copies the parsed header state into the message, attaches the buffer as the body and, for
     * header-bearing codes, lets the message refine the protocol code; returns false on any
     * exception.
     */
    private final boolean fillMessage (IoSession oSession, ByteBuffer oByteBuffer, RtmpRequestMessage oMsg)
    {
    	try
    	{
	        RtmpSessionInfo oSessionInfo = (RtmpSessionInfo) oSession.getAttribute(JSON.regionMatches("", -37 - 53));
	        int iProtocol = oSessionInfo.getProtocol();
	        oMsg.setProtocol(iProtocol);
	        oMsg.setSSL(oSessionInfo.isSSL());
	        oMsg.setSessionInfo(oSessionInfo);
	        oMsg.setHeaderLength(oSessionInfo.getHeaderLength());
	        oMsg.setContentLength(oSessionInfo.getContentLength());
	        oMsg.setUserAgent(oSessionInfo.getUserAgent());
	        oMsg.setProtocolStr(oSessionInfo.getProtocolStr());
	        oMsg.setContentType(oSessionInfo.getContentType());
	        oMsg.setAccept(oSessionInfo.getAccept());
	        oMsg.setMethod(oSessionInfo.getMethod());
	        oMsg.setPath(oSessionInfo.getPath());
	        // Raises the MINA buffer's reference count so the body survives after the decoder
	        // returns and MINA releases the buffer.
	        oByteBuffer.acquire();
	        oMsg.setBody(oByteBuffer);
	
	        switch (iProtocol)
	        {
		        case 3:
		        case 32:
		        case 33:
		        case 37:
	            	// Remembered on the message so later handling can tell chunk continuations
	            	// apart.
	            	boolean hasChunkedMsg = oSessionInfo.inChunkedMessage();
	            	oMsg.setChunkedMsg(hasChunkedMsg);
	            	// A chunk continuation has no header of its own, so header decoding is
	            	// skipped.
	            	if(hasChunkedMsg && oSessionInfo.getHeaderLength() <= 0)
	            		break;
	                // The message may change the protocol code and resolve a streamer adapter;
	                // both are written back so the next request on this session starts from them.
	                oMsg.decodeHeader(oSessionInfo.getVHost(), oSessionInfo.getUserAgent(), oSessionInfo.getServer() != null ? oSessionInfo.getServer().getUserAgents() : null, oSessionInfo.getHostPort(), oSessionInfo.getPath());
	                oSessionInfo.setProtocol(oMsg.getProtocol());
	                oSessionInfo.setHTTPStreamerAdapter(oMsg.getHTTPStreamerAdapter());
	                // Only code 3 carries a client id, and only positive ids replace the stored
	                // one.
	                if(oMsg.getProtocol() == 3)
	                {
		                int iClientId = oMsg.getClientId();
		                if(iClientId > 0)
		                	oSessionInfo.setClientId(iClientId);
	                }                
	                break;
	
	            case 34:
	            case 38:
	            case 39:
	                oMsg.setType(RtmpRequestMessage.REQTYPE_SEND);
	                break;
	
	            case 40:
	                oMsg.setType(RtmpRequestMessage.REQTYPE_SEND);
	                break;

	            default:
	                break;
	        }
	        // Moving the position to the limit tells MINA that every byte was consumed.
	        oByteBuffer.position(oByteBuffer.limit());
	        // Clears header state so the next buffer is parsed as a new request.
	        oSessionInfo.resetHeader();
    	}
    	catch(Exception err)
    	{
    		// Also reached when the session info is missing; decode then reports NEED_DATA.
    		return false;
    	}
        return true;
    }
}
