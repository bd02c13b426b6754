/*
 * Reader contract over index items: indexFile takes an item, fillChunk takes an item, one of its
 * entries and a chunk, and close ends the reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem item);
	public void fillChunk(HTTPStreamerSanJoseIndexItem item, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk);
	public void close();
}
