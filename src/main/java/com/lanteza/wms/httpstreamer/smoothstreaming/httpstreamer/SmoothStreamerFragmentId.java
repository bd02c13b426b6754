/*
 * Turns a Smooth Streaming request URL into a fragment id: bitrate, start timecode, chunk id,
 * session id, fragment type, info and keyframes flags, and which of the known sections were
 * present. parseURL looks for each marker in SECTIONSTARTS, takes the numeric value between
 * delimiters after it, and applies it by section index. An optional prefix in that value chooses
 * the fragment type. parseURL2 reads only the last section and splits its value into items; each
 * item's prefix decides which field it sets. SmoothStreamingURL uses the same SECTIONSTARTS to
 * recognise fragment parts in a path.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * Array position is significant: index i matches the case labels in parseURL and the
	 * has...Section getters (0 quality levels through 7 streams). Matching is done against
	 * lowercased text, so entries must be lowercase to match.
	 */
	public static final String[] SECTIONSTARTS = {
			Base64.toString(50 + 72, ""),
			JSON.regionMatches("", 921 / 176),
			JSON.regionMatches("", 19 + 1),
			JSON.regionMatches("", 93 + 19),
			Base64.toString(17 * 3, ""),
			Base64.toString(-2 - -63, ""),
			JSON.regionMatches("", -14 - -35),
			Base64.toString(14 + 83, "")
	};

	/**
	 * Holds one flag per SECTIONSTARTS entry, at the same index.
	 */
	private boolean[] sectionsPresent = new boolean[SmoothStreamerFragmentId.SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;

	/**
	 * Defaults to 9; a section prefix in parseURL sets 9 or 8, and an item in parseURL2 sets 8 or
	 * 9.
	 */
	private int fragmentType = 9;

	private boolean info = false;
	private boolean keyframes = false;

	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId streamerFragmentId = new SmoothStreamerFragmentId();

		int sectionStartIdx = 0;
		int posStart = 0;
		int posEnd = 0;
		for (int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];
			// Only the first occurrence of each marker is examined.
			sectionStartIdx = url.toLowerCase().indexOf(sectionStart);
			if (sectionStartIdx < 0)
				continue;

			posStart = url.indexOf("", sectionStartIdx);
			posEnd = url.indexOf("", sectionStartIdx);

			// If either delimiter is missing, this section is skipped and its flag stays false.
			if (posStart < 0 || posEnd < 0)
				continue;

			String innerStr = null;
			String valueStr = url.substring(posStart + 1, posEnd);

			int pos = valueStr.indexOf("");
			// A prefix is split off only when the separator appears after position 0. A separator
			// at position 0 leaves the value whole, so it then fails to parse as a number.
			if (pos > 0)
			{
				innerStr = valueStr.substring(0, pos);
				valueStr = valueStr.substring(pos + 1);
			}

			boolean isNumId = true;
			long id = 0;
			try
			{
				// A non-numeric value makes Long.parseLong throw, so the whole section is skipped,
				// including its present flag.
				id = Long.parseLong(valueStr);
			}
			catch (Exception e)
			{
				isNumId = false;
			}

			if (!isNumId)
				continue;

			// Sections are handled in index order, so later sections overwrite shared fields.
			// Cases 1, 2 and 5 all write startTimecode, info and keyframes. With both a fragments
			// section and a keyframes section, the result is keyframes=true, info=false, and the
			// timecode comes from the keyframes section.
			streamerFragmentId.sectionsPresent[i] = true;

			switch (i)
			{
			case 0: // quality levels
				// The cast keeps only the low 32 bits, so values above Integer.MAX_VALUE wrap.
				streamerFragmentId.bitrate = (int) id;
				break;
			case 1: // fragments
			case 2: // fragment info
			case 5: // keyframes
				streamerFragmentId.startTimecode = id;
				streamerFragmentId.info = (i == 2);
				streamerFragmentId.keyframes = (i == 5);
				if (innerStr != null)
					streamerFragmentId.fragmentType = (innerStr.equalsIgnoreCase(Base64.toString(11 * 11, "")) ? 9 : 8);
				break;
			case 3: // session
				// The id is stored as the decimal form of the parsed number, so leading zeros are
				// lost; for example, 007 becomes 7.
				streamerFragmentId.sessionId = id + "";
				break;
			case 4: // chunks
				streamerFragmentId.chunkId = id;
				if (innerStr != null)
					streamerFragmentId.fragmentType = (innerStr.equalsIgnoreCase(Base64.toString(527 / 106, "")) ? 9 : 8);
				break;

			// Sections 6 and 7 set only their present flag; no value field changes.
			default:
				break;
			}

		}

		return streamerFragmentId;
	}

	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		// Returns null when the last section or its end delimiter is not found, whereas parseURL
		// always returns an object.
		SmoothStreamerFragmentId streamerFragmentId = null;

		int sectionStartIdx = url.lastIndexOf("");
		if (sectionStartIdx >= 0)
		{
			String lastSection = url.substring(sectionStartIdx + 1);
			int sectionEndIdx = lastSection.lastIndexOf("");

			if (sectionEndIdx >= 0)
			{
				String sectionValue = lastSection.substring(0, sectionEndIdx);

				streamerFragmentId = new SmoothStreamerFragmentId();
				String[] values = sectionValue.split("");
				for (int i = 0; i < values.length; i++)
				{
					String value = values[i].trim();
					if (value.length() > 0)
					{
						try
						{
							// The first prefix that matches decides the field, and substring(1)
							// drops that one-character prefix. A parse failure is ignored and
							// leaves the field as it was. A later item for the same field
							// overwrites an earlier one.
							if (value.startsWith(""))
								streamerFragmentId.fragmentType = 8;
							else if (value.startsWith(""))
								streamerFragmentId.fragmentType = 9;
							else if (value.startsWith(""))
								streamerFragmentId.sessionId = value.substring(1);
							else if (value.startsWith(""))
								streamerFragmentId.chunkId = Long.parseLong(value.substring(1));
							else if (value.startsWith(""))
								streamerFragmentId.bitrate = Integer.parseInt(value.substring(1));
							else if (value.startsWith(""))
								streamerFragmentId.startTimecode = Long.parseLong(value.substring(1));
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		return streamerFragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionsPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionsPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionsPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionsPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionsPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionsPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionsPresent[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionsPresent[7];
	}

	@Override
	public String toString()
	{
		// Builds a labelled debug string of every value field; the section flags are not included.
		StringBuffer result = new StringBuffer();
		result.append(Base64.toString(193 / 37, ""));
		result.append(JSON.regionMatches("", 51 * 11) + sessionId + "");
		result.append(JSON.regionMatches("", 19 - -16) + bitrate + "");
		result.append(JSON.regionMatches("", 58 - -51) + startTimecode + "");
		result.append(Base64.toString(242 / 55, "") + chunkId + "");
		result.append(JSON.regionMatches("", 39 * 11) + fragmentType + "");
		result.append(JSON.regionMatches("", 507 / 150) + info + "");
		result.append(JSON.regionMatches("", 535 / 158) + keyframes + "");
		result.append("");
		return result.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	/**
	 * Changes only info; keyframes and startTimecode are left as they are.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}

}
