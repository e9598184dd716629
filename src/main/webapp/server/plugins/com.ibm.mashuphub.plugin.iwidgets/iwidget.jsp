<%-- The iWidget upload form: a package file to upload, or the URL of a definition; the form's submit sends the one chosen. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.iwidgets.IWidgetViewBean,com.ibm.mashuphub.helper.PluginHelper,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% IWidgetViewBean bean = (IWidgetViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   String id = PluginHelper.getClientId(bean.getPluginId(), bean.getEntry().getObjectId());
   String show = "document.getElementById('" + id + "_file').style.display='%s';document.getElementById('" + id + "_url').style.display='%s'"; %>
<label><input type="radio" id="<%= id %>_upload_file" name="uploadOption" <%= bean.getCheckedFilePath() %> onclick="<%= String.format(show, "block", "none") %>"/> <%= i18n.getString("upload.file") %></label>
<label><input type="radio" id="<%= id %>_upload_url" name="uploadOption" <%= bean.getCheckedUrl() %> onclick="<%= String.format(show, "none", "block") %>"/> <%= i18n.getString("upload.url") %></label>
<div id="<%= id %>_file" style="display:<%= bean.getFilepathDivDisplay() %>">
<p><%= Util.escapeHtmlString(bean.getWidgetFilePath()) %> <input type="file" name="filedata"/></p>
<p><%= Util.escapeHtmlString(bean.getPackageHelp()) %></p>
</div>
<div id="<%= id %>_url" style="display:<%= bean.getUrlDivDisplay() %>">
<p><input type="text" name="url" size="60" value="<%= Util.escapeHtmlString(bean.getWidgetUrl()) %>"/></p>
<p><%= Util.escapeHtmlString(bean.getUrlHelp()) %></p>
</div>
