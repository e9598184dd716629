<%-- The SQL query builder: the connected database's tables and their columns, the query (":name"
     marks a parameter), a row limit; the query is tested (testQuery) and saved (saveSQL). --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.sql.SQLViewBean,com.ibm.mashuphub.helper.PluginHelper,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% SQLViewBean bean = (SQLViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   String id = PluginHelper.getClientId(bean.getPluginId(), bean.getEntry().getObjectId());
   String sql = bean.getEntry().getAttribute("sql"); %>
<div class="hubSqlBuilder">
<label><%= i18n.getString("sqlbuilder.tables") %> <select name="table">
<% for (String table : bean.getTables()) { String t = table.replace("\"", ""); %><option value="<%= Util.escapeHtmlString(t) %>"><%= Util.escapeHtmlString(t) %></option><% } %>
</select></label>
<button type="button" onclick="hub.managers.plugins['<%= id %>'].invokeServer('getColumns', this.form)"><%= i18n.getString("sqlbuilder.columns") %></button><br/>
<label><%= i18n.getString("sqlbuilder.query") %><br/><textarea name="sql" rows="6" cols="80"><%= sql != null ? Util.escapeHtmlString(sql) : "" %></textarea></label><br/>
<label><%= i18n.getString("sqlbuilder.limit") %> <input type="text" name="limit" size="6"/></label>
<input type="hidden" name="json" value="<%= bean.getJson() != null ? Util.escapeHtmlString(bean.getJson()) : "" %>"/>
<button type="button" onclick="hub.managers.plugins['<%= id %>'].invokeServer('testQuery', this.form)"><%= i18n.getString("sqlbuilder.test") %></button>
</div>
<script>
/* saveSQL gets the query and the builder's JSON (its row limit; parameters are marked in the query) */
hub.managers.plugins['<%= id %>'].submit = function () {
	var form = document.getElementById('<%= id %>_sql_editor');
	form.json.value = JSON.stringify({ limit: form.limit.value, filterGroups: [], advanced: form.sql.value });
	this.invokeServer('saveSQL', form);
};
</script>
