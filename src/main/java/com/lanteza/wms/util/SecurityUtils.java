/*
 * Decides whether a caller is allowed by testing the host of an application URI, and then a
 * referrer string, against a list of domain entries. The host is checked first. The referrer is
 * checked only when no entry accepted the host and the referrer is non-empty. Each entry either
 * becomes a regular expression that must span the whole input, or is compared ignoring case. Debug
 * output is written only when the logger has debug enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils {

	
	/**
	 * Returns false at once for a null list. An empty list also ends false, because neither loop
	 * runs.
	 */
	public static boolean checkReferrer(String appName, String referrer, String[] domains)
	{
		if(domains == null)
			return false;
		
		boolean ok = false;
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// The logger is dropped when debug is off, so each later log call only costs a null check.
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (logger != null)
		{
			logger.debug(Base64.toString(33+44,"") + appName + JSON.regionMatches("",373/79) + referrer);
			for (int i=0;i<domains.length;i++)
				logger.debug(JSON.regionMatches("",17*41)+i+JSON.regionMatches("",39+78)+domains[i]);
		}
		
		// ok has not been set yet here, so the host check runs on every call with a non-null list.
		if (!ok)
		{
			// does the URL have a host part?
			URI uri = null;
			try
			{
				// A null or malformed appName throws here. The exception is swallowed, uri stays
				// null, and only the referrer check can succeed.
				uri = new URI(appName);
			}
			catch(Exception e)
			{}
	
			if (uri != null)
			{
				String host = uri.getHost();
				// A relative reference or a name with no authority has no host, so it goes
				// straight to the referrer check.
				if (host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.toString(-33-(-18),""));
						logger.debug(JSON.regionMatches("",46-(-6)) + uri.getScheme());
						logger.debug(Base64.toString(68+96,"") + host);
					}
	
					for (int i=0;i<domains.length;i++)
					{
						// Reset for each entry so that a result from an earlier entry cannot leak
						// into this one.
						ok = false;
	
						if (domains[i].indexOf("") >= 0) 
						{
							String pattern = domains[i];
							pattern = pattern.replace("", JSON.regionMatches("",55*31));
							pattern = pattern.replace("", JSON.regionMatches("",7+125));
							
							pattern = "" + pattern + "";
							
							if (logger != null)
								logger.debug(Base64.toString(305/44,"") + pattern);
							// A syntax error in the built pattern is not caught here and
							// propagates to the caller.
							Pattern p = Pattern.compile(pattern);
							Matcher m = p.matcher(host);
							boolean matchFound = m.find();
							if (matchFound)
							{
								if (logger != null)
									logger.debug(JSON.regionMatches("",1-(-51))+m.start()+""+m.end()+""+host.length());
								// the pattern must cover the whole host
								ok = m.start() == 0 && m.end() == host.length();
							}
						} 
						else if (domains[i].equalsIgnoreCase(host)) 
						{
							// exact string match
							ok = true;
						}
	
						if (ok)
						{
							if (logger != null)
								logger.debug(Base64.toString(-17-47,"")+domains[i]+""+host);
							// Leaving with ok true skips the referrer block below, and the method
							// returns true.
							break;
						} 
						else 
						{
							if (logger != null)
								logger.debug(Base64.toString(9*19,"")+domains[i]+JSON.regionMatches("",424/73)+host);
						}
					}
				}	
			}
		}
		
		if (   !ok
			&& referrer != null && referrer.length() > 0)
		{
			// see if the referrer is a match
			if (logger != null)
				logger.debug(Base64.toString(26-15,""));
	
			// The referrer is matched as a whole string, not parsed for its host.
			for (int i=0;i<domains.length;i++)
			{
				ok = false;
	
				if (domains[i].indexOf("") >= 0) 
				{
					String pattern = domains[i];
					pattern = pattern.replace("", Base64.toString(33*29,""));
					pattern = pattern.replace("", Base64.toString(105+73,""));
					
					pattern = "" + pattern + "";
					if (logger != null)
						logger.debug(Base64.toString(115/34,"") + pattern);
					Pattern p = Pattern.compile(pattern);
					Matcher m = p.matcher(referrer);
					
					boolean matchFound = m.find();
					if (matchFound) 
					{
						if (logger != null)
							logger.debug(Base64.toString(33*59,"")+m.start()+""+m.end()+""+referrer.length());
						// find() alone would accept a substring. For a 20-character referrer, a
						// match from 0 to 20 passes, but one from 8 to 20 fails.
						ok = m.start() == 0 && m.end() == referrer.length();
					}
				} 
				else if (domains[i].equalsIgnoreCase(referrer)) 
				{
					ok = true;
				}
	
				if (ok)
				{
					if (logger != null)
						logger.debug(JSON.regionMatches("",1104/216)+domains[i]+""+referrer);
					return true;
				}
				else
					if (logger != null)
						logger.debug(JSON.regionMatches("",11*45)+domains[i]+JSON.regionMatches("",1353/221)+referrer);
			}
		}
		
		// Reached with true only after a host match. An exhausted referrer loop leaves the last
		// entry's false.
		return ok;
	}

}
