<%-- The describe step: the service description (XML) of the chosen service, or a new one for the sample URL, to change and send back. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.rest.RestDescriptionEditorViewBean,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% RestDescriptionEditorViewBean bean = (RestDescriptionEditorViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   String xml;
   if (bean.getServiceDescription() != null) {
       xml = bean.getServiceDescription().getMarkup();
   } else {
       String url = bean.getSampleUrl() != null ? bean.getSampleUrl() : "";
       xml = "<service xmlns=\"http://www.ibm.com/rest/description/1.0\">\n  <title></title>\n  <template httpMethod=\"GET\" url=\""
           + Util.escapeHtmlString(url) + "\"/>\n</service>";
   } %>
<div class="hubRestDescriptionEditor">
<p><%= i18n.getString("editor.tool.tip") %> <a href="<%= bean.getResourcesPath() %>/restdescription.xsd" target="_blank">restdescription.xsd</a></p>
<textarea name="<%= RestDescriptionEditorViewBean.EDITOR_OUTPUT_XML %>" rows="16" cols="90"><%= Util.escapeHtmlString(xml) %></textarea>
</div>
