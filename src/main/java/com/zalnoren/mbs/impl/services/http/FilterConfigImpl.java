/*
 * Holds one registered servlet Filter with its regex, ranking, init parameters and servlet
 * context, and serves as that filter's FilterConfig. doFilter runs the filter only for requests
 * whose URI fully matches the regex and that pass the context's security check; a matching request
 * that fails the check ends with the context's answer, and all other requests go straight down the
 * chain.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;

class FilterConfigImpl implements FilterConfig{
	String id;
	int ranking;
	javax.servlet.Filter filter;
	Hashtable local_initParams;
	ServletContextImpl scontext;
	Pattern pattern;
	Bundle owner;
	
	FilterConfigImpl(javax.servlet.Filter filter, String pattern, Hashtable localInitParams, int ranking, 
			ServletContextImpl scontext, long fid, Bundle owner) throws ServletException {
		this.filter = filter;
		// Compiled once here; an invalid regex throws PatternSyntaxException before init runs.
		this.pattern = Pattern.compile(pattern);
		this.local_initParams = localInitParams;
		this.ranking = ranking;
		this.scontext = scontext;
		// The name is servlet_filter_ followed by fid, for example servlet_filter_7 for fid 7.
		id = "servlet_filter_" + fid;
		this.owner = owner;
		// Runs last, so the filter sees a fully filled config; a ServletException from init aborts
		// construction.
		filter.init(this);
	}
    
    /**
     * @see javax.servlet.FilterConfig#getFilterName()
     */
    public String getFilterName() {
        return id;
    }
    /**
     * @see javax.servlet.FilterConfig#getInitParameter(String)
     */
    public String getInitParameter(String paramName) {
    	return (String)local_initParams.get(paramName);
    }
    /**
     * @see javax.servlet.FilterConfig#getInitParameterNames()
     */
    public Enumeration getInitParameterNames() {
        return local_initParams.keys();
    }
    /**
     * @see javax.servlet.FilterConfig#getServletContext()
     */
    public ServletContext getServletContext() {
        return scontext;
    }
    
    void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChainImpl chain) throws ServletException, IOException{
        String reqPath = req.getRequestURI();
        if(reqPath == null)
            reqPath = "/";
    	// matches() needs the whole URI: the pattern /app/.* accepts /app/x but not /app.
    	if (pattern.matcher(reqPath).matches()){
            // A failed security check ends the request with the answer the context wrote, such as
            // a redirect to the login page, and the filter is not called.
            if(!scontext.httpContext.handleSecurity(req, res)){
                return;
            }
            filter.doFilter(req, res, chain);
        } 
        else
            chain.doFilter(req, res);
    }
}
