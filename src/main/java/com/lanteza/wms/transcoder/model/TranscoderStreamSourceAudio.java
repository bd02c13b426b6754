/*
 * An audio source that adds no members to the shared source base.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
