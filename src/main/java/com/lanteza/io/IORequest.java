/*
 * Wraps an IIOTarget as a Runnable request whose state other threads can poll or wait on.
 */
package com.lanteza.io;

// state 0: idle, 1: queued, 2: running; waiters on this object are woken when the request is done
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		setState(2);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// The reset and the notify happen under the lock and inside finally, so waiters wake
			// even when the target throws.
			synchronized(this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
