package com.zalnoren.util.io;

/**
 * A service that names the interfaces it offers to remote callers.
 */
public interface Remote {
  Class[] remoteInterfaces();
}
