/*
 * Holds one text style per border side plus visibility, enabled, style id and line style settings,
 * where a null side means no border on that side. matches compares two sets side by side, and
 * clone gives a field-for-field copy. ElementStyle.mergeFrom writes the side fields directly
 * rather than going through the setters.
 */
package com.renririx.ooxml.flowmodel;

public class BorderSet implements Cloneable {
    protected TextStyle top = null;
    protected TextStyle bottom = null;
    protected TextStyle left = null;
    protected TextStyle right = null;
    /**
     * between has no accessor here and is not looked at by matches.
     */
    protected TextStyle between = null;
    protected boolean visible = true;
    protected boolean enabled = true;
    protected int styleId = -1;
    protected int lineStyle = -1;
    public boolean isVisible() {
        return visible;
    }
    public void setVisible(boolean value) {
        visible = value;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean value) {
        enabled = value;
    }
    public TextStyle getTop(){
        return top;
    }
    public void setTop(TextStyle value){
        top=value;
    }
    public TextStyle getBottom(){
        return bottom;
    }
    public void setBottom(TextStyle value){
        bottom=value;
    }
    public TextStyle getLeft(){
        return left;
    }
    public void setLeft(TextStyle value){
        left=value;
    }
    public TextStyle getRight(){
        return right;
    }
    public void setRight(TextStyle value){
        right=value;
    }
    /**
     * Two sets are equal only if each of top, bottom, right and left is null in both or isSameAs
     * the other's side; between, visibility, enabled, styleId and lineStyle are ignored. Example:
     * top null here but set in the argument gives false. A null argument throws
     * NullPointerException at the first getter call.
     */
    public boolean matches(BorderSet set){
        TextStyle styleTop = set.getTop();
        TextStyle styleBottom = set.getBottom();
        TextStyle styleLeft = set.getLeft();
        TextStyle styleRight= set.getRight();
        if (top != null) {
            if (top.isSameAs(styleTop) == false) {
                return false;
            }
        } else {
            if (styleTop != null) {
                return false;
            }
        }

        if (bottom != null) {
            if (bottom.isSameAs(styleBottom) == false) {
                return false;
            }
        } else {
            if (styleBottom != null) {
                return false;
            }
        }
        if (right != null) {
            if (right.isSameAs(styleRight) == false) {
                return false;
            }
        } else {
            if (styleRight != null) {
                return false;
            }
        }
        if (left != null) {
            if (left.isSameAs(styleLeft) == false) {
                return false;
            }
        } else {
            if (styleLeft != null) {
                return false;
            }
        }
        return true;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    /** A copy holding the same side styles. */
    @Override
    public Object clone() {
        // The class is Cloneable, so the catch does not run and null does not come back.
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }
}
