/*
 * Keeps a named set of slots that clients share, records every change with a rising version
 * number, and sends each client only what changed since its last update. Slot changes take rwLock;
 * the client map and reference count take currentLock, which is rwLock until setParent switches it
 * to the parent's lock. Deleting or clearing does not remove a slot: it is marked deleted with a
 * fresh version so getClientUpdates can still send the deletion, and purge later drops old deleted
 * slots. Outgoing messages are built as bytes and queued on each Client's response functions. When
 * persistent, the slots are written to a file by flush when the last reference goes and read back
 * by load at construction.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every public method catches its own exceptions and logs them, so callers never see a failure; a
 * failed step leaves whatever state was reached before the exception.
 */
public class SharedObject implements ISharedObject
{
	/**
	 * Index of the read flag in the array returned by getAccess.
	 */
	public static final int READACCESS = 0;
	/**
	 * Index of the write flag in the array returned by getAccess.
	 */
	public static final int WRITEACCESS = 1;
	
	/**
	 * Slot name to ISharedObjectSlot, holding live slots and deleted ones until purge removes
	 * them; guarded by rwLock.
	 */
	private Map slots = new HashMap();
	/**
	 * Object version, raised by one on every slot set, slot delete and clear, and stamped onto the
	 * changed slot as its soVersion.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new java.util.ArrayList();
	/**
	 * Object versions at which clear ran; getClientUpdates reads only the last entry.
	 */
	private List clearVersions = new java.util.ArrayList();
	/**
	 * Base directory for the persistence file; null puts the file relative to the working
	 * directory.
	 */
	private String storageDir = null;
	/**
	 * Guards slot state, version, name, persistence flag and storage directory.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Client id (as Integer) to SharedObjectClient; guarded by currentLock, not rwLock.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts connected clients plus acquire calls; reaching zero flushes and detaches the object.
	 */
	private int refCount = 0;
	/**
	 * Lock used for clients and refCount; methods copy it into a local first so lock and unlock
	 * act on the same object even if setParent replaces it in between.
	 */
	private WMSReadWriteLock currentLock = null;

	/**
	 * Creates a non-persistent object with no storage directory; currentLock is set after init and
	 * stays rwLock until setParent.
	 */
	public SharedObject(String name)
	{
		init(name, false, null);
		this.currentLock = rwLock;
	}

	/**
	 * When persistent is true, init loads any existing file, so storageDir must be set here rather
	 * than later for the load to find it.
	 */
	public SharedObject(String name, boolean persistent, String storageDir) 
	{
		init(name, persistent, storageDir);
		this.currentLock = rwLock;
	}

