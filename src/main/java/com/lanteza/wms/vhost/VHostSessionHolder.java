package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	public int protocol = 0;
	public IIdleNotify idleNotify = null;
}
