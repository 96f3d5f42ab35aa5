package com.zalnoren.util.timer;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * One-shot notifications on a daemon thread. Adding a listener again moves its notification to
 * the new time; removing it cancels the pending one.
 */
public class Timer {
  private final java.util.Timer thread = new java.util.Timer("mbs-http-timer", true);
  private final Hashtable tasks = new Hashtable();

  /**
   * Tells the listener, once, after the given milliseconds; priority and type are accepted for
   * the callers' sake and all listeners are told on the same thread.
   */
  public void addNotifyListener(final TimerListener listener, int priority, int type, long millis, final int event) {
    TimerTask task = new TimerTask() {
      public void run() {
        if (tasks.remove(listener, this)) {
          listener.timer(event);
        }
      }
    };
    TimerTask old = (TimerTask) tasks.put(listener, task);
    if (old != null) {
      old.cancel();
    }
    thread.schedule(task, Math.max(0, millis));
  }

  public void removeListener(TimerListener listener, int event) {
    TimerTask old = (TimerTask) tasks.remove(listener);
    if (old != null) {
      old.cancel();
    }
  }

  /** Cancels every pending notification and ends the thread. */
  public void stop() {
    thread.cancel();
    tasks.clear();
  }
}
