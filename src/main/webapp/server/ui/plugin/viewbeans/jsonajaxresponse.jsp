<%-- The JSON answer to an editor's AJAX call; inside a textarea for the iframe transport. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.ibm.mashuphub.core.ui.IViewBean,com.ibm.mashuphub.core.ui.ContainerViewBean,com.ibm.mashuphub.core.ui.JSONAJAXResponseViewBean,com.ibm.mashuphub.util.EscapeCharsResponseWrapper" %>
<% JSONAJAXResponseViewBean bean = (JSONAJAXResponseViewBean) request.getAttribute(IViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   boolean iframe = "iframe".equals(bean.getTransport());
   response.setContentType(iframe ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
   if (iframe) { out.write("<html><body><textarea>"); } %>
{"code":"<%= bean.getCode() %>","action":"<%= bean.getAction() %>","method":"<%= bean.getMethod() != null ? bean.getMethod() : "" %>","pluginid":"<%= bean.getPluginId() != null ? bean.getPluginId() : "" %>","text":"<% EscapeCharsResponseWrapper.writeForJSON(String.valueOf(bean.getText()).toCharArray(), out); %>","strings":[<% String[] a = bean.getStringArray(); for (int i = 0; a != null && i < a.length; i++) { %><%= i > 0 ? "," : "" %>"<% EscapeCharsResponseWrapper.writeForJSON(String.valueOf(a[i]).toCharArray(), out); %>"<% } %>],"payload":"<% out.flush(); bean.renderComponents(request, response, ContainerViewBean.ESCAPE_FOR_JSON); %>"}<% if (iframe) { out.write("</textarea></body></html>"); } %>