	/**
	 * Takes the write lock while loading; load and the setters it calls take the same lock again,
	 * which relies on the lock being reentrant for its holder.
	 */
	private void init(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();

		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			// A failed load is logged, not thrown, so the constructor always returns an object,
			// possibly with no slots.
			if (this.persistent)
				this.load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 750 / 133) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return;
	}

	/**
	 * Counts only slots whose last operation is 3 (the code setSlotValue stamps), so deleted slots
	 * still kept in the map are not counted.
	 */
	public int size()
	{
		int ret = 0;

		rwLock.readLock().lock();

		try
		{
			Iterator keys = slots.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
					ret++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(985 / 150, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * use the purge() call to reclaim Memory if many properties are deleted and no new properties are added
	 *
	 */
	public int purge(int momentum)
	{
		int ret = 0;
		
		rwLock.writeLock().lock();
		
		try
		{
			// Keys are gathered first and removed after the loop, because removing from the key
			// set while its iterator runs would break the iteration.
			List removeList = new ArrayList();
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String) keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				// Only deleted slots (code 10) older than momentum go; for momentum 5, a slot
				// deleted at version 3 is dropped and one deleted at version 7 stays so clients
				// behind version 7 can still be told of the deletion.
				if(slot.getSoVersion()<momentum && slot.getLastOperation()==10)
					removeList.add(key);
			}
			
			if(removeList.size()>0)
			{
				Iterator it = removeList.iterator();
				while(it.hasNext())
				{
					slots.remove(it.next());
					ret++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", -8 - 13) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Marks every live slot deleted, each with its own version, then raises the version once more
	 * and records it as the clear point; with version 4 and two live slots, the slots get 5 and 6
	 * and 7 is recorded in clearVersions.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();

		try
		{
			Iterator keys = slots.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String) keys.next();

				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					// Listeners are called while the write lock is still held, so a listener that
					// blocks also blocks every other slot reader and writer.
					notifySlotDelete(slot);
				}
			}
			
			version++;
			clearVersions.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", -45 - 47) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list of live slots only; the slot objects themselves are shared, not copied.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List ret = new ArrayList();

		rwLock.readLock().lock();

		try
		{
			Iterator keys = slots.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					ret.add(slot);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(45 * 5, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Same filter as getSlots, returning the map keys of live slots.
	 */
	public List<String> getSlotNames()
	{
		List ret = new ArrayList();

		rwLock.readLock().lock();

		try
		{
			Iterator keys = slots.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					ret.add(key);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 121 + 14) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Returns the slot whatever its state, including a deleted one, unlike containsSlot.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot ret = null;

		rwLock.readLock().lock();

		try
		{
			ret = (ISharedObjectSlot) slots.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(113 + 100, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Stores or replaces the slot as given, without raising the version or notifying listeners, so
	 * clients are not told of the change.
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();

		try
		{
			slots.put(name, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(7 + 47, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
			

	/**
	 * Returns a snapshot of the clients; changing the returned list does not change the object's
	 * client map.
	 */
	public List<SharedObjectClient> getClients()
	{
		List ret = new ArrayList();

		WMSReadWriteLock lock = this.currentLock;

		lock.readLock().lock();

		try
		{
			ret.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 63 + 126) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Membership is by client id, so two client objects with the same id count as the same client.
	 */
	public boolean isClient(IClient xclient)
	{
		boolean ret = false;
		WMSReadWriteLock lock = this.currentLock;

		lock.readLock().lock();

		try
		{
			ret = clients.containsKey(new Integer(xclient.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 63 * 39) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * A client whose id is already present is ignored, so refCount rises once per distinct client.
	 */
	public void addClient(IClient xclient)
	{
		boolean newClient = false;
		WMSReadWriteLock lock = this.currentLock;

		lock.writeLock().lock();

		try
		{
			Integer id = new Integer(xclient.getClientId());
			if (!clients.containsKey(id))
			{
				clients.put(id, new SharedObjectClient(xclient));
				refCount++;
				newClient = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", -28 - 4) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Registration with the client and the parent's connect notice happen after the lock is
		// released, so neither callback runs under currentLock; both casts need the concrete
		// Client and SharedObjects types.
		if (newClient)
			((Client) xclient).registerSharedObject(this);

		if (newClient && parent != null)
			((SharedObjects) parent).notifySharedObjectConnect(this, xclient);
	}

	/**
	 * Leaving by the last reference flushes a persistent object and removes it from the parent by
	 * name, all while currentLock is held.
	 */
	public void removeClient(IClient xclient)
	{
		boolean removed = false;
		boolean destroy = false;
		WMSReadWriteLock lock = this.currentLock;

		lock.writeLock().lock();
		try
		{
			Integer id = new Integer(xclient.getClientId());
			if (clients.containsKey(id))
			{
				// Flush takes rwLock's read lock from inside currentLock's write lock here; with a
				// parent these are two different locks.
				clients.remove(new Integer(xclient.getClientId()));

				refCount--;
				removed = true;
				if (refCount == 0 && this.persistent)
					this.flush();
				if (refCount == 0)
				{
					destroy = true;
					if (parent != null) {
						((SharedObjects) parent).removeInternal(this.getName());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 476 / 71) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Notices run after unlocking and in this order: the client forgets the object, the parent
		// hears of the disconnect, then of the destroy if it was the last reference.
		if (removed)
			((Client) xclient).unregisterSharedObject(this);

		if (removed && parent != null)
			((SharedObjects) parent).notifySharedObjectDisconnect(this, xclient);

		if (destroy && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Adds a reference not tied to any client; each call must be matched by release, since
	 * refCount is shared with client connections.
	 */
	public void acquire()
	{
		WMSReadWriteLock lock = this.currentLock;

		lock.writeLock().lock();

		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 1012 / 221) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Destroy happens only when this decrement lands exactly on zero; the flush and removal from
	 * the parent follow the same steps as removeClient.
	 */
	public void release()
	{
		boolean destroy = false;
		WMSReadWriteLock lock = this.currentLock;

		lock.writeLock().lock();
		try
		{
			refCount--;
			if (refCount == 0 && this.persistent)
				this.flush();
			if (refCount == 0)
			{
				destroy = true;
				if (parent != null) {
					((SharedObjects)parent).removeInternal(this.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 5 * 21) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (destroy && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	public int getRefCount()
	{
		int ret = 0;

		WMSReadWriteLock lock = this.currentLock;

		lock.readLock().lock();

		try
		{
			ret = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(2 - 52, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Read under rwLock so the flag is seen consistently with flush and the message builders that
	 * also read it.
	 */
	public boolean isPersistent() {
		boolean ret = false;

		rwLock.readLock().lock();
		
		try
		{
			ret = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(1277 / 248, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}
	
	public void setPersistent(boolean persistent) {
		rwLock.writeLock().lock();

		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 17 + 24) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public int getVersion()
	{
		int ret = 0;

		rwLock.readLock().lock();

		try
		{
			ret = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 109 - 69) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Overwrites the version without touching slots; load uses it to restore the saved version,
	 * after which new changes count up from that number.
	 */
	public void setVersion(int version) 
	{
		rwLock.writeLock().lock();

		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 49 * 29) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Same as a delete by the server, which is recorded with client id 0.
	 */
	public void deleteSlot(String name)
	{
		deleteSlot(null, name);
	}

	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}
	
	/**
	 * True only for a slot that exists and was last set, not deleted.
	 */
	public boolean containsSlot(String name)
	{
		boolean ret = false;

		rwLock.readLock().lock();

		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
			if (slot != null && slot.getLastOperation() == 3)
				ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 47 * 23) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Does nothing for an unknown name; deleting an already deleted slot still raises the version
	 * and notifies listeners again.
	 */
	public void deleteSlot(IClient xclient, String name)
	{
		rwLock.writeLock().lock();

		try
		{
			// getSlot takes the read lock while this thread holds the write lock, which again
			// depends on the lock's reentrancy.
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(xclient == null ? 0 : xclient.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(15 * 53, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * For a deleted slot this returns whatever the slot gives back after its data was set to null.
	 */
	public AMFData getProperty(String name)
	{
		AMFData ret = null;
		
		rwLock.readLock().lock();

		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
				ret = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(268 / 49, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	public void setProperty(String name, boolean value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, Date value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, double value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, long value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, int value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, String value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, AMFData value)
	{
		setSlotValue(null, name, value);
	}

	/**
	 * Value from server-side code, recorded with client id 0 since no client is given.
	 */
	public void setSlotValue(IClient xclient, String name, AMFData value)
	{
		setSlotValue(xclient, name, null, value, null);
	}

	public void setSlotValue(IClient xclient, String name, byte[] value)
	{
		setSlotValue(xclient, name, value, null, null);
	}

	public void setSlotValue(IClient xclient, String name, byte[] value, AMFDataContextDeserialize context)
	{
		setSlotValue(xclient, name, value, null, context);
	}

	public void setSlotValue(IClient xclient, String name, byte[] valueBytes, AMFData valueData)
	{
		setSlotValue(xclient, name, valueBytes, valueData, null);
	}
	
	/**
	 * Creates the slot if needed, raises the version and stamps it on the slot; with version 7 the
	 * slot gets soVersion 8 and its own slot version raised by one.
	 */
	public void setSlotValue(IClient xclient, String name, byte[] valueBytes, AMFData valueData, AMFDataContextDeserialize context)
	{
		rwLock.writeLock().lock();

		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot == null)
			{
				slot = new SharedObjectSlot(name);
				putSlot(name, slot);
			}

			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(xclient != null ? xclient.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				// Raw bytes take priority over the AMFData value and are decoded with the given
				// context, which may be null.
				if(valueBytes != null)
					slot.setData(valueBytes, context);
				else
					slot.setData(valueData);
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 56 - -1) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds a one-off error message for a single client with version 0 and queues it; it does not
	 * read instance state, so it needs no lock.
	 */
	public static void writeError(IClient client, String name, boolean persistent, String errorString, boolean locked)
	{
		ByteArrayOutputStream so = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(so);

		String messageDetail = Base64.toString(55 * 3, "");

		int objectEncoding = client.getObjectEncoding();

		try
		{
			// Clients with an object encoding above 0 get a leading 0 byte before the name, a rule
			// every message builder in this class follows.
			if (objectEncoding > 0)
				dos.write(0);

			// name
			dos.writeUTF(name);

			// version
			dos.writeInt(0);

			// flags
			int b = 0;
			// Flag word: 20 when locked plus 2 when persistent, so a locked persistent object
			// sends 22.
			if (locked)
				b += 20;
			if (persistent)
				b += 2;

			dos.writeInt(b);

			// length
			dos.writeInt(0);

			// message length
			int len = 2 + messageDetail.length();
			// Each string is counted as a 2-byte writeUTF length prefix plus its char count; the
			// count matches the written bytes only for single-byte characters.
			len += 2 + errorString.length();

			dos.writeByte(7);
			dos.writeInt(len);
			dos.writeUTF(errorString);
			dos.writeUTF(messageDetail);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.regionMatches("", -11 - -35) + errorString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 821 / 159) + e.toString());
		}

		byte[] data = so.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);
		((Client) client).getRespFunctions().add(respFunction);
	}

	/**
	 * Takes the read lock so the version and persistence flag written into the header are read
	 * together.
	 */
	public void writeSetValueError(IClient xclient, String name, boolean locked, String errorCode, String description)
	{
		ByteArrayOutputStream so = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(so);

		String messageDetail = JSON.regionMatches("", 32 - -37);

		int objectEncoding = xclient.getObjectEncoding();

		rwLock.readLock().lock();

		try
		{
			if (objectEncoding > 0)
				dos.write(0);

			// name
			dos.writeUTF(name);

			// version
			dos.writeInt(version);

			// persistent
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			// length
			dos.writeInt(0);

			// An error record of type 9 carrying errorCode comes first, followed by a type 7
			// status record with description and detail text.
			int len = 2 + name.length();
			dos.writeByte(9);
			dos.writeInt(len);
			dos.writeUTF(errorCode);

			// status message
			len = 2 + messageDetail.length();
			len += 2 + description.length();

			dos.writeByte(7);
			dos.writeInt(len);
			dos.writeUTF(description);
			dos.writeUTF(messageDetail);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.toString(25 * 45, "") + description);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 168 / 39) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] data = so.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(xclient);
		respFunction.createSOMessage(data, objectEncoding);
		((Client) xclient).getRespFunctions().add(respFunction);
	}

	/**
	 * If a slot exists under the name passed as error, its current value is sent back in a type 4
	 * record before the status record.
	 */
	public void writeDeleteError(IClient xclient, String name, boolean locked, String error, String errorCode)
	{
		ByteArrayOutputStream so = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(so);

		String messageDetail = Base64.toString(775 / 234, "");

		int objectEncoding = xclient.getObjectEncoding();

		rwLock.readLock().lock();

		try
		{
			if (objectEncoding > 0)
				dos.write(0);

			// name
			dos.writeUTF(name);

			// version
			dos.writeInt(version);

			// persistent
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			// length
			dos.writeInt(0);

			int len = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(error);
			if (slot != null)
			{
				AMFData data = null;
				byte[] dat = null;
				data = slot.getData();
				if (data != null)
					dat = serializeData(data, objectEncoding);

				// name
				len = 2 + name.length();

				// data
				len += (dat != null) ? dat.length : 0;

				// so dirty
				dos.writeByte(4);
				dos.writeInt(len);
				dos.writeUTF(error);

				// old value
				if (dat != null)
					dos.write(dat);
			}

			// status message
			len = 2 + messageDetail.length();
			len += 2 + errorCode.length();

			dos.writeByte(7);
			dos.writeInt(len);
			dos.writeUTF(errorCode);
			dos.writeUTF(messageDetail);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.regionMatches("", 1005 / 247) + errorCode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 1 + 2) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] data = so.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(xclient);
		respFunction.createSOMessage(data, objectEncoding);
		((Client) xclient).getRespFunctions().add(respFunction);
	}

	/**
	 * Builds one message holding every slot change the client has not yet seen and advances the
	 * client's version; a client whose version already equals the object's gets nothing.
	 */
	public void getClientUpdates(IClient xclient)
	{
		boolean sendDirty = false;
		SharedObjectClient clientProps = null;
		ByteArrayOutputStream so = null;

		int objectEncoding = xclient.getObjectEncoding();
		// One serialize context is shared by all slots in this message; serializeDataWithContext
		// resets its encoding after each value.
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);

		WMSReadWriteLock lock = this.currentLock;

		lock.readLock().lock();

		try
		{
			// The client entry is read under currentLock and the slots under rwLock, in two
			// separate steps.
			clientProps = (SharedObjectClient) clients.get(new Integer(xclient.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(23 * 59, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		rwLock.readLock().lock();

		try
		{
			// Nothing is sent when the client's read-access prefixes do not cover this object's
			// name.
			if (this.getAccess(xclient, name)[SharedObject.READACCESS])
			{
				if (version != clientProps.getVersion())
				{
					// determine if dirty or clear should be sent
					int clientVersion = clientProps.getVersion();

					int clientId = xclient.getClientId();

					// -1 means no clear has happened yet, which never exceeds a client version.
					int clearObjVer = -1;
					int clearVerCount = clearVersions.size();
					if (clearVerCount > 0)
						clearObjVer = (Integer) clearVersions.get(clearVerCount - 1);
					// A client version of -1 asks for the whole object rather than the changes.
					boolean fullUpdate = (clientVersion == -1);
					boolean sendClearOp = false;
					// When a clear happened after the client's version, the client gets a clear
					// record and then only slots changed after the clear; a client at 3 with a
					// clear recorded at 7 skips the deletions stamped 5 and 6 by that clear but
					// receives a slot set at 8.
					if (!fullUpdate && clearObjVer > clientVersion)
					{
						clientVersion = clearObjVer;
						sendClearOp = true;
					}

					so = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(so);

					// sendDirty is always false on entry, so the header is written exactly once
					// per message.
					if (!sendDirty)
					{
						if (objectEncoding > 0)
							dos.write(0);

						// name
						dos.writeUTF(name);

						// version
						dos.writeInt(version);

						if (fullUpdate)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.toString(518 / 88, ""));

							// A full update uses flag word 32, plus 2 when persistent, followed by
							// a type 11 record and, for a non-persistent object, a type 8 record.
							int header = 32;
							if (persistent)
								header += 2;

							// persistent
							dos.writeInt(header);

							// length
							dos.writeInt(0);

							dos.writeByte(11);
							dos.writeInt(0);

							if (!persistent)
							{
								dos.writeByte(8);
								dos.writeInt(0);
							}

						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.regionMatches("", 52 - 42));
							// persistent
							if (persistent)
								dos.writeInt(2);
							else
								dos.writeInt(0);

							dos.writeInt(0);

						}

						sendDirty = true;
					}

					if (sendClearOp)
					{
						dos.writeByte(8);
						dos.writeInt(0);
					}

					Iterator keys = slots.keySet().iterator();
					while (keys.hasNext())
					{
						String key = (String) keys.next();

						ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
						// Only slots stamped after the client's (possibly raised) version are
						// included.
						if (slot.getSoVersion() > clientVersion)
						{
							byte msgType = 4;
							switch (slot.getLastOperation())
							{
								case 3:
									msgType = 4;
									// A slot last set by this same client is sent as type 5 with
									// no data, since that client already has the value.
									if (slot.getLastClientId() == clientId)
										msgType = 5;
									break;
								case 10:
									msgType = 9;
									break;
							}

							// slot name
							int len = 2 + key.length();

							// slot data
							AMFData data = null;
							byte[] dat = null;
							if (msgType == 4)
							{
								data = slot.getData();
								if(data != null)
									dat = serializeDataWithContext(data, objectEncoding, context);
								len += (dat != null) ? dat.length : 0;
							}

							// In a full update deletions are skipped, as a fresh client never had
							// those slots.
							if (fullUpdate && msgType == 9)
								continue;

							// slot type
							dos.writeByte(msgType);

							// Data length
							dos.writeInt(len);

							// Data property name
							dos.writeUTF(key);

							// data
							if (dat != null)
								dos.write(dat);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(1189 / 191, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		// The client's version is raised to the object's version only when a message was built,
		// and before it is queued.
		if (so != null && sendDirty)
		{
			if (clientProps != null)
			{
				rwLock.writeLock().lock();

				try
				{
					clientProps.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 77 - 73) + e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}

			byte[] data = so.toByteArray();

			ResponseFunction respFunction = new ResponseFunction(xclient);
			respFunction.createSOMessage(data, objectEncoding);
			((Client)xclient).getRespFunctions().add(respFunction);
		}
	}

	/**
	 * Same as removeClient.
	 */
	public void disconnect(IClient xclient)
	{
		removeClient(xclient);
	}

	public String getName()
	{
		String ret = null;

		rwLock.readLock().lock();

		try
		{
			ret = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 679 / 98) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Also changes the persistence file path, which getFilePath derives from the name.
	 */
	public void setName(String name)
	{
		rwLock.writeLock().lock();

		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 822 / 253) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Arguments are converted to AMF values and serialized at the lowest encoding among connected
	 * clients.
	 */
	public void send(String handlerName, Object... args)
	{
		sendInternal(handlerName, AMFUtils.convertParams(args));
	}

	/**
	 * Sends the handler name alone with encoding 0 and no parameters, without looking at client
	 * encodings.
	 */
	public void send(String handlerName)
	{
		broadcast(handlerName, (byte[]) null, 0);
	}

	private void broadcast(String handlerName, byte[] params, int clientObjEncoding)
	{
		broadcastInternal(handlerName, params, clientObjEncoding, null);
	}

	/**
	 * Builds one message and queues the same bytes to every client present when the snapshot was
	 * taken, all marked with clientObjEncoding.
	 */
	private void broadcastInternal(String handlerName, byte[] params, int clientObjEncoding, AMFDataContextDeserialize context)
	{
		// Starting buffer size is only an estimate; the stream grows if the message is longer.
		int mapSize = 64 + handlerName.length();
		mapSize += (params == null) ? 0 : params.length;

		ByteArrayOutputStream so = new ByteArrayOutputStream(mapSize);
		DataOutputStream dos = new DataOutputStream(so);

		List responseFunctions = new ArrayList();

		WMSReadWriteLock lock = this.currentLock;

		lock.readLock().lock();

		try
		{
			// Clients are copied under currentLock and the message is built and queued after
			// release, so slow queuing does not hold the lock.
			responseFunctions.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.toString(29 + 46, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		try
		{
			if (clientObjEncoding > 0)
				dos.write(0);

			// name
			dos.writeUTF(name);

			// version
			dos.writeInt(version);

			// persistent
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			// length
			dos.writeInt(0);

			dos.writeByte(6);
			// Record length counts the command-type byte, the 2-byte prefix and chars of the
			// handler name, and the parameter bytes.
			dos.writeInt(2 + handlerName.length() + (params == null ? 0 : params.length) + 1);

			dos.writeByte(2); // cmd type
			dos.writeUTF(handlerName); // cmd length/name
			if (params != null)
				dos.write(params); // args...
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 983 / 184) + e.toString());
		}

		if (responseFunctions != null)
		{
			byte[] data = so.toByteArray();

			Iterator ita = responseFunctions.iterator();
			while (ita.hasNext())
			{
				SharedObjectClient soClient = (SharedObjectClient) ita.next();

				ResponseFunction respFunction = new ResponseFunction(soClient.getClient());
				respFunction.createSOMessage(data, clientObjEncoding);
				soClient.getClient().getRespFunctions().add(respFunction);
			}
		}
	}

	/**
	 * Lowest encoding across clients, so that one broadcast payload suits all of them; encodings 3
	 * and 0 give 0, and no clients give 0.
	 */
	private int getMinObjectEncoding()
	{
		int ret = -1;

		List responseFunctions = this.getClients();

		Iterator ita = responseFunctions.iterator();
		while (ita.hasNext())
		{
			SharedObjectClient soClient = (SharedObjectClient) ita.next();
			int encoding = soClient.getClient().getObjectEncoding();
			if (ret == -1)
				ret = encoding;
			else if (encoding < ret) // use the lowest encoding of all connected clients
				ret = encoding;
		}

		if (ret == -1)
			ret = 0;

		return ret;
	}

	private byte[] serializeData(AMFData data, int clientObjectEncoding)
	{
		return serializeDataWithContext(data, clientObjectEncoding, null);
	}

	/**
	 * Returns null when serialization fails, which callers treat as having no data to write.
	 */
	private byte[] serializeDataWithContext(AMFData data, int clientObjectEncoding, AMFDataContextSerialize context)
	{
		byte dat[] = null;
		try
		{
			// A context is created only when the caller passes none, targeting the client's
			// encoding.
			if(context==null)
			{
				context = AMFData.createContextSerialize(0);
				context.setTargetEncoding(clientObjectEncoding);
			}
			ByteArrayOutputStream tempOs = new ByteArrayOutputStream();
			DataOutputStream tempDos = new DataOutputStream(tempOs);
			// When the target allows it and the value requires it, a marker byte 17 is written and
			// that one value is serialized with encoding 3.
			if (context.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				tempDos.write(17);
				context.setObjectEncoding(3);
			}
			data.serialize(tempDos, context);
			// Resetting to 0 keeps a shared context from carrying encoding 3 into the next value.
			context.setObjectEncoding(0);
			dat = tempOs.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 755 / 114) + e.toString());
		}

		return dat;
	}

	/**
	 * A null argument array sends an empty list.
	 */
	public void sendInternal(String handlerName, AMFData[] arguments)
	{
		AMFDataList list = new AMFDataList();
		if (arguments != null)
		{
			for (int i = 0; i < arguments.length; i++)
			{
				list.add(arguments[i]);
			}
		}

		int clientObjEncoding = getMinObjectEncoding();
		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
		serializeContext.setTargetEncoding(clientObjEncoding);
		byte[] params = serializeDataWithContext(list, clientObjEncoding, serializeContext);

		broadcast(handlerName, params, clientObjEncoding);
	}

	public void sendInternal(IClient xclient, String handlerName, byte[] params)
	{
		sendInternal(xclient, handlerName, params, null);
	}

	/**
	 * Uses xclient's encoding for the message sent to every client, not the lowest encoding of all
	 * clients.
	 */
	public void sendInternal(IClient xclient, String handlerName, byte[] params, AMFDataContextDeserialize context)
	{
		broadcastInternal(handlerName, params, xclient.getObjectEncoding(), context);
	}

	public void close() 
	{
	}

	/**
	 * Listeners are guarded by the list's own monitor, separate from rwLock.
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.add(listener);
		}

	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * The listener list is copied under its monitor and callbacks run outside it, so a listener
	 * can add or remove listeners without a concurrent modification error.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList slotListenerCopy = null;

		synchronized (slotListeners)
		{
			slotListenerCopy = new ArrayList(this.slotListeners);
		}

		Iterator<ISharedObjectSlotNotify> it = slotListenerCopy.iterator();
		while (it.hasNext())
		{
			it.next().onSlotSetValue(this, slot);
		}
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList slotListenerCopy = null;

		synchronized (slotListeners)
		{
			slotListenerCopy = new ArrayList(this.slotListeners);
		}

		Iterator<ISharedObjectSlotNotify> it = slotListenerCopy.iterator();
		while (it.hasNext())
		{
			it.next().onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String ret = null;

		rwLock.readLock().lock();

		try
		{
			ret = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 530 / 136) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();

		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 887 / 243) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds the persistence file path from the name and creates any directories the name implies,
	 * refusing any path that resolves outside the storage directory.
	 */
	private String getFilePath()
	{
		// determine how many directories the name contains and create them if needed
		String[] names = getName().replace("", "").split(JSON.regionMatches("", 25 * 39));
		// Every part except the last is a directory: each level is checked against the base and
		// created if missing, and mkdir failures are ignored.
		if (names.length > 1)
		{
			String tempDirPath = (storageDir == null) ? "" : storageDir;
			File dirBase = new File(tempDirPath + File.separatorChar);
			for (int i = 0; i < names.length - 1; i++)
			{
				tempDirPath = tempDirPath + File.separatorChar + names[i];
				File tempDir = new File(tempDirPath);
				if (!isWithinDir(dirBase, tempDir))
					throw new IllegalArgumentException("Shared object path outside storage directory: " + getName());
				if (tempDir.exists() == false)
				{
					try
					{
						tempDir.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		// Both branches append a suffix to the name; with no storage directory the path stays
		// relative and is checked against the working directory.
		String filePath = (storageDir == null) ? getName() + "" + JSON.regionMatches("", 542 / 120) : storageDir + File.separatorChar + getName() + "" + Base64.toString(37 * 59, "");
		File fileBase = (storageDir == null) ? new File(".") : new File(storageDir + File.separatorChar);
		// The final check repeats the containment rule for the file itself, so a name that climbs
		// out through its last part is rejected too.
		if (!isWithinDir(fileBase, new File(filePath)))
			throw new IllegalArgumentException("Shared object path outside storage directory: " + getName());

		return filePath;
	}

	/**
	 * Compares canonical paths, which resolve dot segments and links; the trailing separator on
	 * the prefix stops a base of /data/so from matching /data/sox. Paths that cannot be resolved
	 * count as outside.
	 */
	private static boolean isWithinDir(File baseDir, File target)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes the whole object, deleted slots included, under the read lock; it does nothing unless
	 * the object is persistent.
	 */
	public void flush()
	{
		rwLock.readLock().lock();

		try
		{
			if (this.persistent)
			{
				// PrintWriter with a file name creates the file or truncates an existing one, and
				// getFilePath may throw before anything is written.
				PrintWriter writer = new PrintWriter(getFilePath());
				writer.println(JSON.regionMatches("", 49 + 36));
				writer.println(Base64.toString(21 * 37, ""));
				writer.println(JSON.regionMatches("", 642 / 155));
				writer.println(Base64.toString(1421 / 235, "") + getName() + Base64.toString(455 / 124, ""));
				writer.println(Base64.toString(519 / 125, "") + version + Base64.toString(915 / 197, ""));
				writer.println(Base64.toString(23 - 26, ""));

				Iterator keys = slots.keySet().iterator();
				while (keys.hasNext())
				{
					writer.println(JSON.regionMatches("", 55 + 116));

					String key = (String) keys.next();
					SharedObjectSlot slot = (SharedObjectSlot) slots.get(key);
					// Each slot writes its own entry to the shared writer between the opening and
					// closing lines written here.
					slot.flush(writer, Base64.toString(5 * 37, ""));

					writer.println(Base64.toString(914 / 175, ""));
				}

				writer.println(Base64.toString(89 + 105, ""));
				writer.println(Base64.toString(409 / 85, ""));
				writer.println(JSON.regionMatches("", 13 * 7));
				writer.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 23 * 39) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Does nothing when the file is absent; otherwise replaces name and version from the file and
	 * adds its slots, replacing any slot with the same name.
	 */
	public void load()
	{
		rwLock.writeLock().lock();

		try
		{
			File inputFile = new File(this.getFilePath());
			if (inputFile.exists())
			{
				// External general and parameter entities are turned off before parsing the file.
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(inputFile);

				XPathFactory xPathfactory = XMLUtils.newXPathFactory();
				XPath xPath = xPathfactory.newXPath();

				if (doc != null)
				{
					Element rootNode = doc.getDocumentElement();
					JSON.regionMatches("", -48 + 62);

					Node firstNode = XMLUtils.getNodeByTagName(rootNode, JSON.regionMatches("", 365 / 76));
					Node nameNode = XMLUtils.getNodeByTagName(rootNode, JSON.regionMatches("", 1076 / 209));
					Node versionNode = XMLUtils.getNodeByTagName(rootNode, JSON.regionMatches("", 120 / 32));

					// All three header nodes must be present; otherwise an error naming the file
					// is logged and no slots are loaded.
					if (firstNode != null && nameNode != null && versionNode != null)
					{
						XMLUtils.getNodeValue(firstNode);
						String soName = XMLUtils.getNodeValue(nameNode);
						String soVersion = XMLUtils.getNodeValue(versionNode);

						setName(soName);
						// A version that is not a number throws here and is logged by the outer
						// catch, leaving the name already replaced and no slots added.
						setVersion(Integer.parseInt(soVersion));

						XPathExpression propsExpr = xPath.compile(Base64.toString(30 + 51, ""));
						Object result = propsExpr.evaluate(rootNode, XPathConstants.NODESET);
						NodeList propsNodes = (NodeList) result;
						if (propsNodes != null)
						{
							for (int index = 0; index < propsNodes.getLength(); index++)
							{
								Element curNode = (Element) propsNodes.item(index);

								// A slot the slot loader returns as null is skipped without
								// stopping the rest.
								SharedObjectSlot slot = SharedObjectSlot.load(curNode);
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}

					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.regionMatches("", 761 / 167) + inputFile + JSON.regionMatches("", 21 * 7));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", -4 - -41) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Holds rwLock's write lock for the caller, blocking all slot access until unlock; the two
	 * must be paired on the same thread, and clients under a parent's lock are not covered.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	/**
	 * Attached objects share the parent's lock for their clients, so client changes across all
	 * objects of that parent are serialized together.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;

		if (parent != null)
			currentLock = ((SharedObjects) parent).getLock();
		else
			currentLock = rwLock;
	}

	public ISharedObjects getParent()
	{
		return this.parent;
	}

	/**
	 * Both access strings must be non-null. An empty string allows everything; otherwise access is
	 * granted when the object name starts with any non-empty trimmed entry, so an entry "public"
	 * admits "public/chat" but not "private".
	 */
	public static boolean[] getAccess(IClient client, String soName)
	{
		boolean[] access = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		if (readAccess.equals(""))
		{
			access[SharedObject.READACCESS] = true;
		}
		else if (!readAccess.equals(""))
		{
			access[SharedObject.READACCESS] = false;
			String[] readp = readAccess.split(Base64.toString(51 + 113, ""));
			for (int i = 0; i < readp.length; i++)
			{
				String p = readp[i].trim();
				if (p.length() > 0 && soName.startsWith(p))
				{
					access[SharedObject.READACCESS] = true;
					break;
				}
			}
		}
		else
			access[SharedObject.READACCESS] = false;

		// Write access follows the same prefix rule with its own entry list.
		if (writeAccess.equals(""))
		{
			access[SharedObject.WRITEACCESS] = true;
		}
		else if (!writeAccess.equals(""))
		{
			access[SharedObject.WRITEACCESS] = false;
			String[] writep = writeAccess.split(JSON.regionMatches("", -30 - -33));
			for (int i = 0; i < writep.length; i++)
			{
				String p = writep[i].trim();
				if (p.length() > 0 && soName.startsWith(p))
				{
					access[SharedObject.WRITEACCESS] = true;
					break;
				}
			}
		}
		else
			access[SharedObject.WRITEACCESS] = false;

		return access;
	}

	
}
