/*
 * Listener told as each idle worker is started and stopped.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil workerUtil);
	public void onIdleWorkerDestroy(IdleWorkerUtil workerUtil);
}
