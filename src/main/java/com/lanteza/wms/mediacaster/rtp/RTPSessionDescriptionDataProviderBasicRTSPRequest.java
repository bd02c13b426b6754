/*
 * Builds an outgoing request message from a start line (command, target, protocol), a set of named
 * headers and an optional byte body. addHeader keeps one value per name in a map and records each
 * name once, in first-insertion order, in a list. toString and getMessage walk that list, so
 * headers come out in the order they were first added. getMessage also adds a body-length header
 * and a default header when none is present, then joins the header text and body bytes into one
 * array. clone copies the state into a new request but clears the handled flag.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
    /**
     * The map holds the current value for each name, and headerNames fixes the output order; the
     * two must change together, which only addHeader does.
     */
    Map<String, String> headers = new HashMap<String, String>();
    List<String> headerNames = new ArrayList<String>();
    /**
     * A null content means the message has no body and gets no length header.
     */
    byte[] content = null;

    String command = JSON.regionMatches("", 8 - -60);
    String target = "";
    String protocol = Base64.toString(39 * 41, "");

    boolean handled = false;
    boolean authResponse = false;
    boolean initialReq = false;
    String trackId = null;

    /**
     * The header map and name list are copied into fresh collections, so later addHeader calls on
     * the copy leave this request unchanged. The content array is shared by reference, not
     * duplicated.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
    {
        RTPSessionDescriptionDataProviderBasicRTSPRequest that = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

        that.headers.putAll(headers);
        that.headerNames.addAll(headerNames);
        that.content = content;
        that.command = command;
        that.target = target;
        that.protocol = protocol;
        // The copy starts unhandled regardless of this request's state, while the other flags and
        // the track id carry over.
        that.handled = false;

        that.authResponse = this.authResponse;
        that.initialReq = this.initialReq;
        that.trackId = this.trackId;

        return that;
    }

    public void addHeader(String name, String value)
    {
        headers.put(name, value);
        // A repeated name overwrites its value but keeps its first position; for example, adding
        // "A"="1", "B"="2", then "A"="3" emits A then B, with A set to 3.
        if (headerNames.contains(name) == false)
            headerNames.add(name);
    }

    public void setCSeq(int seq)
    {
        // The sequence number is stored as decimal text, replacing any earlier value under the
        // same name.
        addHeader(Base64.toString(738/246, ""), "" + seq);
    }

    public boolean containsHeader(String name)
    {
        return headers.containsKey(name);
    }

    public void setContent(byte[] b)
    {
        content = b;
    }

    public void setContent(String sdp)
    {
        // getBytes uses the platform default charset, so the length header later counts encoded
        // bytes, not characters.
        content = sdp.getBytes();
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        // Commands are stored uppercased, and a null argument throws NullPointerException.
        this.command = command.toUpperCase();
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    /**
     * Gives a readable form with newline separators and no body. getMessage uses its own
     * separators and appends the body.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(command + " " + target + " " + protocol + "\n");
        for (String headerName : headerNames)
        {
            String headerValue = headers.get(headerName);
            sb.append(headerName + JSON.regionMatches("", 92 - 54) + headerValue + "\n");
        }
        return sb.toString();
    }

    public byte[] getMessage()
    {
        byte[] buff = null;

        try
        {
            // The length header is recomputed from the current content on every call and stays in
            // the header map afterwards.
            if (content != null)
                addHeader(JSON.regionMatches("", 28 + 106), "" + content.length);

            // The default header is added only when the checked name is absent, so a value set
            // earlier by the caller is kept.
            if (containsHeader(JSON.regionMatches("", 343 / 52)) == false)
                addHeader(Base64.toString(45 * 13, ""), Base64.toString(1142 / 237, "") + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 25 + 52) + ReleaseInfo.getBuildNumber() + "");

            StringBuffer sb = new StringBuffer();
            sb.append(command + " " + target + " " + protocol + JSON.regionMatches("", 1003/148));

            for (String headerName : headerNames)
            {
                String headerValue = headers.get(headerName);
                sb.append(headerName + Base64.toString(1110/216, "") + headerValue + Base64.toString(48 - 45, ""));
            }

            sb.append(Base64.toString(-14 - -12, ""));

            byte[] headerBuff = sb.toString().getBytes();

            // The total is header bytes plus body bytes; for example, a 120-byte header block and
            // a 30-byte body give a 150-byte array with the body starting at offset 120.
            int totalLen = headerBuff.length + (content == null ? 0 : content.length);

            buff = new byte[totalLen];
            int p = 0;
            System.arraycopy(headerBuff, 0, buff, p, headerBuff.length);
            p = p + headerBuff.length;
            if (content != null)
                System.arraycopy(content, 0, buff, p, content.length);
        }
        catch (Exception e)
        {
            // The exception is logged, not rethrown, so the caller receives null if the failure
            // happened before the buffer was allocated.
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.toString(512/135, "") + e.toString());
        }

        return buff;
    }

    public boolean isHandled()
    {
        return handled;
    }

    public void setHandled(boolean handled)
    {
        this.handled = handled;
    }

    public String getTrackId()
    {
        return trackId;
    }

    public void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }

    public boolean isAuthResponse()
    {
        return authResponse;
    }

    public void setAuthResponse(boolean authResponse)
    {
        this.authResponse = authResponse;
    }

    public boolean isInitialReq()
    {
        return initialReq;
    }

    public void setInitialReq(boolean initialReq)
    {
        this.initialReq = initialReq;
    }
}
