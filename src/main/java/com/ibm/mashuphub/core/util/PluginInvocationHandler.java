package com.ibm.mashuphub.core.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Calls a plug-in's object with the plug-in's class loader as the thread's context class loader,
 * so that what the plug-in loads by name comes from its own classes.
 */
public class PluginInvocationHandler implements InvocationHandler {

	private final Object target;
	private final ClassLoader loader;

	public PluginInvocationHandler(Object target, ClassLoader loader) {
		this.target = target;
		this.loader = loader;
	}

	/**
	 * Wraps a plug-in object in a proxy of the given interfaces.
	 * @param target the plug-in object.
	 * @param loader the plug-in's class loader.
	 * @param interfaces the interfaces the proxy implements.
	 * @return the proxy.
	 */
	public static Object createPluginInvocationProxy(Object target, ClassLoader loader, Class<?>[] interfaces) {
		ClassLoader cl = loader != null ? loader : target.getClass().getClassLoader();
		return Proxy.newProxyInstance(cl, interfaces, new PluginInvocationHandler(target, cl));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		} finally {
			thread.setContextClassLoader(old);
		}
	}
}
