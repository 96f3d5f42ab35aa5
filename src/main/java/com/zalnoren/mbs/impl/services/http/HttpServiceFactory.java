package com.zalnoren.mbs.impl.services.http;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.NamespaceException;

/**
 * Hands each bundle its own HttpServiceImpl over the registration tables kept here, and drops a
 * bundle's registrations when it releases the service.
 */
class HttpServiceFactory implements ServiceFactory {
  /** alias -> AliasPropertiesImpl */
  Hashtable aliases = new Hashtable();
  /** HttpContext -> ServletContextImpl */
  Hashtable contexts = new Hashtable();
  /** alias -> String[] of other aliases that serve the same registration */
  Hashtable aliasToAlternatives = new Hashtable();
  /** the registrations this bundle makes itself, such as the built-in pages */
  static Hashtable system_aliases = new Hashtable();
  boolean def_factory;
  ServerManager serverManager;

  HttpServiceFactory(boolean defFactory, ServerManager serverManager) {
    this.def_factory = defFactory;
    this.serverManager = serverManager;
    serverManager.factory = this;
  }

  public Object getService(Bundle bundle, ServiceRegistration registration) {
    return new HttpServiceImpl(this, bundle);
  }

  public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
    ((HttpServiceImpl) service).close(bundle.getBundleId());
  }

  /**
   * Registers a servlet of this bundle as a system registration.
   */
  void registerServlet(String alias, Servlet servlet, Dictionary params, HttpContext ctx)
      throws NamespaceException, ServletException {
    HttpServiceImpl.registerServlet0(alias, true, servlet, params, ctx, this, HttpActivator.bc.getBundle());
  }

  /**
   * No alternative locations are configured, so none is recorded for the alias.
   */
  void addAlternativeRegistrations(String alias, AliasPropertiesImpl props) {
  }
}
