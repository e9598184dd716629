<%-- The select step: the description holds several services; one is picked by its title. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.rest.RestSelectServiceViewBean,com.ibm.mashuphub.plugin.rest.RestPluginConstants,com.ibm.mashuphub.plugin.rest.service.RestServiceDescription,com.ibm.mashuphub.util.Util" %>
<% RestSelectServiceViewBean bean = (RestSelectServiceViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   boolean first = true; %>
<div class="hubRestSelectService">
<% for (RestServiceDescription service : bean.getServiceDescriptionList()) { String title = Util.escapeHtmlString(service.getTitle()); %>
<label><input type="radio" name="<%= RestPluginConstants.SELECTED_SERVICE %>" value="<%= title %>" <%= first ? "checked=\"checked\"" : "" %>/> <%= title %></label><br/>
<% first = false; } %>
</div>
