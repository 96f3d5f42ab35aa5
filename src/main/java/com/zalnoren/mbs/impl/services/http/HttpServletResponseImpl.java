/*
 * Adapts the servlet response interface onto a Response object that holds the status, headers,
 * committed flag and output streams, while this wrapper keeps only the locale, charset and
 * originating request. Instances are reused through a shared ObjectPool: getInstance binds a
 * request and Response to a pooled object, and release clears those fields and returns it, so a
 * caller must not touch the object after release. Most header and status calls pass straight to
 * Response, several doing nothing once committed or in ignore mode. The writer path takes its
 * encoding from the cached charset, then the content-type parameter, then a default.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.impl.services.http.jsp.JspMagicWriterImpl;
import com.zalnoren.util.io.CharacterWriter;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseImpl implements HttpServletResponse {
  protected Response response;
  private Locale locale = null;
  private String charset = null;
  private HttpServletRequestImpl request;

  /**
   * Pool of reusable wrappers; the numeric arguments are passed to ObjectPool as they stand.
   */
  protected static ObjectPool httpResponsePool = new ObjectPool(HttpServletResponseImpl.class, 4, 2, 0);

  /**
   * Only request and response are rebound here, since release already cleared locale and charset
   * before the object went back to the pool.
   */
  public static HttpServletResponseImpl getInstance(HttpServletRequestImpl request,
          Response response) {
    HttpServletResponseImpl httpRes =
        (HttpServletResponseImpl) httpResponsePool.getObject();
    httpRes.request = request;
    httpRes.response = response;
    return httpRes;
  }

  /**
   * Every field is cleared before returning to the pool so the next getInstance caller does not
   * see this request's locale, charset or objects.
   */
  final public void release() {
    request = null;
    response = null;
    locale = null;
    charset = null;
    httpResponsePool.releaseObject(this);
  }

  /**
   * The result is cached in charset. Example: with content type "text/html; charset=ISO-8859-1"
   * and no cached value, that parameter is stored and returned; with plain "text/html",
   * HttpConstants.charEncoding is stored. Later content-type changes are not seen until reset,
   * release or setCharacterEncoding changes the cache.
   */
  public String getCharacterEncoding() {
    if (null != charset) {
      return charset;
    } else {
      String contentType = getContentType();
      if (null != contentType) // Get charset from Content-Type
        charset = Utils.getParamValue(contentType, "charset");
      if (null == charset) // Set default response character encoding
        charset = HttpConstants.charEncoding;
      return charset;
    }
  }

  public ServletOutputStream getOutputStream() throws IOException {
    return response.getOutputStream();
  }

  public PrintWriter getWriter() throws IOException {
    // Writer and stream are exclusive: once streamGot is set, asking for a writer throws
    // IllegalStateException.
    if (response.streamGot) throw new IllegalStateException(
      "OutputStream already got!");
    response.writerGot = true;
    // The writer is built once per Response; later calls return the same instance.
    if (response.writer == null) {
      // The output target is chosen in order: the socket's stream, then the stream held in os,
      // else an in-memory ByteArrayOutputStream.
      if (response.output == null) {
        if (response.socket != null) try {
          response.output = HttpOutputStream.getInstance(response.socket.getOutputStream(), response);
        } catch (IOException e) {
          throw e;
        }
        else if (response.os != null)
          response.output = HttpOutputStream.getInstance(response.os, response);
        else response.output = HttpOutputStream.getInstance(
          new ByteArrayOutputStream(), response);
      }
      String jdkEnc = getCharacterEncoding();
      // Both spellings of UTF-8 are mapped to "UTF8" before reaching CharacterWriter; any other
      // name passes through unchanged.
      if (jdkEnc.equalsIgnoreCase("utf8") ||
          jdkEnc.equalsIgnoreCase("utf-8")) {
        jdkEnc = "UTF8";
      }
      // JspMagicWriterImpl receives both the character writer and the raw output stream it encodes
      // into.
      response.writer = new JspMagicWriterImpl(new CharacterWriter(
          response.output, jdkEnc), response.output);
    }
    return response.writer;
  }

  final public void setContentLength(int len) {
    // Silently ignored after commit, unlike setBufferSize and reset, which throw.
    if (response.committed) return;
    response.setContentLength(len);
  }

  final public void setContentType(String string) {
    if (response.committed) return;
    response.setContentType(string);
  }

  final public void setBufferSize(int size) {
    // With no bound Response, as after release, the call does nothing.
    if (response == null) return;
    if (response.committed) throw new IllegalStateException(
        "Response already committed!");
    response.setBufferSize(size);
  }

  final public int getBufferSize() {
    // A non-positive stored size means none was set, so the default RESP_BUFFER_SIZE is reported.
    if(response.bufferSize > 0)
      return response.bufferSize;
    return HttpConstants.RESP_BUFFER_SIZE;
  }

  final public void flushBuffer() throws IOException {
    // Nothing happens if no output was ever opened; otherwise the writer is flushed first so
    // characters it still holds reach output before output itself is flushed.
    if (response.output == null) return;
    if (response.writer != null) response.writer.flush();
    response.output.flush();
  }

  final public boolean isCommitted() { return response.committed; }

  final public void reset() {
    if (response.committed) throw new IllegalStateException(
        "Response already committed!");
    response.reset();
    // Cached locale and charset are dropped as well, so the next getCharacterEncoding recomputes
    // from the headers.
    locale = null;
    charset = null;
  }

  final public void setLocale(Locale loc) {
    if(response.ignoreMode) return;
    locale = loc;
    // Only the language code is sent, e.g. "de" for Locale.GERMANY.
    response.headers.putHeader("content-language", locale.getLanguage(), false);
  }

  final public Locale getLocale() { return locale; }

  final public void addCookie(Cookie cookie) {
    response.addCookie(cookie);
  }

  final public boolean containsHeader(String name) {
    // Header keys are looked up in lower case, so containsHeader("Content-Type") checks
    // "content-type".
    return response.headers.containsKey(name.toLowerCase());
  }

  final public String encodeURL(String url) {
    ApplicationSession session;
    session = (ApplicationSession) request.getSession(false);
    if (session == null || request.isRequestedSessionIdFromCookie) return url;
    String scheme = new StringBuffer().append(request.getScheme()).append(
            "://").toString();
    if (url.startsWith(scheme)) {
      String host = new StringBuffer().append(scheme).append(request.
              getServerName()).toString();
      // The server name must be the whole host: "http://name.other/" is another host.
      if (url.startsWith(host) && (url.length() == host.length() || ":/?#".indexOf(url.
              charAt(host.length())) >= 0)) return encode(url, session.getId());
      else return url;
    } else {
      // A fragment, a scheme-relative link or a link with another scheme stays as it is.
      if (url.startsWith("#") || url.startsWith("//") || url.matches(
              "(?s)[A-Za-z][A-Za-z0-9+.-]*:.*")) return url;
      else return encode(url, session.getId());
    }
  }

  /**
   * The marker and id go between the path and what follows it, a query or a fragment. Example:
   * "/a/b?x=1" with id "S" becomes "/a/b" + JSESSIONID_L + "S" + "?x=1"; null url or id returns url
   * unchanged.
   */
  private final static String encode(String url, String id) {
    if (url == null || id == null) return url;
    String path = null;
    String query = null;

    int question = url.indexOf('?');
    int hash = url.indexOf('#');
    if (hash >= 0 && (question < 0 || hash < question)) question = hash;
    if (question < 0) path = url;
    else {
      path = url.substring(0, question);
      query = url.substring(question);
    }

    StringBuffer sb = new StringBuffer(path);
    sb.append(HttpConstants.JSESSIONID_L);
    sb.append(id);
    if (query != null) sb.append(query);

    return sb.toString();
  }

  final public String encodeRedirectURL(String url) {
    return encodeURL(url);
  }

  final public String encodeUrl(String url) {
    return encodeURL(url);
  }

  final public String encodeRedirectUrl(String url) {
    return encodeRedirectURL(url);
  }

  final public void sendError(int sc, String msg) throws IOException {
    response.sendError(sc, msg);
  }

  final public void sendError(int sc) throws IOException {
    response.sendError(sc);
  }

  final public void sendRedirect(String location) throws IOException {
    // Does nothing in ignore mode and throws once committed; if output was already opened, reset
    // discards what was buffered before the redirect headers are written.
    if(response.ignoreMode) return;
    if (response.committed) throw new IllegalStateException(
            "Response already committed!");
    if (response.output != null) reset();

    response.headers.putHeader("location", location, false);
    setStatus(SC_MOVED_TEMPORARILY);
    response.hasCompressionSupport = false;

    // The location is HTML-escaped and fills both {0} placeholders, in the href and in the link
    // text.
    String fancyError = NLS.fmt(
      "<html><head><title>302 Found</title></head>"+
      "<body><h1>The Resource Has Been Temporary Moved at Another Location</h1>"+
      "<p>Try at this location: <a href=\"{0}\">{0}</a></p>"+
      "</body></html>",
      htmlEscape(location)
    );

    setContentType("text/html");
    setContentLength(fancyError.length());
    response.headers.putHeader("pragma", "no-cache", false);

    // getDirectOutputStream is called so that response.output exists for the write below.
    if (response.output == null)
      response.getDirectOutputStream();
    // The buffer is sized to the body and freed in the finally block even when the write fails.
    Buffer b = Buffer.getBuffer(fancyError.length());
    try {
      Utils.asciiGetBytes(fancyError, b);
      response.output.write(b.buff, 0, b.len);
    }
    finally {
      b.freeBuffer();
    }
    response.finish();
  }

  // Escapes markup characters so the location can be embedded in the HTML body
  private static String htmlEscape(String s) {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        // Example: a"b<c becomes a&quot;b&lt;c.
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  final public void setDateHeader(String name, long date) {
    // These public header calls pass true as the final flag, whereas the internal header writes in
    // setLocale and sendRedirect pass false.
    response.headers.putDateHeader(name, date, true);
  }

  final public void addDateHeader(String name, long date) {
    response.headers.addDateHeader(name, date, true);
  }

  final public void setHeader(String name, String value) {
    response.headers.putHeader(name, value, true);
  }

  final public void addHeader(String name, String value) {
    response.headers.addHeader(name, value, true);
  }

  final public void setIntHeader(String name, int val) {
    response.headers.putIntHeader(name, val, true);
  }

  final public void addIntHeader(String name, int value) {
    response.headers.addIntHeader(name, value, true);
  }

  final public void setStatus(int sc) {
    // Ignored in ignore mode, which sendRedirect also relies on when it calls this.
    if(response.ignoreMode) return;
    response.status = sc;
  }

  // DEPRECATED
  final public void setStatus(int sc, String sm) {
    // The message text is discarded; only the code is kept.
    setStatus(sc);
  }

  final public String getContentType() {
    return (String) response.headers.get("content-type");
  }

  final public void resetBuffer() {
    if (response.committed) throw new IllegalStateException(
                "Response already committed!");
    // Unlike reset, this keeps the cached locale and charset.
    response.resetBuffer();
  }

  final public void setCharacterEncoding(String charset) {
    // Ignored once committed. A null value is still cached, so getCharacterEncoding falls back to
    // the content type or default next time; with no content type only the cache changes,
    // otherwise its charset parameter is rewritten through setParamValue.
    if (response.committed) return;
    this.charset = charset;
    if (null == charset) return;

    String contentType = getContentType();
    if (null != contentType) {
      contentType = Utils.setParamValue(contentType, "charset",
      charset);
      setContentType(contentType);
    }
  }
}
