<%-- The iWidget URL form: the URL of the widget definition, sent by the form's submit. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.iwidgeturl.IWidgetURLViewBean,com.ibm.mashuphub.util.Util" %>
<% IWidgetURLViewBean bean = (IWidgetURLViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<p><input type="text" name="url" size="60" value="<%= Util.escapeHtmlString(bean.getWidgetUrl()) %>"/></p>
<p><%= Util.escapeHtmlString(bean.getUrlHelp()) %></p>
