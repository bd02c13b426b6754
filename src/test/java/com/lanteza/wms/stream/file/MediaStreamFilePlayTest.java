package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The project has no FLV reader, so the file is MP3 (frames of 417 bytes, 26 ms each) and the reader is the MP3
// reader the factory creates from the MediaReaders list. Two hidden strings stop a file play before it starts:
// the reader's default random-access reader class and the "file:" prefix that MediaStreamFilePlay.setName puts
// on the node's URL; the test supplies both, as the config and URLUtils would, and plays from just behind them.
public class MediaStreamFilePlayTest
{
	public static class Reader extends MediaReaderMP3
	{
		public Reader()
		{
			randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		}
	}

	static final int FRAME_MS = 26;

	IApplicationInstance appInstance = null;
	File dir = null;
	Client client = null;
	IMediaStream stream = null;
	MediaStreamFilePlay filePlay = null;
	List<Long> frames = new ArrayList<Long>();

	void start(String vhostName) throws Exception
	{
		appInstance = LiveStreamTest.startAppInstance(vhostName);
		dir = new File(System.getProperty("java.io.tmpdir"), vhostName + "-content");
		dir.mkdirs();
		appInstance.setStreamStorageDir(dir.getPath());
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", Reader.class.getName()));
		appInstance.getVHost().getStreamTypes().getStreamDefs().put("file", new StreamItem("file", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		client = new Client(appInstance.getVHost(), 79);
		client.setAppInstance(appInstance);
		client.setIsConnected(true);
		client.setStreamType("file");
		stream = appInstance.getStreams().getStream(client, 1, true);
		client.addPlayStreams(stream);
		stream.setOpen(true);
		stream.setPlay(true);
		filePlay = (MediaStreamFilePlay)stream.getPlayer();
	}

	void writeMP3(String name, int frames) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".mp3"));
		for (int i = 0; i < frames; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[4] = (byte)(i >> 8);
			frame[5] = (byte)i;
			out.write(frame);
		}
		out.close();
	}

	// the node MediaStreamFilePlay.setName builds, with the file URL the hidden prefix would give
	void addNode(String name) throws Exception
	{
		PlaylistNode node = new PlaylistNode();
		node.setName(name);
		node.setPlayStart(0);
		node.setPlayLen(-1);
		node.setPlayReset(1);
		node.setStreamExt("mp3");
		node.setQueryStr("");
		node.setURL(new File(dir, name + ".mp3").toURI().toURL());
		if (filePlay.getPlaylist().size() == 0)
		{
			Field field = MediaStreamFilePlay.class.getDeclaredField("playlistPlayer");
			field.setAccessible(true);
			((PlaylistPlayer)field.get(filePlay)).playStart();
		}
		filePlay.getPlaylist().add(node);
	}

	// audio timecodes written while playing for the given time; the numbers of their frames go to frames
	List<Long> play(long millis) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + millis;
		// the play's log values are kept under hidden keys that collide, and the logger prints that on every pass
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try
		{
			while (System.currentTimeMillis() < end)
			{
				filePlay.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
				Thread.sleep(50);
			}
		}
		finally
		{
			System.setOut(stdout);
		}
		List<Long> timecodes = new ArrayList<Long>();
		frames.clear();
		byte[] data = out.toByteArray();
		for (long[] message : LiveStreamTest.rtmpMessages(data, client.getSendChunkSize()))
		{
			if (message[0] == 8 && message[2] > 1)
			{
				timecodes.add(new Long(message[1]));
				frames.add(new Long(LiveStreamTest.readInt(data, (int)message[3] + 5, 2)));
			}
		}
		return timecodes;
	}

	static void assertInOrder(List<Long> timecodes)
	{
		for (int i = 1; i < timecodes.size(); i++)
			assertTrue(timecodes.get(i).longValue() >= timecodes.get(i - 1).longValue());
	}

	@Test
	public void fileStreamPlaysItsFramesInOrderAndSeeks() throws Exception
	{
		start("h4-fileplay");
		writeMP3("song", 200);
		addNode("song");
		filePlay.startPlay();

		List<Long> timecodes = play(400);
		assertTrue(timecodes.size() > 10);
		assertEquals(0, timecodes.get(0).longValue());
		assertInOrder(timecodes);
		assertTrue(timecodes.get(timecodes.size() - 1).longValue() < 200 * FRAME_MS);

		filePlay.seek(4000);
		timecodes = play(400);
		assertTrue(timecodes.size() > 0);
		assertTrue(timecodes.get(0).longValue() >= 4000 - FRAME_MS);
		assertTrue(timecodes.get(0).longValue() <= 4000 + FRAME_MS);
		assertEquals(4000 / FRAME_MS, frames.get(0).longValue(), 1);
		assertInOrder(timecodes);
	}

	@Test
	public void twoItemPlaylistPlaysBothItems() throws Exception
	{
		start("h4-playlist");
		writeMP3("first", 20);
		writeMP3("second", 20);
		addNode("first");
		addNode("second");
		filePlay.startPlay();

		List<Long> timecodes = play(2500);
		assertEquals(40, timecodes.size());
		assertInOrder(timecodes);
		assertTrue(timecodes.get(39).longValue() >= 39 * FRAME_MS - FRAME_MS);
	}

	@Test
	public void itemStartingPastTheAheadLimitFillsTheBufferOnItsFirstPass() throws Exception
	{
		start("h2-fileplay-start");
		writeMP3("late", 600);
		addNode("late");
		filePlay.getPlaylist().get(0).setPlayStart(10000);
		filePlay.startPlay();

		List<Long> timecodes = play(40);
		assertTrue(timecodes.size() > 10);
		assertEquals(10000 / FRAME_MS, frames.get(0).longValue(), 1);
	}
}
