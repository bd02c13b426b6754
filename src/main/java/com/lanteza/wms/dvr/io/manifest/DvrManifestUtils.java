/*
 * Builds a container's manifest file name by placing the container name between a fixed prefix and
 * suffix; DvrManifestContainerParser joins it to the container path.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrManifestUtils {
	private static final Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;

	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";

	public static String createContainerManifestName(String containerName) {
		return Base64.toString(27 * 15, "") + containerName + Base64.toString(1130 / 166, "");
	}
}
