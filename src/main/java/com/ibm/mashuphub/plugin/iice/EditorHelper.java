package com.ibm.mashuphub.plugin.iice;

import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.iice.model.IICERuntimeException;
import com.ibm.mashuphub.plugin.iice.utils.Util;

/**
 * The editor's record of the folders it offered: attribute AVAILABLE_FOLDERS.&lt;folder name&gt;
 * holds the folder's URN.
 */
public class EditorHelper {

	/**
	 * @throws IICERuntimeException 1508 for a name the editor did not offer (or none)
	 */
	public String getFolderURN(Entry entry, String folderName) throws IICERuntimeException {
		String urn = Util.isEmpty(folderName) ? null : entry.getAttribute(IICEPluginConstants.AVAILABLE_FOLDERS_PREFIX + folderName);
		if (urn == null) {
			throw new IICERuntimeException(Util.formatMessage("No folder \"{0}\" was offered", folderName), null, 1508); //$NON-NLS-1$
		}
		return urn;
	}
}
