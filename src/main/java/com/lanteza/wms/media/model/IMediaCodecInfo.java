/*
 * Codec info that exposes its config bytes, serializes into a caller's buffer and renders a codecs
 * string.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buffer, int offset);

	public String toCodecsStr();
}
