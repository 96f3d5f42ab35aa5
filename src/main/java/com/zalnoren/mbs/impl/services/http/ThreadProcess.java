package com.zalnoren.mbs.impl.services.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Serves one connection: reads requests and writes their responses while the connection is
 * persistent. A socket is closed at the end; streams are left to their owner and carry one
 * request. With acc set, the work runs in that access control context.
 */
class ThreadProcess implements Runnable {
  AccessControlContext acc;
  private final InputStream is;
  private final OutputStream os;
  private final Socket socket;
  private final boolean isSecure;
  private final ServerManager serverManager;

  ThreadProcess(InputStream is, OutputStream os, boolean isSecure, ServerManager serverManager) {
    this.is = is;
    this.os = os;
    this.socket = null;
    this.isSecure = isSecure;
    this.serverManager = serverManager;
  }

  ThreadProcess(Socket socket, boolean isSecure, ServerManager serverManager) throws IOException {
    this.is = new BufferedInputStream(socket.getInputStream());
    this.os = socket.getOutputStream();
    this.socket = socket;
    this.isSecure = isSecure;
    this.serverManager = serverManager;
  }

  public void run() {
    if (acc == null) {
      serve();
      return;
    }
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        serve();
        return null;
      }
    }, acc);
  }

  private void serve() {
    try {
      boolean persistent = true;
      while (persistent) {
        Request request = Request.getInstance(is, socket, isSecure, serverManager);
        if (request == null) {
          break;
        }
        Response response = socket != null
            ? Response.getInstance(socket, request, HttpConstants.persistentConnection && request.keepAlive(), HttpConstants.responseTimeout)
            : Response.getInstance(os, request, false, HttpConstants.responseTimeout);
        try {
          response.checkUsed();
          request.handleRequest(response);
          response.makeAnswer(-1, null);
        }
        catch (HttpException e) {
          response.makeAnswer(e.getType(), e.getMessage());
        }
        finally {
          persistent = response.persistent;
          request.release();
          response.release();
        }
      }
    }
    catch (IOException e) {
      // the peer closed the connection or did not send in time
    }
    finally {
      if (socket != null) {
        try {
          socket.close();
        }
        catch (IOException e) {
          // closing anyway
        }
      }
    }
  }
}
