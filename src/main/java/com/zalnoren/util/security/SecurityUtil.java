package com.zalnoren.util.security;

/**
 * Instance form of PrivilegedRunner for callers that keep a helper object.
 */
public class SecurityUtil {
  public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg) throws Exception {
    return PrivilegedRunner.doPrivileged(null, dispatcher, type, arg);
  }
}
