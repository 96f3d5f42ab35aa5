/*
 * Records one servlet registration: the servlet and its init parameters, plus the alias, context
 * and bundle id passed to the base class.
 */
package com.zalnoren.mbs.impl.services.http;

import java.util.Dictionary;

import javax.servlet.Servlet;

import org.osgi.service.http.HttpContext;

/**
 * A servlet registration with its init parameters.
 */
class ServletProperties extends AliasPropertiesImpl {
  Servlet servlet;
  Dictionary initparams;

  ServletProperties(String alias, Servlet servlet, Dictionary initparams, HttpContext ctx, long bId) {
    super(bId, alias, ctx);
    this.servlet = servlet;
    this.initparams = initparams;
  }

  Servlet getServlet() {
    return servlet;
  }
}
