/*
 * Collects the string names and fixed values used to describe catalog search with OpenSearch and
 * to read and write its Atom entries, feeds and resources. The interface adds these to the
 * constants it inherits from the Apache Abdera OpenSearch extension, so an implementing class or
 * static import sees both sets. The values are plain strings with no behaviour; several constants
 * share one value, such as "id" or "type", so a value alone cannot show which constant produced
 * it.
 */
package com.ibm.mashuphub.core.extension;

import org.apache.abdera.ext.opensearch.OpenSearchConstants;

public interface OSearchConstants extends OpenSearchConstants {

    /**
     * Names of request parameters a search reads; the template constants further down refer to the
     * same names as placeholders.
     */
    public static final String SEARCH_TERM = "searchTerm";
    public static final String SEARCH_TYPE = "searchType";
    public static final String COLLECTION = "collection";
    public static final String SORTING = "sortBy";
    public static final String SORT_ORDER = "sortOrder";

    /**
     * ROLE and ROLE_STANDARD give the role attribute of a sample query and the value it takes.
     */
    public static final String ROLE = "role";
    public static final String ROLE_STANDARD = "example";
    public static final String COUNT = "count";
    /**
     * These strings equal the element names used in an OpenSearch 1.1 description document, so
     * they must stay spelled and cased exactly as shown.
     */
    public static final String OPEN_SEARCH_DESCRIPTION = "OpenSearchDescription";
    public static final String SHORT_NAME = "ShortName";
    public static final String LONG_NAME = "LongName";
    public static final String DEVELOPER = "Developer";
    public static final String ATTRIBUTION = "Attribution";
    public static final String SYNDICATION_RIGHT = "SyndicationRight";
    public static final String ADULT_CONTENT = "AdultContent";
    public static final String LANGUAGE = "Language";
    public static final String OUTPUT_ENCODING = "OutputEncoding";
    public static final String INPUT_ENCODING = "InputEncoding";

    public static final String DESCRIPTION = "Description";
    public static final String TAGS = "Tags";
    
    public static final String URL = "Url";
    public static final String CONTACT = "Contact";
    public static final String QUERY_TAG = "Query";
    /**
     * Text written into the matching description elements; the constant names share a stem with
     * the element-name constants above.
     */
    public static final String SHORT_NAME_VALUE = "InfoSphere MashupHub Catalog Search";
   
    public static final String LONG_NAME_VALUE = "InfoSphere MashupHub Catalog Search";
    public static final String DEVELOPER_VALUE = "IBM";
    public static final String ATTRIBUTION_VALUE = "Search data Copyright 2007,2008, IBM, All Rights Reserved";
    public static final String SYNDICATION_RIGHT_VALUE = "open";
    public static final String ADULT_CONTENT_VALUE = "false";
    public static final String LANGUAGE_VALUE = "en-us";
    public static final String OUTPUT_ENCODING_VALUE = "UTF-8";
    public static final String INPUT_ENCODING_VALUE = "UTF-8";
    public static final String DESCRIPTION_VALUE = "Search types available for the IBM InfoSphere MashupHub catalog";
    public static final String TAGS_VALUE = "feed";
    public static final String CONTACT_VALUE = "admin@localhost";
    public static final String COLLECTION_NAME_ALL = "all";
    
    /**
     * Prefix names paired with namespace URIs: elements or placeholders written with a prefix
     * resolve through the URI bound to that same prefix, so a renamed prefix must be rebound too.
     */
    public static final String NS_OS_NAME = "opensearch";
    public static final String NS_CATALOG_NAME = "catalog";
    public static final String NS_OS_URI = "http://a9.com/-/spec/opensearch/1.1/";
    public static final String NS_CATALOG_URI = "http://www.ibm.com/opensearch/1.0";

    /**
     * Equals NS_CATALOG_NAME followed by a colon, the form used inside the catalog placeholders
     * below.
     */
    public static final String NS_CATALOG_PREFIX = "catalog:";

    public static final String NS_OPENSEARCH = "http://a9.com/-/spec/opensearchrss/1.1/" ;
    
