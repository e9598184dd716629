<%-- The fields of the feed editor: the feed's URL and how its source is logged in to (Basic or a login form). --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.feed.FeedViewBean,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% FeedViewBean bean = (FeedViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   ResourceBundle feed = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.feed.nls.feed", request.getLocale());
   String[][] fields = { { "authname", "text", bean.getUsername() }, { "authpwd", "password", bean.getPassword() },
       { "authuseridattrname", "text", bean.getUserIdAttrName() }, { "authpwdattrname", "text", bean.getPwdAttrName() },
       { "authloginurl", "text", bean.getLoginUrl() }, { "authlogouturl", "text", bean.getLogoutUrl() }, { "authformdata", "text", bean.getFormData() } }; %>
<div class="hubFeedForm">
<label><%= feed.getString("form.url.label") %> <input type="text" name="url" size="60" value="<%= Util.escapeHtmlString(bean.getUrl() != null ? bean.getUrl() : "") %>"/></label><br/>
<label><input type="checkbox" name="authfeed" <%= bean.isAuthFeed() ? "checked=\"checked\"" : "" %>/> <%= i18n.getString("auth.authfeed") %></label><br/>
<label><%= i18n.getString("auth.authmethod") %> <select name="authmethod">
<% for (String m : new String[] { "Basic", "Form" }) { %><option value="<%= m %>" <%= m.equalsIgnoreCase(bean.getAuthMethod()) ? "selected=\"selected\"" : "" %>><%= m %></option><% } %>
</select></label><br/>
<% for (String[] f : fields) { %>
<label><%= i18n.getString("auth." + f[0]) %> <input type="<%= f[1] %>" name="<%= f[0] %>" value="<%= f[2] != null ? Util.escapeHtmlString(f[2]) : "" %>"/></label><br/>
<% } %>
</div>
