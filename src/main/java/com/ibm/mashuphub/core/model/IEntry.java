package com.ibm.mashuphub.core.model;

import com.ibm.mashuphub.core.CoreException;

import java.util.Map;

/**
 * Mashup Info: 
 * Default Toolkit Imports: com.ibm.mashuphub.core.model.*
 * Export Name: Entry
 * Mashup Description: IEntry provides operations to configure an entry.
 *
 */
public interface IEntry {
	/**
	 * Mashup Visibility: public
	 */
	public static final String TRUE = "1";
	/**
	 * Flag values are stored as the strings "1" and "0", not as booleans. The is... methods of
	 * this interface return boolean. updateLifeTime takes its value as a String, while getLifeTime
	 * returns an int.
	 */
	public static final String FALSE = "0";
	/**
	 * Description: The unique identifier of the entry.
	 * Return Type: String
	 */
	public String getObjectId();
	/**
	 * Description: The title of the entry.
	 * Return Type: String
	 */
	public String getTitle();
	/**
	 * Description: The description of the entry.
	 * Return Type: String
	 */
	public String getDescription();
	/**
	 * Description: The url of the entry.
	 * Return Type: String
	 */
	public String getUrl();
	/**
	 * Description: Indicates if this is a saved entry or not.
	 * Return Type: boolean
	 * Return Description:  Returns true if the entry is saved; otherwise false.
	 */
	public boolean isSaved();
	/**
	 * Description: Indicates if this is a tracked entry or not.
	 * Return Type: boolean
	 * Return Description:  Returns true if the entry is tracked; otherwise false.
	 */
	public boolean isTrackedpermission();
	/**
	 * Description: Indicates if this is a trackable entry or not.
	 * Return Type: boolean
	 * Return Description:  Returns true if the entry is trackable; otherwise false.
	 */
	public boolean isTrackable();
	/**
	 * Description: The creator of the entry.
	 * Return Type: String
	 */
	public String getCreatorId();
	/**
	 * Description: The version of the entry.
	 * Return Type: String
	 */
	public String getVersion();
	/**
	 * Description: The creation time of the entry.
	 * Return Type: String
	 */
	public String getCreationTime();
	/**
	 * Description: The last updated time of the entry.
	 * Return Type: String
	 */
	public String getLastUpdatedTime();
	/**
	 * Description: The creator name of the entry.
	 * Return Type: String
	 */
	public String getCreatorName();
	/**
	 * Description: Cleans the current list of parameters and attributes if they exist.
	 */
	public void clear();
	/**
	 * Description: Has this entry any parameters.
	 * Return Type: boolean
	 */
	public boolean hasParameters();
	/**
	 * Description: Has this entry any resources.
	 * Return Type: boolean
	 */
	public boolean hasResources();
	/**
	 * Description: Add a parameter to the entry.
	 * Return Type: void
	 * @param  param - The parameter to set to the entry.
	 */
	public void addParameter(IParameter param) throws CoreException;
	/**
	 * Description: Deletes the specific parameter.  In case the entry does not have parameters no action is taken.
	 * Return Type: void
	 * @param  name - The name of the parameter which will be deleted.
	 */
	public void deleteParameter(String name) throws CoreException;
	/**
	 * Description: Deletes all the parameter from the entry.
	 * Return Type: void
	 */
	public void deleteParameters() throws CoreException;
	/**
	 * Description: Get the parameter with name. Null will be returned if the parameter does not exist.
	 * Return Type: IParameter
	 * @param  name - The name of the parameter.
	 */
	public IParameter getParameter(String name);
	/**
	 * Description: Get the parameters of the entry. Empty map is returned if there are no parameters.
	 * Return Type: Map
	 */
    public Map<String, IParameter> getParameters();
	/**
	 * Description: Has this entry  promptable parameters.
	 * Return Type: boolean
	 */
	public boolean hasPromptableParameters();
	/**
	 * Description: Add a resource to the entry.
	 * Return Type: void
	 * @param  resource - The resource which will be added to the entry. 
	 */
	public void addResource(IResource resource) throws CoreException;
	/**
	 * Description: Updates a resource of the entry.
	 * Return Type: void
	 * @param  resource - The resource which will be updated to the entry.
	 */
	public void updateResource(IResource resource) throws CoreException;
	/**
	 * Description: Get a resource from the entry. Null will be returned if resource does not exist.
	 * Return Type: IResource
	 * @param  key - The key which will be used to retrieve the resource.
	 */
	public IResource getResource(String key);
	/**
	 * Description: Get the resources of the entry. Empty map will be returned if there are not resources.
	 * Return Type: Map
	 */
    public Map<String, IResource> getResources();
	/**
	 * Description: Deletes a resource with the specified name from the entry.
	 * Return Type: void
	 * @param  name - The name of the resource which will be deleted. 
	 */
	public void deleteResource(String name) throws CoreException;
	/**
	 * Description: Has this entry any attributes.
	 * Return Type: boolean
	 */
	public boolean hasAttributes();
	/**
	 * Description: Adds attribute to an entry.
	 * Return Type: void
	 * @param  name - The name of the attribute, value - The value of the attribute. If the attribute already exists, it will be replaced.
	 */
	public void addAttribute(String name, String value) throws CoreException;
	/**
	 * Description: Deletes the attribute with the specified name.
	 * Return Type: void
	 * @param  name - The name of the attribute to delete.
	 */
	public void deleteAttribute(String name) throws CoreException;
	/**
	 * Description: Deletes all the attributes of this entry.
	 * Return Type: void
	 */
	public void deleteAttributes() throws CoreException;
	/**
	 * Description: Get the attribute with name. Null will be returned if the attribute does not exist.
	 * Return Type: String
	 * @param  name - The name of the attribute.
	 */
	public String getAttribute(String name);
	/**
	 * Description: Get the attributes of the entry. Empty map is returned if there are no attributes.
	 * Return Type: Map
	 */
    public Map<String, String> getAttributes();
	/**
	 * Description: Generates an IBM Mashup Hub URL for the entry
	 * Return Type: void
	 * @param  value - If it is set to false the generation of the URL is disabled.
	 */
	public void generateURL(boolean value) throws CoreException;
	/**
	 * Description: Updates the URL of the entry.
	 * Return Type: void
	 * @param  url - The url which will be used to get data about the entry.
	 */
	public void updateURL(String url) throws CoreException;
	/**
	 * Description: Get the LifeTime for the entry.
	 * Return Type: int
	 * Return Description:  Returns the life time of the entry.
	 */
	public int getLifeTime();
	/**
	 * Description: Updates the LifeTime of the entry. If -1 is supplied the cache server will be used with the lifetime in the cache server admin page. If 0 is supplied the cache server will not be used for this entry.
	 * Return Type: void
	 * @param  lifetime - The life time that will be used for the entry.
	 */
	public void updateLifeTime(String lifetime) throws CoreException;
	/**
	 * Description: Indicates if this entry uses the cache engine
	 * Return Type: boolean
	 * Return Description:  Returns true if the entry uses the cache engine; otherwise false.
	 */
	public boolean useCache();
	/**
	 * Description: Indicates if the entry runs in an application transaction.
	 * Return Type: boolean
	 * Return Description:  Returns true if the entry is in an application transaction; otherwise false.
	 */
	public boolean isInAppTransaction();
	/**
	 * Description: The id of the plugin that was used to create the entry.
	 * Return Type: String
	 */
	public String getPluginId();
	/**
	 * Description: Creates an empty parameter in order for the user to configure it.  Use it only for the parameters that immediately will be added to the entry.
	 * Return Type: IParameter
	 */
	public IParameter createParameter();

	/**
	 * Description: Creates an empty resource in order for the user to configure it.  Use it only for the resources that immediately will be added to the entry.
	 * Return Type: IResource
	 */
	public IResource createResource();

	/**
	 * Description: Returns the mime type of this entry.
	 * Return Type: String
	 */
	public String getMimetype();
	/**
	 * Description: Updates the MimeType of the entry.  The new mimetype will be used to set a response header 
	 * when the entry gets executed.
	 * Return Type: void
	 * @param  mimetype - The value that will be used as the Mimetype.

	 */
	public void updateMimetype(String mimetype) throws CoreException;
}
