<%-- Asks for the values of an entry's parameters and calls the entry's URL with them (old generation). --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.ui.ParamsFormViewBean,com.ibm.mashuphub.model.dataobject.Parameter,com.ibm.mashuphub.helper.PluginHelper,com.ibm.mashuphub.util.Util" %>
<% ParamsFormViewBean bean = (ParamsFormViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   String id = PluginHelper.getClientId(bean.getPluginId(), bean.getEntry().getObjectId()); %>
<form id="<%= id %>_<%= bean.getSuffix() %>" method="get" action="<%= Util.escapeHtmlString(bean.getAction()) %>">
<table>
<% for (Parameter p : bean.getEntry().getOrderedParameters()) { %>
<tr><td><label for="<%= id %>_<%= p.getName() %>"><%= Util.escapeHtmlString(p.getDisplayName()) %></label></td>
<td><input type="text" id="<%= id %>_<%= p.getName() %>" name="<%= p.getName() %>" value="<%= p.getDefaultValue() != null ? Util.escapeHtmlString(p.getDefaultValue()) : "" %>" title="<%= p.getHelpText() != null ? Util.escapeHtmlString(p.getHelpText()) : "" %>"/></td></tr>
<% } %>
</table>
<input type="submit" value="<%= bean.getLabel() %>"/>
</form>
