/*
 * Builds and maintains an AWT popup menu from a flat array of ToolbarItem descriptors supplied by
 * an EditContext, and keeps each item's enabled, checked, visible and label state in step with its
 * widget. The array is read in order: a key menu (resourceId 1) opens a level, a sub menu
 * (resourceId 2) nests under the current key menu, and items with resourceId 0 or 3 go into the
 * current key menu or sub menu. initialize must run first: it fetches the items, rebuildMenu
 * creates widgets and the lower-case id index, rebuildItems fills the menus, and addItem puts key
 * menus and parentless items into the popup. Most public setters find items by id through
 * indexOfItem, do nothing for unknown ids, and swallow or log exceptions. Regular items report to
 * the DocumentPanel as listener, while per-page color separation items report to an inner listener
 * that checks or unchecks pages.
 */
package ji.v1base;

import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.document.EditContext;
import html.filter.ImageFilter;
import app.graphic.ToolbarHost;
import app.graphic.ToolbarItem;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;

import valritor.logging.jiLogManager;

public class ViewerPopupMenu extends PopupMenu implements ToolbarHost {

    /**
     * Descriptor array from resources.getMenuItems(menuId), where parents precede their children;
     * null until initialize, and most methods do nothing while it is null.
     */
    private ToolbarItem[] items;
    private String menuName;
    /**
     * When false, any item flagged requiresFileAccess is forced off in setItemChecked and
     * setItemEnabled whatever value is requested.
     */
    private boolean allowRestricted;
    private ActionListener actionListener;
    private ItemListener itemListener;
    /**
     * One check item per page of the open document, where index s stands for page s+1; null until
     * loadColorSeparations and again after removeColorSeparations.
     */
    private CheckMenuItem[] colorItems = null;
    /**
     * Maps each itemId, lower-cased with Locale.ENGLISH, to its Integer position in items; rebuilt
     * from scratch by rebuildMenu, and when two items share an id the later index wins because
     * Hashtable.put replaces the earlier entry.
     */
    Hashtable itemIndex; //lookup by item id
    private DocumentPanel document;
    /**
     * Starts true, but initialize overwrites it from the SHOW_SHORTCUTS setting before any label
     * is built, so labels show a hot key only when that setting is on.
     */
    private boolean showShortcuts = true;
    /**
     * Passed to EditContext.getMenuItems to choose which item set this popup shows.
     */
    private int menuId;
    private EditContext resources;
    /**
     * Created on the first loadColorSeparations and reused, so every page item shares one listener
     * instance.
     */
    ColorSepListener colorListener = null;
    
    private boolean hidden = false;
    private boolean visible = true;
    
    private boolean dirty = false;
    
    /**
     * The document becomes both the action and the item listener for all regular items, so it must
     * implement ActionListener and ItemListener; no widget exists until initialize runs.
     */
    public ViewerPopupMenu(String name, String menu, DocumentPanel doc, EditContext res, int id) {
        super(name);
        this.document = doc;
        this.menuName = menu;
        this.menuId = id;
        this.resources = res;
        this.itemListener = doc;
        this.actionListener = doc;
        // Computed once here from the menu name; later changes to that flag do not reach this
        // instance.
        allowRestricted = AppUtil.isFlagged(menu);
    }
    
    /**
     * Walks items once, creating any missing widget (SubMenu for key and sub menus, CheckMenuItem
     * for toggles, ActionMenuItem for other non-separators) and refilling itemIndex. Widgets
     * already present are kept, so labels are computed only the first time, or again after
     * detachItems has nulled them.
     */
    private final void rebuildMenu() {
        ToolbarItem[] menus = items;
        itemIndex = new Hashtable();
        if (menus != null) {
            try {
                AppUtil.getPendingCount();
                // lastMenu[1] and lastMenu[2] hold the index of the latest key menu and sub menu
                // seen; -1 means none yet, and becomes the topMenu of any item that appears before
                // a parent.
                int[] lastMenu = new int[10]; //arrayList
                for (int i = 0; i < lastMenu.length; i++) {
                    lastMenu[i] = -1; //no index
                }
                int top = lastMenu.length - 1;
                for (int i = 0; i < menus.length; i++) {
                    // Each item has its own try, so an item that throws, for example one with a
                    // null itemId, is logged and skipped while the rest are still indexed and
                    // built.
                    try {
                        itemIndex.put(menus[i].itemId.toLowerCase(Locale.ENGLISH), new Integer(i)); //add to index
                        if (menus[i].resourceId == 1) {
                            //key menu resource
                            if (menus[i].menu == null) {
                                // For menus, menuText is read as a message resource number,
                                // converted with -1 as the fallback, and resolved against menuName
                                // before the shortcut is appended.
                                menus[i].menu = new SubMenu(buildLabel(resourceString(AppUtil.toInt(menus[i].menuText,-1)), menus[i]));
                            }
                            lastMenu[1] = i;
                        } else if (menus[i].resourceId == 2) {
                            //sub menu resource
                            if (menus[i].menu == null) {
                                menus[i].menu = new SubMenu(buildLabel(resourceString(AppUtil.toInt(menus[i].menuText,-1)), menus[i]));
                            }
                            lastMenu[2] = i;
                        } else {
                            //add menu items if not separator
                            if (!menus[i].separator) {
                                if (menus[i].toggle) {
                                    //add as a checkbox
                                    if (menus[i].menuCheck == null) {
                                        menus[i].menuCheck = new CheckMenuItem(itemLabel(menus[i]));
                                    }
                                    // A stored menu state takes precedence; without one, a
                                    // positive initState starts the box checked, and zero or a
                                    // negative value leaves it clear.
                                    if (menus[i].getMenuStateObject() == null) {
                                        if (menus[i].initState > 0) {
                                            menus[i].menuCheck.setState(true);
                                        } else {
                                            menus[i].menuCheck.setState(false);
                                        }

                                    } else {
                                        menus[i].menuCheck.setState(menus[i].getMenuState());
                                    }
                                    // The item id doubles as the action command that rebuildItems
                                    // later sets on the widget, so the document receives the id
                                    // when the item fires.
                                    menus[i].menuAction = menus[i].itemId;
                                } else {
                                    //add as a button
                                    if (menus[i].menuItem == null) {
                                        menus[i].menuItem = new ActionMenuItem(itemLabel(menus[i]));
                                    }
                                    menus[i].menuAction = menus[i].itemId;
                                }
                            }

                            //set index pointer to current parent
                            // - this is for subsequent searches
                            if (menus[i].resourceId == 0) {
                                menus[i].topMenu = lastMenu[1];
                                
                            } else {
                                menus[i].topMenu = lastMenu[2];
                                
                            }
                      
                        }
                    } catch (Exception ex) {
                        jiLogManager.handleException(menuName, ex);
                    }

                }
            } catch (Exception ex) {
                jiLogManager.handleException(menuName, ex);
            }
        }
    }

