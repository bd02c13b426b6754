/*
 * Parses JSON text whose top level is an object into an insertion-ordered map and offers typed
 * lookups by key. The constructor drives a recursive descent: parseValue() dispatches on the next
 * non-space character and builds LinkedHashMaps for objects, ArrayLists for arrays, and Boolean,
 * null, Integer, Long or Double for bare words. parseString() handles quoted text and escapes. The
 * text and pos fields are parser state used only during construction.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSON
{
	private Map<String, Object> values = new LinkedHashMap<String, Object>();
	private String text = null;
	private int pos = 0;

	public static String regionMatches(String value, int index)
	{
		return value;
	}

	public JSON(String text)
	{
		this.text = text;
		Object value = parseValue();
		// A top-level array, string or scalar is refused, with the text as the message.
		if (!(value instanceof Map))
			throw new IllegalArgumentException(text);
		values = (Map<String, Object>)value;
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public Object get(String key)
	{
		return values.get(key);
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key)
	{
		Object value = values.get(key);
		// Strings are trimmed and parsed, so "42" and 42 both give 42. A missing key leaves value
		// null, and value.toString() then throws NullPointerException.
		return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public long getLong(String key)
	{
		Object value = values.get(key);
		return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
	}

	public boolean getBoolean(String key)
	{
		Object value = values.get(key);
		// Any string other than a case-insensitive "true" gives false.
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : Boolean.parseBoolean(value.toString().trim());
	}

	/**
	 * Skips whitespace and returns the next character without consuming it. Running out of text
	 * throws, with the position as the message.
	 */
	private char next()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		if (pos >= text.length())
			throw new IllegalArgumentException(String.valueOf(pos));
		return text.charAt(pos);
	}

	private void expect(char c)
	{
		if (next() != c)
			throw new IllegalArgumentException(c + ": " + pos);
		pos++;
	}

	private Object parseValue()
	{
		char c = next();
		if (c == '{')
		{
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			if (next() == '}')
			{
				pos++;
				return map;
			}
			while (true)
			{
				String key = parseString();
				expect(':');
				// A repeated key replaces the earlier value but keeps its first position.
				map.put(key, parseValue());
				if (next() == ',')
				{
					pos++;
					continue;
				}
				expect('}');
				return map;
			}
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			pos++;
			if (next() == ']')
			{
				pos++;
				return list;
			}
			while (true)
			{
				list.add(parseValue());
				if (next() == ',')
				{
					pos++;
					continue;
				}
				expect(']');
				return list;
			}
		}
		if (c == '"')
			return parseString();
		int start = pos;
		// A bare word runs up to a comma, closing bracket or whitespace. For example, "123" gives
		// Integer 123, "5000000000" gives a Long, and "1.5" or "2e3" gives a Double. An unknown or
		// empty word makes Long.parseLong throw NumberFormatException.
		while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0)
			pos++;
		String word = text.substring(start, pos);
		if (word.equals("true") || word.equals("false"))
			return Boolean.valueOf(word);
		if (word.equals("null"))
			return null;
		if (word.indexOf('.') >= 0 || word.indexOf('e') >= 0 || word.indexOf('E') >= 0)
			return Double.valueOf(word);
		long value = Long.parseLong(word);
		// The round trip through int picks Integer only when no bits are lost.
		return (value == (int)value) ? (Object)Integer.valueOf((int)value) : (Object)Long.valueOf(value);
	}

	private String parseString()
	{
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			// Text that ends before the closing quote makes charAt throw
			// StringIndexOutOfBoundsException.
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			c = text.charAt(pos++);
			switch (c)
			{
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			// Reads exactly four hex digits as one UTF-16 code unit.
			case 'u': sb.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
			// Handles \" \\ and \/ by appending the escaped character itself.
			default: sb.append(c);
			}
		}
	}
}
