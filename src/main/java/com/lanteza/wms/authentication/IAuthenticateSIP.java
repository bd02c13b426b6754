/*
 * Decides whether a SIP request in an RTP session is authenticated, with the response list also
 * given to the implementation.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses);
}
