/*
 * Holds the HTTP server's shared constants and tunable defaults: lowercase header names, extension
 * property names, the session id names, and byte forms of method and protocol tokens. The mutable
 * statics are package or public fields that other classes can change after loading. A static
 * initializer runs once when the class loads and may replace the session id names from a property
 * read through `HttpActivator.bc`.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.common.PropertyUtils;

/**
 * Http Params.
 */
public class HttpConstants {

    /* implementation params */
    public static final String SERVER_INFO = "Embedded Http Server/7.1";
    /**
     * A Java charset name for ISO-8859-1, and the starting value of `charEncoding`.
     */
    public static final String CHAR_ENCODING = "ISO8859_1";
    
    /**
     * Non-final defaults, so they can be overwritten before the server starts; the units of the
     * timeout values are not fixed here.
     */
    static int port = 80; 
    static int secondaryPort = 8080; 
    static int securePort = 443;
    static int maxUsers = 50;
    static int requestTimeout = 15; 
    static int responseTimeout = 0;
    static boolean persistentConnection = true;
    static String rootDirAlias = "/root";
    static String rootDirResource = "../../../www";
    static boolean disableDirlList = false;
    static boolean rootDirNoCache = false;
    static String charEncoding = CHAR_ENCODING;

    public static int RESP_BUFFER_SIZE = 1024;
    public static int REQ_BUFFER_SIZE = 1024;
    
    /* headers keys */
    public static final String 
        ACCEPT_ENC = "accept-encoding"
        ,CONTENT_ENC = "content-encoding"
        ,CONTENT_LENGTH = "content-length"
        ,CONTENT_TYPE = "content-type"
        ,CONNECTION = "connection"
        ,CLOSE = "close"
        ,KEEP_ALIVE = "keep-alive"
        ,COOKIE = "cookie"
        ,DATE = "date"
        ,CHARSET = "charset"
        ,URL_ENCODED = "application/x-www-form-urlencoded"
        ,LOCATION = "location"
        ,SERVER = "server"
        ,TRANSFER_ENC = "transfer-encoding"
        ,CHUNKED = "chunked"
        ,HOST = "host"
        ,GZIP = "gzip"
        ,IF_MODIFIED_SINCE = "if-modified-since"
        ;
    
    /*extra features*/
    public static final String 
        REQ_PARAM_ENC = "com.zalnoren.request.parameter.charset"
        ,SESSION_DONT_MARK_ALIAS = "com.zalnoren.session.dontmark.alias";

    public static MimeMap map = null;
    
    public static final String GETs = "GET";
    public static final String POSTs = "POST";
    
    /**
     * `GET` and `POST` are encoded with the platform default charset, while the other tokens are
     * written as explicit ASCII byte literals.
     */
    static final byte[] GET = GETs.getBytes(); 
    static final byte[] POST = POSTs.getBytes();
    static final byte[] HEAD = {'H', 'E', 'A', 'D'}; 
    static final byte[] HTTP1_1  = {'H', 'T', 'T', 'P', '/', '1', '.', '1'};
    static final byte[] HTTP1_0  = {'H', 'T', 'T', 'P', '/', '1', '.', '0'};
    static byte[] SET_COOKIE = {'s', 'e', 't', '-', 'c', 'o', 'o', 'k', 'i', 'e'};
    /**
     * `JSESSIONID_U` is the session id name, and `JSESSIONID_L` is its lowercased form for use as
     * a path parameter; the static initializer keeps the two in step.
     */
    public static String JSESSIONID_L= ";jsessionid=", JSESSIONID_U = "JSESSIONID";
    static boolean noHostHeaderCheck = false;
    protected static boolean resprops_cache = false;
    protected static long resprops_cache_millis = 0;
    protected static boolean resprops_doNotChunk = false;
    static boolean anonymousConnect = false;
    public static boolean checkAliasForLastAccess = false;
    static boolean getCertificateChain = false;
    static boolean workaround_schindler = false;
    static boolean encrypt_cookies = false;
    
    static {
        // If the property is set to a different name, for example "SID", `JSESSIONID_U` becomes
        // "SID" and `JSESSIONID_L` becomes ";sid="; a missing property or one equal to the default
        // changes nothing.
        String tmp = PropertyUtils.getProperty(HttpActivator.bc, "mbs.http.sessionId",  null);
        if (tmp != null && !tmp.equals(JSESSIONID_U)) {
            JSESSIONID_U = tmp;
            JSESSIONID_L = ";" + JSESSIONID_U.toLowerCase() + "=";
        }
        
    }

    public static final String PRECOMPILE = "jsp_precompile";

    public static boolean SET_UTF_CHARSET = true;
    public static boolean disableRedirect = false;
}
