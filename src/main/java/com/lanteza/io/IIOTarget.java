/*
 * Contract for an object that carries out the I/O work of a request.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
