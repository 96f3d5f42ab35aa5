package com.zalnoren.mbs.services.http;

import java.util.Dictionary;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.osgi.service.http.HttpContext;

/**
 * Registers servlet filters in front of the HTTP service's servlets and resources.
 */
public interface FiltersManager {

    /**
     * Registers a filter for the request URIs that fully match the regular expression
     * <code>pattern</code>; filters with a higher ranking run first.
     *
     * @throws ServletException if the filter is already registered or its init fails
     */
    void registerFilter(Filter filter, String pattern, Dictionary initParams, int ranking,
            HttpContext context) throws ServletException;

    /**
     * Removes the filter; it is destroyed once no running request holds it.
     */
    void unregisterFilter(Filter filter);
}
