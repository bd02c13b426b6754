/*
 * Holds the parts of a live stream address (method, domain, port, application, instance and stream
 * name) and converts between them and strings. decodeURL splits its input into pieces and parses
 * each piece with java.net.URI, building one instance for each piece that yields a host.
 * decodeSingleURL runs the same steps on the whole input without splitting it.
 * decodeURLToStreamName keeps only the stream name of the first decoded entry. toString and
 * toLogString join the fields back together, leaving out the path parts that are null or empty.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The URL structure for a MediaCaster live stream.
 *
 */
public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * The initial method comes from the JSON helper; both decoders replace it through setMethod
	 * with the URI scheme, or with their own default when the URI has no scheme.
	 */
	private String method = JSON.regionMatches("", 23 * 29);
	/**
	 * 1935 is also the port the decoders assign when URI.getPort reports -1, meaning no port was
	 * given.
	 */
	private int port = 1935;
	
	public LiveMediaStreamURL() {
	}

	public String getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(String appInstance) {
		this.appInstance = appInstance;
	}
	
	public String getApplication()
	{
		return application;
	}
	
	public void setApplication(String application) {
		this.application = application;
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}

	public String toString()
	{
		// Method, separator, domain and port always appear; each path part is appended only when
		// it is non-null and non-empty, so an instance with only a domain yields just method,
		// separator, domain and port.
		String buf = method + Base64.toString(7 + 32, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			buf += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			buf += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			buf += "" + streamName;

		return buf;
	}

	public String toLogString()
	{
		// Builds the same sequence as toString but uses a separator taken from the JSON helper, so
		// a field added to one builder must also be added to the other.
		String buf = method + JSON.regionMatches("", 117 - 73) + domain + "" + port;
		if (application != null && application.length() > 0)
			buf += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			buf += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			buf += "" + streamName + "";

		return buf;
	}
	
	
	/**
	 * Returns null when decoding throws or yields no entries; with several entries, only the first
	 * one's stream name is used.
	 */
	public static String decodeURLToStreamName(String streamURL) {
		String streamName = null;
		
		LiveMediaStreamURL lmsURLArray[] = LiveMediaStreamURL.decodeURL(streamURL, true);
		if (lmsURLArray != null && lmsURLArray.length>0)
			streamName = lmsURLArray[0].getStreamName();
		
		return streamName;
	}
	
    /**
     * Decodes in stream mode, so a two-segment path is read as application plus stream name.
     */
    public static LiveMediaStreamURL[] decodeURL(String streamURL)
    {
    	return decodeURL(streamURL, true);
    }
    
    /**
     * Returns null rather than an empty array when no piece has a host; a null input throws inside
     * the outer try and is logged, and the method still returns null.
     */
    public static LiveMediaStreamURL[] decodeURL(String streamURL, boolean decodeStreamMode)
    {
    	LiveMediaStreamURL[] urlarray = null;
    	try
        {
            List<LiveMediaStreamURL> list = new ArrayList<LiveMediaStreamURL>();

            // Every piece starts with empty names and port -1, so values from an earlier piece
            // never leak into the next one.
            for(String s1 : streamURL.split(JSON.regionMatches("", -52 - -37)))
            {
                String protocol = "";
                String host = null;
                int port = -1;
                String path = null;
                String applicationName = "";
                String applicationInstance = "";
                String streamName = "";
            	
            	// in stream mode, a stream name found after the markers is cut off before the URL is parsed
            	if (decodeStreamMode)
            	{
                	int stNamePos1 = s1.indexOf(JSON.regionMatches("", 49 * 19));
                	if (stNamePos1 >= 0)
                	{
                		int stNamePos2 = s1.indexOf(Base64.toString(36 - 34, ""),stNamePos1+1);
                		if (stNamePos2 >= 0)
                		{
                			int stNamePos3 = s1.lastIndexOf("",stNamePos2);
                			if (stNamePos3 >= 0)
                			{
                				streamName = s1.substring(stNamePos3+1);
                				s1 = s1.substring(0,stNamePos3);
            					// The stream name has already been taken here, so clearing the
            					// flag makes a two-segment path below be read as application and
            					// instance.
            					decodeStreamMode = false;
                			}
                		}
                	}
            	}
            	
                try 
                {
	                // A parse failure sets host to null in the catch, so the piece is logged and
	                // then dropped instead of producing a partial entry.
	                URI uri = new URI(s1);
	                if(uri.getScheme()!=null)
	                	protocol=uri.getScheme();
	                host = uri.getHost();
	                port = uri.getPort();
	                path = uri.getPath();
	            }
                catch (Exception e)
            	{
            		host = null;
                    WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.toString(697, "")+s1+Base64.toString(151, "")+e.toString());
                    e.printStackTrace();
            	}
                
                // An address given without a port, such as one with scheme, host and a three-part
                // path, ends up with port 1935.
                if (port ==-1)
                	port = 1935;
                
                // A leading slash is removed first so that the split does not produce an empty
                // first segment.
                if(path != null && path.length() > 0)
                {
                    if(path.charAt(0) == '/')
                        path = path.substring(1);
                    String[] paths = path.split(JSON.regionMatches("", -63 - -12));
                    // With segments [app, inst, s1, s2], the application is app, the instance is
                    // inst, and s1 and s2 are appended in order to form the stream name.
                    if(paths.length >= 3)
                    {
                        applicationName = paths[0];
                        applicationInstance = paths[1];
                        streamName = "";

                        for(int i1 = 2; i1 < paths.length; i1++)
                        {
                        	if (streamName.length()>0)
                        		streamName += "";
                        	
                            streamName += paths[i1];
                        }
                    } 
                    else if(paths.length == 2)
                    {
                        // With two segments, the second one becomes the stream name in stream mode
                        // and the instance otherwise.
                        applicationName = paths[0];
                        if (decodeStreamMode)
                        	streamName = paths[1];
                        else
                        	applicationInstance = paths[1];
                    }
                    else if(paths.length == 1)
                    {
                        // With one segment, only the application is set; the instance stays empty.
                        applicationName = paths[0];
                    }
                }

                // Only a URI with an authority part yields a host, so a bare path or a piece that
                // failed to parse adds no entry.
                if (host != null)
                {
	                LiveMediaStreamURL hlsStreamURL = new LiveMediaStreamURL();
	                hlsStreamURL.setMethod(protocol);
	                hlsStreamURL.setDomain(host);
	                hlsStreamURL.setPort(port);
	                hlsStreamURL.setApplication(applicationName);
	                hlsStreamURL.setAppInstance(applicationInstance);
	                hlsStreamURL.setStreamName(streamName);
	                list.add(hlsStreamURL);
                }
            }

            // An empty list leaves urlarray null, which callers such as decodeURLToStreamName
            // check for.
            if (list.size() > 0)
            	urlarray = list.toArray(new LiveMediaStreamURL[0]);
    	}
        catch(Exception e)
        {
           	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.regionMatches("", 39 * 55) + e.toString());
        }
                        
		return urlarray;
   }

    /**
     * Runs the same steps as one iteration of decodeURL on the whole input; returns null when no
     * host is found or when any exception escapes, including for a null input.
     */
    public static LiveMediaStreamURL decodeSingleURL(String streamURL, boolean decodeStreamMode)
    {
    	LiveMediaStreamURL hlsStreamURL = null;
    	
    	try
        {
            // Unlike decodeURL, where a scheme-less piece gets an empty method, this default comes
            // from the Base64 helper, so an input without a scheme keeps it.
            String protocol = Base64.toString(5 * 45, "");
            String host = null;
            int port = -1;
            String path = null;
            
            String applicationName = "";
            String applicationInstance = "";
            String streamName = "";

            String s = streamURL;
        	
        	// in stream mode, a stream name found after the markers is cut off before the URL is parsed
        	if (decodeStreamMode)
        	{
            	int stNamePos1 = s.indexOf(Base64.toString(795 / 213, ""));
            	if (stNamePos1 >= 0)
            	{
            		int stNamePos2 = s.indexOf(JSON.regionMatches("", 5 - -27),stNamePos1+1);
            		if (stNamePos2 >= 0)
            		{
            			// The text after the position found here becomes the stream name, and s
            			// keeps only the part before it for URI parsing.
            			int stNamePos3 = s.lastIndexOf("",stNamePos2);
            			if (stNamePos3 >= 0)
            			{
            				streamName = s.substring(stNamePos3+1);
            				s = s.substring(0,stNamePos3);
        					decodeStreamMode = false;
            			}
            		}
            	}
        	}
        	
            try 
            {
            	URI uri = new URI(s);
                if (uri.getScheme() != null)
                	protocol = uri.getScheme();
                host = uri.getHost();
                port = uri.getPort();
                path = uri.getPath();
            }
            catch (Exception e)
        	{
        		host = null;
                // After logging, host stays null, so the check further down leaves the result
                // null.
                WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.regionMatches("", 53 * 25) + s + Base64.toString(49 - -42, "") + e.toString());
                e.printStackTrace();
        	}
            
            // Applies the same 1935 default as decodeURL when URI.getPort returns -1.
            if (port ==-1)
            	port = 1935;
            
            if(path != null && path.length() > 0)
            {
                if(path.charAt(0) == '/')
                    path = path.substring(1);
                // Splitting follows the same segment rules as decodeURL: three or more segments
                // give application, instance and a joined stream name.
                String[] paths = path.split(Base64.toString(512 / 77, ""));
                if(paths.length >= 3)
                {
                    applicationName = paths[0];
                    applicationInstance = paths[1];
                    // A path of three or more segments replaces any stream name cut off earlier in
                    // stream mode.
                    streamName = "";

                    for(int i1 = 2; i1 < paths.length; i1++)
                    {
                    	if (streamName.length()>0)
                    		streamName += "";
                    	
                        streamName += paths[i1];
                    }
                } 
                else if(paths.length == 2)
                {
                    applicationName = paths[0];
                    if (decodeStreamMode)
                    	streamName = paths[1];
                    else
                    	applicationInstance = paths[1];
                }
                else if(paths.length == 1)
                {
                    applicationName = paths[0];
                }
            }

            // Without a host, no instance is built and null is returned.
            if (host != null)
            {
            	hlsStreamURL = new LiveMediaStreamURL();
            	hlsStreamURL.setMethod(protocol);
            	hlsStreamURL.setDomain(host);
            	hlsStreamURL.setPort(port);
            	hlsStreamURL.setApplication(applicationName);
            	hlsStreamURL.setAppInstance(applicationInstance);
            	hlsStreamURL.setStreamName(streamName);
            }
    	}
        catch(Exception e)
        {
           	WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.toString(-16 - -41, "") + e.toString());
        }

		return hlsStreamURL;
   }
}
