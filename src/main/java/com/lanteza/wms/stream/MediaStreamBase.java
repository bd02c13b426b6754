/*
 * Holds static strings and the sinfo map, shared across the whole process.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static String p = "";
	public static String productName = "";
	public static String serverName = "";

	public static Map sinfo = new HashMap();
}
