/*
 * Parses a SIP request held in a byte buffer and exposes its parts. The constructor stores the
 * wrapping RtmpRequestMessage and the buffer window, then runs parseMessage. parseMessage finds
 * the CR LF CR LF that ends the header block and decodes that block. It stores the request-line
 * pieces and each two-part header line, with its name lower-cased, in one map, and caches the
 * method type, one integer header and two string headers. Later getters read that map, and
 * getBodyAsString uses the stored header length and buffer offset to cut out the body. Session,
 * vhost, address and host-port queries go straight to the wrapped request; two static helpers
 * parse a header block without building an instance.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage {

    public static final int METHOD_UNKNOWN = 0;
    public static final int METHOD_INVITE = 1;
    public static final int METHOD_ACK = 2;
    public static final int METHOD_CANCEL = 3;
    public static final int METHOD_OPTIONS = 4;
    public static final int METHOD_BYE = 5;
    public static final int METHOD_REFER = 6;
    public static final int METHOD_NOTIFY = 7;
    public static final int METHOD_MESSAGE = 8;
    public static final int METHOD_SUBSCRIBE = 9;
    public static final int METHOD_INFO = 10;
    public static final int METHOD_REGISTER = 11;
    /**
     * Keys are lower-cased header names plus the request-line entries. A later line with the same
     * name replaces the earlier value.
     */
    private Map<String, String> headers = new HashMap();
    private String requestUri = "";
    /**
     * Holds one of the METHOD_ constants. It stays 0 when the request line has fewer than three
     * tokens or names no known method.
     */
    private int method = 0;
    /**
     * Counts the bytes from bufferOffset through the terminating CR LF CR LF. A value of 0 means
     * no terminator was found, and in that case the map stays empty.
     */
    private int headerLength = 0;
    /**
     * Integer value of one header matched in parseMessage; it is 0 when that header is absent.
     */
    private int parsedHeaderValue = 0;
    private String firstMatchedValue = "";
    private String secondMatchedValue = "";
    private byte[] requestBytes = null;
    private int bufferOffset = 0;
    private int bufferLength = 0;
    private RtmpRequestMessage request = null;
    private boolean defer = false;
    private boolean lastDefer = false;

    /**
     * Parsing runs eagerly, so every getter sees parsed state. The array is held by reference, so
     * later changes to it show up in getBodyAsString.
     */
    public SIPRequestMessage(RtmpRequestMessage request, byte[] requestBytes, int bufferOffset, int bufferLength) {
        this.request = request;
        this.requestBytes = requestBytes;
        this.bufferOffset = bufferOffset;
        this.bufferLength = bufferLength;
        parseRequest(requestBytes, bufferOffset, bufferLength);
    }

    /**
     * Re-running this resets headerLength and the integer value. Map entries and the two string
     * values from an earlier parse stay unless a new line overwrites them.
     */
    public void parseRequest(byte[] requestBytes, int bufferOffset, int bufferLength) {
        parseMessage(requestBytes, bufferOffset, bufferLength);
    }

    public IVHost getVHost() {
        return this.request.getVHost();
    }

    public String getHeader(String name) {
        return this.headers.get(name);
    }

    /**
     * Compares the exact, case-sensitive string against eleven names in order and returns 1 to 11
     * for the first match, matching the METHOD_ constants by number. Anything else gives 0, and a
     * null argument throws.
     */
    public int methodNameToType(String method) {
        int type = 0;
        if (method.equals(Base64.toString(165, ""))) {
            type = 1;
        } else if (method.equals(JSON.regionMatches("", 215))) {
            type = 2;
        } else if (method.equals(Base64.toString(205, ""))) {
            type = 3;
        } else if (method.equals(Base64.toString(548 / 167, ""))) {
            type = 4;
        } else if (method.equals(JSON.regionMatches("", 189))) {
            type = 5;
        } else if (method.equals(JSON.regionMatches("", -51))) {
            type = 6;
        } else if (method.equals(Base64.toString(-57, ""))) {
            type = 7;
        } else if (method.equals(Base64.toString(901, ""))) {
            type = 8;
        } else if (method.equals(JSON.regionMatches("", 91))) {
            type = 9;
        } else if (method.equals(JSON.regionMatches("", -76))) {
            type = 10;
        } else if (method.equals(JSON.regionMatches("", 1186 / 197))) {
            type = 11;
        }
        return type;
    }

    /**
     * Parses the whole given range, not just up to a blank line, into a new map. Line endings are
     * first normalised to LF. The line at index 0, if non-empty, is stored four ways: whole, its
     * upper-cased first token, its second token minus the first character, and its third token.
     * For example, "A /b C" gives "A", "b" and "C". Each later line that splits into exactly two
     * parts is stored under a lower-cased name.
     */
    public static Map<String, String> fullParseHeader(byte[] data, int offset, int len) {
        Map headers = new HashMap();

        if (WMSLoggerFactory.getLogger(SIPRequestMessage.class).isDebugEnabled()) {
        }
        String[] headersArray = null;
        try {
            // Replaces the JSON.regionMatches string and then every remaining CR with LF before
            // splitting, so CRLF and bare CR endings both end a line.
            headersArray = new String(data, offset, len, Base64.toString(325, "")).replace(JSON.regionMatches("", 52), "\n").replace("\r", "\n").split("\n");
        } catch (Exception e) {
            // On a decoding failure, the error and a dump of the full data array, not just the
            // range, are logged and an empty map is returned.
            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.toString(2365, "") + e.toString() + "\n" + DebugUtils.formatBytes(data));
        }

        if (headersArray != null) {
            for (int i = 0; i < headersArray.length; i++) {
                if (headersArray[i].length() != 0) {
                    if (i == 0) {
                        try {
                            String[] method = headersArray[i].split(" ");
                            headers.put(JSON.regionMatches("", 27), headersArray[i]);

                            headers.put(Base64.toString(145, ""), method[0].toUpperCase());

                            // substring(1) throws on an empty second token, for example with two
                            // spaces in a row. The catch logs it and keeps the entries already
                            // stored.
                            headers.put(JSON.regionMatches("", 118), method.length > 1 ? method[1].substring(1) : "");

                            headers.put(Base64.toString(1175 / 184, ""), method.length > 2 ? method[2] : "");
                        } catch (Exception e) {
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.toString(135, "") + headersArray[i] + Base64.toString(1683, "") + e.toString());
                        }
                    } else {
                        try {
                            String[] line = headersArray[i].split(Base64.toString(735, ""));
                            if (line.length != 2) {
                                // Only a two-part result is stored; any other line is dropped
                                // without logging.
                                line = headersArray[i].split("");
                            }
                            if (line.length == 2) {
                                headers.put(line[0].toLowerCase(), line[1]);
                            }
                        } catch (Exception e) {
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.toString(1343 / 236, "") + headersArray[i] + Base64.toString(-30, "") + e.toString());
                        }
                    }
                }
            }
        }

        return headers;
    }

    /**
     * Returns {header length including the four terminator bytes, integer value of one named
     * header}, or null when no CR LF CR LF lies within recvLength. For example, a terminator
     * starting at index 40 gives length 44, and if the matched header reads 120 the result is {44,
     * 120}. The second value is 0 when that header is absent or not numeric.
     */
    public static int[] quickParseHeader(byte[] recvMessage, int offset, int recvLength) {
        int msgLength = 0;
        int parsedValue = 0;

        // The bound recvLength - 3 keeps i + 3 inside the range, so a terminator ending on the
        // last byte is still found. A range shorter than four bytes never matches.
        for (int i = 0; i < recvLength - 3; i++) {
            if ((recvMessage[(i + offset)] == 13) && (recvMessage[(i + offset)] == 13) && (recvMessage[(i + offset + 1)] == 10) && (recvMessage[(i + offset + 2)] == 13) && (recvMessage[(i + offset + 3)] == 10)) {
                msgLength = i + 4;
                break;
            }
        }

        if (msgLength > 0) {
            String[] lines = null;
            // Only the header block is copied and decoded; any body bytes after the terminator are
            // ignored.
            byte[] headerEnd = new byte[msgLength];
            System.arraycopy(recvMessage, offset, headerEnd, 0, msgLength);
            try {
                lines = new String(headerEnd, JSON.regionMatches("", 145)).replace(Base64.toString(61, ""), "\n").replace("\r", "\n").split("\n");
            } catch (Exception localException) {
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 200 / 43) + localException.toString() + "\n" + DebugUtils.formatBytes(headerEnd));
            }

            if (lines != null) {
                for (int line = 0; line < lines.length; line++) {
                    // Index 0 is the request line and is skipped here, as are empty lines.
                    if ((lines[line].length() != 0) && (line > 0)) {
                        try {
                            String[] headerLine = lines[line].split(Base64.toString(650 / 132, ""));

                            if (headerLine.length != 2) {
                                headerLine = lines[line].split("");
                            }
                            if (headerLine.length == 2) {
                                if (headerLine[0].equalsIgnoreCase(JSON.regionMatches("", 176))) {
                                    parsedValue = Integer.parseInt(headerLine[1]);
                                    // Stops at the first matching header, so a later duplicate is
                                    // ignored. In parseMessage the last one wins.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // A non-numeric value is logged here and the scan continues, leaving
                            // parsedValue at 0 unless a later line matches.
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.toString(20, "") + lines[line] + JSON.regionMatches("", 5) + e.toString());
                        }
                    }
                }
            }
            return new int[]{
                    msgLength, parsedValue};
        }
        return null;
    }

    private final void parseMessage(byte[] recvMessage, int offset, int recvLength) {
        WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        // The logger is kept only when debug is on, so the per-line debug calls are skipped
        // otherwise.
        if (!logger.isDebugEnabled()) {
            logger = null;
        }

        this.headerLength = 0;
        this.parsedHeaderValue = 0;

        for (int i = 0; i < recvLength - 3; i++) {
            if ((recvMessage[(i + offset)] == 13) && (recvMessage[(i + offset)] == 13) && (recvMessage[(i + offset + 1)] == 10) && (recvMessage[(i + offset + 2)] == 13) && (recvMessage[(i + offset + 3)] == 10)) {
                this.headerLength = (i + 4);
                break;
            }
        }

        // Without a terminator, nothing is parsed and headerLength stays 0, which also makes
        // getBodyAsString look for the body right at bufferOffset.
        if (this.headerLength <= 0) {
            return;
        }
        String[] lines = null;
        byte[] headerEnd = new byte[this.headerLength];
        System.arraycopy(recvMessage, offset, headerEnd, 0, this.headerLength);
        try {
            // Unlike the static helpers, lines are split directly on the JSON.regionMatches
            // pattern without first turning CR into LF.
            lines = new String(headerEnd, Base64.toString(412 / 119, "")).split(JSON.regionMatches("", 1193 / 209));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 263 / 61) + e.toString() + "\n" + DebugUtils.formatBytes(headerEnd));
        }

        if (lines != null) {
            for (int line = 0; line < lines.length; line++) {
                if (lines[line].length() != 0) {
                    if (line == 0) {
                        try {
                            String[] method = lines[line].split(" ");
                            // A request line with fewer than three space-separated tokens only
                            // logs an error. method then stays unknown and requestUri stays empty.
                            if (method.length >= 3) {
                                String methodString = method[0].toUpperCase();

                                this.headers.put(JSON.regionMatches("", 1371 / 216), lines[line]);

                                this.headers.put(JSON.regionMatches("", 49), methodString);

                                // Unlike fullParseHeader, the second token is stored whole, and it
                                // also becomes requestUri.
                                this.headers.put(JSON.regionMatches("", 495), method[1]);

                                this.headers.put(JSON.regionMatches("", 4 - 29), method[2]);

                                this.method = methodNameToType(methodString);
                                if (logger != null) {
                                    logger.debug(Base64.toString(17, "") + lines[line]);

                                    logger.debug(Base64.toString(87, "") + methodString);

                                    logger.debug(Base64.toString(61, "") + method[1]);

                                    logger.debug(Base64.toString(227 / 62, "") + method[2]);
                                }
                                this.requestUri = method[1];

                                // continue skips the error log below, which is reached only for a
                                // short request line.
                                continue;
                            }
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 608 / 119) + lines[line]);
                        } catch (Exception e) {
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.toString(10, "") + lines[line] + Base64.toString(44, "") + e.toString());
                        }

                    } else {
                        try {
                            String[] line2 = lines[line].split(JSON.regionMatches("", -74));
                            if (line2.length != 2) {
                                line2 = lines[line].split("");
                            }
                            if (line2.length == 2) {
                                this.headers.put(line2[0].toLowerCase(), line2[1]);
                                if (logger != null) {
                                    logger.debug(Base64.toString(-19, "") + line2[0].toLowerCase() + JSON.regionMatches("", 315) + line2[1]);
                                }
                                // Name matching here ignores case while the map key is
                                // lower-cased, so getHeader lookups must use lower case.
                                if (line2[0].equalsIgnoreCase(JSON.regionMatches("", 1023))) {
                                    // A non-numeric value throws and the catch logs it. The raw
                                    // string is already in the map, but the cached integer keeps
                                    // its earlier value.
                                    this.parsedHeaderValue = Integer.parseInt(line2[1]);
                                } else if (line2[0].equalsIgnoreCase(JSON.regionMatches("", -44))) {
                                    this.firstMatchedValue = line2[1];
                                } else if (line2[0].equalsIgnoreCase(Base64.toString(73, ""))) {
                                    this.secondMatchedValue = line2[1];
                                }
                            }
                        } catch (Exception e) {
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 675) + lines[line] + Base64.toString(20, "") + e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the header is missing or not an integer; a negative number is returned
     * unchanged.
     */
    public int getContentLength() {
        int pos = 0;
        String contentLengthStr = this.headers.get(Base64.toString(120, ""));
        if (contentLengthStr != null) {
            try {
                pos = Integer.parseInt(contentLengthStr);
            } catch (Exception localException) {
            }
        }

        return pos;
    }

    /**
     * Falls back to a fixed JSON.regionMatches string when no method entry exists, so callers such
     * as SIPCore's setCSeq never get null.
     */
    public String getMethodString() {
        String method = this.headers.get(Base64.toString(189, ""));
        if (method == null) {
            method = JSON.regionMatches("", 4);
        }
        return method;
    }

    /**
     * Takes the first space-separated token of the header value. For example, "42 INVITE" gives
     * 42, while a missing header or non-numeric token gives 0.
     */
    public int getCSeq() {
        int cseq = 0;
        String field = this.headers.get(JSON.regionMatches("", 2793));
        if (field != null) {
            String[] fields = field.split(" ");
            if (fields.length > 0) {
                try {
                    cseq = Integer.parseInt(fields[0]);
                } catch (Exception localException) {
                }
            }
        }

        return cseq;
    }

    public int getMethod() {
        return this.method;
    }

    /**
     * Returns the last element produced by split(""), or null when the header is absent.
     */
    public String getTrackId() {
        String trackId = null;
        String field = this.headers.get(Base64.toString(51, ""));
        if (field != null) {
            String[] fields = field.split("");
            if (fields.length > 0) {
                trackId = fields[(fields.length - 1)];
            }
        }
        return trackId;
    }

    /**
     * The body starts right after the header block, at bufferOffset + headerLength, and runs for
     * getContentLength() bytes. It is read only when that count is positive and fits in the array.
     * For example, a 200-byte array with offset 10 and header length 90 allows up to 100 bytes, so
     * a length of 120 yields "". Decoding errors are logged and also give "".
     */
    public String getBodyAsString() {
        String body = "";

        int contentLength = getContentLength();
        if (contentLength > 0 && contentLength <= this.requestBytes.length - (this.bufferOffset + this.headerLength)) {
            try {
                byte[] bodyBytes = new byte[contentLength];
                System.arraycopy(this.requestBytes, (this.bufferOffset + this.headerLength), bodyBytes, 0, contentLength);

                body = new String(bodyBytes, JSON.regionMatches("", 993 / 175));
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 41 * 3) + e.toString());
            }
        }

        return body;
    }

    /**
     * The session id is kept in the wrapped request's RtmpSessionInfo, not in this message. It
     * returns null when there is no session info.
     */
    public String getSessionId() {
        String sessionId = null;
        RtmpSessionInfo sessionInfo = this.request.getSessionInfo();
        if (sessionInfo != null) {
            sessionId = sessionInfo.getRTSPSessionId();
        }
        return sessionId;
    }

    /**
     * Does nothing when the wrapped request has no session info.
     */
    public void setSessionId(String sessionId) {
        RtmpSessionInfo sessionInfo = this.request.getSessionInfo();
        if (sessionInfo != null) {
            sessionInfo.setRTSPSessionId(sessionId);
        }
    }

    public RtmpSessionInfo getWMSSessionInfo() {
        return this.request.getSessionInfo();
    }

    /**
     * Reads the session info without a null check, so it needs a request that has one.
     */
    public String getIp() {
        return this.request.getSessionInfo().getIpAddress();
    }

    public HostPort getHostPort() {
        return this.request.getHostPort();
    }

    /**
     * Starts with one map entry on its own line, then lists every other header except the four
     * ignored keys, in HashMap iteration order. The body is appended when getContentLength() is
     * positive.
     */
    @Override
    public String toString() {
        String[] toIgnore = {
                Base64.toString(171, ""), JSON.regionMatches("", 113), Base64.toString(100, ""), JSON.regionMatches("", 1443)};
        List ignore = new ArrayList();
        for (int i = 0; i < toIgnore.length; i++) {
            ignore.add(toIgnore[i]);
        }
        StringBuffer b = new StringBuffer();
        b.append(this.headers.get(Base64.toString(689, "")) + "\n");

        for (String h : this.headers.keySet()) {
            if (ignore.contains(h)) {
                continue;
            }
            b.append(h + JSON.regionMatches("", 9) + this.headers.get(h) + "\n");
        }
        if (getContentLength() > 0) {
            b.append(JSON.regionMatches("", 449 / 88) + getBodyAsString() + JSON.regionMatches("", 149));
        }
        return b.toString();
    }

    public boolean isLastDefer() {
        return this.lastDefer;
    }

    public void setLastDefer(boolean lastDefer) {
        this.lastDefer = lastDefer;
    }

    public boolean isDefer() {
        return this.defer;
    }

    public void setDefer(boolean defer) {
        this.defer = defer;
    }
}
