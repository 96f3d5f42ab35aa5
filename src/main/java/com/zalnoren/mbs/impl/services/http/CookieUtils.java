/*
 * Converts between javax.servlet Cookie objects and HTTP header text. getCookieHeaderValue writes
 * a Set-Cookie value, quoting a value only for version 1 cookies and only when it contains a
 * character outside a token. readCookies parses a Cookie request header, either in the $Version=1
 * form with $Path and $Domain attributes or in the older plain name=value form.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.text.DateFormat;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;

class CookieUtils {
	/**
	 * Separators that force quoting in version 1 output, together with control and non-ASCII
	 * characters.
	 */
	private static final String TSPECIALS = "()<>@,;:\\\"/[]?={} \t"; //$NON-NLS-1$

	/** What's being returned for Set-Cookie header value
	 */
	public static String getCookieHeaderValue( Cookie cookie ) {
	    StringBuffer buf=new StringBuffer(); 
	    
	    int version=cookie.getVersion();
	    // Any version other than 1 is written as version 0.
	    if( version != 1 )
			 version = 0;
	    String name = cookie.getName();
	    if (name == null )
			name = ""; //$NON-NLS-1$
	    String value = cookie.getValue();
	    if (value == null )
			value = ""; //$NON-NLS-1$
	    buf.append( name );
	    buf.append( "=" ); //$NON-NLS-1$
	    maybeQuote( version, buf, value );
	    
	    if( version==1) {
			if( cookie.getComment() != null) {
				buf.append( "; Comment=");
				maybeQuote( version, buf, cookie.getComment());
			}
			buf.append( "; Version=1" ); //$NON-NLS-1$
	    }
	    if( cookie.getDomain() != null ) {
			buf.append( "; Domain="); //$NON-NLS-1$
			maybeQuote( version, buf, cookie.getDomain());
	    }
	    // A negative max age writes neither Expires nor Max-Age; for version 0, a max age of 3600
	    // gives an Expires date one hour after now, in GMT.
	    if( cookie.getMaxAge() >= 0 ) {
			if( version == 0 ) {
				buf.append("; Expires="); //$NON-NLS-1$
				buf.append(DateFormat.format(System.currentTimeMillis()+cookie.getMaxAge()*1000L, null, MessageHeaders.GMT ));
			} 
			else 
			{
				buf.append("; Max-Age="); //$NON-NLS-1$
				buf.append(cookie.getMaxAge());
			}
	    }
	    if( cookie.getPath() != null ) {
		buf.append( "; Path=" );  //$NON-NLS-1$
		maybeQuote( version, buf , cookie.getPath());
	    }
	    if( cookie.getSecure() ) {
		buf.append( "; Secure" ); //$NON-NLS-1$
	    } 
	    return buf.toString();
	}
	
	public static Vector readCookies( String cookieString ) {
	    Vector cookies = new Vector();
	    Cookie lastCookie = null;
	    cookieString = cookieString.trim();
	    // The prefix is nine characters, so the version starts at index 9; substring(10) or
	    // substring(12) drops $Version=1 or $Version="1" and leaves the separator for the
	    // tokenizer.
	    if( cookieString.startsWith( "$Version=") ) { //$NON-NLS-1$
		    if( cookieString.startsWith("1", 9) )  //$NON-NLS-1$
			    cookieString=cookieString.substring( 10 );
		    else if( cookieString.startsWith("\"1\"", 9) )  //$NON-NLS-1$
			    cookieString=cookieString.substring( 12 );
		    else
			    return cookies; // unsupported version

		    // Each token without a leading $ starts a new cookie and flushes the previous one;
		    // $Path and $Domain apply to the latest cookie, and $ tokens before any cookie are
		    // dropped. For $Version=1; a=x; $Path=/p, b=y the result is cookie a with path /p,
		    // then cookie b.
		    StringTokenizer strToken = new StringTokenizer(cookieString, ";,"); //$NON-NLS-1$
		    while( strToken.hasMoreElements() ) {
				String strElem = strToken.nextToken().trim();
				if( !strElem.startsWith( "$" ) ) {  
			    	int index = strElem.indexOf('=');
					// Tokens without '=', empty ones among them, are skipped as in the Netscape
					// form below.
					if( index < 0 )
						continue;
			    	if( lastCookie != null )
					 	cookies.addElement( lastCookie );
			    	String value = Utils.removeQuotes(strElem.substring( index + 1 ));
					// With the workaround_schindler flag on, an empty value becomes a null cookie
					// value.
					if(HttpConstants.workaround_schindler && value.length() == 0)
						value = null;
			    	lastCookie = new Cookie( strElem.substring(0, index), value);
			    	lastCookie.setVersion( 1 );
				} else {
					if( lastCookie != null ) {
			    		if( strElem.startsWith("$Path")) //$NON-NLS-1$
						lastCookie.setPath( Utils.removeQuotes(strElem.substring(strElem.indexOf('=')+1)) );
			    		if( strElem.startsWith("$Domain")) //$NON-NLS-1$
							  lastCookie.setDomain( Utils.removeQuotes(strElem.substring(strElem.indexOf('=') + 1)) );
					}
				}
		    } // while

			// Adds the final cookie, which the loop only flushes when another cookie starts.
			if( lastCookie != null )
				cookies.addElement( lastCookie );
	    } else { 
			// old Netscape style cookies
		    StringTokenizer strToken = new StringTokenizer(cookieString, ";,"); //$NON-NLS-1$
		    while( strToken.hasMoreElements() ) {
				String strElem = strToken.nextToken().trim();
		  	  	int index = strElem.indexOf('=');
						// Tokens without '=' are skipped in this form.
						if( index > -1 ) {
					   	String value = Utils.removeQuotes(strElem.substring( index + 1 ));
							if(HttpConstants.workaround_schindler && value.length() == 0)
								value = null;
			    		lastCookie = new Cookie( strElem.substring(0, index), value);
			    		lastCookie.setVersion( 0 );
			    		cookies.addElement( lastCookie );
						}
		    }
	    }
	    return cookies;
	}

	private static void maybeQuote( int version, StringBuffer buf, String value ) {
	    // Version 0 values are always written as they are; version 1 values are quoted only when
	    // they hold a non-token character, so a value containing a space is wrapped in double
	    // quotes, with a backslash before each quote or backslash inside.
	    if( version==0 || isToken(value)) {
		buf.append(value);
	    } else {
		buf.append('"');
		buf.append(value.replace("\\", "\\\\").replace("\"", "\\\""));
		buf.append('\"');
	    }
	}
	
	private static boolean isToken( String value ) {
	    int len = value.length();

	    for( int i = 0; i < len; i++ ) {
		char c = value.charAt(i);

		if( c < 0x20 || c >= 0x7f || 
                TSPECIALS.indexOf(c) != -1)
		    return false;
	    }
	    // Also reached for an empty string, so an empty value is written without quotes.
	    return true;
	}  
}
