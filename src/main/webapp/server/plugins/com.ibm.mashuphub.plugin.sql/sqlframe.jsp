<%-- The frame of the SQL query builder: label, title and help link over the builder's form. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.sql.SQLFrameViewBean,com.ibm.mashuphub.util.Util" %>
<% SQLFrameViewBean bean = (SQLFrameViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<div class="hubPluginFrame" id="hubPluginFrame_<%= bean.getSuffix() %>">
<h2><% if (bean.getIcon32Path() != null && bean.getIcon32Path().length() > 0) { %><img src="<%= bean.getBaseURL() %>/<%= bean.getIcon32Path() %>" alt=""/> <% } %><%= Util.escapeHtmlString(bean.getLabel()) %></h2>
<p class="hubPluginTitle"><%= Util.escapeHtmlString(bean.getTitle()) %><% if (bean.getHelpPath() != null) { %> <a href="<%= bean.getBaseURL() %>/<%= bean.getHelpPath() %>" target="_blank">?</a><% } %></p>
<% out.flush(); bean.renderComponents(request, response); %>
</div>
