package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the characters of a built-in page to the response.
 */
class Filter {
  private final PrintWriter out;

  Filter(HttpServletRequest request, HttpServletResponse response) throws IOException {
    out = response.getWriter();
  }

  void write(int ch) {
    out.write(ch);
  }
}
