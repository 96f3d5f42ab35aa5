package com.zalnoren.util.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writes characters to a byte stream in the given Java encoding.
 */
public class CharacterWriter extends OutputStreamWriter {
  public CharacterWriter(OutputStream os, String encoding) throws UnsupportedEncodingException {
    super(os, encoding);
  }
}
