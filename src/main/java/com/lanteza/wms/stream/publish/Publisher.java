/*
 * Pushes media packets into a single clientless stream that belongs to an application instance.
 * The createInstance factories register each publisher with its instance while holding the virtual
 * host's application write lock. publish(path, action) lazily creates the stream and starts it
 * under a name, and a null path stops it. The start, add and Inc methods then feed video, audio
 * and data packets under a shared monitor and record the timecodes seen. The data methods log an
 * error and do nothing until a publish call has created the stream, and close removes the stream
 * and deregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Default extension; each non-null publish replaces it with the extension decoded from the
	 * path, so the value carries over to later calls.
	 */
	private String fileExtension = JSON.regionMatches("", 60+20);
    private IMediaStream stream = null;
    /**
     * Only read when createStream first builds the stream, so changing it after the first publish
     * has no effect on that stream.
     */
    private String streamType = Base64.toString(33*43, "");
	private IApplicationInstance appInstance = null;
	private Object lock = new Object();
	/**
	 * maxTimecode starts at 0, so negative timecodes never raise it; the last-timecode fields stay
	 * at -1 until the first packet of their kind.
	 */
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;

	/**
	 * Collects the current incremental data packet so that one callback can be fired once all its
	 * bytes have arrived; 0x12 equals the type 18 that the data methods use.
	 */
	private int dataBufferPos = 0;
	private int dataType = 0x12;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;
	
	/**
	 * Uses an instance name supplied by the helper lookup.
	 */
	public static Publisher createInstance(IVHost VHost, String appName)
	{
		return createInstance(VHost, appName, JSON.regionMatches("", 57*57));
	}

	/**
	 * Looks up the application and instance under the write lock, which is released in finally. It
	 * returns null when the application or instance is missing, or when an exception is logged
	 * before the publisher is built.
	 */
	public static Publisher createInstance(IVHost VHost, String appName, String instanceName)
	{
		Publisher publisher = null;
		
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock lock = VHost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			app = VHost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(instanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.regionMatches("", 47-1)+appName+JSON.regionMatches("", 47*11));
			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(7-(-61), "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}

	/**
	 * If addPublisher throws, the exception is logged and the publisher, already built and
	 * assigned, is still returned.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(29+110, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}
	
	/**
	 * Private, so instances come only from the factories, which register them with their
	 * application instance.
	 */
	private Publisher()
	{
		
	}

	/**
	 * Reads under the same monitor that publish and close use when they set or clear the stream.
	 */
	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}
    
    public String getStreamType()
    {
    	return streamType;
    }
    
    public void setStreamType(String streamType)
    {
    	this.streamType = streamType;
    }
    
	/**
	 * Uses a default action supplied by the helper lookup.
	 */
	public void publish(String path)
	{
		publish(path, Base64.toString(-25-(-24), ""));
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}
	
	public void setFileExtension(String ext)
	{
		this.fileExtension = ext;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Streams that do not implement IMediaStreamTimecodeControl are left untouched.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.regionMatches("", 203/41));

			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}	
	}
	
	/**
	 * A null path selects the stop branch of publish.
	 */
	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Not synchronized itself; publish calls it inside the monitor. The first call takes the next
	 * free index in the map, and later calls reuse the same stream.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();

		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.toString(182/58, ""), "", 200, null);
		}
	}
	
	public void publish(String path, String action)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 1099/217));
				return;
			}
	
			MediaStreamMap streams = appInstance.getStreams();
			
			// Runs before the branch, so even an unpublish on a never-published publisher creates
			// a stream first.
			createStream();
			
			// Stop sequence: close the stream, tell map listeners, then stop publishing, drop the
			// name mapping, notify the unpublish action, and finally reset timecodes.
			if (path == null)
			{
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);
				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.toString(31*45, ""), "", 200, stream.getName());
					
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.toString(37*49, ""), "", 200, stream.getName());

				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				
				resetTimecodes();
			}
			else
			{
				String name;
				boolean record = false;
				boolean append = stream.isAppend();
				String queryStr = "";
								
				// Splits the path into a name and an extension, using the current extension as the
				// default.
				String[] parts = ModuleUtils.decodeStreamExtension(path, fileExtension);

				name = parts[0];
				fileExtension = parts[1];

				// When the name contains the helper-provided marker, the query-string split below
				// is skipped and the name is kept whole.
				boolean prependToQueryString = (name.indexOf(Base64.toString(79-44, "")) >= 0);

				int qpos = name.indexOf("");
				if (!prependToQueryString && qpos >= 0)
				{
					queryStr = name.substring(qpos + 1);
					name = name.substring(0, qpos);
				}
				
				// Matched case-insensitively: two keywords turn on record and a third turns on
				// append. Append otherwise keeps the stream's current value, and a null action
				// leaves record false.
				if (action != null)
				{
					if (action.compareToIgnoreCase(JSON.regionMatches("", 59*9)) == 0 || action.compareToIgnoreCase(JSON.regionMatches("", 33-39)) == 0)
					{
						record = true;
					}
					if (action.compareToIgnoreCase(JSON.regionMatches("", 5*39)) == 0)
					{
						append = true;
					}
				}

				// A stream already using this name only causes a warning and publishing continues.
				// This local hides the field, so the lines below use this.stream explicitly.
				IMediaStream stream = streams.getStream(name);
				if (stream != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(JSON.regionMatches("", 22-(-37)) + name);
				}
				
				// The stream is fully configured before startPublishing, so the listeners notified
				// afterwards see the new name, extension, query and flags.
				this.stream.setOpen(true);
				this.stream.setPlay(false);
				this.stream.setRecord(record);
				this.stream.setAppend(append);
				this.stream.setName(name);
				this.stream.setExt(fileExtension);
				this.stream.setQueryStr(queryStr);
				
				this.stream.startPublishing();

				streams.notifyPlayPublish(this.stream);
				this.stream.notifyActionPublish(name, record, append);

				
				WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, JSON.regionMatches("", 38+88), "", 200, name);

				if (record)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, Base64.toString(41*43, ""), "", 200, name);
			}
		}
	}
	
	public void addVideoData(byte[] data, long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}

	public void addVideoData(byte[] data, int len, long timecode)
	{
		addVideoData(data, 0, len, timecode);
	}

	/**
	 * Each call is one complete packet: timecode, size, packet start, then payload. For example,
	 * timecodes 100 then 80 leave maxTimecode at 100 and lastVideoTimecode at 80.
	 */
	public void addVideoData(byte[] data, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", -38-(-33)));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(len);
			stream.startVideoPacket();
			stream.addVideoData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Opens a video packet of len bytes and records its timecode; the payload follows through
	 * addVideoDataInc calls.
	 */
	public void startVideoData(int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 96+113));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(len);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	// currently need to call startVideoData prior to init your data
	public void addVideoDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.toString(331/63, ""));
			return;
		}

		synchronized (lock)
		{
			stream.addVideoData(data, offset, len);
		}
	}

	/**
	 * Audio counterpart of startVideoData; the payload follows through addAudioDataInc.
	 */
	public void startAudioData(int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.toString(21*25, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(len);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	// currently need to call startAudioData prior to init your data
	public void addAudioDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.toString(-13-(-3), ""));
			return;
		}

		synchronized (lock)
		{
			stream.addAudioData(data, offset, len);
		}

	}
	
	public void addAudioData(byte[] data, long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte[] data, int len, long timecode)
	{
		addAudioData(data, 0, len, timecode);
	}

	/**
	 * One complete audio packet; it updates maxTimecode and lastAudioTimecode the same way the
	 * video path does.
	 */
	public void addAudioData(byte[] data, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 373/80));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(len);
			stream.startAudioPacket();
			stream.addAudioData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}
	
	public void addDataData(byte[] data, int len, long timecode)
	{
		addDataData(data, 0, len, timecode);
	}

	/**
	 * Casts the stream to MediaStream; any exception, including a failed cast, is logged and not
	 * passed to the caller.
	 */
	private final void sendDataCallback(int type, long timecode, byte[] bytes, int offset, int size)
	{
		try
		{
			((MediaStream)stream).sendDataToCallback(type, timecode, bytes, offset, size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 17*23)+e.toString());
		}
	}
	
	/**
	 * The callback fires after the monitor is released, with the caller's array and range.
	 */
	public void addDataData(byte[] data, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.toString(3+8, ""));
			return;
		}
		
		// data packets are always sent as message type 18
		int type = 18;

		synchronized (lock)
		{
			stream.setDataType(type);
			stream.setDataTC(timecode, true);
			stream.setDataSize(len);
			stream.startDataPacket();
			stream.addDataData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		if (publishDataEvents)
			sendDataCallback(type, timecode, data, offset, len);
	}

	/**
	 * Starting a new packet replaces any partly filled buffer from an earlier one, and its bytes
	 * are never sent to the callback.
	 */
	public void startDataData(int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.toString(23-(-10), ""));
			return;
		}

		// data packets are always sent as message type 18
		int type = 18;

		synchronized (lock)
		{
			stream.setDataType(type);
			stream.setDataTC(timecode, true);
			stream.setDataSize(len);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		if (publishDataEvents)
		{
			dataBufferPos = 0;
			dataType = type;
			dataTimecode = timecode;
			dataBuffer = new byte[len];
		}
		
	}
	
	// currently need to call startDataData prior to init your data
	public void addDataDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", -14-(48)));
			return;
		}

		synchronized (lock)
		{
			stream.addDataData(data, offset, len);
		}
		
		// if the publishing client is using addDataDataInc sendDataCallback waits for all the bytes of the packet to be available before firing the callback
		if (publishDataEvents && dataBuffer != null 
			&& ( dataBufferPos+len ) <= dataBuffer.length)
		{
			// A chunk that would overrun the buffer still goes to the stream but is not copied.
			// With len 10, chunks of 4 and 6 bring the position to 10 and fire the callback; a
			// chunk of 7 after the 4 is skipped.
			System.arraycopy(data, offset, dataBuffer, dataBufferPos, len);
			dataBufferPos += len;
			if (dataBufferPos >= dataBuffer.length)
			{
				sendDataCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
				dataBufferPos = 0;		
				dataBuffer = null;		
			}
		}
	}

	
	/**
	 * Does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				stream.flush();
			}
		}
	}

	/**
	 * Once the stream is nulled, later add and start calls log an error and return.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams().removeStream(stream.getSrc());
				}
				stream = null;
			}
		}

		// Taken only after the stream monitor is released, so close never holds both locks at
		// once.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(39-(-11), "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

	}
	
    
    /**
     * Returns the highest timecode added to the stream so far.
     */
	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return maxTimecode;
		}
	}

	
	/**
	 * -1 until the first audio packet.
	 */
	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return lastAudioTimecode;
		}
	}

	
	/**
	 * -1 until the first video packet.
	 */
	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return lastVideoTimecode;
		}
	}

	/**
	 * -1 until the first data packet.
	 */
	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return lastDataTimecode;
		}
	}

	
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}
	
	/**
	 * Controls the callbacks in addDataData, startDataData and addDataDataInc. A buffer that
	 * startDataData has already allocated stays in place if this is switched off mid-packet.
	 */
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
    
}
