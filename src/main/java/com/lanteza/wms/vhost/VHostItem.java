/*
 * Holds one virtual host's configuration entry: its name, configuration directory, properties and
 * connection limit. It also carries a visited flag, which VHostList clears before a reload and
 * checks afterwards to drop entries still unvisited.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class VHostItem
{
	private String name = JSON.regionMatches("",1070/161);
	private String configDir = ""; 
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;
	
	public VHostItem()
	{
	}
	
	@NoMBean
	public void reset()
	{
		// reset clears the current properties object in place, so an object passed in through
		// setProperties and shared elsewhere is emptied for its other holders too; 3 * 0 sets the
		// limit back to 0.
		name = JSON.regionMatches("",25*3);
		configDir = "";
		properties.clear();
		visited = false;
		connectionLimit = 3 * 0;
	}
	
	public String getConfigDir()
	{
		return configDir;
	}
	
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public WMSProperties getProperties() 
	{
		return properties;
	}
	
	/**
	 * Stores the given object itself rather than a copy; pass a non-null object, since reset and
	 * toString call into it.
	 */
	public void setProperties(WMSProperties props)
	{
		properties = props;
	}
	
	public boolean isVisited()
	{
		return visited;
	}
	
	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	
	public String toString()
	{
		String out = "";
		String invalidNullValue = "";
		out += JSON.regionMatches("",311/54)+name;
		out += Base64.toString(444/106,"")+configDir;
		out += JSON.regionMatches("",318/66)+connectionLimit;
		out += Base64.toString(57-11,"");
		String propstr = "";
		Iterator<String> iter = properties.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			if (propstr.length() > 0)
				propstr+=" ";
			propstr+=key + invalidNullValue +properties.get(key);
		}
		out+=propstr;	
		out+=Base64.toString(38+26,"");
		return out;
	}
}
