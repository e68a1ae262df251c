/*
 * Shows a font dialog over the image view's parent frame, returns the FontSpec it produced and
 * stores its other results in fields for the getters, which hold false, null or zero until
 * showDialog runs. With the debug flag set, inputs and the chosen result are logged under the
 * given tag.
 */
package app.graphic;

import java.awt.Font;
import java.awt.Rectangle;

import app.awt.AwtUtil;
import app.image.ImageView2;
import app.util.Platform;
import ji.font.FontSpec;

import valritor.logging.jiLogManager;

public class FontChooser {
    static Font[] cachedFonts = null;

    boolean confirmed = false, keepSource = false;
    String fontSource = null;
    boolean fromList = false;
    int choiceIndex;

    public FontChooser() {
    }

    public FontSpec showDialog(ImageView2 imageView,
	String logTag, Font font, String defChannel,
	FontSpec listFontSpec, Rectangle bounds, String defaultFontSrc,
	double scale, boolean fontChooserDebug) {
	FontSpec fontSpec = null;
	try {
	    if (fontChooserDebug) {
		if (font != null)
		    jiLogManager.logText(logTag,
					 "Font in: " + font.toString());
		if (listFontSpec != null) {
		    jiLogManager.logText(logTag, "Fontlist item: " +
					 listFontSpec);
		}
		jiLogManager.logText(logTag, "Font source in: " +
				     defaultFontSrc);
	    }
	    FontDialog diag = new FontDialog(AwtUtil.getParentFrame(imageView),
		logTag, font, listFontSpec, bounds, imageView, defaultFontSrc,
		scale, fontChooserDebug);
	    diag.setVisible(true);

	    // Results are read once setVisible returns; the spec may be null, which the debug log
	    // guards against.
	    fontSpec = diag.getFontSpec();
	    confirmed = diag.isConfirmed();
	    fontSource = diag.getFontSource();
	    fromList = diag.isFromList();
	    choiceIndex = diag.getChoiceIndex();
	    if (fontChooserDebug) {
		jiLogManager.logText(logTag, "Chosen font source: " +
					 fontSource);
		if (fontSpec != null)
		    jiLogManager.logText(logTag, "Chosen font: " +
				     fontSpec.toString());
	    }
	    // keepSource changes only on a supported platform; otherwise it keeps its previous value,
	    // false unless an earlier call set it.
	    if (Platform.isSupported()) {
		keepSource = diag.isKeepSource();
	    }
	    diag = null;
	} catch (Exception e) {
	    e.printStackTrace();
	    // On any exception this returns null, while fields already set keep their new values.
	    return null;
	}	
        return fontSpec;
    }

    public boolean getFromList() {
	return fromList;
    }

    public boolean getConfirmed() {
	return confirmed;
    }

    public boolean getKeepSource() {
	return keepSource;
    }

    public String getFontSource() {
	return fontSource;
    }

    public int getChoiceIndex() {
	return choiceIndex;
    }
}