    /**
     * Appends the item's hot key in parentheses when showShortcuts is on; otherwise returns the
     * resource text unchanged.
     */
    private final String buildLabel(String resourceStr, ToolbarItem item) {
        String key = AppUtil.trimText(item.strHotKey);
        return (showShortcuts) ? formatShortcutLabel(key, item.hotKey, resourceStr, menuName) : resourceStr;
    }

    /**
     * Builds a label such as "Save (Ctrl-S)": the key string, with its s- and c- prefixes,
     * supplies the modifier text, while the first entry of hotCodes supplies the key name. A blank
     * key, a key of "-", or no hot codes leaves resourceStr unchanged.
     */
    public final static String formatShortcutLabel(String key, int[] hotCodes, String resourceStr, String menuName) {
        String shorty = AppUtil.trimText(key);
        if (!AppUtil.isBlank(shorty)) {
            if (!shorty.equals("-")){
                // An F1 key string always uses VK_F1, whatever hotCodes holds, so it is shown even
                // when no code array was given.
                if (shorty.toLowerCase().equals("f1")) {
                    hotCodes = new int[]{KeyEvent.VK_F1};
                }
    
                // Without any hot code the label stays plain, even when a key string exists.
                if (hotCodes != null && hotCodes.length > 0) {
                    int code = hotCodes[0];
                    //Use the JDK to get the key names for the key codes
                    //Replace the "s-" and "c-" prefixes with the Shift and Ctrl key names
                    String keyStr = AppUtil.replaceAll(shorty, "s-", KeyEvent.getKeyText(KeyEvent.VK_SHIFT) + "-");
                    keyStr = AppUtil.replaceAll(keyStr, "c-", KeyEvent.getKeyText(KeyEvent.VK_CONTROL) + "-");
                    String modifier = null;
                    // Everything before the last hyphen is kept as modifier text. For key "c-s-x"
                    // the two replacements give Ctrl-Shift-x (names as KeyEvent.getKeyText returns
                    // them), so the modifier is Ctrl-Shift.
                    int p = keyStr.lastIndexOf("-");
                    if (p >= 0) {
                        modifier = keyStr.substring(0, p);
                    }
                    // The shown key name comes from the code, not from the key string: plus and
                    // minus codes show as symbols, numpad codes keep shorty as the trimmed key
                    // string, and any other code uses KeyEvent.getKeyText in upper case.
                    switch (code) {
                        case KeyEvent.VK_PLUS:
                        case KeyEvent.VK_ADD:
                            shorty = "+";
                            break;
                        case KeyEvent.VK_MINUS:
                        case KeyEvent.VK_SUBTRACT:
                            shorty = "-";
                            break;
                        case KeyEvent.VK_NUMPAD0:
                        case KeyEvent.VK_NUMPAD1:
                        case KeyEvent.VK_NUMPAD2:
                        case KeyEvent.VK_NUMPAD3:
                        case KeyEvent.VK_NUMPAD4:
                        case KeyEvent.VK_NUMPAD5:
                        case KeyEvent.VK_NUMPAD6:
                        case KeyEvent.VK_NUMPAD7:
                        case KeyEvent.VK_NUMPAD8:
                        case KeyEvent.VK_NUMPAD9:
                            break;
                        default:
                            shorty = KeyEvent.getKeyText(code).toUpperCase();
                    }
                    if (modifier != null) {
                        shorty = modifier + "-" + shorty;
                    }
                    // Worked example with the usual English key names: key "c-s" and hotCodes
                    // {VK_S} give modifier Ctrl and name S, so "Save" becomes "Save (Ctrl-S)".
                    return resourceStr + " (" + shorty + ")";
                } else {
                    return resourceStr;
                }
            } else {
                return resourceStr;
            }
        }else{
            return resourceStr;
        }
    }

    /**
     * Custom items use menuText directly as label text; all others read menuText as a resource
     * number and pass the result through AppUtil.capitalize after the shortcut is appended.
     */
    private final String itemLabel(ToolbarItem item) {
        if (item.custom) {
            return buildLabel(item.menuText, item);
        } else {
            String label;
            // The about item has its own rules: ABOUT_RAW shows menuText as it stands,
            // ABOUT_FORMATTED adds the shortcut, and with neither set only the capitalized
            // resource text is used.
            if (item.itemId.equals("about")) {
                if (DocumentSettings.getBooleanSetting(DocumentFlags.ABOUT_RAW, menuName)){
                    return  item.menuText;
                }
                if (DocumentSettings.getBooleanSetting(DocumentFlags.ABOUT_FORMATTED, menuName)) {
                    label = resourceString(AppUtil.toInt(item.menuText,-1));
                    label = buildLabel(label, item);
                    return AppUtil.capitalize(label);
                } else {
                    return AppUtil.capitalize(resourceString(AppUtil.toInt(item.menuText,-1)));
                }
            } else {
                label = resourceString(AppUtil.toInt(item.menuText,-1));
                label = buildLabel(label, item);
                return AppUtil.capitalize(label);
            }
        }
    }

    /**
     * Every resource number in this class is resolved against menuName through MessageResources.
     */
    private String resourceString(int key) {
        return MessageResources.getMessage(key, menuName);
    }

    /**
     * Changes no check mark: it sets keyEnabled, the flag findCommandForKey tests before matching
     * a hot key. A key menu passes the same flag to every item whose topMenu is its index, which
     * rebuildMenu sets only for the resourceId 0 items after it; items inside its sub menus keep
     * their own flag.
     */
    public final void setItemChecked(String actionCommand, boolean checked) {
        if (items != null) {
            try {
                // result starts true, so items not needing file access simply follow checked.
                boolean result = true;
                int index = indexOfItem(actionCommand);
                if (index >= 0) {
                    if (items[index].requiresFileAccess) {
                        //check this setting
                        result = allowRestricted;
                    }
                    // Restricted items can always be turned off here; turning them on also needs
                    // allowRestricted.
                    result = (checked && result); //do not check if not allowed
                    items[index].keyEnabled = result;
                    if (items[index].resourceId == 1) {
                        //set children included
                        int parent = index;
                        for (int j = 0; j < items.length; j++) {
                            if (items[j].topMenu == parent) {
                                //set enabled here
                                items[j].keyEnabled = result;
                            }
                        }
                    }
                }
            } catch (Exception ioob) {
                //ignore null pointer
            }
        }
    }

