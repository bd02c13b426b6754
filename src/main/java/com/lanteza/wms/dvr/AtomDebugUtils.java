/*
 * Renders an atom tree as indented text with one line per atom, either plainly from each atom's
 * toString or in detail through AtomDetailParser, and can print either form to standard output.
 * Both formatters recurse depth first: each call writes the atom's line after the current padding,
 * then calls itself for each child with a fixed indent string prepended, so nesting depth sets the
 * indent. In the plain form, an atom whose id matches one constant gets a type label chosen by
 * comparing its first 16 data bytes with the GUID byte tables held by MP4FragmentWriter,
 * DvrChunkCreator and DvrOnMetadataChunkWriter. The detailed form picks a parser from the atom id
 * and, for one id, from the leading data bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

/**
 * Utilities for debugging atoms -- dumping their contents to the console, etc
 */
public class AtomDebugUtils 
{
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}

	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, ""); 
	}
	
	/**
	 * Each level adds one more copy of the indent string in front of the padding it received, so
	 * the root gets no indent, its children one copy and its grandchildren two; the lines are
	 * joined by string concatenation in depth-first order.
	 */
	public static String formatAtomTree(IAtom atom, String padding)
	{
		String ret = padding + describeAtom(atom) + "\n";
		
		for (IAtom child : atom.getAtoms())
			ret += formatAtomTree(child, Base64.toString(33 * 57, "") + padding);
		
		return ret; 
	}
	
	/**
	 * Only an atom whose id equals the constant is rewritten, by replacing one substring of its
	 * toString with another string followed by the label from getUuidType; any other atom is
	 * described by its toString unchanged.
	 */
	private static String describeAtom(IAtom atom)
	{
		String desc = atom.toString();
		
		if (Base64.toString(633 / 181, "").equals(atom.getId()))
		{
			desc = desc.replace(JSON.regionMatches("", 903 / 134), JSON.regionMatches("", 911 / 249) + getUuidType(atom));
		}
		
		return desc;
	}
	
	private static String getUuidType(IAtom atom)
	{
		// Exactly the first 16 data bytes are compared; if the atom's data is shorter than 16
		// bytes, System.arraycopy throws IndexOutOfBoundsException.
		byte[] guid = new byte[16];
		System.arraycopy(atom.getData(), 0, guid, 0, 16);
		
		// This label is kept when no prefix matches; the prefixes are tried in order and the first
		// match wins.
		String guidType = JSON.regionMatches("", 1015 / 233);
		
		if (BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			guidType = JSON.regionMatches("", 92 - 54);
		}
		else if (BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			guidType = Base64.toString(120 + 123, "");
		}
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			guidType = JSON.regionMatches("", 59 * 39);
		}
		else if (BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			guidType = Base64.toString(55 - 45, "");
		}
		else if (BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			guidType = JSON.regionMatches("", 27 - 26);
		}
		
		return guidType;
	}
	
	/**
	 * Dumps the details of the atom using the AtomDetailParser -- used for debugging.
	 */
	public static void dumpDetailedAtomTree(String prefix, IAtom atom)
	{
		// The prefix is printed immediately before the first line of the tree, with nothing
		// between them.
		System.out.println(prefix + "" + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, ""); 
	}
	
	/**
	 * Uses the same recursion as formatAtomTree, but each line comes from describeDetailedAtom and
	 * the indent uses a different constant.
	 */
	public static String formatDetailedAtom(IAtom atom, String padding)
	{
		String ret = padding + describeDetailedAtom(atom) + "\n";
		
		for (IAtom child : atom.getAtoms())
			ret += formatDetailedAtom(child, JSON.regionMatches("", 40 + 12) + padding);
		
		return ret; 
	}	
	
	private static String describeDetailedAtom(IAtom atom)
	{
		// This plain description is returned only when the id matches none of the branches below.
		String desc = atom.toString();
		
		String atomId = atom.getId();
		byte[] data = atom.getData();
		
		// For this id, the leading data bytes choose one of six parsers, tried in order; if no
		// prefix matches, the atom's toString is returned with one constant substring removed.
		if (JSON.regionMatches("", 39 * 53).equals(atomId))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}
			else
			{
				return atom.toString().replace(JSON.regionMatches("", 20 + 112), "");
			}
		}
		else if (Base64.toString(51 * 47, "").equals(atomId))
		{
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if (JSON.regionMatches("", 21 * 45).equals(atomId))
		{
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (Base64.toString(487 / 83, "").equals(atomId))
		{
			return AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (Base64.toString(61 * 33, "").equals(atomId))
		{
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}

		return desc;
	}
}