    /**
     * Attribute name and media type for the URL element, declaring that search results come back
     * as Atom.
     */
    public static final String URL_TYPE_NAME = "type";
    public static final String URL_TYPE = "application/atom+xml";
    public static final String TEMPLATE = "template";

    /**
     * Keys used to name a catalog object and the plugin behind it.
     */
    public static final String OBJECT_ID = "objectid";
    public static final String PLUGIN_ID = "pluginid";
    
    /**
     * Accepted values of the searchType parameter.
     */
    public static final String SEARCH_TYPE_TOP = "top";
    public static final String SEARCH_TYPE_DISCUSSED = "discussed";
    public static final String SEARCH_TYPE_POPULAR = "popular";
    public static final String SEARCH_TYPE_RECENT = "recent";
    public static final String SEARCH_TYPE_TAG = "tag";
    public static final String SEARCH_TYPE_FAVORITES= "favorites";
    public static final String SEARCH_TYPE_BYURL = "byurl";
    public static final String SEARCH_TYPE_CATEGORY = "category";
    public static final String SEARCH_TYPE_USER = "user";
    public static final String SEARCH_TYPE_ALL = "";
    
    /**
     * URL template placeholders in OpenSearch syntax: a trailing "?" marks a parameter as
     * optional, so searchTerm, lacking it, is required, and a "catalog:" prefix places a parameter
     * in the namespace bound to that prefix.
     */
    public static final String COLLECTION_TEMPLATE = "{catalog:collection}";
    public static final String SEARCH_TYPE_TEMPLATE = "{catalog:searchType?}";
    public static final String SEARCH_TERMS_TEMPLATE = "{searchTerm}";
    public static final String START_INDEX_TEMPLATE = "{startIndex?}";
    public static final String COUNT_TEMPLATE = "{count?}";
    /**
     * Name of an index offset value, kept apart from the startIndex template placeholder.
     */
    public static final String INDEX_OFFSET = "indexOffset";

