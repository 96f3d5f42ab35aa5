/*
 * Tests the FiltersManager of the running server by registering NamedFilter objects under
 * regular-expression patterns with rankings. Each test then sends raw requests to the servlet at
 * /f and reads the nesting of filter names around "servlet" in the body. The Felix instance, the
 * /f servlet and the filters field are shared by every test of the class. For that reason each
 * test unregisters what it registered in a finally block. The last test also fetches the service
 * again after releasing it.
 */
package com.zalnoren.mbs.impl.services.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.http.FiltersManager;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

public class FilterTest extends FelixTestBase {
  /** Writes its init parameter "name" around the rest of the chain; if "block" is set, ends the request with 403. */
  static class NamedFilter implements Filter {
    /**
     * Stays null when the init parameter is absent, so output then reads "null<".
     */
    String name;
    boolean block;
    boolean destroyed;

    public void init(FilterConfig config) throws ServletException {
      name = config.getInitParameter("name");
      // Only the presence of "block" counts; any value turns blocking on.
      block = config.getInitParameter("block") != null;
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
      // A blocking filter never calls the chain, so inner filters and the servlet do not run.
      // Filters outside it still wrap its output, which gives "pass<stop>pass".
      if (block) {
        ((HttpServletResponse) resp).setStatus(403);
        resp.getWriter().print(name);
        resp.flushBuffer();
        return;
      }
      resp.getWriter().print(name + "<");
      chain.doFilter(req, resp);
      // Runs after the chain returns, so each filter's markers enclose everything inside it.
      resp.getWriter().print(">" + name);
    }

    public void destroy() {
      destroyed = true;
    }
  }

  /**
   * A higher ranking places the filter further out in the chain. The OPEN context lets the request
   * through without a login.
   */
  static NamedFilter register(String name, String pattern, int ranking, boolean block) throws ServletException {
    Hashtable params = new Hashtable();
    params.put("name", name);
    if (block) {
      params.put("block", "yes");
    }
    NamedFilter filter = new NamedFilter();
    filters.registerFilter(filter, pattern, params, ranking, OPEN);
    return filter;
  }

  @BeforeClass
  public static void registerServlet() throws Exception {
    http.registerServlet("/f", new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.getWriter().print("servlet");
      }
    }, null, OPEN);
  }

  @AfterClass
  public static void unregisterServlet() {
    http.unregister("/f");
  }

  @Test
  public void filtersWrapServletByRankingUntilUnregistered() throws Exception {
    NamedFilter low = register("low", "/f.*", 1, false);
    NamedFilter high = register("high", "/f.*", 9, false);
    try {
      // Ranking 9 wraps ranking 1, whatever the registration order.
      assertEquals("high<low<servlet>low>high", body(get("/f")));
      filters.unregisterFilter(high);
      // Unregistering calls destroy at once here, because no request is using the filter.
      assertTrue(high.destroyed);
      // "/f/x" also matches "/f.*", so the pattern is tested against the whole URI.
      assertEquals("low<servlet>low", body(get("/f/x")));
    } finally {
      filters.unregisterFilter(low);
    }
    assertEquals("servlet", body(get("/f")));
  }

  @Test
  public void blockingFilterAnswersAloneOnlyWhereItsPatternMatchesWholeUri() throws Exception {
    NamedFilter pass = register("pass", "/f.*", 5, false);
    NamedFilter block = register("stop", "/f/blocked", 1, true);
    try {
      String response = get("/f/blocked");
      assertEquals(403, status(response));
      assertEquals("pass<stop>pass", body(response));
      assertEquals("pass<servlet>pass", body(get("/f/blocked/not")));
    } finally {
      filters.unregisterFilter(pass);
      filters.unregisterFilter(block);
    }
  }

  @Test
  public void filterRegisteredFromAnotherFiltersInitStillTakesItsRankingPlace() throws Exception {
    final NamedFilter[] high = new NamedFilter[1];
    NamedFilter low = new NamedFilter() {
      public void init(FilterConfig config) throws ServletException {
        super.init(config);
        // Registers a second filter while the manager is still initializing the first one.
        high[0] = register("high", "/f", 9, false);
      }
    };
    Hashtable params = new Hashtable();
    params.put("name", "low");
    filters.registerFilter(low, "/f", params, 1, OPEN);
    try {
      assertEquals("high<low<servlet>low>high", body(get("/f")));
    } finally {
      filters.unregisterFilter(low);
      filters.unregisterFilter(high[0]);
    }
  }

  @Test
  public void filterUnderTheDefaultContextSendsAGuestToTheLoginPage() throws Exception {
    NamedFilter guarded = new NamedFilter();
    // A null context means the server's default context, which requires a login.
    filters.registerFilter(guarded, "/f", new Hashtable(), 1, null);
    try {
      String response = get("/f", "Accept: text/html");
      assertEquals(302, status(response));
      assertEquals("/system/http/login", header(response, "Location"));
    } finally {
      filters.unregisterFilter(guarded);
    }
  }

  @Test
  public void filterUnregisteredDuringItsRequestIsDestroyedAfterTheChainEnds() throws Exception {
    final NamedFilter held = register("held", "/g", 1, false);
    http.registerServlet("/g", new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Unregisters the filter while it is still wrapping this very request. The body therefore
        // shows that destroy has not run yet.
        filters.unregisterFilter(held);
        resp.getWriter().print(held.destroyed);
      }
    }, null, OPEN);
    try {
      assertEquals("held<false>held", body(get("/g")));
      // Destroy may happen after the response is sent, so the test polls up to 100 times at 100
      // ms, about 10 s in all.
      for (int i = 0; i < 100 && !held.destroyed; i++) {
        Thread.sleep(100);
      }
      assertTrue(held.destroyed);
    } finally {
      http.unregister("/g");
    }
  }

  @Test
  public void badPatternAndSecondRegistrationFail() throws Exception {
    try {
      // The unbalanced "(" makes the pattern fail to compile, which must be reported as
      // IllegalArgumentException.
      register("bad", "/f(", 1, false);
      fail("bad pattern accepted");
    } catch (IllegalArgumentException expected) {
    }
    NamedFilter once = register("once", "/x", 1, false);
    try {
      // The same filter object registered again, even under another pattern, is refused.
      filters.registerFilter(once, "/y", null, 1, OPEN);
      fail("filter registered twice");
    } catch (ServletException expected) {
    } finally {
      filters.unregisterFilter(once);
    }
  }

  @Test
  public void releasingTheServiceDropsTheBundlesFilters() throws Exception {
    NamedFilter filter = register("mine", "/f", 1, false);
    ServiceReference ref = bc.getServiceReference(FiltersManager.class.getName());
    // Releasing the service must destroy and drop the filters registered through it.
    bc.ungetService(ref);
    assertTrue(filter.destroyed);
    assertEquals("servlet", body(get("/f")));
    // Fetches the service again into the shared field so that later tests still have a
    // FiltersManager.
    filters = (FiltersManager) bc.getService(ref);
  }
}
