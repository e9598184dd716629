/*
 * Exposes space templates as an Atom collection backed by SQL tables, reading and writing a
 * catalog element in the template namespace inside each entry's content. executeCreate validates
 * the catalog, inserts the object row and stores the zip archive, either inline as Base64 or
 * fetched from a package URL with the caller's cookie. It then sets ACLs, tags, categories and the
 * generation URL. executeUpdate changes only the parts the catalog contains and re-stores the
 * archive when one is sent. fillEntry and completeEntry turn database rows back into catalog
 * elements. The plugindata attribute "filename" marks a space that has a stored package; the
 * archive helpers set it, while isPackageSpace and fillEntry read it.
 */
package com.ibm.mashuphub.plugin.spacetemplate;

import com.ibm.mashuphub.atom.AbderaContext;
import com.ibm.mashuphub.atom.CreateContext;
import com.ibm.mashuphub.atom.SimpleSQLCollectionPlugin;
import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.CategoryNamesTable;
import com.ibm.mashuphub.model.table.CategoryTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.plugin.spacetemplate.utils.Messages;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.util.Util;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Text;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collection plugin for space templates; the create, update and entry-building hooks of
 * SimpleSQLCollectionPlugin are overridden here.
 */
public class SpaceTemplateCollectionPlugin extends SimpleSQLCollectionPlugin {
	
	/**
	 * Local name of the catalog element that carries the import service URL; fillEntry creates it
	 * and completeEntry rewrites it.
	 */
	static final String ENTRY_IMPORT_SERVICE_URL = "importServiceURL";
	static final String ENTRY_OBJECT_ID = "objectId";

	/**
	 * Mime type recorded for archives downloaded through a package URL, because those bytes carry
	 * no mimetype attribute of their own.
	 */
	static final String MIMETYPE_ZIP = "application/zip";

	private static Log log = LogFactory.getLog(SpaceTemplateCollectionPlugin.class);


	public SpaceTemplateCollectionPlugin() {
		// Passes a fixed list of names to the superclass constructor; what each name selects is
		// decided there.
		super("top", "tag", "discussed", "popular", "recent", "", "favorites", "category", "user");
	}

