/*
 * Keeps one process-wide, ranking-ordered array of registered servlet filters and runs each
 * request through it. Registration and removal change the array under the `synch` lock. Dispatch
 * copies the array reference and length under that lock, sets `f_shared`, and walks its copy
 * unlocked. Once `f_shared` is set, the next register or unregister builds a fresh array instead
 * of editing the one a running chain holds. Each running chain is kept in `chains`, so a filter
 * removed while a chain holds it is destroyed later, after a retry count runs out. `close()` marks
 * the manager closed, after which every entry point refuses or ignores calls.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.TimerRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

class FiltersManagerImpl implements FiltersManager {
	/**
	 * Source of the ids given to each new filter config, read and incremented only under `synch`.
	 */
	static long fid = 0;
    static Object synch = new Object();
    static boolean closed = false;
    /**
     * Sorted by descending ranking; only the first `filters_len` slots are live, and the tail is
     * null or unused capacity.
     */
    static FilterConfigImpl[] filters;
    static int filters_len = 0;
    /**
     * Set to true when `dispatch` hands the current array to a chain; while true, writers must
     * copy rather than shift elements in place.
     */
    static boolean f_shared = false;
    /**
     * Change counter bumped by every register and unregister, so `registerFilter` can tell whether
     * the array moved between its two locked sections.
     */
    static int mod = 0;
    /**
     * Chains currently executing, consulted by `checkChains` to see whether a removed filter is
     * still in use.
     */
    static ArrayList chains = new ArrayList();

    //instance related
    Bundle owner; 

    FiltersManagerImpl(Bundle b) {
        owner = b;
    }
    
    /**
     * Allocates the array with 10 slots; it must run before any register or unregister, since both
     * read `filters.length` and `close()` leaves `filters` null.
     */
    static void init() {
        filters = new FilterConfigImpl[10];
        f_shared = false;
        filters_len = 0;
        closed = false;
    }
    
    public void registerFilter(javax.servlet.Filter filter, String pattern,
            Dictionary initParams, int ranking, HttpContext context) 
            throws ServletException {
        if (filter == null) 
            throw new IllegalArgumentException("Filter is null!");
        if (pattern == null) 
            throw new IllegalArgumentException("Pattern is null!");

        // These locals shadow the static fields: `mod` records the counter seen in the first
        // locked section, and `fid` takes the id reserved there.
        int mod = 0;
        int insertIndex = -1;
        long fid = -1;
        
        synchronized(synch) {
            if (closed)
                throw new ServletException("Http Service Closed!");
            
            mod = FiltersManagerImpl.mod;
            // Rejects the same filter instance twice and finds the first entry with a strictly
            // lower ranking; equal rankings keep registration order. For example, rankings [5,3,3]
            // with a new 4 give index 1, a new 3 gives index 3, and a new 10 gives index 0.
            for(int i=0; i<filters_len; i++) {
                if (filters[i].filter == filter) 
                    throw new ServletException(
                        "Filter instance already registered");
                if (insertIndex == -1 && ranking > filters[i].ranking)
                    insertIndex = i;
            }
            if (insertIndex == -1)
                insertIndex = filters_len;
            
            fid = FiltersManagerImpl.fid++;
        }

        // The context and config are built outside the lock; a null context is replaced by a
        // default context tied to the owning bundle.
        ServletContextImpl scontext = new ServletContextImpl((context == null) 
            ? new DefaultHttpContext(owner) : context, HttpActivator.defHttpServiceFactory);
        
        /* we are cloning the initParams so that the user can't modify them in runtime  */
        Hashtable local_initParams = new Hashtable(10); 
        if (initParams != null) {
            Enumeration e = initParams.keys();
            Object key, value;
            while(e.hasMoreElements()) {
                key = e.nextElement();
                value = initParams.get(key);
                // Only entries whose key and value are both Strings are copied; any other entry is
                // silently dropped.
                if (key instanceof String && value instanceof String)
                    local_initParams.put(key, value);
            }
        }
        FilterConfigImpl fconfig = new FilterConfigImpl(filter, pattern, 
            local_initParams, ranking, scontext, fid, owner);
        synchronized(synch) {
            // close() ran while the lock was released: the filter is destroyed, not added.
            if (closed) {
                filter.destroy();
                throw new ServletException("Http Service Closed!");
            }
            // Another thread changed the array while the lock was released, so the duplicate check
            // and the insert index are worked out again before inserting.
            if (mod != FiltersManagerImpl.mod) {
                //validate again after unlock
                insertIndex = -1;
                for(int i=0; i<filters_len; i++) {
                    if (filters[i].filter == filter) 
                        throw new ServletException(
                            "Filter instance already registered");
                    if (insertIndex == -1 && ranking > filters[i].ranking)
                        insertIndex = i;
                }
                if (insertIndex == -1)
                    insertIndex = filters_len;
            }
            // A full array grows by 10 slots, and a shared array is copied at the same size;
            // either way the new element goes in at `insertIndex` and the rest are copied around
            // it.
            if (filters_len == filters.length || f_shared) {
                //init a new array            
                FilterConfigImpl[] tmp = 
                    new FilterConfigImpl[(filters_len == filters.length) 
                        ? filters.length + 10 : filters.length];
                tmp[insertIndex] = fconfig;
                if (insertIndex == 0)
                    System.arraycopy(filters, 0, tmp, 
                        1, filters_len);
                else {
                    System.arraycopy(filters, 0, tmp, 
                        0, insertIndex);
                    System.arraycopy(filters, insertIndex, tmp, insertIndex + 1,
                        filters_len - insertIndex);
                }
                filters = tmp;
                f_shared = false;
            } else {//filters.length - filters_len must + 1 at least!
                //modify filters array, must at least + 1
                if (insertIndex != filters_len) 
                    System.arraycopy(filters, insertIndex, filters, 
                        insertIndex + 1, filters_len - insertIndex);
                // Enough spare capacity exists and no chain holds this array, so the tail is
                // shifted right by one in place.
                filters[insertIndex] = fconfig;
            }
            filters_len++;
            FiltersManagerImpl.mod++;
        }
    }

    public void unregisterFilter(javax.servlet.Filter filter) {
        unreg(filter);
    }
    
    /**
     * Static so that `close(Bundle)` can remove filters without a manager instance; it does
     * nothing after close or when the filter is not registered.
     */
    static void unreg(javax.servlet.Filter filter) {
        boolean destroy = false;
        synchronized(synch) {
            if (closed)
                return;
            
            for(int i=0; i<filters_len; i++) {
                if (filters[i].filter == filter) {
                    FilterConfigImpl removed = filters[i];
                    // The array shrinks by 10 when at least 20 slots are free before removal, e.g.
                    // length 40 with 20 live gives a new length of 30 holding 19 entries.
                    if (filters.length - filters_len >= 20 || f_shared) {
                        //init a new array
                        FilterConfigImpl[] tmp = 
                            new FilterConfigImpl[(filters.length - filters_len >= 20) 
                                ? filters.length - 10 : filters.length];
                        if (i == filters_len - 1) {
                            System.arraycopy(filters, 0, tmp, 0, 
                                filters_len - 1);
                        } else {
                            if (i > 0)
                                System.arraycopy(filters, 0, tmp, 0, i);
                            System.arraycopy(filters, i+1, tmp, i, 
                                filters_len - (i+1));
                        }
                        filters = tmp;
                        f_shared = false;
                    } else {//filters.length - filters_len must - 1  at least!
                        //modify filters array, must at least - 1
                        if (i != filters_len - 1) {
                            System.arraycopy(filters, i + 1, filters, 
                                i, filters_len - (i+1));
                        }
                        //remove reference
                        filters[filters_len - 1] = null;
                    }
                    filters_len--;
                    mod++;
                    // With no running chains the filter is destroyed at once; otherwise
                    // `checkChains` decides. `destroy()` is called only after the lock is
                    // released.
                    destroy =  chains.size() == 0 
                        || checkChains(new FilterDestroyListener(removed), 0);
                    break;
                }
            }
        }
        if (destroy)
            filter.destroy();
    }
    
    /**
     * Searches the running chains for the removed config. If none holds it, the result is true. If
     * one does and the incremented count is still 3 or less, it passes `listener` and the count to
     * `TimerRef.notifyAfter` with 5000 and returns false, so destroy is skipped for now. Past 3,
     * it logs a warning and returns true.
     */
    static boolean checkChains(FilterDestroyListener listener, int count) {
        FilterConfigImpl[] tmp = null;
        for(int i=0; i<chains.size(); i++) {
            tmp = ((FilterChainImpl) chains.get(i)).filters; 
            for(int j=0; j<tmp.length; j++) {
                if (tmp[j] == listener.filter) {
                    if (++count > 3) {
                        HttpActivator.log.warning(NLS.fmt("Removing blocked filter {0}", tmp[j]), null);
                        return true;
                    } else {
                        TimerRef.notifyAfter(listener, 5000, count);
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    static void dispatch(HttpServletRequestImpl http_req, 
            HttpServletResponseImpl http_resp) 
            throws IOException, ServletException {
        FilterConfigImpl[] filters = null;
        int filters_len = 0;
        synchronized(synch) {
            if (closed)
                throw new ServletException("Http Service Closed!");
            filters = FiltersManagerImpl.filters;
            filters_len = FiltersManagerImpl.filters_len;
            // Marks the snapshot as shared so concurrent writers will not shift elements under
            // this request's chain.
            f_shared = true;
        }
        if (filters_len == 0) {
        	http_resp.response.defaultResponse(http_req, http_req, http_resp);
        } else {
        	HttpServletRequest req = http_req;
        	// Requests whose alias properties are `ServletProperties` are wrapped before entering
        	// the chain.
        	if (http_req.request.aliasProps instanceof ServletProperties)
        		req = new HttpServletRequestWrapper(req, null, null, null, null);
        		
            FilterChainImpl chain = new FilterChainImpl(filters, filters_len, 
                http_req, http_resp);
            // Registering the chain lets `unreg` see filters in use; the finally block removes it
            // even when a filter throws.
            synchronized(synch) {
                chains.add(chain);
            }
            try {
                chain.doFilter(req, http_resp);
                //verify problems
                if (chain.index < chain.filters_len) { // problem
                	// A status of -1 is treated as no response status set: the basic security
                	// handler runs, and a 404 is sent if it returns true. Otherwise the status
                	// already set is sent as an error.
                	if (http_resp.response.status == -1) {
                        if (DefaultHttpContext.handleSecurityBasic(http_req, http_resp))
                        	http_resp.response.send404(http_req, http_resp);
                	} else {
                        //sending a default error message to the client
                		http_resp.response.sendError(http_resp.response.status, "No message");
                	}
                }
            } finally {
                synchronized(synch) {
                    chains.remove(chain);
                }
            }
        }
    }
    

    static void close() {
        synchronized(synch) {
            closed = true;
        }
        // Runs outside the lock; `closed` is already true, so `dispatch` and `registerFilter`
        // throw and `unreg` returns early.
        for(int i=0; i<filters_len; i++) {
            //no chain could have taken any filters because closed is true
            filters[i].filter.destroy();
        }
        filters = null;
        f_shared = false;
        filters_len = 0;
    }
    
    static void close(Bundle owner) {
    	// Collects the bundle's filters under the lock, then removes them one by one through
    	// `unreg`. Any throwable ends the loop and is logged with the last filter tried, so the
    	// remaining filters stay registered.
    	ArrayList toClose = new ArrayList(10);
    	javax.servlet.Filter f = null; 
    	synchronized(synch) {
            for(int j=0; j<filters_len; j++) 
                if (filters[j].owner == owner)
                	toClose.add(filters[j].filter);
        }
        try {
        	for(int i=0; i<toClose.size(); i++) 
        		unreg(f = (javax.servlet.Filter) toClose.get(i));
        } catch (Throwable t) {
        	HttpActivator.log.warning(NLS.fmt("Exception while calling destroy() on Filter {0}",
        		f), t);
        }
    }
}
