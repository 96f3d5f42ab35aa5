package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.util.common.PropertyUtils;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;

/**
 * Starts the HTTP server: registers the HttpService and HttpHelper service (one HttpServiceImpl
 * per calling bundle), the FiltersManager service (one FiltersManagerImpl per calling bundle) and
 * the built-in pages under /system/http, then listens on the port of property mbs.http.port.
 * stop undoes each step in reverse.
 */
public class HttpActivator implements BundleActivator {

  /** Writes the server's log lines to standard output. */
  static class Log {
    void debug(String msg, Throwable t) {
      print("DEBUG", msg, t);
    }

    void warning(String msg, Throwable t) {
      print("WARNING", msg, t);
    }

    private void print(String level, String msg, Throwable t) {
      System.out.println("[" + level + "] " + msg);
      if (t != null) {
        t.printStackTrace(System.out);
      }
    }
  }

  /** The resource manager of another bundle; none is installed with this one, so it stays null. */
  interface ResourceManager {
    String switchToObjectContext(Object obj);

    String switchToContext(String ctx);
  }

  static BundleContext bc;
  static final Log log = new Log();
  static boolean LOG_DEBUG = false;
  static boolean toTimeWatch = false;
  static boolean security = false;
  static ResourceManager resman = null;
  static HttpServiceFactory defHttpServiceFactory;

  private ServerManager serverManager;
  private ServiceRegistration httpRegistration;
  private ServiceRegistration filtersRegistration;

  public void start(BundleContext context) throws Exception {
    bc = context;
    HttpConstants.port = Integer.parseInt(PropertyUtils.getProperty(bc, "mbs.http.port", Integer.toString(HttpConstants.port)));
    LOG_DEBUG = Boolean.valueOf(PropertyUtils.getProperty(bc, "mbs.http.debug", "false")).booleanValue();
    security = System.getSecurityManager() != null;
    HttpConstants.map = new MimeMap();

    serverManager = new ServerManager();
    defHttpServiceFactory = new HttpServiceFactory(true, serverManager);
    httpRegistration = bc.registerService(new String[] {HttpService.class.getName(), HttpHelper.class.getName()},
        defHttpServiceFactory, null);

    FiltersManagerImpl.init();
    filtersRegistration = bc.registerService(FiltersManager.class.getName(), new ServiceFactory() {
      public Object getService(Bundle bundle, ServiceRegistration registration) {
        return new FiltersManagerImpl(bundle);
      }

      public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
        FiltersManagerImpl.close(bundle);
      }
    }, null);

    DefaultHttpContext.setBundleContext(bc);
    serverManager.start();
  }

  public void stop(BundleContext context) throws Exception {
    serverManager.stop();
    DefaultHttpContext.setBundleContext(null);
    filtersRegistration.unregister();
    FiltersManagerImpl.close();
    httpRegistration.unregister();
    HttpServiceFactory.system_aliases.clear();
    defHttpServiceFactory = null;
    bc = null;
  }
}
