<%-- The WSDL of the service: an uploaded file or a URL, and how the URL is fetched when it asks for a login. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.wsdl.WSDLUploadFormViewBean,com.ibm.mashuphub.util.Util,java.util.Map" %>
<% WSDLUploadFormViewBean bean = (WSDLUploadFormViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   Map<String, String> c = bean.getConstants(); %>
<div class="hubUploadForm">
<label><input type="radio" name="<%= WSDLUploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= WSDLUploadFormViewBean.VALUE_UPLOAD %>"<%= bean.isURLUpload() ? "" : " checked=\"checked\"" %>/> WSDL file</label>
<input type="file" name="<%= WSDLUploadFormViewBean.PARAM_FILEDATA %>"/><br/>
<label><input type="radio" name="<%= WSDLUploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= WSDLUploadFormViewBean.VALUE_URL %>"<%= bean.isURLUpload() ? " checked=\"checked\"" : "" %>/> WSDL URL</label>
<input type="text" name="<%= WSDLUploadFormViewBean.PARAM_URL %>" value="<%= Util.escapeHtmlString(bean.getUploadURL()) %>"/><br/>
<label><input type="checkbox" name="<%= c.get("ATTR_AUTH_FEED") %>"<%= bean.isAuthFeed() ? " checked=\"checked\"" : "" %>/> The URL asks for a login</label>
<select name="<%= c.get("ATTR_AUTH_METHOD") %>">
<% for (String m : new String[] { c.get("BASIC_AUTH_METHOD"), c.get("FORM_AUTH_METHOD") }) { %><option<%= m.equals(bean.getAuthMethod()) ? " selected=\"selected\"" : "" %>><%= m %></option><% } %>
</select><br/>
<% String[][] form = { { "ATTR_AUTH_LOGINURL", "Login URL", bean.getLoginUrl() }, { "ATTR_AUTH_LOGOUTURL", "Logout URL", bean.getLogoutUrl() },
       { "ATTR_AUTH_USERID_NAME", "User field", bean.getUserIdAttrName() }, { "ATTR_AUTH_PWD_NAME", "Password field", bean.getPwdAttrName() },
       { "ATTR_AUTH_FORM_DATA", "Other form data", bean.getFormData() } };
   for (String[] f : form) { %>
<label><%= f[1] %> (Form) <input type="text" name="<%= c.get(f[0]) %>" value="<%= Util.escapeHtmlString(f[2]) %>"/></label><br/>
<% } %>
<% if (bean.getHelp() != null) { %><p><%= bean.getHelp() %></p><% } %>
</div>
