package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * The body stream of a response. It buffers up to the response's buffer size; the status line and
 * headers are written when the buffer first goes out. When the whole body fits the buffer it is
 * sent with its Content-Length, otherwise chunked (HTTP/1.1) or up to the connection's end.
 */
class HttpOutputStream extends ServletOutputStream {
  final OutputStream out;
  private final Response response;
  private byte[] buf;
  private int count;
  boolean chunked;
  private boolean closed;
  /** set while the response moves the writer's characters in, so that flush does not commit */
  boolean holdFlush;

  static HttpOutputStream getInstance(OutputStream out, Response response) {
    return new HttpOutputStream(out, response);
  }

  private HttpOutputStream(OutputStream out, Response response) {
    this.out = out;
    this.response = response;
    this.buf = new byte[response.bufferSize > 0 ? response.bufferSize : HttpConstants.RESP_BUFFER_SIZE];
  }

  public void write(int b) throws IOException {
    if (closed) {
      return;
    }
    if (count == buf.length) {
      flushBuffer();
    }
    buf[count++] = (byte) b;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (closed) {
      return;
    }
    if (len > buf.length - count) {
      flushBuffer();
      if (len > buf.length) {
        writeBody(b, off, len);
        return;
      }
    }
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  public void flush() throws IOException {
    if (!closed && !holdFlush) {
      flushBuffer();
      out.flush();
    }
  }

  /** Ends the response: commits it if nothing went out yet, then the last chunk. */
  public void close() throws IOException {
    if (closed) {
      return;
    }
    if (!response.committed) {
      response.commit(this, count);
    }
    writeBody(buf, 0, count);
    count = 0;
    if (chunked) {
      out.write(new byte[] {'0', '\r', '\n', '\r', '\n'});
    }
    out.flush();
    closed = true;
  }

  void resetBuffer() {
    count = 0;
  }

  void setBufferSize(int size) {
    if (count == 0 && !response.committed) {
      buf = new byte[size];
    }
  }

  private void flushBuffer() throws IOException {
    if (!response.committed) {
      response.commit(this, -1);
    }
    writeBody(buf, 0, count);
    count = 0;
  }

  private void writeBody(byte[] b, int off, int len) throws IOException {
    if (len == 0 || response.head) {
      return;
    }
    if (chunked) {
      out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1"));
      out.write(b, off, len);
      out.write(new byte[] {'\r', '\n'});
    }
    else {
      out.write(b, off, len);
    }
  }
}
