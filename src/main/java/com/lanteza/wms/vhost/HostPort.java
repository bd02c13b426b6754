/*
 * Holds the settings for one listening endpoint: its port, an optional bound address, processor
 * count, SSL factory class and SSL settings, socket options in a HostPortConfig, the HTTP
 * providers attached to it, and a suspended flag. Setting a domain name or IP string resolves it
 * at once with InetAddress.getByName. An empty string clears the address, and a failed lookup is
 * logged, not thrown, so the previous address stays. The string accessors choose a label in a
 * fixed order: a set text when no address is resolved, else the domain name, else the IP string.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	
	/**
	 * Socket option template for this endpoint; configureSocketAcceptor copies it onto an acceptor
	 * config.
	 */
	private HostPortConfig configuration = new HostPortConfig();
	
	/**
	 * Accepts both provider overloads in insertion order; the getter hands out this live list, not
	 * a copy.
	 */
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Stays null until the first addHTTPStreamerAdapterID call, so getHTTPStreamerAdapterIDs can
	 * return null.
	 */
	private List<String> httpStreamerAdapterIDs = null;
	
	private boolean suspended = false;
	
	public void setDomainName(String domainName)
	{
		try
		{
			// The name is stored before the lookup, so it is kept even when resolution fails and
			// address keeps its old value.
			this.domainName = domainName;
			
			if (domainName.equals(""))
				this.address = null;
			else
				this.address = InetAddress.getByName(domainName);
		}
		catch(Exception e)
		{
			// Only the exception text is logged; callers get no signal that resolution failed.
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.regionMatches("", 34 - -61)+e.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public String getAddressStr()
	{
		String ret = "";
		// With no resolved address the set text wins even if a name or IP string was stored.
		if (this.address == null)
			ret = JSON.regionMatches("", 8 + 74);
		else if (this.domainName != null)
			ret = this.domainName;
		else if (this.ipAddress != null)
			ret = this.ipAddress;
		
		return ret;
	}
	
	public String getAddressRawStr()
	{
		String ret = "";
		// Same preference order as getAddressStr; only the no-address text differs.
		if (this.address == null)
			ret = Base64.toString(561 / 83, "");
		else if (this.domainName != null)
			ret = this.domainName;
		else if (this.ipAddress != null)
			ret = this.ipAddress;
		
		return ret;
	}
	
	public void setIpAddress(String address)
	{
		try
		{
			// Stored before resolving, like setDomainName, so a failed lookup still leaves the
			// string set.
			this.ipAddress = address;
			if (address.equals(""))
				this.address = null;
			else if (address != null)
				this.address = InetAddress.getByName(address);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.regionMatches("", -1 - 43)+e.toString());
		}
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	public String toString(boolean simple)
	{
		String name = "";
		if (simple)
		{
			if (this.address == null)
				name = JSON.regionMatches("", 101 - 80);
			else if (this.domainName != null)
				name = this.domainName;
			else if (this.ipAddress != null)
				name = this.ipAddress;
			
			// The port is appended straight after the name with nothing between, e.g. name
			// "media.local" and port 1935 give "media.local1935".
			return name+""+this.port;
		}
		else
		{
			if (this.address == null)
				name = JSON.regionMatches("", 13 * 55);
			else if (this.domainName != null)
				name = this.domainName;
			else if (this.ipAddress != null)
				name = this.ipAddress;
			
			return name+""+this.port;
			
		}	
	}
	
	@Override
	public String toString()
	{
		// The plain toString uses the non-simple form.
		return toString(false);
	}
	
	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		this.configuration.configureSocketAcceptor(cfg);
	}
	
	public List<IHTTPProvider> getHttpProviders()
	{
		return this.httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider provider)
	{
		this.httpProviders.add(provider);
	}
	
	/**
	 * This overload compiles into the same list, so IHTTPProvider2 instances are kept alongside
	 * plain IHTTPProvider ones.
	 */
	public void addHttpProvider(IHTTPProvider2 provider)
	{
		this.httpProviders.add(provider);
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}
	
	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * @return the httpStreamerAdapterIDs
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	/**
	 * @param httpStreamerAdapterID the httpStreamerAdapterID to add
	 */
	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID)
	{
		// Created on first use; duplicate IDs are not filtered.
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		httpStreamerAdapterIDs.add(httpStreamerAdapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

}
