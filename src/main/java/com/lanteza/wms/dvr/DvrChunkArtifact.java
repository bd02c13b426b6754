package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Structure for holding a chunk folder / unique (relative) path to an artifact
 */
public class DvrChunkArtifact
{
	public String container;    // chunk folder
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	/**
	 * Method for concatenating the chunk folder (container) with the relative artifact path
	 * @return the combined path
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("",21+36), container, artifact, size);
	}
}
