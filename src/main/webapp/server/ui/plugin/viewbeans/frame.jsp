<%-- The frame around an editor: icon, label, title and help link over the components. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.core.ui.IViewBean,com.ibm.mashuphub.core.ui.FrameViewBean,com.ibm.mashuphub.util.Util" %>
<% FrameViewBean bean = (FrameViewBean) request.getAttribute(IViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<div class="hubPluginFrame">
<h2><% if (bean.getIconPath() != null && bean.getIconPath().length() > 0) { %><img src="<%= bean.getBaseURL() %>/<%= bean.getIconPath() %>" alt=""/> <% } %><%= Util.escapeHtmlString(bean.getLabel()) %></h2>
<p class="hubPluginTitle"><%= Util.escapeHtmlString(bean.getTitle()) %><% if (bean.getHelpPath() != null) { %> <a href="<%= bean.getBaseURL() %>/<%= bean.getHelpPath() %>" target="_blank">?</a><% } %></p>
<% out.flush(); bean.renderComponents(request, response); %>
</div>
