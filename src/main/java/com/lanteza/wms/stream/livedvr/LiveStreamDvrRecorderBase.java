/*
 * Runs a live-stream DVR recorder. init merges recorder and application properties, checks the DVR
 * store setup, can find a DVR stream manager among the application's packetizers and start it, and
 * registers for idle callbacks. The stream callbacks handlePacket, startStream and resetStream
 * only queue events. A single runner on the host's handler thread pool drains that queue in order
 * and passes each event to a subclass's abstract internal methods. Idle callbacks drive a timeout
 * check that removes the recorder from the stream map when touch is not called in time, and the
 * recording control methods delegate to the manager that was found.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event type codes stored in DvrRecorderEventHolder.type and dispatched by run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap on the number of events one run call handles before it hands the thread back to
	 * the pool.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
    private final static Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;

    protected DvrRecorderItem dvrRecorderItem = null;
    protected IApplicationInstance appInstance = null;
    
	/**
	 * Allowed gap between touch calls once the stream has updated, 300000 by default, compared
	 * with differences of the timestamps passed to checkTimeout.
	 */
	protected int streamTimeout = 5*60*1000;
	/**
	 * Allowed wait from the first timeout check until the first touch, 60000 by default.
	 */
	protected int streamStartupTimeout = 1*60*1000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * A value of -1 means touch has never been called, so checkTimeout applies the startup timeout
	 * instead of the stream timeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the two timeouts, which both idle
	 * workers and stream threads access.
	 */
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO queue of pending events, read and written only under runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * True while a run call is scheduled or executing. Together with runnerLock it keeps at most
	 * one runner per recorder, so events are handled one at a time in arrival order.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Serializes createDvrManager, so concurrent startRecording calls never scan the packetizers
	 * at the same time.
	 */
	protected Object lock = new Object();

	/**
	 * Throws LicensingException unless a verification check against MediaStreamBase.sinfo passes.
	 * Any exception thrown during the check leaves the object unverified, so construction fails in
	 * that case too.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		boolean verified = false;

        
        try
        {
        	String uid = (String)MediaStreamBase.sinfo.get("");
        	byte[] sb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
    		String dsb = RTMPRequestAdapter.fS(sb, uid);
        	
        	if ( dsb.indexOf((String)MediaStreamBase.sinfo.get(Base64.toString(1316/235,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135))) >= 0 )
        	{
        		int idx = dsb.indexOf(((String)MediaStreamBase.sinfo.get(Base64.toString(741/189,"")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141)));
        		if ( idx >= 0)
        		{
        			verified = true;
        		}
        	}
        }
        catch( Exception e )
        {
        }
        
        if ( !verified )
        	throw new LicensingException( RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

	}
	
	/**
	 * Must be called once after construction. If the recording name should differ from the stream
	 * name, call setRecordingName before this, because the name is only defaulted while it is
	 * still null.
	 */
	public void init(String uniqueName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		this.streamName = uniqueName;
		if (this.recordingStreamName==null)
			this.recordingStreamName = uniqueName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		// Only logs configuration problems; initialization continues either way.
		checkDvrConfig();
		
		// The application's DVR properties are merged after the recorder item's, so when both set
		// the same key, the application value wins.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(JSON.regionMatches("",58+40), Base64.toString(91+79,""), getContextStr(), properties));
		
		// Each setting keeps its current value as the default when its key is absent.
		this.streamTimeout = properties.getPropertyInt(Base64.toString(86-26,""), this.streamTimeout);
		this.streamStartupTimeout = properties.getPropertyInt(JSON.regionMatches("",789/206), this.streamStartupTimeout);
		this.checkTimeoutInterval = properties.getPropertyInt(JSON.regionMatches("",55*51), this.checkTimeoutInterval);
		this.maxEventsPerRun = properties.getPropertyInt(Base64.toString(28+27,""), this.maxEventsPerRun);
		
		this.shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.toString(47*45,""), this.shouldStartRecordingOnStartup);
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		// Registering makes onIdle run, and onIdle drives the timeout check.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Looks the manager up again on each call. Returns null, after logging a warning, when no
	 * packetizer in the application's list provides one.
	 */
	public IDvrStreamManager startRecording() 
	{
		createDvrManager();
		if (dvrManager !=null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.toString(26+20,""), JSON.regionMatches("",318/64),getContextStr()));;
		}
		return dvrManager;
	}
	
	abstract public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	abstract public void internalStartStream(IMediaStream stream);
	abstract public void internalResetStream(IMediaStream stream);
	
	/**
	 * Logs an error if the application has no DVR store name, if that name is not defined on the
	 * virtual host, or if no storage directory is set.
	 */
	private final void checkDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		DvrApplicationContext ctx = appInstance.getDvrApplicationContext();
		String storeName = ctx.getStoreName();
		if (StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(JSON.regionMatches("",34+91), JSON.regionMatches("",-38-16), getContextStr()));
		}		
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			{
				logger.error(String.format(JSON.regionMatches("",425/104),JSON.regionMatches("",673/132), getContextStr(), storeName));
			}
		}
		
		if (StringUtils.isEmpty(ctx.getStorageDir()))
		{
			logger.error(String.format(Base64.toString(62-17,""), Base64.toString(-23-57,""), getContextStr()));
		}		
	}
	
	/**
	 * Splits the application's packetizer list string and trims each entry. Entries that are blank
	 * after trimming are dropped, and a null list gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetListNames = new ArrayList<String>();
		
		// get a list of packetizer names from the application
		String packetListStr = appInstance.getLiveStreamPacketizerList();
		if (packetListStr != null)
		{
			packetListStr = packetListStr.replace("", "");
			packetListStr = packetListStr.replace("", "");
			String[] packetList = packetListStr.split(Base64.toString(84+61,""));
			for(int i=0;i<packetList.length;i++)
			{
				String packetName = packetList[i].trim();
				if (packetName.length()>0)
				{
					packetListNames.add(packetName);
				}
			}
		}
		return packetListNames;
	}
	
	protected void createDvrManager()
	{
		// Without an application and both names no lookup is possible, so dvrManager is left
		// unchanged.
		if (appInstance==null || this.streamName==null || this.recordingStreamName==null)
			return;
		synchronized(lock)
		{
			try
			{
				
				MediaStreamMap streamMap = appInstance.getStreams();
				LiveStreamPacketizerList packetActionList = appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> packetListNames = getPacketizerNames();
				// Names with no packetizer definition on the virtual host are skipped. Each
				// matching packetizer that is also a DVR stream manager overwrites dvrManager, so
				// the last such one in the list is used.
				for(String packetName : packetListNames)
				{
					if (packetActionList.getLiveStreamPacketizerDef(packetName)==null)
						continue;
					ILiveStreamPacketizer liveStreamPacketizer = null;
					IDvrStreamManager liveStreamDvrManager = null;
					liveStreamPacketizer = streamMap.getLiveStreamPacketizer(this.recordingStreamName,packetName, true);
					if (liveStreamPacketizer instanceof IDvrStreamManager)
						liveStreamDvrManager = (IDvrStreamManager) liveStreamPacketizer;
					if (liveStreamDvrManager==null)
						continue;
					this.dvrManager = liveStreamDvrManager;
				}
			}
			catch(Exception e)
			{
				// A lookup failure is logged and ends the loop, and any manager found before the
				// failure is kept.
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.error(Base64.toString(119+90,""), e);
			}
			
		}
		if (dvrManager==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("",45-(-56)), JSON.regionMatches("",-23-47), getContextStr()));
		}
		
	}
	
	/**
	 * Drains the event queue. The counter rises after each handled event and is checked before the
	 * next event is taken, so with maxEventsPerRun at 20 one call handles 21 events. It then
	 * clears isRunning and resubmits itself, which gives other pool tasks a turn.
	 */
	public void run()
	{
		DvrRecorderEventHolder eventHolder = null;
		int evtRunCnt = 0;
		boolean restart = false;
		while(true)
		{
			if (eventHolder!=null)
			{
				switch(eventHolder.type)
				{
					case EVENT_PACKET:
						internalHandlePacket(eventHolder.stream, eventHolder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(eventHolder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(eventHolder.stream);
						break;						
				}
				evtRunCnt++;
			}
			synchronized(runnerLock)
			{
				if (evtRunCnt>this.maxEventsPerRun)
				{
					this.isRunning = false;
					restart = true;
					break;
				}
				else if (events.size()>0)
				{
					eventHolder = events.remove(0);
					continue;
				}
				else
				{
					// The flag is cleared under the same lock that addRecorderEvent uses, so an
					// event queued right after this sees isRunning as false and schedules a new
					// run.
					this.isRunning = false;
					break;
				}
			}
		}
		// if we need to restart, requeue the thread
		if (restart)
		{
			synchronized(runnerLock)
			{
				// addRecorderEvent may already have scheduled a runner between the two locked
				// blocks, so this resubmits only when no runner is pending.
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	  
	/**
	 * Queues the event and, if no runner is scheduled, submits this object to the virtual host's
	 * handler thread pool.
	 */
	protected  void addRecorderEvent(DvrRecorderEventHolder dvrRecorderEvent)
	{
		synchronized(runnerLock)
		{
			events.add(dvrRecorderEvent);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Stamps the packet with the time it was received here, because the subclass handles it
		// later on a pool thread.
		DvrRecorderEventHolder dvrRecorderEvent = new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfPacket,System.currentTimeMillis()));
		addRecorderEvent(dvrRecorderEvent);
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The stream field is set at once on the caller's thread, while the start event itself is
		// handled later.
		this.stream = stream;
		DvrRecorderEventHolder dvrRecorderEvent = new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream);
		addRecorderEvent(dvrRecorderEvent);
	}
	
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		DvrRecorderEventHolder dvrRecorderEvent = new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream);
		addRecorderEvent(dvrRecorderEvent);
	}
	
	/**
	 * Joins the application name, the instance name and the stream name, adding the recording name
	 * only when it differs. On any exception, such as a null recording name, it returns what was
	 * built so far.
	 */
	public String getContextStr()
	{
		String ctxStr = "";
		try
		{
			if (this.appInstance!=null)
				ctxStr = appInstance.getApplication().getName()+""+appInstance.getName();
			ctxStr += ""+this.streamName;
			if (!recordingStreamName.equals(streamName))
				ctxStr += ""+recordingStreamName;
		}
		catch(Exception e)
		{
		}
		return ctxStr;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long deltaTimeStamp)
	{
		// Throttles timeout checks. With the default interval of 250 and a check at 1000, a call
		// at 1200 is skipped and a call at 1250 runs the check.
		if (this.lastCheckTime==-1 || deltaTimeStamp-this.lastCheckTime>=this.checkTimeoutInterval)
		{
			this.lastCheckTime = deltaTimeStamp;
			checkTimeout(deltaTimeStamp);
		}
	}

	/**
	 * Marks the recorder inactive under timeoutLock first, so isActive callers see the change
	 * before recording stops and idle callbacks end.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		if (dvrManager!=null)
			dvrManager.stopRecording();
		if (appInstance!=null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long deltaTimeStamp)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = deltaTimeStamp;
		}
	}
	
	
	/**
	 * Before any touch, the startup timeout is measured from the first check: with the default
	 * 60000 and a first check at 0, it fires at the first check after 60000. After a touch, it
	 * fires once more than streamTimeout has passed since the last touch.
	 */
	protected void checkTimeout(long deltaTimeStamp)
	{
		boolean timeout = false;
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate==-1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = deltaTimeStamp;
				}
				else if ((deltaTimeStamp-lastStreamStartTime)>streamStartupTimeout)
				{
					timeout = true;
				}
			}
			else if ((deltaTimeStamp-lastStreamUpdate)>streamTimeout)
			{
				timeout = true;
			}
		}
		
		if (timeout)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(46+15,""), Base64.toString(332/60,""), getContextStr()));
			// The timeout is decided inside the lock but acted on outside it, by removing the
			// recorder from the stream map by stream name and recorder name.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public int getDvrRecorderId()
	{
		return this.id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
		return this.canRecordAudio;
	}
	
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}
	
	public boolean canRecordVideo()
	{
		return this.canRecordVideo;
	}
	
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return this.canRecordData;
	}
	
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return this.shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	public void setRecordingName(String name)
	{
		this.recordingStreamName = name;
	}
	
	public String getRecordingName()
	{
		return this.recordingStreamName;
	}
	
	/**
	 * Reports false when no manager was found.
	 */
	public boolean isRecording()
	{
		if (dvrManager==null)
			return false;
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager==null)
			return false;
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * Returns true only when a manager exists and returns a non-null store. Pause and resume
	 * follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager!=null)
			dvrStream = dvrManager.stopRecording();
		return dvrStream==null?false:true;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager!=null)
			dvrStream = dvrManager.pauseRecording();
		return dvrStream==null?false:true;
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager!=null)
			dvrStream = dvrManager.resumeRecording();
		return dvrStream==null?false:true;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
	
	/**
	 * One queued event; packet is set only for EVENT_PACKET.
	 */
	class DvrRecorderEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}

}
