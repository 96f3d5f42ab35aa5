package com.zalnoren.mbs.impl.services.http;

import org.osgi.service.http.HttpContext;

/**
 * A resource registration: requests under the alias are served from the context's resources
 * under name.
 */
class ResourceProperties extends AliasPropertiesImpl {
  String name;

  ResourceProperties(String alias, String name, HttpContext ctx, long bId) {
    super(bId, alias, ctx);
    this.name = name;
  }
}
