package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.time.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

/**
 * One HTTP request as read from a connection or from bytes: request line, headers, cookies, the
 * requested session id and the body. A request that cannot be read keeps its HttpException, and
 * handleRequest answers with it.
 */
class Request {
  String method;
  String requestURI;
  String query;
  String protocol;
  long start;
  MessageHeaders headers = new MessageHeaders();
  byte[] body = new byte[0];
  Cookie[] cookies = new Cookie[0];
  String sessionId;
  boolean sessionIdFromCookie;
  boolean isSecure;
  Socket socket;
  ServerManager serverManager;
  /** the registration that serves the request, null when no alias matches */
  AliasPropertiesImpl aliasProps;
  String servletPath;
  String pathInfo;
  Response response;
  private HttpException error;

  static Request getInstance(byte[] data, ServerManager serverManager) throws IOException {
    Request request = getInstance(new ByteArrayInputStream(data), null, false, serverManager);
    if (request == null) {
      request = new Request(null, false, serverManager);
      request.error = new HttpException(400, "Empty request");
    }
    return request;
  }

  /**
   * Reads the next request from the stream; null when the stream ends before a request starts.
   */
  static Request getInstance(InputStream in, Socket socket, boolean isSecure, ServerManager serverManager)
      throws IOException {
    String line;
    do {
      line = readLine(in);
      if (line == null) {
        return null;
      }
    }
    while (line.length() == 0);
    Request request = new Request(socket, isSecure, serverManager);
    try {
      request.read(line, in);
    }
    catch (HttpException e) {
      request.error = e;
    }
    return request;
  }

  private Request(Socket socket, boolean isSecure, ServerManager serverManager) {
    this.socket = socket;
    this.isSecure = isSecure;
    this.serverManager = serverManager;
    this.start = Time.getTick();
  }

  private void read(String line, InputStream in) throws IOException {
    StringTokenizer st = new StringTokenizer(line, " ");
    if (st.countTokens() != 3) {
      throw new HttpException(400, "Malformed request line");
    }
    method = st.nextToken();
    String uri = st.nextToken();
    protocol = st.nextToken();
    if (!protocol.startsWith("HTTP/")) {
      throw new HttpException(400, "Malformed request line");
    }
    if (uri.startsWith("http://") || uri.startsWith("https://")) {
      int slash = uri.indexOf('/', uri.indexOf("//") + 2);
      uri = slash < 0 ? "/" : uri.substring(slash);
    }
    if (!uri.startsWith("/")) {
      throw new HttpException(400, "Malformed request URI");
    }
    int q = uri.indexOf('?');
    if (q >= 0) {
      query = uri.substring(q + 1);
      uri = uri.substring(0, q);
    }
    int s = uri.toLowerCase().indexOf(HttpConstants.JSESSIONID_L);
    if (s >= 0) {
      int end = uri.indexOf(';', s + 1);
      sessionId = uri.substring(s + HttpConstants.JSESSIONID_L.length(), end < 0 ? uri.length() : end);
      uri = uri.substring(0, s) + (end < 0 ? "" : uri.substring(end));
    }
    requestURI = uri;

    while ((line = readLine(in)) != null && line.length() > 0) {
      int colon = line.indexOf(':');
      if (colon <= 0) {
        throw new HttpException(400, "Malformed header");
      }
      headers.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim(), true);
    }

    Vector all = new Vector();
    java.util.Enumeration e = headers.values(HttpConstants.COOKIE);
    while (e.hasMoreElements()) {
      all.addAll(CookieUtils.readCookies((String) e.nextElement()));
    }
    cookies = (Cookie[]) all.toArray(new Cookie[all.size()]);
    for (int i = 0; i < cookies.length; i++) {
      if (cookies[i].getName().equals(HttpConstants.JSESSIONID_U)) {
        sessionId = cookies[i].getValue();
        sessionIdFromCookie = true;
      }
    }

