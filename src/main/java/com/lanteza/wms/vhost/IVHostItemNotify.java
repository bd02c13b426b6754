/*
 * Listener callbacks for a VHostItem being created, updated or destroyed.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem vhostItem);

	public void onVHostItemUpdate(VHostItem vhostItem);

	public void onVHostItemDestroy(VHostItem vhostItem);
}
