/*
 * Tests the HttpHelper service, which answers raw request bytes with raw response bytes. It also
 * processes a request from streams or from a socket the caller owns, lists the registered aliases,
 * and sets a redirect page. /h echoes the method and query under OPEN, while /gated sits under the
 * default context that asks for a login.
 */
package com.zalnoren.mbs.impl.services.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.http.AliasProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HelperTest extends FelixTestBase {
  static final String REQUEST = "GET /h?x=1 HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n";

  @BeforeClass
  public static void register() throws Exception {
    HttpServlet servlet = new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print(req.getMethod() + " " + req.getQueryString());
      }
    };
    http.registerServlet("/h", servlet, null, OPEN);
    // The servlet has no handlers, because a guest is redirected before reaching it.
    http.registerServlet("/gated", new HttpServlet() {
    }, null, http.createDefaultHttpContext());
  }

  @AfterClass
  public static void unregister() {
    http.unregister("/h");
    http.unregister("/gated");
  }

  static String output(String request) throws IOException {
    // ISO-8859-1 maps each byte to one char, so the status and header helpers can cut the response
    // by position.
    return new String(helper.getHttpOutput(request.getBytes("ISO-8859-1")), "ISO-8859-1");
  }

  @Test
  public void getHttpOutputAnswersThroughServletsAndLoginGate() throws Exception {
    String response = output(REQUEST);
    assertTrue(response.startsWith("HTTP/1.1 200 "));
    assertEquals("GET x=1", body(response));
    // Even a request with no Host header gets the login redirect.
    assertEquals("/system/http/login", header(output("GET /gated HTTP/1.1\r\n\r\n"), "Location"));
  }

  @Test
  public void malformedOrEmptyRequestGives400() throws Exception {
    assertEquals(400, status(output("NONSENSE\r\n\r\n")));
    // Empty input is treated like a malformed request line.
    assertEquals(400, status(new String(helper.getHttpOutput(new byte[0]), "ISO-8859-1")));
    // The socket path on the server port rejects a request line without a URI in the same way.
    assertEquals(400, status(send("GET\r\n\r\n")));
  }

  @Test
  public void processReadsTheRequestFromOneStreamAndAnswersOnTheOther() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    helper.process(new ByteArrayInputStream("GET /h?first HTTP/1.1\r\n\r\n".getBytes()), out, false);
    assertEquals("GET first", body(out.toString("ISO-8859-1")));
    out.reset();
    // The four-argument overload also writes the whole answer to out.
    helper.process(new ByteArrayInputStream(REQUEST.getBytes()), out, false, true);
    assertEquals("GET x=1", body(out.toString("ISO-8859-1")));
  }

  @Test
  public void processSocketServesTheCallersConnection() throws Exception {
    // A backlog of 1 on loopback is enough for the single client.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    try {
      client.setSoTimeout(10000);
      // The request is written before accept, so it waits in the socket buffer until the helper
      // reads it.
      client.getOutputStream().write(REQUEST.getBytes());
      // readAll below ends only when this side of the connection is closed after the answer.
      helper.process(server.accept(), false);
      assertEquals("GET x=1", body(readAll(client.getInputStream())));
    } finally {
      client.close();
      server.close();
    }
  }

  @Test
  public void getAliasesListsEveryAliasWithItsBundle() {
    int found = 0;
    for (AliasProperties alias : helper.getAliases()) {
      if (alias.getAlias().equals("/h") || alias.getAlias().equals("/system/http")) {
        // Bundle id 0 follows from the activators running inside the system bundle. /system/http
        // is the alias for the built-in pages.
        assertEquals(0, alias.getBundleId());
        found++;
      }
    }
    // Exactly these two aliases must be among those listed.
    assertEquals(2, found);
  }

  @Test
  public void redirectPageTakesEveryRequestOutsideSystemPagesUntilCleared() throws Exception {
    helper.setRedirectPage("/h");
    try {
      String response = get("/gated");
      assertEquals(302, status(response));
      // endsWith allows the Location value to be an absolute URL.
      assertTrue(header(response, "Location").endsWith("/h"));
      // The redirect page itself and the /system/http pages are still served directly.
      assertEquals(200, status(get("/h")));
      assertEquals(200, status(get("/system/http/login")));
    } finally {
      helper.setRedirectPage(null);
    }
    // Setting null restores the normal login redirect.
    assertEquals("/system/http/login", header(get("/gated"), "Location"));
  }
}
