/*
 * Loads the main DVR manifest file through a text reader and turns it into a DvrManifestHolder
 * with one property per leaf XML element. The whole file is read into memory and parsed by a DOM
 * builder that refuses doctype declarations. The result is null when the file is absent, when no
 * reader can be made, or when anything fails.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;

	/**
	 * Class name handed to DvrTextReaderFactory; it is protected, so a subclass can name another
	 * reader before retrieveManifest runs.
	 */
	protected String readerClass = "com.lanteza.wms.dvr.impl.io.DvrDefaultTextReader";
	protected IApplicationInstance appInstance;
	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
	}

	public DvrManifestHolder retrieveManifest()
	{
		if (fileSystem == null || !fileSystem.exists(DvrManifestUtils.MAIN_MANIFEST_FILENAME))
			return null;

		DvrManifestHolder holder = null;
		try
		{
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, DvrManifestUtils.MAIN_MANIFEST_FILENAME, null);
			if (reader == null)
				return null;
			reader.open();
			// The buffer is sized to the whole reported length so the file is read in one call.
			// The Math.max below keeps a negative count from reaching the String constructor.
			char[] ca = new char[(int)reader.length()];
			int len = reader.read(ca, 0, ca.length);
			reader.close();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			// A file that holds a DOCTYPE makes parse throw, and the catch turns that into a null
			// result.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(new String(ca, 0, Math.max(len, 0)).getBytes("UTF-8")));

			// each field of the main manifest is an element holding only its value
			holder = new DvrManifestHolder();
			NodeList nodes = doc.getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				// Example: for <m><start>5</start><end> 9 </end></m>, start=5 and end=9 are set,
				// and m is skipped because it has child elements.
				if (element.getElementsByTagName("*").getLength() == 0)
					holder.setProperty(element.getTagName(), element.getTextContent().trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
			holder = null;
		}
		return holder;
	}
}