    /**
     * Case-insensitive lookup: the command is lower-cased with Locale.ENGLISH to match the keys
     * rebuildMenu stored. Returns -1 for a null command, for any call before rebuildMenu has run,
     * and for an unknown id, which is also logged when TRACE is on.
     */
    public final int indexOfItem(String command) {
        int result = -1;
        try {
            if (command == null) {
                return result;
            } else if (itemIndex != null) {
                String key = command.toLowerCase(Locale.ENGLISH);
                Integer val;
                val = (Integer) itemIndex.get((Object) key);
                if (val == null) {
                    result = -1;
                    if (result == -1 && jiLogManager.isTrace(jiLogManager.TRACE)) {
                        jiLogManager.logText(menuName,"Unable to find button index for "+command+
                                " on menu");
                    }
                } else {
                    result = val.intValue();
                }
            }
        } catch (Exception ex) {
            result = -1;
        }
        return result;
    }

    /**
     * Returns true only when the stored menuEnabled flag actually flipped, so callers can tell
     * whether anything changed. The widget is synced only on a flip, and only the first present of
     * menu, menuItem and menuCheck.
     */
    public final boolean setItemEnabled(String actionCommand, boolean enabled) {
        boolean result = true; //use parameter 'enabled'
        boolean changed = false; //default status
        // A read-only document disables whatever is asked; document is read outside the try, so
        // this must not be called after release.
        if (document.isReadOnly()) {
            //force all items off
            enabled = false;
        }
        if (items != null) {
            try {
                int index = indexOfItem(actionCommand);
                if (index >= 0) {

                    if (items[index].requiresFileAccess) {
                        //check this setting
                        result = allowRestricted;
                    }
                    result = (enabled && result); //do not check if not allowed

                    if (items[index].menuEnabled != result) {//check item
                        items[index].menuEnabled = result;
                        changed = true; //report changed=true
                        //check for sub-menu
                        if (items[index].menu != null) {
                            //set enabled here
                            if (items[index].menu.isEnabled() != result) {
                                items[index].menu.setEnabled(result);
                            }
                        } else if (items[index].menuItem != null) {
                            if (items[index].menuItem.isEnabled() != result) {
                                items[index].menuItem.setEnabled(result);
                            }
                        } else if (items[index].menuCheck != null) {
                            if (items[index].menuCheck.isEnabled() != result) {
                                items[index].menuCheck.setEnabled(result);
                            }
                        }

                    }
                }
            } catch (Exception ioob) {
                //ignore null pointer
            }
        }
        return changed;
    }

    /**
     * Only items with a CheckMenuItem are affected: when either the stored state or the widget
     * differs from selected, both are set to it. Items without menuCheck, unknown ids and the
     * empty id are left alone, which setColorDepth and setResolution rely on for unmatched values.
     */
    public final void setItemSelected(String actionCommand, boolean selected) {
        boolean result = selected;

        if (items != null) {
            try {
                int index = indexOfItem(actionCommand);
                if (index >= 0) {
                    boolean changed = false;
                    if (items[index].getMenuState() != result) {
                        changed = true;
                    }
                    if (items[index].menuCheck != null) {
                        if (items[index].menuCheck.getState() != result) {
                            changed = true;
                        }
                    }

                    if (changed && items[index].menuCheck != null) {
                        items[index].menuCheck.setState(result);
                        items[index].setMenuState(result);
                    }

                }
            } catch (Exception ioob) {
                //ignore null pointer
            }
        }
    }

