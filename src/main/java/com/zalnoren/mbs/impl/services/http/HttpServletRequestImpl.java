/*
 * Every answer comes from the fields of the Request it wraps and from that request's socket; when
 * the request was built from bytes the socket is null and loopback or configured values stand in.
 * Header names are looked up in lower case to match how Request stores them. Sessions live in the
 * server manager's table keyed by id, which getSession, isRequestedSessionIdValid and later
 * requests all read. The authentication and role methods read request attributes under the
 * HttpService and UserAdmin keys, so they return null or false until those attributes are set.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The servlet view of a Request. Parameters are decoded on first use, in the character encoding
 * set by then (ISO-8859-1 by default). getSession finds the requested session in the server's
 * table or makes a new one, whose id goes to the client in a cookie.
 */
class HttpServletRequestImpl implements HttpServletRequest {
  /**
   * One generator shared by all requests makes the session ids.
   */
  private static final SecureRandom random = new SecureRandom();

  Request request;
  Response response;
  boolean isRequestedSessionIdFromCookie;
  private ApplicationSession session;
  private final Hashtable attributes = new Hashtable();
  private Hashtable parameters;
  private String encoding;

  HttpServletRequestImpl(Request request, Response response) {
    this.request = request;
    this.response = response;
    // Copied at construction; the isRequestedSessionIdFrom methods use it only while a session id
    // was requested at all.
    this.isRequestedSessionIdFromCookie = request.sessionIdFromCookie;
  }

  // -- session

  public HttpSession getSession(boolean create) {
    // An invalidated cached session falls through, so a new lookup or a new session replaces it.
    if (session != null && session.isValid()) {
      return session;
    }
    session = requestedSession();
    if (session != null) {
      // The alias of the serving registration is passed on, or null when no alias matched the URI.
      session.accessed(request.aliasProps == null ? null : request.aliasProps.alias);
      return session;
    }
    if (!create) {
      return null;
    }
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuffer id = new StringBuffer(32);
    for (int i = 0; i < bytes.length; i++) {
      // Each byte becomes exactly two hex digits: OR-ing 0x100 forces three digits and
      // substring(1) drops the leading 1, so 0x0a gives "10a" and then "0a", and the id always has
      // 32 characters.
      id.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
    }
    session = new ApplicationSession(request, id.toString(), request.serverManager.sessions);
    // Stored under its id so that the next request naming this id finds it through
    // requestedSession.
    request.serverManager.sessions.put(session.getId(), session);
    Cookie cookie = new Cookie(HttpConstants.JSESSIONID_U, session.getId());
    // Path "/" makes the client send the cookie for every alias on the server.
    cookie.setPath("/");
    session.sessionCookie = cookie;
    response.addCookie(cookie);
    return session;
  }

  public HttpSession getSession() {
    return getSession(true);
  }

  public String getRequestedSessionId() {
    return request.sessionId;
  }

  public boolean isRequestedSessionIdValid() {
    return requestedSession() != null;
  }

  /** The live session the request names, or null. */
  private ApplicationSession requestedSession() {
    // A missing id, an unknown id and an invalidated session all give null.
    ApplicationSession s = request.sessionId == null ? null : (ApplicationSession) request.serverManager.sessions.get(request.sessionId);
    return s != null && s.isValid() ? s : null;
  }

