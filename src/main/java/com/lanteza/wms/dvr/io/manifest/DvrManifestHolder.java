/*
 * A WMSProperties subtype with no additions, which DvrPrimaryManifestParser fills with manifest
 * fields.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

public class DvrManifestHolder extends WMSProperties
{
}
