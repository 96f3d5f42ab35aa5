/*
 * Tests the login pages, Basic authentication, built-in pages, sessions, session ids in URLs, and
 * cookies over raw HTTP. /secure, under the default context, prints the authenticated user, and
 * the admin:secret user comes from the Felix configuration. /sess, under OPEN, creates, finds or
 * shortens a session and reports it. Its answer is "id|encoded link", and the tests split on "|".
 */
package com.zalnoren.mbs.impl.services.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest extends FelixTestBase {
  /**
   * Written by the session callback on a server thread and read by the test thread, hence
   * volatile.
   */
  static volatile String unbound;

  /** Shows the logged-in user. */
  static class UserServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // Prints "null" when the request carries no authenticated user.
      resp.getWriter().print(req.getAttribute("org.osgi.service.http.authentication.remote.user"));
    }
  }

  /**
   * ?new makes a session, ?short gives it one second, otherwise it tells whether one is found;
   * then it encodes the link in ?u, or /s?q.
   */
  static class SessionServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String op = req.getQueryString();
      // Only ?new creates a session; otherwise the result is null when none is found.
      HttpSession session = req.getSession("new".equals(op));
      if ("short".equals(op)) {
        session.setMaxInactiveInterval(1);
      }
      // Binds the listener once per session, so its valueUnbound runs when the session ends and
      // records the attribute name.
      if (session != null && session.getAttribute("listener") == null) {
        session.setAttribute("listener", new HttpSessionBindingListener() {
          public void valueBound(HttpSessionBindingEvent event) {
          }

          public void valueUnbound(HttpSessionBindingEvent event) {
            unbound = event.getName();
          }
        });
      }
      Cookie[] cookies = req.getCookies();
      if (cookies != null && cookies.length > 1) {
        // With "a=1; b=2" the second cookie gives "seen=b2".
        resp.addCookie(new Cookie("seen", cookies[1].getName() + cookies[1].getValue()));
      }
      String u = req.getParameter("u");
      resp.getWriter().print((session == null ? "none" : session.getId()) + "|" + resp.encodeURL(u == null ? "/s?q" : u));
    }
  }

  @BeforeClass
  public static void register() throws Exception {
    http.registerServlet("/secure", new UserServlet(), null, http.createDefaultHttpContext());
    http.registerServlet("/sess", new SessionServlet(), null, OPEN);
  }

  @AfterClass
  public static void unregister() {
    http.unregister("/secure");
    http.unregister("/sess");
  }

  static String sessionCookie(String response) {
    String cookie = header(response, "Set-Cookie");
    // Keeps only "name=value" and drops the attributes after the first ";".
    return cookie.substring(0, cookie.indexOf(';'));
  }

  @Test
  public void loginRoundTripReachesServletAndLogoutEndsIt() throws Exception {
    // A guest asking for HTML is redirected and is given a session in the same response.
    String response = get("/secure", "Accept: text/html");
    assertEquals(302, status(response));
    assertEquals("/system/http/login", header(response, "Location"));
    String cookie = "Cookie: " + sessionCookie(response);
    assertTrue(cookie.startsWith("Cookie: JSESSIONID="));
    response = post("/system/http/login", "u=admin&p=secret", cookie);
    assertEquals(302, status(response));
    // After a good login the browser is sent back to the page it first asked for.
    assertTrue(header(response, "Location").endsWith("/secure"));
    // the login renews the session: the id known before it is not logged in
    assertEquals(302, status(get("/secure", cookie)));
    cookie = "Cookie: " + sessionCookie(response);
    assertEquals("admin", body(get("/secure", cookie)));
    response = get("/system/http/logout", cookie);
    assertEquals(200, status(response));
    // The logout answer is the login form again, identified by its field u.
    assertTrue(body(response).contains("name=\"u\""));
    // The session cookie from the login no longer gets through after logout.
    assertEquals(302, status(get("/secure", cookie)));
  }

  @Test
  public void wrongPasswordOrUnknownUserGives401Page() throws Exception {
    for (String form : new String[] {"u=admin&p=wrong", "u=nobody&p=secret"}) {
      String response = post("/system/http/login", form);
      // A wrong password and an unknown user give the same 401 page.
      assertEquals(401, status(response));
      assertTrue(body(response).contains("401"));
    }
  }

  @Test
  public void basicHeaderPassesOnlyWithGoodCredentials() throws Exception {
    // A good Authorization header lets the request through with no session or cookie.
    assertEquals("admin", body(get("/secure", "Authorization: Basic YWRtaW46c2VjcmV0")));
    // admin:wrong, text that is no Base64, and credentials without a colon
    for (String bad : new String[] {"YWRtaW46d3Jvbmc=", "!!!", "YWRtaW4="}) {
      // A bad header counts as no credentials, so the guest is redirected again.
      assertEquals(302, status(get("/secure", "Authorization: Basic " + bad)));
    }
  }

  @Test
  public void builtInPagesServeFilesByMimeTypeAnd404ForUnknownNames() throws Exception {
    String response = get("/system/http/404.html");
    assertEquals(200, status(response));
    // The type comes from the .html name and has no charset added.
    assertEquals("text/html", header(response, "Content-Type"));
    response = get("/system/http/nope");
    assertEquals(404, status(response));
    assertTrue(body(response).contains("404"));
  }

  @Test
  public void sessionIsFoundFromCookieOrUrlAndEncodeUrlAddsIdOnlyWithoutCookie() throws Exception {
    String response = get("/sess?new");
    String id = body(response).split("\\|")[0];
    assertEquals("JSESSIONID=" + id, sessionCookie(response));
    // The request had no cookie, so encodeURL inserts ";jsessionid=id" before the query.
    assertEquals(id + "|/s;jsessionid=" + id + "?q", body(response));
    // An id carried in the path finds the session, and links are still encoded because there is no
    // cookie.
    assertEquals(id + "|/s;jsessionid=" + id + "?q", body(get("/sess;jsessionid=" + id)));
    // Once the id comes in a cookie, links are left unchanged.
    assertEquals(id + "|/s?q", body(get("/sess", "Cookie: JSESSIONID=" + id)));
    // The cookie parser skips the $Version entry, a name without a value, and an empty entry.
    assertEquals(id + "|/s?q", body(get("/sess", "Cookie: $Version=1; flag; ; JSESSIONID=" + id)));
    // An unknown id gives no session rather than creating one.
    assertEquals("none|/s?q", body(get("/sess", "Cookie: JSESSIONID=gone")));
  }

  @Test
  public void encodeUrlAddsIdOnlyToLinksOfThisHostAndBeforeTheFragment() throws Exception {
    String id = body(get("/sess?new")).split("\\|")[0];
    // Only links to this host over plain http, including relative ones, get the id. A host that
    // merely starts with "localhost", another scheme, or a protocol-relative link stays unchanged.
    String[][] cases = {
        {"/a#f", "/a;jsessionid=" + id + "#f"},
        {"http://localhost/p", "http://localhost/p;jsessionid=" + id},
        {"http://localhost.other/p", "http://localhost.other/p"},
        {"https://localhost/p", "https://localhost/p"},
        {"//other/p", "//other/p"}};
    for (String[] c : cases) {
      // "#" is sent as %23 so that it reaches the u parameter instead of ending the request URI.
      // The id goes in the path so that encoding applies.
      assertEquals(c[1], body(get("/sess;jsessionid=" + id + "?u=" + c[0].replace("#", "%23"))).split("\\|")[1]);
    }
  }

  @Test
  public void sessionExpiresAfterItsInactiveIntervalAndListenersAreTold() throws Exception {
    String id = body(get("/sess?new")).split("\\|")[0];
    unbound = null;
    get("/sess?short", "Cookie: JSESSIONID=" + id);
    // The session is still found right after its interval is shortened to one second.
    assertEquals(id, body(get("/sess", "Cookie: JSESSIONID=" + id)).split("\\|")[0]);
    // 2.5 s leaves margin past the one-second interval for the server's expiry check to run.
    Thread.sleep(2500);
    assertEquals("listener", unbound);
    assertEquals("none", body(get("/sess", "Cookie: JSESSIONID=" + id)).split("\\|")[0]);
  }

  @Test
  public void requestCookiesReachServletAndAddCookieSendsSetCookie() throws Exception {
    String response = get("/sess", "Cookie: a=1; b=2");
    assertTrue(header(response, "Set-Cookie").startsWith("seen=b2"));
    // The request did not ask for a session, so no JSESSIONID cookie is set.
    assertFalse(response.contains("JSESSIONID"));
    // With fewer than two request cookies the servlet adds none.
    assertNull(header(get("/sess"), "Set-Cookie"));
  }
}
