/*
 * Tells the caller what to do after a message, either ACTION_CONTINUE or ACTION_CLOSE, with an
 * optional description that WOWZSession leaves null when continuing.
 */
package com.lanteza.wms.protocol.wowz;

public class WOWZProtocolMsgResponse
{
	public static final int ACTION_CONTINUE = 0;
	public static final int ACTION_CLOSE = 2;

	public int action = ACTION_CONTINUE;
	public String description = null;

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
