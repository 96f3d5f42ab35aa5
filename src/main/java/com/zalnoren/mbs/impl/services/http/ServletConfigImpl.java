/*
 * Answers a registered servlet's configuration queries from its ServletProperties and the shared
 * ServletContextImpl.
 */
package com.zalnoren.mbs.impl.services.http;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration a registered servlet gets: its alias as name, the init parameters and the
 * servlet context of its HttpContext.
 */
class ServletConfigImpl implements ServletConfig {
  private final ServletProperties props;
  ServletContextImpl servletContext;

  ServletConfigImpl(ServletProperties props, ServletContextImpl servletContext) {
    this.props = props;
    this.servletContext = servletContext;
  }

  public String getServletName() {
    return props.alias;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  public String getInitParameter(String name) {
    // Only String values count; any other value, or no dictionary at all, gives null.
    Object value = props.initparams == null ? null : props.initparams.get(name);
    return value instanceof String ? (String) value : null;
  }

  public Enumeration getInitParameterNames() {
    Dictionary params = props.initparams;
    // With no dictionary, an empty enumeration is returned instead of null.
    return (params == null ? new Hashtable() : params).keys();
  }
}
