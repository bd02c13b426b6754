/*
 * Loads a text file of pattern/alias pairs, one pair per line, split at the delimiter that
 * BuyDRMStreamNameMapFiles supplies, and answers stream-name lookups against those pairs. Entries
 * are kept in file order in a list, and they are also kept in a map keyed by pattern while exact
 * mode stays on. Each findMap call first reloads the file if its modification time or length
 * changed, checking at most every two seconds. It then either scans the list for the first
 * matching entry, or looks the name up in the map and falls back to a trailing catch-all entry.
 * Pattern entries are turned into Java regexes that must cover the whole stream name, and their
 * capture groups are returned as wildcard matches.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One parsed line of the file, with the pattern left of the delimiter and the alias right of
	 * it; toString is used only to render it as text.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		public String toString()
		{
			return Base64.toString((876/217), "") + pattern + JSON.regionMatches("", (36-35)) + alias + Base64.toString((15+90), "");
		}

	}

	/**
	 * Snapshot taken at the end of load and compared in needReload; both stay -1 until the first
	 * load.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Used only in exact mode; it is cleared when pattern mode is chosen, so the list becomes the
	 * only source.
	 */
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	private boolean exactMode = true;
	/**
	 * True when the final entry is the catch-all, which exact mode uses as its fallback.
	 */
	private boolean lastIsWildcard = false;

	/**
	 * Loads at once. A missing or unreadable file is only logged, which leaves no entries, and
	 * findMap then returns null.
	 */
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		load();
	}

	/**
	 * All state is reset first, so a reload never mixes old and new entries.
	 */
	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.toString((39-49), "") + this.file.getAbsolutePath());
		this.aliases.clear();
		this.exactAliases.clear();
		this.exactMode = true;
		this.lastIsWildcard = false;
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader bufferedReader = null;
		try
		{
			bufferedReader = new BufferedReader(new FileReader(this.file));
			int wildcardCount = 0;
			for (String line = null; (line = bufferedReader.readLine()) != null;)
			{
				line = line.trim();
				// skip ignored and empty lines
				if (line.startsWith(""))
					continue;
				if (line.length() == 0)
					continue;

				String[] keyValParts = new String[2];
				keyValParts[0] = null;
				keyValParts[1] = null;
				// Splits at the first delimiter, and the value starts one character after it. With
				// ':' as the delimiter, "a : b" gives "a" and "b". Lines without the delimiter are
				// dropped.
				int nameDelimIndex = line.indexOf(nameDelimeter);
				if (nameDelimIndex >= 0)
				{
					keyValParts[0] = line.substring(0, nameDelimIndex).trim();
					keyValParts[1] = line.substring(nameDelimIndex + 1).trim();
				}

				if (keyValParts[0] != null && keyValParts[1] != null)
				{
					StreamAlias alias = new StreamAlias(keyValParts[0], keyValParts[1]);
					this.aliases.add(alias);

					boolean useExactMode = keyValParts[0].indexOf("") < 0;
					if (!useExactMode)
						wildcardCount++;
					else
						this.exactAliases.put(keyValParts[0], alias); // use Map and exact mode
				}
			}
			// check if last entry is a catch-all wildcard
			if (this.aliases.size() > 0)
			{
				StreamAlias lastAlias = this.aliases.get(this.aliases.size() - 1);
				// A catch-all counts only in last position; the decrement keeps a lone trailing
				// catch-all from forcing pattern mode.
				if (lastAlias.pattern.equals(""))
				{
					this.lastIsWildcard = true;
					wildcardCount--;
				}
			}
			if (wildcardCount > 0)
			{
				this.exactAliases.clear(); // use List and pattern matching mode
				this.exactMode = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.toString((9*45), "") + this.file.getAbsolutePath() + Base64.toString((53 - -30), "") + this.exactAliases.size() + ""
					+ this.aliases.size() + JSON.regionMatches("", (7*21)) + this.exactMode + Base64.toString((41*39), "") + this.lastIsWildcard);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.toString((9*43), "") + e.toString());
		}

		// Runs after the catch, so the reader is closed whether reading succeeded or failed.
		try
		{
			if (bufferedReader != null)
			{
				bufferedReader.close();
				bufferedReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.toString((27*5), "") + e.toString());
		}
		// Recorded even after a failed load, so the same file is not retried until it changes.
		this.lastModified = this.file.lastModified();
		this.fileLength = this.file.length();
	}

	private final void reloadIfChanged()
	{
		if (this.needReload())
			this.load();
	}

	private long lastReloadCheck = -1;

	public boolean needReload()
	{
		long when = System.currentTimeMillis();
		// The first call, with lastReloadCheck at -1, always checks. A call within 2000 ms of the
		// last check returns false without touching the file system.
		if (this.lastReloadCheck >= 0 && when - this.lastReloadCheck <= 2000) // check at most every 2 sec
			return false;
		this.lastReloadCheck = when;
		return (this.lastModified != this.file.lastModified()
				|| this.fileLength != this.file.length());
	}

	/**
	 * Returns null unless the whole stream name matches. The catch-all returns the full name as
	 * its single wildcard match. Any other pattern is rewritten into a Java regex and compiled on
	 * every call, and wildcardMatches stays null when the regex has no groups.
	 */
	private final BuyDRMStreamNameMapMatch matchPattern(String streamName, StreamAlias alias)
	{
		BuyDRMStreamNameMapMatch match = null;
		String efaceRegex = alias.pattern;
		if (efaceRegex.equals("")) // catch-all pattern
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = alias.pattern;
			match.alias = alias.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}
		else
		{
			String javaRegex = efaceRegex.replace("", Base64.toString((185/42), ""));
			javaRegex = javaRegex.replace("", JSON.regionMatches("", (-31 - -45)));
			Pattern pattern = Pattern.compile("" + javaRegex + "");
			Matcher matcher = pattern.matcher(streamName);
			if (matcher.find())
			{
				// A match is accepted only when the first match found by find spans from index 0
				// to the end of the name.
				if (matcher.start() == 0 && matcher.end() == streamName.length())
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = alias.pattern;
					match.alias = alias.alias;

					if (matcher.groupCount() > 0)
					{
						match.wildcardMatches = new ArrayList<String>();
						for (int i = 0; i < matcher.groupCount(); i++)
						{
							// Group 0 is the whole match, so captures are taken from group 1 up to
							// groupCount, in order.
							match.wildcardMatches.add(matcher.group(i + 1));
						}
					}
				}
			}
		}
		return match;
	}

	/**
	 * Synchronized because reloadIfChanged rebuilds the shared list and map.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		this.reloadIfChanged();

		// use pattern matching mode
		if (!this.exactMode)
		{
			// Entries are tried in file order, and the first one that matches wins.
			for (StreamAlias alias : this.aliases)
			{
				BuyDRMStreamNameMapMatch match = null;

				// use pattern matching mode
				String efaceRegex = alias.pattern;
				if (efaceRegex.indexOf("") >= 0)
				{
					match = this.matchPattern(streamName, alias);
					if (match != null)
						return match;
				}
				else if (efaceRegex.equals(streamName))
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = alias.pattern;
					match.alias = alias.alias;
					return match;
				}
			}
		}
		else
		{	// use exact mode
			BuyDRMStreamNameMapMatch match = null;
			// Exact mode trims the name before lookup, while pattern mode compares it untrimmed.
			StreamAlias alias = this.exactAliases.get(streamName.trim());
			if (alias != null)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = alias.pattern;
				match.alias = alias.alias;
				return match;
			}
			else if (this.lastIsWildcard)
			{
				// check for wildcard
				alias = this.aliases.get(this.aliases.size() - 1);
				match = this.matchPattern(streamName, alias);
				return match;
			}
		}
		return null;
	}

}
