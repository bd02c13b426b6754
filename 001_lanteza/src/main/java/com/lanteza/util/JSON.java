package com.lanteza.util;

public class JSON
{
	public static String regionMatches(String value, int index)
	{
		return value;
	}
}
