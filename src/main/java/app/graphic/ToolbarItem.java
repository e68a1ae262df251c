package app.graphic;

import app.annotate.Annotation2;
import ji.v1base.ActionMenuItem;
import ji.v1base.CheckMenuItem;
import ji.v1base.SubMenu;

/**
 * Settings for one toolbar tool: its button, menu entry, hotkey and custom-control data. Nearly
 * all fields are public and are read and written directly. Only the visible flag and the checkbox
 * menu state go through accessors.
 */
public class ToolbarItem {

  /** Width of the item on the toolbar  (in pixels) */
  public int        width          = 0;
  /** Height of the item on the toolbar (in pixels) */
  public int        height         = 0;


  /** Unique String identifier (key) for this tool item */
  public String     itemId         = null;

  /** Does this tool item need to be added to the toolbar panel layout? */
  public boolean    added          = false;
  /** Set the resource Id (menu icon) for this tool */
  public int        resourceId     = 1;
  /** Set the Custom control Id (determines the class of a custom control, if relevant) for this tool */
  public int        customId       = 0;
  /** Set the resource index (number of this icon in its sequential group of icons beginning with the defined resource Id) for this tool */
  public int        resourceIndex  = 0;
  /** Define the Hotkey (keyboard shortcut) to match this tool. Default is null, no tool shortcut. */
  public int[]      hotKey         = null;
  /** Define the formatted String associated with the hotkey for this tool (ie, 'CTRL+Z') */
  public String     strHotKey      = null;
  // Define the modifier keys for the keyboard shortcut for this tool (default is null; no tool shortcut)
  public int[]      modifiers      = null;


  /** Internal flag */
  private boolean   visible        = false;
  /**
  * Is the tool to be implemented as a toggle button? Default is false (no toggle button required)
  */
  public boolean    toggle         = false;
  /**
  * Specifies the state to which the tool should be set when the tool is first created (if it is a toggle button tool)
  */
  public boolean    defaultState   = false;
  /**
  * Specifies the initial state of the tool when it is first installed.
  */
  public int        initState      = 2;

  /**
  * Defines the tooltip associated with a tool in its enabled, raised state
  */
  public String     helpRaised     = null;
  /**
  * Defines the tooltip associated with a tool in its disabled, depressed state
  */
  public String     helpInset      = null;

  /**
  * This tool performs operations on the image file itself
  */
  public boolean    requiresFileAccess = false;

  /**
  * Defines whether or not the tool's enable state can be achieved by simply changing the icon or it must be removed & re-added to the panel layout
  */
  public boolean    separateEnable = false;





  // Menus code

  /** Tool item name, for display in toolbar, menus, tooltips, etc */
  public String     friendlyName   = null;
  /** Defines the text of the parent menu associated with the tool */
  public String     menuSection    = null;
  /**  Defines the text associated with the menu item related to this tool */
  public String     menuText       = null;


  /** The operModes array lists the operation modes in which this menu item will be enabled. */
  public boolean[]  operModes = new boolean[2];

  // Buttons code

  /**  Defines the button associated with this tool item, if any ;) */
  public ToolbarButton      button         = null;


  // Menus code

  /** Defines the menu associated with this tool item, if any ;)  This will the parent menu of the menu item (not the submenu, if any) */
  public SubMenu             menu           = null;
  /** Defines the menu item associated with this tool item, if any ;)  Will be null if using a checkbox for this menu item. */
  public ActionMenuItem         menuItem       = null;
  /** Defines the menu check box item associated with this tool item, if any ;)  Will be null if using a regular (non-checkbox) menu item */
  public CheckMenuItem  menuCheck      = null;
  /** Defines the menu or menuItem action command string associated with the menu or menu item of this tool item (instead of a custom action) */
  public String       menuAction     = null;


  // Custom controls code

  public boolean    springy        = false;
  /**
  * Defines whether or not the tool item represents a custom control
  */
  public boolean    custom         = false;
  /**
  * Defines whether or not the tool item represents a separator
  */
  public boolean    separator      = false;


  // Menus code

  /**
  * Defines whether the associated menu item is enabled or not (disabled by default)
  */
  public boolean     menuEnabled    = false;
  /**
  * Internal field which stores the internal state of a checkbox menu item associated with this
  * tool. To access the value call getMenuState method, to set the value call setMenuState method.
  */
  private Boolean    menuStateFlag  = null;





  // Custom controls code

