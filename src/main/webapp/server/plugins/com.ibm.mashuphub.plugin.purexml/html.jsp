<%-- Markup the pureXML plug-in made (a sample document of the chosen column), as it is. --%>
<%@ page pageEncoding="UTF-8" contentType="text/html; charset=UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.purexml.HtmlViewBean" %>
<%= ((HtmlViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN)).getHtml() %>
