package com.ibm.mashuphub.ui;

import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.util.EscapeCharsResponseWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An old-generation view bean that holds other beans; its JSP renders them in place with
 * {@link #renderComponents(HttpServletRequest, HttpServletResponse)}.
 */
public abstract class ContainerViewBean extends ViewBean {

	private static final Log log = LogFactory.getLog(ContainerViewBean.class);

	private final List<ViewBean> components = new ArrayList<ViewBean>();

	public void addComponent(ViewBean viewBean) {
		components.add(viewBean);
	}

	public List<ViewBean> getComponents() {
		return components;
	}

	/**
	 * Includes the JSP of each component, each made the current bean while it renders; the
	 * current bean is restored afterwards. A component without a plug-in id gets this bean's. A
	 * failing component is logged and skipped.
	 */
	public void renderComponents(HttpServletRequest request, HttpServletResponse response) {
		renderComponents(request, response, false);
	}

	/**
	 * Renders the components as {@link #renderComponents(HttpServletRequest, HttpServletResponse)},
	 * escaped to fit in a JSON string when <code>forJSON</code> is set.
	 */
	public void renderComponents(HttpServletRequest request, HttpServletResponse response, boolean forJSON) {
		Object current = request.getAttribute(REQUEST_ATTRIBUTE_VIEWBEAN);
		try {
			for (ViewBean viewBean : components) {
				try {
					// a component renders for the plug-in of its container (form ids, client object)
					if (viewBean.getPluginId() == null) {
						viewBean.setPluginId(getPluginId());
					}
					viewBean.putViewBeanIntoRequest(request);
					if (forJSON) {
						EscapeCharsResponseWrapper wrapper = new EscapeCharsResponseWrapper(response);
						request.getRequestDispatcher(viewBean.getJSPPath()).include(request, wrapper);
						EscapeCharsResponseWrapper.writeForJSON(wrapper.toCharArray(), response.getWriter());
					} else {
						request.getRequestDispatcher(viewBean.getJSPPath()).include(request, response);
					}
				} catch (Exception e) {
					log.error("Error occurred", e); //$NON-NLS-1$
				}
			}
		} finally {
			request.setAttribute(REQUEST_ATTRIBUTE_VIEWBEAN, current);
		}
	}
}
