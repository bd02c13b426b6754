/*
 * Declares an empty interface with no methods, so it serves only as a type marker.
 */
package com.lanteza.wms.stream.file;

public interface PlaylistParser
{
}
