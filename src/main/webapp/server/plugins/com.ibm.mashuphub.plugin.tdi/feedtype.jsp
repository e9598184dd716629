<%-- The feed type of a TDI feed: the name under which the TDI server makes it. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.tdi.FeedTypeViewBean,com.ibm.mashuphub.plugin.tdi.TDIEditor,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% FeedTypeViewBean bean = (FeedTypeViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   String type = bean.getEntry().getAttribute(TDIEditor.TDI_FEED_TYPE); %>
<label><%= i18n.getString("form.feedtype.label") %> <input type="text" name="feedtype" value="<%= Util.escapeHtmlString(type != null ? type : "") %>"/></label>
