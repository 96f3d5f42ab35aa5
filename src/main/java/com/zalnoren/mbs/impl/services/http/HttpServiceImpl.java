/*
 * Implements a per-bundle HTTP service that records servlet and resource registrations in tables
 * owned by the shared HttpServiceFactory, and also lets callers push raw HTTP through the server
 * as streams, sockets or byte arrays. To register, the alias is checked with checkAlias, each
 * HttpContext is mapped to one ServletContextImpl in factory.contexts, and a servlet is
 * initialised under its own resource context before its properties go into factory.aliases. To
 * unregister, the caller's bundle id must match, the servlet is destroyed, its temp directory is
 * deleted, and then the context, alias and alternative entries are removed. When
 * HttpActivator.security is set, request processing and directory deletion run through
 * PrivilegedRunner with the shared security_runner and a numeric action code.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.impl.services.http.jsp.JspFactoryImpl;
import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.mbs.services.http.jsp.JspServletBase;
import com.zalnoren.util.io.Remote;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Each instance is bound to one bundle, and every registration it creates carries that bundle's
 * id, which unregister later compares against.
 */
class HttpServiceImpl implements HttpService, HttpHelper, Remote {
  //url separator
  private static final String URL_SEP = "/";
  private static final char URL_SEP_CHAR = '/';
  /**
   * Supplies both the id stamped on registrations and the bundle passed to any default context
   * created here.
   */
  private Bundle bundleOwner;
  HttpServiceFactory factory;

  /**
   * Static, so a page set through any instance replaces the value seen by all instances.
   */
  static String redirect = null;

  /**
   * The integer passed with it selects the action: this class passes 0 from getHttpOutput, 1 when
   * running a ThreadProcess and 3 when deleting a temp directory.
   */
  static HttpPrivRunner security_runner = new HttpPrivRunner();

  HttpServiceImpl(HttpServiceFactory factory, Bundle bundleOwner) {
    this.factory = factory;
    this.bundleOwner = bundleOwner;
  }

  /**
   * Registers a resource for the alias and uses the specified <code>httpContext</code>.
   * <br/>If <code>null</code> is used as <code>httpContext</code> parameter the
   * <code>httpService</code> will use a default <code>httpContext</code>
   * created for the owner bundle.
   * <p/>IllegalArgumentException is thrown:
   * <ul>
   * <li/>alias MUST be not <code>null</code>, <code>name</code> MUST NOT be <code>null</code><br/>
   * and must not end with '/'.
   * </ul>
   * If the alias is already registered NamespaceException is thrown.
   */
  public void registerResources(String alias, String name, HttpContext ctx)
      throws NamespaceException, IllegalArgumentException {

    //check the alias fot 'heuristic' correctness
    checkAlias(alias, factory);

    //check the name for 'heuristic' correctness
    if(name != null) {
      // The length check lets a name of exactly "/" through, while "/www/" is rejected; an empty
      // name "" also passes.
      if(name.length() > 1 && name.charAt(name.length() - 1) == URL_SEP_CHAR) {
        throw new IllegalArgumentException("Name MUST not be null and  MUST NOT end with '/'!");
      }
    }
    else {
      // A null name gets the same message as one ending in '/'.
      throw new IllegalArgumentException("Name MUST not be null and  MUST NOT end with '/'!");
    }

    //check the context
    //if the context is null use the default one
    if(ctx == null) {
      // A new DefaultHttpContext is built for the owning bundle on each registration that passes
      // null.
      ctx = new DefaultHttpContext(bundleOwner);
    }

    //puts the new registration in the Hashtable
    factory.aliases.put(alias, new ResourceProperties(alias, name, ctx, bundleOwner.getBundleId()));

    //logging
    if(HttpActivator.LOG_DEBUG) {
      // The message is formatted only when debug logging is on.
      HttpActivator.log.debug(NLS.fmt("[HTTP] Resource registered at \"{0}\"", alias), null);
    }

  }


