<%-- The CSV editor: the file, its header row and delimiter, posted to the editor's handleUpload method. --%>
<%@ page pageEncoding="UTF-8" import="com.ibm.mashuphub.core.ui.IViewBean,com.ibm.mashuphub.core.ui.BasicEditorViewBean,com.ibm.mashuphub.core.ui.UploadFormViewBean,com.ibm.mashuphub.plugin.csv.CsvConstants,com.ibm.mashuphub.util.Util,java.util.ResourceBundle" %>
<% BasicEditorViewBean bean = (BasicEditorViewBean) request.getAttribute(IViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
   ResourceBundle i18n = bean.getResourceBundle(request.getLocale());
   boolean tab = Boolean.TRUE.equals(bean.getAttribute(CsvConstants.IS_TAB_DELIMITER)); %>
<form id="<%= bean.getClientId() %>_<%= CsvConstants.CSV_SUFFIX %>" method="post" enctype="multipart/form-data" onsubmit="<%= bean.getClientMe() %>.invokeServer('handleUpload', this, 'iframe'); return false;">
<label><%= i18n.getString("form.file") %> <input type="file" name="<%= UploadFormViewBean.PARAM_FILEDATA %>"/></label><br/>
<input type="hidden" name="<%= UploadFormViewBean.PARAM_UPLOAD_OPTION %>" value="<%= UploadFormViewBean.VALUE_UPLOAD %>"/>
<input type="hidden" name="<%= UploadFormViewBean.PARAM_EDIT_UPLOAD %>" value="<%= bean.getEntry() != null && bean.getEntry().isSaved() ? "edit" : "" %>"/>
<label><%= i18n.getString("form.headerRow") %> <input type="text" name="<%= CsvConstants.PARAM_HEADER_ROW %>" value="<%= Util.escapeHtmlString(String.valueOf(bean.getAttribute(CsvConstants.PARAM_HEADER_ROW))) %>"/></label><br/>
<label><%= i18n.getString("form.delimiter") %> <input type="text" name="<%= CsvConstants.PARAM_DELIMITER %>" size="1" maxlength="1" value="<%= CsvConstants.DEFAULT_DELIMITER %>"/></label>
<label><input type="checkbox" name="<%= CsvConstants.PARAM_TAB %>"<%= tab ? " checked=\"checked\"" : "" %>/> <%= i18n.getString("form.tab") %></label><br/>
<input type="submit" value="<%= i18n.getString("form.submit") %>"/>
</form>
