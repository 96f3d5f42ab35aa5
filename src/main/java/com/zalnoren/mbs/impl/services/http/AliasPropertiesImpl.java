package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.AliasProperties;

import org.osgi.service.http.HttpContext;

/**
 * One registration: the alias, the bundle that made it and its HttpContext.
 */
class AliasPropertiesImpl implements AliasProperties {
  long bId;
  String alias;
  HttpContext httpCtx;

  AliasPropertiesImpl(long bId, String alias, HttpContext httpCtx) {
    this.bId = bId;
    this.alias = alias;
    this.httpCtx = httpCtx;
  }

  public String getAlias() {
    return alias;
  }

  public long getBundleId() {
    return bId;
  }
}
