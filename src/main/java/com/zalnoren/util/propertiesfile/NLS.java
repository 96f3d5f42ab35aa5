package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

/**
 * Message formatting: {0}, {1}... in the pattern are replaced by the arguments.
 */
public class NLS {
  public static String fmt(String pattern, Object... args) {
    return MessageFormat.format(pattern, args);
  }
}
