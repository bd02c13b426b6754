/*
 * Watches the health of each media caster's stream and force-resets casters whose streams turn
 * unhealthy. onAppStart loads monitor thresholds from the application properties and registers the
 * module as the application's media caster validator. onValidateMediaCaster lazily builds one
 * MediaStreamMonitor per stream, polls it and records unhealthy casters in badStreams.
 * onValidateMediaCastersStop drains that set and resets either the failed casters alone or, when
 * name-group reset is enabled, every caster named by the groups those streams belong to, widened
 * transitively. The monitors and badStreams collections are shared across callbacks and are
 * guarded by synchronizing on each collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{

	/**
	 * Start and running timeouts; like the tolerances below, they are copied into each
	 * MediaStreamMonitor only when it is created.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;

	protected boolean streamMonitorVideoTCToleranceEnable = false;		// enable/disable the following time code tolerance checks
	protected int streamMonitorVideoTCPosTolerance = 3000;				// time code positive (jump forward) tolerance
	protected int streamMonitorVideoTCNegTolerance = -500;				// time code negative (jump backward) tolerance

	protected boolean streamMonitorAudioTCToleranceEnable = false;		// enable/disable the following time code tolerance checks
	protected int streamMonitorAudioTCPosTolerance = 3000;				// time code positive (jump forward) tolerance
	protected int streamMonitorAudioTCNegTolerance = -500;				// time code negative (jump backward) tolerance

	protected boolean streamMonitorDataTCToleranceEnable = false;		// enable/disable the following time code tolerance checks
	protected int streamMonitorDataTCPosTolerance = 3000;				// time code positive (jump forward) tolerance
	protected int streamMonitorDataTCNegTolerance = -500;				// time code negative (jump backward) tolerance

	protected boolean streamMonitorAVSyncToleranceEnable = false;			// enable/disable the following audio/video sync check
	protected int streamMonitorAVSyncTolerance = 1500;							// time code delta between audio and video tolerance

	/**
	 * Per-track timeouts default to zero and are passed to each monitor unchanged; how zero is
	 * treated is up to MediaStreamMonitor.
	 */
	protected int streamMonitorVideoStartTimeout = 0;			// video start timeout
	protected int streamMonitorVideoTimeout = 0;				// video timeout
	protected int streamMonitorAudioStartTimeout = 0;			// audio start timeout
	protected int streamMonitorAudioTimeout = 0;				// audio timeout

	/**
	 * When true, onValidateMediaCastersStop resets every caster reachable through the name groups
	 * of a bad stream instead of just the failed caster.
	 */
	protected boolean streamMonitorResetNameGroups = false;

	/**
	 * Also turns on debugLog in each newly created monitor and makes onAppStart log the effective
	 * settings.
	 */
	protected boolean streamMonitorDebug = false;						// debug log
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream. Entries are created in getOrCreateMonitor, removed in
	 * onStreamDestroy and all dropped in onAppStop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current validation pass. Being a set, a caster flagged
	 * twice is still reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
    
	public ModuleMediaCasterStreamMonitorAdvanced()
	{
		super();
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Kept so getOrCreateMonitor can put the context string in its log line.
		this.appInstance = appInstance;

		getLogger().info(Base64.toString(61 + 124, "")+appInstance.getContextStr()+"");

		WMSProperties props = appInstance.getProperties();
		
		// Each read passes the current field value as the default, so a missing property leaves
		// the initializer value in place.
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.toString(31 * 23, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.toString(907 / 161, ""), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.regionMatches("", -16 - 39), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(JSON.regionMatches("", 662 / 99), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.toString(32 + 97, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(JSON.regionMatches("", 76 + 99), streamMonitorAudioTimeout);
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.regionMatches("", 819 / 139), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.regionMatches("", -11 - 14), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.toString(551 / 82, ""), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(JSON.regionMatches("", 88 - 79), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.toString(15 * 35, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(JSON.regionMatches("", -19 - -38), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.toString(106 + 7, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.regionMatches("", 63 + 2), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(JSON.regionMatches("", -51 - -26), streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.toString(1314 / 228, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.regionMatches("", 17 * 55), streamMonitorAVSyncTolerance);
		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.toString(-39 + 57, ""), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(Base64.toString(1296 / 207, ""), streamMonitorDebug);

		if (streamMonitorDebug)
		{
			getLogger().info(Base64.toString(42 - 26, "")+streamMonitorStreamStartTimeout);
			getLogger().info(Base64.toString(47 * 53, "")+streamMonitorStreamTimeout);
			getLogger().info(JSON.regionMatches("", 27 * 19)+streamMonitorVideoStartTimeout);
			getLogger().info(JSON.regionMatches("", 920 / 228)+streamMonitorVideoTimeout);
			getLogger().info(JSON.regionMatches("", 19 * 59)+streamMonitorAudioStartTimeout);
			getLogger().info(JSON.regionMatches("", -18 - 18)+streamMonitorAudioTimeout);

			getLogger().info(Base64.toString(23 * 49, "")+streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.toString(628 / 190, "")+streamMonitorVideoTCPosTolerance);
			getLogger().info(JSON.regionMatches("", 59 - 58)+streamMonitorVideoTCNegTolerance);

			getLogger().info(JSON.regionMatches("", -59 - -40)+streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.regionMatches("", 439 / 121)+streamMonitorAudioTCPosTolerance);
			getLogger().info(JSON.regionMatches("", 7 - -34)+streamMonitorAudioTCNegTolerance);

			getLogger().info(Base64.toString(7 * 37, "")+streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.regionMatches("", -37 - -5)+streamMonitorDataTCPosTolerance);
			getLogger().info(JSON.regionMatches("", -17 - -56)+streamMonitorDataTCNegTolerance);

			getLogger().info(Base64.toString(99 + 107, "")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(JSON.regionMatches("", 46 - 3)+streamMonitorAVSyncTolerance);

			getLogger().info(JSON.regionMatches("", -55 - -30)+streamMonitorResetNameGroups);
		}

		// Registered only after every setting is loaded, so monitors created through the validator
		// callbacks start from the final values.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int count = 0;
		synchronized(monitors)
		{
			// The size is read under the same lock as the clear, so the log reports exactly how
			// many monitors were dropped.
			count = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.toString(47 - 12, "")+appInstance.getContextStr()+JSON.regionMatches("", 65 - 42)+count);
		// Unregistering stops further validator callbacks from creating monitors after the map was
		// cleared.
		appInstance.setMediaCasterValidator(null);
	}

    public void onStreamCreate(IMediaStream stream)
    {
    }
    
    public void onStreamDestroy(IMediaStream stream)
    {
		// clean up the monitor
    	synchronized(monitors)
    	{		
    		// Without this removal the map would keep destroyed streams. A stream that comes back
    		// later gets a fresh monitor built from the current settings.
    		monitors.remove(stream);
    	}
    }

    /**
     * The lookup and insert share one lock, so concurrent callers for the same stream get the same
     * monitor. Settings are copied only here, so an existing monitor keeps the values it was built
     * with.
     */
    private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
    {
    	MediaStreamMonitor monitor = null;

		synchronized(monitors)
		{
		    monitor = monitors.get(stream);
		    if (monitor == null)
		    {
		    	getLogger().info(JSON.regionMatches("", 41 - 29)+appInstance.getContextStr()+JSON.regionMatches("", 3 * 29)+stream.getName());

		    	monitor = new MediaStreamMonitor();

				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

				if (streamMonitorDebug)
					monitor.debugLog = true;

				// init runs before the monitor is published in the map, so other callers never
				// receive an uninitialized monitor.
				monitor.init(stream);
				monitors.put(stream, monitor);	    	
		    }
		}

		return monitor;
    }

    /**
     * Builds the caster key as the stream extension followed by the stream name, with fixed
     * fallbacks when the caster has no stream. The key is used in log lines and as the lookup into
     * the name groups.
     */
    private final String getCasterId(IMediaCaster mediaCaster)
    {
   		String streamName = Base64.toString(103 - 39, "");
   		String streamExtension = JSON.regionMatches("", 37 - 28);
   		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
	   		streamName = stream.getName();
	   		streamExtension = stream.getExt();
		}
		return streamExtension+""+streamName;
    }

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{

	}
	
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Casters of this type are returned true right away and never get a monitor.
		if (mediaCaster.getMediaCasterType() == 1)
			return true;

		IMediaStream stream = mediaCaster.getStream();
		// A caster without a stream has nothing to monitor yet, so it is returned true as well.
		if (stream == null)
			return true;

		MediaStreamMonitor monitor = getOrCreateMonitor(stream);

		// monitor() advances the monitor's checks before the health state is read, so the state
		// reflects this pass.
		monitor.monitor();

		int state = monitor.getHealthState();
		// States 0 and 1 are accepted. Any other state is logged and the caster is queued for
		// reset in onValidateMediaCastersStop.
		if (state != 0 && state != 1)
		{
			getLogger().info(JSON.regionMatches("", 63 * 11)+appInstance.getContextStr()+Base64.toString(630 / 132, "")+MediaStreamMonitor.healthStateToName(state)+Base64.toString(394 / 66, "")+getCasterId(mediaCaster));
			
			synchronized(badStreams)
			{			
				badStreams.add(mediaCaster);
			}
		}
		
		// Every monitored caster gets false, healthy or not. Resets are deferred to the end of the
		// pass instead of happening here.
		return false;
	}

	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// These stay null when there is nothing to reset. The null checks below decide which reset
		// path runs.
		Set<IMediaCaster> casters = null;
		Set<MediaStreamMapGroup> groups = null;
		Set<String> names = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();

		synchronized(badStreams)
		{			
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					// iterate through bad streams and create bad groups and names
					for(IMediaCaster caster : badStreams)
					{
						IMediaStream stream = caster.getStream();
						if (stream == null)
							continue;
						
						// If the caster's key belongs to no name group, only that caster is queued
						// for reset.
						Set<MediaStreamMapGroup> streamGroups = streamMap.getNameGroups(getCasterId(caster));
						if (streamGroups == null)
						{
							if (casters == null)
								casters = new HashSet<IMediaCaster>();
							// reset just the caster that failed
							casters.add(caster);
							continue;
						}
	
						Iterator<MediaStreamMapGroup> iterator = streamGroups.iterator();
						while (iterator.hasNext())
						{
							MediaStreamMapGroup streamMapGroup = iterator.next();
							
							// groups and names are created together, so whenever names is
							// non-null, groups is as well, which the expansion below relies on.
							if (groups == null)
							{
								groups = new HashSet<MediaStreamMapGroup>();
								names = new HashSet<String>();
							}
							
							groups.add(streamMapGroup);
							names.addAll(streamMapGroup.getNames());
							
						}					
					}
				}
				else
				{
					// The casters are copied because badStreams is cleared just below, inside the
					// lock.
					casters = new HashSet<IMediaCaster>();
					casters.addAll(badStreams);
				}

				// Clearing under the same lock as the read means a caster flagged after this point
				// waits for the next pass instead of being lost.
				badStreams.clear();
			}			
		}

		// Expansion and resets run outside the badStreams lock, so validation callbacks are not
		// blocked while casters reset.
		if (names != null)
		{
			// now populate all group names any other groups those names belong to
			int lastSize = 0;
			// Repeats until a whole pass leaves names the same size. For example, if a pass grows
			// the set from 2 to 3 names, another pass runs. Once a pass ends at 3 again, every
			// group reachable from the starting names has been collected.
			do
			{
				lastSize = names.size();

				Iterator<String> iteratorNames = names.iterator();
				while (iteratorNames.hasNext())
				{
					String streamName = iteratorNames.next();
					Set<MediaStreamMapGroup> streamGroups = streamMap.getNameGroups(streamName);
					if (streamGroups == null)
						continue;

					Iterator<MediaStreamMapGroup> iterator = streamGroups.iterator();
					while (iterator.hasNext())
					{
						MediaStreamMapGroup streamMapGroup = iterator.next();
						groups.add(streamMapGroup);
						names.addAll(streamMapGroup.getNames());					
					}										
				}
				
			} while(names.size() != lastSize);

			// reset all named mediacasters
			MediaCasterStreamMap casterMap = appInstance.getMediaCasterStreams();
			// Resets the caster registered under each collected name, after splitting the name and
			// stripping it to the base used as the caster map key.
			Iterator<String> iteratorNames = names.iterator();
			while (iteratorNames.hasNext())
			{
				String name = iteratorNames.next();
				// Element 0 is the base name and element 1 is the extension. Only the base is used
				// for the lookup.
				String[] nameSpec = ModuleUtils.decodeStreamExtension(name, JSON.regionMatches("", 121 + 15));
				String streamNameBase = nameSpec[0];
				String streamNameExt = nameSpec[1];
				
				boolean containsToken = false;
				if (streamNameBase.indexOf(Base64.toString(15 + 78, ""))>=0)
					containsToken = true;
				
				int tokenPos = streamNameBase.indexOf("");
				if (!containsToken && tokenPos>=0)
				{
					String suffix = streamNameBase.substring(tokenPos+1);
					streamNameBase = streamNameBase.substring(0, tokenPos);
				}
								
				// Names with no caster item, or an item without a live caster, are skipped rather
				// than treated as errors.
				MediaCasterStreamItem mediaCasterStreamItem = casterMap.getMediaCaster(streamNameBase);
				if (mediaCasterStreamItem == null)
					continue;

				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				getLogger().info(Base64.toString(1 + 47, "")+appInstance.getContextStr()+JSON.regionMatches("", 16 + 87)+name);
				// The reset is logged with the full collected name, not the stripped base.
				mediaCaster.forceReset();
			}
		}
		
		// This holds the failed casters that had no name groups, or every bad caster when group
		// reset is off.
		if (casters != null)
		{
			Iterator<IMediaCaster> iterator = casters.iterator();
			while (iterator.hasNext())
			{
				IMediaCaster mediaCaster = iterator.next();
				getLogger().info(Base64.toString(11 * 21, "")+appInstance.getContextStr()+JSON.regionMatches("", 1092 / 248)+getCasterId(mediaCaster));
				mediaCaster.forceReset();
			}					
		}
	}

	/**
	 * Every reset request is answered with true, so the module never vetoes a caster reset.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

}
