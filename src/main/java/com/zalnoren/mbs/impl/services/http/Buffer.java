package com.zalnoren.mbs.impl.services.http;

/**
 * A byte array with the count of bytes in use.
 */
class Buffer {
  byte[] buff;
  int len;

  static Buffer getBuffer(int size) {
    Buffer b = new Buffer();
    b.buff = new byte[size];
    return b;
  }

  void freeBuffer() {
    buff = null;
    len = 0;
  }
}
