/*
 * ID3v2 frame that reports its id string and size and serializes into a buffer at pos.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public String getMapIdStr();

	public int getSize();

	public int serialize(byte[] buf, int pos);
}
