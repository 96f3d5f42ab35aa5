package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.security.PrivilegedDispatcher;

import java.io.File;

/**
 * The privileged actions of HttpServiceImpl: 0 builds the answer of getHttpOutput, 1 runs a
 * ThreadProcess, 3 deletes a temp directory.
 */
class HttpPrivRunner implements PrivilegedDispatcher {
  public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
    switch (type) {
      case 0:
        return ((HttpServiceImpl) arg1).getHttpOutput0((byte[]) arg2);
      case 1:
        ((ThreadProcess) arg1).run();
        return null;
      case 3:
        ((HttpServiceImpl) arg1).deleteDir((File) arg2);
        return null;
      default:
        throw new IllegalArgumentException("Unknown action " + type);
    }
  }
}
