/*
 * Wraps a single dispatcher call in a PrivilegedExceptionAction and runs it under
 * AccessController.doPrivileged. The short form pads arguments to the full form, which picks the
 * overload that matches whether a context was given.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a PrivilegedDispatcher inside AccessController.doPrivileged, in the given context when one
 * is passed, and hands on the exception the dispatcher throws.
 */
public class PrivilegedRunner {
  public static Object doPrivileged(AccessControlContext acc, PrivilegedDispatcher dispatcher, int type, Object arg)
      throws Exception {
    // The three trailing arguments reach the dispatcher as null.
    return doPrivileged(acc, dispatcher, type, arg, null, null, null);
  }

  public static Object doPrivileged(AccessControlContext acc, final PrivilegedDispatcher dispatcher, final int type,
      final Object arg1, final Object arg2, final Object arg3, final Object arg4) throws Exception {
    PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
      public Object run() throws Exception {
        return dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
      }
    };
    try {
      // When acc is given, permission checks inside the action are also limited by that saved
      // context.
      return acc == null ? AccessController.doPrivileged(action) : AccessController.doPrivileged(action, acc);
    }
    catch (PrivilegedActionException e) {
      // Only checked exceptions arrive wrapped, and they are unwrapped here; unchecked ones pass
      // through doPrivileged as they are.
      throw e.getException();
    }
  }
}
