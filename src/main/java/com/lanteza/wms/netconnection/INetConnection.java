/*
 * The contract for one connection. Outgoing calls and pings are built as response functions, and
 * their replies are matched back through call results by index and through ping results by
 * timestamp. Each connection also holds partial request functions, left-over bytes, byte counters
 * and validation state. NetConnection is the implementation shown.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public MediaStreamMap getStreams();
	public String getStreamType();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	/**
	 * A non-null callResult is registered so its reply can be found through getCallResults.
	 */
	public void call(String method, INetConnectionCallResult callResult, Object... params);
	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params);
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectParams);
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);
	/**
	 * Returns the 32-bit timestamp sent with the ping; handlePingResult takes that same value to
	 * settle it.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingTimeStamp, boolean isSuccess);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public void doIdle();
	public int getIdleFrequency();
	public INetConnectionIdle getIdleHandler();
	public INetConnectionCallResult getHandshakeResult();
	public INetConnectionPublisher getPublishHandler();
	public int getHandshake();
	public void setHandshake(int handshake);
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);
	public int getObjectEncoding();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public ResponseFunctions getRespFunctions();
	public List<AMFObj> getReqAMFObjs();
	/**
	 * Partial functions are keyed by cid; adding the same cid replaces the earlier entry.
	 */
	public Map<Integer, RequestFunction> getPartialFunctions();
	public void addPartialFunction(Integer cid, RequestFunction function);
	public void clearPartialFunctions();
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	/**
	 * In NetConnection the bytes are copied, and the three-argument form records cid -1.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);
	public void setLeftOverData(byte[] data, int offset, int len, int cid);
	public void clearLeftOverData();
	public long getTotalInBytes();
	/**
	 * A threshold that rises in fixed steps; NetConnection starts it at 625500 and adds 625500 on
	 * each increment.
	 */
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public void packetComplete();
	public void close();
}
