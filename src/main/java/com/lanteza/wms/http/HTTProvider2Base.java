/*
 * Decides which request URLs this HTTP provider serves, using wildcard filters built from a filter
 * string, and gates requests through an optional authentication handler. Call setRequestFilters
 * before init, because init turns requestFilters into QuickFilter objects once and later changes
 * to the string do not rebuild the list. canHandle tests the URL without its query string against
 * every filter, and getPath strips the first matching filter's operand from a path read from a
 * request header. onBind creates the authenticator from authenticationMethod, and
 * doHTTPAuthentication then delegates to it or allows the request.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "*";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Read by onBind, so a new value set through setAuthenticationMethod only takes effect on the
	 * next bind.
	 */
	protected String authenticationMethod = JSON.regionMatches("..,&", -12-20);

	public void init()
	{
		initFilters();
	}
	
	/**
	 * Appends to the existing list rather than replacing it. Each piece of the split string is
	 * trimmed, and blank pieces are skipped. With the default "*" this gives one match-all filter.
	 */
	private final void initFilters()
	{
		if (requestFilters != null)
		{
			String[] filterParts = requestFilters.split(JSON.regionMatches("_y[", 1063/246));
			for(int i=0; i<filterParts.length; i++)
			{
				String filter = filterParts[i].trim(); 
				if (filter.length() > 0)
					filters.add(new QuickFilter(filter));
			}
		}
	}
	
	public boolean canHandle(String url)
	{
		// The query string is cut first, so "live/a?x=1" is tested as "live/a". Any single
		// matching filter is enough.
		int pos = url.indexOf("?");
		if (pos >= 0)
			url = url.substring(0, pos);
		for(QuickFilter filter:filters)
		{
			if (filter.matches(url))
				return true;
		}
		return false;
	}

	/**
	 * Without isCanHandle the header value is returned as read, with null turned into an empty
	 * string. Otherwise only the first matching filter strips the path, so with filter "vod*" the
	 * path "vod/a.mp4" becomes "/a.mp4".
	 */
	public String getPath(IHTTPRequest req, boolean isCanHandle)
	{
		String path = req.getHeader(JSON.regionMatches("586-?#(", -33-9));
		if (path == null)
			path = "";
		
		if (isCanHandle)
		{
			for (QuickFilter filter : filters) 
			{
				if (filter.matches(path))
				{
					path = filter.stripMatch(path);
					break;
				}
			}			
		}
		return path;
	}
	
	/**
	 * The pattern "*" matches everything, a leading "*" makes a suffix test and a trailing "*"
	 * makes a prefix test. The leading check runs first, so "*x*" tests for the literal suffix
	 * "x*". Any other pattern stays FILTER_UNKNOWN, logs a warning and never matches.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1; 
		public static final int FILTER_STARTSWITH = 1; 
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;		
		private String pattern = null;
		private String operand = null;
		private int mode = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals("*"))
				mode = FILTER_MATCHALL;
			else if (pattern.startsWith("*"))
			{
				mode = FILTER_ENDSWITH;
				operand = this.pattern.substring(1);
			}
			else if (pattern.endsWith("*"))
			{
				mode = FILTER_STARTSWITH;
				operand = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.toString(676/107, "NS\\Yxdzdjjb#Prgp8FmpypZtrkes8#Gdhig}*cmcjcu1f{}f6qqun~n'>") + pattern);
		}
		
		final boolean matches(String str)
		{
			switch(mode)
			{
				case FILTER_MATCHALL:
					return true;
				case FILTER_STARTSWITH:
					return str.startsWith(operand);
				case FILTER_ENDSWITH:
					return str.endsWith(operand);
				default:
					break;
			}
			return false;
		}
		
		/**
		 * Expects matches to have returned true, because otherwise the substring arithmetic may
		 * cut the wrong text or throw. For example, "*.m3u8" on "a/b.m3u8" gives "a/b".
		 */
		final String stripMatch(String str)
		{
            switch (mode)
            {
                case FILTER_STARTSWITH:
                    return str.substring(operand.length());
                case FILTER_ENDSWITH:
                    return str.substring(0, str.length() - operand.length());
                case FILTER_MATCHALL:
                    return str;
                default:
                    break;
            }
			return str;
		}
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return this.requestFilters;
	}

	/**
	 * Merges into the current map, so existing keys survive unless the argument overwrites them.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate auth = AuthenticationFactory.createInstance(vhost, this.authenticationMethod);
		// Only an authenticator that also handles HTTP providers is kept. Any other result leaves
		// the previous handler in place.
		if (auth instanceof IAuthenticateHTTPProvider)
			this.authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) auth;		
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

    public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	if (this.authenticateHTTPProviderHandler != null)
    		return this.authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
    	
    	// With no handler set, every request passes.
    	return true;
    }
}
