/*
 * Sends a request header as soon as the network session opens, built from constant text pieces
 * returned by Base64.toString and JSON.regionMatches, plus the path, the remote host address and,
 * if set, the encoded authority. The setters must be called before sessionOpened runs, because the
 * header is built once at that moment. Later changes have no effect on a session that is already
 * open.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Appended directly after the first constant piece; it is empty by default, so an unset path
	 * adds nothing.
	 */
	protected String path = "";
	/**
	 * When null, the whole authority part of the header is left out.
	 */
	protected String authority = null;
	/**
	 * Defaults to true, so the extra header piece is sent unless setICYMetadata(false) is called
	 * first.
	 */
	protected boolean icyMetadata = true;
	
	public ShoutCastSessionHandler(ShoutCastReceiver client, IMediaCasterDataReceiver mediacaster)
	{
		super(client, mediacaster);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		
		// build the request header and send it once the connection is open
		String remoteAddress = Base64.toString(4 + 25, "");
		SocketAddress sa = session.getRemoteAddress();
		if(sa instanceof InetSocketAddress)
			remoteAddress = ((InetSocketAddress)sa).getAddress().getHostAddress();
		
		String httpRequest = Base64.toString(34 + 89, "") + path + Base64.toString(417 / 105, "");
		httpRequest += JSON.regionMatches("", 1346 / 202) + remoteAddress + JSON.regionMatches("", 43 * 59);		
		if(authority != null)
		{
			// authority.getBytes() uses the platform default charset before encoding, so the
			// result for non-ASCII values depends on the JVM default.
			httpRequest += Base64.toString(7 + 56, "") + Base64.encodeBytes(authority.getBytes(), 8) + JSON.regionMatches("", -19 - -1);
		}
		httpRequest += JSON.regionMatches("", -15 - -27);
		
		
		httpRequest += Base64.toString(40 + 87, "");
		
		if(icyMetadata)
		{
			httpRequest += JSON.regionMatches("", 41 * 39);
		}
		
		httpRequest += Base64.toString(115 + 90, "");
		
		httpRequest += Base64.toString(27 * 47, "");

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.regionMatches("", 39 * 29));
		
		// The whole header goes out as one buffer; it is encoded again below only for the byte
		// dump in the debug log.
		ByteBuffer headerBuf = ByteBuffer.wrap(httpRequest.getBytes());

		byte[] headerStr = httpRequest.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(headerStr));

		int timeout = mediaCaster.getMediaCasterDef().getConnectionTimeout();
		// Integer division: a timeout of 12000 gives 12, and any value under 1000 gives 0. The
		// idle time is set before the write, so it already applies when the header goes out.
		session.setIdleTime(IdleStatus.BOTH_IDLE, timeout / 1000);		
		
		session.write(headerBuf);
	}
}
