/*
 * Holds the settings for an MPEG-TS RTP depacketizer in fifteen public fields, each wrapped in an
 * Unitialized holder, and fills them from either a WMSProperties map or a JSON object. Both
 * loadSettings overloads go through the same settings in the same order. For each setting they
 * first test whether a key is present, and only then read, convert and store its value. Settings
 * whose keys are absent are not touched, so a caller may run both loaders in turn, and the later
 * call overrides only the keys it carries. Each setting has its own try block, so a badly typed
 * value drops that setting alone.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

/**
 * There is no constructor and no validation. Every holder starts as a fresh instance and changes
 * only when a loadSettings call stores into it.
 */
public class RTPDePacketizerMPEGTSContext 
{
	/**
	 * The fields are public and written in place by loadSettings, so code that reads them sees
	 * whatever the latest loader call stored.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Unlike most settings, this limit has a single key in each loader rather than a pair.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * The properties loader reads this window by a direct Long cast, so a value stored as an
	 * Integer throws ClassCastException and the field is left unchanged.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	/**
	 * The PID and program ID filters are integers. The properties loader converts them through
	 * MediaCasterStreamContext.getInt, and the JSON loader uses json.getInt.
	 */
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	/**
	 * The language filter is stored as a String, taken by a cast or by getString.
	 */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();

