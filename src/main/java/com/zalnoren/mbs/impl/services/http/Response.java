/*
 * Collects the status, headers and cookies of one answer and writes them, with the body, to a
 * socket, to a caller's stream or to memory. The body passes through one HttpOutputStream that
 * getDirectOutputStream makes lazily. commit writes the status line and header block. finish moves
 * any writer text into the body buffer and closes that stream. sendError and send404 replace the
 * body while nothing is committed, defaultResponse serves a registration's servlet or resource,
 * and release drops the writer and request once the answer is done.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * The answer to one Request: status (-1 while unset), headers, cookies and the body stream, which
 * goes to the socket, to the given stream, or to memory for getHttpOutput.
 */
class Response {
  /**
   * Destination when the connection is a socket; getDirectOutputStream prefers it over os.
   */
  Socket socket;
  /**
   * Destination for stream-based requests, used only when socket is null.
   */
  OutputStream os;
  Request request;
  /**
   * Null until getDirectOutputStream first runs; flushWriter, resetBuffer and finish work through
   * it.
   */
  HttpOutputStream output;
  PrintWriter writer;
  /**
   * streamGot and writerGot record which body API the servlet chose; getOutputStream refuses the
   * stream once writerGot is set.
   */
  boolean streamGot;
  boolean writerGot;
  /**
   * Set by commit once the head is written; after that sendError does nothing and checkUsed
   * throws.
   */
  boolean committed;
  boolean ignoreMode;
  boolean hasCompressionSupport;
  /**
   * Whether the connection stays open after this answer; commit and makeAnswer may clear it, and
   * ThreadProcess reads it to decide whether to read another request.
   */
  boolean persistent;
  boolean head;
  int bufferSize;
  /**
   * -1 means no status set yet; commit turns it into 200.
   */
  int status = -1;
  MessageHeaders headers = new MessageHeaders();
  /**
   * Kept in addCookie order; commit writes one Set-Cookie line for each.
   */
  private final Vector cookies = new Vector();
  /**
   * Makes finish run only once, so later calls leave the closed stream alone.
   */
  private boolean finished;
  private boolean released;

  /**
   * Only the socket is stored here; its output stream is fetched when the body stream is first
   * needed.
   */
  static Response getInstance(Socket socket, Request request, boolean persistent, int timeout) {
    Response response = new Response(request, persistent);
    response.socket = socket;
    return response;
  }

  /**
   * With os null as well as no socket, the body goes to memory and getHttpOutput returns it.
   */
  static Response getInstance(OutputStream os, Request request, boolean persistent, int timeout) {
    Response response = new Response(request, persistent);
    response.os = os;
    return response;
  }

  private Response(Request request, boolean persistent) {
    this.request = request;
    this.persistent = persistent;
    // The comparison is case-sensitive, so only the exact token HEAD counts.
    this.head = "HEAD".equals(request.method);
  }

  /** A response answers one request only. */
  void checkUsed() {
    if (released || committed) {
      throw new IllegalStateException("Response already used");
    }
  }

  void setContentLength(int len) {
    // A negative length removes the header, so commit can later add the real length or fall back
    // to a chunked or close-delimited body.
    if (len < 0) {
      headers.remove(HttpConstants.CONTENT_LENGTH);
    }
    else {
      headers.putIntHeader(HttpConstants.CONTENT_LENGTH, len, false);
    }
  }

  void setContentType(String type) {
    // Null removes the header, so no Content-Type line is written.
    if (type == null) {
      headers.remove(HttpConstants.CONTENT_TYPE);
    }
    else {
      headers.putHeader(HttpConstants.CONTENT_TYPE, type, false);
    }
  }

  void setBufferSize(int size) {
    // The size is kept for a stream made later, and passed on at once if the stream already
    // exists.
    bufferSize = size;
    if (output != null) {
      output.setBufferSize(size);
    }
  }

  void reset() {
    // Clears everything the servlet set, back to the unset status -1, then discards the buffered
    // body.
    status = -1;
    headers.clear();
    cookies.clear();
    resetBuffer();
  }

  void resetBuffer() {
    flushWriter();
    if (output != null) {
      output.resetBuffer();
    }
  }

  /** Moves the characters the writer holds into the body buffer without committing. */
  private void flushWriter() {
    if (writer != null) {
      // holdFlush is raised only for the length of writer.flush, so the characters reach the body
      // buffer without the flush being passed on; it is lowered again so later flushes act
      // normally.
      output.holdFlush = true;
      writer.flush();
      output.holdFlush = false;
    }
  }

  void addCookie(Cookie cookie) {
    cookies.addElement(cookie);
  }

  void sendError(int sc) throws IOException {
    sendError(sc, null);
  }

