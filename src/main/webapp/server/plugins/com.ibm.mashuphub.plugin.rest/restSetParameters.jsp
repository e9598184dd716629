<%-- Asks for the values of the REST service's parameters (with their descriptions) and calls the entry's URL with them. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.rest.RestSetParametersViewBean,com.ibm.mashuphub.plugin.rest.service.RestParameter,com.ibm.mashuphub.helper.PluginHelper,com.ibm.mashuphub.util.Util" %>
<% RestSetParametersViewBean bean = (RestSetParametersViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   String id = PluginHelper.getClientId(bean.getPluginId(), bean.getEntry().getObjectId()); %>
<form id="<%= id %>_<%= bean.getSuffix() %>" method="get" action="<%= Util.escapeHtmlString(bean.getAction()) %>">
<table>
<% for (RestParameter p : bean.getParameters()) { String name = Util.escapeHtmlString(p.getName()); %>
<tr><td><label for="<%= id %>_<%= name %>"><%= name %><%= p.getRequired() ? " *" : "" %></label></td>
<td><input type="text" id="<%= id %>_<%= name %>" name="<%= name %>" value="<%= Util.escapeHtmlString(p.getDefaultValue()) %>"/></td>
<td><%= Util.escapeHtmlString(p.getDescription()) %></td></tr>
<% } %>
</table>
<input type="submit" value="<%= bean.getLabel() %>"/>
</form>
