package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.mbs.stubs.StubLogin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

/** Runs Felix with this bundle's activator and the login stand-in for a test class; raw HTTP helpers. */
public abstract class FelixTestBase {
  static Felix felix;
  static BundleContext bc;
  static int port;
  static HttpService http;
  static HttpHelper helper;
  static FiltersManager filters;

  /** A context that lets every request in and reads resources from this class path's /res folder. */
  static final HttpContext OPEN = new HttpContext() {
    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp) {
      return true;
    }

    public URL getResource(String name) {
      return FelixTestBase.class.getResource(name);
    }

    public String getMimeType(String name) {
      return null;
    }
  };

  @BeforeClass
  public static void startFelix() throws Exception {
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    Map config = new HashMap();
    config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    config.put("mbs.http.port", Integer.toString(port));
    config.put("mbs.stub.users", "admin:secret");
    config.put("felix.systembundle.activators", Arrays.asList(new Object[] {new HttpActivator(), new StubLogin()}));
    felix = new Felix(config);
    felix.start();
    bc = felix.getBundleContext();
    http = (HttpService) bc.getService(bc.getServiceReference(HttpService.class.getName()));
    helper = (HttpHelper) bc.getService(bc.getServiceReference(HttpHelper.class.getName()));
    filters = (FiltersManager) bc.getService(bc.getServiceReference(FiltersManager.class.getName()));
  }

  @AfterClass
  public static void stopFelix() throws Exception {
    felix.stop();
    felix.waitForStop(10000);
  }

  /** Sends a raw request on a new loopback connection and returns all the server writes until it closes. */
  static String send(String request) throws IOException {
    Socket socket = new Socket("127.0.0.1", port);
    try {
      socket.setSoTimeout(10000);
      socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
      return readAll(socket.getInputStream());
    } finally {
      socket.close();
    }
  }

  /** A GET with Connection: close and the given extra header lines. */
  static String get(String uri, String... headers) throws IOException {
    return send(request("GET", uri, null, headers));
  }

  /** A form POST with Connection: close and the given extra header lines. */
  static String post(String uri, String body, String... headers) throws IOException {
    return send(request("POST", uri, body, headers));
  }

  private static String request(String method, String uri, String form, String[] headers) {
    StringBuilder b = new StringBuilder(method + " " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n");
    if (form != null) {
      b.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n");
    }
    for (String h : headers) {
      b.append(h).append("\r\n");
    }
    return b.append("\r\n").append(form == null ? "" : form).toString();
  }

  static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) != -1;) {
      out.write(buf, 0, n);
    }
    return out.toString("ISO-8859-1");
  }

  /** The status code of a raw response. */
  static int status(String response) {
    return Integer.parseInt(response.substring(9, 12));
  }

  /** The value of a header of a raw response, or null. */
  static String header(String response, String name) {
    for (String line : response.substring(0, response.indexOf("\r\n\r\n")).split("\r\n")) {
      if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
        return line.substring(name.length() + 1).trim();
      }
    }
    return null;
  }

  static String body(String response) {
    return response.substring(response.indexOf("\r\n\r\n") + 4);
  }
}