  /**
   * Static so the static servlet registration path can use it with any factory, not just this
   * instance's.
   */
  static final void checkAlias(String alias, HttpServiceFactory factory)
      throws IllegalArgumentException, NamespaceException {
    // Because && binds tighter than ||, this accepts "/" alone, or any alias that starts with "/"
    // and does not end with "/": "/a" passes, while "/a/", "a" and null all fail. Once valid, the
    // alias is also checked against factory.aliases for duplicates; system_aliases is not
    // consulted here.
    if(alias != null && (alias.equals(URL_SEP) || !alias.endsWith(URL_SEP) && alias.startsWith(URL_SEP))) {

      //checks if the alias is already registered
      if(factory.aliases.containsKey(alias)) {
        throw new NamespaceException(NLS.fmt("Alias \"{0}\" is already registered", alias));
      }
    }
    else {
      throw new IllegalArgumentException("Alias MUST start with '/' and  MUST NOT end with '/'!");
    }
  }


  /**
   * Stores the page in the static redirect field shared by every instance.
   */
  public void setRedirectPage(String page) {
    redirect = page;
  }


  /**
   * Registers a servlet into the HttpService.
   * <br/>Servlet's init(ServletConfig config) method is called with configuration
   * that contains the servlet's ServletContext and initialization parameters (<code>initparams</code>).
   * <p>
   * Note that init(ServletConfig config) method of the servlet is called during this method
   * call with particular configuration.
   * <p/>IllegalArgumentException is thrown:<br/>
   * <li/>alias MUST be not <code>null</code>, start with '/' and MUST NOT
   * end with '/'
   * <p/>If servlet is already registered ServletExceptions is thrown.
   */
  public void registerServlet(String alias, Servlet servlet, Dictionary initparams, HttpContext ctx)
      throws NamespaceException, IllegalArgumentException, ServletException {
    // Ordinary bundle registrations pass sys=false, so they are never recorded in the system alias
    // table.
    registerServlet0(alias, false, servlet, initparams, ctx, factory, bundleOwner);
  }


  /**
   * Shared by the public registerServlet and by callers that pass sys=true, which additionally
   * records the registration in HttpServiceFactory.system_aliases.
   */
  static void registerServlet0(String alias, boolean sys, Servlet servlet, Dictionary initparams, HttpContext ctx,
      HttpServiceFactory factory, Bundle bundleOwner)
      throws NamespaceException, IllegalArgumentException, ServletException {

    //check the alias for 'heuristic' correctness
    checkAlias(alias, factory);

    //check if servlet is already registered
    if(HttpServiceImpl.servletAlreadyRegistered(servlet, factory)) {
      // A servlet instance matching, by equals, one already registered under any alias is refused,
      // so one object cannot serve two aliases.
      throw new ServletException("Servlet already registered");
    }
    //check the context
    //if the context is null use the default one
    if(ctx == null) {
      ctx = new DefaultHttpContext(bundleOwner);
    }

    // One ServletContextImpl is kept per HttpContext, so servlets registered with the same
    // HttpContext share a servlet context; the lookup uses the HttpContext's equals and hashCode.
    ServletContextImpl servletCtx = (ServletContextImpl) factory.contexts.get(ctx);

    if(servletCtx == null) {
      servletCtx = new ServletContextImpl(ctx, factory);
      factory.contexts.put(ctx, servletCtx);
    }

    ServletProperties servletProps = new ServletProperties(alias, servlet, initparams, ctx, bundleOwner.getBundleId());
    ServletConfigImpl servletConfig = new ServletConfigImpl(servletProps, servletCtx);

    String oldCtx = null;
    // oldCtx stays null when no resource manager exists, which is what tells the finally block
    // whether to switch back.
    if(HttpActivator.resman != null) {
      //switch context before servlet's init() method is called
      oldCtx = HttpActivator.resman.switchToObjectContext(servlet);
    }

    try {
      //Init the servlet with its configuration

      if(servlet instanceof JspServletBase) {
        //set taglibs pool

        JspServletBase._jspTagPool = JspFactoryImpl.tagPool;
      }
      // init runs before the alias is stored, so if it throws, no alias entry is added, although a
      // context created just above stays in factory.contexts.
      servlet.init(servletConfig);

      //Save this registration in the Hashtable
      factory.aliases.put(alias, servletProps);

      // The system table is static and so is visible to every factory, which
      // servletAlreadyRegistered relies on.
      if(sys) {
        HttpServiceFactory.system_aliases.put(alias, servletProps);
      }

      //register the alternative locations

      factory.addAlternativeRegistrations(alias, servletProps);

      //logging
      if(HttpActivator.LOG_DEBUG) {
        HttpActivator.log.debug(NLS.fmt("[HTTP] Servlet registered at \"{0}\"", alias), null);
      }
    }
    finally {
      // Restoring in finally puts the previous context back even when init throws.
      if(oldCtx != null) {
        //return the context
        HttpActivator.resman.switchToContext(oldCtx);
      }
    }
  }


