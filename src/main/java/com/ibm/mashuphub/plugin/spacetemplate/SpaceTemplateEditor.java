package com.ibm.mashuphub.plugin.spacetemplate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.AjaxContent;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.dataobject.Widget;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.plugin.iwidgets.IWidgetViewBean;
import com.ibm.mashuphub.plugin.spacetemplate.utils.MessageKeys;
import com.ibm.mashuphub.plugin.spacetemplate.utils.Messages;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;

/**
 * The editor of a space template entry: its package, a file uploaded or the URL of a deployment
 * package, kept as the collection (SpaceTemplateCollectionPlugin) keeps it, a resource of the entry
 * named by the attribute filename. The entry's importServiceURL (method metadata, param
 * import_space) imports it into a mashup server.
 */
public class SpaceTemplateEditor extends BaseEditorPlugin {

	private static final Log log = LogFactory.getLog(SpaceTemplateEditor.class);

	/** The upload form (iwidget.jsp): a new template's file or package URL, a saved one's replacing file. */
	@Override
	public Object renderEditor(RequestData rdata, Entry entry) {
		String pluginId = getId();
		Locale locale = rdata.getLocale();
		IWidgetViewBean viewBean = new IWidgetViewBean();
		viewBean.setSuffix("spacetemplate"); //$NON-NLS-1$
		viewBean.setEntry(entry);
		viewBean.setPluginId(pluginId);
		viewBean.setWidgetFilePath(Messages.getString(entry.isSaved() ? MessageKeys.EDITOR_SPACE_TEMPLATE_REPLACE_FILEPATH_INFO_ID
				: MessageKeys.EDITOR_SPACE_TEMPLATE_FILEPATH_INFO_ID, locale));
		viewBean.setPackageHelp(Messages.getString(MessageKeys.EDITOR_ADD_A_SPACE_TEMPLATE_INFO_ID, locale));
		viewBean.setWidgetUrl("http://"); //$NON-NLS-1$
		viewBean.setUrlHelp(Messages.getString(MessageKeys.EDITOR_PACKAGE_HELP_INFO_ID, locale));
		viewBean.setCheckedFilePath("checked"); //$NON-NLS-1$
		viewBean.setCheckedUrl(""); //$NON-NLS-1$
		viewBean.setFilepathDivDisplay("block"); //$NON-NLS-1$
		viewBean.setUrlDivDisplay("none"); //$NON-NLS-1$

		FormViewBean form = new FormViewBean();
		form.setPluginId(pluginId);
		form.addComponent(viewBean);
		form.setSuffix("form"); //$NON-NLS-1$
		form.setEntry(entry);
		String id = PluginHelper.getClientId(pluginId, entry.getObjectId());
		String me = PluginHelper.getClientMe(pluginId, entry.getObjectId());
		form.setOnsubmit("if(dojo.byId('" + id + "_upload_file').checked){" + me + ".invokeServer('handleUpload'," + id + "_form,'iframe');}else{" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ me + ".invokeServer('handleUploadByUrl'," + id + "_form,'xhr');}"); //$NON-NLS-1$ //$NON-NLS-2$

		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(entry.isSaved() ? Messages.getString(MessageKeys.EDITOR_SPACE_TEMPLATE_EDIT, locale) : entry.getTitle());
		frame.setPluginId(pluginId);
		frame.setEntry(entry);
		return frame;
	}

	/** AJAX method: the file uploaded with the request becomes the template's package. */
	public Object handleUpload(RequestData rdata, Entry entry) {
		Iterator<Resource> uploaded = rdata.getAllResources().values().iterator();
		return answer(rdata, uploaded.hasNext() && keep(entry, uploaded.next()));
	}

	/** AJAX method: the deployment package that the parameter url leads to becomes the template's package. */
	public Object handleUploadByUrl(RequestData rdata, Entry entry) {
		String url = rdata.getParameter("url"); //$NON-NLS-1$
		Resource res = new Resource(entry.isUseTmpTable());
		try {
			String fileName = new URL(url).getPath();
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
			res.setFilename(fileName.endsWith(".zip") ? fileName : fileName + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
			res.setObjectid(entry.getObjectId());
			res.setMimetype(SpaceTemplateCollectionPlugin.MIMETYPE_ZIP);
			res.uploadResource(new PackageGetter(rdata).get(url));
		} catch (MalformedURLException | IllegalArgumentException | HubException e) {
			log.error(Messages.getString(MessageKeys.EDITOR_ADD_FAILED_ID), e);
			return answer(rdata, false);
		}
		return answer(rdata, keep(entry, res));
	}

	/** Names the stored resource as the entry's package and deletes the entry's other resources. */
	private boolean keep(Entry entry, Resource res) {
		try {
			entry.addAttribute(Widget.FILE_ATTRIBUTE, res.getFilename(), getId());
			for (Resource old : entry.getResources().values()) {
				if (!res.equals(old)) {
					old.deleteResource();
				}
			}
			return true;
		} catch (HubException e) {
			log.error(Messages.getString(MessageKeys.EDITOR_ADD_FAILED_ID), e);
			return false;
		}
	}

	private Object answer(RequestData rdata, boolean added) {
		return respondClient("done", "message", added ? -3 : 15, Messages.getString(added ? MessageKeys.EDITOR_ADD_SUCCESS_ID //$NON-NLS-1$ //$NON-NLS-2$
				: MessageKeys.EDITOR_ADD_FAILED_ID, rdata.getLocale()), null, rdata.getParameter("transport"), null); //$NON-NLS-1$
	}

	/** AJAX method: with param=import_space, imports the template as the request says (SpaceTemplateImporter). */
	public AjaxContent metadata(RequestData rdata, Entry entry) {
		if (!"import_space".equals(rdata.getParameter("param"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return new AjaxContent(new SpaceTemplateImporter(rdata, entry).doImport().getFeed(), "application/json"); //$NON-NLS-1$
	}
}
