/*
 * Provides file playback for a media stream by delegating to a PlaylistPlayer that works over a
 * shared Playlist. init builds both objects. setName turns a requested stream name into a
 * PlaylistNode and queues it; the node's file URL must lie inside the application's stream storage
 * folder, and queuing the first node starts the player. Seek, pause, play, buffer and reset calls
 * are forwarded to the player. Each of them is skipped while the player is null, which is before
 * init or after shutdown.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Both fields are created in init and cleared by shutdown. While they are null, every
	 * delegating method below returns without effect, and play returns 0 or false.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * This flag starts true and is only read and written through isThrottled and setThrottled.
	 */
	private boolean throttled = true;
    
    public Playlist getPlaylist()
    {
        return playlist;
    }
    
    @Override
    public void init(IMediaStream stream, MediaStreamMap streamMap)
    {
        super.init(stream, streamMap);
		playlist = new Playlist();
        // Each call to init replaces the playlist and player with new, empty ones.
        playlistPlayer = new PlaylistPlayer(playlist, stream);
    }
    
	public void switchName(String name, String startStr, String streamExt, String queryStr, double startNum, double lenNum, int reset)
	{
		if (playlistPlayer == null)
			return;
		
		playlistPlayer.switchName(name, startStr, streamExt, queryStr, startNum, lenNum, reset);
	}
  
	public void stopName(String name, String startStr, String streamExt, String queryStr, double startNum, double lenNum, int reset)
	{
    }
  
	public void setName(String name, String startStr, String streamExt, String queryStr, double startNum, double lenNum, int reset)
	{
		if (playlist == null)
			return;
		
		try
		{
			// Reset means to stop playing the current stream
			if (reset == 1 || reset == 3)
			{
				// Reset values 1 and 3 drop all earlier entries. Any other value appends to what
				// is already queued.
				this.reset(true);
				playlist.clear();
			}

			// Add the node
			PlaylistNode listNode = new PlaylistNode();
			listNode.setName(name);
			listNode.setPlayStart(startNum);
			listNode.setPlayLen(lenNum);
			listNode.setPlayReset(reset);
			listNode.setStreamExt(streamExt);
			listNode.setQueryStr(queryStr);
		    String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
		    // The file name joins the name and extension with a dot. For example, name
		    // "clips/intro" with extension "mp4" gives "clips/intro.mp4", relative to the storage
		    // path.
		    String fileName = name + "." + listNode.getStreamExt();
		    // Both the raw form and the URL-decoded form must resolve inside the storage folder.
		    // "../a" and "%2e%2e/a" both land outside it and raise FileNotFoundException, which
		    // the catch below logs, so no node is added.
		    if (!isInsideFolder(storagePath, fileName) || !isInsideFolder(storagePath, decodePath(fileName)))
		    	throw new FileNotFoundException(name);
		    String base = URLUtils.pathToFileURL(storagePath);
	    	listNode.setURL(new URL(base + "/" + fileName));

	    	// The player is started only for the first node, before that node is added. Later
	    	// calls just append.
	    	if (playlist.size() == 0)
	    		playlistPlayer.playStart();
			
			playlist.add(listNode);
		}
		catch (Exception e)
		{
			// Any failure, such as a rejected path or a malformed URL, is logged and not rethrown,
			// and the node is not added. A list already cleared by a reset stays empty.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.toString(-75,"") + e.toString());
		}
	}

	/**
	 * Both paths are canonicalized, which resolves "." and ".." segments. The target is accepted
	 * only if it equals the base or lies below it. A null base means the process working
	 * directory, and an IOException reaches setName's catch.
	 */
	private static boolean isInsideFolder(String basePath, String relPath) throws IOException
	{
		File baseDir = new File(basePath == null ? "" : basePath).getAbsoluteFile();
		String canonicalBase = baseDir.getCanonicalPath();
		String canonicalPath = new File(baseDir, relPath).getCanonicalPath();
		// The trailing separator stops sibling folders from passing the prefix test. For example,
		// base "/media" must not accept "/media2/a.flv".
		String prefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
		return canonicalPath.equals(canonicalBase) || canonicalPath.startsWith(prefix);
	}

	/**
	 * Decodes %XX escapes as UTF-8 and turns "+" into a space. On a decoding error, such as a
	 * malformed "%zz", the input is returned unchanged.
	 */
	private static String decodePath(String path)
	{
		try
		{
			return URLDecoder.decode(path, "UTF-8");
		}
		catch (Exception e)
		{
			return path;
		}
	}

	public void seek(int offset)
	{
		if (playlistPlayer == null)
			return;

		playlistPlayer.seek(offset);
	}

	public void pause(int pause, long position)
	{
		if (playlistPlayer == null)
			return;

		playlistPlayer.pause(pause, position);
	}

	public void pauseRaw(int pause, long position)
	{
		if (playlistPlayer == null)
			return;

		playlistPlayer.pauseRaw(pause, position);
	}

    /**
     * Returns 0 without writing anything when the parent stream is closed or there is no player.
     * Otherwise it returns the player's result.
     */
    public int play(OutputStream clientOut, AMFObj value, AMFObj value2, AMFObj value3, long[] timeOffset)
    {
    	if (!super.parent.isOpen())
    		return 0;

    	if (playlistPlayer != null)
    	{
    		return playlistPlayer.play(super.parent, clientOut, value, value2, value3, timeOffset);
    	}
    	
    	return 0;
    }

    public boolean play()
    {
    	if (!super.parent.isOpen())
    		return false;
    	
    	if (playlistPlayer != null)
    	{
    		return true;
    	}
    	return false;
    }

	@Override
	public void setBufferTime(int time)
	{
		super.setBufferTime(time);
		
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(time);
	}

	public void resetNoLookup()
	{
		// This is the same as reset(true), so the player is asked to close its files.
		reset(true);
	}

	public void reset(boolean closeFiles)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(closeFiles);
	}

    public void shutdown()
    {
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		// Nulling both fields makes every later delegating call a no-op. init must run again
		// before playback can resume.
		playlistPlayer = null;

		if (playlist != null)
			playlist.clear();
		playlist = null;
    }
    
    public void close()
    {
    }

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}
	
	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}
	
	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}
	
	public double length()
	{
		double length = 0.0;
		if (playlistPlayer != null)
			length = playlistPlayer.length();
		return length;
	}
	
	public long size()
	{
		long size = 0L;
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		return size;
	}
}
