/*
 * Supplies encryption key URLs and key bytes for HTTP Cupertino live and VOD segments, taking keys
 * from a key server through a prefetch cache. onAppStart must run first: loadConfiguration reads
 * application properties and sets up the random source, the stream-to-resource mapper and the
 * prefetch cache, then startPinger launches a daemon VerimatrixPinger. Each key callback maps the
 * stream to a VerimatrixResourceToStream, whose rotation fields fillInResource completes, and
 * keeps a VerimatrixSession in the index or packetizer properties to track whether a new key is
 * needed. Keys are looked up by resource id, position and session id, and the next position is
 * prefetched when keys rotate.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Random;

/**
 * Module whose constructor checks license data and whose callbacks are driven by the HTTP
 * Cupertino streamers; lock guards serverAvailable, the serverIpAddress check and the delivered
 * flag of pending VOD keys.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{

	// property names which can be declared on a client session object
	public static final String SESSIONPROPNAME = "";			// context property on a session to mark client as verimatrix
	public static final String KEYPROPNAME = "";					// used to set the descrypt key info on an client session

	public static final String VTYPE_LIVE = "";					// type of key used on live streams
	public static final String VTYPE_VOD = "";					// type of key used on vod streams
	
	/**
	 * Size of every key buffer handed to CupertinoEncInfo, including the random keys served on
	 * failure.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;			// key length used in HTTP Cupertino streaming (16 bytes/128 bits)


	protected boolean debugLog = false;							// true to provide additional logging information
	/**
	 * Copied into the static VerimatrixUtils.useBackdoorURL by loadConfiguration; it can only
	 * switch that flag on.
	 */
	protected boolean useBackdoorURL = false;             		// forces uses of Backdoor URL 

	// core server module configuration
	protected String serverIpAddress = null;					// IP address of Verimatrix License service 
	/**
	 * Default port for key server calls, replaced by an application property in loadConfiguration.
	 */
	protected int serverPort = 12684;
	/**
	 * Passed to every VerimatrixUtils call together with the address and port.
	 */
	protected boolean serverSecure = false;
	protected boolean ifFailFakeKey = false;					// if true then invalid keys will be served on failure
	/**
	 * URL reported to the player together with random key bytes whenever ifFailFakeKey is set and
	 * no real key can be delivered.
	 */
	protected String failLicenseURL = Base64.toString(5*35, "");

	/**
	 * Read from properties but not passed to createKey, which uses pingTimeout as its timeout.
	 */
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	/**
	 * Pinger period; a value of zero or less stops startPinger from creating a pinger.
	 */
	protected int pingInterval = 4000;
	
	protected int keyRotateInterval = 0;						// how often keys are rotated (milliseconds) [each stream may also set its own interval] 
	/**
	 * Applied by fillInResource only when a resource reports a negative positionCount.
	 */
	protected int defaultPositionCount = 1;						// number of keys that can be held by a stream if using position tracking [also per stream settable] 
	/**
	 * When true, VOD key positions come from the numeric HTTP session id instead of the segment
	 * number, and rotation by segment is not used.
	 */
	protected boolean vodPerSessionKeys = false;

	protected boolean callCreate = false;						// set to true to call the create API when an HTTP-Cupertino stream is served 

	/**
	 * Map path for the file-based mapper; loadConfiguration overrides it from properties and
	 * expands variables in it.
	 */
	protected String streamToResourceMapperPath = JSON.regionMatches("", 1+112);

	/**
	 * Packetizer name used to read the live chunk duration target.
	 */
	protected String cupertinoLiveStreamPacketizer = JSON.regionMatches("", 37*31);
	
	/**
	 * Set by onAppStart; the key callbacks and loadConfiguration read it, so they depend on
	 * onAppStart having run.
	 */
	protected IApplicationInstance appInstance = null; 

	/**
	 * Created by startPinger and cleared by stopPinger; null while pinging is off.
	 */
	protected VerimatrixPinger pinger = null;
	/**
	 * Holds fetched and prefetched keys; getKey and preFetchKey delegate to it, and ping trims it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Written by ping under lock from the ping response code, read by isServerAvailable.
	 */
	protected boolean serverAvailable = true;
	protected Object lock = new Object();

	/**
	 * Turns a stream name into resource settings; either the class named in properties or the
	 * file-based VerimatrixStreamToResourceMapper.
	 */
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	/**
	 * Chunk duration in the same units as keyRotateInterval, used to turn the rotation interval
	 * into a chunk count.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;

	/**
	 * Created in loadConfiguration and synchronized on when filling random failure keys, since
	 * callbacks can run concurrently.
	 */
	protected Random rnd = null;

	/**
	 * Reads two values from MediaStreamBase.sinfo and decodes them with RTMPRequestAdapter.fS; if
	 * either expected marker is missing from the result, or any step throws, a LicensingException
	 * is raised, so the module cannot be created.
	 */
	public ModuleDRMVerimatrix() throws LicensingException {	
		try {
			// check for valid license
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			String encB64 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if(encB64.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 65+22)) +""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(encB64.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 39*53)) +""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Stores the instance before loadConfiguration because configuration reads its properties,
	 * vhost and application.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(Base64.toString(-43 - -26, "")+appInstance.getContextStr()+"");

		this.appInstance = appInstance;
		
		loadConfiguration();
		startPinger();
	}

	/**
	 * Deactivates the prefetch cache before stopping the pinger thread, which also trims that
	 * cache.
	 */
	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(JSON.regionMatches("", 993/245)+appInstance.getContextStr()+"");

		preFetchCache.deactivate();
		stopPinger();
	}

	/**
	 * Handles VOD key events by type: 1 looks up the key base URL for the session, 2 announces a
	 * key URL for a segment, and 3 fills in the real key bytes when the key is requested.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex currentVideoIndex, CupertinoEncInfo info, long segment, int type)
	{
		VerimatrixSession session = (VerimatrixSession)currentVideoIndex.getProperties().get(JSON.regionMatches("", 45*41));
		// When no session is found under the property, a new VerimatrixSession is made and stored,
		// and a license is added for the stream if the HTTP session has one.
		if(session == null)
		{
			session = new VerimatrixSession();
    		session.sessionId = JSON.regionMatches("", 43+95);
			currentVideoIndex.getProperties().put(Base64.toString(655/203, ""), session);
			IMediaStream stream = httpCupertinoSession.getStream();
			if(stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		// Resolved on every call; fillInResource recomputes the chunks-per-key values each time.
		VerimatrixResourceToStream resource = streamToResource(currentVideoIndex.getStreamName(), httpCupertinoSession);
		String sessionId = httpCupertinoSession.getStreamName();
		
		switch(type)
		{
		// initial request: optionally create the keys and look up the key URL
		case 1:
			if(resource != null)
			{
				if(callCreate)
				{
					if(debugLog)
						getLogger().info(Base64.toString(23*35, "")+appInstance.getContextStr()+""+sessionId+""+segment+Base64.toString(17-34, "")+resource.resourceId+JSON.regionMatches("", 110-55)+resource.positionCount+JSON.regionMatches("", 59*11)+session.sessionId);

					createKey(resource.resourceId, resource.positionCount, session.sessionId);
				}

				// Position 0 is used only to learn the key location base; the segment URLs built
				// in case 2 carry their own position.
				int position = 0;
				VerimatrixResource key = getKey(resource.resourceId, position, session.sessionId);
				if(key != null)
				{
					// Case 2 builds key URLs only when keyUrl is set, so a failed lookup here
					// leaves every segment on the failure path.
					session.keyUrl = key.locationBase;
					
					getLogger().info(Base64.toString(24-6, "")+appInstance.getContextStr()+""+sessionId+Base64.toString(-6 - -57, "")+key.locationBase);
				}
				else
					getLogger().warn(JSON.regionMatches("", 12-19)+appInstance.getContextStr()+""+sessionId+JSON.regionMatches("", 43*51)+position+Base64.toString(91-41, ""));
			}
			else
				getLogger().warn(JSON.regionMatches("", -52-7)+appInstance.getContextStr()+""+sessionId+JSON.regionMatches("", -41-11));
			break;
			
		// build the key URL for a segment
		case 2:
			// Needs both a mapped resource and a key URL base from case 1, otherwise the failure
			// branch runs.
			if(resource != null && session.keyUrl != null)
			{
				boolean createNewEnc = false;
				int position = 0;
				if(vodPerSessionKeys)
					createNewEnc = session.needsKey;
				else
				{
					// With rotation a new key starts every vodChunksPerKey segments: with 3 chunks
					// per key, segments 1, 4 and 7 start new keys, while 2 and 3 start one only if
					// needsKey is set.
					if(resource.keyRotateInterval > 0)
						createNewEnc = (((segment-1)%resource.vodChunksPerKey)==0) || session.needsKey;
					else
						createNewEnc = session.needsKey;
				}
				if(createNewEnc)
				{
					long keyPos = 0;
					if(vodPerSessionKeys)
					{
						// per-session keys: the position is derived from the session id
						int num = 0;
						try {
							// A session id that does not parse leaves num at 0, so such sessions
							// use position 0.
							num = Integer.parseInt(httpCupertinoSession.getSessionId());
						}
						catch (Exception e) {
						}
						// Example: session id 7 with positionCount 3 gives position 1.
						keyPos = num%resource.positionCount;
					}
					else
					{
						if(resource.keyRotateInterval > 0)
						{
							// Example: vodChunksPerKey 3 and positionCount 2 give segment 1
							// position 0, segment 4 position 1 and segment 7 position 0 again, so
							// positions cycle.
							keyPos = ((segment-1)/resource.vodChunksPerKey)%resource.positionCount;
						}							
					}

					// Key bytes are not known yet; case 3 replaces this buffer with the fetched
					// key once the player asks for it.
					byte[] key = new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH];

					// The URL appends resource id, session id and position to the base from case
					// 1.
					String encUrl = session.keyUrl+JSON.regionMatches("", 5*19)+resource.resourceId+Base64.toString(27*25, "")+session.sessionId+Base64.toString(218/59, "")+keyPos;

					// Carries what case 3 needs to fetch the real key; delivered starts false so
					// the key is fetched once.
					VerimatrixKey realtimeKey = new VerimatrixKey();
					realtimeKey.delivered = false;
					realtimeKey.resourceId = resource.resourceId;
					realtimeKey.sessionId = session.sessionId;
					realtimeKey.position = keyPos;
					
					info.setEncUrl(encUrl);
					info.setEncKeyBytes(key);
					// Attached to the encryption info so case 3 can read it back.
					info.getProperties().setProperty(JSON.regionMatches("", 5+4), realtimeKey);
					// Clearing needsKey stops a new key on every segment; only the rotation rule
					// triggers the next one.
					session.needsKey = false;
					session.keySent = true;
						
					if(debugLog)
						getLogger().info(Base64.toString(6+103, "")+appInstance.getContextStr()+""+sessionId+""+segment+JSON.regionMatches("", 21*49)+resource.resourceId+JSON.regionMatches("", 826/187)+keyPos+JSON.regionMatches("", 35-22)+encUrl);
				}
			}
			else
			{
				getLogger().warn(Base64.toString(713/111, "")+appInstance.getContextStr()+""+sessionId+Base64.toString(43-33, ""));
				
				if(ifFailFakeKey)
				{
					// on failure we deliver a key based on the expected length but has random data
					byte[] key = new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH];
					// rnd is shared by concurrent callbacks, so access is serialized.
					synchronized (rnd) {
						rnd.nextBytes(key);
					}
					info.setEncUrl(failLicenseURL);
					info.setEncKeyBytes(key);
	
					getLogger().warn(JSON.regionMatches("", 35*13)+appInstance.getContextStr()+""+sessionId+""+segment+Base64.toString(41*11, "")+failLicenseURL);
				}
			}
			break;

		// deliver the key bytes for a previously announced key
		case 3:
			// Runs when a key is requested; it fetches bytes for the VerimatrixKey made in case 2
			// and marks it delivered.
			if(resource != null)
			{
				// get the request VerimatrixKey so we can use resourceId
				VerimatrixKey requestKey = (VerimatrixKey)info.getProperties().getProperty(Base64.toString(13 - -32, ""));
				if(requestKey != null)
				{
					boolean keyDelivered = true;
					// Reading delivered under lock lets a key that was already filled skip a
					// second lookup.
					synchronized (lock) {
						keyDelivered = requestKey.delivered;
					}
					if(keyDelivered == false)
					{
						boolean success = false;
	
						// lookup the key for this resourceId
						VerimatrixResource key = getKey(requestKey.resourceId, requestKey.position, requestKey.sessionId);
						if(key == null)
						{
							getLogger().warn(Base64.toString(769/158, "")+appInstance.getContextStr()+""+sessionId+""+segment+Base64.toString(689/186, "")+requestKey.position+JSON.regionMatches("", 46+8));
						}
						else if(key.key == null)
						{
							getLogger().warn(JSON.regionMatches("", 121+75)+appInstance.getContextStr()+""+sessionId+""+segment+Base64.toString(822/216, "")+requestKey.position+JSON.regionMatches("", 472/98));
						}
						else
						{
							success = true;
														
							// Setting the bytes and delivered together under lock means a
							// concurrent request sees either the old state or both changes.
							synchronized (lock) {
								// assert the key we've fetched
								info.setEncKeyBytes(key.key);
								requestKey.delivered = true;
							}

							if(debugLog)
								getLogger().info(JSON.regionMatches("", -1 - -17)+appInstance.getContextStr()+""+sessionId+""+segment+Base64.toString(724/235, "")+requestKey.resourceId+JSON.regionMatches("", 79-51)+requestKey.position+Base64.toString(952/158, "")+BufferUtils.encodeHexString(key.key));
						
							// prefetch next key if playlist is going to roll
							long keyPos = 0;
							// Prefetch the next position so rotation finds the key ready; with
							// positionCount 2, position 1 prefetches position 0.
							if(resource.keyRotateInterval > 0)
							{
								keyPos = (requestKey.position+1)%resource.positionCount;
								preFetchKey(resource.resourceId, keyPos, session.sessionId);
							}
						}
						
						// The fake key also sets delivered, so later requests for this key skip
						// the lookup and keep the random bytes.
						if(!success && ifFailFakeKey)
						{
							// on failure we deliver a key based on the expected length but has random data
							byte[] fakeKey = new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH];
							synchronized (rnd) {
								rnd.nextBytes(fakeKey);
							}

							synchronized (lock) {
								info.setEncUrl(failLicenseURL);
								info.setEncKeyBytes(fakeKey);
								requestKey.delivered = true;
							}

							getLogger().warn(JSON.regionMatches("", -32-40)+appInstance.getContextStr()+""+sessionId+""+segment+Base64.toString(70+20, "")+failLicenseURL);
						}
					}
				}
			}			
			break;
		}
	 }

	/**
	 * Handles live key events: type 1 can ask the server to create keys, type 3 sets the key URL
	 * and bytes for a segment; other types are ignored.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String sessionId,CupertinoEncInfo info, long segment,int type)
	{
		VerimatrixSession session = (VerimatrixSession)livePacketizer.getProperties().get(JSON.regionMatches("", -12-4));
		// When no session is found under the property, a new one is stored in the packetizer
		// properties and a license is added.
		if(session == null)
		{
			session = new VerimatrixSession();
    		session.sessionId = JSON.regionMatches("", -6+72);
			livePacketizer.getProperties().put(Base64.toString(106+90, ""), session);
			appInstance.getStreams().addLicense(livePacketizer, 6);
		}

		// The sessionId parameter is passed as the stream name to the mapper and used in log
		// messages.
		VerimatrixResourceToStream resource = streamToResource(sessionId, livePacketizer);

		switch(type)
		{
			case 1:
				// initial request: optionally create the keys
				if(resource != null)
				{
					if(callCreate)
					{
						if(debugLog)
							getLogger().info(Base64.toString(13-47, "")+appInstance.getContextStr()+""+sessionId+""+segment+JSON.regionMatches("", 57 - -62)+resource.resourceId+JSON.regionMatches("", 1260/213)+resource.positionCount+Base64.toString(12+31, "")+session.sessionId);

						// use resource id and session id
						createKey(resource.resourceId, resource.positionCount, session.sessionId);
					}
				}
				else
				{
					getLogger().warn(Base64.toString(31-45, "")+appInstance.getContextStr()+""+sessionId+Base64.toString(255/49, ""));
				}
				break;
		
		case 3: {
			// deliver the key URL and key bytes for a segment
			boolean keyDelivered = false;
			if(resource != null)
			{
				boolean createNewEnc = false;
				long position = 0;
				// Same rule as VOD: with liveChunksPerKey 3, segments 1, 4, 7 switch keys, other
				// segments only when needsKey is set.
				if(resource.keyRotateInterval > 0)
					createNewEnc = (((segment-1)%resource.liveChunksPerKey)==0) || session.needsKey;
				else
					createNewEnc = session.needsKey;
				
				if(createNewEnc)
				{
					// work out position being used
					if(resource.keyRotateInterval > 0)
					{
						// Example: liveChunksPerKey 3 and positionCount 4 put segment 10 at
						// position (9/3)%4 = 3.
						position = ((segment-1)/resource.liveChunksPerKey)%resource.positionCount;
					}

					VerimatrixResource key = getKey(resource.resourceId, position, session.sessionId);
					if(key == null)
					{
						getLogger().warn(Base64.toString(25*11, "")+appInstance.getContextStr()+""+sessionId+""+segment+JSON.regionMatches("", 61*11)+position+JSON.regionMatches("", 53*53));
						// needsKey stays set so the next segment retries the lookup instead of
						// waiting for the next rotation point.
						session.needsKey = true;
					}
					else if(key.location == null || key.key == null)
					{
						getLogger().warn(JSON.regionMatches("", 37*23)+appInstance.getContextStr()+""+sessionId+""+segment+Base64.toString(11-3, "")+position+JSON.regionMatches("", 14+58)+key.location+""+key.key);
						session.needsKey = true;
					}
					else
					{
						info.setEncUrl(key.location);
						info.setEncKeyBytes(key.key);
						// Clearing needsKey makes later segments reuse this key until the rotation
						// rule picks a new position.
						session.needsKey = false;
						session.keySent = true;
						
						keyDelivered = true;
												
						// prefetch next key if playlist is going to roll
						long keyPos = 0;
						if(resource.keyRotateInterval > 0)
						{
							keyPos = (position+1)%resource.positionCount;
							preFetchKey(resource.resourceId, keyPos, session.sessionId);
						}

						if(debugLog)
							getLogger().info(Base64.toString(25*43, "")+appInstance.getContextStr()+""+sessionId+""+segment+Base64.toString(92-63, "")+resource.resourceId+JSON.regionMatches("", -23 - -17)+position+JSON.regionMatches("", 33*35)+key.location+JSON.regionMatches("", -65-52)+BufferUtils.encodeHexString(key.key));
					}
				}
			}				
			
			// Random keys are served only if playback never received a real key; after keySent, a
			// failed rotation sets no key URL or bytes.
			if(!keyDelivered && !session.keySent && ifFailFakeKey)
			{
				// on failure we deliver a key based on the expected length but has random data
				byte[] key = new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH];
				synchronized (rnd) {
					rnd.nextBytes(key);
				}
				info.setEncUrl(failLicenseURL);
				info.setEncKeyBytes(key);
	
				getLogger().warn(JSON.regionMatches("", 51*33)+appInstance.getContextStr()+""+sessionId+""+segment+JSON.regionMatches("", 41*13)+failLicenseURL);
			}

			break;
		}
		}
	}

	/**
	 * Checked by ping so no request is made when no server address is configured.
	 */
	private final boolean hasServerIpAddress()
	{
		synchronized (lock) {
			if (serverIpAddress != null)
				return true;
			return false;
		}
	}
	
	/**
	 * Read under lock because ping updates serverAvailable from the pinger thread.
	 */
	public boolean isServerAvailable()
	{
		synchronized (lock) {
			if (serverIpAddress != null && serverAvailable == true)
				return true;
			return false;
		}
	}

	/**
	 * Must run before any key callback: it creates rnd, the mapper and the prefetch cache that the
	 * callbacks use.
	 */
	private final void loadConfiguration()
	{
		rnd = new Random(System.currentTimeMillis());
		

		WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(Base64.toString(47*41, ""), serverIpAddress);

		serverPort = props.getPropertyInt(JSON.regionMatches("", 124-48), serverPort);
		serverSecure = props.getPropertyBoolean(JSON.regionMatches("", -25-59), serverSecure);
		
		// A missing address is only logged; ping then skips the server check.
		if (serverIpAddress == null)
			getLogger().warn(Base64.toString(13+80, "")+appInstance.getContextStr()+JSON.regionMatches("", 814/166));

		requestTimeout = props.getPropertyInt(Base64.toString(71+73, ""), requestTimeout);
		pingTimeout = props.getPropertyInt(Base64.toString(-33 - -16, ""), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.toString(50-58, ""), pingInterval);

		ifFailFakeKey = props.getPropertyBoolean(JSON.regionMatches("", 3*17), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.toString(77+116, ""), failLicenseURL);

		callCreate = props.getPropertyBoolean(JSON.regionMatches("", 841/169), callCreate);

		keyRotateInterval = props.getPropertyInt(JSON.regionMatches("", 7*9), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(JSON.regionMatches("", 9*45), defaultPositionCount);

		vodPerSessionKeys = props.getPropertyBoolean(JSON.regionMatches("", 9*43), vodPerSessionKeys);
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.toString(55+120, ""), cupertinoLiveStreamPacketizer);
		// Chunk duration targets are read after the packetizer name so live uses the configured
		// packetizer.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		debugLog = props.getPropertyBoolean(Base64.toString(52-17, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(JSON.regionMatches("", 351/61), useBackdoorURL);
		

		// Both static flags in VerimatrixUtils are only switched on here, so they affect all users
		// of VerimatrixUtils.
		if(debugLog)
			VerimatrixUtils.debugLog = true;
		
		if(useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		String interf = props.getPropertyStr(Base64.toString(21+46, ""), null);
		if(interf != null)
		{
			try
			{
				// Any failure to load, instantiate or cast the named class is logged and leaves
				// the mapper null, so the file-based mapper below is used.
				Class<?> iface = Class.forName(interf);
				if(iface != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) iface.newInstance();
				}
				else
					getLogger().warn(JSON.regionMatches("", 1329/192)+appInstance.getContextStr()+""+Base64.toString(36-24, "")+interf);
			}
			catch(Exception e)
			{
				getLogger().error(Base64.toString(11-45, "")+appInstance.getContextStr()+""+Base64.toString(41*59, "")+e.toString());
			}
		}
		

		// Fallback when no mapper class is configured or loading it failed.
		if(streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper fileBased = new VerimatrixStreamToResourceMapper();
			
			// default to using the file based mapper
			streamToResourceMapperPath = props.getPropertyStr(JSON.regionMatches("", 106-9), streamToResourceMapperPath);
	
			// do a variable substitution if we have the directives
			HashMap<String, String> subs = new HashMap<String, String>();
			// Fills variables for expansion in the map path: vhost name, vhost home path,
			// application name and instance name.
			subs.put(Base64.toString(116-19, ""), appInstance.getVHost().getName());
			subs.put(JSON.regionMatches("", 1134/211), appInstance.getVHost().getHomePath());
			subs.put(JSON.regionMatches("", 2+31), appInstance.getApplication().getName());
			subs.put(JSON.regionMatches("", 107+47), appInstance.getName());
	
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, subs);
	
			fileBased.setMapPath(streamToResourceMapperPath);

			streamToResourceMapper = fileBased;
		}
		
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		
		// Cache entries are trimmed after one and a half rotation intervals, e.g. 30000 gives
		// 45000; with no rotation the timeout is 0.
		preFetchCache.setTrimTimeout((keyRotateInterval*3)/2);

		if(streamToResourceMapper != null)
		{
			// Always true here, since the file-based mapper is used when none was loaded.
			streamToResourceMapper.init(appInstance);
		}
	}
	
	/**
	 * A pingInterval of zero or less leaves pinger null, so neither pinging nor trimming from it
	 * happens.
	 */
	public void startPinger()
	{
		if (pingInterval>0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.toString(682/149, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}

	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		// Clearing the field lets startPinger create a new pinger later.
		pinger = null;
	}
	
	/**
	 * Marks the server available only for response codes 200 to 299; an exception keeps the
	 * previous state, and the prefetch cache is trimmed even with no server address.
	 */
	public void ping()
	{
		if (hasServerIpAddress())
		{
			try
			{
				VerimatrixKeyResponse resp = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock) {
					if (resp.code < 200 || resp.code >= 300)
						serverAvailable = false;
					else
						serverAvailable = true;
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try {
			preFetchCache.trim();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Asks the server to create numberkey keys for the resource and session; returns null if the
	 * request throws.
	 */
	public VerimatrixKeyResponse createKey(long resourceid, long numberkey, String sessionId) {
		VerimatrixKeyResponse resp = null;
		try
		{
			resp = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceid, sessionId, numberkey);
		}
		catch(Exception e) {
			
		}
		
		return resp;
	}
	
	/**
	 * Delegates to the prefetch cache so the key for the next rotation position is loaded ahead of
	 * use.
	 */
	public void preFetchKey(long resourceid, long numberkey, String sessionId)
	{
		preFetchCache.preFetchKey(resourceid, numberkey, sessionId);
	}
	
	/**
	 * Delegates to the prefetch cache; callers treat a null result or missing key bytes as a
	 * failed lookup.
	 */
	public VerimatrixResource getKey(long resourceid, long numberkey, String sessionId)
	{
		return preFetchCache.getKey(resourceid, numberkey, sessionId);
	}
	
	/**
	 * Returns null when the mapper has no entry for the stream; otherwise the rotation fields are
	 * completed before return.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream resourceInfo = null;

		resourceInfo = streamToResourceMapper.streamToResource(streamName, httpSession);

		if(resourceInfo != null)
			fillInResource(resourceInfo);

		return resourceInfo;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer livePacketizer)
	{
		VerimatrixResourceToStream resourceInfo = null;

		resourceInfo = streamToResourceMapper.streamToResource(streamName, livePacketizer);

		if(resourceInfo != null)
			fillInResource(resourceInfo);

		return resourceInfo;
	}

	/**
	 * Negative positionCount or keyRotateInterval means use the module default; chunks-per-key is
	 * the interval divided by the chunk duration, at least 1, e.g. 30000/10000 gives 3 and
	 * 5000/10000 gives 1.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceInfo)
	{
		if(resourceInfo.positionCount < 0)
			resourceInfo.positionCount = defaultPositionCount;
				
		if(resourceInfo.keyRotateInterval < 0)
			resourceInfo.keyRotateInterval = keyRotateInterval;

		// Reset first so a resource without rotation always reports 0 chunks per key.
		resourceInfo.liveChunksPerKey = 0;
		resourceInfo.vodChunksPerKey = 0;

		// number of chunks served with the same key
		if(resourceInfo.keyRotateInterval > 0)
		{
			resourceInfo.liveChunksPerKey = resourceInfo.keyRotateInterval/liveChunkDurationTarget;
			if(resourceInfo.liveChunksPerKey <= 0)
				resourceInfo.liveChunksPerKey = 1;
			
			resourceInfo.vodChunksPerKey = resourceInfo.keyRotateInterval/vodChunkDurationTarget;
			if(resourceInfo.vodChunksPerKey <= 0)
				resourceInfo.vodChunksPerKey = 1;
		}
	}

	/**
	 * Per-stream state kept in the index or packetizer properties; needsKey starts true so the
	 * first segment gets a key.
	 */
	class VerimatrixSession
	{
		String keyUrl = null;		// base url to get key with query string to be appended
		String sessionId = null;	// id representing the session
		
		boolean needsKey = true;	// set to true if a new encryption is needed
		boolean keySent = false;	// set once a key has been delivered to indicate playback has started
	}

	/**
	 * Pending VOD key announced in case 2 and filled in case 3; resourceId, position and sessionId
	 * select the key from the cache.
	 */
	class VerimatrixKey
	{
		/**
		 * Read and written under the module lock so the key bytes are set once.
		 */
		boolean delivered = false;
		
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
}
