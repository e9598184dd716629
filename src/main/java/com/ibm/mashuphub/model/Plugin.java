package com.ibm.mashuphub.model;

/**
 * A plug-in of the old generation, described by <code>package.xml</code>. Its editor, generator
 * and collection objects each carry the descriptor fields; the id is the PLUGINS row id.
 */
public interface Plugin {

	public String getName();
	public void setName(String name);

	public String getId();
	public void setId(String id);

	public String getAuthor();
	public void setAuthor(String author);

	public String getVersion();
	public void setVersion(String version);

	public String getCategory();
	public void setCategory(String category);

	public String getDescription();
	public void setDescription(String description);

	public String getDir();
	public void setDir(String dir);

	public String getIcon16path();
	public void setIcon16path(String path);

	public String getIcon32path();
	public void setIcon32path(String path);

	public String getIcon64path();
	public void setIcon64path(String path);

	public String getEditor();
	public void setEditor(String editor);

	public String getGenerator();
	public void setGenerator(String generator);

	public String getCollection();
	public void setCollection(String collection);

	public String getCollectionName();
	public void setCollectionName(String collectionName);

	public String getObjectType();
	public void setObjectType(String objectType);
}
