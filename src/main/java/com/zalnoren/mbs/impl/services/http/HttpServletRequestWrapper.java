/*
 * Overrides the paths and query of a request, as when it is served under another alias, and passes
 * everything else through.
 */
package com.zalnoren.mbs.impl.services.http;

import javax.servlet.http.HttpServletRequest;

/**
 * A request seen under other paths: each value that is not null replaces the wrapped request's.
 */
class HttpServletRequestWrapper extends javax.servlet.http.HttpServletRequestWrapper {
  private final String servletPath, pathInfo, query, requestURI;

  HttpServletRequestWrapper(HttpServletRequest req, String servletPath, String pathInfo, String query, String requestURI) {
    super(req);
    this.servletPath = servletPath;
    this.pathInfo = pathInfo;
    this.query = query;
    this.requestURI = requestURI;
  }

  public String getServletPath() {
    // Null means keep the wrapped value, so a wrapper can replace a value but never clear one to
    // null.
    return servletPath != null ? servletPath : super.getServletPath();
  }

  public String getPathInfo() {
    return pathInfo != null ? pathInfo : super.getPathInfo();
  }

  public String getQueryString() {
    return query != null ? query : super.getQueryString();
  }

  public String getRequestURI() {
    return requestURI != null ? requestURI : super.getRequestURI();
  }
}
