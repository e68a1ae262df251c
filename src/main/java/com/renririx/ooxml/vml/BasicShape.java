/*
 * A VmlShape2 with nothing of its own: one constructor parses through the superclass, the other
 * keeps the superclass defaults.
 */
package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

public class BasicShape extends VmlShape2 {
    public BasicShape(XmlElement element,DocumentContext context) {
        super(element,context);
    }
    public BasicShape() {

    }
}
