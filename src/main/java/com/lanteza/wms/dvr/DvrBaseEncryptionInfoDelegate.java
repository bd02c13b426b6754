/*
 * Returns a chunk entry's encryption info for the requested type. It returns null for a non-chunk
 * entry or for an entry with no encryption holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int index, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore)
	{
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		if (encryptions == null)
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}
