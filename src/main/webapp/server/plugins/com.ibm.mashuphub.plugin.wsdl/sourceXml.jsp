<%-- The SOAP request of an operation with complex types, to edit: a ":name" text or attribute value becomes a parameter. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.wsdl.SourceXmlViewBean,com.ibm.mashuphub.util.Util" %>
<% SourceXmlViewBean bean = (SourceXmlViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN); %>
<% if (bean.getXmlHeader() != null && bean.getXmlHeader().trim().length() > 0) { %>
<label>SOAP header<br/><textarea name="<%= SourceXmlViewBean.PARAM_XML_HEADER %>" rows="6" cols="80"><%= Util.escapeHtmlString(bean.getXmlHeader()) %></textarea></label><br/>
<% } %>
<label>SOAP body<br/><textarea name="<%= SourceXmlViewBean.PARAM_XML_SOURCE %>" rows="12" cols="80"><%= Util.escapeHtmlString(bean.getXmlSource()) %></textarea></label>
