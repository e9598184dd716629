/*
 * Holds the string constants for serving OpenSearch and Atom search feeds: OpenSearch description
 * element names and their fixed values, the namespace names and URIs, URL template placeholders,
 * the recognised search types, entry property names, resource fields and permission values.
 * Because this is an interface that extends OpenSearchConstants, any class implementing it can use
 * both sets of names unqualified. Every field is implicitly public static final, and each value is
 * a constant expression, including the concatenated ones, so Java inlines the values into the
 * classes that use them and those classes must be recompiled when a value changes.
 */
package com.ibm.mashuphub.atom;

import org.apache.abdera.ext.opensearch.OpenSearchConstants;

/**
 * A class to hold the constants necessary for implementing the IBM OpenSearch
 * protocol.
 */
public interface OSearchConstants extends OpenSearchConstants
{

	/*
	 *  The tags used for searching
	 */
	public String SEARCH_TERM = "searchTerm";
	public String SEARCH_TYPE = "searchType";
	public String COLLECTION = "collection";
	public String SORTING = "sortBy";
	public String SORT_ORDER = "sortOrder";
	public String ROLE = "role";
	public String ROLE_STANDARD = "example";
	public String COUNT = "count";
	
	/*
	 *  The standard tags
	 */
	public String OPEN_SEARCH_DESCRIPTION = "OpenSearchDescription";
	public String SHORT_NAME = "ShortName";
	public String LONG_NAME = "LongName";
	public String DEVELOPER = "Developer";
	public String ATTRIBUTION = "Attribution";
	public String SYNDICATION_RIGHT = "SyndicationRight";
	public String ADULT_CONTENT = "AdultContent";
	public String LANGUAGE = "Language";
	public String OUTPUT_ENCODING = "OutputEncoding";
	public String INPUT_ENCODING = "InputEncoding";
	public String DESCRIPTION = "Description";
	public String TAGS = "Tags";
	public String URL = "Url";
	public String CONTACT = "Contact";	
	public String QUERY_TAG = "Query";

	/*
	 * Constants for the standard tags
	 * 
	 */
	public String SHORT_NAME_VALUE = "InfoSphere MashupHub Catalog Search";
	public String LONG_NAME_VALUE = "InfoSphere MashupHub Catalog Search";
	public String DEVELOPER_VALUE = "IBM";
	public String ATTRIBUTION_VALUE = "Search data Copyright 2007, IBM, All Rights Reserved";
	public String SYNDICATION_RIGHT_VALUE = "open";
	public String ADULT_CONTENT_VALUE = "false";
	public String LANGUAGE_VALUE = "en-us";
	public String OUTPUT_ENCODING_VALUE = "UTF-8";
	public String INPUT_ENCODING_VALUE = "UTF-8";
	public String DESCRIPTION_VALUE = "Search types available for the IBM InfoSphere MashupHub catalog";
	public String TAGS_VALUE = "feed";
	public String CONTACT_VALUE = "admin@localhost";

	// The default collection name is everything
	public String COLLECTION_NAME_ALL = "all";
	
	/*
	 * The Name/URI spaces for the standard and InfoSphere Mashup Center IBM extensions
	 * 
	 */
	public String NS_OS_NAME = "opensearch";
	public String NS_CATALOG_NAME = "catalog";
	public String NS_OS_URI = "http://a9.com/-/spec/opensearch/1.1/";
	public String NS_CATALOG_URI = "http://www.ibm.com/opensearch/1.0";
	/**
	 * Every catalog-scoped template below is built from this prefix, so renaming NS_CATALOG_NAME
	 * changes the parameter names in all of them.
	 */
	public String NS_CATALOG_PREFIX = NS_CATALOG_NAME + ":";
	public String URL_TYPE_NAME = "type";
	public String URL_TYPE = "application/atom+xml";
	public String TEMPLATE = "template";
	public String OBJECT_ID = "objectid";
	public String PLUGIN_ID = "pluginid";	

	/*
	 * Possible searchTypes
	 */
	public String SEARCH_TYPE_TOP = "top";
	public String SEARCH_TYPE_DISCUSSED = "discussed";
	public String SEARCH_TYPE_POPULAR = "popular";
	public String SEARCH_TYPE_RECENT = "recent";
	public String SEARCH_TYPE_TAG = "tag";
	public String SEARCH_TYPE_FAVORITES = "favorites";
	public String SEARCH_TYPE_CATEGORY = "category";
	public String SEARCH_TYPE_USER = "user";
	public String SEARCH_TYPE_ALL = "";

	// The feed template and parameter values to be passed to it
	public String COLLECTION_TEMPLATE = "{" + OSearchConstants.NS_CATALOG_PREFIX + "collection}";
	/**
	 * Resolves to "{catalog:searchType?}"; in OpenSearch template syntax a trailing "?" marks the
	 * parameter as optional and the prefix binds it to the catalog namespace.
	 */
	public String SEARCH_TYPE_TEMPLATE = "{" + OSearchConstants.NS_CATALOG_PREFIX + "searchType?}";
	/**
	 * Resolves to "{searchTerm}", with no prefix and no "?", so the search term is a required
	 * parameter.
	 */
	public String SEARCH_TERMS_TEMPLATE = "{" + OSearchConstants.SEARCH_TERM + "}";
	/**
	 * startIndex is a standard OpenSearch parameter, so it carries no catalog prefix.
	 */
	public String START_INDEX_TEMPLATE = "{startIndex?}";
	public String COUNT_TEMPLATE = "{" + OSearchConstants.COUNT + "?}";
	
