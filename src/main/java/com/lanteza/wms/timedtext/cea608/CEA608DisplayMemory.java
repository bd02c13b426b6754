/*
 * A 15-row by 32-column character grid that CEA-608 caption commands draw into. The cursor starts
 * at the bottom row, and every move is clamped to the grid. Color, italics and underline are
 * tracked as current state, but cells store only characters. getCaption turns the filled rows into
 * text.
 */
package com.lanteza.wms.timedtext.cea608;

public class CEA608DisplayMemory
{
	public static final int ROWS = 15;
	public static final int COLUMNS = 32;

	protected CEA608ToTimedTextConverter converter = null;
	protected Character[][] memory = new Character[ROWS][COLUMNS];
	protected int cursorRow = ROWS - 1;
	protected int cursorColumn = 0;
	protected long color = 0xffffffffL;
	protected boolean italics = false;
	protected boolean underline = false;

	public CEA608DisplayMemory(CEA608ToTimedTextConverter converter)
	{
		this.converter = converter;
	}

	/**
	 * Only the cells are cleared; cursor and style stay as they were.
	 */
	public void clear()
	{
		memory = new Character[ROWS][COLUMNS];
	}

	public boolean hasCharacters()
	{
		return getMinRow() != -1;
	}

	public void moveCursor(int row, int column)
	{
		cursorRow = Math.max(0, Math.min(ROWS - 1, row));
		cursorColumn = Math.max(0, Math.min(COLUMNS - 1, column));
	}

	public void handlePreambleControl(PreambleAddressCode pac)
	{
		// PAC rows count from 1, the grid from 0.
		moveCursor(pac.row - 1, pac.column);
		color = pac.color;
		italics = pac.italics;
		underline = pac.underline;
	}

	public void handleTab(int numTabs)
	{
		moveCursor(cursorRow, cursorColumn + numTabs);
	}

	// a mid-row code takes the place of a space
	public void doFontChange(long color, boolean italics, boolean underline)
	{
		// A color of -1 leaves the current color unchanged.
		if (color != -1L)
			this.color = color;
		this.italics = italics;
		this.underline = underline;
		drawCharacter(Character.valueOf(' '));
	}

	public void drawCharacter(Character c)
	{
		memory[cursorRow][cursorColumn] = c;
		// At the last column the cursor stays put, so further characters overwrite column 31.
		if (cursorColumn < COLUMNS - 1)
			cursorColumn++;
	}

	public void drawBackspace()
	{
		// Steps back first, then clears that cell; at column 0 it clears column 0 itself.
		if (cursorColumn > 0)
			cursorColumn--;
		memory[cursorRow][cursorColumn] = null;
	}

	// roll-up: the rows move up one and the cursor returns to the first column of the base row
	public void doCR()
	{
		// Row arrays move by reference, leaving the row above the cursor and the cursor row
		// sharing one array, so the cursor row must get a new one. Row 0's old content is dropped,
		// and rows below the cursor are untouched.
		for (int row = 0; row < cursorRow; row++)
			memory[row] = memory[row + 1];
		memory[cursorRow] = new Character[COLUMNS];
		cursorColumn = 0;
	}

	public String getCaption()
	{
		if (!hasCharacters())
			return null;

		StringBuffer caption = new StringBuffer();
		for (int row = getMinRow(); row <= getMaxRow(); row++)
		{
			// Empty rows in between are skipped. Each row is trimmed to its first and last filled
			// cells, and gaps inside become spaces: "HI" at row 13, columns 2-3, and "YO" at row
			// 14, columns 0-1, give "HI\nYO".
			int last = lastColumn(row);
			if (last < 0)
				continue;
			if (caption.length() > 0)
				caption.append('\n');
			for (int column = firstColumn(row); column <= last; column++)
				caption.append(memory[row][column] == null ? ' ' : memory[row][column].charValue());
		}
		return caption.toString();
	}

	private final int firstColumn(int row)
	{
		for (int column = 0; column < COLUMNS; column++)
		{
			if (memory[row][column] != null)
				return column;
		}
		return -1;
	}

	private final int lastColumn(int row)
	{
		for (int column = COLUMNS - 1; column >= 0; column--)
		{
			if (memory[row][column] != null)
				return column;
		}
		return -1;
	}

	public int getMinRow()
	{
		for (int row = 0; row < ROWS; row++)
		{
			if (lastColumn(row) >= 0)
				return row;
		}
		return -1;
	}

	public int getMaxRow()
	{
		for (int row = ROWS - 1; row >= 0; row--)
		{
			if (lastColumn(row) >= 0)
				return row;
		}
		return -1;
	}

	/**
	 * Smallest first filled column over all rows, or -1 when the grid is empty.
	 */
	public int getMinColumn()
	{
		int min = -1;
		for (int row = 0; row < ROWS; row++)
		{
			int column = firstColumn(row);
			if (column >= 0 && (min == -1 || column < min))
				min = column;
		}
		return min;
	}

	public int getMaxColumn()
	{
		int max = -1;
		for (int row = 0; row < ROWS; row++)
			max = Math.max(max, lastColumn(row));
		return max;
	}
}
