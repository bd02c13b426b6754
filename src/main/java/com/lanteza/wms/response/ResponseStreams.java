/*
 * Collects the media streams that have play output waiting, and writes it in one pass.
 * addStreamResponse records each stream at most once. output takes a snapshot of the set and
 * clears it under the lock, then asks each stream's player to write into the stream, outside the
 * lock.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	/**
	 * A stream added while this runs goes into the fresh list and is played on the next call. A
	 * stream whose getPlayer returns null is still dropped from the set. The eight-long totals
	 * array is created once per call and shared by every player in this pass.
	 */
	public int output(OutputStream out, IClient client)
	{
		List<IMediaStream> pending = null;
		synchronized (this)
		{
			pending = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}
		int bytesOut = 0;
		long[] totals = new long[8];
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				bytesOut += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), totals);
		}
		return bytesOut;
	}
}
