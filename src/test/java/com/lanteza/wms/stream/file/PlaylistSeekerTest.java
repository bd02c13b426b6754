package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class PlaylistSeekerTest
{
	@Test
	public void seekRequestedWhileASeekRunsIsTheOneTheCursorGets() throws Exception
	{
		final CountDownLatch seeking = new CountDownLatch(1);
		final CountDownLatch secondSeek = new CountDownLatch(1);
		MediaStreamFilePlayTest.Reader reader = new MediaStreamFilePlayTest.Reader()
		{
			@Override
			public PlaylistSeekResult seek(long tc, int playMode)
			{
				seeking.countDown();
				try
				{
					secondSeek.await();
				}
				catch (InterruptedException e)
				{
				}
				PlaylistSeekResult result = new PlaylistSeekResult(tc);
				result.setResultTimecode(tc);
				return result;
			}
		};
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(new MediaStreamLive(), reader, cursor);
		seeker.seek(1000, 2);
		Thread thread = new Thread(seeker);
		thread.start();
		seeking.await();
		seeker.seek(3000, 2);
		secondSeek.countDown();
		thread.join(5000);
		assertEquals(3000, cursor.getSeekReqLocation());
		assertEquals(3000, cursor.getSeekResLocation());
	}
}
