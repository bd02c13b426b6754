/*
 * Adds nothing and behaves exactly like FastIntBuffer.
 */
package com.lanteza.util;

public class FastIntDirect extends FastIntBuffer
{
}
