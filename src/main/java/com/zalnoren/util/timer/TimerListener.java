package com.zalnoren.util.timer;

/**
 * Told by a Timer when its notification time comes; the event is the one given when it was added.
 */
public interface TimerListener {
  void timer(int event);
}
