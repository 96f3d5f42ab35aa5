package com.zalnoren.util.security;

/**
 * Work that PrivilegedRunner runs with the privileges of its own code; the type selects the action.
 */
public interface PrivilegedDispatcher {
  Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
