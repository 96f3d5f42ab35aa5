package com.zalnoren.util.encode;

/**
 * Base64 decoding, as HTTP Basic authorization needs it.
 */
public class Base64 {
  /** Returns null when the input is not valid Base64. */
  public static byte[] decode(byte[] data) {
    try {
      return java.util.Base64.getDecoder().decode(data);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }
}
