package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.toString(13 * 41, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
    	super.init(stream, streams);
		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			mediaCasterType  = props.getPropertyStr(Base64.toString((29 * -1) + 16, ""), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.regionMatches("", (4 * 4) + 3) + mediaCasterType);
		}
    }

    public void startPlay()
    {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("", (8 * -7) + 31));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
    	
		super.startPlay();
    }

    public void switchPlay()
    {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("", (97 / 2) + 32));

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
    }
    
    public void close()
    {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.regionMatches("", (28 / 4) - 1));

		super.close();

        if (parent.isMediaCasterPlay())
        	mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
    }
    
    public int play(OutputStream outputStream,AMFObj amfObj1,AMFObj amfObj2,AMFObj data,long[] sentAndVideoDroppedPlus)
    {
        IMediaStream stream = getParent();
        
        // Get the stream id that the stream was registered under 
        String streamID = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    	// Map the stream name to the proper id instance
    	IMediaStream idStream = getParent().getStreams().getStream(streamID);
    	// If the stream id is not valid, don't use the stream
    	if (idStream == null)
    		return 0;
    	// Play the ID stream
        return super.play(idStream,outputStream,amfObj1,amfObj2,data,sentAndVideoDroppedPlus);
    }
    
    public boolean play()
    {
        IMediaStream stream = getParent();

        // Get the stream id that the stream was registered under 
        String streamID = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    	// Map the stream name to the proper id instance
    	IMediaStream idStream = getParent().getStreams().getStream(streamID);
    	// If the stream id is not valid, don't use the stream
    	if (idStream == null)
    		return false;
    	// Play the ID stream
    	return super.play(idStream);
    }
}
