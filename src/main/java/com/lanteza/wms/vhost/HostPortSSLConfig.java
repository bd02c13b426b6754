/*
 * Holds the SSL settings for a HostPort: keystore path, password and type, SSL protocol name, key
 * manager algorithm, and optional cipher suite and protocol lists. The setters store values as
 * given, without checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	/**
	 * The fields are package-private, so classes in this package can read them without the
	 * getters. Path and password stay null until set.
	 */
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = Base64.toString(401 / 69, "");
	String sslProtocol = Base64.toString(27 - 1, "");
	/**
	 * Defaults to the key manager algorithm constant of the SSL context factory class.
	 */
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	/**
	 * Null means not configured. The setter keeps the caller's array reference, so later changes
	 * to that array show up here.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}
	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}
	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}
	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}
	public String getSSLProtocol()
	{
		return sslProtocol;
	}
	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
	public String getAlgorithm()
	{
		return algorithm;
	}
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}
	public String[] getCipherSuites()
	{
		return cipherSuites;
	}
	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}
	public String[] getProtocols()
	{
		return protocols;
	}
	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
	
}
