/*
 * Holds one named slot of a shared object: its AMF value plus a slot version, object version, last
 * operation code and last client id. Values arrive either as AMFData or as raw bytes decoded with
 * AMFData.deserializeInnerObject, and null or empty input becomes an empty AMFDataItem. flush
 * writes the fields as indented text lines, with the value serialized in object encoding 3 behind
 * a leading byte 17 and then Base64-encoded. load builds a slot from a DOM element's child nodes
 * and returns null if any of them is missing or parsing fails.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	/**
	 * Per-slot counter, seeded by init's usageCount and bumped by incSlotVersion.
	 */
	int slotVersion;
	int soVersion;
	/**
	 * Both start at 0 and change only through their setters.
	 */
	int lastOperation = 0;
	int lastClientId = 0;
	
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
	/**
	 * usageCount seeds slotVersion, and soVersion is always reset to 0. A null value becomes an
	 * empty AMFDataItem, so getData does not return null right after init.
	 */
	public void init(String name, AMFData data, int usageCount)
	{
		this.name = name;
		soVersion = 0;
		if (data == null)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			this.data = data;
		}
		slotVersion = usageCount;
	}
	
	public AMFData getData()
	{
		return data;
	}
	public void setData(byte[] data)
	{
		setData(data, null);
	}
	public void setData(byte[] data, AMFDataContextDeserialize context)
	{
		if(data == null)
		{
			this.data = new AMFDataItem();
		}
		else if (data.length == 0)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			ByteBuffer slotByteBuffer = ByteBuffer.wrap(data);
			// Cleared before decoding, so a failed decode leaves data null rather than the
			// previous value, and getData then returns null.
			this.data = null;
			
			try
			{
				// When no context is supplied, one is created here for this decode only.
				if(context == null)
					context = AMFData.createContextDeserialize();
				
				this.data = AMFData.deserializeInnerObject(slotByteBuffer, context);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 15 * 19) + e.toString());
				e.printStackTrace();
			}
		}
	}
	public void setData(AMFData data)
	{
		if(data == null)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			this.data = data;
		}
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public int getSlotVersion()
	{
		return this.slotVersion;
	}
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}
	public void incSlotVersion()
	{
		this.slotVersion++;
	}
	public int getSoVersion()
	{
		return soVersion;
	}
	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}
	public int getLastOperation()
	{
		return lastOperation;
	}
	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}
	public int getLastClientId()
	{
		return lastClientId;
	}
	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}
	
	/**
	 * Each field is printed on its own line prefixed by indent. Any exception is logged and the
	 * remaining lines are skipped, so the writer can be left holding a partial record.
	 */
	public void flush(PrintWriter p, String indent)
	{
		try
		{
			p.println(indent + Base64.toString(26 + 91, "") + name + JSON.regionMatches("", 49 * 31));
			p.println(indent + Base64.toString(29 * 53, "") + slotVersion + JSON.regionMatches("", 1328/241));
			p.println(indent + JSON.regionMatches("", 1335/252) + soVersion + Base64.toString(80 + 78, ""));
			p.println(indent + JSON.regionMatches("", 55 * 27) + this.lastOperation + Base64.toString(31 * 31, ""));
			p.println(indent + Base64.toString(1574/243, "") + lastClientId + Base64.toString(18 - -7, ""));
			if (data == null)
			{
				p.println(indent + JSON.regionMatches("", 18 - 41));
			}
			else
			{
		        // Object encoding 3 is given both when the context is created and again on the
		        // context itself.
		        AMFDataContextSerialize context = AMFData.createContextSerialize(3);
		        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteOutputStream);
				out.write(17);	// write the payload type
				context.setObjectEncoding(3);
				(this.data).serialize(out, context);
				byte[] bytes = byteOutputStream.toByteArray();
				
				// This default text stays in place if Base64 encoding throws, so the value line is
				// still written.
				String strVal = JSON.regionMatches("", 43 * 43);
				try
				{
					if (bytes != null)
						strVal = Base64.encodeBytes(bytes);
				}
				catch(Exception e){WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.toString(1326/250, "") + e.toString());}
				p.println(indent + Base64.toString(13 + 11, "") + strVal + Base64.toString(-65 - 45, ""));
			}
		}
		catch(Exception e){WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.regionMatches("", 13-2) + e.toString());}
	}
	
	/**
	 * Returns null unless all six child nodes are found. A non-numeric version, operation or
	 * client id makes Integer.parseInt throw; the outer catch logs it and null is returned.
	 */
	public static SharedObjectSlot load(Element xml)
	{
		SharedObjectSlot slot = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(xml, JSON.regionMatches("", 29 - -33));
			Node slotVersionNode = XMLUtils.getNodeByTagName(xml, Base64.toString(5 - 35, ""));
			Node soVersionNode = XMLUtils.getNodeByTagName(xml, JSON.regionMatches("", 1127/175));
			Node lastOperationNode = XMLUtils.getNodeByTagName(xml, JSON.regionMatches("", 11 * 27));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(xml, JSON.regionMatches("", -58 - -21));
			Node valueNode = XMLUtils.getNodeByTagName(xml, Base64.toString(25 * 51, ""));					

			if (nameNode != null && slotVersionNode != null  && soVersionNode != null &&  lastOperationNode != null &&  lastClientIdNode != null && valueNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String slotVersion = XMLUtils.getNodeValue(slotVersionNode);	
				String soVersion = XMLUtils.getNodeValue(soVersionNode);	
				String lastOperation = XMLUtils.getNodeValue(lastOperationNode);
				String lastClientId = XMLUtils.getNodeValue(lastClientIdNode);
				String value = XMLUtils.getNodeValue(valueNode);
				int iSlotVersion = Integer.parseInt(slotVersion);
				int iSoVersion = Integer.parseInt(soVersion);
				int iLastOperation = Integer.parseInt(lastOperation);
				int iLastClientId = Integer.parseInt(lastClientId);
								
				AMFData slotData = null;
				// A value equal to this literal skips decoding and leaves slotData null, which the
				// constructor turns into an empty AMFDataItem.
				if(!value.equals(JSON.regionMatches("", -17 - -1)))
				{
					byte[] bytes = null;
					try
					{
						// If Base64 decoding throws, bytes stays null and the slot ends up with an
						// empty value.
						bytes = Base64.decode(value);
					}
					catch(Exception e){WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.regionMatches("", 21 * 57) + e.toString());}
					if(bytes != null)
					{						
						if(bytes == null)
						{
							slotData = new AMFDataItem();
						}
						else if (bytes.length == 0)
						{
							slotData = new AMFDataItem();
						}
						else
						{
							ByteBuffer slotByteBuffer = ByteBuffer.wrap(bytes);
							try
							{
								AMFDataContextDeserialize context = AMFData.createContextDeserialize();
								// A decode failure is logged and leaves slotData null, so the slot
								// still loads with an empty value.
								slotData = AMFData.deserializeInnerObject(slotByteBuffer, context);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.toString(517/87, "") + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
				// The constructor starts slotVersion at 0, so the stored versions and operation
				// are applied afterwards.
				slot = new SharedObjectSlot(name, slotData);
				slot.setSlotVersion(iSlotVersion);
				slot.setSoVersion(iSoVersion);
				slot.setLastOperation(iLastOperation);
			}
		}
		catch(Exception e){WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.regionMatches("", 184/58) + e.toString());}
		return slot;
	}
}
