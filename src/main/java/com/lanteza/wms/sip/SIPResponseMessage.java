/*
 * Holds and writes one SIP response: a leading token, status code and reason phrase, a header map,
 * and an optional body buffer. The constructor seeds a header with the server's project, version
 * and build number. Callers set the code, message, CSeq and other headers, may write a body
 * through getOutputStream, and then call serialize. serialize adds a length header for a non-empty
 * body and writes the status line, the headers, a closing line and the body.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage {

    /**
     * Being a HashMap, header order on the wire is unspecified, and setting a name again replaces
     * its value.
     */
    Map<String, String> headers = new HashMap();
    ByteArrayOutputStream body = null;
    DataOutputStream bodyStream = null;
    /**
     * The response stays 200 with the default phrase until a caller sets other values.
     */
    int responseCode = 200;
    String responseMessage = Base64.toString(1045, "");
    /**
     * Written first on the status line by both serialize and toString; callers can change it with
     * setMethod.
     */
    String method = JSON.regionMatches("", 403);

    public SIPResponseMessage() {
        addReleaseInfoHeader();
    }

    private final void addReleaseInfoHeader() {
        this.headers.put(Base64.toString(165, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 2585) + ReleaseInfo.getBuildNumber());
    }

    /**
     * Creates the body buffer on the first call. Later calls return the same stream, so writes
     * accumulate.
     */
    public DataOutput getOutputStream() {
        if (this.body == null) {
            this.body = new ByteArrayOutputStream();
            this.bodyStream = new DataOutputStream(this.body);
        }
        return this.bodyStream;
    }

    public void setHeader(String name, String val) {
        this.headers.put(name, val);
    }

    public String getHeader(String name) {
        return this.headers.get(name);
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return this.responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getMethod() {
        return this.method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Writes cseq and cmd into one header, separated by a space, replacing any earlier value.
     */
    public void setCSeq(int cseq, String cmd) {
        setHeader(Base64.toString(2365, ""), cseq + " " + cmd);
    }

    /**
     * A fixed Base64.toString suffix is appended to the id before it is stored.
     */
    public void setSession(String sessionId) {
        setHeader(JSON.regionMatches("", 387), sessionId + Base64.toString(1, ""));
    }

    public void serialize(OutputStream os) {
        try {
            int contentLength = 0;
            if (this.body != null) {
                contentLength = this.body.size();
            }
            // An empty or never-created body sends no length header, and any earlier value of that
            // header is left as it was.
            if (contentLength > 0) {
                setHeader(JSON.regionMatches("", 513), contentLength + "");
            }
            StringBuffer b = new StringBuffer();
            b.append(method + " " + this.responseCode + " " + this.responseMessage + Base64.toString(53, ""));

            for (String n : this.headers.keySet()) {
                b.append(n + Base64.toString(2021, "") + this.headers.get(n) + Base64.toString(1961, ""));
            }
            b.append(Base64.toString(-11, ""));

            os.write(b.toString().getBytes(JSON.regionMatches("", 747 / 130)));
            if (contentLength > 0) {
                os.write(this.body.toByteArray());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.toString(429, "") + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(method + " " + this.responseCode + " " + this.responseMessage + "\n");

        for (String n : this.headers.keySet()) {
            b.append(n + JSON.regionMatches("", 20) + this.headers.get(n) + "\n");
        }
        // Prints the body bytes to standard output as a side effect instead of adding them to the
        // returned text.
        if (this.body != null) {
            System.out.println(DebugUtils.formatBytes(this.body.toByteArray()));
        }
        return b.toString();
    }
}
