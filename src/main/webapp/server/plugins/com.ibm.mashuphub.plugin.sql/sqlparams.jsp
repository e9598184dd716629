<%-- The default values of the parameters of a saved SQL query (handleSetParameters). --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.sql.SQLSetParametersViewBean,com.ibm.mashuphub.model.dataobject.Parameter,com.ibm.mashuphub.util.Util" %>
<% SQLSetParametersViewBean bean = (SQLSetParametersViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<table>
<% for (Parameter p : bean.getEntry().getParameters().values()) { %>
<tr><td><label><%= Util.escapeHtmlString(p.getName()) %> (<%= Util.escapeHtmlString(String.valueOf(p.getType())) %>)</label></td>
<td><input type="text" name="<%= Util.escapeHtmlString(p.getName()) %>" value="<%= p.getDefaultValue() != null ? Util.escapeHtmlString(p.getDefaultValue()) : "" %>"/></td></tr>
<% } %>
</table>
