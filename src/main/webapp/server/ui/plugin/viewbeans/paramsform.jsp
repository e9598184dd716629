<%-- Asks for the values of an entry's parameters and calls the entry's URL with them. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.core.ui.IViewBean,com.ibm.mashuphub.core.ui.ParamsFormViewBean,com.ibm.mashuphub.core.model.IParameter,com.ibm.mashuphub.util.Util,java.util.ArrayList,java.util.Collections,java.util.Comparator,java.util.List" %>
<% ParamsFormViewBean bean = (ParamsFormViewBean) request.getAttribute(IViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   List<IParameter> params = new ArrayList<IParameter>(bean.getEntry().getParameters().values());
   Collections.sort(params, new Comparator<IParameter>() {
       public int compare(IParameter a, IParameter b) { return a.getParameterOrder() - b.getParameterOrder(); }
   });
   String id = bean.getClientId(); %>
<form id="<%= id %>_<%= bean.getSuffix() %>" method="get" action="<%= Util.escapeHtmlString(bean.getAction()) %>">
<table>
<% for (IParameter p : params) { %>
<tr><td><label for="<%= id %>_<%= p.getName() %>"><%= Util.escapeHtmlString(p.getName()) %></label></td>
<td><input type="text" id="<%= id %>_<%= p.getName() %>" name="<%= Util.escapeHtmlString(p.getName()) %>" value="<%= p.getDefaultValue() != null ? Util.escapeHtmlString(p.getDefaultValue()) : "" %>" title="<%= p.getHelpText() != null ? Util.escapeHtmlString(p.getHelpText()) : "" %>"/></td></tr>
<% } %>
</table>
<input type="submit" value="<%= bean.getLabel() %>"/>
</form>
