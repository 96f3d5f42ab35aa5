package com.zalnoren.mbs.services.useradmin;

import org.osgi.service.useradmin.Authorization;

/**
 * Checks a user name and password.
 */
public interface SimpleLogin {

    /**
     * @return the user's Authorization, or null when the user or password is wrong
     */
    Authorization login(String user, String password);
}
