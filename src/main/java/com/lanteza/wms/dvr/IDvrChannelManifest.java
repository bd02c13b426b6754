/*
 * Serializes a manifest channel to a stream or a byte array and reads it back from an array or a
 * buffer; getIndexMap maps indexes to entries.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public interface IDvrChannelManifest
{
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public void serialize(DataOutputStream out, boolean clearStart);
	public byte[] serialize(boolean clearStart);
	public void deserialize(byte[] inArray);
	public void deserialize(ByteBuffer buf);
}
