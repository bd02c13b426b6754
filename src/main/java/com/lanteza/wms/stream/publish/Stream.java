/*
 * Publishes a playlist of items to one published stream from a background thread. play appends
 * items and starts the thread. run wakes every updateInterval milliseconds, starts the next item's
 * provider when none is active, and calls provider.play until it returns false, then moves on.
 * Playlist, provider and running state change only while lock is held, and closeAndWait stops the
 * thread before closing the provider and the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class Stream implements Runnable
{
	private String name = null;
	private Publisher publisher = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	private IPublishingProvider provider = null;
	private boolean repeat = false;
	private boolean sendOnMetadata = true;
	private int timeOffsetBetweenItems = 0;
	private int updateInterval = 75;
	private Thread thread = null;
	private boolean running = false;
	private Object lock = new Object();

	/**
	 * Returns null when no Publisher can be made for the host and application; nothing is
	 * published until the first play call.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName);
		if (publisher == null)
			return null;
		Stream stream = new Stream();
		stream.name = name;
		stream.publisher = publisher;
		return stream;
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean play(String itemName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			// Reset empties the playlist and drops currentItem, so the new item gets index 0 and
			// the next tick starts it at once because provider is null.
			if (reset)
			{
				playlist.clear();
				closeProvider();
				currentItem = null;
			}
			// The index is the item's position, which startNextItem uses to find its successor.
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));
			// Publishes under this stream's name only while the publisher has no stream yet.
			if (publisher.getStream() == null)
				publisher.publish(name);
			// Only one runner thread at a time; running is set inside lock so a concurrent play
			// cannot start a second one.
			if (!running)
			{
				running = true;
				thread = new Thread(this);
				thread.start();
			}
		}
		return true;
	}

	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (!running)
					break;
				if (provider == null)
					startNextItem();
				// Still null means either the playlist is empty or the chosen item produced no
				// provider; if more items remain, the next tick tries the following one.
				if (provider == null)
				{
					if (isLastItem())
					{
						running = false;
						break;
					}
				}
				else if (!provider.play(publisher))
				{
					// Closing sets provider to null, so the next tick starts the next item unless
					// this was the last.
					closeProvider();
					if (isLastItem())
					{
						running = false;
						break;
					}
				}
			}
			try
			{
				Thread.sleep(updateInterval);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	// no item left to start: the playlist is empty, or it does not repeat and the current item is its last
	private boolean isLastItem()
	{
		return currentItem == null || (!repeat && currentItem.getIndex() + 1 >= playlist.size());
	}

	private void startNextItem()
	{
		if (playlist.size() <= 0)
			return;
		// Wraps with modulo so a repeating playlist goes back to the start; with 3 items, the one
		// after index 2 is (2+1)%3 = 0.
		int index = currentItem == null ? 0 : (currentItem.getIndex() + 1) % playlist.size();
		currentItem = playlist.get(index);
		// A new item's timecodes continue after what has been published: 0 only for the first item
		// when nothing has been sent yet, otherwise the publisher's max timecode plus the gap,
		// e.g. 60000 + 500 = 60500.
		long timeOffset = index == 0 && publisher.getMaxTimecode() <= 0 ? 0 : publisher.getMaxTimecode() + timeOffsetBetweenItems;
		int start = currentItem.getStart();
		IMediaStream liveStream = publisher.getAppInstance().getStreams().getStream(currentItem.getName());
		// A negative start uses a live source when a stream with the item's name exists and is not
		// this publisher's own output. Start -1 with no such stream gives no provider. Any other
		// start reads the item through a media reader and seeks to start x 1000 when start is
		// positive.
		if (start < 0 && liveStream != null && liveStream != publisher.getStream())
			provider = new PublishingProviderLive(publisher, timeOffset, currentItem.getName());
		else if (start != -1)
		{
			provider = new PublishingProviderMediaReader(publisher, timeOffset, currentItem.getName());
			if (start > 0)
				provider.seek(start * 1000L);
		}
		if (provider == null)
			return;
		// Length is applied only when positive, multiplied by 1000; otherwise the provider keeps
		// its own duration.
		if (currentItem.getLength() > 0)
			provider.setDuration(currentItem.getLength() * 1000L);
		provider.setSendOnMetadata(sendOnMetadata);
		provider.setRealTimeStartTime(System.currentTimeMillis());
	}

	private void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
	}

	public void closeAndWait()
	{
		Thread thread = null;
		// running is cleared under lock so run sees it at its next tick and leaves the loop.
		synchronized(lock)
		{
			running = false;
			thread = this.thread;
		}
		try
		{
			// Joined outside lock because run takes lock on every tick and could not finish
			// otherwise; skipped when called from the runner thread, which cannot join itself.
			if (thread != null && thread != Thread.currentThread())
				thread.join();
		}
		catch (InterruptedException e)
		{
		}
		// After the join the runner no longer touches provider or publisher; if the join is
		// interrupted, the closing still happens.
		synchronized(lock)
		{
			closeProvider();
			publisher.unpublish();
			publisher.close();
		}
	}
}
