<%-- The frame around an old-generation editor: icon, label, title and help link over the components. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.ui.FrameViewBean,com.ibm.mashuphub.util.Util" %>
<% FrameViewBean bean = (FrameViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<div class="hubPluginFrame">
<h2><% if (bean.getIcon32Path() != null && bean.getIcon32Path().length() > 0) { %><img src="<%= bean.getBaseURL() %>/<%= bean.getIcon32Path() %>" alt=""/> <% } %><%= Util.escapeHtmlString(bean.getLabel()) %></h2>
<p class="hubPluginTitle"><%= Util.escapeHtmlString(bean.getTitle()) %><% if (bean.getHelpPath() != null) { %> <a href="<%= bean.getBaseURL() %>/<%= bean.getHelpPath() %>" target="_blank">?</a><% } %></p>
<% out.flush(); bean.renderComponents(request, response); %>
</div>
