package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the registered filters in order, each deciding whether to go on, and then the servlet or
 * resource of the request. index is the filter running now; it ends at filters_len when every
 * filter passed the request on, and stays below it when a filter ended the chain.
 */
class FilterChainImpl implements FilterChain {
  FilterConfigImpl[] filters;
  int filters_len;
  int index = -1;
  private final HttpServletRequestImpl request;
  private final HttpServletResponseImpl response;

  FilterChainImpl(FilterConfigImpl[] filters, int len, HttpServletRequestImpl request, HttpServletResponseImpl response) {
    this.filters = filters;
    this.filters_len = len;
    this.request = request;
    this.response = response;
  }

  public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
    if (++index < filters_len) {
      filters[index].doFilter((HttpServletRequest) req, (HttpServletResponse) res, this);
    }
    else {
      response.response.defaultResponse(request, (HttpServletRequest) req, (HttpServletResponse) res);
    }
  }
}
