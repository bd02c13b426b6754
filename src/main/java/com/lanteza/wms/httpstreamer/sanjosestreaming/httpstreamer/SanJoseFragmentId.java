/*
 * Parses a fragment request path into its parts: session id, bitrate, start timecode, segment and
 * fragment numbers, play window, and an encoded query string. Getters expose the results. For a
 * non-null path, parseURL returns an object even when fields are missing or malformed. Such fields
 * keep their defaults (0, -1 for playDuration, "" for the query string) instead of raising an
 * exception.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode=0;
	private long segmentId=0;
	private long fragmentId=0;
	private long playStart=0;
	private long playDuration=-1;
	private String queryStr = "";

	public static SanJoseFragmentId parseURL(String fullURLPath, boolean mobile)
	{
		SanJoseFragmentId fragmentId = null;

		fragmentId = new SanJoseFragmentId();

		// Text from the suffix marker onward is dropped, but only when the marker is found after
		// the first character.
		int suffixPos = fullURLPath.indexOf("");
		if (suffixPos > 0)
			fullURLPath = fullURLPath.substring(0, suffixPos);

		if (mobile)
		{
			// segment and fragment numbers follow the last separator
			int segmentIdPos = fullURLPath.lastIndexOf("");
			if (segmentIdPos < 0)
				return fragmentId;

			String fragmentInfo = fullURLPath.substring(segmentIdPos + 1).trim();

			fullURLPath = fullURLPath.substring(0, segmentIdPos);

			String[] fragmentInfoAr = fragmentInfo.split(Base64.toString(5 - -23, ""));

			if (fragmentInfoAr.length >= 1)
			{
				// The segment number is read after a three-character prefix, and the fragment
				// number after a four-character one. A four-character element yields an empty
				// number, whose parse failure leaves fragmentId at 0.
				if (fragmentInfoAr[0].length() > 3)
					try
					{
						fragmentId.segmentId = Long.parseLong(fragmentInfoAr[0].substring(3));
					}
					catch (Exception e)
					{
					}
			}
			if (fragmentInfoAr.length >= 2)
			{
				if (fragmentInfoAr[1].length() > 3)
					try
					{
						fragmentId.fragmentId = Long.parseLong(fragmentInfoAr[1].substring(4));
					}
					catch (Exception e)
					{
					}
			}
		}

		// Trailing separators are stripped first, so the last path element holds the field list.
		while (fullURLPath.length() != 0 && fullURLPath.endsWith(""))
			fullURLPath = fullURLPath.substring(0, fullURLPath.lastIndexOf(""));

		int lastSeparatorPos = fullURLPath.lastIndexOf("");
		if (lastSeparatorPos >= 0)
		{
			String fieldInfo = fullURLPath.substring(lastSeparatorPos + 1);

			// Without an end marker in the last element, no fields are parsed and only the
			// defaults (plus any mobile numbers) remain.
			int infoEndPos = fieldInfo.lastIndexOf("");
			if (infoEndPos >= 0)
			{
				fieldInfo = fieldInfo.substring(0, infoEndPos);

				String[] fieldInfoAr = fieldInfo.split("");

				for (int i = 0; i < fieldInfoAr.length; i++)
				{
					String str = fieldInfoAr[i].trim();

					if (str.length() > 0)
					{
						try
						{
							// Each field is picked by its leading prefix, and the first matching
							// branch wins. The prefix (one or two characters) is removed before
							// parsing. A bad field is skipped by the outer catch without affecting
							// the others.
							if (str.startsWith(""))
							{
								fragmentId.sessionId = str.substring(1);
							}
							else if (str.startsWith(""))
								fragmentId.bitrate = Integer.parseInt(str.substring(1));
							else if (str.startsWith(""))
								fragmentId.startTimecode = Long.parseLong(str.substring(1));
							else if (str.startsWith(Base64.toString(98 - 66, "")))
								fragmentId.playStart = Long.parseLong(str.substring(2));
							else if (str.startsWith(Base64.toString(423 / 139, "")))
								fragmentId.playDuration = Long.parseLong(str.substring(2));
							else if (str.startsWith(""))
							{
								// Characters are substituted before Base64 decoding. A null decode
								// leaves queryStr at "", and a charset failure also sets "".
								String encodedQueryStr = str.substring(1);

								encodedQueryStr = encodedQueryStr.replace("", "");
								encodedQueryStr = encodedQueryStr.replace("", "");

								byte[] queryStrBytes = Base64.decode(encodedQueryStr);

								if (queryStrBytes != null)
								{
									try
									{
										fragmentId.queryStr = new String(queryStrBytes, JSON.regionMatches("", 910 / 234));
									}
									catch (Exception e)
									{
										fragmentId.queryStr = "";
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}

		return fragmentId;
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

	@Override
	public String toString()
	{
		// Lists the session id, bitrate, segment, fragment and start timecode. The play window and
		// query string are not included.
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.regionMatches("", 1053 / 167));
		sb.append(JSON.regionMatches("", 6 - 48) + sessionId
				+ "");
		sb.append(Base64.toString(1271 / 188, "") + bitrate
				+ "");
		sb.append(Base64.toString(1072 / 195, "") + segmentId
				+ "");
		sb.append(JSON.regionMatches("", -20 - 19) + fragmentId
				+ "");
		sb.append(JSON.regionMatches("", 58 + 24) + startTimecode
				+ "");
		sb.append("");

		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
