/*
 * Keeps the renditions of a live multi-bitrate list in a LinkedHashMap keyed by bitrate string, so
 * iteration, getBitrates and get(int) follow insertion order. The map methods are synchronized on
 * the playlist, while the audio name, audio bitrate and entry bitrate fields are plain fields
 * beside them. getStreamNames adds the separate audio stream to the rendition names.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the renditions of a live multi-bitrate list, by bitrate string in list order
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a new bitrate assigns an index, equal to the count before it, so "800" then "400"
		// get 0 and 1; replacing an existing bitrate keeps its map position but leaves the new
		// entry's index as it was.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// Copies the values on each call; an index at or past the count gives null.
		List<SmoothStreamingLivePlaylistEntry> list = new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values());
		return index < list.size() ? list.get(index) : null;
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			names.add(entry.getStreamName());
		// The audio stream is appended last, and only when no rendition already uses that name.
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	// re-keys the entries from their list bitrate to the bitrate in the map (old -> new), keeping the order
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (String bitrate : entries.keySet())
		{
			// Bitrates missing from the map keep their key; entry indexes are not updated, and if
			// two old bitrates map to the same new one the later entry takes the earlier one's
			// position.
			String newBitrate = bitrateMap.get(bitrate);
			if (newBitrate == null)
				newBitrate = bitrate;
			SmoothStreamingLivePlaylistEntry entry = entries.get(bitrate);
			entry.setBitrate(newBitrate);
			remapped.put(newBitrate, entry);
		}
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
