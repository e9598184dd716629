/*
 * Static helpers used by the service parser. They cover regex find and replace, escaping names for
 * regexes, mapping between schema enums and plain strings for styles and HTTP methods, and
 * gathering text from DOM nodes. Each string-to-enum or enum-to-string mapper has its own default
 * for unrecognised input.
 */
package com.ibm.mashuphub.plugin.rest.service;

import com.ibm.rest.description.x10.ParameterType;
import com.ibm.rest.description.x10.TemplateType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class Util {
    static String copyright() {
        return "\n" + "\nLicensed Materials - Property of Example Corp"
                + "\nPackage: com.ibm.mashuphub"
                + "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved."
                + "\nUS Government Users Restricted Rights - Use, duplication or"
                + "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
                + "\n" + "\n";
    }

    private static Log log = LogFactory.getLog(Util.class);

    /**
     * The pattern is compiled on every call, and a match anywhere in source counts. Both arguments
     * must be non-null.
     */
    public static boolean find(String source, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);

        return m.find();
    }

    /**
     * Replaces every match. In the replacement, $n refers to a capture group and a backslash
     * escapes the next character, which escapeRegExp relies on.
     */
    public static String replace(String source, String pattern,
            String replacement) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);

        return m.replaceAll(replacement);
    }

    /**
     * Only null and the exact empty string count; " " is not empty.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        }
        if ("".equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * Gives null for null or any other enum value. The parser uses that null to recognise a
     * parameter with no style.
     */
    public static String getStyle(ParameterType.Style.Enum style) {
        String styleStr = null;
        if (style == ParameterType.Style.FORM) {
            styleStr = "form";
        } else if (style == ParameterType.Style.QUERY) {
            styleStr = "query";
        } else if (style == ParameterType.Style.TEMPLATE) {
            styleStr = "template";
        }

        return styleStr;
    }

    /**
     * Ignores case, and null or unknown input falls back to QUERY.
     */
    public static ParameterType.Style.Enum getStyle(String style) {
        if ("form".equalsIgnoreCase(style)) {
            return ParameterType.Style.FORM;
        } else if ("query".equalsIgnoreCase(style)) {
            return ParameterType.Style.QUERY;
        } else if ("template".equalsIgnoreCase(style)) {
            return ParameterType.Style.TEMPLATE;
        }
        return ParameterType.Style.QUERY;
    }

    /**
     * Ignores case, and null or unknown input falls back to GET.
     */
    public static TemplateType.HttpMethod.Enum getHttpMethod(String method) {
        if ("GET".equalsIgnoreCase(method)) {
            return TemplateType.HttpMethod.GET;
        } else if ("POST".equalsIgnoreCase(method)) {
            return TemplateType.HttpMethod.POST;
        } else if ("PUT".equalsIgnoreCase(method)) {
            return TemplateType.HttpMethod.PUT;
        } else if ("DELETE".equalsIgnoreCase(method)) {
            return TemplateType.HttpMethod.DELETE;
        } else if ("HEAD".equalsIgnoreCase(method)) {
            return TemplateType.HttpMethod.HEAD;
        }
        return TemplateType.HttpMethod.GET;
    }

    /**
     * Gives upper-case names, and null or unknown enums give "GET".
     */
    public static String getHttpMethod(TemplateType.HttpMethod.Enum method) {
        String styleStr = "GET";
        if (method == TemplateType.HttpMethod.GET) {
            styleStr = "GET";
        } else if (method == TemplateType.HttpMethod.POST) {
            styleStr = "POST";
        } else if (method == TemplateType.HttpMethod.PUT) {
            styleStr = "PUT";
        } else if (method == TemplateType.HttpMethod.DELETE) {
            styleStr = "DELETE";
        } else if (method == TemplateType.HttpMethod.HEAD) {
            styleStr = "HEAD";
        }
        return styleStr;
    }

    /**
     * Checks the user-agent markers in a fixed order, so a header with both "MSIE" and
     * "AppleWebKit" yields "IE". A missing header gives "UNKNOWN".
     */
    private String checkBrowserType(HttpServletRequest req) {
        String s = req.getHeader("user-agent");
        if (s == null) {
            return "UNKNOWN";
        }
        if (s.indexOf("MSIE") > -1) {
            return "IE";
        }
        if (s.indexOf("Firefox") > -1) {
            return "FF";
        }
        if (s.indexOf("AppleWebKit") > -1) {
            return "Safari";
        }
        return "UNKNOWN";
    }

    /**
     * Splits on ";", trims each part and matches "charset=" without regard to case, returning the
     * text after it unchanged. For example, "text/html; Charset=UTF-8" gives "UTF-8", and
     * charset="x" keeps its quotes. It returns null when no part matches, and str must be
     * non-null.
     */
    public static String getContentTypeCharset(String str) {
        String[] groups = str.split(";");
        for (String group : groups) {
            String trimmed = group.trim();
            if (trimmed.toLowerCase().startsWith("charset=")) {
                return trimmed.substring("charset=".length());
            }
        }

        return null;
    }

    /**
     * Walks the children in document order and appends the values of text, CDATA, comment and
     * processing-instruction nodes. Any other node, such as an element, is searched recursively. A
     * node with no children gives "". For <b>x<i>y</i><!--z--></b>, the result is "xyz".
     */
    public static String getNodeTextContent(Node baseNode)
            throws DOMException {

        Node child = baseNode.getFirstChild();
        String content = "";
        if (child == null) {
            return content;
        }

        StringBuffer buf = new StringBuffer();
        while (child != null) {
            if (child.getNodeType() == Node.COMMENT_NODE
                    || child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    || child.getNodeType() == Node.TEXT_NODE
                    || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                buf.append(child.getNodeValue());
            } else {
                content = getNodeTextContent(child);
                if (content != null) {
                    buf.append(content);
                }
            }
            child = child.getNextSibling();

        }
        return buf.toString();
    }

    /**
     * Puts a backslash before each of ( ) [ ] { } . * + ? | / and \. The replacement "\\$1"
     * inserts a literal backslash and then the matched character, so "a.b" becomes "a\.b".
     */
    public static String escapeRegExp(String text) {
        String specialChars = "(\\/|\\.|\\*|\\+|\\?|\\||\\(|\\)|\\[|\\]|\\{|\\}|\\\\)";
        return replace(text, specialChars, "\\\\$1");
    }

}
