/*
 * Adds an index, a rotation interval and per-key chunk counts to a resource; equality still comes
 * only from the inherited position id.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public long index = -1;
	public long keyRotateInterval = -1;
	public long liveChunksPerKey = 0;
	public long vodChunksPerKey = 0;
}
