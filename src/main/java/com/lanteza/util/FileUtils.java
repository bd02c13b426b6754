/*
 * File helpers for renaming a file out of the way, making names valid, walking and deleting
 * directory trees, copying a file, and closing without exceptions.
 */
package com.lanteza.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
	// renames an existing file out of the way as name_N.ext with the first free N
	public static void versionFile(File file)
	{
		if (file == null || !file.exists())
			return;
		String name = file.getName();
		String ext = "";
		int dot = name.lastIndexOf('.');
		// Only a dot after the first character marks an extension: "clip.mp4" becomes clip_0.mp4,
		// or clip_1.mp4 if that exists, while ".hidden" becomes .hidden_0.
		if (dot > 0)
		{
			ext = name.substring(dot);
			name = name.substring(0, dot);
		}
		for (int i = 0; ; i++)
		{
			File newFile = new File(file.getParentFile(), name + "_" + i + ext);
			if (!newFile.exists())
			{
				file.renameTo(newFile);
				break;
			}
		}
	}

	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuffer strBuff = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Control characters below 0x20 and each of the characters \/:*?"<>| become an
			// underscore.
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
				c = '_';
			strBuff.append(c);
		}
		return strBuff.toString();
	}

	public static void traverseDirectory(File dir, IFileProcess fileProcess)
	{
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a readable directory. The walk is depth-first and
		// reports only files, never directories.
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
				traverseDirectory(files[i], fileProcess);
			else
				fileProcess.onFile(files[i]);
		}
	}

	public static boolean deleteDirectory(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			// Contents are removed first because File.delete fails on a non-empty directory; only
			// the final delete's result is returned.
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return dir.delete();
	}

	public static void copyFile2(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dst);
			try
			{
				byte[] buf = new byte[0x10000];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
		}
	}
}
