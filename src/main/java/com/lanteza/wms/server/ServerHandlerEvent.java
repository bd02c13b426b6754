/*
 * Immutable record of one handler event: a type code with the message, idle status or exception
 * that belongs to it. Unused parts are null, and every field is set only in the constructor.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
