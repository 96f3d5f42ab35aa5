package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

/**
 * A request that ends in an HTTP error; the type is the status code to answer with.
 */
class HttpException extends IOException {
  private final int type;

  HttpException(int type, String msg) {
    super(msg);
    this.type = type;
  }

  int getType() {
    return type;
  }
}
