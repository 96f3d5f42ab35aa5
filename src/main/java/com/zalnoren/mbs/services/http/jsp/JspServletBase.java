package com.zalnoren.mbs.services.http.jsp;

import java.util.Hashtable;

import javax.servlet.http.HttpServlet;

/**
 * Base class of compiled JSP pages; the HTTP service hands it the shared tag handler pool when
 * such a servlet is registered.
 */
public abstract class JspServletBase extends HttpServlet {
    public static Hashtable _jspTagPool;
}
