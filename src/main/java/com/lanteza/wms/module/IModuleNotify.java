/*
 * Two callbacks, for load and unload, each given the ModuleItem concerned.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem moduleItem);
	public void onModuleUnload(ModuleItem moduleItem);
}