  /**
  * Defines whether the keyboard shortcut of this tool is enabled.
  */
  public boolean    keyEnabled     = true;
  /**
  * Define whether the associated button should be disabled at all times
  */
  public boolean    alwaysDisabled = false;
  /**
  * The label of the custom control (used when the custom control is a text field, text label, etc)
  */
  public String     customText     = null;
  /**
  * The icon(s) for the custom control (used when the custom control is an icon or is a button)
  */
  public String     customImage1   = null;
  /**
   * Second icon for the custom control, used alongside customImage1.
   */
  public String     customImage2   = null;
  /**
  * The colors associated with the custom control
  */
  public java.awt.Color        color          = null;
  public java.awt.Color        fillColor      = null;
  /**
  * The font of the custom control
  */
  public ji.font.FontSpec         fontType       = ji.font.FontSettings.getDefaultSpec();
  /**
  * The font size and rotation
  */
  public int           fontSize       = 0;
  /**
   * Rotation paired with fontSize, as described in the comment above.
   */
  public int           fontRotation   = 0;
  public String     pwMod          = null;
  public String     pwSec          = null;
  public String     pwText         = null;

  /**
  * Default annotation values to use if a tool item represents an annotation.
  */
  public Annotation2 annDefaults   = null;

  /**
  * If the control is to appear on a menu, the topMenu field defines which menu bar the tool should appear on.
  */
  public int        topMenu       = 0;

  /**
  If this is a custom menu item, the menuId field defines the unique ID for that menu item, in
  order that other custom menu items can be prepended to that parent menu item.
  */
  public String   menuId = "";


  /**
  * Default constructor
  */
  public ToolbarItem() {
    // All defaults come from the field initialisers. For example, operModes starts as two false
    // entries and fontType starts as the FontSettings default spec taken at construction.
    super();
  }


  /**
  * Mark the tool visible or invisible on the toolbar
  * @param state New boolean state
  */
  public void setVisible(boolean state) {
    // Only records the flag. Nothing is repainted or re-laid-out here.
    visible = state;
  }


  /**
  * Query the visible attribute of the tool
  */
  public boolean isVisible() {
    return visible;
  }


  /**
  * Return a String representing this object (for use in debugging and other displays)
  */
  public String toString() {
    // Only operModes is expanded element by element. hotKey and modifiers are appended as array
    // references, so their contents do not appear. Menu state is read through getMenuState, so a
    // state that was never set prints as false.
    return "jiToolbarItem [width="+width+", height="+height+", id="+itemId+", added="+added+", resourceId="+resourceId+", customId="+customId+", resourceIndex="+resourceIndex+", hotKey="+hotKey+", strHotKey="+strHotKey+", modifiers="+modifiers+", visible="+visible+", toggle="+toggle+", defaultState="+defaultState+", initState="+initState+", helpRaised="+helpRaised+", helpInset="+helpInset+", requiresFileAccess="+requiresFileAccess+", separateEnable="+separateEnable+", friendlyName="+friendlyName+", menuSection="+menuSection+", menuText="+menuText+", operModes="+(operModes!=null?(formatArray(operModes, operModes.length)):null)+", button="+button+", menu="+menu+", menuItem="+menuItem+", menuCheck="+menuCheck+", menuAction="+menuAction+", springy="+springy+", custom="+custom+", separator="+separator+", menuEnabled="+menuEnabled+", menuState="+getMenuState()+", keyEnabled="+keyEnabled+", alwaysDisabled="+alwaysDisabled+", customText="+customText+", customImage1="+customImage1+", customImage2="+customImage2+", color="+color+", fillColor="+fillColor+", fontType="+fontType+", fontSize="+fontSize+", fontRotation="+fontRotation+", pwMod="+pwMod+", pwSec="+pwSec+", pwText="+pwText+", annDefaults="+annDefaults+", topMenu="+topMenu+", menuId="+menuId+"]";
  }


  /**
   * Only boolean[] arrays contribute values. For example, {true, false} with len 2 gives "[true,
   * false]". Any other array type gives separators only, so len 3 gives "[, , ]". len must not
   * exceed the array length when a boolean[] is passed.
   */
  private String formatArray(Object valueArray, int len) {
    StringBuffer b = new StringBuffer();
    b.append("[");
    for (int i = 0; i < len; i++) {
      if (i > 0) b.append( ", " );
      if (valueArray instanceof boolean[]) {
        b.append(((boolean[])valueArray)[i]);
      }
    }
    b.append("]");
    return b.toString();
  }





  // Menus code

  /**
  * Return the internal state of the menu checkbox, if relevant
  */
  public boolean getMenuState() {
    // Null means setMenuState was never called, and that case reads as false. Use
    // getMenuStateObject when the unset case must be told apart.
    if (menuStateFlag == null)
      return false;
    else
      return menuStateFlag.booleanValue();
  }


  /**
  * Get the menu state object, which may be null
  */
  public Boolean getMenuStateObject() {
    // Null until setMenuState has been called at least once.
    return menuStateFlag;
  }


  /**
  * Set the internal flag for this state
  * @param newState New state
  */
  public void setMenuState(boolean newState) {
    // Once set, this class offers no way back to null.
    menuStateFlag = new Boolean(newState);
  }


}
