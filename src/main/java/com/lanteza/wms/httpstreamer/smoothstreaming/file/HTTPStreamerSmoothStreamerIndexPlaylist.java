/*
 * Builds a Smooth Streaming index from a media list rather than from a single file. indexFile
 * parses the list for this stream, takes its first segment, and turns each rendition whose play
 * alias resolves into an audio or video entry, keyed by a prefix plus a running counter, before
 * handing off to the base class. getStreamNames reports the distinct stream names behind those
 * entries. Parse failures and empty lists are logged, and the base indexFile still runs in every
 * case.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{

	private long bufferSize = 65*1024;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
	}

	/**
	 * Video entry names come first, then any audio names not yet seen; the contains check keeps
	 * each name once, in first-seen order, so an audio fallback entry that shares a video entry's
	 * name adds nothing.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		String streamName = null;

		for (HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}

		for (HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
		{
			streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}

		return streamNames;
	}

	@Override
	public void indexFile()
	{
		// Used only to identify the stream in the log messages below.
		String streamId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			// A null list, a list without a first segment and a segment without renditions each
			// log a warning and add no entries; only the first segment is ever read.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.toString(481 / 107, "") + streamId + JSON.regionMatches("", 267 / 53));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.toString(653 / 99, "") + streamId + JSON.regionMatches("", 76 + 55));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.regionMatches("", 63 * 49) + streamId + Base64.toString(617 / 150, ""));
					}
					else
					{
						String renditionEntryName = null;

						// add audio entries (rendition type 8)
						int entryCount = 0;
						String playAlias = null;
						String playAliasFaux = null;
						for (MediaListRendition rendition : renditions)
						{
							// Renditions reported as audio-only are skipped here and in the video
							// loop.
							if (rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
							{
								playAliasFaux = JSON.regionMatches("", 45 - 36);
								String bitrate = rendition.getBitrateTotal() + "";
								renditionEntryName = "";

								playAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(rendition.getName(), httpStreamerSession);
								// A rendition whose alias does not resolve is skipped without
								// advancing entryCount, so audio keys stay consecutive: with three
								// type-8 renditions where the middle one fails, the keys end in 0
								// and 1.
								if (playAlias != null)
								{
									// The result is split into a stream name at index 0 and an
									// extension at index 1.
									String strArr[] = ModuleUtils.decodeStreamExtension(playAlias, playAliasFaux);
									String streamNameEntry = strArr[0];
									String streamExtEntry = strArr[1];

									boolean cs = streamNameEntry.indexOf(Base64.toString(74 - 11, "")) >= 0;
									int p = streamNameEntry.indexOf("");
									// When the name lacks the marker tested in cs and p is
									// non-negative, the name is cut at p: the text after p goes to
									// renditionEntryName and the text before it stays as the
									// stream name.
									if (!cs && p >= 0)
									{
										renditionEntryName = streamNameEntry.substring(p + 1);
										streamNameEntry = streamNameEntry.substring(0, p);
									}

									// Copies the rendition's bitrates, play window and type; the
									// playlist bitrate is the total bitrate as text, so 128000
									// becomes "128000".
									HTTPStreamerSmoothStreamerIndexEntry entryAudio = new HTTPStreamerSmoothStreamerIndexEntry(streamNameEntry, streamExtEntry, Base64.toString(23 * 25, ""));
									entryAudio.setPlaylistBitrate(bitrate);
									entryAudio.setEntryBitrateTotal(rendition.getBitrateTotal());
									entryAudio.setEntryBitrateAudio(rendition.getBitrateAudio());
									entryAudio.setEntryBitrateVideo(rendition.getBitrateVideo());
									entryAudio.setPlayStart(rendition.getPlayStart());
									entryAudio.setPlayDuration(rendition.getPlayDuration());
									entryAudio.setEntryType(rendition.getType());
									addAudioEntry(JSON.regionMatches("", 50 - -46) + entryCount, entryAudio);
									entryCount++;
								}
							}
						}

						// add video entries (rendition type 9); the first one also serves as audio when no audio entry exists
						int videoCount = 0;
						// Runs after the audio loop so that entryCount already shows whether any
						// audio entry was added.
						for (MediaListRendition rendition : renditions)
						{
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String bitrate = rendition.getBitrateTotal() + "";

								renditionEntryName = "";

								playAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(rendition.getName(), httpStreamerSession);
								if (playAlias != null)
								{
									String strArr[] = ModuleUtils.decodeStreamExtension(playAlias, JSON.regionMatches("", 40 - 16));
									String streamNameEntry = strArr[0];
									String streamExtEntry = strArr[1];
									boolean cs = streamNameEntry.indexOf(JSON.regionMatches("", 18 + 117)) >= 0;
									int p = streamNameEntry.indexOf("");
									if (!cs && p >= 0)
									{
										renditionEntryName = streamNameEntry.substring(p + 1);
										streamNameEntry = streamNameEntry.substring(0, p);
									}

									// videoCount is appended to both the bitrate label and the
									// key, so each resolved video rendition gets a distinct key.
									HTTPStreamerSmoothStreamerIndexEntry entryVideo = new HTTPStreamerSmoothStreamerIndexEntry(streamNameEntry, streamExtEntry, Base64.toString(19 * 21, "") + videoCount);
									entryVideo.setPlaylistBitrate(bitrate);
									entryVideo.setEntryBitrateTotal(rendition.getBitrateTotal());
									entryVideo.setEntryBitrateAudio(rendition.getBitrateAudio());
									entryVideo.setEntryBitrateVideo(rendition.getBitrateVideo());
									entryVideo.setPlayStart(rendition.getPlayStart());
									entryVideo.setPlayDuration(rendition.getPlayDuration());
									entryVideo.setEntryType(rendition.getType());
									addVideoEntry(Base64.toString(99 - 69, "") + videoCount, entryVideo);
									// Only the first resolved video rendition can qualify, and
									// only when the audio loop added nothing. Example: with an
									// 800k and then a 400k video rendition and no audio, the video
									// keys end in 0 and 1, and the 800k rendition is also
									// registered once as the sole audio entry, with no playlist
									// bitrate and entry type 9.
									if (videoCount == 0 && entryCount == 0)
									{
										HTTPStreamerSmoothStreamerIndexEntry entryAudio = new HTTPStreamerSmoothStreamerIndexEntry(streamNameEntry, streamExtEntry, Base64.toString(43 * 53, ""));
										entryAudio.setEntryBitrateTotal(rendition.getBitrateTotal());
										entryAudio.setEntryBitrateAudio(rendition.getBitrateAudio());
										entryAudio.setEntryBitrateVideo(rendition.getBitrateVideo());
										entryAudio.setPlayStart(rendition.getPlayStart());
										entryAudio.setPlayDuration(rendition.getPlayDuration());
										entryAudio.setEntryType(rendition.getType());
										addAudioEntry(JSON.regionMatches("", 44 - 47), entryAudio);
										entryCount++;
									}
									videoCount++;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the exception remain, and the base indexFile still runs below.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.regionMatches("", 68 + 54) + streamId + Base64.toString(-2 - 49, "") + e.toString());
		}

		super.indexFile();
	}

}
