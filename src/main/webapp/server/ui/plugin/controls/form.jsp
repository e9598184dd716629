<%-- The form of an old-generation editor: its components in one HTML form whose submit runs the bean's script. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.ui.FormViewBean,com.ibm.mashuphub.helper.PluginHelper,java.util.ResourceBundle" %>
<% FormViewBean bean = (FormViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   String id = PluginHelper.getClientId(bean.getPluginId(), bean.getEntry() != null ? bean.getEntry().getObjectId() : ""); %>
<form id="<%= id %>_<%= bean.getSuffix() %>" name="<%= id %>_<%= bean.getSuffix() %>" method="post" enctype="multipart/form-data" onsubmit="<%= bean.getOnsubmit() != null ? bean.getOnsubmit() : "" %> return false;">
<% if (bean.getLabel() != null && bean.getLabel().length() > 0) { %><h3><%= bean.getLabel() %></h3><% } %>
<% out.flush(); bean.renderComponents(request, response); %>
<% if (bean.isRequiredFields()) { %><p class="hubRequired"><%= i18n.getString("form.required") %></p><% } %>
<% if (bean.isRenderSubmitButton()) { %><input type="submit" value="<%= i18n.getString("form.submit") %>"/><% } %>
</form>
