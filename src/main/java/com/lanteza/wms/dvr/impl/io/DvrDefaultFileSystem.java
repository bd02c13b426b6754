/*
 * Maps a DVR stream onto a local directory, streamDir, which is made by resolving the stream
 * container name under a base path, and runs file and container operations against it through
 * java.io.File. init must run first because it sets streamDir, and most other methods dereference
 * that field. Container paths passed to the methods are resolved under streamDir. moveFileSystem
 * and doesStreamContainerExist instead resolve their names under basePath, as siblings of the
 * stream directory. Outcomes come back as booleans rather than exceptions, and hard failures are
 * logged as errors.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem>	logClass = DvrDefaultFileSystem.class;

	/**
	 * Parent directory for stream containers, assigned only in init.
	 */
	protected String 									basePath;
	protected String									streamContainer;
	protected IApplicationInstance 						appInstance;
	/**
	 * Root directory of this stream, basePath joined with streamContainer. It is null until init
	 * runs, so calls made before init throw a NullPointerException.
	 */
	protected File 										streamDir;
	
	private boolean										debugEnabled = false;
	
	
	
	public DvrDefaultFileSystem()
	{
	}
	
	public String getStreamContainer()
	{
		return streamContainer;
	}
	
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// The directory path is only computed here and nothing is created on disk;
		// createFileSystem must be called to make it exist.
		this.streamDir = resolveBaseFile(streamContainer);
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 76 - 44), JSON.regionMatches("", 35 + 19), streamDir.getAbsolutePath()));
		}
	}
	
	public boolean doesFileSystemExist()
	{
		boolean result = streamDir.exists();
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", 31 * 27), Base64.toString(1036 / 241, ""), result));
		}
		
		return result;
	}
	
	public boolean createFileSystem()
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("", -24 - -44), Base64.toString(7 - -2, ""), streamDir.getAbsolutePath()));
		}
		
		return _createFileSystem();
	}
	
	/**
	 * Create the base directory for this DVR file system.
	 * 
	 * @return true if the directory exists and is writable
	 */
	private boolean _createFileSystem()
	{
		
    	// mkdirs also creates missing parents, so base/live/cam1 is built even when neither base
    	// nor live exists. A false result ends the call before the write check runs.
    	if (!streamDir.exists())
    	{
    		boolean res = streamDir.mkdirs();
    		if (!res)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 67 + 14), streamDir.getAbsolutePath()));
    			
    			return false;
    		}
    		
    		if (debugEnabled)
    		{
    			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.toString(61 * 31, ""), streamDir.getAbsolutePath()));
    		}
    	}
    	
    	// This check also runs when the directory already existed, so a read-only existing
    	// directory makes the call return false even though nothing was created.
    	if (!streamDir.canWrite())
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(123 - 102, ""), streamDir.getAbsolutePath()));
            return false;
    	}
    	
    	return true;		
	}
	
	public boolean deleteFileSystem()
	{
		// Removes streamDir and its contents through FileUtils and returns that helper's result
		// unchanged.
		boolean res = FileUtils.deleteDirectory(streamDir);
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.toString(86 + 28, ""), Base64.toString(27 * 41, ""), res));
		}
		
		return res;
	}
	
	public boolean moveFileSystem(String newRelativeStreamContainer)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.toString(61 * 43, ""), Base64.toString(37 * 31, ""), streamDir, newRelativeStreamContainer));
		}
			
		File newDstDir = resolveBaseFile(newRelativeStreamContainer);
		
		// File.renameTo depends on the platform and can fail, for example across file systems, and
		// no copy is attempted instead. The fields streamDir and streamContainer keep the old
		// location even after a successful rename.
		boolean res = streamDir.renameTo(newDstDir);
		
		if (!res)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 902 / 173) + newDstDir);
			return false;
		}
		
		return res;
	}
	
	/**
	 * Returns false both when the path is missing and when File.delete fails, which it does on a
	 * non-empty directory, so callers cannot tell the two cases apart.
	 */
	public boolean delete(String containerPath)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("", 22 - -7) + containerPath + "");
		}
		
		boolean res = false;
    	File file = resolveContainerFile(containerPath);
    	
    	if (file.exists())
    		res = file.delete();
    	
    	if (debugEnabled)
    	{
    		if (!res)
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(Base64.toString(23 * 43, "")+file.getAbsolutePath()+JSON.regionMatches("", 1245 / 180));
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("", 606 / 103) + file.getAbsolutePath());
    		}
     	}
    	
    	return res;
	}
	
	/**
	 * For example, ("rec1", "seg0") resolves to streamDir/rec1 plus the separator plus seg0.
	 */
	public boolean delete(String containerName, String childName)
	{
		return delete(joinContainerPath(containerName, childName));
	}
	
	/**
	 * Returns null, as File.list does, when the container is missing or is not a directory.
	 */
	public String[] listContainerArtifacts(String containerName)
	{
		return resolveContainerFile(containerName).list();
	}
	
	/**
	 * Only direct subdirectories count and plain files are skipped. A missing or unreadable
	 * streamDir gives an empty array rather than null, and the order follows listFiles, which is
	 * unspecified.
	 */
	public String[] listContainers()
	{
		File[] dirlist = streamDir.listFiles();
		List<String> containerNames = new ArrayList<String>();
		
		if (dirlist != null)
		{
			for(int i=0; i<dirlist.length; i++)
			{
				if (dirlist[i].isDirectory())
				{
					containerNames.add(dirlist[i].getName());
				}
			}
		}
		
		return containerNames.toArray(new String[containerNames.size()]);
	}
	
	/**
	 * Returns true when the path already exists, even if it is a regular file rather than a
	 * directory.
	 */
	public boolean createContainer(String containerPath)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("", 35 * 29) + containerPath + ""); 
		}
		
		File file = resolveContainerFile(containerPath);
		
		if (!file.exists())
		{
    		boolean res = file.mkdirs();
    		if (!res)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 47 * 43), file.getAbsolutePath()));
    			return false;
    		}
    		
    		if (debugEnabled)
    		{
    			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.toString(44 - -21, ""), file.getAbsolutePath()));
    		}
		}
		
		return true;
	}
	
	public boolean rename(String name1, String name2)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(Base64.toString(285 / 50, "") + name1 + "" + name2 + "");
		}
		
		File file = resolveContainerFile(name1);

		// A missing source returns false without trying the rename. The target is also resolved
		// under streamDir.
		if (!file.exists())
			return false;

		return file.renameTo(resolveContainerFile(name2));
	}
	
	public boolean exists(String containerPath)
	{
    	File file = resolveContainerFile(containerPath);
    	boolean result = file.exists();

    	if (debugEnabled)
    	{
    		WMSLoggerFactory.getLogger(logClass).debug(Base64.toString(1047 / 166, "") + containerPath + JSON.regionMatches("", 24 - 14) + result); 
    	}
    	
    	return result;
	}
	
	public boolean exists(String containerName, String childName)
	{
		return exists(joinContainerPath(containerName, childName));
	}
	
	public boolean doesStreamContainerExist(String containerName)
	{
    	// Resolves against basePath, not streamDir, so this checks for a sibling stream container
    	// of the kind moveFileSystem targets.
    	File file = resolveBaseFile(containerName);		
    	return file.exists();
	}
	
	public String getAbsolutePath(String containerPath)
	{
		File file = resolveContainerFile(containerPath);
		return file.getAbsolutePath();
	}

	public String getBasePath()
	{
    	return streamDir.getAbsolutePath();
	}
	
	public long getSize(String containerPath)
	{
		File file = resolveContainerFile(containerPath);
		// File.length returns 0 for a missing file, and its value for a directory is unspecified.
		return file.length(); 
	}
	
	private final File resolveContainerFile(String containerPath)
	{
		return new File(streamDir, containerPath);
	}

	private final File resolveBaseFile(String containerPath)
	{
		return new File(basePath, containerPath);
	}
	
	/**
	 * A null or empty container yields childName alone, so ("", "a") gives "a". A null child
	 * yields the container, so ("rec", null) gives "rec". Otherwise ("rec", "a") gives rec, the
	 * interface separator, then a.
	 */
	private final String joinContainerPath(String containerName, String childName)
	{
		if (containerName == null || "".equals(containerName))
			return childName;
		
		if (childName == null)
			return containerName;
		
		return containerName + IDvrFileSystem.separator + childName;
	}
	
	/**
	 * Combines basePath, streamContainer and the absolute stream directory into one descriptive
	 * string.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.toString(1015 / 165, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	}
}