	public void loadSettings(WMSProperties properties)
	{
		// With a null map the method returns before any holder is touched, so every field keeps
		// its prior state.
		if(properties == null)
			return;
		// audio
		try {
			// Two keys can set the same field, and the second test runs after the first, so when
			// both are present the second value is the one kept. If the first key holds Boolean
			// true and the second holds a String, the cast for the second throws after the first
			// set. The exception is swallowed, and audioIsAligned stays true.
			if (properties.containsKey(JSON.regionMatches("", 109 + 49)))
				audioIsAligned.set((Boolean)properties.get(JSON.regionMatches("", 210 / 50)));
			if (properties.containsKey(Base64.toString(18 + 122, "")))
				audioIsAligned.set((Boolean)properties.get(Base64.toString(359 / 72, "")));
		}
		catch(Exception e) {}
		// video
		try {
			// The same two-key order applies here: a later successful set replaces the earlier
			// one.
			if (properties.containsKey(JSON.regionMatches("", -48 - -46)))
				videoIsAligned.set((Boolean)properties.get(Base64.toString(11 + 60, "")));
			if (properties.containsKey(Base64.toString(11 * 11, "")))
				videoIsAligned.set((Boolean)properties.get(Base64.toString(1333 / 254, "")));
		}
		catch(Exception e) {}
		// B-frame adjustment
		try {
			if (properties.containsKey(JSON.regionMatches("", 586 / 141)))
				adjustBFrameTimecodes.set((Boolean)properties.get(JSON.regionMatches("", 1336 / 228)));
			if (properties.containsKey(JSON.regionMatches("", 1055 / 153)))
				adjustBFrameTimecodes.set((Boolean)properties.get(JSON.regionMatches("", 1322 / 233)));
		}
		catch(Exception e) {}
		// drop incomplete video frames
		try {
			// The catch is empty, so a failed read leaves no log. The field quietly keeps whatever
			// it held before this block.
			if (properties.containsKey(JSON.regionMatches("", 43 * 27)))
				dropIncompleteVideoFrames.set((Boolean)properties.get(Base64.toString(37 * 19, "")));
			if (properties.containsKey(Base64.toString(141 / 35, "")))
				dropIncompleteVideoFrames.set((Boolean)properties.get(Base64.toString(-22 - -19, "")));
		}
		catch(Exception e) {}
		// log incomplete video frames
		try {
			if (properties.containsKey(Base64.toString(45 + 69, "")))
				logIncompleteVideoFrames.set((Boolean)properties.get(JSON.regionMatches("", 5 + 17)));
			if (properties.containsKey(Base64.toString(43 * 11, "")))
				logIncompleteVideoFrames.set((Boolean)properties.get(JSON.regionMatches("", 1319 / 206)));
		}
		catch(Exception e) {}				
		// video extension count
		try {
			// The conversion is left to MediaCasterStreamContext.getInt. Any exception it raises
			// is caught below and drops only this one setting.
			if (properties.containsKey(JSON.regionMatches("", 59 * 49)))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(properties.get(Base64.toString(-53 - -62, ""))));
		}
		catch(Exception e) {}
		//MPEG-TS map timecodes to system time
		try {
			// This flag has one key only. A value that is not a Boolean fails the cast and is
			// ignored.
			if (properties.containsKey(Base64.toString(-38 - -18, "")))
				mapTimeToSystemTime.set((Boolean)properties.get(Base64.toString(25 * 11, "")));
		}
		catch(Exception e) {}
		//MPEG-TS window for mapping to system time
		try {
			// Only a Long passes this cast. For example, an Integer 5000 under this key throws,
			// and the window stays as it was.
			if (properties.containsKey(Base64.toString(10 - -61, "")))
				mapTimeToSystemTimeWindow.set((Long)properties.get(Base64.toString(57 + 81, "")));
		}
		catch(Exception e) {}
		//MPEG-TS import AC3
		try {
			// The AC3 import flag follows the same single-key pattern, using a Boolean cast.
			if (properties.containsKey(JSON.regionMatches("", 31 + 16)))
				importAC3.set((Boolean)properties.get(Base64.toString(53 * 43, "")));
		}
		catch(Exception e) {}
		//MPEG-TS Filter by audio PID
		try {
			// Both PID keys go through getInt in sequence, so the second present key decides the
			// final filter.
			if (properties.containsKey(JSON.regionMatches("", 25 * 39)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(Base64.toString(33 * 55, ""))));
			if (properties.containsKey(JSON.regionMatches("", 190 / 32)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(Base64.toString(-8 - 52, ""))));
		} 
		catch(Exception e) {}
		//MPEG-TS Filter by video PID
		try {
			if (properties.containsKey(Base64.toString(93 + 36, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.regionMatches("", 622 / 108))));
			if (properties.containsKey(Base64.toString(1582 / 235, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.regionMatches("", 63 * 17))));
		} 
		catch(Exception e) {}	
		//MPEG-TS Filter by program ID
		try {
			// The program ID filter, like the PID filters, lets the second present key win.
			if (properties.containsKey(JSON.regionMatches("", 41 - 13)))
				programIDFilter.set(MediaCasterStreamContext.getInt(properties.get(Base64.toString(61 - 54, ""))));
			if (properties.containsKey(JSON.regionMatches("", 7 * 11)))
				programIDFilter.set(MediaCasterStreamContext.getInt(properties.get(JSON.regionMatches("", -5 - 51))));
		} 
		catch(Exception e) {}
		//MPEG-TS Filter by language
		try {
			// The String cast means that a non-String value under either key is ignored for that
			// read.
			if (properties.containsKey(JSON.regionMatches("", 48 + 88)))
				audioLanguageFilter.set((String)properties.get(Base64.toString(23 * 47, "")));
			if (properties.containsKey(Base64.toString(19 * 15, "")))
				audioLanguageFilter.set((String)properties.get(JSON.regionMatches("", 47 * 39)));
		} 
		catch(Exception e) {}	
		//MPEG-TS audio bitrate filter
		try {
			// The bitrate blocks use the same paired-key, last-one-wins order as the PID filters.
			if (properties.containsKey(Base64.toString(-50 - -18, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(properties.get(Base64.toString(83 + 28, ""))));
			if (properties.containsKey(Base64.toString(86 + 66, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(properties.get(Base64.toString(919 / 192, ""))));
		} 
		catch(Exception e) {}
		//MPEG-TS video bitrate filter
		try {
			if (properties.containsKey(JSON.regionMatches("", 27 * 61)))
				videoBitrate.set(MediaCasterStreamContext.getInt(properties.get(JSON.regionMatches("", 62 + 63))));
			if (properties.containsKey(Base64.toString(31 * 33, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(properties.get(Base64.toString(1013 / 182, ""))));
		} 
		catch(Exception e) {}
	}
	
	/**
	 * This overload mirrors the properties loader block for block. It reads through typed getters
	 * on JSON instead of casts, and a null object returns before any field changes.
	 */
	public void loadSettings(JSON json)
	{
		if(json == null)
			return;
		// audio
		try {
			// As in the properties loader, a value from the second key replaces one from the
			// first. If the second getter throws, the first value is kept.
			if (json.containsKey(Base64.toString(-10 - 1, "")))
				audioIsAligned.set(json.getBoolean(Base64.toString(-42 - -3, "")));
			if (json.containsKey(Base64.toString(119 - 51, "")))
				audioIsAligned.set(json.getBoolean(JSON.regionMatches("", 43 + 59)));
		}
		catch(Exception e) {}
		// video
		try {
			if (json.containsKey(JSON.regionMatches("", -30 - -60)))
				videoIsAligned.set(json.getBoolean(JSON.regionMatches("", 33 * 9)));
			if (json.containsKey(JSON.regionMatches("", 7 * 35)))
				videoIsAligned.set(json.getBoolean(JSON.regionMatches("", 22 + 6)));
		}
		catch(Exception e) {}
		// B-frame adjustment
		try {
			if (json.containsKey(JSON.regionMatches("", -31 - -55)))
				adjustBFrameTimecodes.set(json.getBoolean(Base64.toString(518 / 121, "")));
			if (json.containsKey(Base64.toString(91 - 33, "")))
				adjustBFrameTimecodes.set(json.getBoolean(Base64.toString(47 * 13, "")));
		}
		catch(Exception e) {}
		// drop incomplete video frames
		try {
			if (json.containsKey(JSON.regionMatches("", 41 + 67)))
				dropIncompleteVideoFrames.set(json.getBoolean(Base64.toString(209 / 47, "")));
			if (json.containsKey(Base64.toString(5 + 31, "")))
				dropIncompleteVideoFrames.set(json.getBoolean(JSON.regionMatches("", 687 / 161)));
		}
		catch(Exception e) {}
		// log incomplete video frames
		try {
			if (json.containsKey(JSON.regionMatches("", 119 - 106)))
				logIncompleteVideoFrames.set(json.getBoolean(Base64.toString(1179 / 175, "")));
			if (json.containsKey(JSON.regionMatches("", 14 + 46)))
				logIncompleteVideoFrames.set(json.getBoolean(Base64.toString(17 * 47, "")));
		}
		catch(Exception e) {}				
		// video extension count
		try {
			// The count comes from json.getInt. Any exception from that getter is swallowed and
			// leaves the field unchanged.
			if (json.containsKey(JSON.regionMatches("", 1019 / 210)))
				videoExtensionCountMax.set(json.getInt(Base64.toString(106 + 96, "")));
		}
		catch(Exception e) {}				
		//MPEG-TS map timecodes to system time
		try {
			if (json.containsKey(JSON.regionMatches("", 37 * 53)))
				mapTimeToSystemTime.set(json.getBoolean(JSON.regionMatches("", 261 / 45)));
		}
		catch(Exception e) {}				
		//MPEG-TS window for mapping to system time
		try {
			// The window is read with getLong, matching the Long type of its holder.
			if (json.containsKey(JSON.regionMatches("", 1363 / 240)))
				mapTimeToSystemTimeWindow.set(json.getLong(JSON.regionMatches("", -24 - 58)));
		}
		catch(Exception e) {}				
		//MPEG-TS import AC3
		try {
			// The AC3 flag has a single key here too, read with getBoolean.
			if (json.containsKey(Base64.toString(46 - -26, "")))
				importAC3.set(json.getBoolean(Base64.toString(45 * 17, "")));
		}
		catch(Exception e) {}				
		//MPEG-TS Filter by audio PID
		try {
			// For the audio PID, when both keys exist, the later getInt result is the one kept.
			if (json.containsKey(JSON.regionMatches("", -41 - -47)))
				audioPIDFilter.set(json.getInt(JSON.regionMatches("", 11 + 108)));
			if (json.containsKey(JSON.regionMatches("", 5 - 62)))
				audioPIDFilter.set(json.getInt(JSON.regionMatches("", 36 - -49)));
		} 
		catch(Exception e) {}
		//MPEG-TS Filter by video PID
		try {
			if (json.containsKey(JSON.regionMatches("", 34 - -43)))
				videoPIDFilter.set(json.getInt(Base64.toString(2 + 68, "")));
			if (json.containsKey(Base64.toString(-21 - -19, "")))
				videoPIDFilter.set(json.getInt(JSON.regionMatches("", 70 + 66)));
		} 
		catch(Exception e) {}	
		//MPEG-TS Filter by program ID
		try {
			// Each of the two program ID keys is tested separately, so either key alone is enough
			// to set the filter.
			if (json.containsKey(Base64.toString(-26 - 49, "")))
				programIDFilter.set(json.getInt(JSON.regionMatches("", -37 - -47)));
			if (json.containsKey(Base64.toString(564 / 95, "")))
				programIDFilter.set(json.getInt(Base64.toString(1101 / 203, "")));
		} 
		catch(Exception e) {}	
		//MPEG-TS Filter by language
		try {
			// getString supplies the language filter. A failure on the second key keeps the value
			// taken from the first.
			if (json.containsKey(Base64.toString(-44 - -37, "")))
				audioLanguageFilter.set(json.getString(Base64.toString(101 + 100, "")));
			if (json.containsKey(Base64.toString(-62 - -8, "")))
				audioLanguageFilter.set(json.getString(JSON.regionMatches("", -42 - 59)));
		} 
		catch(Exception e) {}	
		//MPEG-TS audio bitrate filter
		try {
			if (json.containsKey(JSON.regionMatches("", 435 / 75)))
				audioBitrate.set(json.getInt(JSON.regionMatches("", 45 * 33)));
			if (json.containsKey(JSON.regionMatches("", 41 * 59)))
				audioBitrate.set(json.getInt(Base64.toString(34 - -30, "")));
		} 
		catch(Exception e) {}
		//MPEG-TS video bitrate filter
		try {
			// This is the last block. Its failures, like all the others, are caught locally, so
			// nothing escapes loadSettings.
			if (json.containsKey(JSON.regionMatches("", 13 - -5)))
				videoBitrate.set(json.getInt(Base64.toString(-65 - -63, "")));
			if (json.containsKey(Base64.toString(11 * 49, "")))
				videoBitrate.set(json.getInt(JSON.regionMatches("", 23 * 19)));
		} 
		catch(Exception e) {}
	}
}
