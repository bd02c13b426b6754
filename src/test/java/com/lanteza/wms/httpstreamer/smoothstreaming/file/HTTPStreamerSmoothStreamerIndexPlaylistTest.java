package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.stream.live.LiveStreamTest;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class HTTPStreamerSmoothStreamerIndexPlaylistTest
{
	// the entries are not opened: each one reports its list bitrate as its audio bitrate
	@Test
	public void firstOfTwoAudioRenditionsIsTheIndexedAudio() throws Exception
	{
		final IApplicationInstance app = LiveStreamTest.startAppInstance("smoothPlaylistVHost");
		File dir = Files.createTempDirectory("smoothPlaylist").toFile();
		app.setStreamStorageDir(dir.getPath());
		FileWriter out = new FileWriter(new File(dir, "multi.smil"));
		out.write("<smil><body><switch><audio src=\"low.mp4\" system-bitrate=\"64000\"/><audio src=\"high.mp4\" system-bitrate=\"128000\"/></switch></body></smil>");
		out.close();

		HTTPStreamerSmoothStreamerIndexPlaylist index = new HTTPStreamerSmoothStreamerIndexPlaylist()
		{
			{
				appInstance = app;
				appContext = new HTTPStreamerApplicationContextSmoothStreamer();
				streamName = "multi";
				streamExt = "smil";
			}

			@Override
			protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
			{
				entry.getMediaInfoAudio().setAudioBitrate(entry.getEntryBitrateTotal());
				return true;
			}
		};
		index.indexFile();

		assertEquals(1, index.audioEntries.size());
		assertEquals("low.mp4", index.audioEntries.get(index.primaryAudio).getStreamName());
	}
}
