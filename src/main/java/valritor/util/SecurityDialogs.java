package valritor.util;

import valritor.io.StandardRegistry;

/**
 * The jars of the annotation security dialogs the viewer can show (see
 * StandardRegistry.filenetDescriptor): one must be in the page's archive list while the dialog
 * is on.
 */
public class SecurityDialogs {
    public static final boolean isRequired(boolean dialogEnabled, int dialogMode) {
        return dialogEnabled && getJarName(dialogMode) != null;
    }

    /**
     * The jar of the dialog the mode selects (the descriptor's jars in order), or null.
     */
    public static final String getJarName(int dialogMode) {
        if (dialogMode < 0 || dialogMode >= StandardRegistry.filenetDescriptor.getPathCount()) {
            return null;
        }
        return StandardRegistry.filenetDescriptor.getPath(dialogMode);
    }
}
