/*
 * A DvrManifestBase built with both base constructor arguments passed as null.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super(null, null);
	}
}
