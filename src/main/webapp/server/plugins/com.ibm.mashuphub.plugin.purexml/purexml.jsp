<%-- The pureXML feed's query: the XML column (Tables lists the enabled ones), the condition on its
     documents (an XPath such as $doc/*:customerinfo/*:name; Sample shows a document whose rows set
     it), the search words and what each entry shows; Save calls savePureXML. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.purexml.PureXMLViewBean,com.ibm.mashuphub.helper.PluginHelper,com.ibm.mashuphub.util.Util" %>
<% PureXMLViewBean bean = (PureXMLViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   String id = PluginHelper.getClientId(bean.getPluginId(), bean.getEntry().getObjectId());
   String[][] fields = { { "table", bean.getTable() }, { "column", bean.getColumn() }, { "xpath", bean.getXpath() },
       { "value", bean.getValue() }, { "searchstring", bean.getSrcstring() }, { "entryTitle", bean.getEntryTitle() },
       { "entrySummary", bean.getEntrySummary() }, { "entryAuthor", bean.getEntryCreator() },
       { "entryCount", bean.getEntryCount() != null ? bean.getEntryCount() : "10" } };
   String[][] choices = { { "relation", bean.getRelation(), "exists", "contains", "equals", "comparesNumericallyTo" },
       { "operator", bean.getOperator(), "=", "<", ">", "<=", ">=" }, { "negation", bean.getNegation(), "does", "doesNot" },
       { "or_searchString", bean.getOrSearchString(), "and", "or" }, { "entryFormat", bean.getEntryFormat(), "inline", "linked" } }; %>
<table class="hubPureXml">
<% for (String[] f : fields) { %>
<tr><td><label for="<%= id %>_<%= f[0] %>"><%= f[0] %></label></td><td><input type="text" id="<%= id %>_<%= f[0] %>" name="<%= f[0] %>" value="<%= f[1] != null ? Util.escapeHtmlString(f[1]) : "" %>"/></td></tr>
<% } for (String[] c : choices) { %>
<tr><td><label for="<%= id %>_<%= c[0] %>"><%= c[0] %></label></td><td><select id="<%= id %>_<%= c[0] %>" name="<%= c[0] %>">
<% for (int i = 2; i < c.length; i++) { %><option<%= c[i].equals(c[1]) ? " selected=\"selected\"" : "" %>><%= Util.escapeHtmlString(c[i]) %></option><% } %>
</select></td></tr>
<% } %>
</table>
<button type="button" onclick="hub.managers.plugins['<%= id %>'].invokeServer('getTables', this.form)">Tables</button>
<button type="button" onclick="hub.managers.plugins['<%= id %>'].invokeServer('getData', this.form)">Sample</button>
<input type="submit" value="Save"/>
<script>
/* the table list and a sample document call these with the table and column, or an element's path */
hub.managers.plugins['<%= id %>'].purexml = {
	settable: function (table, column) {
		document.getElementById('<%= id %>_table').value = table;
		document.getElementById('<%= id %>_column').value = column;
	},
	setxpath: function (xpath) { document.getElementById('<%= id %>_xpath').value = xpath; }
};
</script>
