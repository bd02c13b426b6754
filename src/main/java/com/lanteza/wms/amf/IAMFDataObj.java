/*
 * Minimal named-member access to an AMF object, as AMFDataObj implements it.
 */
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData data);

	public void put(String name, String value);

	public AMFData remove(String name);
}
