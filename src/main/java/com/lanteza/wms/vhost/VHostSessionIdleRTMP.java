/*
 * Asks the RTMP client to run its idle work once the session has had no I/O or idle event for the
 * client's idle frequency.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleRTMP(VHostSessionHolder psessionHolder) {
		super(psessionHolder);
	}

	@Override
	public void onIdle(long curtime) {
		try {
			long sessionIdleTimeout = sessionHolder.client.getIdleFrequency();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			// No MINA idle event is fired here; the client does its idle handling in doIdle.
			// Example: frequency 10000 and lastIoTime 40000 call doIdle from curtime 50000 on.
			if (sessionIdleTimeout > 0 && lastIoTime!=0 && (curtime-lastIoTime) >= sessionIdleTimeout)
			{
				sessionHolder.client.doIdle();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.toString(788 / 233, "") + e.toString());
		}
	}

}
