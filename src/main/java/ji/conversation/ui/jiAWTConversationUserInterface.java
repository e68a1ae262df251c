/*
 * Builds a conversation view from plain AWT components by filling in the hooks of
 * AbstractConversationView. createComponent maps each tag type to a component class.
 * setEventHandling wires listeners and files components under their ids. applyOptions fills a
 * component from the stored response and the question's options, and collectValue later reads the
 * user's input back into an Answer. createDialog wraps the content in a ConversationDialog owned
 * by the window around the parent component, and initDialog adds the content panel once. The
 * component classes for wrapping labels and select lists are loaded on first use and cached in
 * static fields that every instance shares.
 */
package ji.conversation.ui;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import app.awt.DimensionRef;
import app.awt.jiWrappingLabel;
import ji.conversation.Answer;
import ji.conversation.Choice2;
import ji.conversation.ConversationTemplate;
import ji.conversation.QuestionSet;
import ji.conversation.ViewElement;

/**
 * Default implementation of ConversationView
 */
public class jiAWTConversationUserInterface
        extends AbstractConversationView {
  /**
   * Cached class for app.awt.jiWrappingLabel. createComponent fills it the first time a label or
   * instrlabel is built, and every instance then reuses it.
   */
  static Class wrappingLabelClass;
  /**
   * Cached class for the nested CustomChoice, filled when the first select or combobox component
   * is built.
   */
  static Class choiceClass;

  /**
   * UserInterfaceLoader creates views through Class.newInstance, so this public no-argument
   * constructor is the one it uses; it passes a null manager.
   */
  public jiAWTConversationUserInterface() {
    this(null);
  }

  public jiAWTConversationUserInterface(Object manager) {
    super(manager);
  }

  protected void applyStyle(ViewElement stylable, Component target, Component container) {
    super.applyStyle(stylable, target, container);
  }

  /**
   * Only style type 6 is handled here; any other type falls through the switch and leaves the
   * target unchanged.
   */
  protected void applyStyleAttribute(int styleType, Component target, Component container, String value) {
    switch (styleType) {
      case 6: // size
        DimensionRef d = DimensionRef.parse(value);
        // When the value does not parse to a DimensionRef, the target keeps its current size.
        if (d != null)
          target.setSize(d.width, d.height);
        break;
    }
  }

  /**
   * Add the content panel to the dialog when it has no components yet.
   */
  protected void initDialog(Window dialog) {
    // Checking for existing children means a second call on the same dialog does not add the panel
    // again.
    Component[] comps = dialog.getComponents();
    if (comps == null || comps.length == 0)
      dialog.add(panel);
  }

  /**
   * The owner is the parent itself when it is a Window, otherwise its nearest Window ancestor.
   * That owner must be a Frame or a Dialog, or IllegalArgumentException is thrown. A null parent
   * gives a dialog with no owner.
   */
  protected Dialog createDialog(String title, Component parent, boolean modal) {
    Window parentFrame = null;
    Dialog dialog = null;
    if (parent != null) {
      parentFrame = (parent instanceof Window) ? (Window) parent :
              SwingUtilities.getWindowAncestor(parent);
      if (parentFrame instanceof Frame)
        dialog = new ConversationDialog(conversationName,
                (Frame) parentFrame, title, modal);
      else if (parentFrame instanceof Dialog)
        dialog = new ConversationDialog(conversationName,
                (Dialog) parentFrame, title, modal);
      else
        throw new IllegalArgumentException("Parent component must be within a Frame or Dialog");
      // Colors are applied only to dialogs built for a parent; the ownerless dialog below keeps
      // its default colors.
      applyColors(dialog, null);
    } else
      dialog = new ConversationDialog(conversationName,
              (Frame) null, title, modal);
    return dialog;
  }

  protected boolean usesBackground(Component target) {
    // TextField, TextArea, Checkbox and the Choice-based CustomChoice all return false here.
    return target instanceof Button ||
        target instanceof Panel ||
        target instanceof Label ||
        target instanceof Dialog;
  }

  /**
   * Add KeyListener and ActionListener to button and KeyListener,
   * ItemListener to Checkbox instances to process user interaction.
   */
  protected void setEventHandling(Component target, String actionName, String id, String type) {
    // The key listener goes on every target, whatever its type and whether or not it has an action
    // name or id.
    target.addKeyListener(this);
    if (actionName != null) {
      // An action name makes this a command button: the name becomes the action command delivered
      // to this view's ActionListener. Such a component is not filed in componentsById, even if it
      // also has an id.
      if (target instanceof Button) {
        Button b = (Button) target;
        b.addActionListener(this);
        b.setActionCommand(actionName);
      }
    } else if (id != null) {
      // Radio types compare case-insensitively. Checkboxes that share an id share one
      // CheckboxGroup kept in componentCache, which makes them mutually exclusive.
      if ("radio".equalsIgnoreCase(type) || "radioButton".equalsIgnoreCase(type)) {
        if (target instanceof Checkbox) {
          Checkbox c2 = (Checkbox) target;
          CheckboxGroup g = (CheckboxGroup) componentCache.get(id);
          // The first radio button with a given id creates the group, and later buttons with the
          // same id join it.
          if (g == null) {
            g = new CheckboxGroup();
            componentCache.put(id, g);
          }
          c2.setCheckboxGroup(g);
          c2.addItemListener(this);
        }
      }
      // Every component with an id and no action name is stored in componentsById under that id,
      // whether or not it is a radio button.
      componentsById.put(id, target);
    }
  }

  /**
   * Instantiate a Component according to its conversation tag type.
   */
  protected Component createComponent(String type) {
    // Tag types compare case-insensitively. An unrecognised type is taken as a class name and
    // instantiated directly; for example, type java.awt.Choice builds a plain Choice.
    String implClass = null;
    Class clazz = null;
    if ("button".equalsIgnoreCase(type))
      implClass = "java.awt.Button";
    else if ("panel".equalsIgnoreCase(type))
      implClass = "java.awt.Panel";
    else if ("scrollpane".equalsIgnoreCase(type))
      implClass = "java.awt.ScrollPane";
    else if ("titlelabel".equalsIgnoreCase(type))
      implClass = "java.awt.Label";
    else if ("label".equalsIgnoreCase(type) || "instrlabel".equalsIgnoreCase(type)) {
      implClass = "app.awt.jiWrappingLabel";
      clazz = wrappingLabelClass;
      // Loaded once and cached. loadClass reports a missing class as NoClassDefFoundError, not as
      // the IllegalArgumentException thrown below.
      if (clazz == null)
        wrappingLabelClass = clazz = loadClass("app.awt.jiWrappingLabel");
    } else if ("text".equalsIgnoreCase(type))
      implClass = "java.awt.TextField";
    else if ("textarea".equalsIgnoreCase(type))
      implClass = "java.awt.TextArea";
    else if ("password".equalsIgnoreCase(type))
      implClass = "java.awt.TextField";
    else if ("radio".equalsIgnoreCase(type) || "radiobutton".equalsIgnoreCase(type))
      implClass = "java.awt.Checkbox";
    else if ("check".equalsIgnoreCase(type) || "checkbox".equalsIgnoreCase(type))
      implClass = "java.awt.Checkbox";
    else if ("select".equalsIgnoreCase(type) || "combobox".equalsIgnoreCase(type)) {
      implClass = "ji.conversation.ui.jiAWTConversationUserInterface.CustomChoice";
      clazz = choiceClass;
      // The class actually loaded is the binary name with $; because clazz is then set, the dotted
      // string in implClass is never passed to Class.forName.
      if (clazz == null)
        choiceClass = clazz = loadClass("ji.conversation.ui.jiAWTConversationUserInterface$CustomChoice");
    } else if ("tree".equalsIgnoreCase(type))
      implClass = "ji.awt.swing.JTree";
    else
      implClass = type;
    try {
      // A cached class is used when one was set above, otherwise the class is looked up by
      // implClass. newInstance needs an accessible no-argument constructor, and a class that is
      // not a Component fails the cast and is reported as IllegalArgumentException.
      Component obj = (Component) ((clazz != null) ?
              clazz : Class.forName(implClass)).newInstance();
      // With debugEnabled set, every new component is laid out right to left.
      if (debugEnabled)
        obj.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      // This comparison is case-sensitive, unlike the type lookup above.
      if ("password".equals(type))
        ((TextField) obj).setEchoChar('*');
      return obj;
    } catch (ClassNotFoundException  e) {
      throw new IllegalArgumentException(e.getMessage());
    } catch (InstantiationException e) {
      throw new IllegalArgumentException(e.getMessage());
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e.getMessage());
    } catch (ClassCastException e) {
      throw new IllegalArgumentException(type + " is not a subclass of java.awt.Component");
    }
  }

  protected void applyValidation(Component target, String text, String validationError) {
    // Only buttons react: their label becomes the given text. Other components, and the
    // validationError argument, are ignored.
    if (target instanceof Button) {
      Button b = (Button) target;
      b.setLabel(text);
    }
  }

  protected void setComponentText(Component target, String text) {
    // Null text leaves the component unchanged. Wrapping labels also receive conversationName
    // along with the text, and components that are neither Label nor jiWrappingLabel are ignored.
    if (text != null) {
      if (target instanceof Label)
        ((Label) target).setText(text);
      else if (target instanceof jiWrappingLabel)
        ((jiWrappingLabel) target).setWrappedText(text, conversationName);
    }
  }

  /**
   * Apply the user's selections to the value of tbe target component.
   */
  protected void applyOptions(Component target, Choice2 response, String nullToken, String questionId,
                              HashSet responseNames, ViewElement syntax) {
    if (target instanceof TextArea) {
      TextArea ta = (TextArea) target;
      if (response != null)
        ta.setText(response.getValue());
    } else if (target instanceof TextField) {
      TextField tf = (TextField) target;
      if (response != null)
        tf.setText(response.getValue());
    } else if (target instanceof Checkbox) {
      Checkbox checkbox = (Checkbox) target;
      int index = parseOptionalInt(syntax.getAttribute("index"));
      // An index that parses to -1 selects the question's first option, index 0.
      if (index == -1)
        index = 0;
      // Each checkbox stands for one fixed option of the question, chosen by index. The option's
      // value becomes the checkbox name, which collectValue later reads back.
      QuestionSet qs = conversation.getQuestion(questionId, index);
      if (qs == null)
        throw new IllegalStateException("Invalid response contraints for " + questionId + ".  Expected fixed " +
                "contraints for checkbox");
      checkbox.setLabel(qs.getLabel(conversationName));
      checkbox.setName(qs.getValue());
      // A single response value takes precedence over the set of response names; with neither, the
      // checkbox state is left as it is. For example, a response value yes checks the box named
      // yes.
      if (response != null) {
        checkbox.setState(response.getValue().equals(checkbox.getName()));
      } else if (responseNames != null)
        checkbox.setState(responseNames.contains(checkbox.getName()));
    } else if (target instanceof CustomChoice) {
      CustomChoice choice = (CustomChoice) target;
      // A select list needs the question's template to list its options; without one the
      // configuration is rejected.
      ConversationTemplate template = conversation.getDefinition(questionId);
      if (template == null)
        throw new IllegalStateException("Invalid conversation configuration: " +
                "converstionId=" + conversation.getId() + "; questionId=" + questionId);
      NamedValue value = null;
      // Options are added in template order, so n is the Choice index of the current option. Each
      // option is shown by its NamedValue value field and matched against responses by its name
      // field. A Choice keeps one selection, so when several names match, the last one stays
      // selected; for example, options A, B and C with responseNames {A, C} end with C selected.
      Iterator iter = template.getOptions().iterator();
      boolean selected = false;
      int n = 0;
      while (iter.hasNext()) {
        selected = false;
        QuestionSet qs = (QuestionSet)iter.next();
        value = new NamedValue(qs.getValue(), qs.getLabel(conversationName));
        choice.addOption(value);
        if (response != null)
          selected = response.getValue().equals(value.name);
        else if (responseNames != null)
          selected = responseNames.contains(value.name);
        if (selected)
          choice.select(n);
        n++;
      }
    } else if (response != null)
      setComponentText(target, response.getValueOrDefault(conversationName));
  }

  /**
   * Collect user's input from the Component target into response
   */
  protected void collectValue(Answer response, Component target) {
    // Each branch hands at most one text to response.getChild. Text fields are skipped when their
    // text is null, while text areas are passed through without that check.
    if (target instanceof TextField) {
      String text = ((TextField) target).getText();
      if (text != null)
        response.getChild(text);
    } else if (target instanceof TextArea) {
      response.getChild(((TextArea) target).getText());
    } else if (target instanceof Checkbox) {
      // The checkbox name was set to its option value in applyOptions, so a checked box
      // contributes that value and an unchecked box contributes nothing.
      Checkbox checkbox = (Checkbox) target;
      if (checkbox.getState())
        response.getChild(checkbox.getName());
      // caution:  only select Checkbox instances are added to the results
    } else if (target instanceof CustomChoice) {
      // The collected value comes from CustomChoice's labels map rather than the displayed item
      // text.
      response.getChild(((CustomChoice) target).getSelectedValue());
    }
  }

  /**
   * A Choice that displays one string per option and remembers a second string for each, so the
   * selection can be reported by the second. Two options with the same displayed text share one
   * map entry, and the later mapping wins.
   */
  private static class CustomChoice extends Choice {

    private HashMap labels = new HashMap();

    public CustomChoice() {
      super();
    }

    public void addOption(NamedValue value) {
      super.addItem(value.value);
      labels.put(value.value, value.name);
    }

    public String getSelectedValue() {
      return (String) labels.get(getItem(getSelectedIndex()));
    }

  }

  /**
   * Wraps a missing class as NoClassDefFoundError with the ClassNotFoundException as its cause.
   * This is an Error, so the IllegalArgumentException handlers in createComponent do not catch it.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnf) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnf);
    }
  }
}
