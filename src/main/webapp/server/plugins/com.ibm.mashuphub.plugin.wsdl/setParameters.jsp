<%-- The parameters of the selected operation: the values the service is called with (the feed's URL can change them). --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.wsdl.SetParametersViewBean,com.ibm.mashuphub.plugin.wsdl.OperationParameter,com.ibm.mashuphub.util.Util" %>
<% SetParametersViewBean bean = (SetParametersViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<table>
<% for (OperationParameter p : bean.getParameters()) { String name = Util.escapeHtmlString(p.getName()); %>
<tr><td><label for="wsdl_param_<%= name %>"><%= name %></label> (<%= Util.escapeHtmlString(p.getLocalType()) %>)</td>
<td><input type="text" id="wsdl_param_<%= name %>" name="<%= name %>" value="<%= p.getValue() != null ? Util.escapeHtmlString(p.getValue()) : "" %>"/></td></tr>
<% } %>
</table>