  //unregister the alternative locations of the foregoing alias

  static final void unregisterAlternatives(String alias, HttpServiceFactory factory) {
    //retrieve all alternative locations of foregoing alias
    String[] alternatives = (String[]) factory.aliasToAlternatives.get(alias);

    // Aliases with no recorded alternatives need no further work.
    if(alternatives == null) {
      return;
    }
    //unregister
    for (int i = 0; i < alternatives.length; i++) {
      // Only the alternative aliases are removed from factory.aliases; the primary alias is
      // removed by the caller.
      factory.aliases.remove(alternatives[i]);
    }

  }


  //Checks if servlet was alredy registered
  static final boolean servletAlreadyRegistered(Servlet servlet, HttpServiceFactory factory) {
    //checks all servlet properties

    Enumeration e = factory.aliases.elements();
    // A linear scan over all registrations; resource entries are skipped because only
    // ServletProperties hold a servlet.
    while (e.hasMoreElements()) {
      AliasProperties ap = (AliasProperties) e.nextElement();
      if(ap instanceof ServletProperties && servlet.equals(((ServletProperties) ap).servlet)) {
        return true;
      }
    }

    //if it is not the default factory checks the system aliases

    if(!factory.def_factory) {
      // Factories other than the default also check system registrations, so a servlet already
      // registered as a system servlet cannot be registered again through a bundle's service.
      e = HttpServiceFactory.system_aliases.elements();
      while (e.hasMoreElements()) {
        AliasProperties ap = (AliasProperties) e.nextElement();
        if(ap instanceof ServletProperties && servlet.equals(((ServletProperties) ap).servlet)) {
          return true;
        }

      }
    }
    return false;

  }


  /**
   * Unregisters the Alias and all other information used by this HTTP Service for this
   * servlet or a resource.
   * <br/>Calls the servlet's destroy() method, deletes servlet's temp directory.
   * Cleans all data set up. The servlet's destroy() is not called if the registration
   * was for resources.
   * <br/>IllegalArgumentException is thrown if the Alias does not correspond to any registration
   * or the method is called by other bundle than registration is bind to.
   */
  public final void unregister(String alias)
      throws IllegalArgumentException {

    // Entries are cast to AliasPropertiesImpl because the bundle id, alias and context needed
    // below are fields of that class.
    AliasPropertiesImpl aliasProps = (AliasPropertiesImpl) factory.aliases.get(alias);
    if(aliasProps == null) {
      throw new IllegalArgumentException(NLS.fmt("No such alias - \"{0}\"", alias));
    }

    //check if unregister is called from correct bundle
    long bId = bundleOwner.getBundleId();
    // Only the bundle whose id was stamped at registration may unregister; a call from another
    // bundle's service instance fails here before anything is removed.
    if(bId != aliasProps.bId) {
      throw new IllegalArgumentException(NLS.fmt("Alias \"{0}\" has not been registered by bundle with id {1}",
          alias, Long.toString(bId)));
    }


    // Resource registrations skip this whole block, so destroy and temp-directory cleanup apply
    // only to servlets.
    if(aliasProps instanceof ServletProperties) {
      ServletProperties servletProps = (ServletProperties) aliasProps;

      String oldCtx = null;

      if(HttpActivator.resman != null) {
        // The servlet's resource context is active during destroy, as it was during init.
        oldCtx = HttpActivator.resman.switchToObjectContext(servletProps.getServlet());
      }

      try {
        // destroy runs before the temp directory is deleted, giving the servlet a chance to finish
        // with its files.
        servletProps.servlet.destroy();

        // The ServletContextImpl is looked up by the registration's HttpContext, the same key used
        // when the servlet was registered.
        ServletContextImpl servletCtx = (ServletContextImpl) factory.contexts.get(aliasProps.httpCtx);

        if(servletCtx != null) {
          //Flush  temp directory if any

          File tempDir = (File) servletCtx.getAttribute("javax.servlet.context.tempdir");

          // No directory attribute means there is nothing to delete.
          if(tempDir != null) {
            //with security use the privileged call

            if(HttpActivator.security) {
              try {
                // Action code 3 with this instance and the directory; any failure, including a
                // permission error, is swallowed so unregistration continues.
                PrivilegedRunner.doPrivileged(null, security_runner,
                    3, this, tempDir, null, null);
              }
              catch (Throwable t) {
                //failure to delete the temp directory is ignored
              }
            }
            else {
              // Without security the directory is removed directly on the calling thread.
              deleteDir(tempDir);
            }
          }
        }
      }
      finally {
        // The previous resource context is restored even if destroy throws.
        if(oldCtx != null) {
          //return old context
          HttpActivator.resman.switchToContext(oldCtx);
        }
      }

      //set servletContext as null so it can be garbage collected

      ServletConfig servletConfig = servletProps.servlet.getServletConfig();
      // Only configs built by this service expose the servletContext field, so other ServletConfig
      // types are left alone.
      if(servletConfig instanceof ServletConfigImpl) {
        ((ServletConfigImpl) servletConfig).servletContext = null;
      }
    }

    // Removes both the alias entry and the factory.contexts entry keyed by this registration's
    // HttpContext.
    unregisterNoDestroy(aliasProps);

    //unregister in these alternative locations

    unregisterAlternatives(alias, factory);

    //needed for gc
    aliasProps.httpCtx = null;

  }


