package com.zalnoren.mbs.impl.services.http;

/**
 * Header value helpers.
 */
class Utils {

  static String removeQuotes(String s) {
    if (s.length() > 1 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  /**
   * The value of a parameter of a header value: "text/html; charset=UTF-8" with "charset" gives
   * "UTF-8"; null when the parameter is absent.
   */
  static String getParamValue(String header, String param) {
    String[] parts = header.split(";");
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(param)) {
        return removeQuotes(parts[i].substring(eq + 1).trim());
      }
    }
    return null;
  }

  /**
   * Replaces the parameter's value in the header value, or appends the parameter.
   */
  static String setParamValue(String header, String param, String value) {
    String[] parts = header.split(";");
    StringBuffer sb = new StringBuffer(parts[0].trim());
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (!(eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(param))) {
        sb.append("; ").append(parts[i].trim());
      }
    }
    return sb.append("; ").append(param).append('=').append(value).toString();
  }

  /** Puts the low byte of each character into the buffer. */
  static void asciiGetBytes(String s, Buffer b) {
    int n = s.length();
    if (b.buff == null || b.buff.length < n) {
      b.buff = new byte[n];
    }
    for (int i = 0; i < n; i++) {
      b.buff[i] = (byte) s.charAt(i);
    }
    b.len = n;
  }
}
