<%-- How the service is called: an HTTP login, a WS-Security username token, a timestamp, a signature. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.wsdl.WsdlViewBean,com.ibm.mashuphub.util.Util" %>
<% WsdlViewBean bean = (WsdlViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<fieldset class="hubWsdlSecurity">
<label><input type="checkbox" name="<%= WsdlViewBean.AUTH_SERVICE %>"<%= bean.isAuthService() ? " checked=\"checked\"" : "" %>/> The service asks for an HTTP login</label><br/>
<label>User <input type="text" name="<%= WsdlViewBean.AUTH_USERNAME %>" value="<%= Util.escapeHtmlString(bean.getUsername()) %>"/></label>
<label>Password <input type="password" name="<%= WsdlViewBean.AUTH_PASSWORD %>" value="<%= Util.escapeHtmlString(bean.getPassword()) %>"/></label><br/>
<label><input type="checkbox" name="<%= WsdlViewBean.BASIC_SECUIRTY %>"<%= bean.isBasicSecurity() ? " checked=\"checked\"" : "" %>/> WS-Security username token</label><br/>
<label>User <input type="text" name="<%= WsdlViewBean.BASIC_SEC_USERNAME %>" value="<%= Util.escapeHtmlString(bean.getSecUsername()) %>"/></label>
<label>Password <input type="password" name="<%= WsdlViewBean.BASIC_SEC_PASSWORD %>" value="<%= Util.escapeHtmlString(bean.getSecPassword()) %>"/></label>
<label><input type="checkbox" name="<%= WsdlViewBean.BASIC_SEC_PASSWORD_DIGEST %>"<%= bean.isPasswordDigest() ? " checked=\"checked\"" : "" %>/> Send the password as a digest</label><br/>
<label><input type="checkbox" name="<%= WsdlViewBean.TIMESTAMP_SECURITY %>"<%= bean.isTimestampSecurity() ? " checked=\"checked\"" : "" %>/> WS-Security timestamp</label><br/>
<label><input type="checkbox" name="<%= WsdlViewBean.BINARY_SECURITY %>"<%= bean.isBinarySecurity() ? " checked=\"checked\"" : "" %>/> Sign the request (binary security token)</label><br/>
<label>Key store <input type="file" name="keyfiledata"/></label> <%= Util.escapeHtmlString(bean.getKeyStoreFile()) %><br/>
<label>Key store type <select name="<%= WsdlViewBean.BINARY_SEC_STORETYPE %>"><% for (String t : new String[] { "JKS", "PKCS12" }) { %><option<%= t.equals(bean.getStoreType()) ? " selected=\"selected\"" : "" %>><%= t %></option><% } %></select></label>
<label>Key store password <input type="password" name="<%= WsdlViewBean.BINARY_SEC_STOREPASSWORD %>" value="<%= Util.escapeHtmlString(bean.getStorePassword()) %>"/></label><br/>
<label>Key alias <input type="text" name="<%= WsdlViewBean.BINARY_SEC_KEY_ALIAS %>" value="<%= Util.escapeHtmlString(bean.getKeyAlias()) %>"/></label>
<label>Key password <input type="password" name="<%= WsdlViewBean.BINARY_SEC_KEY_PASSWORD %>" value="<%= Util.escapeHtmlString(bean.getKeyPassword()) %>"/></label>
</fieldset>
