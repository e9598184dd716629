<%-- The operations of the service's WSDL: the one whose response makes the feed. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.wsdl.SelectOperationViewBean,com.ibm.mashuphub.plugin.wsdl.SoapOperation,com.ibm.mashuphub.util.Util" %>
<% SelectOperationViewBean bean = (SelectOperationViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<label>Operation <select name="selected_operation">
<% for (SoapOperation op : bean.getOperations()) { String name = Util.escapeHtmlString(op.getDisplayName()); %>
<option value="<%= name %>"<%= op.getDisplayName().equals(bean.getSelectedOperation()) ? " selected=\"selected\"" : "" %>><%= name %></option>
<% } %>
</select></label>
