/*
 * Tests servlet and resource registration through HttpService over raw HTTP. The tests cover
 * request data seen by servlets, duplicate aliases, unregistering, releasing the service,
 * longest-alias matching, and chunked keep-alive responses. EchoServlet prints method, servlet
 * path, path info, query, parameters a and b, remote address and the greeting init parameter,
 * separated by "|". It records whether destroy ran and which temp directory it was given.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.HttpHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class ServletTest extends FelixTestBase {
  /** Answers with what it saw of the request; the temp directory it wrote to and whether it was destroyed. */
  static class EchoServlet extends HttpServlet {
    /**
     * Taken from the context attribute in init so the test can check it is gone after unregister.
     */
    File tempDir;
    boolean destroyed;

    public void init(ServletConfig config) throws ServletException {
      super.init(config);
      tempDir = (File) config.getServletContext().getAttribute("javax.servlet.context.tempdir");
      // Creates the directory so that its removal on unregister can be observed.
      tempDir.mkdirs();
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // 201 tells an answer from this servlet apart from a default 200.
      resp.setStatus(201);
      resp.setHeader("X-Echo", req.getHeader("X-In"));
      resp.setContentType("text/plain");
      resp.setCharacterEncoding("UTF-8");
      resp.getWriter().print(req.getMethod() + "|" + req.getServletPath() + "|" + req.getPathInfo() + "|"
          + req.getQueryString() + "|" + req.getParameter("a") + "|" + req.getParameter("b") + "|"
          + req.getRemoteAddr() + "|" + getInitParameter("greeting"));
    }

    public void destroy() {
      destroyed = true;
    }
  }

  @Test
  public void servletAnswersGetAndPostThenUnregisterGives404() throws Exception {
    EchoServlet servlet = new EchoServlet();
    Hashtable params = new Hashtable();
    params.put("greeting", "hi");
    http.registerServlet("/echo", servlet, params, OPEN);
    String response = get("/echo/x/y?a=1&b=%20two", "X-In: h");
    assertEquals(201, status(response));
    assertEquals("h", header(response, "X-Echo"));
    assertEquals("text/plain; charset=UTF-8", header(response, "Content-Type"));
    // The query string stays raw ("%20"), but getParameter decodes it to " two". The remote
    // address is the loopback client.
    assertEquals("GET|/echo|/x/y|a=1&b=%20two|1| two|127.0.0.1|hi", body(response));
    // With an exact alias the path info is null, and a from the query ("q") comes before a from
    // the form body. b comes only from the body.
    assertEquals("POST|/echo|null|a=q|q|3|127.0.0.1|hi", body(post("/echo?a=q", "a=p&b=3")));
    try {
      // A second registration under a taken alias is refused even with a new servlet object.
      http.registerServlet("/echo", new EchoServlet(), null, OPEN);
      fail("alias taken twice");
    } catch (NamespaceException expected) {
    }
    http.unregister("/echo");
    assertTrue(servlet.destroyed);
    // Unregistering deletes the servlet's temp directory.
    assertFalse(servlet.tempDir.exists());
    assertEquals(404, status(get("/echo")));
  }

  @Test
  public void releasingTheServiceDropsTheBundlesRegistrations() throws Exception {
    ServiceReference ref = bc.getServiceReference(HttpService.class.getName());
    http.registerServlet("/mine", new EchoServlet(), null, OPEN);
    assertEquals(201, status(get("/mine")));
    // ungetService returns false once the use count reaches zero.
    while (bc.ungetService(ref)) {
      // the test holds the service as HttpService and as HttpHelper
    }
    assertEquals(404, status(get("/mine")));
    http = (HttpService) bc.getService(ref);
    // One reference serves both interfaces, so the same ref fetches each again for later tests.
    helper = (HttpHelper) bc.getService(ref);
  }

  @Test
  public void resourcesComeWithTheirMimeTypeAndMissingOnesGive404() throws Exception {
    // "/res" is passed to OPEN.getResource, which looks it up on this class path.
    http.registerResources("/files", "/res", OPEN);
    try {
      String response = get("/files/login.html");
      assertEquals(200, status(response));
      // startsWith allows a charset after the type.
      assertTrue(header(response, "Content-Type").startsWith("text/html"));
      assertTrue(body(response).contains("<form"));
      assertEquals(404, status(get("/files/none.txt")));
    } finally {
      http.unregister("/files");
    }
  }

  @Test
  public void longestAliasWinsOnWholeSegments() throws Exception {
    http.registerServlet("/a", new EchoServlet(), null, OPEN);
    http.registerServlet("/a/b", new EchoServlet(), null, OPEN);
    try {
      // "/a/b" is the longest alias that matches, so "/c" becomes the path info.
      assertTrue(body(get("/a/b/c")).startsWith("GET|/a/b|/c|"));
      // "/a/bc" does not start with the segment "/a/b", so it falls to "/a".
      assertTrue(body(get("/a/bc")).startsWith("GET|/a|/bc|"));
      // "/ab" shares only characters, not a whole segment, with "/a", so it matches nothing.
      assertEquals(404, status(get("/ab")));
    } finally {
      http.unregister("/a");
      http.unregister("/a/b");
    }
  }

  @Test
  public void unknownLengthIsChunkedAndConnectionStaysOpen() throws Exception {
    http.registerServlet("/chunk", new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getOutputStream().write(("part-" + req.getQueryString()).getBytes());
        // Flushing before the servlet ends sends the head before the length is known, so chunked
        // encoding is used.
        resp.flushBuffer(); // the length is not known when the head goes out
      }
    }, null, OPEN);
    Socket socket = new Socket("127.0.0.1", port);
    try {
      socket.setSoTimeout(10000);
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      for (int i = 1; i <= 2; i++) {
        // There is no Connection: close, so the second request travels on the same socket as the
        // first.
        out.write(("GET /chunk?" + i + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
        String head = readUntil(in, "\r\n\r\n");
        assertTrue(head.startsWith("HTTP/1.1 200"));
        assertEquals("chunked", header(head, "Transfer-Encoding"));
        assertNull(header(head, "Content-Length"));
        // "part-1" is 6 bytes, so one chunk of size 6 is followed by the zero-size last chunk.
        assertEquals("6\r\npart-" + i + "\r\n0\r\n\r\n", readUntil(in, "0\r\n\r\n"));
      }
    } finally {
      socket.close();
      http.unregister("/chunk");
    }
  }

  @Test
  public void requestWithoutAliasGives404Page() throws Exception {
    String response = get("/nothing/here");
    assertEquals(404, status(response));
    assertTrue(body(response).contains("404"));
  }

  private static String readUntil(InputStream in, String end) throws IOException {
    StringBuilder b = new StringBuilder();
    // Reads byte by byte so that nothing past the end marker is consumed from the kept-alive
    // stream.
    while (!b.toString().endsWith(end)) {
      int c = in.read();
      if (c == -1) {
        // The server closed the connection before the marker arrived.
        throw new IOException("closed after " + b);
      }
      b.append((char) c);
    }
    return b.toString();
  }
}
