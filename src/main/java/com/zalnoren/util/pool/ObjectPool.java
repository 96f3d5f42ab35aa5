package com.zalnoren.util.pool;

import java.util.Vector;

/**
 * Keeps released instances of one class for reuse; new ones are made with the no-argument
 * constructor. At most size * factor instances are kept, and min are made at once.
 */
public class ObjectPool {
  private final Class cls;
  private final int max;
  private final Vector free = new Vector();

  public ObjectPool(Class cls, int size, int factor, int min) {
    this.cls = cls;
    this.max = size * factor;
    for (int i = 0; i < min; i++) {
      free.addElement(create());
    }
  }

  private Object create() {
    try {
      return cls.newInstance();
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot create " + cls.getName() + ": " + e);
    }
  }

  public Object getObject() {
    synchronized (free) {
      if (!free.isEmpty()) {
        return free.remove(free.size() - 1);
      }
    }
    return create();
  }

  public void releaseObject(Object o) {
    synchronized (free) {
      if (free.size() < max) {
        free.addElement(o);
      }
    }
  }
}