    String length = (String) headers.get(HttpConstants.CONTENT_LENGTH);
    if (length != null) {
      int n;
      try {
        n = Integer.parseInt(length);
      }
      catch (NumberFormatException nfe) {
        throw new HttpException(400, "Bad Content-Length");
      }
      body = new byte[n];
      int off = 0;
      while (off < n) {
        int r = in.read(body, off, n - off);
        if (r < 0) {
          throw new HttpException(400, "Body shorter than Content-Length");
        }
        off += r;
      }
    }
  }

  /** A line up to LF without the CR, in ISO-8859-1; null at the end of the stream. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream(80);
    int b;
    while ((b = in.read()) != '\n') {
      if (b < 0) {
        return line.size() == 0 ? null : line.toString("ISO-8859-1");
      }
      if (b != '\r') {
        line.write(b);
      }
    }
    return line.toString("ISO-8859-1");
  }

  /** HTTP/1.1 keeps the connection unless asked to close; HTTP/1.0 only when asked to keep it. */
  boolean keepAlive() {
    String connection = (String) headers.get(HttpConstants.CONNECTION);
    if (HttpConstants.KEEP_ALIVE.equalsIgnoreCase(connection)) {
      return true;
    }
    return error == null && "HTTP/1.1".equals(protocol) && !HttpConstants.CLOSE.equalsIgnoreCase(connection);
  }

  /**
   * Finds the registration with the longest alias that is a prefix of the URI, in whole path
   * segments, and sets servletPath and pathInfo from it.
   */
  void findAlias() {
    Hashtable aliases = serverManager.factory.aliases;
    String path = requestURI;
    while (true) {
      AliasPropertiesImpl ap = (AliasPropertiesImpl) aliases.get(path.length() == 0 ? "/" : path);
      if (ap != null) {
        aliasProps = ap;
        servletPath = "/".equals(ap.alias) ? "" : path;
        pathInfo = servletPath.length() < requestURI.length() ? requestURI.substring(servletPath.length()) : null;
        return;
      }
      if (path.length() == 0) {
        return;
      }
      path = path.substring(0, path.lastIndexOf('/'));
    }
  }

  /**
   * Answers the request into the response: the redirect page while one is set, else the filters
   * and then the servlet or resource of the alias.
   */
  void handleRequest(Response response) throws IOException {
    if (error != null) {
      throw error;
    }
    this.response = response;
    findAlias();
    HttpServletRequestImpl req = new HttpServletRequestImpl(this, response);
    HttpServletResponseImpl resp = HttpServletResponseImpl.getInstance(req, response);
    try {
      String redirect = HttpServiceImpl.redirect;
      if (redirect != null && !HttpConstants.disableRedirect && !requestURI.startsWith(LoginPage.ALIAS)
          && !requestURI.equals(redirect)) {
        resp.sendRedirect(redirect);
        return;
      }
      FiltersManagerImpl.dispatch(req, resp);
    }
    catch (ServletException e) {
      HttpActivator.log.warning("[HTTP] Servlet failed on " + requestURI, e.getRootCause() != null ? e.getRootCause() : e);
      throw new HttpException(500, e.getMessage());
    }
    catch (RuntimeException e) {
      HttpActivator.log.warning("[HTTP] Request failed on " + requestURI, e);
      throw new HttpException(500, e.toString());
    }
    finally {
      resp.release();
    }
  }

  /**
   * The query parameters and, for a form POST, the body's, decoded in the given encoding.
   */
  Hashtable getParameters(String encoding) throws UnsupportedEncodingException {
    Hashtable params = new Hashtable();
    addParameters(params, query, encoding);
    String type = (String) headers.get(HttpConstants.CONTENT_TYPE);
    if (type != null && type.toLowerCase().startsWith(HttpConstants.URL_ENCODED)) {
      addParameters(params, new String(body, "ISO-8859-1"), encoding);
    }
    return params;
  }

  private static void addParameters(Hashtable params, String data, String encoding) throws UnsupportedEncodingException {
    if (data == null) {
      return;
    }
    StringTokenizer st = new StringTokenizer(data, "&");
    while (st.hasMoreTokens()) {
      String pair = st.nextToken();
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
      String[] old = (String[]) params.get(name);
      String[] values = new String[old == null ? 1 : old.length + 1];
      if (old != null) {
        System.arraycopy(old, 0, values, 0, old.length);
      }
      values[values.length - 1] = value;
      params.put(name, values);
    }
  }

  /** The servlet context of the registration that serves the request. */
  ServletContext getServletContext() {
    return aliasProps == null ? null : (ServletContext) serverManager.factory.contexts.get(aliasProps.httpCtx);
  }

  void release() {
    body = null;
    response = null;
  }
}