    /**
     * Removes the sub-menu of an item from this menu or from another menu
     */
    public final void removeItem(String key, boolean forward, ViewerPopupMenu toMenu) {
        try {
            int index = indexOfItem(key);
            if (index >= 0) {
                // operModes is indexed by AppUtil.getPendingCount(); an item whose entry is false
                // stays where it is, and a count beyond the array raises an exception that is
                // logged.
                if (items[index].operModes[AppUtil.getPendingCount()]) {//run-mode check
                    if (forward) {
                        // forward removes from this popup, otherwise from toMenu; only key menus
                        // (resourceId 1) yield a widget, so for any other item null is what gets
                        // passed to remove.
                        remove(getSubmenu(items[index]));
                    } else {
                        if (toMenu != null) {
                            toMenu.remove(getSubmenu(items[index]));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(menuName, ex);
        }
    }

    /**
     * Only key menus count here; a sub menu (resourceId 2) returns null even though it has a
     * SubMenu.
     */
    private final SubMenu getSubmenu(ToolbarItem button) {
        if (button != null && button.resourceId == 1) {
            return button.menu;
        }
        return null;
    }

    /**
     * Only the document link is cleared; listeners on widgets stay attached. Methods that read
     * document, such as setItemEnabled, findCommandForKey and the color separation methods, must
     * not be called afterwards.
     */
    public void release() {
        document = null;
    }

    /**
     * Empties each menu and drops every widget reference, removing the document listener from
     * check and action items first. Each item is handled by its first non-null widget in the order
     * menu, menuCheck, menuItem. Because rebuildMenu only creates widgets that are null, calling
     * it afterwards builds fresh ones with current labels.
     */
    public final void detachItems() {
        ToolbarItem[] countItems;
        try {
            countItems = items;

            if (countItems != null) {
                //detach all items & listeners
                if (countItems != null) {
                    for (int f = 0; f < countItems.length; f++) {
                        if (countItems[f].menu != null) {
                            countItems[f].menu.removeAll();
                            countItems[f].menu = null;
                        } else if (countItems[f].menuCheck != null) {
                            detachItemListener(countItems[f].menuCheck);
                            countItems[f].menuCheck = null;
                        } else if (countItems[f].menuItem != null) {
                            detachActionListener(countItems[f].menuItem);
                            countItems[f].menuItem = null;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(menuName, ex);
        }
    }

    /**
     * Exceptions, such as from a null item, are ignored so one missing widget does not stop a
     * detach or clear pass.
     */
    private final void detachActionListener(ActionMenuItem item) {
        try {
            item.removeActionListener(actionListener);
        } catch (Exception ex) {
        }
    }

    private final void detachItemListener(CheckMenuItem item) {
        try {
            item.removeItemListener(itemListener);
        } catch (Exception ex) {
        }
    }

    /**
     * With rebuild true this refills the key menus and sub menus from items; with rebuild false or
     * no items it does nothing. retainState false resets each placed item's menuEnabled to
     * defaultState, while true keeps values set through setItemEnabled. clearItems leaves the
     * popup itself empty. Any exception ends the whole pass and is logged, skipping the final
     * rebuildMenu.
     */
    public final void rebuildItems(boolean rebuild, boolean retainState) {
        int count = 0;
        ToolbarItem[] countItems = items;
        int pending;
        boolean VISTEST = true;
        try {
            if (countItems != null && rebuild) {
                //purge list and rebuild from user settings
                SubMenu[] lastMenu = new SubMenu[10]; //arrayList
                for (int i = 0; i < lastMenu.length; i++) {
                    lastMenu[i] = null; //no menu object
                }
                int top = lastMenu.length - 1;
                String lastOper = ""; //last operation
                // The run mode is read once, so every item in this pass is tested against the same
                // operModes index.
                pending = AppUtil.getPendingCount();
                int topMenu = 0;
                boolean requiresHide = false;
                
                //Build new list
                clearItems(); //resets sub-menu, separator at level index
                String strOper;
                for (int i = 0; i < countItems.length; i++) {
                    boolean hideChild = false;
                    // requiresHide and topMenu hide everything nested under a skipped menu. A
                    // skipped key menu sets topMenu to 2, so following items with resourceId 0, 2
                    // or 3 are hidden until the next resourceId 1 item ends it; a skipped sub menu
                    // sets 3, so only resourceId 3 items are hidden and anything else ends it.
                    if (VISTEST) {
                        //hide the children of a hidden menu
                        if (requiresHide && (countItems[i].resourceId >= topMenu
                                || (topMenu == 2 && countItems[i].resourceId == 0))) {
                            hideChild = true;
                        } else {
                            requiresHide = false;
                        }
                    }

                    // An item is placed only when it is not hidden by a skipped parent, is
                    // visible, and is enabled for the current run mode.
                    if (!hideChild && countItems[i].isVisible() && countItems[i].operModes[pending]) {//run-mode check

                        //add menu button or menu item
                        if (countItems[i].resourceId == 1 && countItems[i].menu != null) {//key1 menu
                            
                            // A key menu is not added to anything here; it becomes the target for
                            // the items that follow and is put into the popup later by addItem in
                            // initialize.
                            top = 1; //set top index
                            lastMenu[top] = countItems[i].menu; //reset menu
                            strOper = countItems[i].menuText;

                            if (!retainState) {
                                // Resetting to defaultState happens before the sync below, so the
                                // widget always ends up matching menuEnabled.
                                countItems[i].menuEnabled = countItems[i].defaultState;
                            }

                            //sub-menu
                            if (countItems[i].menu.isEnabled() != countItems[i].menuEnabled) {
                                countItems[i].menu.setEnabled(countItems[i].menuEnabled);
                            }
                            // count is 1 right after a separator; resetting it lets the first
                            // separator inside a new menu through.
                            count = 0;

                        } else if (countItems[i].resourceId == 2 && countItems[i].menu != null) {//sub menu
                            
                            //add sub menu to parent first
                            top = 1;
                            // A sub menu is attached to the current key menu first; if none is
                            // open, it still becomes the target for the following resourceId 3
                            // items but hangs under nothing.
                            count = 0; //open for separator
                            if (lastMenu[top] != null) {
                                //sub menu built
                                lastMenu[top].add(countItems[i].menu);
                            }
                            top = 2; //build next sub menu
                            lastMenu[top] = countItems[i].menu; //reset menu
                            strOper = countItems[i].menuText;
                            //sub-menu
                            if (!retainState) {
                                countItems[i].menuEnabled = countItems[i].defaultState;
                            }
                            if (countItems[i].menu.isEnabled() != countItems[i].menuEnabled) {
                                countItems[i].menu.setEnabled(countItems[i].menuEnabled);
                            }
                            
                        } else if (lastMenu[top] != null && countItems[i].separator) {
                            //Only add one separator in a row
                            if (count == 0) {
                                // Separators go to the sub menu for resourceId 3 and to the key
                                // menu otherwise; count blocks a second one until a real item is
                                // added, so items X, separator, separator, Y yield X, one
                                // separator, Y.
                                if (countItems[i].resourceId == 3) {
                                    top = 2;
                                } else {
                                    top = 1;
                                }
                                lastMenu[top].addSeparator();
                                count = 1;
                            }
                        } else if (countItems[i].toggle && countItems[i].menuCheck != null) {
                            //Add as checkbox
                            attachItemListener(countItems[i].menuCheck);
                            // clearItems removed the listener at the start of this pass, so the
                            // attach just above leaves one registration per widget rather than one
                            // per rebuild; the action command is the item id set in rebuildMenu.
                            countItems[i].menuCheck.setActionCommand((countItems[i].menuAction));
                            //set state
                            if (!retainState) {
                                countItems[i].menuEnabled = countItems[i].defaultState;
                            }
                            if (countItems[i].menuCheck.isEnabled()
                                    != countItems[i].menuEnabled) {
                                countItems[i].menuCheck.setEnabled(countItems[i].menuEnabled);
                            }
                            if (countItems[i].resourceId == 3) {
                                top = 2;
                            } else {
                                top = 1;
                            }
                            
                            // A toggle with no open menu at its level gets its listener and state
                            // but is added nowhere.
                            if (lastMenu[top] != null) {
                                lastMenu[top].add(countItems[i].menuCheck);
                                count = 0;
                            }
                        } else {
                            // Non-toggle items without an ActionMenuItem, such as separators with
                            // no menu open at their level, are skipped.
                            if (countItems[i].menuItem != null) {//encapsulate menu items
                                attachActionListener(countItems[i].menuItem);
                                countItems[i].menuItem.setActionCommand(countItems[i].menuAction);
                                
                                //set state
                                if (!retainState) {
                                    countItems[i].menuEnabled = countItems[i].defaultState;
                                }
                                if (countItems[i].menuItem.isEnabled()
                                        != countItems[i].menuEnabled) {
                                    countItems[i].menuItem.setEnabled(countItems[i].menuEnabled);
                                }

                                if (countItems[i].resourceId == 3) {
                                    top = 2;
                                } else {
                                    top = 1;
                                }
                                if (lastMenu[top] != null) {
                                    lastMenu[top].add(countItems[i].menuItem);
                                    count = 0;
                                }

                            }
                        }

                    } else if (VISTEST && !requiresHide && countItems[i].resourceId > 0) {
                        // The first skipped item with resourceId above 0 starts hiding; its level
                        // plus one is the lowest resourceId still treated as nested, with
                        // resourceId 0 also hidden after a key menu.
                        requiresHide = true;
                        topMenu = countItems[i].resourceId + 1;
                    }
                }
                //add from key1 or sub menu (for main menu array only)
                for (int i = 0; i < countItems.length; i++) {
                    // Runs only after all placement, so each key menu and sub menu that has a
                    // widget reaches SubMenu.refresh with its full contents.
                    if (countItems[i].resourceId == 1 || countItems[i].resourceId
                            == 2) {
                        if (countItems[i].menu != null) {
                            //purge menu for multiple similar items
                            SubMenu.refresh(countItems[i].menu);
                        }
                    }
                }

                //finally purge reference array
                for (int i = 0; i < lastMenu.length; i++) {
                    // After the references are dropped, rebuildMenu refreshes itemIndex and
                    // topMenu and creates widgets for any item still lacking one; existing widgets
                    // are reused.
                    lastMenu[i] = null; //release menu Object
                }
                
                //build menu item index
                rebuildMenu();

            }
        } catch (Exception ex) {
            jiLogManager.handleException(menuName, ex);
        }
    }

    /**
     * Empties every key menu, removes the listeners from the items,
     * then empties this popup. Sub menus are not emptied here.
     */
    private final void clearItems() {
        try {
            ToolbarItem[] countItems = items;
            if (countItems != null) {
                SubMenu lastMenu = null; //arrayList
                for (int i = 0; i < countItems.length; i++) {
                    if (countItems[i].resourceId == 1 && countItems[i].menu
                            != null) {
                        lastMenu = countItems[i].menu;
                        lastMenu.removeAll(); //clear all sub-menu items
                    } else if (countItems[i].toggle && countItems[i].menuCheck != null) {
                        // A toggle without a check widget falls through to the menuItem test
                        // below.
                        detachItemListener(countItems[i].menuCheck); //remove listener
                    } else if (countItems[i].menuItem != null) {
                        detachActionListener(countItems[i].menuItem); //remove listener
                    }
                }
            }
            // Emptying the popup removes the key menus and top-level items it held; initialize
            // re-adds them after its rebuild, but a later rebuildItems call leaves the popup empty
            // until items are added again.
            removeAll(); // Awt.popup call
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Registers the document as action listener; exceptions are ignored just as on detach.
     */
    private final void attachActionListener(ActionMenuItem item) {
        try {
            item.addActionListener(actionListener);
        } catch (Exception ex) {
            //debug ex
        }
    }

    private final void attachItemListener(CheckMenuItem item) {
        try {
            item.addItemListener(itemListener);
        } catch (Exception ex) {
            //debug ex
        }
    }

    /**
     * Sets an item's visibility, forcing it hidden when its operModes entry for the current run
     * mode is false, and returns true only if isVisible changed. Nothing is rebuilt here; the new
     * visibility shows after the next rebuildItems(true, ...), which skips invisible items and
     * hides their children.
     */
    public boolean setItemValue(String command, boolean value) {
        boolean changed = false;
        try {
            ToolbarItem[] countItems = items;
            int index = indexOfItem(command);
            if (index >= 0) {
                int result = 0;
                boolean newValue;
                int pending = AppUtil.getPendingCount();
                if (countItems[index].operModes[pending]) {//run-mode check
                    newValue = value;
                } else {
                    newValue = false;
                }

                if (newValue != countItems[index].isVisible()) {
                    //update visible property and flag
                    countItems[index].setVisible(newValue);
                    changed = true;
                }
            }
        } catch (Exception ex) {
            //ignore
        }

        //return status change result
        return changed;
    }

    /**
     * index must lie between 0 and getToolbarItemCount() - 1; an out-of-range value throws
     * ArrayIndexOutOfBoundsException, while a missing item array yields null.
     */
    public ToolbarItem getToolbarItem(int index) {
        if (items != null) {
            return items[index];
        } else {
            return null;
        }
    }

    public int getToolbarItemCount() {
        if (items != null) {
            return items.length;
        } else {
            return 0;
        }
    }

    /**
     * Copies menuText and hotKey from the first item whose itemId equals the lower-cased
     * targetName into the item found for command, returning true if either differed. itemId is
     * compared exactly, so a stored id with capitals never matches; with targetName null the key
     * is the item's own id, which can match itself. Labels are not rebuilt, and hotKey is compared
     * and assigned by reference, so both items then share one array.
     */
    public boolean copyItemAttributes(String command, String targetName) {
        boolean changed = false;
        try {
            int index = indexOfItem(command);
            if (index >= 0 && index < items.length) {
                ToolbarItem target = items[index];
                String key = target.itemId.toLowerCase(Locale.ENGLISH);
                if (targetName != null) {
                    key = targetName.toLowerCase();
                }
                for (int i = 0; i < items.length; i++) {
                    if (key.equals(items[i].itemId)) {
                        if (!target.menuText.equals(items[i].menuText)) {
                            changed = true;
                            target.menuText = items[i].menuText;
                        }
                        if (target.hotKey != items[i].hotKey) {
                            changed = true;
                            target.hotKey = items[i].hotKey;
                        }
                        return changed;
                    }
                }
                return changed;
            }
            return changed;
        } catch (Exception ex) {
            return changed;
        }
    }

    /**
     * Stores a new resource number as menuText and relabels the first present widget (menu,
     * menuItem, menuCheck) with the resolved text plus shortcut. A null menuText is first set to
     * value, which makes the equality test pass, so no label is rebuilt in that case. Unlike
     * itemLabel, the result is not capitalized and custom items are also read as resource numbers.
     */
    public final void setItemText(String command, String value) {
        if (items != null) {
            try {
                int index = indexOfItem(command);
                if (index >= 0) {
                    if (items[index].menuText == null) {
                        items[index].menuText = value;
                    }
                    if (!items[index].menuText.equals(value)) {
                        items[index].menuText = value;
                        if (items[index].menu != null) {
                            items[index].menu.setLabel(buildLabel(resourceString(AppUtil.toInt(value,-1)), items[index]));
                        } else if (items[index].menuItem != null) {
                            items[index].menuItem.setLabel(buildLabel(resourceString(AppUtil.toInt(value,-1)), items[index]));
                        } else if (items[index].menuCheck != null) {
                            items[index].menuCheck.setLabel(buildLabel(resourceString(AppUtil.toInt(value,-1)), items[index]));
                        }
                    }
                }
            } catch (Exception ioob) {
                //ignore null pointer
            }
        }
    }

    /**
     * Adds an item to this menu, or its sub-menu to another menu
     */
    public final void addItem(String key, boolean forward, boolean separator, ViewerMenu toMenu) {
        // The popup itself is the target of the non-forward case, so toMenu2 is never null and a
        // requested separator is always added here, even when the item went forward to toMenu.
        ViewerPopupMenu toMenu2 = this;
        try {
            int index = indexOfItem(key);
            if (index >= 0) {
                if (items[index].operModes[AppUtil.getPendingCount()]) {//run-mode check
                    if (forward) {
                        // Forward moves only key menus; for any other item getSubmenu gives null,
                        // which is passed on. toMenu must be non-null on this path, whereas
                        // initialize passes null only together with forward false.
                        toMenu.add(getSubmenu(items[index]));
                    } else {
                        if (toMenu2 != null) {
                            // Takes the first existing widget: sub menu, then action item, then
                            // check item; items with none, such as separators, add nothing.
                            SubMenu submenu = getSubmenu(items[index]);
                            if (submenu != null) {
                                toMenu2.add(submenu);
                            } else {
                                ActionMenuItem buttonItem = getButtonItem(items[index]);
                                if (buttonItem != null) {
                                    toMenu2.add(buttonItem);
                                } else {
                                    CheckMenuItem checkItem = getCheckItem(items[index]);
                                    if (checkItem != null) {
                                        toMenu2.add(checkItem);
                                    }
                                }
                            }
                        }
                    }
                    if (toMenu2 != null && separator) {
                        toMenu2.addSeparator();
                    }
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(menuName, ex);
        }
    }

    private final CheckMenuItem getCheckItem(ToolbarItem button) {
        if (button != null && button.menuCheck != null) {
            return button.menuCheck;
        }
        return null;
    }

    private final ActionMenuItem getButtonItem(ToolbarItem button) {
        if (button != null && button.menuItem != null) {
            return button.menuItem;
        }
        return null;
    }

    /**
     * The range test only reads items when an index was found, and rebuildMenu fills itemIndex
     * only from a non-null array.
     */
    public final ToolbarItem getItemByName(String itemName) {
        int val = indexOfItem(itemName);
        if (val > -1 && val < items.length) {
            return items[val];
        } else {
            return null;
        }
    }

    /**
     * Returns the id of the first keyEnabled item whose hot key list contains keyCode with
     * matching modifiers, or null. Nothing is searched unless the document reports isKeyboardShortcuts.
     * hotKey and modifiers are parallel arrays.
     */
    public final String findCommandForKey(int keyCode, int modifiers) {
        ToolbarItem[] countItems;
        String command = null;
        // document is read outside the try, so this requires a document that has not been
        // released.
        if (!document.isKeyboardShortcuts()) {
            return null; //do not bother searching!
        }
        countItems = items;
        try {
            if (countItems != null) {
                for (int i = 0; i < countItems.length; i++) {
                    if (countItems[i].keyEnabled) {
                        if (countItems[i].hotKey != null) {
                            for (int j = 0; j < countItems[i].hotKey.length; j++) {
                                if ((countItems[i]).hotKey[j] == keyCode) {
                                    // With any modifier pressed, only the Ctrl and Shift bits are
                                    // compared: Ctrl+S gives CTRL_MASK (2), Ctrl+Shift+S gives 3,
                                    // and Alt+S alone reduces to 0 and so matches entries
                                    // registered with no modifiers. The single try covers the
                                    // whole search, so an item whose modifiers array is shorter
                                    // than hotKey ends it with null.
                                    if (modifiers != 0) {
                                        if ((modifiers & (InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK))
                                                == (countItems[i]).modifiers[j]) {
                                            return countItems[i].itemId;
                                        }
                                    } else {
                                        if (countItems[i].modifiers[j] == 0) {
                                            return countItems[i].itemId;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            //ignore
        }
        return command;
    }

    /**
     * Tidies separator placement in a built menu: one leading and one trailing separator are
     * removed, then the second of any adjacent pair is deleted and the scan restarts until no pair
     * remains. Example: A, -, -, -, B becomes A, -, B after two restarts. Items with a null label
     * are skipped and do not break a run; items with an empty label count as separators.
     */
    public final static void removeRedundantSeparators(ViewerPopupMenu menu) {
        try {
            if (menu != null) {
                String label;
                int count = menu.getItemCount();
                if (count > 0) {
                    try {
                        label = menu.getItem(0).getLabel(); //first item
                        if (label != null && isSeparator(label)) {
                            menu.remove(menu.getItem(0));
                            // When the menu held only that separator the count becomes 0 and the
                            // trailing check below throws, which is caught.
                            count = menu.getItemCount(); //get updated count
                        }
                    } catch (Exception ex) {
                        //ignore
                    }
                    try {
                        label = menu.getItem(count - 1).getLabel(); //last separator
                        if (label != null && isSeparator(label)) {
                            menu.remove(menu.getItem(count - 1));
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        //compare pairs
                        boolean repeat = true;
                        while (repeat) {
                            repeat = false;
                            // The count is read again on each restart because every removal
                            // shortens the menu.
                            int countX = menu.getItemCount();
                            boolean afterSeparator = false;
                            for (int i = 0; i < countX; i++) {
                                label = menu.getItem(i).getLabel();
                                if (label != null) {
                                    if (isSeparator(label)) {
                                        if (afterSeparator) {
                                            //two separators
                                            menu.remove(menu.getItem(i));
                                            repeat = true;
                                            break; //repeat with new list
                                        }
                                        afterSeparator = true;
                                    } else {
                                        afterSeparator = false;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Treats a null or empty label as a separator as well as "-", the label AWT gives the items
     * created by addSeparator.
     */
    private final static boolean isSeparator(String menuText) {
        if (menuText == null || menuText.length() == 0) {
            return true;
        }
        return menuText.equals("-");
    }

    /**
     * Acts only when ABOUT_RAW is set: the about item's resource number is resolved, given the
     * shortcut when ABOUT_FORMATTED is set, capitalized, and stored both in menuText and on its
     * ActionMenuItem, which must exist. Afterwards menuText holds display text instead of a
     * number, so a later call relabels only if that text still converts to something other than
     * -1.
     */
    public final void updateAboutLabel() {
        if (DocumentSettings.getBooleanSetting(DocumentFlags.ABOUT_RAW, menuName) && items != null) {
            int ndx = indexOfItem("about");
            if (ndx > -1) {
                ToolbarItem item = items[ndx];
                int code = AppUtil.toInt(item.menuText,-1);
                if (code != -1) {
                    String label;
                    if (Config.usesAltResources(menuName)){
                        label = MessageResources.getMessage(code, menuName);
                    }else{
                        label = resourceString(code);
                    }
                    if (DocumentSettings.getBooleanSetting(DocumentFlags.ABOUT_FORMATTED, menuName)) {
                        label = AppUtil.capitalize(buildLabel(label, item));
                    } else {
                        label = AppUtil.capitalize(label);
                    }
                    item.menuText = label;
                    item.menuItem.setLabel(label);
                }
            }
        }
    }

    /**
     * Clears the three depth items and checks the one for type, so type 8 checks depth8. Any other
     * type leaves all three clear, since the empty id matches no item.
     */
    public final void setColorDepth(int type) {
        if (items != null) {
            try {
                //reset all depth items
                setItemSelected("depth1", false);
                setItemSelected("depth8", false);
                setItemSelected("depth24", false);
                String id = "";
                switch (type) {
                    case 1:
                        id = "depth1";
                        break;
                    case 8:
                        id = "depth8";
                        break;
                    case 24:
                        id = "depth24";
                        break;
                    default:
                        break;
                }
                setItemSelected(id, true);
            } catch (Exception ioobex) {
                //ignore
            }
        }
    }

    /**
     * A null or inactive filter leaves the menu unchanged; an active one's resolution and auto
     * flag are shown on the items prefixed with pop.
     */
    public void onPopChanged(ImageFilter pop) {
        try {
            if (pop != null && pop.isActive()) {
                setResolution("pop", pop.getResolution(), pop.isAutoResolution());
            }
        } catch (Exception ex) {
            jiLogManager.handleException(menuName, ex);
        }
    }

    /**
     * Unchecks all thirteen resolution items for the prefix, sets the resAutoLimit item to resMax,
     * then checks the one matching resolution. For idBase "pop" and 300 the checked id is
     * "popres300"; lookups ignore case, so "resAutoLimit" matches however the id is stored. A
     * value not in the list, such as 150, leaves every resolution item clear.
     */
    public final void setResolution(String idBase, int resolution, boolean resMax) {
        if (items != null) {
            try {
                setItemSelected(idBase + "res50", false);
                setItemSelected(idBase + "res100", false);
                setItemSelected(idBase + "res200", false);
                setItemSelected(idBase + "res300", false);
                setItemSelected(idBase + "res400", false);
                setItemSelected(idBase + "res500", false);
                setItemSelected(idBase + "res600", false);
                setItemSelected(idBase + "res700", false);
                setItemSelected(idBase + "res800", false);
                setItemSelected(idBase + "res900", false);
                setItemSelected(idBase + "res1000", false);
                setItemSelected(idBase + "res1100", false);
                setItemSelected(idBase + "res1200", false);
                setItemSelected(idBase + "resAutoLimit", resMax);
                String id = "";
                switch (resolution) {
                    case 50:
                        id = idBase + "res50";
                        break;
                    case 100:
                        id = idBase + "res100";
                        break;
                    case 200:
                        id = idBase + "res200";
                        break;
                    case 300:
                        id = idBase + "res300";
                        break;
                    case 400:
                        id = idBase + "res400";
                        break;
                    case 500:
                        id = idBase + "res500";
                        break;
                    case 600:
                        id = idBase + "res600";
                        break;
                    case 700:
                        id = idBase + "res700";
                        break;
                    case 800:
                        id = idBase + "res800";
                        break;
                    case 900:
                        id = idBase + "res900";
                        break;
                    case 1000:
                        id = idBase + "res1000";
                        break;
                    case 1100:
                        id = idBase + "res1100";
                        break;
                    case 1200:
                        id = idBase + "res1200";
                        break;

                }
                setItemSelected(id, true);
            } catch (Exception ioobex) {
                //ignore
            }
        }
    }

    /**
     * Updates the selected enhancement (0-5) for this document
     */
    public void setEnhancement(int id, boolean setting) {
        // Nothing happens unless ENHANCE_ENABLED is set. id 0 checks enhanceauto, while enhance0
        // is checked only when setting is false; an id outside 0 to 5 with setting true leaves all
        // seven items clear.
        if (DocumentSettings.getBooleanSetting(DocumentFlags.ENHANCE_ENABLED, menuName)) {
            setItemSelected("enhance0", false);
            setItemSelected("enhanceauto", false);
            setItemSelected("enhance1", false);
            setItemSelected("enhance2", false);
            setItemSelected("enhance3", false);
            setItemSelected("enhanceautosharp", false);
            setItemSelected("enhanceautosharper", false);

            if (setting) {
                switch (id) {
                    case 0:
                        setItemSelected("enhanceauto", true);
                        break;
                    case 1:
                        setItemSelected("enhance1", true);
                        break;
                    case 2:
                        setItemSelected("enhance2", true);
                        break;
                    case 3:
                        setItemSelected("enhance3", true);
                        break;
                    case 4:
                        setItemSelected("enhanceautosharp", true);
                        break;
                    case 5:
                        setItemSelected("enhanceautosharper", true);
                        break;

                    default:
                        break;
                }
            } else {
                setItemSelected("enhance0", true);
            }
        }
    }

    /**
     * Replaces the page items in the colorsep item's sub menu with one check item per page of the
     * open document. Old items are removed first using the current page count, and when no
     * document is open colorItems stays null afterwards. The colorsep item must have a SubMenu,
     * whose whole contents are cleared before adding.
     */
    public final void loadColorSeparations() {
        int pageCount;
        try {
            removeColorSeparations(document.getPageCount());
            if (document.isOpen()) {
                
                String pageLabel;
                // Sized to the page count now; removeColorSeparations and updateColorSeparations
                // later assume at least that many entries.
                colorItems = new CheckMenuItem[document.getPageCount()];
                if (colorListener == null) {
                    colorListener = new ColorSepListener();
                }

                int index = indexOfItem("colorsep");
                if (index >= 0) {
                    //clear sep menu first
                    items[index].menu.removeAll();
                    pageCount = document.getPageCount();
                    for (int s = 0; s < pageCount; s++) {
                        //add name if available
                        pageLabel = document.getDocument().getPageLabelAt(s + 1);
                        if (pageLabel != null) {
                            pageLabel = "  (" + pageLabel + ")";
                        } else {
                            pageLabel = "";
                        }
                        // Each label is the message for resource number 207, a space, the 1-based
                        // page number and any page label, so page 3 labelled iii ends in " 3
                        // (iii)". The action command is that 1-based number, which
                        // ColorSepListener parses back.
                        colorItems[s] = new CheckMenuItem(resourceString(207) + " " + (s + 1) + pageLabel);
                        colorItems[s].addItemListener(colorListener);
                        colorItems[s].setActionCommand("" + (s + 1));
                        items[index].menu.add(colorItems[s]);
                    }
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(menuName, ex);
        }
    }

    /**
     * Enables and unchecks every page, then checks those set in getCheckedPages, which is 0-based
     * and must cover pageCount entries. Finally the current page is unchecked and disabled;
     * getPageNumber is 1-based here, hence the -1. colorItems must hold at least pageCount
     * entries.
     */
    public final void updateColorSeparations() {
        try {
            if (document.isOpen()) {
                boolean[] sel = document.getDocument().getCheckedPages();
                int pageCount = document.getPageCount();
                for (int s = 0; s < pageCount; s++) {
                    if (colorItems[s] != null) {
                        colorItems[s].setEnabled(true);
                        colorItems[s].setState(false);
                    }
                }
                if (sel != null) {
                    for (int s = 0; s < pageCount; s++) {
                        if (sel[s]) {
                            if (colorItems[s] != null) {
                                colorItems[s].setState(true);
                            }
                        } else {
                            if (colorItems[s] != null) {
                                colorItems[s].setState(false);
                            }
                        }
                    }
                }
                //always set current page to unchecked and disabled
                if (colorItems[document.getPageNumber() - 1] != null) {
                    colorItems[document.getPageNumber() - 1].setState(false);
                    colorItems[document.getPageNumber() - 1].setEnabled(false);
                }
                // Runs only after every state above is set; any failure on the way, such as
                // colorItems still null because loadColorSeparations has not run, is logged
                // instead.
                document.refreshSeparators();
            }
        } catch (Exception ioob) {
            jiLogManager.handleException(menuName, ioob);
        }
    }

    /**
     * count must not exceed colorItems.length; the array is discarded only when a colorsep item
     * exists, so without one colorItems is left as it was.
     */
    public final void removeColorSeparations(int count) {
        try {
            int index = indexOfItem("colorsep");
            if (index >= 0) {
                for (int s = 0, limit = count; s < limit; s++) {
                    if (colorItems != null && colorItems[s] != null) {
                        items[index].menu.remove(colorItems[s]);
                        colorItems[s] = null;
                    }
                }
                colorItems = null;
            }
        } catch (Exception ex) {
            jiLogManager.handleException(menuName, ex);
        }
    }

    /**
     * Must run once after construction before the other methods do anything useful. showShortcuts
     * is read before rebuildMenu because labels are fixed when widgets are created, and
     * rebuildMenu must precede rebuildItems, which places only items whose widgets already exist.
     * Failures are printed rather than logged.
     */
    public final void initialize() {
        try {
            showShortcuts = DocumentSettings.getBooleanSetting(DocumentFlags.SHOW_SHORTCUTS, menuName);
            items = resources.getMenuItems(menuId);
            rebuildMenu();
            rebuildItems(true, false);
            // Key menus and items without a parent menu go into this popup.
            // Items whose id is "-" are followed by a separator.
            for (int i = 0; i < items.length; i++) {
                // topMenu comes from the rebuildMenu that rebuildItems ran at its end; addItem
                // then checks only the run mode, not isVisible, so a key menu hidden in
                // rebuildItems still lands in the popup.
                if (items[i].resourceId != 1 && items[i].topMenu >= 0) {
                    continue;
                }
                if (items[i].itemId.equals("-")) {
                    addItem(items[i].itemId, false, true, null);
                } else {
                    addItem(items[i].itemId, false, false, null);
                }
            }
            // addItem adds the separator for "-" items even when that item contributes no widget,
            // so runs and stray ends are collapsed here last.
            removeRedundantSeparators(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //
    // inner classes
    //
    // Respond to check item events...
    class ColorSepListener
            implements ItemListener {

        /**
         * Parses the 1-based page number from the action command that loadColorSeparations set and
         * toggles that page on the document, going by the document's own isPageChecked rather than
         * the event's new state. Events from other sources and commands that do not convert to a
         * number of 0 or more are ignored.
         */
        public void itemStateChanged(ItemEvent e) {
            String actionCommand = null;
            int page = -1;
            if (e.getSource() instanceof CheckMenuItem) {
                actionCommand = ((CheckMenuItem) e.getSource()).getActionCommand().toLowerCase();
                if (actionCommand != null) {
                    page = AppUtil.toInt(actionCommand,-1);
                }
                if (page >= 0) {
                    if (getDocument(ViewerPopupMenu.this).isPageChecked(page)) {
                        getDocument(ViewerPopupMenu.this).uncheckPage(page);
                    } else {
                        getDocument(ViewerPopupMenu.this).checkPage(page);
                    }
                }
            }
        }
    }

    /**
     * @return the document
     */
    static DocumentPanel getDocument(ViewerPopupMenu outer) {
        // Gives the inner listener the outer instance's document; null after release.
        return outer.document;
    }
}
