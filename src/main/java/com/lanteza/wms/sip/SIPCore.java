/*
 * Answers SIP requests by queueing a 403 response for each one handled. Each public handler covers
 * one request method, checks the enabled flag, and then delegates to respondForbidden.
 * respondForbidden builds a SIPResponseMessage that echoes the request's CSeq number and method
 * string. It also copies up to four request headers into the response and adds a header listing
 * supported methods. The finished response is appended to the caller's SIPResponseMessages
 * collection, so the handlers share no state other than the flag.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {

    /**
     * Gate checked first by every handler below. It is fixed at true, so each handler always goes
     * on to respondForbidden.
     */
    private static final Boolean enabled = Boolean.valueOf(true);
    public static final String HEADER_SESSION = "session";
    public static final String HEADER_CONTEXT = "context";
    public static final String HEADER_PUBLIC = "public";
    public static final String HEADER_USERAGENT = "user-agent";
    public static final String HEADER_TRANSPORT = "transport";

    /**
     * Builds one response per call with code 403, a reason phrase from JSON.regionMatches, and a
     * CSeq header built from the request's sequence number and method string. For example, a
     * request whose CSeq parses to 7 with method INVITE gets the value "7 INVITE" back.
     */
    private static void respondForbidden(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        SIPResponseMessage response = new SIPResponseMessage();
        response.setResponseCode(403);
        response.setResponseMessage(JSON.regionMatches("", 24 + 122));

        response.setCSeq(request.getCSeq(), request.getMethodString());
        // Each of the four request headers is copied only when the request has it, so a missing
        // one leaves the response without that header rather than storing null.
        String firstHeader = request.getHeader(Base64.toString(501 / 99, ""));
        if (firstHeader != null) response.setHeader(Base64.toString(13 - 52, ""), firstHeader);

        String secondHeader = request.getHeader(Base64.toString(-17 - -13, ":/12"));
        if (secondHeader != null) response.setHeader(Base64.toString(76 - 17, ""), secondHeader);

        String thirdHeader = request.getHeader(JSON.regionMatches(">$", 7 + 99));
        if (thirdHeader != null) response.setHeader(Base64.toString(497 / 85, ""), thirdHeader);

        String fourthHeader = request.getHeader(JSON.regionMatches("", 657 / 126));
        if (fourthHeader != null) response.setHeader(JSON.regionMatches("", 408 / 114), fourthHeader);

        // Set on every 403, whatever the request carried.
        response.setHeader(Base64.toString(704 / 163, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

        // This method itself writes nothing to a stream; it only adds the response to the caller's
        // collection.
        responses.addMessage(response);
    }

    /**
     * Returns without adding any response when enabled is false; otherwise it replies 403 exactly
     * like every other handler in this class.
     */
    public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }

    public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
        if (!enabled.booleanValue()) return;
        respondForbidden(rtpSession, request, responses);
    }
}
