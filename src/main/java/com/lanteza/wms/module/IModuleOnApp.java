/*
 * Two callbacks, for start and stop, each given an application instance.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

public interface IModuleOnApp
{
	public void onAppStart(IApplicationInstance appInstance);
	public void onAppStop(IApplicationInstance appInstance);
}
