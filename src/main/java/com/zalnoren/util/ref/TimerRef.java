package com.zalnoren.util.ref;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Shared access to the running server's Timer, set while the server runs.
 */
public class TimerRef {
  public static Timer timer;

  public static void notifyAfter(TimerListener listener, long millis, int event) {
    Timer t = timer;
    if (t != null) {
      t.addNotifyListener(listener, 5, 0, millis, event);
    }
  }
}
