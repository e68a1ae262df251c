package app.annotate;

import java.awt.Color;
import java.awt.Component;

import app.document.DocumentConfig.BooleanOption;
import app.document.DocumentConfig.ColorOption;

/** What the annotation code asks of the document panel it works on. */
public interface AnnotationHost {
    Color getColor(ColorOption option);

    boolean hasFlag(BooleanOption option);

    /** The component dialogs are shown over. */
    Component getComponent();

    /** Messages are shown small, in the status line, rather than in a dialog. */
    boolean getFrame();

    /** The class of the content engine's security plug-in, or null. */
    String getSecurityClassName();

    void setMessage(String message);

    boolean isDisabled();
}
