/*
 * Holds a version, flags, an optional data offset and first-sample flags, where -1 means absent
 * and leaves the value out of toString, plus the sample records listed after the header line.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	/**
	 * Copies the records into this object's own list, so later changes to the caller's list do not
	 * show here; records must be non-null.
	 */
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		this.records.addAll(records);
	}

	public String toString()
	{
		int recordCount = records.size();

		String str = String.format(Base64.toString(-36 - -22, ""), version, flags, recordCount, dataOffset == -1 ? ""
				: (Base64.toString(1198 / 205, "") + dataOffset + " "),
				(firstSampleFlags == -1 ? "" : (String.format(Base64.toString(54 - -62, ""), firstSampleFlags))));

		for (int i = 0; i < recordCount; i++)
			str += records.get(i).toString() + Base64.toString(57 - 26, "");

		return str;
	}
}