  /** Replaces the body with an error page; does nothing once the response is committed. */
  void sendError(int sc, String msg) throws IOException {
    if (committed) {
      return;
    }
    // Body already buffered is dropped, so the error page is the whole body.
    resetBuffer();
    status = sc;
    // Placeholders 0, 1 and 2 take the code, its reason phrase and the escaped message; for
    // example 404 with a null msg gives the title 404 Not Found and an empty paragraph.
    String page = NLS.fmt("<html><head><title>{0} {1}</title></head><body><h1>{0} {1}</h1><p>{2}</p></body></html>",
        Integer.toString(sc), reason(sc), msg == null ? "" : escape(msg));
    // The page is ASCII, so its char count is its byte count and sizes the pooled buffer; finally
    // returns the buffer to the pool even if the write fails.
    Buffer b = Buffer.getBuffer(page.length());
    try {
      Utils.asciiGetBytes(page, b);
      setContentType("text/html");
      // An exact length lets commit skip chunking, so the connection can stay persistent.
      setContentLength(b.len);
      getDirectOutputStream().write(b.buff, 0, b.len);
    }
    finally {
      b.freeBuffer();
    }
    // finish closes the stream, so nothing written after the error page reaches the client.
    finish();
  }

  private static String escape(String s) {
    // & is replaced first, so the entities added by the later replacements are not escaped again;
    // quotes are left as they are.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  ServletOutputStream getOutputStream() throws IOException {
    // A servlet may use the byte stream or the writer but not both, since both feed the same body
    // buffer.
    if (writerGot) {
      throw new IllegalStateException("Writer already got!");
    }
    streamGot = true;
    return getDirectOutputStream();
  }

  /** The body stream, made on first use. */
  HttpOutputStream getDirectOutputStream() throws IOException {
    if (output == null) {
      // Destination order is socket, then the caller's stream, then a fresh in-memory buffer that
      // getHttpOutput reads.
      output = HttpOutputStream.getInstance(socket != null ? socket.getOutputStream()
          : os != null ? os : new ByteArrayOutputStream(), this);
    }
    return output;
  }

  /** Sends what is left of the response; later writes are dropped. */
  void finish() throws IOException {
    if (finished) {
      return;
    }
    finished = true;
    // Makes sure output exists before flushWriter and close use it, even when nothing was written.
    getDirectOutputStream();
    // Writer text is moved into the buffer before close; otherwise characters still held in the
    // writer would be lost.
    flushWriter();
    output.close();
  }

  /**
   * Completes the answer: code -1 for the request's own answer, else an error answer with that
   * status, after which the connection closes.
   */
  void makeAnswer(int code, String msg) throws IOException {
    if (code >= 0) {
      // persistent is cleared before sendError, so commit writes Connection: close for every error
      // answer.
      persistent = false;
      sendError(code, msg);
    }
    // Runs on both paths; after sendError it returns at once because finished is already set.
    finish();
  }

  /** The whole answer kept in memory when there is neither socket nor stream. */
  byte[] getHttpOutput() {
    // Only meaningful for responses made without a socket or stream, where the destination is a
    // ByteArrayOutputStream; output must already exist, for example after finish.
    return ((ByteArrayOutputStream) output.out).toByteArray();
  }

  void release() {
    // Once released, checkUsed throws; with request dropped, commit and defaultResponse can no
    // longer run.
    released = true;
    writer = null;
    request = null;
  }

