<%-- How a feed's source is logged in to: the method and the user's name and password (and the form login's fields). --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.core.ui.IViewBean,java.util.ResourceBundle,com.ibm.mashuphub.util.Util" %>
<% IViewBean bean = (IViewBean) request.getAttribute(IViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = ResourceBundle.getBundle(bean.getI18NProperties(), request.getLocale());
   boolean on = Boolean.TRUE.equals(bean.getAttribute("authfeed"));
   String method = (String) bean.getAttribute("authmethod");
   String[][] fields = { { "authname", "text" }, { "authpwd", "password" }, { "authuseridattrname", "text" }, { "authpwdattrname", "text" },
       { "authloginurl", "text" }, { "authlogouturl", "text" }, { "authformdata", "text" }, { "authntlmdomain", "text" } }; %>
<div class="hubAuthForm">
<label><input type="checkbox" name="authfeed" <%= on ? "checked=\"checked\"" : "" %>/> <%= i18n.getString("auth.authfeed") %></label><br/>
<label><%= i18n.getString("auth.authmethod") %> <select name="authmethod">
<% for (String m : new String[] { "Basic", "Form", "NTLM" }) { %><option value="<%= m %>" <%= m.equalsIgnoreCase(method) ? "selected=\"selected\"" : "" %>><%= m %></option><% } %>
</select></label><br/>
<% for (String[] f : fields) { Object v = bean.getAttribute(f[0]); %>
<label><%= i18n.getString("auth." + f[0]) %> <input type="<%= f[1] %>" name="<%= f[0] %>" value="<%= v != null ? Util.escapeHtmlString(v.toString()) : "" %>"/></label><br/>
<% } %>
</div>
