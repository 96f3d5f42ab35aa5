package com.zalnoren.mbs.impl.services.http;

import java.util.Hashtable;

/**
 * Content types by file extension.
 */
public class MimeMap {
  private final Hashtable types = new Hashtable();

  MimeMap() {
    String[] pairs = {"html", "text/html", "htm", "text/html", "txt", "text/plain", "css", "text/css",
        "js", "application/javascript", "json", "application/json", "xml", "text/xml", "png", "image/png",
        "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "ico", "image/x-icon",
        "svg", "image/svg+xml", "pdf", "application/pdf", "zip", "application/zip", "jar", "application/java-archive"};
    for (int i = 0; i < pairs.length; i += 2) {
      types.put(pairs[i], pairs[i + 1]);
    }
  }

  /** The type for the name's extension, or null when it has none or an unknown one. */
  public String getContentTypeFor(String name) {
    int q = name.indexOf('?');
    if (q >= 0) {
      name = name.substring(0, q);
    }
    int dot = name.lastIndexOf('.');
    if (dot < 0 || dot < name.lastIndexOf('/')) {
      return null;
    }
    return (String) types.get(name.substring(dot + 1).toLowerCase());
  }
}
