/*
 * Serves the built-in login, logout, status and error pages under the /system/http alias and acts
 * as its own HttpContext. Resources are looked up through a privileged call in three places in
 * turn: the class's "/resext/" path, a custom-pages directory on disk, then the class's "/res/"
 * path. GET renders HTML pages through Filter one character at a time and streams other files raw;
 * POST checks credentials through a tracked SimpleLogin service, stores the Authorization in the
 * session, renewed under a new id, and redirects to the page saved under REDIRECT_ATTR, otherwise
 * shows the 401 page. The tracker opened in the constructor is closed in destroy.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.util.tracker.ServiceTracker;

class LoginPage extends HttpServlet implements HttpContext, PrivilegedDispatcher {
  static final String ALIAS = "/system/http" ;
  static final String DO_LOGOUT = ALIAS + "/logout" ;
  static final String DO_LOGIN = ALIAS + "/login" ;
  static final String DO_404 = ALIAS + "/404" ;
  static final String DO_PAGE = ALIAS +"/" ;

  static final String DO_STARTING = ALIAS +"/starting" ;
  static final String DO_BACKUPING = ALIAS +"/backuping" ;
  static final String DO_UPDATING = ALIAS +"/updating" ;
  static final String DO_INITIALIZING = ALIAS +"/initializing" ;
  static final String DO_RESTORING = ALIAS +"/restoring" ;
  static final String DO_VALIDATING = ALIAS +"/validating" ;
  static final String DO_BUSY = ALIAS +"/busy" ;
  static final String DO_STOPPING = ALIAS +"/stopping" ;

  /**
   * Session attribute holding where to go after a successful login; the login and 401 pages set it
   * to "/" when absent, and doPost reads and removes it.
   */
  static final String REDIRECT_ATTR = "DefaultHttpContext.RedirectPage" ;
  static final String PAGE_401 = "401.html" ;
  static final String PAGE_LOGIN = "login.html" ;

  private final SecurityUtil securityUtil = new SecurityUtil() ;
  private final ServiceTracker simpleLoginTracker ;

  private File loginResources ;
  Class loginClass = this.getClass() ;

  LoginPage(BundleContext bc){

    // The tracker is opened at once so login can find a SimpleLogin service from the first
    // request.
    simpleLoginTracker = new ServiceTracker(bc, SimpleLogin.class.getName(), null) ;
    simpleLoginTracker.open() ;

    // Default custom-pages directory under the root resource directory; setLoginResources can
    // replace it later.
    setLoginResources(HttpConstants.rootDirResource + "/custompages") ;

  }

  public void setLoginResources(String dir){
    loginResources = new File(dir) ;
  }

  // -- HttpContext API

  public boolean handleSecurity( HttpServletRequest request, HttpServletResponse response ){
    // Every request is let through, so the login page itself never needs prior authentication.
    return true ;
  }

  public String getMimeType(String name) {
    return null ;
  }

  public URL getResource(String name) {
    try{
      // Runs dispatchPrivileged with name as its first argument; any exception is logged and
      // becomes null, which callers treat as not found.
      return (URL) securityUtil.doPrivileged(this, 0, name) ;
    }catch(Exception e){
      log("[LoginPage] Error reading resource: " + name, e) ;
      return null ;
    }
  }

  public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
    String name = (String) arg1 ;

    URL extRes = loginClass.getResource("/resext/"+ name) ;
    if(extRes != null)
      return extRes ;

    File resource = new File(loginResources, name) ;
    // A file on disk is used only if it is a readable regular file that stays inside
    // loginResources after canonicalisation, so a name such as "../x" is skipped and falls through
    // to "/res/".
    if(resource.canRead() && resource.isFile() && isInside(loginResources, resource))
      return resource.toURL() ;

    return loginClass.getResource("/res/"+ name) ;
  }

  private static boolean isInside(File base, File file) throws IOException {
    // Canonical paths are compared with a trailing separator so a sibling such as "custompages2"
    // does not pass as inside "custompages".
    String basePath = base.getCanonicalPath() ;
    String filePath = file.getCanonicalPath() ;
    if(!basePath.endsWith(File.separator)) basePath = basePath + File.separator ;
    return filePath.startsWith(basePath) ;
  }

  // -- Servlet API

  public void destroy() {
    log("[LoginPage] destroyed") ;
    simpleLoginTracker.close() ;
    super.destroy();
  }

  public void log(String msg) {
    // Falls back to System.out when there is no servlet context yet, e.g. before init.
    if(null != getServletContext()) super.log(msg);
    else System.out.println(msg) ;
  }

  public void log(String msg, Throwable t) {
    if(null != getServletContext()) super.log(msg, t) ;
    else {
      System.out.println(msg);
      t.printStackTrace() ;
    }
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws IOException {
    String base = request.getServletPath() ;
    String path = request.getRequestURI() ;
    // The page name is the URI after the servlet path, e.g. "/login" for "/system/http/login" when
    // the servlet path is "/system/http".
    String name = path.substring(base.length()) ;

    URL url = null ;
    boolean isPage = true ; //else file
    boolean isLogin = false ;

    // A root page has no dot and no slash after the first character: "/login" qualifies,
    // "/img/a.png" does not.
    boolean rootPage = name.indexOf('.') == -1 && name.indexOf('/',1) == -1 ;
    String resName = null ;

    if( rootPage ){
      // -- html page
      if( "/logout".equals(name) ){
        // Logout invalidates the session and then renders the login page; any failure while
        // invalidating is ignored.
        try{ request.getSession().invalidate() ; name = "/login" ; isLogin = true ; }catch( Throwable t ){}
      }else{
        isLogin = "/login".equals(name) ;
      }

      if( name.length() > 0 ){
        // Page "/x" is first tried as "x.html"; if that is absent, "x" itself is served as a raw
        // file.
        url = getResource((resName = name.substring(1)) + ".html") ;
        if(url == null){
          isPage = false ;
          url = getResource(resName) ;

        }
      }
    }else{
      // -- img, src, etc
      if( name.length() > 0 ){
        isPage = false ;
        url = getResource(name) ;
      }
    }

    boolean is404 = false ;
    // Any name that resolves to nothing, including an empty one, is answered with 404.html
    // rendered as a page.
    if(null == url){
      url = getResource("404.html") ;
      is404 = true ;
      isPage = true ;
    }

    // An explicit "/404" request also gets the 404 status, though its page was found normally.
    if( is404 || "/404".equals(name)){
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND) ;
    }

    if( isLogin ){
      // Ensures a redirect target exists for the form post that follows the login page.
      HttpSession session = request.getSession() ;
      if( session.getAttribute(REDIRECT_ATTR) == null ) session.setAttribute(REDIRECT_ATTR, "/") ;
    }

    URLConnection conn = url.openConnection();
    InputStream is = conn.getInputStream();
    try{
      // Pages are decoded as UTF-8 and passed through Filter with caching disabled; other files
      // are copied in 512-byte chunks, with the MIME type taken from the request URI and the
      // length from the connection.
      if(isPage){

        resp.setContentType("text/html; charset=UTF-8");
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
        resp.setHeader("Pragma", "no-cache");

        Filter out = new Filter( request, resp) ;
        Reader in = new java.io.InputStreamReader(is, "UTF-8");
        int ch ;
        while(-1 != (ch = in.read())) out.write(ch);

      }else{

        String mime = HttpConstants.map.getContentTypeFor(request.getRequestURI()) ;
        if(null != mime) resp.setContentType(mime) ;
        resp.setContentLength(conn.getContentLength()) ;

        OutputStream os = resp.getOutputStream();
        int read = -1;
        byte[] buff = new byte[512];
        while ((read = is.read(buff, 0, buff.length)) > -1) {
          os.write(buff, 0, read);
        }

      }
    }finally{
      // Only the input is closed here; the response stream is left open.
      if(is!=null) is.close() ;
    }
  }

  void do401( HttpServletRequest request, HttpServletResponse resp ) throws IOException {
    // Prefers 401.html and falls back to login.html, setting the 401 status and, like the login
    // page, a default redirect target.
    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED) ;

    HttpSession session = request.getSession() ;
    if( session.getAttribute(REDIRECT_ATTR) == null ) session.setAttribute(REDIRECT_ATTR, "/") ;

    URL url = getResource(PAGE_401) ;
    if(url == null) url = getResource(PAGE_LOGIN) ;

    URLConnection conn = url.openConnection();
    InputStream is = conn.getInputStream();
    try{
      resp.setContentType("text/html; charset=UTF-8");
      resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
      resp.setHeader("Pragma", "no-cache");

      Filter out = new Filter( request, resp) ;
      Reader in = new java.io.InputStreamReader(is, "UTF-8");
      int ch ;
      while(-1 != (ch = in.read())) out.write(ch);
    }finally{
      if(is!=null) is.close() ;
    }
  }

  protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException {
    // Credentials come from the parameters u and p; a null Authorization or an exception ends in
    // the 401 page.
    String user = request.getParameter("u") ;
    String pass = request.getParameter("p") ;

    try{
      Authorization auth = login(user, pass) ;
      if( null != auth ){

        renewSession(request) ;
        setAuthorization(request, auth) ;

        HttpSession session = request.getSession() ;
        String redirectUrl = (String)session.getAttribute(REDIRECT_ATTR) ;
        // The saved target is removed so it is used once, defaulting to "/" when none was stored.
        session.removeAttribute(REDIRECT_ATTR) ;
        if(null == redirectUrl) redirectUrl = "/" ;
        response.sendRedirect(redirectUrl) ;
        response.setContentLength(0) ;
        return ;
      }

      log("[LoginPage] No SimpleLogin service!") ;
    }catch( Exception e ){
      log("[LoginPage] Authorization for user " + user + " failed!", e) ;
    }
    do401(request, response) ;
  }

  final Authorization login(String user, String pass){

    // Returns null when no service is tracked or when login throws; the exception is logged, not
    // passed on.
    SimpleLogin simpleLogin = (SimpleLogin) simpleLoginTracker.getService() ;
    Authorization auth = null ;
    if(simpleLogin!=null){
      log("[LoginPage] Trying to authorize user with ID: " + user) ;
      try{
        auth = simpleLogin.login(user, pass) ;
      }catch( Exception e ){
        log("[LoginPage] Authorization for user " + user + " failed!", e) ;
      }
    }
    return auth ;
  }

  /**
   * Before a login is stored, a session that the request named is replaced by a new one under a
   * new id, with its attributes carried over, so an id known before the login gains nothing.
   */
  static final void renewSession( HttpServletRequest request ){
    HttpSession old = request.getSession(false) ;
    if(null == old || !request.isRequestedSessionIdValid()) return ;
    Hashtable attributes = new Hashtable() ;
    for(Enumeration e = old.getAttributeNames(); e.hasMoreElements(); ){
      String name = (String) e.nextElement() ;
      attributes.put(name, old.getAttribute(name)) ;
    }
    old.invalidate() ;
    HttpSession session = request.getSession() ;
    for(Enumeration e = attributes.keys(); e.hasMoreElements(); ){
      String name = (String) e.nextElement() ;
      session.setAttribute(name, attributes.get(name)) ;
    }
  }

  static final void setAuthorization( HttpServletRequest request, Authorization auth){
    // The user name and Authorization go into the session for later requests and into the request
    // for the current one; a null auth changes nothing.
    if(null != auth){
      String user = auth.getName() ;
      HttpSession session = request.getSession() ;
      session.setAttribute("org.osgi.service.http.authentication.remote.user", user) ;
      session.setAttribute("org.osgi.service.useradmin.authorization", auth) ;
      request.setAttribute("org.osgi.service.http.authentication.remote.user", user) ;
      request.setAttribute("org.osgi.service.useradmin.authorization", auth) ;
    }
  }
}
