/*
 * Contract for one named entry in a shared object, holding an AMF value plus bookkeeping: a
 * version, the last operation and the id of the last client that changed it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import java.io.PrintWriter;

public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int usageCount);
	public AMFData getData();
	/**
	 * The byte-array overloads take raw bytes, optionally with a deserialize context, while the
	 * AMFData overload takes a value that is already decoded.
	 */
	public void setData(byte[] data);
	public void setData(byte[] data, AMFDataContextDeserialize context);
	public void setData(AMFData data);
	public String getName();
	public void setName(String name);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public void flush(PrintWriter p, String indent);
}
