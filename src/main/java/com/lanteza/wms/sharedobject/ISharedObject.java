/*
 * The contract for a named shared object. Its properties are held as AMFData and can be set
 * directly through typed setProperty overloads or per client through setSlotValue and deleteSlot,
 * with error writers for rejected changes. It also tracks the clients attached to it, carries a
 * version number, supports lock and unlock and acquire and release, and can be persisted through a
 * storage directory with flush and load. Each instance belongs to an ISharedObjects parent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public int size();
	public void clear();
	public List<SharedObjectClient> getClients();
	public void addClient(IClient xclient);
	public void removeClient(IClient xclient);
	/**
	 * acquire and release come as a pair.
	 */
	public void acquire();
	public void release();
	public boolean isPersistent();
	public int getVersion();
	public void deleteSlot(String name);
	public void deleteSlot(IClient xclient, String name);
	public AMFData getProperty(String name);
	public void setProperty(String name, boolean value);
	public void setProperty(String name, Date value);
	public void setProperty(String name, double value);
	public void setProperty(String name, long value);
	public void setProperty(String name, int value);
	public void setProperty(String name, String value);
	public void setProperty(String name, AMFData value);
	/**
	 * The setSlotValue overloads accept an AMFData value, raw bytes, or both, and some take an
	 * AMFDataContextDeserialize.
	 */
	public void setSlotValue(IClient xclient, String name, AMFData value);
	public void setSlotValue(IClient xclient, String name, byte[] value);
	public void setSlotValue(IClient xclient, String name, byte[] value, AMFDataContextDeserialize context);
	public void setSlotValue(IClient xclient, String name, byte[] valueBytes, AMFData valueData);
	public void setSlotValue(IClient xclient, String name, byte[] valueBytes, AMFData valueData, AMFDataContextDeserialize context);
	public void writeSetValueError(IClient xclient, String name, boolean locked, String errorCode, String description);
	public void writeDeleteError(IClient xclient, String name, boolean locked, String error, String errorCode);
	public void getClientUpdates(IClient xclient);
	public void disconnect(IClient xclient);
	public String getName();
	public void setName(String name);
	/**
	 * The varargs form accepts arbitrary arguments, while sendInternal takes them as AMFData or
	 * raw bytes.
	 */
	public void send(String handlerName, Object... args);
	public void send(String handlerName);
	public void sendInternal(String handlerName, AMFData[] arguments);
	public void sendInternal(IClient xclient, String handlerName, byte[] params);
	public void sendInternal(IClient xclient, String handlerName, byte[] params, AMFDataContextDeserialize context);
	public void close();
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void flush();
	public void load();
	public void lock();
	public void unlock();
	public void setParent(ISharedObjects parent);
	public ISharedObjects getParent();
}
