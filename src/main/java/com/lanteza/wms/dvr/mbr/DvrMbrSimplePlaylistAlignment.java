/*
 * A multi-bitrate playlist alignment that settles its configuration once, at construction, from
 * the given stores. It takes the first store's application instance, merges that instance's DVR
 * properties, reads the gap-size and debug settings, and chooses a time scale.
 * recalculateAlignment hands the actual work to a fresh DvrMbrSimpleAlignmentResolver each time it
 * is called.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> sourceBitRates, List<IDvrStreamStore> stores)
	{
		super(sourceBitRates, stores);
		
		// The application instance, and with it the DVR properties, comes from the first store
		// that supplies one.
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : stores)
		{
			if(appInstance == null)
				appInstance = store.getAppInstance();
			// One store without video is enough to switch the whole alignment to type 8.
			if(!store.hasVideo())
				alignmentType = 8;
		}
		
		if(appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			properties.putAll(dvrProperties);
		}
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.toString(5 * 31, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.toString(183 / 48, ""), minimumUtcTimeGapSize);
		// This default uses doDebug as it stands before the next line reads the doDebug property.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.toString(41 * 3, ""), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.regionMatches("", 646 / 93), doDebug);
		
		// A boolean property forces UTC time; otherwise DvrMbrUtils picks the scale from the
		// stores.
		if(properties.getPropertyBoolean(Base64.toString(43 * 17, ""), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	@Override
	public void recalculateAlignment(boolean create)
	{
		// A new resolver per call rereads its logging flags from the current properties.
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		if (create)
			resolver.createAlignment();
		else 
			resolver.updateAlignment();
	}


	
}
