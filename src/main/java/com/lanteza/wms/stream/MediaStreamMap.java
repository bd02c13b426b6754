/*
 * Registers the media streams of one application instance under a long key holding the owner's
 * client or connection id in the upper 32 bits and the stream index below, and maps published
 * names to streams. Index allocation reserves a key with a null value before a stream exists;
 * creation, teardown and publish or unpublish events reach module hooks, listeners and responses
 * queued for playing clients. It also owns license holders per stream and per packetizer,
 * packetizers and DVR recorders keyed by name pairs, and groups of stream names. streamLock guards
 * streams and licenses, streamNamesLock guards names and groups, and the other collections use
 * their own monitors.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Logger category used by getDvrRecorders.
	 */
	private static final Class<MediaStreamMap> ownClass = MediaStreamMap.class;
	
	/**
	 * Equals the 65536 values of the 16-bit mask in getNextStreamIndex(), which hands out only 1
	 * to 65535 because 0 is skipped there.
	 */
	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * Composite key to stream, guarded by streamLock. A key may map to null while
	 * getNextStreamIndex has reserved it and no stream is stored yet, so anything reading values()
	 * must skip nulls.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to the stream currently bound to it, guarded by streamNamesLock; a later
	 * setStreamName for the same name replaces the earlier entry.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per composite stream key, then per license index; guarded by streamLock and
	 * dropped in destroyStream, which then disconnects them.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer object, guarded by streamLock and dropped in
	 * removeLiveStreamPacketizer(String, String).
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Stream name to every group listing it; null until the first group call initializes it,
	 * guarded by streamNamesLock.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * Registered groups in insertion order, created lazily together with streamNameToGroup and
	 * kept in step with it.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;

	/**
	 * Next group id, starting at 1, shared by getNextNameGroupId and addNameGroup under the
	 * streamNamesLock write lock.
	 */
	protected long nameGroupId = 1;

	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by its own monitor; the notify methods copy it first so callbacks run without that
	 * monitor held.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Rolling counter for indexes of streams with no owner; only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Packetizers keyed by packetizer name followed by stream name; the map itself is the monitor,
	 * also handed out by getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Recorders keyed by recorder name followed by stream name, synchronized on the map itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		super();
		this.appInstance = appInstance;
	}

	/**
	 * Exposes the lock guarding the stream map and both license maps so callers can hold it across
	 * several calls.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	/**
	 * Exposes the lock guarding the name map, the name groups and the group id counter.
	 */
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot, so the caller can iterate while names are bound or cleared; the list is
	 * null only if the copy threw, which is logged.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> streamNamesList = null;
		streamNamesLock.readLock().lock();
		try
		{
			streamNamesList = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(258/47, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return streamNamesList;
	}

	/**
	 * Copies the values under the read lock, then drops nulls outside it; the nulls are keys
	 * reserved by getNextStreamIndex with no stream stored yet.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamsList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamsList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(67+125, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Walks backwards so remove(i) does not shift entries that are still to be checked.
		for(int i=streamsList.size()-1; i>=0; i--)
		{
			IMediaStream ms = streamsList.get(i);
			if (ms==null)
				streamsList.remove(i);
		}
		
		return streamsList;
	}

	/**
	 * Lookup only, passing create as false to the three-argument form.
	 */
	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return getStream(client, streamIndex, false);
	}

	/**
	 * Keys the stream by the bare index with no owner bits, the same key removeStream(int)
	 * destroys. An absent stream is built by the factory for the given type and stored, then the
	 * module hook and the listeners are told.
	 */
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		IMediaStream ms = null;
		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 361/94) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// The read lock is released before creating, so the factory runs without streamLock held.
		if (ms == null)
		{
			ms = MediaStreamFactory.createStream(streamType, this, streamIndex);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), ms);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", -52+45) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}

		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(ms);
			notifyMediaStreamCreate(ms);
		}

		return ms;
	}

	/**
	 * Composite key is the client id shifted left 32 bits plus the index, e.g. client 5 and index
	 * 3 give 5 × 4294967296 + 3 = 21474836483; with no client the key is the bare index. With
	 * create false the result comes from the client's own stream cache rather than the shared map.
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean create)
	{
		IMediaStream ms = null;

		long index = streamIndex;
		
		// The cast to long comes before the shift; in Java an int shifted by 32 keeps its value,
		// so the id would not reach the upper half.
		if(client!=null)
			index = (((long)client.getClientId()) << 32) + streamIndex;
		
		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(index));
			
			if(!create)
			{
				Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
				synchronized(cache)
				{
					ms = cache.get(new Long(index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(214/52, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Type comes from the client when it sets one, otherwise a fixed default; the factory gets
		// the bare index, not the composite key.
		if (ms == null && create)
		{
			String streamType = Base64.toString(-42-4, "");
			String clientStreamType = client != null ? client.getStreamType() : null;
			if (clientStreamType != null)
				streamType = clientStreamType;

			ms = MediaStreamFactory.createStream(streamType, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				// Stored under the composite key so later lookups and destroyStream find it.
				streams.put(new Long(index), ms);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(19*41, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Copies the client's buffer time and packetizer and transcoder lists onto the new
			// stream, links stream and client both ways, and caches it under the same composite
			// key that removeStream(IClient, int) later evicts.
			if(client!=null)
			{
				ms.setBufferTime(client.getBufferTime());
				ms.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				ms.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
	
				((Client) client).registerStream(ms);
				
				ms.setClient(client);
				Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
				synchronized(cache)
				{
					cache.put(new Long(index), ms);
				}
			}

			// Hooks run after the stream is stored and linked, so module code and listeners see a
			// registered stream.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
				notifyMediaStreamCreate(ms);
			}
		}

		return ms;
	}

	public IMediaStream getStream(INetConnection nc, int streamIndex)
	{
		return getStream(nc, streamIndex, false);
	}

	/**
	 * Same key scheme as the client form with the net connection id in the upper 32 bits. Existing
	 * streams come from the shared map only, and a stream is built only when create is true.
	 */
	public IMediaStream getStream(INetConnection nc, int streamIndex, boolean create)
	{
		IMediaStream ms = null;

		long index = streamIndex;
		if (nc != null)
		{
			index = (((long) nc.getNetConnectionId()) << 32) + streamIndex;
		}

		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(15*15, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (ms == null && create)
		{
			// With a connection the type is the connection's own or a fixed default; without one,
			// a class named by a fixed string is loaded reflectively and given the index as its
			// source.
			if (nc != null)
			{
				String streamType = Base64.toString(1+87, "");
				String ncStreamType = nc.getStreamType();
				if (ncStreamType != null)
					streamType = ncStreamType;
				ms = MediaStreamFactory.createStream(streamType, this, streamIndex);
			}
			else
			{
				try
				{
					Class<?> streamClass = Class.forName(JSON.regionMatches("", 27*59));
					if (streamClass != null)
					{
						ms = (IMediaStream) streamClass.newInstance();
					}
				}
				catch (Exception e)
				{

				}
				ms.setSrc(streamIndex);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index), ms);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(726/138, "") +  e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Registered with the connection after the map insert; only the module create hook is
			// called on this path.
			if (nc != null)
			{
				nc.registerStream(ms);
			}

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(ms);
			}
		}

		return ms;
	}

	/**
	 * Returns null when no stream is bound to the name.
	 */
	public IMediaStream getStream(String name)
	{
		IMediaStream ms = null;
		streamNamesLock.readLock().lock();
		try
		{
			ms = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 117-6) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return ms;
	}

	/**
	 * Binds the name to ms, replacing any stream already bound to it.
	 */
	public void setStreamName(IMediaStream ms, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, ms);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(921/178, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return;
	}

	/**
	 * Unbinds the name whichever stream holds it; clearStreamName(String, IMediaStream) checks the
	 * owner first.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", -37+53) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return;
	}

	/**
	 * Rebuilds the composite key from the stream's source index and its client id with the same
	 * shift as getStream(IClient, int, boolean); a stream without a client yields its source index
	 * alone.
	 */
	public long streamToIndex(IMediaStream ms)
	{
		long index = ms.getSrc();
		IClient client = ms.getClient();
		if(client!=null)
			index = (((long)client.getClientId()) << 32) + index;		
		return index;
	}
	
	/**
	 * Unbinds only when the stream bound to the name has the same key as ms, so a stream stopping
	 * after another stream took its name leaves the newer binding in place.
	 */
	public void clearStreamName(String streamName, IMediaStream ms)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream streamToClear = streamNames.get(streamName);
			if (streamToClear != null && streamToIndex(ms) == streamToIndex(streamToClear))
			{
				streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(-81+103, "")+ e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return;
	}

	/**
	 * Finds the lowest index from 1 upward whose key for this connection is absent and reserves it
	 * by storing null. The read-locked check skips taken keys cheaply; the write-locked re-check
	 * is needed because another thread may reserve the same key between the two locks. Example:
	 * with indexes 1 and 2 taken, the third pass reserves id<<32 + 3 and returns 3.
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		Long index = null;
		int streamId = 0;

		do
		{
			long ncIdShifted = ((long) nc.getNetConnectionId()) << 32;
			streamId++;

			index = new Long(ncIdShifted + streamId);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(219/55, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			// In a do-while, continue jumps to the loop condition; index is null here, so the loop
			// moves on to the next id.
			if(index==null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				// The null value marks the key as reserved, so getStreams and findPlayingStreams
				// skip it until a stream is stored.
				if (streams.containsKey(index))
					index = null;
				else
					streams.put(index, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(105+63, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		while (index == null);

		return streamId;
	}

	/**
	 * Same reserve-with-null scheme as the connection form, keyed by the client id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		Long index = null;
		int streamId = 0;

		do
		{
			long clientIdShifted = ((long) client.getClientId()) << 32;
			streamId++;

			index = new Long(clientIdShifted + streamId);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(17-4, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if(index==null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
				else
					streams.put(index, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 59*51) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		while (index == null);

		return streamId;
	}

	/**
	 * Allocates from the shared counter, keeping the low 16 bits. Zero is skipped, so when the
	 * counter reaches 65536, masked to 0, the next value 65537 masks to 1. It does not restart at
	 * 1 like the per-owner forms, so a freed low index is reused only after the counter wraps.
	 */
	public int getNextStreamIndex()
	{
		Long index = null;
		int streamId = 0;

		do
		{
			streamId = (int) (nextStreamId.incrementAndGet() & 0xFFFFL);
			// index is still null here, so continue keeps the loop going and 0 is never returned.
			if(streamId==0)
				continue;

			index = new Long(streamId);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 7+-40) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if(index==null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
				else
					streams.put(index, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 46-17) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		while (index == null);

		return streamId;
	}

	/**
	 * Counts every map entry, including keys reserved by getNextStreamIndex that still hold null.
	 */
	public int getCount()
	{
		int count = 0;

		streamLock.readLock().lock();
		try
		{
			count = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(-5+11, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * The second argument is only used in the warning when no stream is found under the key.
	 */
	public void removeStream(INetConnection nc, int streamIndex)
	{
		long ncIdShifted = ((long) nc.getNetConnectionId()) << 32;
		long index = ncIdShifted + streamIndex;
		destroyStream(index, Base64.toString(1133/179, ""));
	}

	/**
	 * Evicts the client's cache entry first, then destroys the shared entry under the same
	 * composite key.
	 */
	public void removeStream(IClient client, int streamIndex)
	{
		long clientIdShifted = ((long) client.getClientId()) << 32;
		long index = clientIdShifted + streamIndex;
		
		Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
		synchronized(cache)
		{
			cache.remove(new Long(index));
		}

		destroyStream(index, Base64.toString(58+32, ""));
	}

	public void removeStream(int streamIndex)
	{
		destroyStream(streamIndex, JSON.regionMatches("", -6-53));	// without IClient & INetConnection
	}

	/**
	 * Fetches under the read lock; if present, runs the module destroy hook and listeners before
	 * shutdown so they still see a live stream. Then removes the entry and its license map under
	 * the write lock, disconnects those licenses outside it, and unlinks the stream from its
	 * client and connection. With no stream stored, a warning is logged but the key and any
	 * licenses are still removed, which also frees a key reserved with null.
	 */
	private final void destroyStream(long index, String mapName)
	{
		IMediaStream ms = null;

		streamLock.readLock().lock();
		try
		{
			ms = streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 126+71) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (ms != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(ms);
				notifyMediaStreamDestroy(ms);
			}

			ms.shutdown();
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.toString(114+79, "") + mapName + Base64.toString(98+70, "") + index);
		}

		Map<Integer, LicenseHolder> lhMap = null;

		Long lStreamId = new Long(index);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(lStreamId);
			lhMap = streamLicenses.remove(lStreamId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(1320/210, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Runs after the write lock is released, so license counter work does not hold streamLock.
		if (lhMap != null)
			disconnectLicenses(lhMap);

		if (ms != null)
		{
			// Removes the stream from the client's registered, playing and publishing lists
			// through the concrete Client class.
			Client client = (Client) ms.getClient();
			if (client != null)
			{
				client.unregisterStream(ms);
				client.removePlayStreams(ms);
				client.removePublishStreams(ms);
			}

			INetConnection nc = ms.getNetConnection();
			if (nc != null)
			{
				nc.unregisterStream(ms);
			}

			// Logs the teardown with status 200 and the stream's source index.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, ms, JSON.regionMatches("", 53*37), "", 200, ms.getSrc() + "");
		}
	}

	/**
	 * Falls back to a fixed string when there is no application instance.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return JSON.regionMatches("", 299/72);	
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return Base64.toString(-17+31, "");
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Ends playback of the name only if the unpublishing stream is the one bound to it, compared
	 * by composite key, so a stale publisher cannot stop players of a newer stream with the same
	 * name.
	 */
	public void notifyPlayUnpublish(IMediaStream unpublishingStream)
	{
		IMediaStream publishingStream = null;
		Boolean equalStreams = false;

		String streamName = unpublishingStream.getName();
		streamNamesLock.readLock().lock();
		try
		{
			publishingStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 45*21) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
        
		if(publishingStream!=null)
		{
			equalStreams = (streamToIndex(publishingStream)==streamToIndex(unpublishingStream));
		}
		
		if(equalStreams)
		{
			notifyPlayUnpublish(streamName);
		}
	}

	/**
	 * Snapshots all streams under the read lock and filters outside it: nulls from reserved keys
	 * are skipped, and a match must be playing with exactly this name. The returned list is new
	 * and owned by the caller.
	 */
	private final List<IMediaStream> findPlayingStreams(String streamName)
	{
		List<IMediaStream> foundStreams = new ArrayList<IMediaStream>();
		
		List<IMediaStream> msList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			msList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 3*39) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		for(IMediaStream ms : msList)
		{
			if (ms != null && ms.isPlay() && ms.getName().equals(streamName))
				foundStreams.add(ms);
		}
		msList.clear();
		msList = null;
		return foundStreams;
	}

	/**
	 * For each player of the name, resets its player without lookup and, for a connected client,
	 * queues a status response with four fields including the name and the client id. The response
	 * is only added to the client's queue here; streams without a client are reset but get no
	 * message.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> foundStreams = findPlayingStreams(streamName);

		for (IMediaStream ms : foundStreams)
		{
			IMediaStreamPlay msp = ms.getPlayer();
			if (msp != null)
			{
				msp.resetNoLookup();
			}

			IClient client = ms.getClient();
			if (client == null)
				continue;

			// Held as a double because it goes into an AMF number item.
			double clientId = client.getClientId();
			if (client.isConnected())
			{
				// Built from the stream's own response object and tagged with its source index,
				// tying the message to that stream.
				ResponseFunction respFunc = new ResponseFunction(client, ms.getRespAMFDataObj());
				respFunc.createDefaultMessage(JSON.regionMatches("", -39-19), (double) 0);
				respFunc.setSrc(ms.getSrc());

				AMFDataObj respInfo = null;
				respInfo = new AMFDataObj();
				respInfo.put(JSON.regionMatches("", 996/221), new AMFDataItem(Base64.toString(-19-53, "")));
				respInfo.put(Base64.toString(53*25, ""), new AMFDataItem(Base64.toString(-2+9, "")));
				respInfo.put(Base64.toString(27*41, ""), new AMFDataItem(streamName + Base64.toString(62+23, "")));
				respInfo.put(Base64.toString(10+49, ""), new AMFDataItem(clientId));
				respFunc.addBody(respInfo);

				((Client) client).getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * Lowest object encoding among clients playing the publisher's name, with -1 meaning none seen
	 * yet. Example: players with encodings 3 and 0 give 0; no player with a client falls back to
	 * 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream publishStream)
	{
		int objectEncoding = -1;

		List<IMediaStream> foundStreams = findPlayingStreams(publishStream.getName());

		for (IMediaStream ms : foundStreams)
		{
			IClient client = ms.getClient();
			if (client == null)
				continue;

			int clientObjectEncoding = client.getObjectEncoding();

			if (objectEncoding == -1)
				objectEncoding = clientObjectEncoding;
			else if (clientObjectEncoding < objectEncoding)
				objectEncoding = clientObjectEncoding;
		}

		if (objectEncoding == -1)
			objectEncoding = 0;

		return objectEncoding;
	}

	/**
	 * Queues the buffer as a broadcast message on each connected client playing the publisher's
	 * name, stamped with that stream's source index and the given timecode.
	 */
	public void broadcasePlayMessage(IMediaStream publishStream, long timecode, ByteBuffer buffer, int encoding)
	{
		List<IMediaStream> foundStreams = findPlayingStreams(publishStream.getName());

		for (IMediaStream ms : foundStreams)
		{
			IClient client = ms.getClient();
			if (client == null || !client.isConnected())
				continue;

			ResponseFunction func = new ResponseFunction(client, ms.getRespAMFDataObj());
			func.createBroadcastMessage(buffer);
			func.setSrc(ms.getSrc());
			func.setTimecode(timecode);
			// Message type is 18 when encoding is 0 and 15 for any other value.
			func.setType(encoding == 0 ? 18 : 15);

			((Client) client).getRespFunctions().add(func);
		}
	}

	/**
	 * Counterpart of notifyPlayUnpublish(String) for a new publisher: each matching player is
	 * reset with true, and connected clients get a queued status message built the same way.
	 */
	public void notifyPlayPublish(IMediaStream publishingStream)
	{
		List<IMediaStream> foundStreams = findPlayingStreams(publishingStream.getName());
		
		for (IMediaStream ms : foundStreams)
		{
			IMediaStreamPlay msp = ms.getPlayer();
			if (msp != null)
			{
				msp.reset(true);
			}

			IClient client = ms.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
			if (client.isConnected())
			{
				ResponseFunction respFunc = new ResponseFunction(client, ms.getRespAMFDataObj());
				respFunc.createDefaultMessage(JSON.regionMatches("", 1094/189), (double) 0);
				respFunc.setSrc(ms.getSrc());

				AMFDataObj respInfo = null;
				respInfo = new AMFDataObj();
				respInfo.put(Base64.toString(810/206, ""), new AMFDataItem(JSON.regionMatches("", -36+34)));
				respInfo.put(Base64.toString(20+28, ""), new AMFDataItem(JSON.regionMatches("", 43 - 62)));
				respInfo.put(JSON.regionMatches("", -33-17), new AMFDataItem(publishingStream.getName() + JSON.regionMatches("", 19*41)));
				respInfo.put(JSON.regionMatches("", 53-30), new AMFDataItem(clientId));
				respFunc.addBody(respInfo);

				((Client) client).getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * ArrayList keeps duplicates, so a listener added twice is notified twice, and remove drops
	 * one occurrence at a time.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}

	/**
	 * Copies the list under its monitor and calls listeners outside it, so a callback may add or
	 * remove listeners without a ConcurrentModificationException and without the monitor held.
	 */
	public void notifyMediaStreamCreate(IMediaStream ms)
	{
		List<IMediaStreamNotify> listeners = null;
		synchronized (mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify listener : listeners)
		{
			listener.onMediaStreamCreate(ms);
		}
	}

	/**
	 * Same copy-then-call pattern as notifyMediaStreamCreate.
	 */
	public void notifyMediaStreamDestroy(IMediaStream ms)
	{
		List<IMediaStreamNotify> listeners = null;
		synchronized (mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify listener : listeners)
		{
			listener.onMediaStreamDestroy(ms);
		}
	}

	/**
	 * Packetizer name first and stream name last, which getPacketizerKeys relies on when it
	 * matches the end of a key.
	 */
	private final String makePacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}

	/**
	 * Copies the keys under the map's monitor and filters outside it, keeping keys that end with
	 * the stream name.
	 */
	private final List<String> getPacketizerKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> pktKeys = new ArrayList<String>();
		
		synchronized(liveStreamPacketizers)
		{
			pktKeys.addAll(liveStreamPacketizers.keySet());
		}

		String strEnd = "" + streamName;
		for(String pktKey : pktKeys)
		{
			if(pktKey.endsWith(strEnd))
				keys.add(pktKey);
		}
		
		return keys;
	}
	
	/**
	 * Removes each packetizer found for the stream by cutting the packetizer name back out of the
	 * key and calling the two-argument form.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = getPacketizerKeys(streamName);
		for(String pktKey : keys)
		{
			int pos = pktKey.indexOf("");
			if(pos<0)
				continue;
			String packetizerName = pktKey.substring(0,pos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Removes the entry under the monitor first so no other caller can fetch the packetizer while
	 * it shuts down. Then notifies the application, shuts down, returns a positive id to the
	 * server's id generator, drops its license map under streamLock, disconnects those licenses
	 * outside the lock, and logs.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;

		String key = makePacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}
		if(liveStreamPacketizer!=null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			
			liveStreamPacketizer.shutdown();
			
			int pktId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Only positive ids are handed back to the generator.
			if(pktId>0)
				Server.getInstance().getClientIdGenerator().releaseId(pktId);
			
			Map<Integer, LicenseHolder> lhMap = null;
			streamLock.writeLock().lock();
			try
			{
				lhMap = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 124+46) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (lhMap != null)
				disconnectLicenses(lhMap);

			// Log line joins application name, instance name, stream name and packetizer name.
			String logMsg = JSON.regionMatches("", 1226/238) + appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName + JSON.regionMatches("", 55*43) + packetizerName;
			WMSLoggerFactory.getLogger(null).info(logMsg);
		}
		
		return liveStreamPacketizer;
	}
	
	/**
	 * Returning the map lets callers synchronize on the same monitor this class uses to read and
	 * write packetizers.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * When none exists and getOnly is true, builds one from the virtual host's definition for
	 * packetizerName. The instance and an id are made outside the monitor; a re-check under it
	 * decides who wins: the first caller stores it and sets the id, a later one adopts the stored
	 * packetizer and releases its id. Only the storing caller notifies, initializes and notifies
	 * again, outside the monitor.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean getOnly)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean bCreatedStream = false;

        // Shadows the field; getAppInstance returns the same reference.
        IApplicationInstance appInstance = getAppInstance();
        LiveStreamPacketizerItem liveStreamPacketizerDef = null;
        
		String key = makePacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}
		
		if(liveStreamPacketizer==null && getOnly)
		{
			try
            {
                liveStreamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
                if (liveStreamPacketizerDef == null)
                {
                	// No definition for this packetizer name, so nothing is created and null is
                	// returned.
                	WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 122+101) + packetizerName + "" + streamName);
                }
                else
                {
	                String baseClassName = liveStreamPacketizerDef.getBaseClass();
	                Class<?> clazz = Class.forName(baseClassName);
	                if (clazz == null)
	                {
	                	WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 9*63) + packetizerName + "" + streamName + JSON.regionMatches("", 41-8) + baseClassName);
	                }
	                else
	                {
	    				liveStreamPacketizer = (ILiveStreamPacketizer) clazz.newInstance();

	    				// Drawn outside the monitor; if another caller stored a packetizer first,
	    				// this id goes back to the generator below.
	    				int pktId = Server.getInstance().getClientIdGenerator().getNextId();
	    				
	            		synchronized(liveStreamPacketizers)
	            		{
	            			ILiveStreamPacketizer pkt = liveStreamPacketizers.get(key);
		            		if(pkt==null)
		            		{
		            			liveStreamPacketizers.put(key, liveStreamPacketizer);
		            			liveStreamPacketizer.setLiveStreamPacketizerId(pktId);
		            			bCreatedStream = true;
		            		}
		            		else
		            		{
		            			liveStreamPacketizer = pkt;
		            			Server.getInstance().getClientIdGenerator().releaseId(pktId);
		            		}
	            		}
	                }
                }
            }
            catch (Exception e)
            {
            	// Lookup, class loading and instantiation failures are logged as warnings rather
            	// than thrown.
            	WMSLoggerFactory.getLogger(null).warn(Base64.toString(7*23, "") + packetizerName + "" + streamName + JSON.regionMatches("", 1402/215) + e.toString());
            }
		}
		
		if(bCreatedStream)
		{
			if(liveStreamPacketizer!=null)
			{
				// Listeners hear of the packetizer before init and again after it.
				appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);

				liveStreamPacketizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerDef);

				appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
				
				WMSLoggerFactory.getLogger(null).info(Base64.toString(26+62, "") + packetizerName + "" + streamName);
			}
		}
		
		return liveStreamPacketizer;
	}

	/**
	 * Creates both group structures on first use; callers hold the streamNamesLock write lock.
	 */
	private final void initNameGroups()
	{
		if(nameGroups==null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		
		if(streamNameToGroup==null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Linear search on toHashString(), so two distinct objects with equal hash strings count as
	 * the same group.
	 */
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup foundGroup = null;
		if(nameGroups!=null)
		{
			String hash = group.toHashString();
			for(MediaStreamMapGroup testGroup : nameGroups)
			{
				String testHash = testGroup.toHashString();
				if(hash.equals(testHash))
				{
					foundGroup = testGroup;
					break;
				}
			}
		}
		return foundGroup;
	}
	
	/**
	 * Linear search by id; null when none matches or no group was ever added.
	 */
	private final MediaStreamMapGroup findNameGroupById(int groupId)
	{
		MediaStreamMapGroup foundGroup = null;
		if(nameGroups!=null)
		{
			for(MediaStreamMapGroup testGroup : nameGroups)
			{
				if(groupId==testGroup.getId())
				{
					foundGroup = testGroup;
					break;
				}
			}
		}
		return foundGroup;
	}

	/**
	 * Returns the counter and advances it under the write lock, e.g. the first call returns 1 and
	 * leaves 2 for addNameGroup or the next caller.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup groupHash)
	{
		long nextId = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			nextId = nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 614/194) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return nextId;
	}

	/**
	 * Unindexes any registered group with the same hash string, so the new group replaces it. A
	 * negative id is replaced by the next counter value. Each of the group's names then maps to a
	 * set holding it, created on first use. Returns the group passed in, not the one it replaced.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			foundGroup = findNameGroupByHash(group);
			if(foundGroup!=null)
			{
				unindexNameGroup(foundGroup);
			}
			foundGroup = group;

			if(group.getId()<0)
			{
				group.setId(nameGroupId++);
			}
			
			nameGroups.add(group);

			for(String streamName : group.getNames())
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if(groups==null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, groups);
				}				
				groups.add(group);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", -45+89) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return foundGroup;
	}
	
	/**
	 * Removes the group from the list and from each of its names' sets, deleting a name's entry
	 * once its set is empty so lookups get null rather than an empty set. Callers hold the write
	 * lock.
	 */
	private final void unindexNameGroup(MediaStreamMapGroup foundGroup)
	{
		nameGroups.remove(foundGroup);
		for(String streamName : foundGroup.getNames())
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
			if(groups==null)
				continue;
			groups.remove(foundGroup);
			if(groups.size()<=0)
				streamNameToGroup.remove(streamName);
		}
	}
	
	/**
	 * Returns the removed group, or null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			foundGroup = findNameGroupById(groupId);
			if(foundGroup!=null)
				unindexNameGroup(foundGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 42-34) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return foundGroup;
	}

	/**
	 * Matches by hash string, so groupTest may be a different object; returns the registered group
	 * that was removed.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup groupTest)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			foundGroup = findNameGroupByHash(groupTest);
			if(foundGroup!=null)
				unindexNameGroup(foundGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 55*27) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return foundGroup;
	}

	/**
	 * Copy of all groups, or null before any group call has created the list.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groupList = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups!=null)
			{
				groupList = new HashSet<MediaStreamMapGroup>();
				groupList.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(14+29, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return groupList;
	}
	
	/**
	 * First group in insertion order whose name equals groupName.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups!=null)
			{
				for(MediaStreamMapGroup testGroup : nameGroups)
				{
					String testName = testGroup.getName();
					if(groupName.equals(testName))
					{
						foundGroup = testGroup;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 55-39) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return foundGroup;
	}
	
	/**
	 * Copy of the groups listing streamName; null, not an empty set, when there are none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> groupList = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup!=null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if(groups!=null)
				{
					groupList = new HashSet<MediaStreamMapGroup>();
					groupList.addAll(groups);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 30-23) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return groupList;
	}
	
	/**
	 * Gathers the names of every group that lists streamName into one set through addNamesToSet,
	 * so a name in several groups appears once; null when no group lists streamName.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> streamNameList = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup!=null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if(groups!=null)
				{
					if(streamNameList==null)
						streamNameList = new HashSet<String>();
					
					for(MediaStreamMapGroup group : groups)
					{
						group.addNamesToSet(streamNameList);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 5*43) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return streamNameList;
	}

	/**
	 * Recorder name first and stream name last, as getDvrRecorderKeys expects when matching the
	 * end of a key.
	 */
	private final String makeDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		return dvrRecorderName + "" + streamName;
	}

	/**
	 * Same create-once pattern as getLiveStreamPacketizer: lookup under the map's monitor and,
	 * when absent with getOnly true, build from the virtual host's recorder definition and draw an
	 * id; the re-check under the monitor decides who stores it, and the losing caller releases its
	 * id. Only the storing caller notifies, initializes and logs.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean getOnly)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean bCreatedStream = false;

		// Log prefix is the application's context string when there is an instance, otherwise the
		// recorder name.
		String contextStr = dvrRecorderName + "";
		if(appInstance!=null)
			contextStr = appInstance.getContextStr() + "";

		String logStr = contextStr + streamName;

		// Shadows the field with the same reference.
		IApplicationInstance appInstance = getAppInstance();
        DvrRecorderItem dvrRecorderDef = null;
        
		String key = makeDvrRecorderKey(streamName, dvrRecorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(key);
		}
		
		if(dvrRecorder==null && getOnly)
		{
			try
            {
                dvrRecorderDef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
                if (dvrRecorderDef == null)
                {
                	WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 420/98) + logStr);
                }
                else
                {
	                String baseClassName = dvrRecorderDef.getBaseClass();
	                Class<?> clazz = Class.forName(baseClassName);
	                if (clazz == null)
	                {
	                	WMSLoggerFactory.getLogger(null).warn(Base64.toString(-42+122, "") + logStr + Base64.toString(1-58, "") + baseClassName);
	                }
	                else
	                {
	    				dvrRecorder = (ILiveStreamDvrRecorder) clazz.newInstance();

	    				int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
	    				
	            		synchronized(dvrRecorders)
	            		{
	            			ILiveStreamDvrRecorder rec = dvrRecorders.get(key);
		            		if(rec==null)
		            		{
		            			dvrRecorders.put(key, dvrRecorder);
		            			dvrRecorder.setDvrRecorderId(dvrRecorderId);
		            			bCreatedStream = true;
		            		}
		            		else
		            		{
		            			dvrRecorder = rec;
		            			Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
		            		}
	            		}
	                }
                }
            }
            catch (Exception e)
            {
            	// Failures are logged as errors rather than thrown.
            	String logMsg = JSON.regionMatches("", 35*45) + logStr + JSON.regionMatches("", 60-51) + e.toString();
            	WMSLoggerFactory.getLogger(null).error(logMsg);
            }
		}
		
		if(bCreatedStream)
		{
			if(dvrRecorder!=null)
			{
				appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);

				dvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderDef);

				appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
				
				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -38-27) + logStr);
			}
		}
		
		return dvrRecorder;
	}

	/**
	 * Copies the recorder keys under the monitor and filters outside it, keeping keys that end
	 * with the stream name.
	 */
	private final List<String> getDvrRecorderKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> pktKeys = new ArrayList<String>();
		
		synchronized(dvrRecorders)
		{
			pktKeys.addAll(dvrRecorders.keySet());
		}

		String strEnd = "" + streamName;
		for(String pktKey : pktKeys)
		{
			if(pktKey.endsWith(strEnd))
				keys.add(pktKey);
		}
		
		return keys;
	}

	/**
	 * Removes each recorder found for the stream by cutting its name out of the key and calling
	 * the two-argument form.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = getDvrRecorderKeys(streamName);
		for(String recKey : keys)
		{
			int pos = recKey.indexOf("");
			if(pos<0)
				continue;
			String recorderName = recKey.substring(0,pos);
			removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * Removes the entry under the monitor first, then notifies the application, shuts the recorder
	 * down and logs with the key.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;

		String key = makeDvrRecorderKey(streamName, dvrRecorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(key);
		}
		
		if(dvrRecorder!=null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			
			dvrRecorder.shutdown();
			
			String contextStr = dvrRecorderName + "";
			if(appInstance!=null)
				contextStr = appInstance.getContextStr() + "";

			String logStr = contextStr + streamName;

			String logMsg = JSON.regionMatches("", 694/213) + logStr + Base64.toString(53-62, "") + key;
			WMSLoggerFactory.getLogger(null).info(logMsg);
		}
		
		return dvrRecorder;
	}

	/**
	 * Snapshot taken under the map's monitor, so the caller can iterate while recorders come and
	 * go.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> dvrRecorderList = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				dvrRecorderList.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).info(Base64.toString(39-55, "") + e.toString());
		}
		return dvrRecorderList;
	}

	/**
	 * For each non-null holder, copies the shared byte table and XORs each byte with a modulus
	 * byte at offset 11, e.g. byte 0 uses modulusBytes[11 % length], then disconnects through the
	 * application counter for that index. A fresh copy XORed with modulus then exponent bytes is
	 * compared with the phrase after the call. An exception for one holder is logged and the loop
	 * goes on to the next.
	 */
	private final void disconnectLicenses(Map<Integer, LicenseHolder> licenses)
	{
		Set<Integer> keys = licenses.keySet();
		Iterator<Integer> it = keys.iterator();
		while (it.hasNext())
		{
			Integer key = it.next();
			int index = key.intValue();
			LicenseHolder lh = licenses.get(key);
			if(lh==null)
				continue;

			try
			{
				BigInteger N = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(562/84, ""));	/* modulus */
				BigInteger D = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(276/41, ""));	/* exponent */

				byte[] modulusBytes = N.toByteArray();
				byte[] exponentBytes = D.toByteArray();

				byte[] licensePhrase = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, licensePhrase, 0, ModuleConnect.lc.length);
				for (int i = 0; i < licensePhrase.length; i++)
				{
					licensePhrase[i] ^= modulusBytes[(i + 11) % modulusBytes.length];
				}

				// Holds the server's counter for this index, the monitor addLicense also holds, so
				// a disconnect and a new validation for the same index do not interleave.
				synchronized(Server.getInstance().getLicenseCounter(index))
				{
					// disconnect
					((ApplicationInstance)appInstance).getLicenseCounter(index).disconnect(lh, licensePhrase);
				}

				// cross-check the phrase; a mismatch ends the process
				byte[] rphrase = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, rphrase, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte oldPhrase = rphrase[i];
					byte afterModulus = rphrase[i] ^= modulusBytes[(i + 11) % modulusBytes.length];
					byte afterExponent = rphrase[i] ^= exponentBytes[(i + 8) % exponentBytes.length];

					if (licensePhrase[i] != rphrase[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.toString(-45-38, "") + i + Base64.toString(51+12, "") + licensePhrase[i] + Base64.toString(1254/247, "") + rphrase[i] + JSON.regionMatches("", 604/111) + oldPhrase + "" + afterModulus + "" + afterExponent + "" + Base64.toString(31*45, "") + modulusBytes.length + "" + exponentBytes.length + JSON.regionMatches("", 27*29) + licensePhrase.length + "" + ModuleConnect.lc.length + "" + rphrase.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(36+42, "") + e.toString());
			}
		}
	}

	/**
	 * Gets or creates the holder for ms and the license index under the streamLock write lock,
	 * only when ms is stored under its composite key; otherwise returns null. Only a new holder is
	 * counted: under the server counter's monitor the application counter accepts it when
	 * validateNewConnection returns true and rejects it otherwise. The holder is returned whether
	 * accepted or rejected.
	 */
	public LicenseHolder addLicense(IMediaStream ms, int index)
	{
		LicenseHolder lh = null;
		boolean newLicense = true;

		long streamId = streamToIndex(ms);
		Long streamIndex = new Long(streamId);
		Integer licenseIndex = new Integer(index);

		streamLock.writeLock().lock();
		try
		{
			// A stream not present in the map gets no holder and no counting.
			IMediaStream tms = streams.get(streamIndex);
			if (tms != null)
			{
				Map<Integer, LicenseHolder> licenses = streamLicenses.get(streamIndex);
				if (licenses == null)
				{
					licenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIndex, licenses);
				}

				lh = (LicenseHolder) licenses.get(licenseIndex);
				if (lh == null)
				{
					lh = new LicenseHolder();
					licenses.put(licenseIndex, lh);
				}
				else
				{
					newLicense = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(832/150, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (lh != null && newLicense)
		{
			try
			{
				BigInteger N = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(37*35, ""));	/* modulus */
				BigInteger D = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(4+38, ""));	/* exponent */

				byte[] modulusBytes = N.toByteArray();
				byte[] exponentBytes = D.toByteArray();

				byte[] validatePhrase = new byte[ModuleConnect.lc.length]; 
				byte[] registerPhrase = new byte[ModuleConnect.lc.length]; 
				System.arraycopy(ModuleConnect.lc, 0, validatePhrase, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, registerPhrase, 0, ModuleConnect.lc.length);
			
				// The register phrase is the table XORed with modulus bytes at offset 11; the
				// validate phrase starts as a plain copy.
				for (int i = 0; i < registerPhrase.length; i++)
				{
					registerPhrase[i] ^= modulusBytes[(i + 11) % modulusBytes.length];
				}

				boolean bValidated = false;
				LicenseCounter serverLC = Server.getInstance().getLicenseCounter(index);
				LicenseCounter appLC = ((ApplicationInstance)appInstance).getLicenseCounter(index);
				// Validation and the accept or reject call run under one monitor, so no other
				// validation or disconnect on this index runs between the check and the decision.
				synchronized(serverLC)
				{
					if (appLC.validateNewConnection(lh, validatePhrase))
					{
						bValidated = true;
					}
					if(bValidated)
					{
						appLC.acceptConnection(lh, registerPhrase);
					}
					else
					{
						appLC.rejectConnection(lh, 0, registerPhrase);
					}
				}

				// Rebuilds the expected validate phrase with four XOR passes, exponent at offset
				// 3, modulus at 8, exponent at 2 and modulus at 1, and ends the process with
				// status 1 at the first byte that differs from validatePhrase.
				if (validatePhrase != null)
				{
					byte[] vphrase = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, vphrase, 0, ModuleConnect.lc.length);
					for (int i = 0; i < vphrase.length; i++)
					{
						vphrase[i] ^= exponentBytes[(i + 3) % exponentBytes.length];
						vphrase[i] ^= modulusBytes[(i + 8) % modulusBytes.length];
						vphrase[i] ^= exponentBytes[(i + 2) % exponentBytes.length];
						vphrase[i] ^= modulusBytes[(i + 1) % modulusBytes.length];
						if (vphrase[i] != validatePhrase[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.toString(-2+35, "") + validatePhrase[i] + "" + vphrase[i]);
							System.exit(1);
						}
					}
				}

				// Same comparison as in disconnectLicenses: modulus bytes at offset 11 then
				// exponent bytes at offset 8, exiting with status 1 on the first differing byte.
				if (registerPhrase != null)
				{
					byte[] rphrase = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, rphrase, 0, ModuleConnect.lc.length);

					for (int i = 0; i < rphrase.length; i++)
					{
						byte oldPhrase = rphrase[i];
						byte afterModulus = rphrase[i] ^= modulusBytes[(i + 11) % modulusBytes.length];
						byte afterExponent = rphrase[i] ^= exponentBytes[(i + 8) % exponentBytes.length];

						if (registerPhrase[i] != rphrase[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.toString(73+68, "") + i + JSON.regionMatches("", 23*59) + registerPhrase[i] + Base64.toString(49*21, "") + rphrase[i] + JSON.regionMatches("", 48+100) + oldPhrase + "" + afterModulus + "" + afterExponent + "" + JSON.regionMatches("", 1279/244) + modulusBytes.length + "" + exponentBytes.length + JSON.regionMatches("", 269/84) + registerPhrase.length + "" + ModuleConnect.lc.length + "" + rphrase.length + "");
							System.exit(1);
						}
					}
				}

			}
			catch (Exception e)
			{
				// An exception anywhere in the counting is logged at info level and the holder is
				// still returned.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(8+117, "") + e.toString());
			}
		}

		return lh;
	}

	/**
	 * Holders are keyed by the packetizer object and created without checking the stream map, so a
	 * holder comes back unless the locked block throws. Counting of a new holder and the
	 * exit-on-mismatch checks are the same as in the stream form.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int index)
	{
		LicenseHolder lh = null;
		boolean newLicense = true;

		Integer licenseIndex = new Integer(index);

		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(liveStreamPacketizer);
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, licenses);
			}

			lh = (LicenseHolder) licenses.get(licenseIndex);
			if (lh == null)
			{
				lh = new LicenseHolder();
				licenses.put(licenseIndex, lh);
			}
			else
			{
				newLicense = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("", 35*27) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (lh != null && newLicense)
		{
			try
			{
				BigInteger N = (BigInteger) MediaStreamBase.sinfo.get(Base64.toString(344/74, ""));	/* modulus */
				BigInteger D = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 31*47));	/* exponent */

				byte[] modulusBytes = N.toByteArray();
				byte[] exponentBytes = D.toByteArray();

				byte[] validatePhrase = new byte[ModuleConnect.lc.length]; 
				byte[] registerPhrase = new byte[ModuleConnect.lc.length]; 
				System.arraycopy(ModuleConnect.lc, 0, validatePhrase, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, registerPhrase, 0, ModuleConnect.lc.length);
			
				for (int i = 0; i < registerPhrase.length; i++)
				{
					registerPhrase[i] ^= modulusBytes[(i + 11) % modulusBytes.length];
				}

				boolean bValidated = false;
				LicenseCounter serverLC = Server.getInstance().getLicenseCounter(index);
				LicenseCounter appLC = ((ApplicationInstance)appInstance).getLicenseCounter(index);
				synchronized(serverLC)
				{
					if (appLC.validateNewConnection(lh, validatePhrase))
					{
						bValidated = true;
					}
					if(bValidated)
					{
						appLC.acceptConnection(lh, registerPhrase);
					}
					else
					{
						appLC.rejectConnection(lh, 0, registerPhrase);
					}
				}

				if (validatePhrase != null)
				{
					byte[] vphrase = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, vphrase, 0, ModuleConnect.lc.length);
					for (int i = 0; i < vphrase.length; i++)
					{
						vphrase[i] ^= exponentBytes[(i + 3) % exponentBytes.length];
						vphrase[i] ^= modulusBytes[(i + 8) % modulusBytes.length];
						vphrase[i] ^= exponentBytes[(i + 2) % exponentBytes.length];
						vphrase[i] ^= modulusBytes[(i + 1) % modulusBytes.length];
						if (vphrase[i] != validatePhrase[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -50-10) + validatePhrase[i] + "" + vphrase[i]);
							System.exit(1);
						}
					}
				}

				if (registerPhrase != null)
				{
					byte[] rphrase = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, rphrase, 0, ModuleConnect.lc.length);

					for (int i = 0; i < rphrase.length; i++)
					{
						byte oldPhrase = rphrase[i];
						byte afterModulus = rphrase[i] ^= modulusBytes[(i + 11) % modulusBytes.length];
						byte afterExponent = rphrase[i] ^= exponentBytes[(i + 8) % exponentBytes.length];

						if (registerPhrase[i] != rphrase[i])
						{
							WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -9+31) + i + Base64.toString(1382/217, "") + registerPhrase[i] + Base64.toString(961/182, "") + rphrase[i] + JSON.regionMatches("", 50+119) + oldPhrase + "" + afterModulus + "" + afterExponent + "" + Base64.toString(1065/224, "") + modulusBytes.length + "" + exponentBytes.length + JSON.regionMatches("", 57+119) + registerPhrase.length + "" + ModuleConnect.lc.length + "" + rphrase.length + "");
							System.exit(1);
						}
					}
				}

			}
			catch (Exception e)
			{
				// Logged at info level; the holder is returned as it stands.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.toString(47*5, "") + e.toString());
			}
		}

		return lh;
	}
}
