package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	/**
	 * Fixed serialVersionUID so serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
