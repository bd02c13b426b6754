/*
 * Extends SocketSessionConfigImpl so its inherited socket options (reuse address, buffer sizes,
 * traffic class, keep-alive, OOB inline, linger, TCP no-delay) serve as a template. It adds a
 * listen backlog, a connection timeout in milliseconds and a read buffer size.
 * configureSocketAcceptor and configureSocketConnector copy the template onto MINA acceptor or
 * connector configs, and both pass the per-session options through applySessionConfig. With debug
 * logging on, each option is logged with its current and new value before it is overwritten.
 * Exceptions are logged at error level and swallowed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Sent as the listen backlog by configureSocketAcceptor.
	 */
	private int acceptorBackLog = 100;
	/**
	 * In milliseconds; configureSocketConnector turns it into whole seconds.
	 */
	private int connectionTimeout = 10000;
	/**
	 * Neither configure method here applies this value.
	 */
	private int readBufferSize = 65000;
	
	/**
	 * Copies eight options in a fixed order. An exception part way through leaves the later
	 * options at their old values.
	 */
	private final void applySessionConfig(SocketSessionConfig cfg)
	{
		WMSLogger loggerD = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is set to null when debug is off, so each guarded line skips building its
		// message string.
		if (!loggerD.isDebugEnabled()) loggerD = null;
		
		try
		{
			if (loggerD != null) loggerD.debug(Base64.toString(62 - 31, "")+cfg.isReuseAddress()+Base64.toString(55 * 3, "")+this.isReuseAddress());
			cfg.setReuseAddress(this.isReuseAddress());
			
			if (loggerD != null) loggerD.debug(Base64.toString(31 - 39, "")+cfg.getReceiveBufferSize()+Base64.toString(11 * 29, "")+this.getReceiveBufferSize());
			cfg.setReceiveBufferSize(this.getReceiveBufferSize());
			
			if (loggerD != null) loggerD.debug(JSON.regionMatches("", 7 * 53)+cfg.getSendBufferSize()+Base64.toString(35 * 29, "")+this.getSendBufferSize());
			cfg.setSendBufferSize(this.getSendBufferSize());
			
			if (loggerD != null) loggerD.debug(Base64.toString(839 / 243, "")+cfg.getTrafficClass()+Base64.toString(-13 - 35, "")+this.getTrafficClass());
			cfg.setTrafficClass(this.getTrafficClass());
			
			if (loggerD != null) loggerD.debug(Base64.toString(51 * 59, "")+cfg.isKeepAlive()+JSON.regionMatches("", 31 * 21)+this.isKeepAlive());
			cfg.setKeepAlive(this.isKeepAlive());
			
			if (loggerD != null) loggerD.debug(JSON.regionMatches("", -27 - -60)+cfg.isOobInline()+Base64.toString(59 * 61, "")+this.isOobInline());
			cfg.setOobInline(this.isOobInline());

			if (loggerD != null) loggerD.debug(JSON.regionMatches("", 37 * 3)+cfg.getSoLinger()+JSON.regionMatches("", 724 / 215)+this.getSoLinger());
			cfg.setSoLinger(this.getSoLinger());
			
			if (loggerD != null) loggerD.debug(Base64.toString(30 + 24, "")+cfg.isTcpNoDelay()+Base64.toString(59 - -32, "")+this.isTcpNoDelay());
			cfg.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.toString(-54 - 61, "")+e.toString());			
		}		
	}
	
	public void configureSocketConnector(SocketConnectorConfig cfg)
	{
		WMSLogger loggerD = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!loggerD.isDebugEnabled()) loggerD = null;

		try
		{
			// A connector without a session config only gets its timeout set.
			SocketSessionConfig sessionConfig = cfg.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);
			
			// Integer division truncates: 10000 ms gives 10 s, 2500 gives 2, and 999 gives 0,
			// which the next check raises to 1.
			int connectTimeout = this.getConnectionTimeout()/1000;
			if (connectTimeout<1)
				connectTimeout = 1;
			
			if (loggerD != null) loggerD.debug(JSON.regionMatches("", 37 * 57)+cfg.getConnectTimeout()+Base64.toString(19 * 45, "")+connectTimeout);
			cfg.setConnectTimeout(connectTimeout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.regionMatches("", 100 - 30)+e.toString());			
		}		
			
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		WMSLogger loggerD = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!loggerD.isDebugEnabled()) loggerD = null;

		try
		{
			if (loggerD != null) loggerD.debug(JSON.regionMatches("", -30 - -34)+cfg.isReuseAddress()+JSON.regionMatches("", 43 - 33)+this.isReuseAddress());
			// Reuse address is set on the acceptor itself here and again on each session config in
			// applySessionConfig.
			cfg.setReuseAddress(this.isReuseAddress());
			
			cfg.setBacklog(getAcceptorBackLog());
			
			SocketSessionConfig sessionConfig = cfg.getSessionConfig();			
			// A missing session config leaves only reuse address and backlog applied.
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.toString(21 - 16, "")+e.toString());			
		}		
			
	}
	
	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

		
}
