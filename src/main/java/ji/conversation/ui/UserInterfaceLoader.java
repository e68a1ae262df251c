package ji.conversation.ui;

import ji.conversation.ConversationLayout;
import ji.conversation.ConversationView;
import app.document.DocumentPanel;
import app.util.AppUtil;

public class UserInterfaceLoader {

  /**
   * Both constants come from instances built when this class loads, and both hold
   * jiAWTConversationUserInterface.
   */
  private static final Class defaultUiClass = (new jiAWTConversationUserInterface()).getClass();
  private static final Class alternateUiClass = (new jiAWTConversationUserInterface()).getClass();

  /**
   * Load a view for a conversation.
   *
   * The layout may specify the user interface class to instantiate.  The
   * value "defaultUI" selects jiAWTConversationUserInterface; any other
   * value must equal the fully qualified name of a class implementing
   * ji.conversation.ConversationView.
   *
   * If the specified class cannot be found and instantiated because of its
   *  access or constructor definitions, an IllegalArgumentException is thrown.
   *
   * @param layout ConversationLayout contains the UI class name
   * @return ConversationView the new view, or null if the layout names no class
   * @throws IllegalArgumentException if the class cannot be loaded or instantiated
   */
  public static ConversationView loadUserInterface(ConversationLayout layout, String loggingKey) {
    Object parentObj = AppUtil.getParentObject(loggingKey);
    boolean useAlternateUi = false;
    // Only a DocumentPanel parent can select the alternate class. Any other parent, or none, keeps
    // the default.
    if (parentObj instanceof DocumentPanel)
      useAlternateUi = ((DocumentPanel) parentObj).isAlternateUi();
    String className = layout.getUiType();
    ConversationView view = null;
    Object newClass = null;
    // A layout with no class name skips loading, and null is returned.
    if (className != null)
      try {
        if ("defaultUI".equals(className)) {
          newClass = (useAlternateUi) ? alternateUiClass : defaultUiClass;
        } else {
          newClass = Class.forName(className);
        }
        // The class needs an accessible no-argument constructor. A class that does not implement
        // ConversationView raises a ClassCastException, which none of the catches below handle.
        view = (ConversationView) ((Class) newClass).newInstance();
      } catch (ClassNotFoundException  e) {
        e.printStackTrace();
        throw new IllegalArgumentException("Class not found:  " + className);
      } catch (SecurityException e) {
        e.printStackTrace();
        throw new IllegalArgumentException("Security prevents instantiation of " + className + ":  " + e.getMessage());
      } catch (InstantiationException e) {
        e.printStackTrace();
        throw new IllegalArgumentException("Cannot instantiate Class " + className + ":  " + e.getMessage());
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        throw new IllegalArgumentException("Class " + className + " does not have correct constructor - "
                + "public <init>()");
      }
    return view;
  }
}
