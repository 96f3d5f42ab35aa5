package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Reads a setting from the framework properties, or from the system properties when there is no
 * bundle context.
 */
public class PropertyUtils {
  public static String getProperty(BundleContext bc, String key, String def) {
    String value = bc != null ? bc.getProperty(key) : System.getProperty(key);
    return value != null ? value : def;
  }
}
