/*
 * Base for sample-table builders that pack fixed-size rows into an in-memory block of rowsPerBlock
 * rows. When a subclass fills the block, it calls flushBlock, which appends the bytes to the
 * context's temp file behind an eight-byte header and records where they landed, so memory use
 * stays bounded. getBlock serves earlier blocks by reading them back from the temp file and the
 * last, partly filled block from memory.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	// block data
	protected List<QTWriterTmpItem> 	savedBlocks		= new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack		track			= null;
	protected int						rowsPerBlock	= 0;
	protected int						bytesPerRow		= 0;
	protected byte[]					block			= null;
	/**
	 * Rows used in block; subclasses write row n at byte n*bytesPerRow and flush once it reaches
	 * rowsPerBlock.
	 */
	protected int						currRow			= 0;
	/**
	 * Total rows written across all blocks, kept up by subclasses and returned by getItemCount.
	 */
	protected int						count			= 0;
	protected int						appendCount		= 0;
	protected int						appendBlockCount= 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[this.rowsPerBlock*this.bytesPerRow];
	}
		
	/**
	 * Records bytes already in the temp file at the given list position without writing anything,
	 * so getBlock reads them back in that order.
	 */
	public void insertBlock(int index, String atomType, long offset, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(atomType, offset, size); 
		savedBlocks.add(index, tmpItem);
	}

	protected void flushBlock(byte[] block, String atomType, int size)
	{
		try
		{
			// create the block header
			byte[] blockHeader = new byte[8];
			System.arraycopy(atomType.getBytes(), 0, blockHeader, 0, 4);
			// The header is four type bytes followed by the block size, which excludes the header;
			// atomType must yield at least four bytes.
			BufferUtils.intToByteArray(size, blockHeader, 4, 4);
			
	        long start = 0;
	        //save data to file
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
	        // Locking the shared temp file keeps each builder's seek-to-end and writes together.
	        synchronized(tmpOut)
	        {
	        	tmpOut.seek(tmpOut.length());
	        	tmpOut.write(blockHeader);
	        	// The recorded offset points past the header, at the row data.
	        	start = tmpOut.getFilePointer();
	        	tmpOut.write(block, 0, size);
	        	tmpOut.getFD().sync();
	        }
	        
	        // add entry to the saved blocks
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(atomType, start, size); 
			savedBlocks.add(tmpItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.toString(1189/248,"")+e.toString());
		}
	}

	protected byte[] getSavedBlock(int savedBlock)
	{
		byte[] buf = null;
		
		// An index past the list returns null; after a read failure, the buffer is returned as
		// allocated.
		if (savedBlock < savedBlocks.size())
		{
			QTWriterTmpItem ti = savedBlocks.get(savedBlock);
			try
			{
				buf = new byte[ti.getSize()];
				
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(ti.getOffset());
					tmpOut.readFully(buf);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.regionMatches("", 35*21)+e.toString());
			}
		}
		
		return buf;
	}
	
	public byte[] getBlock(int currentBlock)
	{
		byte[] ret = null;
		
		// An index at or past the saved count yields a copy of the in-memory rows, or null when
		// none are pending.
		if (currentBlock < savedBlocks.size())
		{
			ret = getSavedBlock(currentBlock);
		}
		else
		{
			// copy out the current block
			if (currRow > 0)
			{
				ret = new byte[currRow*bytesPerRow];
				System.arraycopy(block, 0, ret, 0, (currRow * bytesPerRow));
			}
		}
		
		return ret;
	}

	public int getBlockCount()
	{
		return (this.savedBlocks.size() + (currRow > 0 ? 1 : 0));
	}

	public int getItemCount()
	{
		return count;
	}

	/**
	 * Does nothing by default; subclasses override it to write out pending state.
	 */
	public void flush()
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
