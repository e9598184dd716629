package com.ibm.mashuphub.plugin;

import com.ibm.mashuphub.model.EditorPlugin;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseEditorPlugin extends BasePlugin implements EditorPlugin {

    private static final Log log = LogFactory.getLog(BaseEditorPlugin.class);    
    
    /**
     * The method is null, it is the responsibility of the plugin author to override 
     * this method in order to provide an implementation 
     */
    @SuppressWarnings("unchecked")
    public abstract Object renderEditor(RequestData rdata, Entry entry);
    
    
    public Object handleAjax(RequestData rdata, Entry entry) {                           
        try {
            // find out what are the parameters required in this request
            String method = rdata.getParameter("method");
            
            // no method requested
            if (method == null || "".equals(method)) {
                return null;
            }
            
            // the dispatcher cannot be invoked through itself
            if ("handleAjax".equals(method)) {
                throw new NoSuchMethodException(method);
            }
            
            // invoke the method
            return this.getClass().getMethod(method, 
                                             new Class[] { RequestData.class, Entry.class }).
                invoke(this, new Object[] { rdata, entry });
        }
        catch(NoSuchMethodException _e) {
            JSONAJAXResponseViewBean viewBean = new JSONAJAXResponseViewBean();        
            viewBean.setAction("message");
            viewBean.setCode(String.valueOf(15));                        
            viewBean.setText(_e.getMessage());                
            viewBean.setTransport(rdata.getParameter("transport"));        
            
            return viewBean;
        }
        catch(Throwable _e) {
            Throwable e = _e;
            
            // InvocationTargetException is a wrapper, so we have to get to the bottom of things 
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }
            
            int code = 0;
            
            if (e instanceof HubException) {
                code = ((HubException) e).getCode();
            }
            
            log.error("Uncaught editor exception: " + e, e);
            
            JSONAJAXResponseViewBean viewBean = new JSONAJAXResponseViewBean();
        
            viewBean.setAction("message");
            viewBean.setCode(String.valueOf(code));            
            viewBean.setText(e.getMessage());
            viewBean.setMethod(rdata.getParameter("method"));    
            viewBean.setTransport(rdata.getParameter("transport"));
                
            return viewBean;        
        }
    }// end method
    
    
    /**
     * The method is null, it is the responsibility of the plugin author to override 
     * this method in order to provide an implementation 
     */
    public Object renderScript(RequestData rdata, Entry entry) {        
       StringBuffer result = new StringBuffer();
       result.append("");
       return result;
    }
        
    
    public void install() {}
    public void uninstall() {}
    
    
    @SuppressWarnings("unchecked")
    protected Object respondClient(String method, String action, int code, String text, String[] stringArray, 
                                   String transport, String encoding) {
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
