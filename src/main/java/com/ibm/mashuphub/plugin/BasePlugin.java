/*
 * Abstract holder of a plug-in's descriptor strings behind the Plugin interface: each field starts
 * null and changes only through its setter, which stores the value as given with no check, so
 * callers must set every value they later read.
 */
package com.ibm.mashuphub.plugin;

import com.ibm.mashuphub.model.Plugin;

/**
 * Holds the descriptor fields of an old-generation plug-in object.
 */
public abstract class BasePlugin implements Plugin {

	/**
	 * No field is final, validated or synchronized, and each getter returns null until its setter
	 * runs, so fill an instance before sharing it between threads.
	 */
	private String name;
	private String id;
	private String author;
	private String version;
	private String category;
	private String description;
	private String dir;
	private String icon16path;
	private String icon32path;
	private String icon64path;
	private String editor;
	private String generator;
	/**
	 * collection and collectionName are independent fields, and setting one leaves the other
	 * unchanged.
	 */
	private String collection;
	private String collectionName;
	private String objectType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getIcon16path() {
		return icon16path;
	}

	/**
	 * The three icon path setters each store one size only, and none falls back to another size
	 * when its own is unset.
	 */
	public void setIcon16path(String path) {
		this.icon16path = path;
	}

	public String getIcon32path() {
		return icon32path;
	}

	public void setIcon32path(String path) {
		this.icon32path = path;
	}

	public String getIcon64path() {
		return icon64path;
	}

	public void setIcon64path(String path) {
		this.icon64path = path;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getGenerator() {
		return generator;
	}

	public void setGenerator(String generator) {
		this.generator = generator;
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getObjectType() {
		return objectType;
	}

	/**
	 * objectType is kept as a free-form string, and nothing here checks it against known types.
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
}
