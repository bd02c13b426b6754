/*
 * Holds the send-onMetadata flag for providers, which starts as true.
 */
package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
