/*
 * Queues packet, start and reset calls for one live stream and replays them in arrival order on
 * the virtual host's handler thread pool, through the abstract internal hooks that subclasses
 * implement. addPacketizerEvent and run share the events list and the isRunning flag under
 * runnerLock, so at most one run is queued or executing at a time and events are handled one after
 * another. Separately, init registers the packetizer with the virtual host's idle workers. onIdle
 * rate-limits calls to checkTimeout, which removes the packetizer from the application's streams
 * when touch does not arrive in time. init must be called before any event is added, since both
 * paths use appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	
	protected int streamTimeout = 12000;
	/**
	 * Derived from the default streamTimeout at construction, so 12000<<1 gives 24000 ms. init may
	 * replace it from a property, but it is not rederived from a configured streamTimeout.
	 */
	protected int streamStartupTimeout = streamTimeout<<1;
	
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * -1 means touch has never been called, and checkTimeout then applies the startup timeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set by the first timeout check that finds no update yet, and the startup timeout is measured
	 * from that moment.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();

	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	/**
	 * FIFO of pending events, guarded by runnerLock together with isRunning.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	
	/**
	 * True from the moment a run is submitted until run finds the queue empty, including across
	 * reschedules, so addPacketizerEvent submits only when no run is pending.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = -1;
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * Copies the definition's properties and then the application instance's packetizer
	 * properties, so on a shared key the latter is the value read. Each tunable below keeps its
	 * current value when its property is absent. It ends by registering with the idle workers,
	 * which shutdown undoes.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = this.liveStreamPacketizerItem.isRepeater();

	    this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());
	    
		streamTimeout = this.properties.getPropertyInt(JSON.regionMatches("", -48 - 17), streamTimeout);
		streamStartupTimeout = this.properties.getPropertyInt(Base64.toString(41 * 43, ""), streamStartupTimeout);
		checkTimeoutInterval = this.properties.getPropertyInt(JSON.regionMatches("", -62 - 52), checkTimeoutInterval);
		maxEventsPerRun  = this.properties.getPropertyInt(Base64.toString(-62 - -30, ""), maxEventsPerRun);
		maxEventCount = this.properties.getPropertyInt(JSON.regionMatches("", 51 * 55), maxEventCount);
		
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Drains the queue one event per iteration: it handles the held event, then takes the next one
	 * under runnerLock. With maxEventsPerRun at 20, eventCount must reach 21 before the check
	 * trips, so a run handles 21 events. It then resubmits itself to the pool with isRunning still
	 * true, which lets other pool tasks run in between.
	 */
	public void run()
	{
		int eventCount = 0;
		boolean needsReschedule = false;
		
		PacketizerEventHolder event = null;
		while (true)
		{
			if (event != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				// A failing handler is only logged, and the loop moves on to the next event so one
				// bad event does not stall the queue.
				try
				{
					switch (event.eventType)
					{
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);
						break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.regionMatches("", 120 + 15)+e.toString());
				}
				inProcessEvent = false;
				eventCount++;
			}
			
			long curTC = System.currentTimeMillis();
			
			synchronized (runnerLock)
			{
				if (events.size() > 0)
				{
					if (eventCount > maxEventsPerRun)
					{
						needsReschedule = true;
						break;
					}
					
					// Kept for the overflow warning, along with eventProcessCount and
					// inProcessEvent.
					lastEventProcessTC = curTC;
					event = events.remove(0);
				}
				else
				{
					// Cleared under the same lock that addPacketizerEvent checks, so an event
					// added after this point starts a fresh run rather than being left in the
					// queue.
					isRunning = false;
					break;
				}
			}
		}
		if (needsReschedule)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	/**
	 * Appends under runnerLock unless the cap is exceeded. With maxEventCount at 10000, the add is
	 * refused only when 10001 or more events are already queued, and a value of 0 or below
	 * disables the cap. Submission to the pool and logging happen outside the lock.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean needsExecute = false;
		boolean eventQueueOverflow = false;
		int eventCount = 0;
		
		synchronized (runnerLock)
		{
			eventCount = events.size();
			if (maxEventCount > 0 && eventCount > maxEventCount)
			{
				eventQueueOverflow = true;
			}
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
			}
			
			if (!isRunning)
			{
				isRunning = true;
				needsExecute = true;
			}
		}
		
		if (needsExecute)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (eventQueueOverflow)
		{
			// Logs the first refusal in a streak and every 250th after it, since a successful add
			// resets the streak to 0.
			if((maxEventCountErrors%250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.toString(86 - 70, "")+maxEventCountErrors+Base64.toString(278 / 87, "")+eventCount+Base64.toString(305 / 70, "")+lastEventProcessTC+Base64.toString(25 * 51, "")+eventProcessCount+Base64.toString(442 / 78, "")+inProcessEvent);
			maxEventCountErrors++;
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(LiveStreamPacketizerBase.EVENT_PACKET, stream, packet));
	}

	/**
	 * Atomically swaps in the given stream and returns the previous one, which is null on the
	 * first call.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream inStream)
	{
		return startStream.getAndSet(inStream);
	}
	
	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(LiveStreamPacketizerBase.EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(LiveStreamPacketizerBase.EVENT_RESETSTREAM, stream));
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	public String getContextStr()
	{
		// Without an application instance the context is just the stream name, or empty when that
		// is null.
		String sContext = (streamName == null)?"":streamName;
		if (appInstance != null)
			sContext = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return sContext;
	}

	public WMSProperties getProperties()
	{
	    return properties;
	}
	
	public void shutdown()
	{
		synchronized(timeoutLock)
    	{
    		isActive = false;
    	}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
    	{
    		return isActive;
    	}
	}

	public void touch(long tc)
	{
		synchronized(timeoutLock)
    	{
    		lastStreamUpdate = tc;
    	}
	}
	
	/**
	 * Limits timeout checks to one per checkTimeoutInterval ms (250 by default), and the very
	 * first call always checks.
	 */
	public void onIdle(long tc)
	{
		if (lastCheckTime == -1 || (tc-lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = tc;
			checkTimeout(tc);
		}
	}

	/**
	 * Repeaters and repeater edges never time out here. Otherwise, if touch has not been called,
	 * the first check starts the startup clock and a later check times out past
	 * streamStartupTimeout. For example, a clock started at 1000 with the 24000 default times out
	 * at a check after 25000. Once touched, the packetizer times out when more than streamTimeout
	 * ms pass since the last touch. Removal happens outside timeoutLock.
	 */
	protected void checkTimeout(long curTime)
	{
		boolean shouldTimeout = false;
		
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
    	synchronized(timeoutLock)
    	{
    		if (lastStreamUpdate == -1)
    		{
    			if (lastStreamStartTime == -1)
    			{
    				lastStreamStartTime = curTime;
    			}
    			else
    			{
    				if ((curTime-lastStreamStartTime) > streamStartupTimeout)
    					shouldTimeout = true;
    			}
    		}
    		else if ((curTime-lastStreamUpdate) > streamTimeout)
    			shouldTimeout = true;
    	}
    	
    	if (shouldTimeout)
        	appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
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

	/**
	 * No-op in the base, so the list is left unchanged.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> listOfRepeaterItems, long lastSequence)
	{		
	}
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> listOfRepeaterItems, long lastSequence)
	{		
	}

	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	
	public static final int MAXEVENTSPERRUN = 20;
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	/**
	 * One queued call, where packet stays null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		
		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	/**
	 * Cap on queued events, where 0 or below means unlimited.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Count of consecutive refused adds since the last successful one.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;

	public int getMaxEventCount()
	{
		return maxEventCount;
	}


	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}


	/**
	 * Read and swapped only through getAndSetStartStream in this class.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
}
