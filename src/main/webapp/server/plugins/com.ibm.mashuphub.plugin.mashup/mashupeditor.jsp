<%-- The mashup editor: the mashup's model (flow XML) loaded, stored, previewed and run through the plug-in's ajax methods. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.mashup.MashupEditorViewBean,com.ibm.mashuphub.helper.PluginHelper,java.util.ResourceBundle" %>
<% MashupEditorViewBean bean = (MashupEditorViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   String id = PluginHelper.getClientId(bean.getPluginId(), bean.getEntry().getObjectId()); %>
<form id="<%= id %>_mashup" onsubmit="return false;">
<textarea name="xml" rows="12" cols="80"></textarea><br/>
<% for (String method : new String[] { "load", "store", "preview", "execute" }) { %>
<button onclick="hub.managers.plugins['<%= id %>'].invokeServer('<%= method %>', this.form)"><%= i18n.getString("editor." + method) %></button>
<% } %>
</form>
