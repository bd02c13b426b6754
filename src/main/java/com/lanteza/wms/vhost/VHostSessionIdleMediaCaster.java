/*
 * Fires a BOTH_IDLE event on a media caster session once it has been idle for the caster's own
 * idle timeout. A timeout of zero or less disables it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleMediaCaster(VHostSessionHolder psessionHolder) {
		super(psessionHolder);
	}

	@Override
	public void onIdle(long curtime) {
		try {
			// If this attribute is absent, the next call throws and the catch block logs it, so no
			// event fires for that session.
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(Base64.toString(122 + 28, ""));
			long sessionIdleTimeout = mediaCaster.getIdleTimeout();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// Example: last I/O 50000 and last idle 55000 give lastIoTime 55000. With a timeout of
			// 10000, the event fires at curtime 65000, not 60000.
			if (sessionIdleTimeout > 0 && lastIoTime!=0 && (curtime-lastIoTime) >= sessionIdleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(JSON.regionMatches("", -15 - 36) + e.toString());
		}
	}

}