  /**
   * Writes the status line and headers. length is the whole body's length when it is known;
   * otherwise the body is chunked on a persistent HTTP/1.1 connection, or ends with the
   * connection.
   */
  void commit(HttpOutputStream out, int length) throws IOException {
    committed = true;
    if (status < 0) {
      status = HttpServletResponse.SC_OK;
    }
    // Anything other than exactly HTTP/1.0 is answered as HTTP/1.1, including a null protocol.
    String protocol = "HTTP/1.0".equals(request.protocol) ? "HTTP/1.0" : "HTTP/1.1";
    // A length header set by the servlet wins over the length passed in; with no header and a
    // length of 120, the answer gets Content-Length: 120.
    if (!headers.containsKey(HttpConstants.CONTENT_LENGTH) && length >= 0) {
      setContentLength(length);
    }
    // Without a length, the end of the body must be marked some other way: by chunked encoding on
    // a kept-alive HTTP/1.1 connection, or else by closing the connection, which is why persistent
    // is cleared.
    if (!headers.containsKey(HttpConstants.CONTENT_LENGTH)) {
      if (persistent && protocol.equals("HTTP/1.1")) {
        out.chunked = true;
        headers.putHeader(HttpConstants.TRANSFER_ENC, HttpConstants.CHUNKED, false);
      }
      else {
        persistent = false;
      }
    }
    // Written after the length decision, so Connection reflects a persistent flag that may just
    // have been cleared.
    headers.putHeader(HttpConstants.CONNECTION, persistent ? HttpConstants.KEEP_ALIVE : HttpConstants.CLOSE, false);
    headers.putDateHeader(HttpConstants.DATE, System.currentTimeMillis(), false);
    headers.putHeader(HttpConstants.SERVER, HttpConstants.SERVER_INFO, false);

    StringBuffer sb = new StringBuffer(256);
    // For example HTTP/1.1 200 OK; unlisted codes get the generic phrase from reason.
    sb.append(protocol).append(' ').append(status).append(' ').append(reason(status)).append("\r\n");
    Enumeration names = headers.names();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      Enumeration values = headers.values(name);
      while (values.hasMoreElements()) {
        // Each value of a header becomes its own line.
        sb.append(headerName(name)).append(": ").append(values.nextElement()).append("\r\n");
      }
    }
    for (int i = 0; i < cookies.size(); i++) {
      sb.append("Set-Cookie: ").append(CookieUtils.getCookieHeaderValue((Cookie) cookies.elementAt(i))).append("\r\n");
    }
    sb.append("\r\n");
    // The head is encoded as ISO-8859-1 and goes straight to out.out, the stream beneath the body
    // stream.
    out.out.write(sb.toString().getBytes("ISO-8859-1"));
  }

  /** "content-type" is written as "Content-Type". */
  private static String headerName(String name) {
    // Capitalises the first character and each one after a hyphen; other characters keep their
    // case, so etag becomes Etag.
    char[] c = name.toCharArray();
    for (int i = 0; i < c.length; i++) {
      if (i == 0 || c[i - 1] == '-') {
        c[i] = Character.toUpperCase(c[i]);
      }
    }
    return new String(c);
  }

  static String reason(int status) {
    switch (status) {
      case 200: return "OK";
      case 204: return "No Content";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 304: return "Not Modified";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 500: return "Internal Server Error";
      case 503: return "Service Unavailable";
      // Unlisted codes such as 418 give Status 418.
      default: return "Status " + status;
    }
  }

  /**
   * Runs the registration of the request after its context lets it pass: the servlet, or the
   * resource named under the registration with its MIME type; 404 when there is none.
   */
  void defaultResponse(HttpServletRequestImpl http_req, HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException {
    // The registration matched for this request is stored on it; null means no alias fits.
    AliasPropertiesImpl aliasProps = http_req.request.aliasProps;
    if (aliasProps == null) {
      send404(req, resp);
      return;
    }
    HttpContext ctx = aliasProps.httpCtx;
    // When handleSecurity refuses, the context has set the response itself, so nothing more is
    // sent.
    if (!ctx.handleSecurity(req, resp)) {
      return;
    }
    if (aliasProps instanceof ServletProperties) {
      ((ServletProperties) aliasProps).servlet.service(req, resp);
      return;
    }
    String info = http_req.request.pathInfo;
    // The path beyond the alias is appended to the registered name: name /www with pathInfo
    // /a.html gives /www/a.html, and name / gives //a.html, which the next step cuts to /a.html.
    String name = ((ResourceProperties) aliasProps).name + (info == null ? "" : info);
    if (name.startsWith("//")) {
      name = name.substring(1);
    }
    URL url = ctx.getResource(name);
    if (url == null) {
      send404(req, resp);
      return;
    }
    // The context's MIME type wins; the shared map is tried only when that is null, and with
    // neither no Content-Type is set.
    String mime = ctx.getMimeType(name);
    if (mime == null) {
      mime = HttpConstants.map.getContentTypeFor(name);
    }
    if (mime != null) {
      resp.setContentType(mime);
    }
    URLConnection conn = url.openConnection();
    // The length is set only when the connection knows it; otherwise commit chooses a chunked or
    // close-delimited body.
    if (conn.getContentLength() >= 0) {
      resp.setContentLength(conn.getContentLength());
    }
    InputStream in = conn.getInputStream();
    try {
      // Copies 1 KB at a time through the servlet's output stream; finally closes the input even
      // when a write fails.
      OutputStream out = resp.getOutputStream();
      byte[] buff = new byte[1024];
      int read;
      while ((read = in.read(buff)) > -1) {
        out.write(buff, 0, read);
      }
    }
    finally {
      in.close();
    }
  }

  /** Answers 404 with the built-in 404 page. */
  void send404(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // With no login page, or once committed, the plain sendError page is used; sendError itself
    // does nothing when committed.
    LoginPage page = DefaultHttpContext.loginPage;
    if (page == null || committed) {
      sendError(HttpServletResponse.SC_NOT_FOUND, null);
      return;
    }
    // Drops the buffered body before the page writes its own.
    resetBuffer();
    // The request is wrapped under LoginPage.ALIAS with LoginPage.DO_404 and handed to the page's
    // doGet, which writes into the same resp.
    page.doGet(new HttpServletRequestWrapper(req, LoginPage.ALIAS, null, null, LoginPage.DO_404), resp);
  }
}
