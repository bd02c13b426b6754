/*
 * An inclusive port range, so for 5000 to 5010 isValid accepts 5010. The defaults cover 0 to
 * 65535.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int min = 0;
	private int max = 65535;

	public DatagramPortRange(int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= min && port <= max;
	}
}