  /**
   * Deletes depth-first: entries that are not plain files are recursed into before the directory
   * itself is removed, and every delete result is ignored. If dir is not a directory, list()
   * returns null and only the final delete is tried.
   */
  final void deleteDir(File dir) {
    String[] files = dir.list();
    File f = null;

    if(files != null) {
      for (int i = 0; i < files.length; i++) {
        f = new File(dir, files[i]);

        if(f.isFile()) {
          f.delete();
        }
        else {
          //recursively delete deeper dirs
          deleteDir(f);
        }
      }
    }

    //delete the dir itself
    dir.delete();
  }


  /**
   * Creates default HTTP context.
   */
  public final HttpContext createDefaultHttpContext() {
    // Each call returns a new context bound to this instance's owning bundle.
    return new DefaultHttpContext(bundleOwner);
  }


  /**
   * Unregister all services for specified bundle id.
   */
  public final void close(long id) {
    // Removes every registration stamped with the given bundle id without calling destroy or
    // touching temp directories or alternative aliases.
    Enumeration e = factory.aliases.elements();

    AliasPropertiesImpl aliasProps;
    while (e.hasMoreElements()) {
      aliasProps = (AliasPropertiesImpl) e.nextElement();
      if(id == aliasProps.bId) {
        unregisterNoDestroy(aliasProps);
      }
    }
  }


  //Unregisters httpContext and alias associated with the passed
  //aliasProps

  private void unregisterNoDestroy(AliasPropertiesImpl aliasProps) {
    //removes the httpCtx
    factory.contexts.remove(aliasProps.httpCtx);
    //removes the alias
    factory.aliases.remove(aliasProps.alias);
    //logging
    if(HttpActivator.LOG_DEBUG) {
      // Logged only when debug logging is on.
      HttpActivator.log.debug(NLS.fmt("[HTTP] Alias \"{0}\" unregistered", aliasProps.alias), null);
    }
  }


  /**
   * Exposes HttpHelper as the single remote interface.
   */
  public final Class[] remoteInterfaces() {
    return new Class[] {HttpHelper.class};
  }


  /**
   * Processes incoming HTTP request.
   * The response will be written into the passed OutputStream.
   * The control of the stream and the socket closing is responsibility of
   * the user.
   * @param is stream from the socket.
   * @param os stream to write the response into.
   * @param isSecure must be <code>true</code> if the secure http is used.
   */
  public final void process(InputStream is, OutputStream os, boolean isSecure) {
    // Keeps the service's own privileges by passing useCallerPrivileges=false.
    process(is, os, isSecure, false);
  }


  /**
   * The request runs synchronously in the calling thread; the streams are neither opened nor
   * closed here.
   */
  public void process(InputStream is, OutputStream os, boolean isSecure, boolean useCallerPrivileges) {
    //process the added stream to the server
    ThreadProcess tp = new ThreadProcess(is, os, isSecure, factory.serverManager);

    //if security use doPrivileged call
    if(HttpActivator.security) {
      try {
        if(useCallerPrivileges) {
          // The caller's AccessControlContext is stored on the ThreadProcess only when asked for;
          // otherwise tp.acc is left untouched.
          tp.acc = AccessController.getContext();
        }
        // Action code 1 runs the ThreadProcess; any exception it raises is swallowed, so the
        // caller gets no error signal.
        PrivilegedRunner.doPrivileged(null, security_runner, 1, tp);
      }
      catch (Exception pe) {
        //errors are ignored
      }
    }
    else {
      //else just run the ThreadProcess
      tp.run();
    }
  }


