package com.zalnoren.mbs.services.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Helper service for processing HTTP requests and responses directly.
 */
public interface HttpHelper {

    /**
     * <code>UPDATING</code> state value.
     */
    public final static String UPDATING = "updating";

    /**
     * <code>RESTARING</code> state value.
     */
    public final static String RESTARING = "restarting";

    /**
     * <code>RESETING</code> state value.
     */
    public final static String RESETING = "reseting";

    /**
     * Processes the given HTTP request and returns the corresponding HTTP
     * response as a byte array.
     *
     * @param request an HTTP request as a byte array
     * @return the corresponding HTTP response as a byte array
     * @throws IOException if an I/O error occurs during the HTTP processing
     */
    byte[] getHttpOutput(byte[] request) throws IOException;

    /**
     * Returns the currently registered aliases.
     *
     * @return the currently registered aliases
     */
    AliasProperties[] getAliases();

    /**
     * Processes the HTTP request read from <code>request</code> and writes
     * the HTTP response to <code>response</code>.
     *
     * @param request stream that holds the HTTP request
     * @param response stream the HTTP response is written to
     * @param isSecure whether the request came over secure HTTP
     */
    void process(InputStream request, OutputStream response, boolean isSecure);

    /**
     * Processes the HTTP request read from <code>request</code> and writes
     * the HTTP response to <code>response</code>.
     *
     * @param request stream that holds the HTTP request
     * @param response stream the HTTP response is written to
     * @param isSecure whether the request came over secure HTTP
     * @param useCallerPrivileges whether the request runs with the caller's access control context
     */
    void process(InputStream request, OutputStream response,
            boolean isSecure, boolean useCallerPrivileges);

    /**
     * Processes the HTTP request received on the given socket and writes the
     * HTTP response to it.
     *
     * @param socket accepted socket used for the request and the response
     * @param isSecure whether the request came over secure HTTP
     * @throws IOException if a socket I/O error occurs during processing
     */
    void process(Socket socket, boolean isSecure) throws IOException;

    /**
     * Sets the page to redirect to.
     *
     * @param url the page that will be redirected to
     */
    void setRedirectPage(String url);

}
