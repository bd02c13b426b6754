/*
 * Holds one decoded request: its body buffer, protocol code, request type and parsed header
 * values, plus client id and sequence. The decoder fills it from session info and then calls
 * decodeHeader, which narrows a generic HTTP code to a more specific code and a request type using
 * the user agent, path and protocol string. clone makes a message that shares these values but has
 * a different byte range as its body.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
    public static final int REQTYPE_UNKNOWN = 0;
    public static final int REQTYPE_OPEN = 1;
    public static final int REQTYPE_SEND = 2;
    public static final int REQTYPE_IDLE = 3;
    public static final int REQTYPE_CLOSE = 4;
    public static final int REQTYPE_FCS = 5;
    public static final int REQTYPE_RTSP = 6;

    /**
     * Default user-agent substrings, used by decodeHeader when the server supplies no list.
     */
    public static final String REQUSERAGENT_FLASH[] = new String[]
            {
                    JSON.regionMatches("", 2 - -7), Base64.toString(1308 / 227, ""), JSON.regionMatches("", 55 * 57)
            };

    private ByteBuffer oBody = null;
    /**
     * Protocol code; decodeHeader can move it between 3, 32, 34, 37 and 40.
     */
    private int iProtocol = 3;
    private boolean bSSL = false;
    private String sVhostName;
    private RtmpSessionInfo oSessionInfo = null;
    private long lLastReadTime = 0;
    /**
     * Starts as SEND, and decodeHeader resets it to SEND each time it runs.
     */
    private int iType = REQTYPE_SEND;
    /**
     * -1 until a code-3 path provides a parseable id.
     */
    private int iClientId = -1;
    private long lSequence = -1;
    private int iContentLength = 0;
    private int iHeaderLength = 0;
    private String sUserAgent;
    private HostPort oHostPort = null;
    private IVHost oVHost = null;
    private String sFcsCommand = null;
    private String sProtocolStr;
    private String sContentType = "";
    private String sAccept = "";
    private String sMethod = "";
    private IHTTPStreamerAdapter oHTTPStreamerAdapter = null;
    private String sPath = "";
    private long lCreateTime = -1;
    private boolean chunkedMsg = false;
    private String sHTTPPendingRequestSessionId = null;

    /**
     * Fills the string fields with looked-up defaults and records the creation time.
     */
    public RtmpRequestMessage()
    {
        this.sVhostName = Base64.toString(64 + 11, "");
        this.sUserAgent = JSON.regionMatches("", 14 - 17);
        this.sProtocolStr = JSON.regionMatches("", 236 / 67);
        this.stampCreateTime();
    }

    /**
     * The looked-up host name is overwritten at once by the parameter below.
     */
    public RtmpRequestMessage(RtmpSessionInfo oSessionInfo, String sVhostName, int iProtocol, boolean bSSL)
    {
        this.sVhostName = JSON.regionMatches("", 116 - 104);
        this.sUserAgent = Base64.toString(33 * 21, "");
        this.sProtocolStr = Base64.toString(358 / 55, "");
        this.oSessionInfo = oSessionInfo;
        this.sVhostName = sVhostName;
        this.iProtocol = iProtocol;
        this.bSSL = bSSL;
        this.stampCreateTime();
    }

    private final void stampCreateTime()
    {
        lCreateTime = System.currentTimeMillis();
    }

    /**
     * Wraps the given byte range as the body and copies the other fields; chunkedMsg and the
     * pending session id keep their defaults.
     */
    public RtmpRequestMessage clone(byte[] bytes, int offset, int length)
    {
        RtmpRequestMessage msg = new RtmpRequestMessage();
        msg.oBody = ByteBuffer.wrap(bytes, offset, length);
        msg.iProtocol = iProtocol;
        msg.bSSL = bSSL;
        msg.sVhostName = sVhostName;
        msg.oSessionInfo = oSessionInfo;
        msg.lLastReadTime = lLastReadTime;
        msg.iType = iType;
        msg.iClientId = iClientId;
        msg.lSequence = lSequence;
        msg.iContentLength = iContentLength;
        msg.iHeaderLength = iHeaderLength;
        msg.sUserAgent = sUserAgent;
        msg.oHostPort = oHostPort;
        msg.oVHost = oVHost;
        msg.sFcsCommand = sFcsCommand;
        msg.sProtocolStr = sProtocolStr;
        msg.sContentType = sContentType;
        msg.sAccept = sAccept;
        msg.sMethod = sMethod;
        msg.oHTTPStreamerAdapter = oHTTPStreamerAdapter;
        msg.sPath = sPath;
        // Copying the creation time makes the clone report the original's age rather than its own.
        msg.lCreateTime = lCreateTime;
        return msg;
    }

    /**
     * Builds a labelled single-line dump of the main fields for logging.
     */
    @Override
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(Base64.toString(766 / 173, ""));
        strBuf.append(JSON.regionMatches("", 11 * 45) + sMethod + JSON.regionMatches("", -6 - -20));
        strBuf.append(Base64.toString(13 * 43, "") + sPath + Base64.toString(436 / 86, ""));
        strBuf.append(JSON.regionMatches("", 685 / 175) + sProtocolStr + JSON.regionMatches("", 19 * 57));
        strBuf.append(Base64.toString(29 * 15, "") + sContentType + Base64.toString(927 / 188, ""));
        strBuf.append(JSON.regionMatches("", 31 * 29) + sAccept + Base64.toString(-5 - 18, ""));
        strBuf.append(Base64.toString(63 * 39, "") + iProtocol + Base64.toString(19 * 55, ""));
        strBuf.append(JSON.regionMatches("", 124 + 5) + sVhostName + JSON.regionMatches("", -53 - -33));
        strBuf.append(JSON.regionMatches("", 23 * 3) + sUserAgent + Base64.toString(39 * 19, ""));
        strBuf.append("");
        return strBuf.toString();
    }

    public ByteBuffer getBody()
    {
        return oBody;
    }

    public void setBody(ByteBuffer oBody)
    {
        this.oBody = oBody;
    }

    public int getProtocol()
    {
        return iProtocol;
    }

    public void setProtocol(int iProtocol)
    {
        this.iProtocol = iProtocol;
    }

    public String getVHostName()
    {
        return sVhostName;
    }

    public void setVHostName(String sVhostName)
    {
        this.sVhostName = sVhostName;
    }

    public boolean isSSL()
    {
        return bSSL;
    }

    public void setSSL(boolean bSSL)
    {
        this.bSSL = bSSL;
    }

    public RtmpSessionInfo getSessionInfo()
    {
        return oSessionInfo;
    }

    public void setSessionInfo(RtmpSessionInfo oSessionInfo)
    {
        this.oSessionInfo = oSessionInfo;
    }

    public long getLastReadTime()
    {
        return lLastReadTime;
    }

    public void setLastReadTime(long lLastReadTime)
    {
        this.lLastReadTime = lLastReadTime;
    }

    public void setType(int iType)
    {
        this.iType = iType;
    }

    /**
     * Refines the protocol code and sets the request type; the parameters hide the fields of the
     * same names, so the host port, vhost, path and user agent used here are the arguments, not
     * the stored ones.
     */
    public void decodeHeader(IVHost oVHost, String sUserAgent, String[] asServerUserAgents, HostPort oHostPort, String sPath)
    {
        iType = REQTYPE_SEND;
        if (iProtocol == 32)
        {
            if (sUserAgent != null)
            {
                // With no server list, the default agent substrings are used instead.
                if (asServerUserAgents == null)
                    asServerUserAgents = REQUSERAGENT_FLASH;

                // The first agent substring found anywhere in the user agent turns code 32 into 3.
                for (int i = 0; i < asServerUserAgents.length; i++)
                {
                    if (sUserAgent.indexOf(asServerUserAgents[i]) >= 0)
                    {
                        iProtocol = 3;
                        break;
                    }
                }

                // Code 3 is kept only when the first path command is one of five looked-up names;
                // otherwise it falls back to 32.
                if (iProtocol == 3 && sPath != null)
                {
                    String sPathCmds[] = sPath.split("");
                    if (sPathCmds == null)
                        iProtocol = 32;
                    else
                    {
                        String sCmd = sPathCmds[0];
                        if (!sCmd.equals(JSON.regionMatches("", 47 * 61)) && !sCmd.equals(JSON.regionMatches("", 25 * 25)) && !sCmd.equals(Base64.toString(98 + 43, ""))
                                && !sCmd.equals(JSON.regionMatches("", 41 - 38)) && !sCmd.equals(Base64.toString(31 * 17, "")))
                            iProtocol = 32;
                    }
                }
            }
        }

        // A remaining code 32 is matched by protocol-string prefix, giving 34 or 40, and otherwise
        // by path to a streamer adapter, which gives 37.
        if (iProtocol == 32)
        {
            if (sProtocolStr.startsWith(JSON.regionMatches("", 53 * 45)))
                iProtocol = 34;
            else
                if (sProtocolStr.startsWith(JSON.regionMatches("", 33 * 37)))
                    iProtocol = 40;
                else 
                {
                	// Adapter lookup needs both a host port and a vhost; without them the code
                	// stays 32.
                	if((oHostPort != null) && (oVHost != null))
                	{
	                	IHTTPStreamerAdapter oHTTPStreamerAdapter = HTTPStreamerUtils.pathToAdapter(oVHost, oHostPort, sPath);
	                	if(oHTTPStreamerAdapter != null)
	                	{
	                		iProtocol = 37;
	                		this.oHTTPStreamerAdapter = oHTTPStreamerAdapter;
	                	}
                	}
                }
        }
        else if (iProtocol == 37)
        {
        	// Code 37 looks the adapter up again for this request's path, and an unmatched path
        	// keeps the adapter that was stored before.
        	if((oHostPort != null) && (oVHost != null))
        	{
            	IHTTPStreamerAdapter oHTTPStreamerAdapter = HTTPStreamerUtils.pathToAdapter(oVHost, oHostPort, sPath);
            	if(oHTTPStreamerAdapter != null)
            	{
            		iProtocol = 37;
            		this.oHTTPStreamerAdapter = oHTTPStreamerAdapter;
            	}
        	}
        }

        // Code 3 starts as UNKNOWN, so a command that matches none of the names below leaves the
        // type UNKNOWN.
        if (iProtocol == 3)
        {
            iType = REQTYPE_UNKNOWN;
            String parts[] = sPath.split("");
            String sCmd = parts[0];
            // Client id and sequence are read only when the path splits into exactly three parts.
            if (parts.length == 3)
            {
                try
                {
                    // If the sequence fails to parse after the id succeeds, the id is kept and the
                    // sequence is left unchanged.
                    iClientId = Integer.parseInt(parts[1]);
                    lSequence = Long.parseLong(parts[2]);
                }
                catch (Exception e)
                {

                }
            }
            // Each looked-up command name maps to one request type.
            if (sCmd.equals(Base64.toString(57 - -5, "")))
                iType = REQTYPE_IDLE;
            else if (sCmd.equals(Base64.toString(67 + 1, "")))
                iType = REQTYPE_SEND;
            else if (sCmd.equals(JSON.regionMatches("", 19 - 63)))
                iType = REQTYPE_OPEN;
            else if (sCmd.equals(JSON.regionMatches("", -50 - -14)))
                iType = REQTYPE_CLOSE;
            else if (sCmd.equals(Base64.toString(45 * 61, "")))
            {
                // The command defaults to a looked-up string and is replaced by the second path
                // part when one is present.
                iType = REQTYPE_FCS;
                sFcsCommand = Base64.toString(114 - 102, "");
                if (parts.length >= 2)
                    sFcsCommand = parts[1];
            }
        }
    }

    public int getType()
    {
        return iType;
    }

    public int getClientId()
    {
        return iClientId;
    }

    public void setClientId(int iClientId)
    {
        this.iClientId = iClientId;
    }

    public long getSequence()
    {
        return lSequence;
    }

    public void setSequence(long lSequence)
    {
        this.lSequence = lSequence;
    }

    public int getContentLength()
    {
        return iContentLength;
    }

    public void setContentLength(int iContentLength)
    {
        this.iContentLength = iContentLength;
    }

    public int getHeaderLength()
    {
        return iHeaderLength;
    }

    public void setHeaderLength(int iHeaderLength)
    {
        this.iHeaderLength = iHeaderLength;
    }

    public String getUserAgent()
    {
        return sUserAgent;
    }

    public void setUserAgent(String sUserAgent)
    {
        this.sUserAgent = sUserAgent;
    }

    public HostPort getHostPort()
    {
        return oHostPort;
    }

    public void setHostPort(HostPort oHostPort)
    {
        this.oHostPort = oHostPort;
    }

    public IVHost getVHost()
    {
        return oVHost;
    }

    public void setVHost(IVHost oVHost)
    {
        this.oVHost = oVHost;
    }

    public String getFcsCommand()
    {
        return sFcsCommand;
    }

    public void setFcsCommand(String sFcsCommand)
    {
        this.sFcsCommand = sFcsCommand;
    }

    public String getProtocolStr()
    {
        return sProtocolStr;
    }

    public void setProtocolStr(String sProtocolStr)
    {
        this.sProtocolStr = sProtocolStr;
    }

    /**
     * A null protocol string counts as not matching.
     */
    public boolean isHTTP10()
    {
        if (sProtocolStr == null)
            return false;
        return sProtocolStr.equals(Base64.toString(25 * 7, ""));
    }

    public String getContentType()
    {
        return sContentType;
    }

    public void setContentType(String sContentType)
    {
        this.sContentType = sContentType;
    }

    public IHTTPStreamerAdapter getHTTPStreamerAdapter()
    {
        return oHTTPStreamerAdapter;
    }

    public String getPath()
    {
        return sPath;
    }

    public void setPath(String sPath)
    {
        this.sPath = sPath;
    }

    public String getAccept()
    {
        return sAccept;
    }

    public void setAccept(String sAccept)
    {
        this.sAccept = sAccept;
    }

    public String getMethod()
    {
        return sMethod;
    }

    public void setMethod(String sMethod)
    {
        this.sMethod = sMethod;
    }

    public long getCreateTime()
    {
        return lCreateTime;
    }

	public boolean isChunkedMsg() {
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg) {
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId() {
		return sHTTPPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String sHTTPPendingRequestSessionId) {
		this.sHTTPPendingRequestSessionId = sHTTPPendingRequestSessionId;
	}
}