  /**
   * Processes incoming request over specified socket.
   */
  public void process(Socket socket, boolean isSecure)
      throws IOException {

    //process the request from the socket
    ThreadProcess tp = new ThreadProcess(socket, isSecure, factory.serverManager);

    //if security use doPrivileged call
    if(HttpActivator.security) {
      try {
        // Same action code 1 as the stream variant, but here errors are passed to the caller.
        PrivilegedRunner.doPrivileged(null, security_runner, 1, tp);
      }
      catch (IOException e) {
        throw e;
      }
      catch (Exception e) {
        // Non-I/O failures are wrapped so the method keeps its single IOException contract; only
        // the exception's toString text is kept.
        throw new IOException(e.toString());
      }
    }
    else {
      //else just run the ThreadProcess
      tp.run();
    }
  }


  /**
   * Emulates connection with server and returns the response.
   * <br/>This method may be used to get the responses for
   * pre-build requests. For example consider external application
   * that has its own http request managing facility.
   * <br/>IOException is thrown if I/O error occurs.
   *
   * @param httpInput the input request byte array
   *
   * @return the out bytes from the server with full HTTP answer
   * @exception IOException thrown in case of I/O error
   */
  public byte[] getHttpOutput(byte[] httpInput)
      throws IOException {
    // With security on, action code 0 runs the same work as getHttpOutput0 through the privileged
    // runner.
    if(HttpActivator.security) {
      try {
        return (byte[]) PrivilegedRunner.doPrivileged(null, security_runner,
            0, this, httpInput, null, null);
      }
      catch (IOException e) {
        throw e;
      }
      catch (Exception e) {
        // As in process(Socket), other exceptions become an IOException carrying the original's
        // toString text.
        throw new IOException(e.toString());
      }
    }
    return getHttpOutput0(httpInput);
  }


  /**
   * Builds a Request from the raw bytes and a Response with no socket, so the answer is collected
   * in memory instead of being written to a connection.
   */
  byte[] getHttpOutput0(byte[] httpInput)
      throws IOException {
    //creates new request
    Request request = Request.getInstance(httpInput, factory.serverManager);
    //creates new response
    Response response = Response.getInstance((Socket) null, request, HttpConstants.persistentConnection, HttpConstants.responseTimeout);

    try{
      try {
        // Runs the request, then makeAnswer(-1, null) finishes headers for a normal reply; an
        // HttpException turns into an error answer built from its type and message.
        response.checkUsed();
        request.handleRequest(response);
        //this is needed for headers and other initialization
        response.makeAnswer(-1, null);
        // Timing is logged only when both toTimeWatch and LOG_DEBUG are on, as "RR
        // uri?query::start:end:elapsed" with tick values.
        if(HttpActivator.toTimeWatch) {
          long end = Time.getTick();
          if(HttpActivator.LOG_DEBUG) {
            HttpActivator.log.debug(
                new StringBuffer().append("RR ").
                append(request.requestURI).
                append("?").append(request.query).
                append(":").append(":").append(request.start).
                append(":").append(end).append(":").
                append(end - request.start).toString(), null);
          }
        }
      }
      catch (HttpException e) {
        response.makeAnswer(e.getType(), e.getMessage());
      }
      // The bytes are read before the finally block releases the request and response.
      return response.getHttpOutput();
    }finally{
      // Both objects are released even when an exception other than HttpException leaves the
      // method.
      request.release();
      response.release();
    }
  }

  /**
   * Returns the information about registered HttpContexts.
   * @return AliasProperties[] the information about registered HttpContexts.
   */
  public final AliasProperties[] getAliases() {
    //synchronize in order to prevent elements changing during
    //the copying
    Hashtable aliases = factory.aliases;
    AliasProperties[] aliasesArr;
    // Hashtable methods lock on the table itself, so holding that lock keeps puts and removes out
    // while copying, which keeps the array size and the element count equal.
    synchronized(aliases) {
      aliasesArr = new AliasProperties[aliases.size()];

      //fill
      int i = 0;
      Enumeration e = aliases.elements();
      while (e.hasMoreElements()) {
        aliasesArr[i++] = (AliasProperties) e.nextElement();
      }
    }
    return aliasesArr;
  }
}