    /**
     * Element and field names read or written for each catalog entry.
     */
    public static final String ENTRY = "entry";
    public static final String ENTRY_ID = "id";
    public static final String ENTRY_CATEGORIES = "categories";
    public static final String ENTRY_PERMISSION = "permission";
    public static final String ENTRY_TAGS = "tags";
    public static final String ENTRY_TAG = "tag";
    public static final String ENTRY_CATEGORY = "category";
    public static final String ENTRY_AUTHOR_VAL = "InfoSphere MashupHub Search Feed";
    public static final String ENTRY_TITLE = "name";
    public static final String ENTRY_DESCRIPTION = "description";
    public static final String ENTRY_TIMESTAMP = "timestamp";
    public static final String ENTRY_UPDATED = "updated";
    /**
     * Each full URI equals ENTRY_CATALOG_NAMESPACEURI, then a local part, then
     * ENTRY_CATALOG_NAMESPACEURI_VERSION; for example the base, "feed" and the version suffix give
     * exactly ENTRY_CATALOG_NAMESPACEURI_FEED. All seven full URIs follow this rule, so a change
     * to the base or version must be mirrored here.
     */
    public static final String ENTRY_CATALOG_NAMESPACEURI_FEED = "http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/";
    public static final String ENTRY_CATALOG_NAMESPACEURI = "http://www.ibm.com/xmlns/atom/opensearch/";
    public static final String ENTRY_CATALOG_NAMESPACEURI_VERSION = "/1.0/";
    public static final String ENTRY_CATALOG_NAMESPACEURI_QEDWIDGET = "http://www.ibm.com/xmlns/atom/opensearch/qedwidget/1.0/";
    public static final String ENTRY_CATALOG_NAMESPACEURI_GENERICWIDGET = "http://www.ibm.com/xmlns/atom/opensearch/widget/1.0/";
    public static final String ENTRY_CATALOG_NAMESPACEURI_iWIDGET = "http://www.ibm.com/xmlns/atom/opensearch/iwidget/1.0/";
    public static final String ENTRY_CATALOG_NAMESPACEURI_MASHUPPAGE = "http://www.ibm.com/xmlns/atom/opensearch/mashuppage/1.0/";
    public static final String ENTRY_CATALOG_NAMESPACEURI_SPACETEMPLATE = "http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/";
    public static final String ENTRY_CATALOG_NAMESPACEURI_CATALOG = "http://www.ibm.com/xmlns/atom/opensearch/catalog/1.0/";
    /**
     * Local parts naming each kind of catalog object, matching the middle segment of the URIs
     * above.
     */
    public static final String ENTRY_CATALOG_LOCALPART_FEED = "feed";
    public static final String ENTRY_CATALOG_LOCALPART_GENERICWIDGET = "widget";
    public static final String ENTRY_CATALOG_LOCALPART_QEDWIDGET = "qedwidget";
    public static final String ENTRY_CATALOG_LOCALPART_iWIDGET = "iwidget";
    public static final String ENTRY_CATALOG_LOCALPART_SPACETEMPLATE = "spacetemplate";
    public static final String ENTRY_CATALOG_LOCALPART_MASHUPPAGE = "mashuppage";
    public static final String ENTRY_CATALOG_LOCALPART_CATALOG = "catalog";
    public static final String ENTRY_CONTENT = "content";
    public static final String ENTRY_CONTENT_TYPE = "type";
    public static final String ENTRY_VERSION = "version";
    public static final String ENTRY_AUTHOR = "author";
    public static final String ENTRY_AUTHOR_NAME = "name";
    public static final String ENTRY_RATING = "rating";
    public static final String ENTRY_USE_COUNT = "useCount";
    public static final String ENTRY_HITS = "hits";
    public static final String ENTRY_DATE_MODIFIED= "dateModified";
    public static final String ENTRY_NUM_COMMENTS_DISP_NAME = "numComments";
    public static final String ENTRY_NUM_COMMENTS = "numcomments";
    public static final String ENTRY_DOCUMENTATION_URL = "documentationURL";
    public static final String ENTRY_IMPLEMENTATION = "documentationURL";
    public static final String ENTRY_DOWNLOAD_URL = "downloadURL";
    public static final String ENTRY_DEFINITION_URL = "definitionURL";
    public static final String ENTRY_PACKAGE_URL = "packageURL";
    public static final String ENTRY_URL = "url";
    public static final String ENTRY_LOGIN = "login";
    public static final String ENTRY_TITLE_NAME = "title";
    public static final String ENTRY_TITLE_TYPE = "type";
    public static final String ENTRY_SUMMARY = "summary";
    public static final String ENTRY_ARCHIVE = "archive";
    /**
     * Attribute and link names; LINK_PREVIOUS and LINK_NEXT give the rel values for paging through
     * results.
     */
    public static final String ATTRIBUTE_TYPE_STRING = "STRING";
    public static final String ATTRIBUTE_HREF = "href";
    public static final String ATTRIBUTE_REL = "rel";
    public static final String LINK = "link";
    public static final String LINK_SELF = "self";
    public static final String LINK_EDIT = "edit";
    public static final String LINK_PREVIOUS = "previous";
    public static final String LINK_NEXT = "next";
    

    /**
     * Sort placeholders, optional and in the "catalog:" namespace like the other catalog
     * parameters.
     */
    public static final String SORTING_TEMPLATE = "{catalog:sortBy?}";
    public static final String SORT_ORDER_TEMPLATE = "{catalog:sortOrder?}";

    /**
     * Field names of a stored resource, including its timestamp.
     */
    public static final String RESOURCES_ID = "id";
    public static final String RESOURCES_OBJECTID = "objectid";
    public static final String RESOURCES_CONTENT = "content";
    public static final String RESOURCES_MIMETYPE = "mimetype";
    public static final String RESOURCES_FILENAME = "filename";
    public static final String RESOURCES_TIMESTAMP = "timestamp";
    
    /**
     * The three permission values an entry may carry.
     */
    public static final String ENTRY_PERMISSION_PRIVATE_VALUE = "private";
    public static final String ENTRY_PERMISSION_PUBLIC_VALUE = "public";
    public static final String ENTRY_PERMISSION_CUSTOM_VALUE = "custom";
    /**
     * Element names for the feed-level Atom fields.
     */
    public static final String FEED = "feed";
    public static final String FEED_ID = "id";
    public static final String FEED_UPDATED = "updated";
    public static final String FEED_TITLE = "title";
    public static final String FEED_TITLE_TYPE = "type";
}
