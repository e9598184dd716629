/*
 * Keeps a process-wide map from thread name to HTTP session, so code running on a request thread
 * can find that request's session without it being passed along. Every method synchronizes on the
 * class, and a later add from a thread with the same name replaces the earlier entry.
 */
package com.ibm.mashuphub.controller;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SessionManager
{    
    /**
     * Created lazily on the first add; until then lookups return null and removals do nothing.
     */
    private static Map<String, HttpSession> sessions = null;

    public static synchronized void addSession(HttpSession session)
    {
    	String threadName = Thread.currentThread().getName();
    	if (sessions == null) {
    		sessions = new HashMap<String, HttpSession>();
    	}
    	sessions.put(threadName, session);
    }

    public static synchronized HttpSession getSession()
    {
    	String threadName = Thread.currentThread().getName();
    	if (sessions != null)
    	{
    		return sessions.get(threadName);
    	}
    	return null;
    }

    public static synchronized void removeSession()
    {
    	removeSession(true);
    }

    /**
     * Unbinds the session from the current thread; invalidates it too when asked.
     */
    public static synchronized void removeSession(boolean invalidate)
    {
    	String threadName = Thread.currentThread().getName();
    	// Nothing bound for this thread: return without touching any session.
    	if (sessions == null || !sessions.containsKey(threadName)) {
    		return;
    	}
    	HttpSession session = sessions.get(threadName);
    	sessions.remove(threadName);
    	if (!invalidate) {
    		return;
    	}
		try {
			session.invalidate();
		} catch (IllegalStateException ise) {
			// session was already invalidated
		}
    }

    static String copyright()
    {
    	return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
}
