package com.ibm.mashuphub.model.dataobject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The descriptor <code>package.xml</code> of a plug-in folder (manifest version 1.0):
 * <pre>
 * &lt;package&gt;
 *   &lt;name&gt;SQL&lt;/name&gt; &lt;author&gt;IBM&lt;/author&gt; &lt;version&gt;1.0&lt;/version&gt;
 *   &lt;category&gt;enterprise&lt;/category&gt; &lt;description&gt;...&lt;/description&gt;
 *   &lt;icon16path/&gt; &lt;icon32path/&gt; &lt;icon64path/&gt;
 *   &lt;editor&gt;SQLEditor&lt;/editor&gt; &lt;generator&gt;SQLGenerator&lt;/generator&gt;
 *   &lt;collection/&gt; &lt;collectionName&gt;feeds&lt;/collectionName&gt; &lt;objectType&gt;feed&lt;/objectType&gt;
 * &lt;/package&gt;
 * </pre>
 * Class names are simple names in the package named by the folder. A missing or empty element
 * reads as <code>null</code>.
 */
public class PackageInfo {

	private String name;
	private String author;
	private String version;
	private String category;
	private String description;
	private String icon16Path;
	private String icon32Path;
	private String icon64Path;
	private String editor;
	private String generator;
	private String collection;
	private String collectionName;
	private String objectType;

	/**
	 * Reads a descriptor from a stream, which is closed.
	 * @param in the stream, or <code>null</code> when the file is missing.
	 * @throws IOException if there is no stream or it does not hold a descriptor.
	 */
	public PackageInfo(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("No package descriptor"); //$NON-NLS-1$
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			name = read(root, "name"); //$NON-NLS-1$
			author = read(root, "author"); //$NON-NLS-1$
			version = read(root, "version"); //$NON-NLS-1$
			category = read(root, "category"); //$NON-NLS-1$
			description = read(root, "description"); //$NON-NLS-1$
			icon16Path = read(root, "icon16path"); //$NON-NLS-1$
			icon32Path = read(root, "icon32path"); //$NON-NLS-1$
			icon64Path = read(root, "icon64path"); //$NON-NLS-1$
			editor = read(root, "editor"); //$NON-NLS-1$
			generator = read(root, "generator"); //$NON-NLS-1$
			collection = read(root, "collection"); //$NON-NLS-1$
			collectionName = read(root, "collectionName"); //$NON-NLS-1$
			objectType = read(root, "objectType"); //$NON-NLS-1$
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad package descriptor: " + e.getMessage(), e); //$NON-NLS-1$
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a descriptor file.
	 * @param path the path of <code>package.xml</code>.
	 * @throws IOException if it cannot be read.
	 */
	public PackageInfo(String path) throws IOException {
		this(new FileInputStream(path));
	}

	private static String read(Element root, String tag) {
		NodeList list = root.getElementsByTagName(tag);
		if (list.getLength() == 0) {
			return null;
		}
		String value = list.item(0).getTextContent().trim();
		return value.length() > 0 ? value : null;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getVersion() {
		return version;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon16Path() {
		return icon16Path;
	}

	public String getIcon32Path() {
		return icon32Path;
	}

	public String getIcon64Path() {
		return icon64Path;
	}

	public String getEditor() {
		return editor;
	}

	public String getGenerator() {
		return generator;
	}

	public String getCollection() {
		return collection;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public String getObjectType() {
		return objectType;
	}
}
