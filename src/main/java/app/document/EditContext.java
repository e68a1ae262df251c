package app.document;

import app.graphic.ToolbarItem;

/** Supplies the items of a viewer menu (ViewerPopupMenu) by menu id. */
public interface EditContext {

    ToolbarItem[] getMenuItems(int menuId);
}
