package com.ibm.mashuphub.plugin.purexml;

import com.ibm.mashuphub.model.ViewBean;

/**
 * Markup made by the plug-in (a sample document of the chosen column as HTML), written as it is.
 */
public class HtmlViewBean extends ViewBean {

    private String html;

    @Override
    public String getJSPPath() {
        return "/server/plugins/com.ibm.mashuphub.plugin.purexml/html.jsp"; //$NON-NLS-1$
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
