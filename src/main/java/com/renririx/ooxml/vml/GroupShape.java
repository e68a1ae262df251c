package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

/**
 * Groups are always visible, whichever constructor is used.
 */
public class GroupShape extends VmlShape2 {

    public GroupShape(XmlElement element,DocumentContext context) {
        super(element,context);
        visible=true;
    }
    public GroupShape() {
        visible=true;
    }
}
