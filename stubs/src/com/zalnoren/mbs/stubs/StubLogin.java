/*
 * STAND-IN: the real sign-in service behind SimpleLogin is another bundle, not part of this
 * project. This small bundle registers a SimpleLogin whose users and passwords come from the
 * property mbs.stub.users (name:password pairs separated by commas, e.g.
 * admin:secret,guest:guest). login returns an Authorization naming the user, or null.
 */
package com.zalnoren.mbs.stubs;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Authorization;

public class StubLogin implements BundleActivator, SimpleLogin {
  private final Hashtable passwords = new Hashtable();

  public void start(BundleContext bc) {
    String users = bc.getProperty("mbs.stub.users");
    String[] pairs = (users == null ? "" : users).split(",");
    for (int i = 0; i < pairs.length; i++) {
      int colon = pairs[i].indexOf(':');
      if (colon > 0) {
        passwords.put(pairs[i].substring(0, colon).trim(), pairs[i].substring(colon + 1).trim());
      }
    }
    bc.registerService(SimpleLogin.class.getName(), this, null);
  }

  public void stop(BundleContext bc) {
    passwords.clear();
  }

  public Authorization login(final String user, String password) {
    if (user == null || password == null || !password.equals(passwords.get(user))) {
      return null;
    }
    return new Authorization() {
      public String getName() {
        return user;
      }

      public boolean hasRole(String role) {
        return user.equals(role);
      }

      public String[] getRoles() {
        return new String[] {user};
      }
    };
  }
}
