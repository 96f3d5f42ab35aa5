package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.timer.TimerListener;

/**
 * Destroys a removed filter once no running chain holds it; the event is the number of checks
 * made so far.
 */
class FilterDestroyListener implements TimerListener {
  FilterConfigImpl filter;

  FilterDestroyListener(FilterConfigImpl filter) {
    this.filter = filter;
  }

  public void timer(int count) {
    boolean destroy;
    synchronized (FiltersManagerImpl.synch) {
      destroy = FiltersManagerImpl.checkChains(this, count);
    }
    if (destroy) {
      filter.filter.destroy();
    }
  }
}
