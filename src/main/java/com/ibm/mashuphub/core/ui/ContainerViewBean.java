/*
 * Renders a list of child view beans in order into one response, either as they are or escaped so
 * the combined output fits inside a JSON string literal. Children are added with addComponent,
 * which creates the list on first use, or supplied as a whole list through setComponents. During
 * rendering, each child is put into the request as the current view bean. A finally block then
 * puts back the bean that was current before, so the caller's request attribute survives even when
 * a child fails.
 */
package com.ibm.mashuphub.core.ui;

import com.ibm.mashuphub.util.EscapeCharsResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a ViewBean that is able to accomodate multiple 
 * ViewBeans. 
 */
public abstract class ContainerViewBean extends WebResourceViewBean {
    private static final Log log = LogFactory.getLog(ContainerViewBean.class);
    private List<ViewBean> components;
    
    /**
     * Escape modes for renderComponents; any byte other than ESCAPE_FOR_JSON takes the plain
     * rendering path.
     */
    public static byte ESCAPE_NONE = 0;
    public static byte ESCAPE_FOR_JSON = 1;
    
    public ContainerViewBean() {
    }
    
    public void renderComponents(HttpServletRequest request, 
            HttpServletResponse response) {
        // Uses ESCAPE_NONE, so each child writes straight to the response.
        renderComponents(request, response, ESCAPE_NONE);
    }
    
    public void renderComponents(HttpServletRequest request, 
            HttpServletResponse response, byte escape) {
        if (components != null) {
            // Saved before the loop because each child's putViewBeanIntoRequest overwrites this
            // attribute.
            ViewBean currViewBean = (ViewBean) request.getAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN);
            ViewBean viewBean = null;
            try {
                for (int i = 0; i < components.size(); i++) {
                    // Each child has its own try, so an exception from one child is logged and the
                    // loop goes on to the next child.
                    try {
                        viewBean = (ViewBean) components.get(i);
                        viewBean.putViewBeanIntoRequest(request);
                        if (escape == ESCAPE_FOR_JSON) {
                            PrintWriter out = response.getWriter();
                            
                            // The child renders into this wrapper, and its characters are then
                            // read back with toCharArray and written, escaped, to out.
                            EscapeCharsResponseWrapper wrapper = new EscapeCharsResponseWrapper(response);
                            
                            try {
                                viewBean.render(new RenderContextImpl(request, wrapper, viewBean.getAttributes()));
                            } catch (Exception e) {
                                // A failed render is logged here, and whatever the wrapper
                                // captured is still escaped and flushed.
                                log.error("Error occurred",e);
                            }
                            
                            // write the captured output escaped for a JSON string
                            for (char tmp : wrapper.toCharArray()) {
                                // Makes the output fit inside a JSON string literal. For example,
                                // <a href="/x"> becomes <a href=\"\/x\">, and CR or LF become \r
                                // or \n; other control characters, such as tab, are escaped by their code.
                                if (tmp == '"' || tmp == '\\' || tmp == '/') {
                                    out.write('\\');
                                    out.write(tmp);
                                } else if (tmp == '\r') {
                                    out.write("\\r");
                                } else if (tmp == '\n') {
                                    out.write("\\n");
                                } else if (tmp < 0x20) {
                                    out.write(String.format("\\u%04x", (int) tmp));
                                } else {
                                    out.write(tmp);
                                }
                            }
                            
                            out.flush();
                        } else {
                            // The child gets its own attributes in a new render context and writes
                            // directly to the real response.
                            viewBean.render(new RenderContextImpl(request, response, viewBean.getAttributes()));
                        }
                    } catch (IOException e) {
                        log.error("Error occurred",e);
                    } catch (ServletException e) {
                        log.error("Error occurred",e);
                    } catch (Exception e) {
                        log.error("Error occurred",e);
                    }    
                }
            } finally {
                request.setAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN, currViewBean);
            }
        }
    }
    
    public List<ViewBean> getComponents() {
        return this.components;
    }
    
    public void addComponent(ViewBean viewBean) {
        // The list is created on first use; until then getComponents returns null.
        if (this.components == null)
            components = new ArrayList<ViewBean>();
        this.components.add(viewBean);
    }
    
    public ViewBean getComponent(int i) {
        // Returns null only when no list exists at all; an index outside an existing list still
        // throws from List.get.
        if (this.components == null)
            return null;
        else
            return (ViewBean) components.get(i);
    }
    
    public void setComponents(List<ViewBean> components) {
        // Keeps the caller's list object itself, so later changes the caller makes to it show up
        // in the next render.
        this.components = components;
    }
}
