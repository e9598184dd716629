<%-- The JSON answer that opens an editor: code, plug-in, entry, script and editor. --%>
<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.ibm.mashuphub.core.ui.ContainerViewBean,com.ibm.mashuphub.core.ui.RenderEditorViewBean,com.ibm.mashuphub.util.EscapeCharsResponseWrapper" %>
<%-- found under its own path: the components it holds are made the current bean while the controller gathers them --%>
<% RenderEditorViewBean bean = (RenderEditorViewBean) request.getAttribute("/server/ui/plugin/viewbeans/rendereditor.jsp"); %>
{"code":"<%= bean.getCode() %>","pluginid":"<%= bean.getPluginId() %>","entryid":"<%= bean.getObjectId() %>","script":"<% EscapeCharsResponseWrapper.writeForJSON(String.valueOf(bean.getScript()).toCharArray(), out); %>","editor":"<% EscapeCharsResponseWrapper.writeForJSON(String.valueOf(bean.getEditor()).toCharArray(), out); out.flush(); bean.renderComponents(request, response, ContainerViewBean.ESCAPE_FOR_JSON); %>"}
