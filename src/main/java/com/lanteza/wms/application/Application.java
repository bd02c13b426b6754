/*
 * Keeps the named application instances of one virtual host: it creates each on first request,
 * unloads them on shutdown or when idle, and adds up their I/O, connection and license figures.
 * Every read or change of the instance map runs under the virtual host's application read-write
 * lock. Readers copy names or values out under the read lock and work on the copy after releasing
 * it. Each new instance gets listeners that pass its connection and license events into this
 * object's counters, then check the bytes each counter hands back against an expected copy and end
 * the process on a mismatch. I/O totals are pulled from the instances on demand and handed to
 * callers as a difference from the previous snapshot.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String appName = "";
	/**
	 * Keys are names already passed through ApplicationInstance.fixName by getAppInstance. The map
	 * is guarded only by the vhost application lock, never by its own monitor.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, adding the same listener twice
	 * keeps one entry.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	/**
	 * Totals across all instances. unloadInstance folds an instance into it before shutting it
	 * down, so traffic from unloaded instances stays counted.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    /**
     * One counter per license type, indexed 0 to 7. A larger index throws
     * ArrayIndexOutOfBoundsException in every method that indexes it.
     */
    private IOPerformanceCounter[] ioPerformances = new IOPerformanceCounter[8];
	/**
	 * Snapshot from the previous addIOPerformance call. It stays null until that method first
	 * runs.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
    private IOPerformanceCounter[] lastIoPerformances = new IOPerformanceCounter[8];
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type 0 to 19. Each knows its own index and shares licenseValidator.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    
    /**
     * Indexed by ConnectionHolder.getConnectionType, so that value must be 0 to 7.
     */
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    /**
     * Starts counting at construction. getDateStarted, getTimeRunning and updateLoggingDuration
     * all read it.
     */
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
	
	public Application(String name, IVHost vhostParam)
	{
		appName = name;
		vhost = vhostParam;
		
		// ioPerformances and connectionCounters both have 8 slots, so one loop fills both.
		// lastIoPerformances is left with null entries.
		for (int i=0; i<ioPerformances.length; i++)
		{
			ioPerformances[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
        for (int i=0; i<licenseCounters.length; i++)
        {
        	licenseCounters[i] = new LicenseCounter(i);
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }
	}
	
	/**
	 * Listener attached to each instance's connection counter. It mirrors every event into this
	 * application's total and per-type counters, then checks the byte array the total counter
	 * returns.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte[] expectedBytes = null;
		
		public ConnectionNotifier(Application appParam)
		{
			app = appParam;
			// expectedBytes starts as a private copy of ModuleConnect.lc, so XORing it below
			// leaves the shared array unchanged.
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			BigInteger bigInt0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(62 - 1, ""));
			byte xorBytes[] = bigInt0.toByteArray();
			// Each byte is XORed with the key byte at (i+11) mod the key length, wrapping around.
			// With a 16-byte key, i=5 uses key byte 0.
			for (int i=0; i<expectedBytes.length; i++)
				expectedBytes[i] ^= xorBytes[(i+11)%xorBytes.length];
		}
	
		// Compares the bytes returned by the counter with the expected copy and exits on mismatch
		private final void verifyKey(byte[] bytes)
		{
			BigInteger bigInt0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(47 * 11, ""));
			byte xorBytes[] = bigInt0.toByteArray();
			for (int i=0; i<ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= xorBytes[(i+8)%xorBytes.length];
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger((Class<?>)null).error(JSON.regionMatches("", 932 / 168) + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}			
		}
		
		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holderParam, Date dateParam, long timeParam) 
		{
			// The counter gets a fresh copy of the expected bytes on every event. It may transform
			// that copy, and verifyKey checks the result afterwards. The total counter, then the
			// per-type counter, must both be updated before the check.
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			app.connectionCounter.incrementAccept(holderParam, dateParam, timeParam, bytes);
			// Throws if the holder's connection type is outside 0 to 7.
			connectionCounters[holderParam.getConnectionType()].incrementAccept(holderParam, dateParam, timeParam);
			verifyKey(bytes);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holderParam, int newState, Date dateParam, long timeParam)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			app.connectionCounter.incrementReject(holderParam, newState, dateParam, timeParam, bytes);
			connectionCounters[holderParam.getConnectionType()].incrementReject(holderParam, newState, dateParam, timeParam);
			verifyKey(bytes);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holderParam, boolean acceptedParam, Date dateParam, long timeParam) 
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			app.connectionCounter.decrement(holderParam, acceptedParam, dateParam, timeParam, bytes);
			connectionCounters[holderParam.getConnectionType()].decrement(holderParam, acceptedParam, dateParam, timeParam);
			verifyKey(bytes);
		}
		
	}

	/**
	 * The validator this application hands out. It transforms the caller's bytes before the
	 * virtual host's validator decides.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;
		
		public ConnectionValidator(Application appParam)
		{
			app = appParam;
		}
		
		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holderParam, byte[] bytes)
		{
			BigInteger bigInt0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(48 + 109, ""));
			byte xorBytes[] = bigInt0.toByteArray();
			// XORs the caller's array in place with the key at offset (i+8), wrapping. The
			// caller's array is changed even if validation then fails.
			for (int i=0; i<bytes.length; i++)
				bytes[i] ^= xorBytes[(i+8)%xorBytes.length];
			// The cast to VHost is needed because getConnectionValidator is reached through the
			// concrete class. Its boolean is returned unchanged.
			return ((VHost)app.vhost).getConnectionValidator().validateConnection(counter, holderParam, bytes);
		}
		
		
	}
	
	/**
	 * getAppInstance creates one of these for each of the 20 license counters of an instance. Each
	 * routes that counter's events to this application's counter of the same license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] expectedBytes = null;
		
		public LicenseNotifier(Application appParam)
		{
			app = appParam;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			BigInteger bigInt0 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1167 / 227));
			byte xorBytes[] = bigInt0.toByteArray();
			// Same derivation as the connection notifier, offset (i+11), but the key comes from a
			// different table entry.
			for (int i=0; i<expectedBytes.length; i++)
				expectedBytes[i] ^= xorBytes[(i+11)%xorBytes.length];
		}
	
		// Compares the bytes returned by the counter with the expected copy and exits on mismatch
		private final void verifyKey(byte[] bytes)
		{
			BigInteger bigInt0 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 175 / 57));
			byte xorBytes[] = bigInt0.toByteArray();
			for (int i=0; i<ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= xorBytes[(i+8)%xorBytes.length];
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger((Class<?>)null).error(JSON.regionMatches("", 465 / 130) + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}			
		}
		
		@Override
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holderParam, Date dateParam, long timeParam)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			// counter is the instance's counter that fired. Its getLicenseType selects the
			// matching slot in licenseCounters, which must be below 20.
			app.licenseCounters[counter.getLicenseType()].incrementAccept(holderParam, dateParam, timeParam, bytes);
			verifyKey(bytes);
		}

		@Override
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holderParam, int newState, Date dateParam, long timeParam) 
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			app.licenseCounters[counter.getLicenseType()].incrementReject(holderParam, newState, dateParam, timeParam, bytes);
			verifyKey(bytes);
		}

		@Override
		public void onDisconnect(LicenseCounter counter, LicenseHolder holderParam, boolean acceptedParam, Date dateParam, long timeParam)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			app.licenseCounters[counter.getLicenseType()].decrement(holderParam, acceptedParam, dateParam, timeParam, bytes);
			verifyKey(bytes);
		}
		
	}

	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;
		
		public LicenseValidator(Application appParam)
		{
			app = appParam;
		}
		
		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holderParam, byte[] bytes)
		{
			BigInteger bigInt0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.toString(43 * 5, ""));
			byte xorBytes[] = bigInt0.toByteArray();
			// XORs in place with offset (i+8), wrapping, before delegating to the host's license
			// validator.
			for (int i=0; i<bytes.length; i++)
				bytes[i] ^= xorBytes[(i+8)%xorBytes.length];
			return ((VHost)app.vhost).getLicenseValidator().validateLicense(counter, holderParam, bytes);
		}
		
		
	}
	
	/**
	 * Returns the shared static array itself, not a copy, so a write through the result is seen by
	 * every caller.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}

	static class SK
	{
		static byte key[] = { };
	}
	
	public void shutdown(boolean normal)
	{
		// Names are copied first because unloadInstance removes entries from appInstances.
		// Removing while iterating the key set directly would throw
		// ConcurrentModificationException.
		List<String> instanceNames = new ArrayList<String>();
		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		
		// getAppInstance and unloadInstance each take this same write lock again while it is
		// already held here.
		readWriteLock.writeLock().lock();
		try
		{
			// The catch sits outside the loop, so an exception from one instance stops the
			// remaining instances from being unloaded.
			for (String instanceName : appInstances.keySet())
				instanceNames.add(new String(instanceName));
			for (String instanceName : instanceNames)
			{
				IApplicationInstance appi = getAppInstance(instanceName);
				// The logging context is cleared before and after each instance, so one instance's
				// context is not carried into the next.
				VHostUtils.clearLoggingContext();
				if (appi != null)
					unloadInstance(appi,normal);
				VHostUtils.clearLoggingContext();
			}
			instanceNames.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 11 - 4) + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}
	
	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			// The name is normalized the same way getAppInstance stores it. An unknown name does
			// nothing.
			name = ApplicationInstance.fixName(name);
			ApplicationInstance appi = (ApplicationInstance)appInstances.get(name);
			if (appi != null)
			{
				// Clients are disconnected before unloading. unloadInstance is always passed
				// normal=false here.
				appi.disconnectAllClients();
				unloadInstance(appi,false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 114 - 20) + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}

	}
	
	public int getInstanceCount()
	{
		int instanceCount = 0;

		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.readLock().lock();
		try
		{
			// Returns 0 if reading the map throws.
			instanceCount = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(17 * 39, "") + e.toString());
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}

		return instanceCount;
	}
	
	public List<String> getAppInstanceNames()
	{
		List<String> appInstancesList = new ArrayList<String>();

		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.readLock().lock();
		try
		{
			// The result is a snapshot. Instances added or removed later are not reflected.
			appInstancesList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(74 + 69, "") + e.toString());
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}

		return appInstancesList;
	}
	
	public void removeAppInstance(IApplicationInstance appi)
	{
		// Always treated as an abnormal unload (normal=false).
		unloadInstance(appi, false);
	}

	private final void unloadInstance(IApplicationInstance appi, boolean normal)
	{
		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.writeLock().lock();

		try
		{
			// The appi argument must be an ApplicationInstance, or the cast throws and only the
			// catch runs.
			String instanceName = appi.getName();
			((ApplicationInstance)appi).addIOPerformance(ioPerformance);
			WMSLoggerFactory.getLoggerObj(appi).info(getName() + "" + instanceName, null, JSON.regionMatches("", 45 + 70), "", 200, instanceName);
			appi.shutdown(normal, true);
			// Destroy listeners run while the write lock is still held, before the map entry is
			// removed.
			notifyApplicationInstanceDestroy(appi);
			// If shutdown or a listener throws, this line is skipped and the instance stays in the
			// map.
			appInstances.remove(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(51 + 90, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}

	}
	
	public void doWatchdog()
	{
		// First phase: copy the names under the read lock. Second phase: examine each instance
		// under the write lock, so unloading can happen without holding the read lock.
		List<String> instanceNames = new ArrayList<String>();
		long time = System.currentTimeMillis();
		
		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.readLock().lock();
		try
		{
			instanceNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(49 * 41, "") + e.toString());
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
		
		for(String instanceName : instanceNames)
		{
			boolean instanceRemoved = false;
			
			IApplicationInstance appi = null;
			VHostUtils.clearLoggingContext();
			
			// Lock order: the application write lock first, then the instance's clients write
			// lock. unloadInstance takes the application write lock again inside.
			readWriteLock.writeLock().lock();
			try
			{
				// The entry may have been removed since the names were copied. In that case appi
				// is null and nothing is done for it.
				appi = appInstances.get(instanceName);
				if (appi != null)
				{
					WMSReadWriteLock activeClientsLock = appi.getClientsLockObj();
					long streamCount = 0;
					int clientCount = 0;
					long tm = 0;
					long streamIdleTM = 0;
					long clientIdleTM = 0;
					long lastTouchTime = 0;

					activeClientsLock.writeLock().lock();
					try
					{
						clientCount = appi.getClientCount();
						int totalCount = appi.getClientCountTotal();
						tm = ((ApplicationInstance)appi).getClientRemoveTime();
						streamCount = appi.getMediaCasterStreams().getMediaCasterCount();
						long rtpCount = appi.getRTPSessionCount();
						long httpCount = appi.getHTTPStreamerSessionCount();
						long publisherCount = appi.getPublisherCount();
						lastTouchTime = appi.getLastTouchTime();
						int touchTimeOut = appi.getApplicationInstanceTouchTimeout();
						
						// streamIdleTM is the time since the instance last removed a client.
						// clientIdleTM holds the application timeout, not an idle time.
						streamIdleTM = time - tm;
						clientIdleTM = appi.getApplicationTimeout();
						
						if (appi.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(JSON.regionMatches("", -49 - -24) + appi.getContextStr() + JSON.regionMatches("", 5 + 98) + Base64.toString(225 / 45, "") + clientCount + Base64.toString(27 * 57, "") + streamCount + JSON.regionMatches("", 37 + 66) + rtpCount + Base64.toString(34 - 10, "") + httpCount + JSON.regionMatches("", 3 * 7) + publisherCount + Base64.toString(25 * 27, "") + totalCount + Base64.toString(535 / 145, "") + clientIdleTM + Base64.toString(814 / 119, "") + tm + JSON.regionMatches("", 57 - 26) + streamIdleTM + Base64.toString(17 * 43, "") + clientIdleTM + Base64.toString(-8 - 4, "") + lastTouchTime + Base64.toString(57 * 9, "") + (time - lastTouchTime) + Base64.toString(47 * 15, "") + touchTimeOut + Base64.toString(66 + 114, ""));
						}
						
						// An instance is unloaded only with no clients, casters, RTP or HTTP
						// sessions and no publishers, and only if all of these hold: it has had at
						// least one client; the timeout is positive (0 disables unloading); a
						// client removal time is recorded; the quiet time exceeds the timeout; and
						// the touch time is unset (negative) or older than the touch timeout.
						// Example: a timeout of 60000 ms and a last removal 90000 ms ago gives
						// 90000 > 60000, so it unloads if the touch check also passes.
						if (clientCount == 0 && streamCount == 0 && rtpCount == 0 && httpCount == 0 && publisherCount == 0)
						{
							if (totalCount > 0 && clientIdleTM > 0 && tm > 0 && streamIdleTM > clientIdleTM && (lastTouchTime < 0 || time - lastTouchTime > touchTimeOut))
							{
								unloadInstance(appi, false);
								instanceRemoved = true;
							}           	
						}

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(25 * 3, "") + e.toString());
					}
					finally
					{
						activeClientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 1068 / 164) + e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();
			}
			
			// The per-instance watchdog runs after both locks are released, and only for instances
			// that were not just unloaded.
			if (appi != null && !instanceRemoved)
			{
				((ApplicationInstance)appi).doWatchdog();
			}
			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// vhost home path, a separator string, then the application name.
		String path = vhost.getHomePath() + JSON.regionMatches("", 37 * 39) + appName;
		try
		{
			File file = new File(path);
			// File.mkdir creates only the last directory and its result is ignored. The path is
			// returned whether or not it exists.
			if (!file.exists())
				file.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", -16 - -43) + e.toString());
		}
		return path;
	}

	public String getConfigPath()
	{
		// Checks for an application-specific config file on every call. If it is missing, a shared
		// path under the vhost home is used instead.
		String path = vhost.getHomePath() + Base64.toString(35 * 45, "") + appName + Base64.toString(9 * 13, "");
		File file = new File(path);
		if(!file.exists())
		{
			path = vhost.getHomePath() + JSON.regionMatches("", 59 * 47);
		}
		return path;
	}

	public boolean isAppInstanceLoaded(String name)
	{
		boolean loaded = false;
		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.readLock().lock();
		
		try
		{
			// The name is used exactly as given, without passing it through fixName as
			// getAppInstance does.
			loaded = appInstances.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(91 + 41, "") + e.toString());
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
		return loaded;
	}
	
	public IApplicationInstance getAppInstance(String name)
	{
		// Get-or-create under the write lock, so two threads asking for a new name cannot both
		// create an instance.
		name = ApplicationInstance.fixName(name);
		IApplicationInstance appi = null;

		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			appi = appInstances.get(name);
			if (appi == null)
			{
				appi = new ApplicationInstance(name, this);
				// The instance is put in the map before init runs. If any later step throws, the
				// exception is logged and the partly set up instance stays in the map and is
				// returned.
				appInstances.put(name, appi);
				WMSLoggerFactory.initContextLogging(appi);
				
		        ConnectionNotifier notifier = new ConnectionNotifier(this);
		        appi.getConnectionCounter().addConnectionListener(notifier);
		        
		        // One license notifier per index 0 to 19, so the instance's getLicenseCounter must
		        // accept each of those indexes.
		        for (int i=0; i<licenseCounters.length; i++)
		        {
			        LicenseNotifier licenseNotifier = new LicenseNotifier(this);
			        ((ApplicationInstance)appi).getLicenseCounter(i).addLicenseListener(licenseNotifier);
		        }
		        
                ((ApplicationInstance)appi).init();
                // Order: init, then the module onAppStart callback, then create listeners, then
                // module-load notifications, then the log entry.
                appi.getModFunctions().onAppStart(appi);
				notifyApplicationInstanceCreate(appi);
				((ApplicationInstance)appi).notifyModuleLoadAll();
				WMSLoggerFactory.getLoggerObj(appi).info(getName() + "" + name, null, Base64.toString(-29 - -52, ""), "", 200, name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 97 + 36) + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		return appi;
	}

	public String getName()
	{
		return appName;
	}
	public void setName(String name)
	{
		appName = name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify notify)
	{
		// Add and remove lock the set, matching the copy taken in the notify methods.
		synchronized(instanceListeners)
		{
			instanceListeners.add(notify);
		}
	}
	
	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.remove(notify);
		}		
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance appi)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;
		synchronized (instanceListeners)
		{
			// Listeners are copied under the lock and called outside it. A listener can then add
			// or remove listeners without disturbing the loop or blocking on the set.
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		for (IApplicationInstanceNotify notify : listeners)
			notify.onApplicationInstanceCreate(appi);
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appi)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;
		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		for (IApplicationInstanceNotify notify : listeners)
			notify.onApplicationInstanceDestroy(appi);
	}
	
	public IOPerformanceCounter updateIOPerformance()
	{
		final boolean debugPerformance = false;
		List<ApplicationInstance> appList = null;

		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.readLock().lock();
		try
		{
			// The raw Collection cast lets the IApplicationInstance values go into a list of
			// ApplicationInstance. A value of another class would fail with ClassCastException in
			// the loop below.
			appList = new ArrayList<ApplicationInstance>((java.util.Collection)appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(257 / 46, "") + e.toString());
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}

		// appList is null only if the copy threw. In that case the totals are returned without
		// refreshing.
		if (appList != null) 
		{
			if (debugPerformance)
			{
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.toString(53 * 41, "") + appList.size());
			}
			for (ApplicationInstance ai : appList)
			{
				if (debugPerformance)
				{
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", -14 - -56) + ai.getName());
				}
				// Each instance adds into the shared totals outside the lock, so an instance
				// unloaded in the meantime is still asked here.
				ai.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	public IOPerformanceCounter updateIOPerformance(int licenseType)
	{
		List<ApplicationInstance> appList = null;

		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.readLock().lock();
		try
		{
			appList = new ArrayList<ApplicationInstance>((java.util.Collection)appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.toString(62 + 39, "") + e.toString());
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}

		if (appList != null) 
		{
			for (ApplicationInstance ai : appList)
			{
				// Same as the method above, but for one license type. licenseType must be 0 to 7.
				ai.addIOPerformance(licenseType, ioPerformances[licenseType]);
			}
		}

		return ioPerformances[licenseType];
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		// The totals are refreshed first, and a clone is kept. Later updates to ioPerformance then
		// cannot change the snapshot that the next call compares against.
		updateIOPerformance();
		IOPerformanceCounter currentIO = ioPerformance.clone();
		// The caller's counter receives the current snapshot and the previous one through
		// addDifference. On the first call the previous one is null.
		counter.addDifference(currentIO, lastIoPerformance);
		lastIoPerformance = currentIO;
		return ioPerformance;
	}

	public IOPerformanceCounter addIOPerformance(int licenseType, IOPerformanceCounter counter)
	{
		updateIOPerformance(licenseType);
		IOPerformanceCounter currentIO = ioPerformances[licenseType].clone();
		// Each license type keeps its own previous snapshot, so calls for different types do not
		// affect each other.
		counter.addDifference(currentIO, lastIoPerformances[licenseType]);
		lastIoPerformances[licenseType] = currentIO;
		return ioPerformances[licenseType];
	}

	public long getMessagesInCount()
	{
		// These getters read the totals as of the last updateIOPerformance or unloadInstance,
		// without refreshing.
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
    public ConnectionCounterSimple getConnectionCounter(int connectionType)
    {
    	// No bounds check. connectionType must be 0 to 7.
    	return connectionCounters[connectionType];
    }
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
    
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
    
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Elapsed milliseconds are converted to seconds. For example, 90500 ms is logged as 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.toString(63 - 1, ""), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int licenseType)
	{
		return ioPerformances[licenseType];
	}

	public String readAppConfig(String name)
	{
		// Reads the file at getConfigPath, which may be the shared fallback path rather than one
		// for this application.
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String name, String xml)
	{
		return Server.writeXMLConfig(getConfigPath(), xml);
	}
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Returns null for a licenseType of 20 or more. A negative value throws.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public void getProtocolUsage(boolean[] protocolUsed)
    {
		List<IApplicationInstance> appList = new ArrayList<IApplicationInstance>();

		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.readLock().lock();
		try
		{
			// Instances are copied under the read lock. The caller's array is then filled by each
			// instance outside the lock.
			appList.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", -13 - -39) + e.toString());
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}

		for (IApplicationInstance ai : appList)
		{
			// Null values in the copied list are skipped.
			if (ai == null)
				continue;
			ai.getProtocolUsage(protocolUsed);
		}
    }
}
