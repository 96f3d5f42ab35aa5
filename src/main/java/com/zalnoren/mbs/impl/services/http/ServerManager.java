/*
 * Runs the listening side of the HTTP service. start binds the port, creates a fixed-size worker
 * pool and an acceptor thread, and the acceptor hands each accepted socket to a ThreadProcess on
 * that pool. start also makes the shared timer. stop closes the socket, waits for the acceptor,
 * shuts down the workers and timer and clears the sessions, so it needs a completed start first.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Accepts connections on HttpConstants.port and serves each on one of at most
 * HttpConstants.maxUsers threads; holds the live sessions and the timer that ends them.
 */
class ServerManager implements Runnable {
  /**
   * Also published as TimerRef.timer; set by start and stopped by stop.
   */
  static Timer timer;

  /** session id -> ApplicationSession */
  Hashtable sessions = new Hashtable();
  HttpServiceFactory factory;

  private ServerSocket serverSocket;
  private ThreadPoolExecutor workers;
  private Thread acceptor;
  private volatile boolean running;

  void start() throws IOException {
    timer = new Timer();
    TimerRef.timer = timer;
    serverSocket = new ServerSocket();
    serverSocket.setReuseAddress(true);
    serverSocket.bind(new InetSocketAddress(HttpConstants.port));
    // Core and maximum size are both maxUsers and the queue is unbounded, so extra connections
    // wait rather than being refused; idle threads end after 60 seconds.
    workers = new ThreadPoolExecutor(HttpConstants.maxUsers, HttpConstants.maxUsers, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue());
    workers.allowCoreThreadTimeOut(true);
    running = true;
    acceptor = new Thread(this, "mbs-http-accept-" + HttpConstants.port);
    acceptor.start();
    HttpActivator.log.debug("[HTTP] Listening on port " + HttpConstants.port, null);
  }

  public void run() {
    while (running) {
      try {
        Socket socket = serverSocket.accept();
        // requestTimeout is in seconds; a read that waits longer throws, which ThreadProcess
        // treats as the end of the connection.
        socket.setSoTimeout(HttpConstants.requestTimeout * 1000);
        workers.execute(new ThreadProcess(socket, false, this));
      }
      catch (IOException e) {
        // Closing the socket in stop makes accept throw; that case is expected and not logged.
        if (running) {
          HttpActivator.log.warning("[HTTP] Accept failed", e);
        }
      }
    }
  }

  void stop() throws InterruptedException {
    running = false;
    try {
      serverSocket.close();
    }
    catch (IOException e) {
      // already closed
    }
    acceptor.join(5000);
    workers.shutdownNow();
    timer.stop();
    TimerRef.timer = null;
    sessions.clear();
  }
}
