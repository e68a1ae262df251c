/*
 * Bean metadata that exposes one read-only contentPane property of jiAppletContainer and returns
 * icons named by four string fields.
 */
package ji.v1base;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for the jiAppletContainer class, exposing its contentPane property.
 */
public class jiAppletContainerBeanInfo extends SimpleBeanInfo {
  
  static Class containerClassCache;
  /**
   * The class is loaded by name when the first instance is created, and later instances reuse the
   * static cache; if loading fails, construction fails with NoClassDefFoundError.
   */
  Class containerClass = containerClassCache == null
      ? (containerClassCache = loadClass("ji.v1base.jiAppletContainer"))
      : containerClassCache;

 /**
  * Returns the descriptor of the read-only contentPane property.
  */
  public PropertyDescriptor [] getPropertyDescriptors() {
    try {
      PropertyDescriptor descriptors[] = new PropertyDescriptor[1];
      // Passing null as the write method makes the property read-only; a missing getContentPane
      // raises IntrospectionException.
      descriptors[0] = new PropertyDescriptor("contentPane", containerClass, "getContentPane",
          null);
      return descriptors;
    } catch ( IntrospectionException e ) {
      e.printStackTrace();
      // On failure the caller gets null rather than an array.
      return null;
    }
  }

  /**
   * Returns the icon of the given kind, or null when none is set.
   */
  public Image getIcon(int iconKind) {
    switch (iconKind) {
      // An unknown icon kind or an unset icon name both yield null.
      case ICON_COLOR_16x16: return color16Icon != null ? loadImage(color16Icon) : null;
      case ICON_COLOR_32x32: return color32Icon != null ? loadImage(color32Icon) : null;
      case ICON_MONO_16x16: return mono16Icon != null ? loadImage(mono16Icon) : null;
      case ICON_MONO_32x32: return mono32Icon != null ? loadImage(mono32Icon) : null;
    }
    return null;
  }
  // icon names
  String mono16Icon;
  String mono32Icon;
  String color16Icon;
  String color32Icon;


  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // The checked exception is wrapped in an unchecked error, keeping the cause, so the field
      // initializer can call this.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }
}
