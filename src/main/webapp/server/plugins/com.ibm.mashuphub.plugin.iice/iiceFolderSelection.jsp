<%-- The content repository editor: the connection (connect offers the folders), the folder and its properties (columns lists them), the query (saveQuery keeps it). --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.iice.IICEFolderSelectionViewBean,com.ibm.mashuphub.helper.PluginHelper,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% IICEFolderSelectionViewBean bean = (IICEFolderSelectionViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   String id = PluginHelper.getClientId(bean.getPluginId(), bean.getEntry().getObjectId());
   String[] fields = { "username", "Filenet_hostURL", "Filenet_objectStoreName", "Filenet_workplaceURL" };
   String[] query = { "limit", "orderby" }; %>
<form id="<%= id %>_<%= bean.getSuffix() %>" onsubmit="return false;">
<input type="hidden" name="repoTypeID" value="<%= Util.escapeHtmlString(bean.getDbType()) %>"/>
<fieldset><legend><%= i18n.getString("editor.connection") %></legend>
<% for (String f : fields) { String v = bean.getEntry().getAttribute(f); %>
<label><%= i18n.getString("editor." + f) %> <input name="<%= f %>" value="<%= v != null ? Util.escapeHtmlString(v) : "" %>"/></label><br/>
<% } %>
<label><%= i18n.getString("editor.password") %> <input type="password" name="password"/></label><br/>
<button onclick="hub.managers.plugins['<%= id %>'].invokeServer('connect', this.form)"><%= i18n.getString("editor.connect") %></button>
</fieldset>
<fieldset><legend><%= i18n.getString("editor.query") %></legend>
<label><%= i18n.getString("editor.table") %> <input name="table" list="<%= id %>_folders"/></label>
<datalist id="<%= id %>_folders"><% for (String t : bean.getTables()) { %><option value="<%= Util.escapeHtmlString(t) %>"/><% } %></datalist>
<button onclick="hub.managers.plugins['<%= id %>'].invokeServer('columns', this.form)"><%= i18n.getString("editor.showColumns") %></button><br/>
<label><%= i18n.getString("editor.columns") %> <input name="columns" size="60"/></label><br/>
<% for (String f : query) { %>
<label><%= i18n.getString("editor." + f) %> <input name="<%= f %>"/></label><br/>
<% } %>
<label><%= i18n.getString("editor.sort") %> <select name="sort"><option>ASC</option><option>DESC</option></select></label><br/>
<label><%= i18n.getString("editor.filterGroups") %><br/><textarea name="filterGroups" rows="3" cols="60"></textarea></label><br/>
<button onclick="hub.managers.plugins['<%= id %>'].invokeServer('saveQuery', this.form)"><%= i18n.getString("editor.saveQuery") %></button>
</fieldset>
</form>
