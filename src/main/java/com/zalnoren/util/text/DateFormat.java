package com.zalnoren.util.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a time; a null pattern gives the HTTP date form.
 */
public class DateFormat {
  public static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

  public static String format(long time, String pattern, TimeZone zone) {
    SimpleDateFormat f = new SimpleDateFormat(pattern == null ? HTTP_DATE : pattern, Locale.US);
    f.setTimeZone(zone);
    return f.format(new Date(time));
  }
}
