package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.text.DateFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * HTTP headers: each name holds a list of values. With lower set, the name is stored in lower
 * case; the callers that pass false give names already in lower case.
 */
class MessageHeaders {
  static final TimeZone GMT = TimeZone.getTimeZone("GMT");
  private final Hashtable values = new Hashtable();

  void putHeader(String name, String value, boolean lower) {
    Vector v = new Vector(1);
    v.addElement(value);
    values.put(lower ? name.toLowerCase() : name, v);
  }

  void addHeader(String name, String value, boolean lower) {
    String key = lower ? name.toLowerCase() : name;
    Vector v = (Vector) values.get(key);
    if (v == null) {
      putHeader(key, value, false);
    }
    else {
      v.addElement(value);
    }
  }

  void putDateHeader(String name, long date, boolean lower) {
    putHeader(name, DateFormat.format(date, null, GMT), lower);
  }

  void addDateHeader(String name, long date, boolean lower) {
    addHeader(name, DateFormat.format(date, null, GMT), lower);
  }

  void putIntHeader(String name, int value, boolean lower) {
    putHeader(name, Integer.toString(value), lower);
  }

  void addIntHeader(String name, int value, boolean lower) {
    addHeader(name, Integer.toString(value), lower);
  }

  boolean containsKey(String name) {
    return values.containsKey(name);
  }

  /** The first value of the header, or null. */
  Object get(String name) {
    Vector v = (Vector) values.get(name);
    return v == null ? null : v.elementAt(0);
  }

  /** All values of the header, none when it is absent. */
  Enumeration values(String name) {
    Vector v = (Vector) values.get(name);
    return (v == null ? new Vector() : v).elements();
  }

  Enumeration names() {
    return values.keys();
  }

  void remove(String name) {
    values.remove(name);
  }

  void clear() {
    values.clear();
  }
}
