package com.ibm.mashuphub.util.http;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The fields and files of a multipart (<code>multipart/form-data</code>) POST.
 */
public class PostData {

	private static final Log log = LogFactory.getLog(PostData.class);

	private final Set<String> names = new LinkedHashSet<String>();
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, FileData> files = new HashMap<String, FileData>();

	/**
	 * Reads the request body; a body that cannot be read gives no fields and is logged.
	 * @param request a multipart request.
	 */
	public PostData(HttpServletRequest request) {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setHeaderEncoding("UTF-8"); //$NON-NLS-1$
		List<FileItem> items;
		try {
			items = upload.parseRequest(request);
		} catch (FileUploadException e) {
			log.warn("Failed to read the posted form", e); //$NON-NLS-1$
			return;
		}
		for (FileItem item : items) {
			names.add(item.getFieldName());
			if (item.isFormField()) {
				try {
					parameters.put(item.getFieldName(), item.getString("UTF-8")); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			} else if (item.getName() != null && item.getName().length() > 0) {
				String name = item.getName();
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				files.put(item.getFieldName(), new FileData(name, item.getContentType(), item.get()));
			}
			item.delete();
		}
	}

	/**
	 * Returns the names of all fields and files.
	 */
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(names);
	}

	/**
	 * Returns the value of a field, or <code>null</code>.
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Returns the file posted under the given name, or <code>null</code>.
	 */
	public FileData getFileData(String name) {
		return files.get(name);
	}
}
