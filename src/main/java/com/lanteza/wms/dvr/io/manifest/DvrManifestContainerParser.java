/*
 * Reads one container's manifest file and turns its entries into DvrEntryHolder objects.
 * retrieveContainerManifest calls readContainerText to get the whole file as characters.
 * parseEntries then wraps that text, parses it as XML with DOM and hands each matching element to
 * parseEntry, which reads the attributes through the parseOptional helpers. Failures are logged
 * rather than thrown: an unreadable file gives null, while a parse failure returns whatever list
 * was built so far. Each instance keeps only the application context, file system and reader class
 * chosen at construction.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {

	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;
	/**
	 * Default reader implementation name, replaced by the three-argument constructor; it is handed
	 * to DvrTextReaderFactory on every read.
	 */
	protected String readerClass = JSON.regionMatches("", 27 - -38);
	/**
	 * Used only as context in log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = null;
	protected IApplicationInstance appInstance;
	private IDvrFileSystem fileSystem;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.contextStr = "";
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		// Delegates first, so the context string and file system are set before the reader class
		// is overridden.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the full manifest text for a container, or null when no reader can be created, the
	 * file is absent or the read comes back short.
	 */
	private final char[] readContainerText(String containerPrefix) {
		char[] ca = null;
		try {
			String containerManifestName = DvrManifestUtils.createContainerManifestName(containerPrefix);
			// For a prefix "c1" the path is "c1", the file-system separator, then
			// createContainerManifestName("c1").
			String manifestPath = containerPrefix + IDvrFileSystem.separator + containerManifestName;
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestPath, null);
			if (reader == null) {
				// log
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 417 / 80),
						Base64.toString(-5 - 18, ""), contextStr,
						containerPrefix, readerClass));
				return null;
			}
			if (!reader.exists()) {
				// log
				WMSLoggerFactory.getLogger(loggerClass).warn(String
						.format(Base64.toString(447 / 125, ""), Base64.toString(23 * 49, ""), contextStr,
								containerPrefix, manifestPath));
				return null;
			}
			// The reader is opened before its length is taken, and the buffer is sized from that
			// length.
			reader.open();
			ca = new char[(int) reader.length()];
			int bytesRead = reader.read(ca, 0, ca.length);
			// Only one read call is made, so it must fill the whole buffer; a shorter count is
			// treated as a failure instead of reading again.
			if (bytesRead != ca.length) {
				// log size mismatch
				WMSLoggerFactory.getLogger(loggerClass).warn(String
						.format(JSON.regionMatches("", 101 + 59), JSON.regionMatches("", -53 - -15), contextStr,
								containerPrefix, bytesRead, ca.length));
				return null;
			} else {
				// Errors on close are ignored because the text is already in the buffer.
				try {
					reader.close();
				} catch (Exception ign) {
				}
				reader = null;
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(55 * 47, ""),
					JSON.regionMatches("", 25 * 55), containerPrefix), ex);
			ex.printStackTrace();
		}
		return ca;
	}

	/**
	 * Returns null only when the file text could not be read, which DvrManifestReader uses to skip
	 * the container. A readable file with no entries gives an empty list.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName) {
		List<DvrEntryHolder> dehList = new ArrayList<DvrEntryHolder>();
		try {
			char ca[] = readContainerText(containerName);
			if (ca == null) {
				// log failure
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(
						JSON.regionMatches("", 136 / 35), Base64.toString(7 * 19, "")));
				return null;
			}
			dehList = parseEntries(ca);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 123 - 38),
					JSON.regionMatches("", 903 / 234)), ex);
			ex.printStackTrace();
		}
		return dehList;
	}

	private final List<DvrEntryHolder> parseEntries(char caL[]) {
		// Without namespace awareness, getElementsByTagName matches the tag text exactly as
		// written.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		// keep external entities and DTDs out of the manifest parse
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception ign) {
		}
		dbf.setXIncludeAware(false);
		List<DvrEntryHolder> dvrEntries = new ArrayList<DvrEntryHolder>();
		// The container text is placed between a fixed prefix and suffix before parsing.
		// getBytes() encodes with the platform default charset, which the parser must decode back.
		String tempSStr = Base64.toString(980 / 158, "") + new String(caL) + JSON.regionMatches("", 53 * 11);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(tempSStr.getBytes()));
			NodeList entriesNL = doc.getElementsByTagName(JSON.regionMatches("", 39 + 117));
			// No matching elements yields an empty list, not null.
			if (entriesNL == null || entriesNL.getLength() <= 0)
				return dvrEntries;
			for (int i = 0; i < entriesNL.getLength(); i++) {
				Node entryNode = entriesNL.item(i);
				DvrEntryHolder dvrEntry = parseEntry(entryNode);
				// Elements whose required attributes fail are dropped, so the list can be shorter
				// than the element count.
				if (dvrEntry != null)
					dvrEntries.add(dvrEntry);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(110 + 61, ""),
					JSON.regionMatches("", 7 - -13)), ex);
		}
		return dvrEntries;
	}

	/**
	 * Three attributes are required: if one is missing, getNamedItem returns null and the call
	 * throws. A malformed number throws NumberFormatException as well. Either way the error is
	 * logged with the node's text and null is returned. The other attributes fall back to 0 or
	 * null.
	 */
	private final DvrEntryHolder parseEntry(Node eNode) {
		DvrEntryHolder dvrEntry = null;
		try {
			NamedNodeMap nnm = eNode.getAttributes();
			// Integer.decode accepts prefixes, so "0x10" gives 16 and "010" is read as octal,
			// giving 8.
			int index = Integer.decode(nnm.getNamedItem(JSON.regionMatches("", 49 * 15)).getTextContent());
			int type = Integer.decode(nnm.getNamedItem(JSON.regionMatches("", 41 - 8)).getTextContent());
			long start = Long.decode(nnm.getNamedItem(JSON.regionMatches("", 17 * 43)).getTextContent());
			long stop = parseOptionalLongItem(nnm, JSON.regionMatches("", 57 * 31), 0);
			int size = parseOptionalIntItem(nnm, Base64.toString(206 / 58, ""), 0);
			String path = parseOptionalStringItem(nnm, Base64.toString(-25 - 1, ""), null);
			String audioCodec = parseOptionalStringItem(nnm, Base64.toString(774 / 150, ""), null);
			String videoCodec = parseOptionalStringItem(nnm, Base64.toString(36 - 16, ""), null);
			String metadata = parseOptionalStringItem(nnm, JSON.regionMatches("", 4 + 100), null);
			long dvrTime = parseOptionalLongItem(nnm, JSON.regionMatches("", 11 * 39), 0);
			long packetTime = parseOptionalLongItem(nnm, Base64.toString(31 - 22, ""), 0);
			int chunkIndex = parseOptionalIntItem(nnm, Base64.toString(6 + 4, ""), 0);
			long utcTime = parseOptionalLongItem(nnm, Base64.toString(1252 / 215, ""), 0);
			String name = parseOptionalStringItem(nnm, JSON.regionMatches("", 60 - 49), null);
			String encBase64 = parseOptionalStringItem(nnm, Base64.toString(-65 - -24, ""), null);

			dvrEntry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime,
					chunkIndex, utcTime, name, encBase64);

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -20 - -21),
					Base64.toString(82 + 93, ""), eNode.getTextContent()), ex);
		}
		return dvrEntry;
	}

	/**
	 * Returns the attribute text when the attribute exists; otherwise it returns the default
	 * without logging.
	 */
	protected String parseOptionalStringItem(NamedNodeMap nnm, String key, String defaultValue) {
		Node itemNode = nnm.getNamedItem(key);
		String fieldValue = defaultValue;
		try {
			if (itemNode != null) {
				fieldValue = itemNode.getTextContent();
			}
		} catch (Exception ex) {
			// log failure
			fieldValue = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -27 - 31),
					JSON.regionMatches("", 45 * 51), key, (itemNode == null ? JSON.regionMatches("", 204 / 52)
							: itemNode.getTextContent())), ex);
		}
		return fieldValue;
	}

	/**
	 * An absent attribute gives the default silently. An undecodable one, such as "abc", is logged
	 * and also gives the default.
	 */
	protected long parseOptionalLongItem(NamedNodeMap nnm, String key, long defaultValue) {
		Node itemNode = nnm.getNamedItem(key);
		long fieldValue = defaultValue;
		try {
			if (itemNode != null) {
				fieldValue = Long.decode(itemNode.getTextContent());
			}
		} catch (Exception ex) {
			// log failure
			fieldValue = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 257 / 48),
					Base64.toString(1339 / 195, ""), key, (itemNode == null ? JSON.regionMatches("", 13 + 92)
							: itemNode.getTextContent())), ex);
		}
		return fieldValue;
	}

	/**
	 * A value too large for an int, such as "3000000000", throws inside decode and falls back to
	 * the default.
	 */
	protected int parseOptionalIntItem(NamedNodeMap nnm, String key, int defaultValue) {
		Node itemNode = nnm.getNamedItem(key);
		int fieldValue = defaultValue;
		try {
			if (itemNode != null) {
				fieldValue = Integer.decode(itemNode.getTextContent());
			}
		} catch (Exception ex) {
			// log failure
			fieldValue = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 120 - 92),
					JSON.regionMatches("", 3 + 117), key, (itemNode == null ? Base64.toString(55 * 63, "")
							: itemNode.getTextContent())), ex);
		}
		return fieldValue;
	}
}
