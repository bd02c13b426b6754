/*
 * Callback interface with one notification for each pair of streaming flavor and source, VOD or
 * live. VOD callbacks receive the application instance and HTTP streamer session, live ones the
 * application instance and a secure key string, and all receive the key info.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamActionNotify {
	
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession,BuyDRMKeyInfo keyInfo);
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String secureKey,BuyDRMKeyInfo keyInfo);

	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession,BuyDRMKeyInfo keyInfo);
	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String secureKey,BuyDRMKeyInfo keyInfo);


}
