/*
 * Stack of start positions, popped in reverse order of the pushes; popping an empty stack throws
 * EmptyStackException.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.Stack;

public class MP4FragmentWriterContext
{
	private Stack<Integer> startLocs = new Stack<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(new Integer(startLoc));
	}

	public int popStartLoc()
	{
		return startLocs.pop().intValue();
	}
}
