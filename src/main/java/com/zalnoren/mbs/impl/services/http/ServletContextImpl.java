/*
 * Serves as the ServletContext of one HttpContext: attributes live in a private table, MIME types
 * and resources are asked of the HttpContext, and most other lookups return null or empty values.
 * The temp directory is only named in the constructor and is created on disk the first time its
 * attribute is read.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import org.osgi.service.http.HttpContext;

/**
 * The ServletContext shared by the servlets registered with one HttpContext: MIME types and
 * resources come from that context, and the temp directory (attribute
 * javax.servlet.context.tempdir) is made on first use.
 */
class ServletContextImpl implements ServletContext {
  static final String TEMPDIR = "javax.servlet.context.tempdir";
  /**
   * Counter across all instances, guarded by the class lock, that keeps temp directory names
   * distinct.
   */
  private static int count = 0;

  HttpContext httpContext;
  private final Hashtable attributes = new Hashtable();
  private final File tempDir;

  ServletContextImpl(HttpContext httpContext, HttpServiceFactory factory) {
    this.httpContext = httpContext;
    synchronized (ServletContextImpl.class) {
      // The name joins the identity hash and the counter, such as mbs-http-12345-0 for the first
      // context made.
      tempDir = new File(System.getProperty("java.io.tmpdir"), "mbs-http-" + System.identityHashCode(this) + "-" + count++);
    }
  }

  public Object getAttribute(String name) {
    // The directory is created only on the first read of this attribute; after that the stored
    // entry answers, even if setAttribute has replaced it.
    if (TEMPDIR.equals(name) && !attributes.containsKey(TEMPDIR)) {
      tempDir.mkdirs();
      attributes.put(TEMPDIR, tempDir);
    }
    return attributes.get(name);
  }

  public Enumeration getAttributeNames() {
    return attributes.keys();
  }

  public void setAttribute(String name, Object value) {
    // Hashtable rejects null values, so null means removal.
    if (value == null) {
      attributes.remove(name);
    }
    else {
      attributes.put(name, value);
    }
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public String getMimeType(String name) {
    String type = httpContext.getMimeType(name);
    // The context is asked first and the shared map only when it returns null.
    return type != null ? type : HttpConstants.map.getContentTypeFor(name);
  }

  public URL getResource(String path) {
    return httpContext.getResource(path);
  }

  public InputStream getResourceAsStream(String path) {
    URL url = getResource(path);
    try {
      // A missing resource and a failed open both give null.
      return url == null ? null : url.openStream();
    }
    catch (IOException e) {
      return null;
    }
  }

  public Set getResourcePaths(String path) {
    return null;
  }

  public ServletContext getContext(String uri) {
    return null;
  }

  public String getContextPath() {
    return "";
  }

  public int getMajorVersion() {
    // Together with getMinorVersion this reports Servlet API 2.5.
    return 2;
  }

  public int getMinorVersion() {
    return 5;
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    return null;
  }

  public RequestDispatcher getNamedDispatcher(String name) {
    return null;
  }

  public Servlet getServlet(String name) {
    return null;
  }

  public Enumeration getServlets() {
    return new Vector().elements();
  }

  public Enumeration getServletNames() {
    return new Vector().elements();
  }

  public void log(String msg) {
    HttpActivator.log.debug(msg, null);
  }

  public void log(Exception e, String msg) {
    log(msg, e);
  }

  public void log(String msg, Throwable t) {
    HttpActivator.log.warning(msg, t);
  }

  public String getRealPath(String path) {
    return null;
  }

  public String getServerInfo() {
    return HttpConstants.SERVER_INFO;
  }

  public String getInitParameter(String name) {
    return null;
  }

  public Enumeration getInitParameterNames() {
    return new Vector().elements();
  }

  public String getServletContextName() {
    return null;
  }
}
