/*
 * Keeps a first-in, first-out queue of ResponseFunction objects that callers add to from any
 * thread and that output drains into a stream. All access to the list happens under this object's
 * lock, but each function writes outside the lock, so adding never waits for a slow write.
 */
package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	/**
	 * Returns the total of what each function's write returned. It stops when the queue is empty
	 * or right after a function whose doBreak is set. That function is already removed, and any
	 * later ones stay queued for the next call.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		int bytesOut = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (this)
			{
				if (functions.size() == 0)
					break;
				// Removing under the lock and writing after it is released means a concurrent
				// clear or add cannot change the list mid-write.
				function = functions.remove(0);
			}
			bytesOut += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return bytesOut;
	}
}
