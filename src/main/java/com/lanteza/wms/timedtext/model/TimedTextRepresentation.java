/*
 * Gathers what is parsed for one timed-text source: styles, regions and per-language caption
 * renditions, each in a map keyed by ID. It also holds a name, source and timed-text types,
 * properties and data-track indices. Map and name accessors synchronize on an internal lock
 * exposed by getLock, the data-track methods synchronize on the object itself, and the type fields
 * are unguarded. Adds ignore a null or empty key and a null value, and key listings are copies
 * taken under the lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation {
	private static final Class<TimedTextRepresentation> loggerClass = TimedTextRepresentation.class;

	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;

	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	protected Map<String, TimedTextLanguageRendition> renditions = new HashMap<String, TimedTextLanguageRendition>();
	protected WMSProperties properties = new WMSProperties(); // use getProperties
	/**
	 * Maps a track description to a track index; guarded by the instance monitor, not by lock.
	 */
	private HashMap<String, Integer> dataTrackIndices = new HashMap<String, Integer>();

	protected Object lock = new Object();

	/**
	 * timedTextType is fixed here; there is no setter.
	 */
	public TimedTextRepresentation(String timedTextType) {
		this.timedTextType = timedTextType;
	}

	public Object getLock() {
		return this.lock;
	}

	public WMSProperties getProperties() {
		synchronized (lock) {
			return properties;
		}
	}

	public String getName() {
		synchronized (lock) {
			return name;
		}
	}

	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
		}
	}

	public TimedTextLanguageRendition getLanguageRendition(String languageID) {
		synchronized (lock) {
			// Returns null for an empty map or an unknown language ID.
			if (renditions == null || renditions.isEmpty())
				return null;

			return renditions.get(languageID);
		}
	}

	public void addLanguageRendition(String languageID, TimedTextLanguageRendition describedRendition) {
		synchronized (lock) {
			// commons-lang isEmpty treats null and the empty string alike, so neither can become a
			// key; adding an existing key replaces its value.
			if (StringUtils.isEmpty(languageID) || describedRendition == null)
				return;

			this.renditions.put(languageID, describedRendition);
		}
	}

	public void removeLanguageRendition(String languageID) {
		synchronized (lock) {
			if (StringUtils.isEmpty(languageID))
				return;

			this.renditions.remove(languageID);
		}
	}

	public List<String> getLanguageKeys() {
		// Copying under the lock lets callers iterate without holding it; the order follows
		// HashMap iteration.
		List<String> keys = new ArrayList<String>();
		synchronized (lock) {
			keys.addAll(renditions.keySet());
		}
		return keys;
	}

	public void clearLanguageRenditions() {
		synchronized (lock) {
			renditions.clear();
		}
	}

	public TimedTextStyle getStyle(String id) {
		synchronized (lock) {
			if (styles == null || styles.isEmpty())
				return null;

			return styles.get(id);
		}
	}

	public void addStyle(String id, TimedTextStyle style) {
		synchronized (lock) {
			if (StringUtils.isEmpty(id) || style == null)
				return;

			this.styles.put(id, style);
		}
	}

	public void removeStyle(String id) {
		synchronized (lock) {
			if (StringUtils.isEmpty(id))
				return;

			this.styles.remove(id);
		}
	}

	public List<String> getStyleKeys() {
		List<String> keys = new ArrayList<String>();
		synchronized (lock) {
			keys.addAll(styles.keySet());
		}
		return keys;
	}

	public void clearStyles() {
		synchronized (lock) {
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String id) {
		synchronized (lock) {
			if (regions == null || regions.isEmpty())
				return null;

			return regions.get(id);
		}
	}

	public void addRegion(String id, TimedTextRegion region) {
		synchronized (lock) {
			if (StringUtils.isEmpty(id) || region == null)
				return;

			this.regions.put(id, region);
		}
	}

	public void removeRegion(String id) {
		synchronized (lock) {
			if (StringUtils.isEmpty(id))
				return;

			this.regions.remove(id);
		}
	}

	public List<String> getRegionKeys() {
		List<String> keys = new ArrayList<String>();
		synchronized (lock) {
			keys.addAll(regions.keySet());
		}
		return keys;
	}

	public void clearRegions() {
		synchronized (lock) {
			regions.clear();
		}
	}

	public String getTimedTextType() {
		return timedTextType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceType() {
		return sourceType;
	}

	public synchronized Map<String, Integer> getSourceDataTracksInfo() {
		// Returns the live map rather than a copy.
		return dataTrackIndices;
	}

	public synchronized void addDataTrackIndex(String trackInfo, int index) {
		this.dataTrackIndices.put(trackInfo, index);
	}

	public synchronized int getDataTrackIndex(String trackInfo) {
		// trackInfo must have been added first: an unknown key makes get return null, and unboxing
		// that null throws NullPointerException.
		return dataTrackIndices.get(trackInfo).intValue();
	}

	public String toString() {
		return String.format(JSON.regionMatches("", 11 * 5), Base64.toString(21 * 53, ""), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
}
