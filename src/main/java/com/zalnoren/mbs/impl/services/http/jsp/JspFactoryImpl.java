package com.zalnoren.mbs.impl.services.http.jsp;

import java.util.Hashtable;

/**
 * Holds the tag handler pool shared by all JSP pages of the server.
 */
public class JspFactoryImpl {
  public static final Hashtable tagPool = new Hashtable();
}
