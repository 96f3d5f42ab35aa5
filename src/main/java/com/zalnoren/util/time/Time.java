package com.zalnoren.util.time;

/**
 * Clock ticks in milliseconds.
 */
public class Time {
  public static long getTick() {
    return System.currentTimeMillis();
  }
}
