package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	private Map objects = new HashMap();
	private boolean persistent = false;
	private List listeners = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
    
	/**
	 * Creates the SharedObjects class.
	 */
	public SharedObjects()
	{
		
	}
	
	/**
	 * Create the SharedObjects class.
	 * @param persistent Specifies whether or not the objects are persistent.
	 */
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Returns the read write lock used for this instance.
	 * @return The read write lock
	 */
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	/**
	 * Returns the number of SharedObject objects.
	 * @return The number of SharedObject objects.
	 */
	public int size()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret =  objects.size();
		}
		catch(Exception e)	{ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.toString(1155/175, "") + e.toString()); }
		finally { lock.readLock().unlock(); }
		return ret;
	}
	
	/**
	 * Retrieves a SharedObject by its name.
	 * @param name The name of the SharedObject object to retrieve.
	 * @return The SharedObject object matching the name specified in <code>name</code> or <code>null</code> if not found.
	 */
	public ISharedObject get(String name)
	{
		ISharedObject res = null;
		lock.readLock().lock();
		try
		{
			res = (ISharedObject)objects.get(name);
		}
		catch(Exception e)	{ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.toString(28 - -18, "") + e.toString()); }
		finally { lock.readLock().unlock(); }
		return res;
	}
	
	public ISharedObject getOrCreate(String sharedObjectName)
	{
		ISharedObject res = null;
		lock.writeLock().lock();
		try
		{
			res = (ISharedObject)objects.get(sharedObjectName);
			if(res == null)
			{
				res = new SharedObject(sharedObjectName, persistent, storageDir);
				objects.put(sharedObjectName, res);
				((SharedObject)res).setParent(this);
			}
		}
		catch(Exception e)	{ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.toString(26 - -32, "") + e.toString()); }
		finally { lock.writeLock().unlock(); }
		return res;
	}
	
	/**
	 * Returns a list of all SharedObject names.
	 * @return A list of all SharedObject names.
	 */
	public List<String> getObjectNames()
	{
		List<String> list = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			list.addAll(objects.keySet());
		}
		catch(Exception e)	{ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.toString(28 - -55, "") + e.toString()); }
		finally { lock.readLock().unlock(); }
		return list;
	}
	
	/**
	 * Adds a SharedObject object to this collection.
	 * @param sharedObjectName The name given to the SharedObject object.
	 * @param o The SharedObject object to add.
	 */
	public void put(String sharedObjectName, ISharedObject o)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(sharedObjectName, o);
		}
		catch(Exception e)	{ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.toString(13 * 41, "") + e.toString()); }
		finally { lock.writeLock().unlock(); }
		
		((SharedObject)o).setParent(this);
		notifySharedObjectCreate(o);
	}
	
	public ISharedObject removeInternal(String sharedObjectName)
	{
		ISharedObject res = null;
		lock.writeLock().lock();
		try
		{
			res = (ISharedObject)objects.get(sharedObjectName);
			objects.remove(sharedObjectName);
		}
		catch(Exception e)	{ WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.regionMatches("", 103+42) + e.toString()); }
		finally { lock.writeLock().unlock(); }
		return res;
	}

	/**
	 * Removes a SharedObject object from the collection.
	 * @param sharedObjectName The name of the SharedObject object.
	 */
	public void remove(String sharedObjectName)
	{
		ISharedObject so = removeInternal(sharedObjectName);
		if(so != null)
			notifySharedObjectDestroy(so);
	}
	
	/**
	 * Checks to see if a SharedObject exists by name inside the class.
	 * @param sharedObjectName The name of the SharedObject to check.
	 * @return *true* if the SharedObject object exists, *false* if not.
	 */
	public boolean exists(String sharedObjectName)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(sharedObjectName);
		}
		catch(Exception e)	{ WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.regionMatches("", 58-38) + e.toString()); }
		finally { lock.readLock().unlock(); }
		return ret;
	}
	
	/**
	 * Checks to see if a SharedObject exists inside the class.
	 * @param sharedObject The ISharedObject object to see if it exists.
	 * @return *true* if the ISharedObject object exists, *false* if not.
	 */
	public boolean exists(ISharedObject sharedObject)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsValue(sharedObject);
		}
		catch(Exception e)	{ WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.regionMatches("", 63 * 51) + e.toString()); }
		finally { lock.readLock().unlock(); }
		return ret;
	}
	
	/**
	 * Checks to see if all the SharedObjects are persistent.
	 * @return *true*  if they are, *false* if not.
	 */
	public boolean isPersistent()
	{
		return this.persistent;
	}
	
	/**
	 * Sets whether or not all the SharedObjects are persistent. Set before creating new SharedObjects.
	 * @param persistent *true* if they should be persistent, *false* if not.
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	private final List<ISharedObject> listObjects()
	{
		List<ISharedObject> list = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			list.addAll(objects.values());
		}
		catch(Exception e){WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.regionMatches("", 123 + 47) + e.toString()); }
		finally { lock.readLock().unlock(); }
		return list;
	}
	
	public void removeClient(IClient client)
	{
		List<ISharedObject> list = listObjects();
		for(ISharedObject so : list)
		{
			so.removeClient(client);
		}
	}
	
	public void flush()
	{
		List<ISharedObject> list = listObjects();
		for(ISharedObject so : list)
		{
			so.flush();
		}
	}
	
	public void getClientUpdates(IClient client)
	{
		List<SharedObject> list = (List<SharedObject>)(List)listObjects();
		for(SharedObject so : list)
		{
			so.getClientUpdates(client);
		}
	}
	
	public void disconnect(IClient client)
	{
		List<ISharedObject> list = listObjects();
		for(ISharedObject so : list)
		{
			so.disconnect(client);
		}
	}
	
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listenersList = null;
		synchronized (listeners)
		{
			listenersList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : listenersList)
		{
			listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listenersList = null;
		synchronized (listeners)
		{
			listenersList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : listenersList)
		{
			listener.onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenersList = null;
		synchronized (listeners)
		{
			listenersList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : listenersList)
		{
			listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenersList = null;
		synchronized (listeners)
		{
			listenersList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : listenersList)
		{
			listener.onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir()
	{
		return storageDir;
	}
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	public void load()
	{
		if (!persistent)
			return;
		
		SharedObjects.FileProcessor p = new SharedObjects.FileProcessor(this);
		FileUtils.traverseDirectory(new File(this.storageDir), p);
	}
	
	class FileProcessor implements IFileProcess
	{
		SharedObjects sharedObjects = null;
		String basePath = "";
		int basePathLength = 0;
		public FileProcessor(SharedObjects sharedObjects)
		{
			this.sharedObjects = sharedObjects;		
			basePath = (new File(this.sharedObjects.getStorageDir())).getPath();
			basePathLength = basePath.length();
		}
		public void onFile(File f)
		{
			if(f.isFile())
			{
				String filePath = f.getPath();
				if(filePath.endsWith(Base64.toString(24 + 52, "")))
				{
					try
					{
						String resName = filePath.substring(basePathLength+1).replace("", "");
						resName = resName.substring(0, resName.length()-4);
						
						if(!sharedObjects.exists(resName))
						{
							ISharedObject so = null;
							try
							{
								so = new SharedObject(resName, sharedObjects.persistent, sharedObjects.getStorageDir());
								sharedObjects.put(resName, so);
								((SharedObject)so).setParent(sharedObjects);
							}
							catch(Exception e){WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 927/251) + e.toString());}
						}
					}
					catch(Exception e){WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(120 + 125, "") + e.toString());}
				}
			}
		}
	}

}
