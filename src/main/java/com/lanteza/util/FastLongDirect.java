/*
 * Adds nothing and behaves exactly like FastLongBuffer.
 */
package com.lanteza.util;

public class FastLongDirect extends FastLongBuffer
{
}
