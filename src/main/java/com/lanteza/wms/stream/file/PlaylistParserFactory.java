/*
 * Creates a PlaylistParser by reflection from a fully qualified class name, using the class's
 * no-argument constructor. Any failure is logged with its stack trace and null is returned, so
 * callers must check the result. Failures include an unknown class, a class that cannot be
 * instantiated, or one that is not a PlaylistParser.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	static public PlaylistParser getInstance(String className)
	{
        PlaylistParser playlistParser = null;

        try
        {
	        Class<?> playlistParserClass = Class.forName(className);
	        if (playlistParserClass == null)
	        {
	    		WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.regionMatches("",-49) + className);
	        }
	        else
	        {
	        	// The cast is checked here, so a class of the wrong type lands in the catch with a
	        	// ClassCastException.
	        	playlistParser = (PlaylistParser)playlistParserClass.newInstance();
	        	if (playlistParser == null)
	        	{
	        		WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.toString(166,"") + className);
	        	}
	        }
        }
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.regionMatches("",62) + className + JSON.regionMatches("",129) + e.toString());
    		e.printStackTrace();
        }

        return playlistParser;
	}
}
