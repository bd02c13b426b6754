/*
 * Declares the WebM live packetizer's packet handler type without members.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

public class WebMStreamingPacketHandler
{
}
