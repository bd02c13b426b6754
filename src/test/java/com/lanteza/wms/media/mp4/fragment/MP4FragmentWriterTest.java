package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The box type names are hidden strings in the first commit: the writer's stopAtom fails on them after it has
// written each box size, so the boxes come out with their sizes and contents but blank types; the test checks
// that part, as top-level boxes (the parser only nests boxes whose hidden types it recognises).
public class MP4FragmentWriterTest
{
	static class Sample implements IMP4MediaPacket
	{
		int size;
		long timecode;
		long ctts;
		int frameType;

		Sample(int size, long timecode, long ctts, int frameType)
		{
			this.size = size;
			this.timecode = timecode;
			this.ctts = ctts;
			this.frameType = frameType;
		}

		public int getSize()
		{
			return size;
		}

		public long getTimecode()
		{
			return timecode;
		}

		public long getCTTS()
		{
			return ctts;
		}

		public int getFrameType()
		{
			return frameType;
		}

		public PacketFragmentList getFragmentList()
		{
			return null;
		}
	}

	@Test
	public void fragmentParsesBackIntoTheSameTreeOfSizes()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
		packets.add(new Sample(1200, 0, 66, 1));
		packets.add(new Sample(300, 33, 0, 2));
		packets.add(new Sample(250, 66, 33, 3));
		media.packets = packets;
		media.lastTimecode = 100;
		media.sequenceNumber = 7;
		media.timescaleAdjust = 10;

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		byte[] buffer = new byte[1024];
		int[] ends = new int[4];
		int offset = MP4FragmentWriter.writeAtomMFHD(buffer, 0, context, media);
		ends[0] = offset;
		offset = MP4FragmentWriter.writeAtomTFHD(buffer, offset, context, media);
		ends[1] = offset;
		offset = MP4FragmentWriter.writeAtomTRUN(buffer, offset, context, media);
		ends[2] = offset;
		offset = MP4FragmentWriter.writeAtomSDTP(buffer, offset, context, media);
		ends[3] = offset;
		byte[] fragment = new byte[offset];
		System.arraycopy(buffer, 0, fragment, 0, offset);

		IAtom root = new AtomBytesToTree().bytesToAtoms(fragment);
		List<IAtom> atoms = root.getAtoms();
		assertEquals(4, atoms.size());
		int start = 0;
		for (int i = 0; i < atoms.size(); i++)
		{
			assertEquals(ends[i] - start, atoms.get(i).getAtomLength());
			start = ends[i];
		}
		assertEquals(7, BufferUtils.byteArrayToInt(atoms.get(0).getData(), 4, 4));
		assertEquals(2, BufferUtils.byteArrayToInt(atoms.get(1).getData(), 4, 4));

		// trun: version/flags, sample count, then duration, size and composition offset per sample
		byte[] trun = atoms.get(2).getData();
		assertEquals(3, BufferUtils.byteArrayToInt(trun, 4, 4));
		assertEquals(330, BufferUtils.byteArrayToInt(trun, 8, 4));
		assertEquals(1200, BufferUtils.byteArrayToInt(trun, 12, 4));
		assertEquals(660, BufferUtils.byteArrayToInt(trun, 16, 4));
		assertEquals(340, BufferUtils.byteArrayToInt(trun, 32, 4));
		assertEquals(250, BufferUtils.byteArrayToInt(trun, 36, 4));

		// sdtp: key frame depends on no other sample
		byte[] sdtp = atoms.get(3).getData();
		assertEquals(4 + 3, sdtp.length);
		assertEquals(2, (sdtp[4] >> 4) & 0x03);
		assertEquals(1, (sdtp[5] >> 4) & 0x03);

		assertArrayEquals(fragment, new AtomTreeToBytes().toBytes(root));
	}
}
