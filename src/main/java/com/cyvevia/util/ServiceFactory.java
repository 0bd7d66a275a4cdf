/*
 * Loads each provider of a given type that ServiceLoader finds and keeps them in a list, from
 * which one can be picked by exact class. Provider base classes take their description from a
 * bundle chain built by findBundleForClass.
 */
package com.cyvevia.util;

import com.cyvevia.af.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public class ServiceFactory<ProviderClass> {

  public ServiceFactory(Class<ProviderClass> inProviderClass) {
    Iterator<ProviderClass> providers = ServiceLoader.load(inProviderClass).iterator();
    while (true) // it can be empty
    {
      // hasNext and next sit inside the try so a provider that fails to load is logged and loading
      // continues with the rest.
      try {
        if (!providers.hasNext())
          break;
        mProviders.add(providers.next());
     } catch (Throwable ex) {
        Application.logThrowable(ex);
      }
    }
  }

  public ProviderClass providerForClass(Class inProviderClass) {
    for (ProviderClass provider : getProviders()) {
      // Matches the exact runtime class only; a subclass is not returned, and no match gives null.
      if (provider.getClass() == inProviderClass)
        return provider;
    }

    return null;
  }

  public ProviderClass providerForClass(String inProviderClassName)
    throws ClassNotFoundException {
    if (inProviderClassName == null)
      throw new ClassNotFoundException();

    Class theClass = Class.forName(inProviderClassName);
    return providerForClass(theClass);
  }

  public List<ProviderClass> getProviders() {
    return mProviders;
  }

  private final List<ProviderClass> mProviders = new ArrayList<ProviderClass>();

  public static interface ServiceProvider<Service> {
    public String getDescription();
  }

  public static abstract class AbstractServiceProvider<Service>
    implements
      ServiceProvider<Service> {

    protected ResourceBundle makeResourceBundle() {
      return ServiceFactory.findBundleForClass(this.getClass(),
          AbstractServiceProvider.class);

    }

    public ResourceBundle getResourceBundle() {
      if (mResourceBundle == null)
        mResourceBundle = makeResourceBundle();
      return mResourceBundle;
    }

    public String getDescription() {
      try {
        // Any failure, such as a missing service_name key, falls back to the class name.
        return getResourceBundle().getString("service_name");
      } catch (Exception ex) {
        return getClass().getName();
      }
    }

    public String toString() {
      return getDescription();
    }

    private ResourceBundle mResourceBundle;

  }

  public static ResourceBundle findBundleForClass(Class inClass) {
    return findBundleForClass(inClass, inClass);
  }

  public static ResourceBundle findBundleForClass(Class inClass, Class inRootClass) {
    ResourceBundle resourceBundle;
    // Recurses up the superclass chain to the root class or Object, whose parent is the
    // application's bundle or the bundle beside Application. Each level then layers its own bundle
    // over the previous one, so lookups check the most specific class first; a level without a
    // bundle is skipped.
    if (inClass != Object.class && inClass != inRootClass)
      resourceBundle = findBundleForClass(inClass.getSuperclass(), inRootClass);
    else {
      try {
        resourceBundle = Application.sharedInstance().getResourceBundle();
      } catch (Throwable t) {
        resourceBundle = ResourceBundle.getBundle(Application.class);
      }
    }

    try {
      resourceBundle = ResourceBundle.getBundle(inClass, resourceBundle);
    } catch (Throwable t) {
    }

    return resourceBundle;
  }
}
