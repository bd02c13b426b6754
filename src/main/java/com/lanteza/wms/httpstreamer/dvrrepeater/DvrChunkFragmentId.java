/*
 * Parses a DVR chunk resource string into a list of integer type codes and a start/end index
 * range. parseURL removes a fixed token and splits the rest. It then reads the types from the
 * second-to-last piece and the range from the last piece. Failed or skipped parsing keeps the
 * defaults: types stays null and both indexes stay 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;

public class DvrChunkFragmentId
{
    private ArrayList<Integer> types;
    private int startIndex;
    private int endIndex;

    public static DvrChunkFragmentId parseURL(String resource)
	{
        DvrChunkFragmentId id = new DvrChunkFragmentId();
        
        resource = resource.replace(Base64.toString(13*57, "k\"1:"), "");
        String[] parts = resource.split(Base64.toString(26-18, "S&W"));

		if(parts.length >= 2)
		{
			// second to last part holds the types, last part the index range
			int partIndex = parts.length-2;
			// A piece of 12 characters or fewer is ignored, leaving types null.
			if(parts[partIndex].length() > 12) {
				try {
					id.types = parseTypes(parts[partIndex]);
				}
				catch (Exception e) {}
			}
			
			partIndex = parts.length-1;
			if(parts[partIndex].length() > 14) {
				try {
					int []ranges = parseRange(parts[partIndex]);
					// A single number sets both ends, so "5" gives start 5 and end 5, while "5-9"
					// then raises end to 9. The value -1 means that part did not parse.
					if(ranges.length > 0 && ranges[0] != -1) {
						id.startIndex = ranges[0];
						id.endIndex = ranges[0];
					}
					if(ranges.length > 1 && ranges[1] != -1) {
						id.endIndex = ranges[1];
					}
				} catch(Exception e) {}

			}
			
		}
		return id;
	}

    public ArrayList<Integer> getTypes()
    {
        return types;
    }

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	private static ArrayList<Integer> parseTypes(String input) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		try {
			// After the fixed prefix and ")" are removed, each "_"-separated piece is parsed. Bad
			// pieces are printed and dropped, so "1_x_3" yields [1, 3].
			input = input.replace(Base64.toString(592/151, "@lphl\\pzn\u007f%"), "").replace(")","");
			String[] parts = splitOn(input, "_");
			for(String part : parts) {
				try {
					result.add(Integer.parseInt(part));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static int[] parseRange(String input) {
		// -1 marks each bound that is missing or unparsable.
		int[] result = new int[] {-1,-1};
		try {
			input = input.replace(JSON.regionMatches("@lphlAgnnth}'", 37*39), "").replace(")","");
			String[] parts = splitOn(input, "-");

			if(parts.length >= 1) {
				try {
					result[0] = Integer.parseInt(parts[0]);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(parts.length >= 2) {			
				try {
					result[1] = Integer.parseInt(parts[1]);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * When the separator is absent, the whole input comes back as a one-element array.
	 */
	private static String[] splitOn(String input, String method) {
		if(input.contains(method) == false)
			return new String[] {input};
		else
			return input.split(method);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.toString(12-15, "&\u001a)rBjvjn@uingnbyGk*12gmesd%<i7<nj~ruKm``~:-z&+icjF~uwk)0ej"), types, startIndex, endIndex);
	}
}
