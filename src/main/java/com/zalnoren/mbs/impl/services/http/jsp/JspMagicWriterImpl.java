package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.util.io.CharacterWriter;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The response writer: characters go through the CharacterWriter into the response stream.
 */
public class JspMagicWriterImpl extends PrintWriter {
  public JspMagicWriterImpl(CharacterWriter writer, OutputStream out) {
    super(writer);
  }
}