	public String INDEX_OFFSET = "indexOffset";
	
	/***************************************************************
	 * 
	 * Atom Elements
	 * 
	 */
	
	// The categories for an entry
	public String ENTRY_CATEGORIES = "categories";
	public String ENTRY_PERMISSION = "permission";
	public String ENTRY_TAGS = "tags";
	public String ENTRY_TAG = "tag";
	public String ENTRY_CATEGORY = "category";
	
	/*
	 * Feed
	 */
	// The Author to be used for all entries
	public final String ENTRY_AUTHOR_VAL = "InfoSphere MashupHub Search Feed";
	
	// AtomPub properties for feed entries
	public String ENTRY_TITLE = "name";
	public String ENTRY_DESCRIPTION = "description";
	public String ENTRY_TIMESTAMP = "timestamp";

	// The namespace URI to be used for the extended Atom properties
	public String ENTRY_CATALOG_NAMESPACEURI_FEED = "http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/";
	
	/*
	 * Widgets
	 */
	// A single namespace URI to be used for the extended Atom properties and entry content
	public String ENTRY_CATALOG_NAMESPACEURI = "http://www.ibm.com/xmlns/atom/opensearch/";
	public String ENTRY_CATALOG_NAMESPACEURI_VERSION = "/1.0/";
	/**
	 * Built by plain concatenation, giving the base URI followed by "qedwidget/1.0/"; the base
	 * already ends in "/", so no separator is added between them.
	 */
	public String ENTRY_CATALOG_NAMESPACEURI_QEDWIDGET = ENTRY_CATALOG_NAMESPACEURI + "qedwidget/" + "1.0/";
	public String ENTRY_CATALOG_NAMESPACEURI_GENERICWIDGET = ENTRY_CATALOG_NAMESPACEURI + "widget/" + "1.0/";
	public String ENTRY_CATALOG_NAMESPACEURI_iWIDGET = ENTRY_CATALOG_NAMESPACEURI + "iwidget/" + "1.0/";
	public String ENTRY_CATALOG_NAMESPACEURI_MASHUPPAGE = ENTRY_CATALOG_NAMESPACEURI + "mashuppage/" + "1.0/";
	public String ENTRY_CATALOG_NAMESPACEURI_CATALOG = ENTRY_CATALOG_NAMESPACEURI + "catalog/" + "1.0/";
	
	/**
	 * Each local part is the same word as the path segment in its matching namespace URI above,
	 * such as "iwidget" with ENTRY_CATALOG_NAMESPACEURI_iWIDGET.
	 */
	public String ENTRY_CATALOG_LOCALPART_FEED = "feed";	
	public String ENTRY_CATALOG_LOCALPART_GENERICWIDGET = "widget";
	public String ENTRY_CATALOG_LOCALPART_QEDWIDGET = "qedwidget";
	public String ENTRY_CATALOG_LOCALPART_iWIDGET = "iwidget";
	public String ENTRY_CATALOG_LOCALPART_MASHUPPAGE = "mashuppage";
	public String ENTRY_CATALOG_LOCALPART_CATALOG = "catalog";	

	// AtomPub properties for widget entries
	public String ENTRY_VERSION = "version";
	public String ENTRY_AUTHOR = "author";
	public String ENTRY_RATING = "rating";
	public String ENTRY_USE_COUNT = "useCount";
	public String ENTRY_HITS = "hits";
	public String ENTRY_DATE_MODIFIED = "dateModified";
	/**
	 * These two values differ only in letter case, so they are not interchangeable in any
	 * case-sensitive lookup.
	 */
	public String ENTRY_NUM_COMMENTS_DISP_NAME = "numComments";
	public String ENTRY_NUM_COMMENTS = "numcomments";
	public String ENTRY_DOCUMENTATION_URL = "documentationURL";
	public String ENTRY_IMPLEMENTATION = "implementation";
	public String ENTRY_DOWNLOAD_URL = "downloadURL";
	public String ENTRY_DEFINITION_URL = "definitionURL";
	public String ENTRY_PACKAGE_URL = "packageURL";
	public String ENTRY_URL = "url";
	public String ENTRY_LOGIN = "login";
	
	/*
	 * MashupHub Specific Elements
	 */
	public String ENTRY_TITLE_NAME = "title";
	public String ENTRY_ARCHIVE = "archive";
	
	/*
	 * Sorting
	 */
	public String SORTING_TEMPLATE = "{" + OSearchConstants.NS_CATALOG_PREFIX + "sortBy?}";	
	/**
	 * Resolves to "{catalog:sortOrder?}", an optional catalog parameter like sortBy above.
	 */
	public String SORT_ORDER_TEMPLATE = "{" + OSearchConstants.NS_CATALOG_PREFIX + "sortOrder?}";

	/*
	 * Resources
	 */
	public String RESOURCES_ID = "id";
	/**
	 * Same value as OBJECT_ID, and RESOURCES_TIMESTAMP below has the same value as
	 * ENTRY_TIMESTAMP, so either constant of a pair yields the identical key.
	 */
	public String RESOURCES_OBJECTID = "objectid";	
	public String RESOURCES_CONTENT = "content";	
	public String RESOURCES_MIMETYPE = "mimetype";
	public String RESOURCES_FILENAME = "filename";	
	public String RESOURCES_TIMESTAMP = "timestamp";
	
	// Entry permission
	public String ENTRY_PERMISSION_PRIVATE_VALUE = "private";
	public String ENTRY_PERMISSION_PUBLIC_VALUE = "public";
	public String ENTRY_PERMISSION_CUSTOM_VALUE = "custom";
}
