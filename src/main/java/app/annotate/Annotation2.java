package app.annotate;

import java.awt.Color;

import ji.font.FontInfo;

/** The defaults a toolbar item gives the annotations it creates (colours, font, fill, security). */
public class Annotation2 {
    public Color foregroundColor = null;
    public Color backgroundColor = null;
    public FontInfo fontInfo = null;
    public int fontSize = 0;
    public boolean highlightEnabled = false;
    public boolean useDash = false;
    public boolean solidFill = false;
    public double scaleFactor = 1.0;
    /** 0 hides the annotation, 1 shows it, any other value leaves it as it is. */
    public int fillMode = -1;
    /** Only one annotation of the layer and user may exist. */
    public boolean lineWidth = false;
    public int opacity = 100;
    public String labelText = null;
    public String description = null;
    public int arrowStyle = 0;
    public String creatorName = null;
    public String subjectName = null;
    public String dateValue = null;
    public int layerOrder = 0;
    public int opacityValue = 0;
    public String gridStep = null;
    public int handleCount = 0;
    public int borderStyle = 0;
    public int offsetFlag = 0;
    public String extraInfo = null;
    public Boolean burnState = null;
}
