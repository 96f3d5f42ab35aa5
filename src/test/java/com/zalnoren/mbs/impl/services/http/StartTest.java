/*
 * Checks that the HTTP service answers a login page request with status 200 and a form posting
 * back to its own path, and that stopping the framework closes the listening port.
 */
package com.zalnoren.mbs.impl.services.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

public class StartTest extends FelixTestBase {
  @Test
  public void servesLoginPageAndFreesPortOnStop() throws Exception {
    String response = get("/system/http/login");
    assertEquals(200, status(response));
    assertTrue(body(response).contains("name=\"u\""));
    assertTrue(body(response).contains("action=\"/system/http/login\""));
    stopFelix();
    try {
      // The connect succeeds only while something still listens on the port, so the expected
      // IOException is what passes the test.
      new Socket("127.0.0.1", port).close();
      fail("port still open after the framework stopped");
    } catch (IOException expected) {
    }
    // Brings the framework back up after the stop above.
    startFelix();
  }
}
