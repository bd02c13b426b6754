/*
 * Contract for a request whose integer state can be read and set.
 */
package com.lanteza.io;

public interface IIORequest
{
	public int getState();

	public void setState(int state);
}
