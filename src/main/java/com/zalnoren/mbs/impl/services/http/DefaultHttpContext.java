/*
 * Default OSGi HttpContext that gates requests behind a shared login page and serves resources
 * from the owning bundle. handleSecurity accepts a request when anonymous connects are allowed,
 * when the session already holds a useradmin Authorization, or when a Basic Authorization header
 * logs in through LoginPage; otherwise it answers with a 302 redirect to /system/http/login.
 * setBundleContext must create the static loginPage with a non-null context before
 * setLoginPageName or Basic logins use it. Resource lookup goes through PrivilegedRunner, which
 * calls back dispatchPrivileged.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;

class DefaultHttpContext  implements HttpContext, PrivilegedDispatcher {
	
	/**
	 * Shared by all instances; null until setBundleContext receives a context.
	 */
	static LoginPage loginPage = null;


	static void setBundleContext(BundleContext bc) {
		if(null != bc){
			loginPage = new LoginPage(bc);
			try {
				// Registers the login page at /system/http, passing it as its own HttpContext;
				// failures are only printed.
				HttpActivator.defHttpServiceFactory.registerServlet("/system/http", loginPage, null, loginPage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// A null context destroys the existing page but keeps the reference.
			if(loginPage != null)
				loginPage.destroy();
		}
	}
	
	static void setLoginPageName(String path){
	    loginPage.setLoginResources(new StringBuffer().append(path).append("/custompages").toString());
	}
	
	
    private Bundle bOwner;

    public DefaultHttpContext(Bundle bundle){
        bOwner = bundle;
    }

    public boolean handleSecurity( HttpServletRequest req, HttpServletResponse res ){
        return handleSecurityBasic(req,res);
    }
    
    static boolean hasAuth(HttpServletRequest req){
        
        Authorization authorization = null;
        Object auth;
    	// getSession() creates a session if the request has none.
    	auth = req.getSession().getAttribute("org.osgi.service.useradmin.authorization");
    	if (auth instanceof Authorization)
    		authorization = (Authorization)auth;
    	// Receives null when the attribute is missing or is not an Authorization.
    	LoginPage.setAuthorization(req, authorization);
    	
    	return null != authorization;
    }

    private static boolean doBasicAuth(HttpServletRequest req){
    	String authValue = req.getHeader("Authorization");
        
        if (authValue != null) {
        	try{
        		// Skips past "Basic " (five letters and a space) to the encoded credentials.
        		authValue = (authValue.substring(authValue.indexOf("Basic") + 6)).trim();
                byte[] data = DefaultHttpContext.asciiGetBytes(authValue);
                data = Base64.decode(data);
               
                if(data == null)
                	return false;
                
                // Decoded credentials use the mbs.http.encoding system property, ISO8859_1 by
                // default, and split at the first colon: "user:pa:ss" gives user "user" and
                // password "pa:ss". Without a colon, substring throws and the catch below returns
                // false.
                String up = new String(data, System.getProperty("mbs.http.encoding","ISO8859_1"));
                int i = up.indexOf(':');
                String u = up.substring(0, i);
                String p = up.substring(i + 1);
                Authorization a = loginPage.login(u, p);
                if (null == a)
                	return false;
                else{
                	// On success, Basic is recorded as the authentication type on both the request
                	// and the session, which is renewed first as for the login page.
                	LoginPage.renewSession(req);
                	LoginPage.setAuthorization(req, a);
                	req.setAttribute("org.osgi.service.http.authentication.type", "Basic");
                	HttpSession ses = req.getSession();
                	ses.setAttribute("org.osgi.service.http.authentication.type", "Basic");
                	
                	return true;
                }
        	} catch(Throwable t){
        		System.out.println("[DefaultHttpContext] Error in authenticate:");
        		t.printStackTrace();
        	}
        }
    	
    	return false;
    }
    
    static boolean handleSecurityBasic(HttpServletRequest req, HttpServletResponse res){
        
        // Short-circuits in order: anonymous mode touches no session, and the Authorization header
        // is parsed only when the session holds no authorization.
        boolean validated = HttpConstants.anonymousConnect 
        					|| hasAuth(req)
        					|| doBasicAuth(req)
        					;
        
        if(!validated){
        	redirectToLogin(req, res);
        }
		return validated;
    }

    static void redirectToLogin(HttpServletRequest req, HttpServletResponse res){
        HttpSession ses = req.getSession();
        // Keeps the first stored return page, and stores none for requests that carry
        // X-Requested-With.
        if (ses.getAttribute("DefaultHttpContext.RedirectPage") == null && req.getHeader("X-Requested-With") == null) {
            String as = req.getHeader("Accept");
            if (as != null && as.indexOf("text/html") != -1) {
                //store the page to return to after login; only for HTML page requests, not ajax calls
                String prevPage = req.getRequestURI();
                ses.setAttribute("DefaultHttpContext.RedirectPage", prevPage);
            }
        } 
        
        try{
            // A 302 with an empty body, pointing at the login alias registered in
            // setBundleContext.
            res.setHeader("Location", "/system/http/login");
            res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
            
            res.setContentLength(0);
            
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /** Converts a string into bytes by taking the low byte of each character.
     */
    private final static byte[] asciiGetBytes(String s) {
        int len = s.length();
        byte [] dest = new byte[len];
        for(int i = 0; i < len; i++){
                // Keeps only the low 8 bits of each char, which loses nothing for the ASCII
                // characters of Base64 text.
                dest[i] = (byte) s.charAt(i);
        }
        return dest;
    }
    

    public URL getResource(String name){
        try{
            // Runs dispatchPrivileged with event type 0 and the name as its first argument; any
            // exception yields null.
            return (URL)
            PrivilegedRunner.doPrivileged(null, 
                    this, 
                    0, 
                    name);
        }catch (Exception ex){
            return null;
        }
    }

    public String getMimeType(String name){
        return null;
    }

    public Object dispatchPrivileged(int eventType, Object object,
            Object object2, Object object3, Object object4) throws Exception {
        String name = (String) object;
        // Ignores the event type and the other arguments and resolves the name through the owning
        // bundle.
        return bOwner.getResource(name);
    }

}
