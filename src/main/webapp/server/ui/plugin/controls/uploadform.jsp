<%-- The fields of the old-generation upload form: a file, or a URL to fetch it from. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.ui.UploadFormViewBean,java.util.ResourceBundle" %>
<% UploadFormViewBean bean = (UploadFormViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale()); %>
<div class="hubUploadForm">
<label><input type="radio" name="<%= UploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= UploadFormViewBean.VALUE_UPLOAD %>" checked="checked"/> <%= i18n.getString("uploadform.file") %></label>
<input type="file" name="<%= UploadFormViewBean.PARAM_FILEDATA %>"/><br/>
<label><input type="radio" name="<%= UploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= UploadFormViewBean.VALUE_URL %>"/> <%= i18n.getString("uploadform.url") %></label>
<input type="text" name="<%= UploadFormViewBean.PARAM_URL %>"/>
<input type="hidden" name="<%= UploadFormViewBean.PARAM_EDIT_UPLOAD %>" value="<%= bean.getEntry() != null && bean.getEntry().isSaved() ? "edit" : "" %>"/>
<% if (bean.getHelp() != null) { %><p><%= bean.getHelp() %></p><% } %>
</div>
