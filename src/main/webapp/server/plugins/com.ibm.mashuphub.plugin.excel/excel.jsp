<%-- The Excel editor's fields beside the upload form: sheet, header row and range of cells. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.model.ViewBean,com.ibm.mashuphub.plugin.excel.ExcelViewBean,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% ExcelViewBean bean = (ExcelViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   String[][] fields = { { "sheet", bean.getSheetnum() }, { "headerRow", bean.getHeaderrow() }, { "range", bean.getRange() } }; %>
<div class="hubExcelForm">
<% for (String[] field : fields) {
     String value = field[1] == null || "-1".equals(field[1]) ? "" : field[1]; %>
<label><%= i18n.getString("form." + field[0]) %> <input type="text" name="<%= field[0] %>" value="<%= Util.escapeHtmlString(value) %>"/></label><br/>
<% } %>
</div>
