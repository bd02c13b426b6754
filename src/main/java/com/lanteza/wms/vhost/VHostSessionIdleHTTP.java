/*
 * Fires a MINA BOTH_IDLE event on an HTTP session once it has seen no I/O for the virtual host's
 * keep-alive timeout; onIdle is called by the idle workers this checker is registered with.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleHTTP(VHostSessionHolder psessionHolder) {
		super(psessionHolder);
	}

	@Override
	public void onIdle(long curtime) {
		try {
			long keepAliveTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			// Taking the later of last I/O and last idle event measures a session that already
			// went idle from that event, not from its last I/O.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of zero or less disables the check. A lastIoTime of 0 means nothing was
			// recorded yet, so the session is left alone. Example: timeout 30000, lastIoTime
			// 100000, curtime 130000 gives 30000 >= 30000, so the event fires.
			if (keepAliveTimeout > 0 && lastIoTime!=0 && (curtime-lastIoTime) >= keepAliveTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(JSON.regionMatches("", 434/112) + e.toString());
		}
	}

}
