/*
 * Declares storage for DVR data rooted at a base path for one stream container. It can check,
 * create and delete the whole store; list, create, rename and delete containers and their
 * children; and query existence, size and absolute paths. Mutating calls report success as a
 * boolean instead of throwing.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean delete(String containerPath);
	public boolean delete(String containerName, String childName);
	public String[] listContainerArtifacts(String containerName);
	public String[] listContainers();
	public boolean createContainer(String containerPath);
	public boolean rename(String name1, String name2);
	public boolean exists(String containerPath);
	public boolean exists(String containerName, String childName);
	public boolean doesStreamContainerExist(String containerName);
	public String getBasePath();
	public long getSize(String containerPath);
	public String getAbsolutePath(String containerPath);
}
