package com.ibm.mashuphub.core.ui;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Something that renders itself into a response.
 */
public interface IView {

	/**
	 * Renders this view.
	 * @param context the request and response to render into.
	 */
	public void render(IRenderContext context) throws ServletException, IOException;
}
