/*
 * Drives idle work for a net connection stored on the session. It calls doIdle when the
 * connection's idle frequency has passed since the session's last BOTH_IDLE time, then runs the
 * connection's ping checks on every pass that gets this far.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleNetConnection(VHostSessionHolder psessionHolder) {
		super(psessionHolder);
	}

	@Override
	public void onIdle(long curtime) {
		try {
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(Base64.toString(3 * 35, ""));
		
			// Without an idle handler, doIdle is skipped, but the ping checks below still run.
			if (netConnection.getIdleHandler() != null)
			{
				// There is no positive-value test here, so a frequency of zero or less calls
				// doIdle on every pass where curtime is not behind the last idle time.
				if ((curtime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= netConnection.getIdleFrequency())
				{
					netConnection.doIdle();
				}
			}

			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.toString(1 + 2, "") + e.toString());
		}
	}
}
