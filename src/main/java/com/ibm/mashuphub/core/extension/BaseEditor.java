/*
 * Lets editor plugins answer AJAX calls by reflection: handleAjax reads the request's "method"
 * parameter, finds a public method of that name on the runtime class that takes one
 * IEditorContext, invokes it, and returns its result. Any failure is turned into a
 * JSONAJAXResponseViewBean with action "message", the same bean shape that subclasses build
 * through respondClient for their own replies. renderScript yields an empty buffer unless
 * overridden, and renderEditor is left to each subclass.
 */
package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.model.exception.HubException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 *         This is base class provided for all Editor implementations.
 */
public abstract class BaseEditor implements IEditor {

    /**
     * Logger for this class.
     */
    private static final Log log = LogFactory.getLog(BaseEditor.class);

    /**
     * getMethod only finds public methods, inherited ones included, so a request with method=save
     * reaches a public save(IEditorContext) on the subclass; a missing or empty parameter falls
     * through to the null return.
     */
    public Object handleAjax(IEditorContext context) throws EditorException {
        
        IRequestContext request = context.getRequestContext();
        try {
            String method = request.getParameter("method");
            if (method != null && !"".equals(method)) {
                // the dispatcher cannot be invoked through itself
                if ("handleAjax".equals(method)) {
                    // Invoking handleAjax by reflection would call itself again with the same
                    // context and recurse without end, so it is routed to the same reply as an
                    // unknown name.
                    throw new NoSuchMethodException(method);
                }
                Method psmethod = this.getClass().getMethod(method, IEditorContext.class);
                return psmethod.invoke(this, context);
            }
        } catch (NoSuchMethodException e) {
            // Unknown methods always answer with code 15; unlike the general branch below, the
            // method name is not copied into the bean.
            JSONAJAXResponseViewBean viewBean = new JSONAJAXResponseViewBean();
            viewBean.setAction("message");
            viewBean.setCode(String.valueOf(15));
            viewBean.setText(e.getMessage());
            viewBean.setTransport(request.getParameter("transport"));
            return viewBean;
        } catch (Throwable e) {
            Throwable e1 = e;
            // Reflection wraps anything the target method throws, so unwrapping lets that method's
            // own exception choose the code and text.
            if (e instanceof InvocationTargetException) {
                e1 = ((InvocationTargetException) e1).getTargetException();
            }
            // HubException supplies its own code, EditorException maps to 15, and every other
            // throwable, including runtime errors, reports 0.
            int code = 0;
            if (e1 instanceof HubException)
                code = ((HubException) e1).getCode();
            else if (e1 instanceof EditorException) {
                code = 15;
            }
            
            JSONAJAXResponseViewBean viewBean = new JSONAJAXResponseViewBean();
            viewBean.setAction("message");
            viewBean.setCode(String.valueOf(code));
            viewBean.setText(e1.getMessage());
            viewBean.setMethod(request.getParameter("method"));
            viewBean.setTransport(request.getParameter("transport"));
            return viewBean;
        }
        return null;
    }

    /**
     * Default for editors with no client script: an empty StringBuffer, never null.
     */
    public Object renderScript(IEditorContext context) throws EditorException {
        return new StringBuffer("");
    }

    public abstract Object renderEditor(IEditorContext context) throws EditorException;

    /**
     * The numeric code is sent as its decimal string, matching how handleAjax fills the same bean.
     */
    protected Object respondClient(String method, String action, int code, String text, String[] stringArray, String transport, String encoding) {
        JSONAJAXResponseViewBean viewBean = new JSONAJAXResponseViewBean();
        viewBean.setAction(action);
        viewBean.setCode(String.valueOf(code));
        viewBean.setText(text);
        viewBean.setMethod(method);
        viewBean.setTransport(transport);
        viewBean.setStringArray(stringArray);
        viewBean.setEncoding(encoding);
        return viewBean;
    }
}
