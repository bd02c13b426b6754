package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;

public class TimedTextConversionUtils
{
	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> blocks = new ArrayList<String>();
		if (text == null)
			return blocks;

		String[] parts = text.split("(?i)<br\\s*/?>|\\r?\\n");
		for (int i = 0; i < parts.length; i++)
			blocks.add(parts[i]);
		return blocks;
	}

	public static String removeHtml(String text)
	{
		if (text == null)
			return null;

		String ret = text.replaceAll("<[^>]*>", "");
		ret = ret.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		return ret;
	}

	public static List<String> breakTextIntoLines(String text, int maxChars)
	{
		List<String> lines = new ArrayList<String>();
		if (text == null)
			return lines;

		StringBuffer line = new StringBuffer();
		String[] words = text.trim().split("\\s+");
		for (int i = 0; i < words.length; i++)
		{
			String word = words[i];
			if (word.length() == 0)
				continue;

			if (line.length() > 0 && line.length() + 1 + word.length() > maxChars)
			{
				lines.add(line.toString());
				line.setLength(0);
			}

			while (word.length() > maxChars)
			{
				if (line.length() > 0)
				{
					lines.add(line.toString());
					line.setLength(0);
				}
				lines.add(word.substring(0, maxChars));
				word = word.substring(maxChars);
			}

			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		if (line.length() > 0)
			lines.add(line.toString());
		return lines;
	}
}
