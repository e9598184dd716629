<%-- The parameters of a feed the TDI server makes (TDI, LDAP, Domino and SAP editors): a value and a "the URL may give it" box each, and for SAP empty rows for new import parameters. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.model.dataobject.Parameter,com.ibm.mashuphub.plugin.tdi.TDIViewBean,com.ibm.mashuphub.helper.tdi.TDIHelper,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% TDIViewBean bean = (TDIViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   Parameter[] params = bean.getEntry().getOrderedParameters(); %>
<table class="hubTdiParams">
<tr><th></th><th></th><th><%= i18n.getString("form.prompt.label") %></th></tr>
<% for (int i = 0; i < params.length; i++) {
     Parameter p = params[i];
     boolean password = TDIHelper.TDI_PASSWORD_PARAMETERTYPE.equalsIgnoreCase(p.getType());
     String label = p.getDisplayName() != null && p.getDisplayName().length() > 0 ? p.getDisplayName() : p.getName();
     String value = password || p.getDefaultValue() == null ? "" : p.getDefaultValue(); %>
<tr><td><label for="tdiparm<%= i %>"><%= Util.escapeHtmlString(label) %><%= p.isOptional() ? "" : " *" %></label></td>
<td><input id="tdiparm<%= i %>" type="<%= password ? "password" : "text" %>" name="parm<%= i %>" value="<%= Util.escapeHtmlString(value) %>" title="<%= Util.escapeHtmlString(p.getHelpText() != null ? p.getHelpText() : "") %>"/></td>
<td><input type="checkbox" name="prompt<%= i %>"<%= "Y".equals(p.getPrompt()) ? " checked=\"checked\"" : "" %>/></td></tr>
<% } %>
<% for (int i = params.length; i < params.length + bean.getNewRows(); i++) { %>
<tr><td><input type="text" placeholder="<%= i18n.getString("form.newparam.name") %>" oninput="this.name='sName<%= i %>'; this.form.elements['new<%= i %>'].name='parm<%= i %>';"/></td>
<td><input type="text" id="new<%= i %>" placeholder="<%= i18n.getString("form.newparam.value") %>"/></td>
<td><input type="checkbox" name="prompt<%= i %>"/></td></tr>
<% } %>
</table>
<p><%= i18n.getString("form.required.label") %></p>
