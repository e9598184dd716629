<%-- Picks a database connection: a stored one, or the fields of a new one. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.core.ui.IViewBean,com.ibm.mashuphub.core.ui.ConnectionFormViewBean,java.util.Map,java.util.ResourceBundle" %>
<% ConnectionFormViewBean bean = (ConnectionFormViewBean) request.getAttribute(IViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = ResourceBundle.getBundle(bean.getI18NProperties(), request.getLocale()); %>
<div class="hubConnectionForm">
<% if (bean.getConnections() != null && !bean.getConnections().isEmpty()) { %>
<label><%= i18n.getString("connectionform.stored") %>
<select name="<%= ConnectionFormViewBean.ID %>"><option value=""></option>
<% for (Map<String, String> c : bean.getConnections()) { %><option value="<%= c.get(ConnectionFormViewBean.ID) %>"><%= c.get(ConnectionFormViewBean.NAME) %></option><% } %>
</select></label><br/>
<% } %>
<label><%= i18n.getString("connectionform.dbtype") %> <select name="<%= ConnectionFormViewBean.DBTYPE %>">
<% for (String type : bean.getDatabases().keySet()) { if (bean.getRequiredType() == null || bean.getRequiredType().equals(type)) { %><option value="<%= type %>"><%= type %></option><% } } %>
</select></label><br/>
<% String[] fields = { ConnectionFormViewBean.NAME, ConnectionFormViewBean.DBNAME, ConnectionFormViewBean.DBHOST, ConnectionFormViewBean.DBPORT, ConnectionFormViewBean.DBUSR, ConnectionFormViewBean.DBPWD, ConnectionFormViewBean.DBURL, ConnectionFormViewBean.DBJNDI };
   for (String f : fields) { %>
<label><%= i18n.getString("connectionform." + f) %> <input type="<%= ConnectionFormViewBean.DBPWD.equals(f) ? "password" : "text" %>" name="<%= f %>"/></label><br/>
<% } %>
</div>