  public boolean isRequestedSessionIdFromCookie() {
    return request.sessionId != null && isRequestedSessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromURL() {
    return request.sessionId != null && !isRequestedSessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromUrl() {
    return isRequestedSessionIdFromURL();
  }

  // -- request line and paths

  public String getMethod() {
    return request.method;
  }

  public String getRequestURI() {
    return request.requestURI;
  }

  public StringBuffer getRequestURL() {
    return new StringBuffer(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort())
        .append(request.requestURI);
  }

  public String getQueryString() {
    return request.query;
  }

  public String getServletPath() {
    return request.servletPath;
  }

  public String getPathInfo() {
    return request.pathInfo;
  }

  public String getPathTranslated() {
    return null;
  }

  public String getContextPath() {
    return "";
  }

  public String getProtocol() {
    return request.protocol;
  }

  public String getScheme() {
    return request.isSecure ? "https" : "http";
  }

  public boolean isSecure() {
    return request.isSecure;
  }

  // -- headers and cookies

  public String getHeader(String name) {
    // Request stores header names lower-cased, so lowering here makes the lookup ignore case.
    return (String) request.headers.get(name.toLowerCase());
  }

  public Enumeration getHeaders(String name) {
    return request.headers.values(name.toLowerCase());
  }

  public Enumeration getHeaderNames() {
    return request.headers.names();
  }

  public int getIntHeader(String name) {
    String value = getHeader(name);
    // A value that is not a number throws NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value);
  }

  public long getDateHeader(String name) {
    String value = getHeader(name);
    if (value == null) {
      return -1;
    }
    try {
      // A new formatter on each call, since SimpleDateFormat keeps parse state and requests run
      // concurrently.
      java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(com.zalnoren.util.text.DateFormat.HTTP_DATE, Locale.US);
      f.setTimeZone(MessageHeaders.GMT);
      return f.parse(value).getTime();
    }
    catch (java.text.ParseException e) {
      // An unparsable date becomes an IllegalArgumentException carrying the raw value.
      throw new IllegalArgumentException(value);
    }
  }

  public Cookie[] getCookies() {
    // The parsed cookies are an empty array when there are none, reported here as null.
    return request.cookies.length == 0 ? null : request.cookies;
  }

  public String getContentType() {
    return getHeader(HttpConstants.CONTENT_TYPE);
  }

  public int getContentLength() {
    return getIntHeader(HttpConstants.CONTENT_LENGTH);
  }

  public Locale getLocale() {
    String lang = getHeader("accept-language");
    if (lang == null || lang.length() == 0) {
      return Locale.getDefault();
    }
    // Only the first language tag counts: "en-US,en;q=0.9" gives "en-US" and so Locale("en",
    // "US"); getLocales returns only this one.
    String tag = lang.split("[,;]")[0].trim();
    int dash = tag.indexOf('-');
    return dash < 0 ? new Locale(tag) : new Locale(tag.substring(0, dash), tag.substring(dash + 1));
  }

  public Enumeration getLocales() {
    return Collections.enumeration(Collections.singletonList(getLocale()));
  }

  // -- parameters and body

  public String getCharacterEncoding() {
    if (encoding == null && getContentType() != null) {
      // The charset parameter of Content-Type is taken once and kept; without Content-Type the
      // encoding stays null.
      encoding = Utils.getParamValue(getContentType(), HttpConstants.CHARSET);
    }
    return encoding;
  }

  public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
    "".getBytes(env);
    encoding = env;
  }

  private Hashtable parameters() {
    // Built once and cached, so a setCharacterEncoding after the first parameter read does not
    // change the decoded values.
    if (parameters == null) {
      String enc = getCharacterEncoding();
      try {
        parameters = request.getParameters(enc == null ? "ISO-8859-1" : enc);
      }
      catch (UnsupportedEncodingException e) {
        // Unchecked, because the parameter getters declare no checked exception.
        throw new IllegalStateException(e.toString());
      }
    }
    return parameters;
  }

  public String getParameter(String name) {
    String[] values = getParameterValues(name);
    // Request.addParameters appends values in order of appearance, so this is the first one given.
    return values == null ? null : values[0];
  }

  public String[] getParameterValues(String name) {
    return (String[]) parameters().get(name);
  }

  public Enumeration getParameterNames() {
    return parameters().keys();
  }

  public Map getParameterMap() {
    // A read-only view of the cached table, not a copy.
    return Collections.unmodifiableMap(parameters());
  }

  public ServletInputStream getInputStream() {
    // Each call makes a new stream over the whole body, so every stream starts again at the first
    // byte.
    final ByteArrayInputStream in = new ByteArrayInputStream(request.body);
    return new ServletInputStream() {
      public int read() {
        return in.read();
      }
    };
  }

  public BufferedReader getReader() throws IOException {
    String enc = getCharacterEncoding();
    return new BufferedReader(new InputStreamReader(getInputStream(), enc == null ? "ISO-8859-1" : enc));
  }

  // -- attributes and user

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Enumeration getAttributeNames() {
    return attributes.keys();
  }

  public void setAttribute(String name, Object value) {
    // A null value removes the name, because Hashtable accepts no null values.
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

  public String getAuthType() {
    // Null until the attribute is set on the request.
    return (String) getAttribute("org.osgi.service.http.authentication.type");
  }

  public String getRemoteUser() {
    return (String) getAttribute("org.osgi.service.http.authentication.remote.user");
  }

  public Principal getUserPrincipal() {
    final String user = getRemoteUser();
    return user == null ? null : new Principal() {
      public String getName() {
        return user;
      }
    };
  }

  public boolean isUserInRole(String role) {
    Object auth = getAttribute("org.osgi.service.useradmin.authorization");
    // Anything other than a UserAdmin Authorization under that key, or no attribute, gives false.
    return auth instanceof org.osgi.service.useradmin.Authorization
        && ((org.osgi.service.useradmin.Authorization) auth).hasRole(role);
  }

  // -- connection

  public String getRemoteAddr() {
    // No socket means the request was read from bytes, so loopback defaults answer.
    return request.socket == null ? "127.0.0.1" : request.socket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost() {
    return request.socket == null ? "localhost" : request.socket.getInetAddress().getHostName();
  }

  public int getRemotePort() {
    return request.socket == null ? -1 : request.socket.getPort();
  }

  public String getServerName() {
    // The Host header wins over the socket; "example.org:8080" gives the name "example.org".
    String host = getHeader(HttpConstants.HOST);
    if (host == null) {
      return getLocalName();
    }
    int colon = portColon(host);
    return colon < 0 ? host : host.substring(0, colon);
  }

  public int getServerPort() {
    String host = getHeader(HttpConstants.HOST);
    if (host == null) {
      return getLocalPort();
    }
    int colon = portColon(host);
    // Without a port in Host the scheme default applies, 443 for a secure connection and 80
    // otherwise.
    return colon < 0 ? (request.isSecure ? 443 : 80) : Integer.parseInt(host.substring(colon + 1));
  }

  /** The colon before the port in a Host value, or -1; an IPv6 address's colons stand inside []. */
  private static int portColon(String host) {
    int colon = host.lastIndexOf(':');
    // For "[::1]:8080" the last colon is at 5 and ']' at 4, so 5 is the port colon; for "[::1]"
    // the last colon is at 2, before ']' at 4, so there is no port; a colon at index 0 is never a
    // port.
    return colon > 0 && host.indexOf(']') < colon ? colon : -1;
  }

  public String getLocalName() {
    return request.socket == null ? "localhost" : request.socket.getLocalAddress().getHostName();
  }

  public String getLocalAddr() {
    InetAddress a = request.socket == null ? null : request.socket.getLocalAddress();
    return a == null ? "127.0.0.1" : a.getHostAddress();
  }

  public int getLocalPort() {
    // Without a socket the configured listening port is reported.
    return request.socket == null ? HttpConstants.port : request.socket.getLocalPort();
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    // No dispatcher is offered, so callers get null for every path.
    return null;
  }

  public String getRealPath(String path) {
    return null;
  }
}
