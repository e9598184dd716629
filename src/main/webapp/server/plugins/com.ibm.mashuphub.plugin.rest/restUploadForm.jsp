<%-- The fields of the register step: a new description in the editor (from a sample request URL), an uploaded description file, or the URL of one. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.rest.RestUploadFormViewBean,java.util.ResourceBundle" %>
<% RestUploadFormViewBean bean = (RestUploadFormViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale()); %>
<div class="hubRestUploadForm">
<label><input type="radio" name="<%= RestUploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= RestUploadFormViewBean.VALUE_EDITOR %>" checked="checked"/> <%= bean.getTip("editor") %></label><br/>
<label><%= i18n.getString("editor.register.sampleurl") %> <input type="text" name="<%= RestUploadFormViewBean.PARAM_SAMPLEURL %>" size="60"/></label><br/>
<label><input type="radio" name="<%= RestUploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= RestUploadFormViewBean.VALUE_UPLOAD %>"/> <%= bean.getTip("upload") %></label>
<input type="file" name="<%= RestUploadFormViewBean.PARAM_FILEDATA %>"/><br/>
<label><input type="radio" name="<%= RestUploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= RestUploadFormViewBean.VALUE_URL %>"/> <%= bean.getTip("url") %></label>
<input type="text" name="<%= RestUploadFormViewBean.PARAM_URL %>" size="60"/>
</div>
