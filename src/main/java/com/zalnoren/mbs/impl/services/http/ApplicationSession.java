/*
 * Implements a servlet HTTP session whose attributes live in a hashtable and whose lifetime is
 * driven by a shared timer. Creating the session, and each access that is marked, registers it
 * with ServerManager.timer for a notification after the inactive interval. When timer() fires,
 * setInvalid sends unbound events to listener attributes and removes the session from the shared
 * sessions table under its id. Access times move in two steps, so the reported last-accessed time
 * is the one before the current request. Attribute access and several getters throw
 * IllegalStateException once the session is invalid.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class ApplicationSession implements HttpSession, TimerListener {
    /**
     * Default inactive interval in seconds for new sessions: 30 * 60 = 1800, which the timer
     * receives as 1,800,000 ms.
     */
    public static int sessionTimeout = 30 * 60;

    protected int counter = 0;

    /**
     * Maps each attribute name to its value; created with room for 5 entries and a load factor of
     * 0.8, and not cleared when the session is invalidated.
     */
    private Hashtable values = null;
    private String id;
    private long creationTime;
    private long thisAccessTime;
    /**
     * Previous access tick: accessed() moves thisAccessTime here before reading the new tick, so
     * getLastAccessedTime reports the access before the current one.
     */
    private long lastAccessed;
    int inactiveInterval = 0;
    private boolean valid;
    /**
     * Shared table of live sessions keyed by id; setInvalid removes this session from it when
     * asked.
     */
    private Hashtable sessions;
    private Request request;
    /**
     * Cookie carrying the session id, if one is set; setMaxInactiveInterval copies the new
     * interval to its max age.
     */
    Cookie sessionCookie;

    public ApplicationSession(Request request, String id, Hashtable sessions) {
	this.request = request;
	this.sessions = sessions;
	this.id = id;
	this.valid = true;
	values = new Hashtable(5, 0.8F);
	inactiveInterval = sessionTimeout;
	// Reads the first tick and schedules expiry, so valid and inactiveInterval must be set before
	// this call: accessed() only registers with the timer when the session is valid and the
	// interval is positive.
	accessed();
	// Makes creation, current and last access times equal, so isNew stays true until a later
	// access reads a different tick.
	lastAccessed = creationTime = thisAccessTime;
    }

    protected void accessed(String currentAlias) {
	// With alias checking on, a request whose alias equals the session attribute
	// com.zalnoren.session.dontmark.alias leaves access times and expiry untouched; getAttribute
	// throws IllegalStateException here if the session is already invalid.
	if (HttpConstants.checkAliasForLastAccess && currentAlias != null) {
	    String channelAlias = (String) getAttribute("com.zalnoren.session.dontmark.alias");
	    if (channelAlias != null && channelAlias.equals(currentAlias)) {
		if (HttpActivator.LOG_DEBUG)
		    HttpActivator.log.debug(NLS.fmt("[HTTP] Session will be not marked accessed, id {0}, channelAlias {1}, current {2}", id, channelAlias, currentAlias), null);
		return;
	    }
	}
	accessed();
    }

    private final void accessed() {
	lastAccessed = thisAccessTime;
	thisAccessTime = Time.getTick();
	// A non-positive interval means no expiry, so nothing is scheduled; a null timer or a failing
	// registration ends in the RuntimeException that is ignored below.
	if (valid && inactiveInterval > 0) {
	    try {
		// one-shot expiry notification after the inactive interval
		ServerManager.timer.addNotifyListener(this, 5, 0, inactiveInterval * 1000L, 0);
	    } catch (RuntimeException mle) {
	    }
	}
    }

    /**
     * @see javax.servlet.http.HttpSession#getId()
     */
    public String getId() {
	return id;
    }


    /**
     * @see javax.servlet.http.HttpSession#getCreationTime()
     */
    public final long getCreationTime() {
	if (valid)
	    return creationTime;
	throw new IllegalStateException("Method called on an invalid session!"); //$NON-NLS-1$
    }

    /**
     * @see javax.servlet.http.HttpSession#getSessionContext()
     */
    public HttpSessionContext getSessionContext() {
	return null;
    }

    /**
     * @see javax.servlet.http.HttpSession#getLastAccessedTime()
     */
    public long getLastAccessedTime() {
	// Not checked against validity, unlike getCreationTime.
	return lastAccessed;
    }

    /**
     * @see javax.servlet.http.HttpSession#invalidate()
     */
    public void invalidate() {
	if (valid)
	    setInvalid(true, true);
	else
	    throw new IllegalStateException("Method called on an invalid session!"); //$NON-NLS-1$
    }

    protected void setInvalid(boolean removeListener, boolean removeFromTable) {
	// Cleared first so the session reads as invalid while unbound listeners run; an attribute call
	// from a listener then throws, and fireUnBoundEvent swallows that.
	valid = false;
	// Walks keys and values in step so each listener value receives its own name.
	Enumeration keys = values.keys(), attributes = values.elements();
	while (keys.hasMoreElements()) {
	    String name = (String) keys.nextElement();
	    Object value = attributes.nextElement();
	    fireUnBoundEvent(value, name);
	}
	if (removeFromTable)
	    sessions.remove(id);
	// timer() passes false, being called by the notification itself; invalidate() passes true to
	// drop the pending one.
	if (removeListener) {
	    try {
		ServerManager.timer.removeListener(this, 0);
	    } catch (RuntimeException mle) {
	    }
	}
    }

    /**
     * @see javax.servlet.http.HttpSession#isNew()
     */
    public final boolean isNew() {
	if (!valid)
	    throw new IllegalStateException("Method called on an invalid session!"); //$NON-NLS-1$
	return thisAccessTime == creationTime;
    }

    protected final boolean isValid() {
	return valid;
    }

    /**
     * @see javax.servlet.http.HttpSession#putValue(String, Object)
     */
    public final void putValue(String attrId, Object objValue) {
	setAttribute(attrId, objValue);
    }

    /**
     * @see javax.servlet.http.HttpSession#setAttribute(String, Object)
     */
    public final void setAttribute(String attrId, Object obj) {
	if (!valid)
	    throw new IllegalStateException("Method called on an invalid session!"); //$NON-NLS-1$
	// A null value is treated as removal, so any old value gets an unbound event.
	if (obj == null) {
	    removeAttribute(attrId);
	    return;
	}
	// When replacing, the old value is unbound before the new one is stored and bound.
	if (values.containsKey(attrId))
	    fireUnBoundEvent(values.get(attrId), attrId);
	values.put(attrId, obj);
	// Unlike unbinding, an exception from valueBound propagates, after the value is already
	// stored.
	fireBoundEvent(obj, attrId);
    }

    private final void fireBoundEvent(Object obj, String attrId) {
	if (obj instanceof HttpSessionBindingListener)
	    ((HttpSessionBindingListener)obj).valueBound(new HttpSessionBindingEvent(this, attrId));
    }

    private final void fireUnBoundEvent(Object obj, String attrId) {
	if (obj instanceof HttpSessionBindingListener)
	    try {
		((HttpSessionBindingListener)obj).valueUnbound(new HttpSessionBindingEvent(this, attrId));
	    } catch (Throwable th){
	    }
    }

    /**
     * @see javax.servlet.http.HttpSession#getValue(String)
     */
    public final Object getValue(String attrId) {
	return getAttribute(attrId);
    }

    /**
     * @see javax.servlet.http.HttpSession#getAttribute(String)
     */
    public final Object getAttribute(String attrId) {
	if (!valid)
	    throw new IllegalStateException("Method called on an invalid session!"); //$NON-NLS-1$
	return values.get(attrId);
    }

    /**
     * @see javax.servlet.http.HttpSession#getValueNames()
     */
    public final String[] getValueNames() {
	// Sized from the table, then filled through getAttributeNames, which throws if the session is
	// invalid.
	String[] names = new String[values.size()];
	int i = 0;
	Enumeration valNames = getAttributeNames();
	while (valNames.hasMoreElements())
	    names[i++] = (String) valNames.nextElement();
	return names;
    }

    /**
     * @see javax.servlet.http.HttpSession#removeValue(String)
     */
    public final void removeValue(String attrId) {
	removeAttribute(attrId);
    }

    /**
     * @see javax.servlet.http.HttpSession#setMaxInactiveInterval(int)
     */
    public final void setMaxInactiveInterval(int anInterval) {
	// Unlike the getter, a call on an invalid session is ignored rather than rejected.
	if (!valid)
	    return;
	inactiveInterval = anInterval;
	Timer timer = ServerManager.timer;
	if (timer != null) {
	    try {
		// A positive interval in seconds is scaled to ms and registered again; zero or a negative
		// value removes this listener from the timer, leaving no expiry.
		if (inactiveInterval > 0)
		    timer.addNotifyListener(this, 5, 0, inactiveInterval * 1000L, 0);
		else
		    timer.removeListener(this, 0);
	    } catch (RuntimeException mle) {
	    }
	}
	if (sessionCookie != null) {
	    // Under the servlet Cookie API, a negative max age keeps the cookie only for the browser
	    // session and zero deletes it.
	    sessionCookie.setMaxAge(anInterval);
	}
    }

    /**
     * @see javax.servlet.http.HttpSession#getMaxInactiveInterval()
     */
    public final int getMaxInactiveInterval() {
	if (!valid)
	    throw new IllegalStateException("Method called on an invalid session!"); //$NON-NLS-1$
	return inactiveInterval;
    }

    /**
     * @see javax.servlet.http.HttpSession#getAttributeNames()
     */
    public final Enumeration getAttributeNames() {
	if (!valid)
	    throw new IllegalStateException("Method called on an invalid session!"); //$NON-NLS-1$
	return values.keys();
    }

    /**
     * @see javax.servlet.http.HttpSession#removeAttribute(String)
     */
    public final void removeAttribute(String attrId) {
	if (!valid)
	    throw new IllegalStateException("Method called on an invalid session!"); //$NON-NLS-1$
	// A null name is ignored; a missing name yields a null value, which fires no event.
	if (attrId != null) {
	    Object obj = values.remove(attrId);
	    fireUnBoundEvent(obj, attrId);
	}
    }

    /**
     * @see com.zalnoren.util.timer.TimerListener#timer(int)
     */
    public void timer(int eventType) {
	// Expiry invalidates the session and drops it from the table without touching the timer.
	setInvalid(false, true);
    }

    /**
     * @see javax.servlet.http.HttpSession#getServletContext()
     */
    public final ServletContext getServletContext() {
	return request.getServletContext();
    }

}
