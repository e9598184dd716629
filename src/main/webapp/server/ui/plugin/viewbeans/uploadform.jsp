<%-- The upload form: a file, or a URL to fetch it from, posted to the editor's handleUpload method. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.core.ui.IViewBean,com.ibm.mashuphub.core.ui.UploadFormViewBean,java.util.ResourceBundle" %>
<% UploadFormViewBean bean = (UploadFormViewBean) request.getAttribute(IViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = ResourceBundle.getBundle(bean.getI18NProperties(), request.getLocale()); %>
<form id="<%= bean.getClientId() %>_<%= bean.getSuffix() %>" method="post" enctype="multipart/form-data" onsubmit="<%= bean.getClientMe() %>.invokeServer('handleUpload', this, 'iframe'); return false;">
<label><input type="radio" name="<%= UploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= UploadFormViewBean.VALUE_UPLOAD %>" checked="checked"/> <%= i18n.getString("uploadform.file") %></label>
<input type="file" name="<%= UploadFormViewBean.PARAM_FILEDATA %>"/><br/>
<label><input type="radio" name="<%= UploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= UploadFormViewBean.VALUE_URL %>"/> <%= i18n.getString("uploadform.url") %></label>
<input type="text" name="<%= UploadFormViewBean.PARAM_URL %>"/>
<input type="hidden" name="<%= UploadFormViewBean.PARAM_EDIT_UPLOAD %>" value="<%= bean.getEntry() != null && bean.getEntry().isSaved() ? "edit" : "" %>"/>
<% if (bean.getHelp() != null) { %><p><%= bean.getHelp() %></p><% } %>
<input type="submit" value="<%= i18n.getString("uploadform.submit") %>"/>
</form>