	/**
	 * Returns the new object id, or null when authentication, input validation, ACL setup or
	 * category linking fails. Failures are logged under message keys rather than thrown, except
	 * that a permission value other than private or public throws IllegalArgumentException.
	 */
	protected String executeCreate(Connection connection, String category, CreateContext context) {
		if (!UserManager.isAuthenticated()) {
			log.error(Messages.getString("CDHFD2185E"));
			return null;
		}
		if (connection == null || context == null) {
			log.error(Messages.getString("CDHFD2175E"));
			return null;
		}
		// The request's Cookie header is kept so that a package fetched by URL is requested with
		// the caller's session.
		RequestContext rc = ((AbderaContext)context).getRequest();
		String cookieHeader = rc.getHeader("Cookie");
		Entry inputEntry = context.getInputEntry();
		if (inputEntry == null) {
			log.error(Messages.getString("CDHFD2176E"));
			return null;
		}
		Element element = inputEntry.getContentElement();
		if (element == null) {
			log.error(Messages.getString("CDHFD2177E"));
			return null;
		}
		// The catalog is taken as the first child of the content element, and every field below is
		// looked up by name in the template namespace.
		Element catalog = element.getFirstChild();
		if (catalog == null) {
			log.error(Messages.getString("CDHFD2178E"));
			return null;
		}
		Element version = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "version"));
		Element title = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "name"));
		Element permission = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "permission"));
		Element description = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "description"));
		
		Element tags = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "tags"));
	    // The first tag is kept as written; each later tag is trimmed and skipped when blank. For
	    // example " a ", " " and "b" give [" a ", "b"].
	    ArrayList<String> tagArray = new ArrayList<String>();
	    
	    if (tags != null) {
	      Element tag = tags.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "tag"));

	      if (tag != null)
	      {
	        tagArray.add(tag.getText());
	      }

	      while (tag != null) {
	        tag = tag.getNextSibling(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "tag"));
	        if (tag != null)
	          {
	        	String tagText = tag.getText().trim();  
            	if (tagText != null && !"".equals(tagText))
  	            	tagArray.add(tagText);
	          }
	      }
	    }
	    
		Element categories = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "categories"));
	    // Category names are collected untrimmed, because they are matched as exact strings
	    // against stored names further down.
	    ArrayList<String> categoryArray = new ArrayList<String>();
	    
	    if (categories != null) {
	      Element cat = categories.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "category"));

	      if (cat != null)
	      {
	        categoryArray.add(cat.getText());
	      }

	      while (cat != null) {
	        cat = cat.getNextSibling(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "category"));
	        if (cat != null)
	        	categoryArray.add(cat.getText());
	      }
	    }
	    
		Element documentationURL = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "documentationURL"));
		Element archive = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "archive"));
		Element packageURL = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "packageURL"));
		// Name, description, version and documentationURL are required, together with a logged-in
		// user; permission, tags, categories and the archive source are checked or defaulted
		// later.
		if (title == null || description == null || version == null || UserManager.getUserLogin() == null || documentationURL == null) {
			log.error(Messages.getString("CDHFD2179E")); //$NON-NLS-1$
			return null;
		}
		String pluginID = this.getPluginId();
		ObjectTable objectTable = new ObjectTable();
		// addObject returns the id that keys every later table write in this method (ACLs, object
		// data, tags, categories, resources, URL).
		String objectid = objectTable.addObject(connection, title.getText(), description.getText(), version.getText(), UserManager.getUserLogin(), "", "", 
				documentationURL.getText(), true, PluginHelper.getPluginType(pluginID), pluginID);
		if (objectid == null) {
			log.error(Messages.getString("CDHFD2179E")); //$NON-NLS-1$
			return null;
		}
		// A template must arrive with either an inline archive or a package URL to fetch.
		if (archive == null && packageURL==null) {
			log.error(Messages.getString("CDHFD2180E")); //$NON-NLS-1$
			return null;
		}
		if ("".equals(title.getText().trim())){
			log.error(Messages.getString("CDHFD2179E")); //$NON-NLS-1$
			return null;
		}
		// An inline archive needs a non-empty mimetype attribute; the archive itself is decoded
		// and stored only at the end, after ACLs, tags and categories are written.
		if (archive != null) {
			String mimetype = archive.getAttributeValue("mimetype"); //$NON-NLS-1$
			if (mimetype == null || (mimetype != null && mimetype.length() == 0)) {
				log.error(Messages.getString("CDHFD2181E")); //$NON-NLS-1$
				return null;
			}
		}
		else if (packageURL != null && cookieHeader!=null && !"".equals(cookieHeader)){
			// The URL text may carry XML entities, so "a?x=1&amp;y=2" is turned into "a?x=1&y=2"
			// before the fetch.
			String packageURLString = unescapeXml(packageURL.getText());			
			if ("".equals(packageURLString)){
				log.error(Messages.getString("CDHFD2179E")); //$NON-NLS-1$
				return null;
			}
			PackageGetter getter = new PackageGetter(cookieHeader);
			// The title is used as the file name, and createRecordArchive appends ".zip" when it
			// is missing.
			createRecordArchive(objectid, pluginID, title.getText(), MIMETYPE_ZIP, getter.get(packageURLString));
		}
		
		// A missing permission element means private. Custom is refused on create with an
		// exception instead of a null return.
		String permissionText = permission==null ? "private" : permission.getText();
		if ("custom".equals(permissionText)){
			throw new IllegalArgumentException("CUSTOM permission may not be provided on CREATE");
		}
		try {
			// The creator's ACL is added before visibility is set, so the creator keeps access
			// even when the object is made private.
			AclManager.getInstance().addUserAcl(UserManager.getUserLogin(), objectid, true, true);
			if ("private".equals(permissionText)){
				AclManager.getInstance().makeObjectPrivate(objectid);
			}
			else if ("public".equals(permissionText)){
				AclManager.getInstance().makeObjectPublic(objectid);
			}
			else{
				throw new IllegalArgumentException("Unknow permission level " + permissionText);
			}
		} catch (HubException ex) {
			log.error(ex);
			return null;
		}
		// Creates the objectdata row for the new id.
		ObjectdataTable dataTable = new ObjectdataTable();
		dataTable.insertNewData(connection, objectid);
	    // A failure while saving tags is only logged, and creation goes on without those tags.
	    if (tagArray.size() > 0) {
	       try {
	    	   new TagsTable().updateTagsForObject(objectid, UserManager.getUserLogin(), tagArray);
	       } catch (HubException e) {
		   	   log.error(Messages.getString("CDHFD2186E"));
	    	   e.printStackTrace();
	       }
	      }
	    
	    // A requested category is linked when any stored name/id map holds its text as a value.
	    // The nested loop links it once for each map that matches, so a name found in one map
	    // gives one addCategoryForObject call.
	    List<Map<String, String>> catNameID = new CategoryNamesTable().getAllNamesIDs();
	    
	    CategoryNamesTable cnTable = new CategoryNamesTable();
	    CategoryTable cagTable = new CategoryTable();
	    
	    for (int i = 0; i < categoryArray.size(); i++)
	    {
	      for (int j = 0; j < catNameID.size(); j++)
	      {
	        String key = categoryArray.get(i);
	        if (catNameID.get(j).containsValue(key)) {
	          String cid = cnTable.getIdByName(key);
	          try {
	        	  cagTable.addCategoryForObject(cid, objectid, UserManager.getUserLogin());
	          } catch (HubException e) {
	        	  log.error(e);
	        	  // Unlike a tag failure, a category failure aborts the create and returns null.
	        	  return null;
	          }
	        }
	      }
	    }
	    
	
		// Decodes the inline archive and records its resource and filename attribute.
		if (pluginID != null && archive != null) {
			createRecordArchiveBase64(objectid, pluginID, title, archive);
		}
		// The generation URL goes into the object's url column, which fillEntry later reads to
		// build downloadURL.
		String downURL = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid, pluginID);
		objectTable.updateUrl(connection, objectid, downURL);
		return objectid;
	}

	/**
	 * Returns 1 after applying the update and 0 when the user is not authenticated or the id,
	 * entry or connection is null. HubException and IllegalArgumentException from later steps
	 * reach the caller. Each catalog part changes only the stored data it maps to, and absent
	 * parts leave stored data as it is.
	 */
	protected int executeUpdate(Connection connection, String id, String category, Entry inputEntry, String namespaceURL) throws HubException {
		if (!UserManager.isAuthenticated()) {
			log.error(Messages.getString("CDHFD2185E"));
			return 0;
		}
		if (connection == null || id == null || inputEntry == null) {
			log.error(Messages.getString("CDHFD2183E"));
			return 0;
		}
		Element element = inputEntry.getContentElement();
		if (element == null) {
			log.error(Messages.getString("CDHFD2177E"));
			return 0;
		}
		
		Element catalog = element.getFirstChild();
		if (catalog == null) {
			log.error(Messages.getString("CDHFD2178E"));
			return 0;
		}
				
		// Author can be changed only on update; executeCreate sets the logged-in user instead.
		Element author = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "author"));
		Element permission = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "permission"));
		Element documentation_url = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "documentationURL"));
		Element title = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "name"));
		Element description = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "description"));
		Element version = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "version"));
		Element archive = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "archive"));
		
		Element tags = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "tags"));
	    ArrayList<String> tagArray = new ArrayList<String>();
	    
	    if (tags != null) {
	      Element tag = tags.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "tag"));

	      if (tag != null)
	      {
	        tagArray.add(tag.getText());
	      }

	      while (tag != null) {
	        tag = tag.getNextSibling(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "tag"));
	        if (tag != null){
	        	String tagText = tag.getText().trim();  
            	if (tagText != null && !"".equals(tagText))
  	            	tagArray.add(tagText);
	        }
	      }
	    }
	    
		Element categories = catalog.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "categories"));
	    ArrayList<String> categoryArray = new ArrayList<String>();
	    
	    if (categories != null) {
	      Element cat = categories.getFirstChild(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "category"));

	      if (cat != null)
	      {
	        categoryArray.add(cat.getText());
	      }

	      while (cat != null) {
	        cat = cat.getNextSibling(new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "category"));
	        if (cat != null)
	        	categoryArray.add(cat.getText());
	      }
	    }
	    
	    // The creator is read before any ACL change so that rebuilt ACLs go back to the creator,
	    // not to whoever sends the update.
	    String creator = ObjectHelper.getObjectAuthor(id, null);
		if (permission != null){
			// When getACLLevel returns a non-zero level for the creator, a request to switch to
			// custom is refused before anything is written.
			int aclLevel = getACLLevel(id, creator);
			if (aclLevel != 0){
				if ("custom".equals(permission.getText())){
					throw new IllegalArgumentException("Cannot change permission from PRIVATE|PUBLIC to CUSTOM");
				}
			}	
		}
		
		ObjectTable objectTable = new ObjectTable();
		
		if (author != null) {
			objectTable.updateAuthor(id, author.getText());
		}
		
		if (documentation_url != null) {
			objectTable.setConceptForObject(id, documentation_url.getText());
		}
		
		// Name, description and version are rewritten only when all three are present; otherwise
		// the stored values stay.
		if (title != null && description != null && version != null) {
			objectTable.updateObject(connection, id, title.getText(), description.getText(), version.getText(), true);
		}
		
		// The presence of a tags element clears every existing tag, so an empty tags element
		// removes them all, while omitting the element keeps them.
		if (tags != null){
			TagsTable tagsTable = new TagsTable();
			tagsTable.deleteAllTagsForObject(id);
		}
		
		if(tagArray.size()>0){
			TagsTable tagsTable = new TagsTable();
			tagsTable.updateTagsForObject(id, UserManager.getUserLogin(),tagArray);	
		}
		
		// Categories work the same way: a categories element replaces the whole set, and leaving
		// it out keeps the current links.
		if (categories != null){
			CategoryTable categoryTable = new CategoryTable();
			categoryTable.deleteAllCategoriesForObject(id);
		}
		List<Map<String, String>> catNameID = new CategoryNamesTable().getAllNamesIDs();
		CategoryNamesTable cnTable = new CategoryNamesTable();
	    CategoryTable cagTable = new CategoryTable();
		
		// Linking matches names as in executeCreate, but a HubException here goes to the caller
		// after the old links have already been removed.
		for (int i = 0; i < categoryArray.size(); i++){
			for (int j = 0; j < catNameID.size(); j++){
				String key = categoryArray.get(i);
				if (catNameID.get(j).containsValue(key)){
					String cid = new CategoryNamesTable().getIdByName(key);
					new CategoryTable().addCategoryForObject(cid, id, UserManager.getUserLogin());
				}
			}
		}
		String pluginID = this.getPluginId();
		// A new archive first clears the old package data or definition attribute, then stores the
		// upload and refreshes the generation URL.
		if(pluginID != null && archive != null && title != null){
			this.cleanSpaceData(id, pluginID);
			createRecordArchiveBase64(id, pluginID, title, archive);
			String downURL = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), id, pluginID);
			objectTable.updateUrl(connection, id, downURL);
		}
		
		// Public or private deletes every ACL row of the object, gives the creator access again
		// and then sets visibility. Custom leaves ACLs untouched. Any other value throws here,
		// after the earlier updates have been written.
		if (permission != null && !"custom".equals(permission.getText())){
			if ("public".equals(permission.getText())){
				new AclsTable().deleteAllForObject(id);
				AclManager.getInstance().addUserAcl(creator, id, true, true);
				AclManager.getInstance().makeObjectPublic(id);
			}
			else if ("private".equals(permission.getText())){
				new AclsTable().deleteAllForObject(id);
				AclManager.getInstance().addUserAcl(creator, id, true, true);
				AclManager.getInstance().makeObjectPrivate(id);
			}
			else{
				throw new IllegalArgumentException("Unknow value for permission tag was specified, accepted only: private|public|custom");
			}
		}
		
		return 1;
	}	
	
	/**
	 * Replaces the five predefined XML entities. &amp; is handled last so that "&amp;lt;" becomes
	 * "&lt;" and not "<".
	 */
	private static String unescapeXml(String xmlStr){
		return xmlStr.replaceAll("&quot;", "\"").
				replaceAll("&apos;", "'").
				replaceAll("&lt;", "<").
				replaceAll("&gt;", ">").
				replaceAll("&amp;", "&");
	}

	/**
	 * A space counts as a package space when plugindata holds a filename attribute for it, which
	 * createRecordArchive writes.
	 */
	private boolean isPackageSpace(String id, String pluginID){
		PlugindataTable plugindataTable = new PlugindataTable();
		String filename = plugindataTable.getAttribute(id, pluginID, "filename");
		if(filename != null) return true;
		else
			return false;
	}
	
	/**
	 * Before a new archive is stored, a package space loses its filename attribute and every
	 * resource; any other space loses its definitionUrl attribute. Errors are only logged.
	 */
	private void cleanSpaceData(String id, String pluginID){
		try {
			if(this.isPackageSpace(id, pluginID)){
				new PlugindataTable().deleteAttribute(id, pluginID, "filename");
				new ResourcesTable().deleteAllForObject(id);
			}
			else
				new PlugindataTable().deleteAttribute(id, pluginID, "definitionUrl");
			
		} catch (HubException ex) {
			log.error(ex);
		}
	}
	
	/**
	 * Uses the filename attribute, or the title text when that attribute is missing or empty. The
	 * element text is read as ASCII and Base64-decoded into the bytes to upload.
	 */
	private void createRecordArchiveBase64(String id, String pluginID, Element title, Element archive){
		String mimetype = archive.getAttributeValue("mimetype"); //$NON-NLS-1$
		String filename = archive.getAttributeValue("filename"); //$NON-NLS-1$
		if (filename == null || filename.length() == 0) {
			filename = title.getText();
		}
		try {
			byte[] bytes = Base64.decodeBase64(archive.getText().getBytes("ASCII"));
			this.createRecordArchive(id, pluginID, filename, mimetype, bytes);
		} catch (UnsupportedEncodingException e) {
			log.error(Messages.getString("CDHFD2184E")); //$NON-NLS-1$
		} 
	}
	
	/**
	 * Uploads the bytes as a resource of the object and records the final file name in plugindata.
	 * For example "demo" is stored as "demo.zip" and "demo.zip" stays as it is. HubException is
	 * logged and not passed on.
	 */
	private void createRecordArchive(String id, String pluginID, String fileName, String mimeType, byte[] archive){
		try {
			Resource resource = new Resource();
			resource.setObjectid(id);
			if (fileName != null && !fileName.endsWith(".zip"))
				fileName += ".zip";
			resource.setFilename(fileName);
			resource.setMimetype(mimeType);
			resource.uploadResource(archive);
			PlugindataTable plugin = new PlugindataTable();
			plugin.setAttribute(id, pluginID, UserManager.getUserLogin(), "filename", fileName);
		} 
		catch (HubException he) {
			log.error(he);
		}
	}

	/**
	 * Builds one feed entry from the current result-set row. The timestamp column holds seconds,
	 * so "5" becomes a date 5000 ms after the epoch.
	 */
	@Override
	protected void fillEntry(AbderaContext context, Factory factory, ResultSet rs, Entry entry) throws SQLException {
		entry.addAuthor("InfoSphere MashupHub Search Feed");
		entry.setTitle("Entry " + rs.getString("name"), Text.Type.TEXT);
		entry.setSummary(rs.getString("description"), Text.Type.TEXT);
		entry.setUpdated(new Date(1000L * Long.parseLong(rs.getString("timestamp"))));
		Content content = entry.getContentElement();
		
		// The catalog element uses the prefix "space"; the child elements below are created inside
		// it in order.
		QName catalog = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "space", "catalog");
		Element element = factory.newExtensionElement(catalog);
		
		QName version = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "version");
		Element e = factory.newElement(version, element);
		e.setText(rs.getString("version"));
		
		QName name = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "name");
		Element e_name = factory.newElement(name, element);
		e_name.setText(rs.getString("name"));
		
		QName author = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "author");
		Element e_author = factory.newElement(author, element);
		e_author.setText(rs.getString("author"));
		
		QName permission = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "permission");
		Element e_permission = factory.newElement(permission, element);
		// Permission is written as the literal "custom" whatever the stored ACLs are.
		e_permission.setText("custom");
		
		QName description = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "description");
		Element e_description = factory.newElement(description, element);
		e_description.setText(rs.getString("description"));
		
		QName rating = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "rating");
		Element e_rating = factory.newElement(rating, element);
		e_rating.setText(rs.getString("rating"));
		
		QName useCount = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "useCount");
		Element e_useCount = factory.newElement(useCount, element);
		e_useCount.setText(rs.getString("hits"));
		
		QName dateModified = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "dateModified");
		Element e_dateModified = factory.newElement(dateModified, element);
		e_dateModified.setText(rs.getString("timestamp"));
		
		QName numComments = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "numComments");
		Element e_numComments = factory.newElement(numComments, element);
		e_numComments.setText(rs.getString("numcomments"));
		
		// Tags and categories are added as empty elements here.
		QName tags = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "tags");
		factory.newElement(tags, element);
		
		QName categories = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "categories");
		factory.newElement(categories, element);
				
		QName documentationURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "documentationURL");
		Element e_documentationURL = factory.newElement(documentationURL, element);
		e_documentationURL.setText(rs.getString("documentationURL"));			

		String objectid = rs.getString("objectid");
		String pluginid = rs.getString("pluginid");
		
		QName q_downloads = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "downloads");
		Element eq_downloads = factory.newElement(q_downloads, element);
		
		// A missing downloads attribute is shown as "0".
		String downloads = new PlugindataTable().getAttribute(objectid, pluginid, "downloads");
		if(downloads == null)
			eq_downloads.setText("0");
		else
			eq_downloads.setText(downloads);
		
		// downloadURL and importServiceURL appear only for spaces with a stored package file. The
		// import URL swaps the first "/generate/" for "/ajax/method/metadata/" and appends the
		// import query, so "h/generate/x" becomes "h/ajax/method/metadata/x?param=import_space".
		String filename = new PlugindataTable().getAttribute(objectid, pluginid, "filename");
		if(filename != null){
			QName downloadURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "downloadURL");
			Element e_downloadURL = factory.newElement(downloadURL, element);
			String dUrl = rs.getString("url");
			if (dUrl == null){
				e_downloadURL.setText("");
			} else {
				String showURL = HubHelper.addParamsToURL(dUrl, rs.getString("objectid"));
				e_downloadURL.setText(showURL);
				QName importServiceUrl = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", ENTRY_IMPORT_SERVICE_URL);
				Element e_importServiceUrl = factory.newElement(importServiceUrl, element);
				String importService = showURL.replaceFirst("/generate/", "/ajax/method/metadata/")+"?param=import_space";
				e_importServiceUrl.setText(importService);
			}
		}
		content.setValueElement(element);
	}
	
	/**
	 * The same namespace is used when parsing catalogs on create and update and when building
	 * entries.
	 */
	@Override
	protected String getNamespaceUrl() {
		return "http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/";
	}
	
	/**
	 * After the superclass completes the entry, replaces the downloadURL built by fillEntry with
	 * an external URL made from the server name and request context path. The catalog is read
	 * before the superclass call, and nothing changes when the entry has no downloadURL element.
	 */
	@Override
	protected void completeEntry(AbderaContext context, Factory factory, String id, Entry entry, Connection connection, String namespaceURL){
		Element element = entry.getContentElement();
		Element catalog = element.getFirstChild();
		super.completeEntry(context, factory, id, entry, connection, namespaceURL);
		
		QName downloadURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", "downloadURL");
		Element e_downloadURL = catalog.getFirstChild(downloadURL);
		if (e_downloadURL != null){
			String dUrl = null;
			String serverName = Util.getServerName();
			String contextPath = null;
			// Without a context the path stays null and only a warning is logged; the URL is still
			// generated when a server name exists.
			if (context != null){
				AbderaContext abderaContext = context;
				RequestContext request = abderaContext.getRequest();
				contextPath = request.getContextPath();
			}
			else {
				log.warn("context is not AbderaContext, and it is impossible to obtain serverName and contextPath");
			}
			
			if (serverName != null) {
				String pluginId = PluginHelper.getPluginIdByObjectId(id);
				dUrl = ObjectHelper.generateExtenalURL(serverName, contextPath, id, pluginId);
			}

			// With no server name the download URL is blanked, and the import service URL keeps
			// the value fillEntry gave it.
			if (dUrl == null){
				e_downloadURL.setText("");
			} else {
				e_downloadURL.setText(dUrl);
				QName importServiceUrl = new QName("http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/", ENTRY_IMPORT_SERVICE_URL);
				Element e_importServiceUrl = catalog.getFirstChild(importServiceUrl);
				// The import service URL is refreshed only when fillEntry already created that
				// element, using the same swap of "/generate/" as fillEntry.
				if (e_importServiceUrl!=null){
					String importService = dUrl.replaceFirst("/generate/", "/ajax/method/metadata/") + "?param=import_space";
					e_importServiceUrl.setText(importService);
				}
			}
		}	
	}

}
