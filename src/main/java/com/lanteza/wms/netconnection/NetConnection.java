/*
 * Implements a connection to a remote host for one application instance. connect gets an IoSession
 * through a NetConnectionConnection shared per vhost in a static map. Calls, the connect call and
 * pings are built as ResponseFunction objects and added to respFunctions. Call callbacks are kept
 * in callResults by index and pings in pingResults by timestamp, so replies can be matched back.
 * checkLastIdlePing keeps a ping going every ten seconds once the handshake reaches 2, while byte
 * counters, the confirm threshold and left-over data carry read state.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class NetConnection implements INetConnection
{
	/**
	 * The step by which the confirm threshold grows.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	public static final long IDLEPINGINTERVAL = 10000;

	/**
	 * Shared by all instances: one NetConnectionConnection per vhost name, guarded by locking the
	 * map itself.
	 */
	private static Map<String, NetConnectionConnection> connections = new HashMap<String, NetConnectionConnection>();

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private IoSession session = null;
	private int handshake = 0;
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	private int objectEncoding = 0;
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	/**
	 * These are streams registered on this connection; getStreams returns the application
	 * instance's map instead.
	 */
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private String streamType = null;
	/**
	 * Set at construction; ping timestamps count milliseconds from this moment.
	 */
	private long connectTime = System.currentTimeMillis();
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter totalIOPerformanceMark = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	private int liveRepeaterCapabilities = 0;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		this.streamType = appInstance.getStreamType();
	}

	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// A null argument keeps any handler set earlier with setHandshakeResult.
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		VHost vhost = (VHost)appInstance.getVHost();
		NetConnectionConnection connection = null;
		synchronized (connections)
		{
			// Lookup and creation share one lock, so two connects on the same vhost get the same
			// instance.
			connection = connections.get(vhost.getName());
			if (connection == null)
			{
				connection = new NetConnectionConnection(vhost);
				connections.put(vhost.getName(), connection);
			}
		}
		// Runs outside the lock, so a slow connect does not block other vhosts.
		session = connection.connect(this, host, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		// Reads the field once, so the null check and the close act on the same session.
		IoSession localSession = session;
		if (localSession != null)
			localSession.close();
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public synchronized void registerStream(IMediaStream stream)
	{
		// Registering a stream twice has no effect.
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized void unregisterStream(IMediaStream stream)
	{
		streams.remove(stream);
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		call(method, (IMediaStream)null, callResult, params);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// Index 0 goes out when no callback is given; otherwise it is the index callResults
		// assigned.
		double methodIndex = 0;
		if (callResult != null)
			methodIndex = callResults.add(callResult);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(method, methodIndex);
		// A null stream sends source 0.
		respFunction.setSrc(stream == null ? 0 : stream.getSrc());
		respFunction.setTimecode(0L);
		AMFData[] amfParams = AMFUtils.convertParams(params);
		// A null result from convertParams adds no body.
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				respFunction.addBody(amfParams[i]);
		}
		respFunctions.add(respFunction);
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectParams)
	{
		ResponseFunction respFunction = new ResponseFunction(this);
		// The connect parameters go in body slot 2, and the message is forced to AMF0.
		respFunction.createDefaultMessage("connect", callResults.add(callResult));
		respFunction.setBody(2, connectParams);
		respFunction.setForceAMF0(true);
		respFunctions.add(respFunction);
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction function)
	{
		// Callbacks are dropped when no target stream is set.
		if (targetStream != null)
			targetStream.handleCallback(function);
	}

	// user control message (type 4) ping request: event 6 with the timestamp to echo
	public int ping(INetConnectionPingResult pingResult)
	{
		// Counted from connectTime and cut to 32 bits: 70000 ms after connect gives body bytes 0,
		// 6, 0x00, 0x01, 0x11, 0x70.
		long pingTime = System.currentTimeMillis() - connectTime;
		int timeStamp = (int)(pingTime & 0xffffffffL);
		byte[] body = {0, 6, (byte)(timeStamp >> 24), (byte)(timeStamp >> 16), (byte)(timeStamp >> 8), (byte)timeStamp};
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.setRetAMFNumber(2);
		respFunction.setType(4);
		respFunction.addData(body, 0, body.length);
		respFunctions.add(respFunction);
		// The send time and timestamp are stored so that handlePingResult and checkPingTimeout can
		// find this ping; checkLastIdlePing passes a null pingResult here.
		pingResults.add(System.currentTimeMillis(), timeStamp, pingResult);
		return timeStamp;
	}

	public void handlePingResult(int pingTimeStamp, boolean isSuccess)
	{
		pingResults.handleResult(this, pingTimeStamp, isSuccess);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// Pings only when the handshake is at least 2 and more than 10000 ms have passed: a last
		// ping at 5000 and a now of 15001 sends one. Because lastIdlePingTime starts at 0, the
		// first eligible check pings at once.
		if (handshake >= 2 && now - lastIdlePingTime > IDLEPINGINTERVAL)
		{
			lastIdlePingTime = now;
			ping(null);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void doIdle()
	{
		IoSession localSession = session;
		// Fires a BOTH_IDLE event down the session's filter chain, so idle handlers run on demand.
		if (localSession != null)
			localSession.getFilterChain().fireSessionIdle(localSession, IdleStatus.BOTH_IDLE);
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public List<AMFObj> getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public Map<Integer, RequestFunction> getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer cid, RequestFunction function)
	{
		partialFunctions.put(cid, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		setLeftOverData(data, offset, len, -1);
	}

	public void setLeftOverData(byte[] data, int offset, int len, int cid)
	{
		leftOverCID = cid;
		// Null data or a non-positive len clears the bytes but still records cid.
		if (data == null || len <= 0)
			leftOverData = null;
		else
		{
			leftOverData = new byte[len];
			// The copy lets the caller reuse its buffer.
			System.arraycopy(data, offset, leftOverData, 0, len);
		}
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		// Snapshots the totals, adds the change since the previous mark to perf, and keeps the
		// snapshot as the new mark, so repeated calls add only new growth. It returns the live
		// counter, not the snapshot.
		IOPerformanceCounter newTotal = totalIOPerformance.clone();
		perf.addDifference(newTotal, totalIOPerformanceMark);
		totalIOPerformanceMark = newTotal;
		return totalIOPerformance;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// 625500 becomes 1251000, then 1876500.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	/**
	 * Does nothing in this class.
	 */
	public void packetComplete()
	{
	}
}
