<%-- The frame of the content repository editor: label, title and help link over the folder selection. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.iice.IICEFolderSelectionFrameViewBean,com.ibm.mashuphub.util.Util" %>
<% IICEFolderSelectionFrameViewBean bean = (IICEFolderSelectionFrameViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<div class="hubPluginFrame" id="<%= bean.getSuffix() %>">
<h2><%= Util.escapeHtmlString(bean.getLabel()) %></h2>
<p class="hubPluginTitle"><%= Util.escapeHtmlString(bean.getTitle()) %> <a href="<%= bean.getBaseURL() %>/<%= bean.getHelpPath() %>" target="_blank">?</a></p>
<% out.flush(); bean.renderComponents(request, response); %>
</div>
