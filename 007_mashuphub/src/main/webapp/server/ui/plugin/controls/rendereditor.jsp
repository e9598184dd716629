<%-- The JSON answer that opens an old-generation editor: code, plug-in, entry, script and editor. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.ui.RenderEditorViewBean,com.ibm.mashuphub.util.EscapeCharsResponseWrapper" %>
<% RenderEditorViewBean bean = (RenderEditorViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
{"code":"<%= bean.getCode() %>","pluginid":"<%= bean.getPluginId() %>","entryid":"<%= bean.getObject_id() %>","script":"<% EscapeCharsResponseWrapper.writeForJSON(String.valueOf(bean.getScript()).toCharArray(), out); %>","editor":"<% EscapeCharsResponseWrapper.writeForJSON(String.valueOf(bean.getEditor()).toCharArray(), out); out.flush(); bean.renderComponents(request, response, true); %>"}
