package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

/**
 * Reads only what the VmlShape2 constructor reads.
 */
public class ImageShape extends VmlShape2 {
    private String data=null;
    public ImageShape(XmlElement element,DocumentContext context) {
        super(element,context);
    }
}
