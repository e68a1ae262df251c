/*
 * Reads a structured document tag element. The main-namespace children of its sdtContent become
 * the content array, and the val attribute of sdtPr/docPartObj/docPartGallery becomes the gallery
 * name. getContent returns the array as built.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

/**
 * Structured document tag: its content elements and document part gallery
 */
public class ContentControl
{
    private String docPartGallery;
    private XmlElement[] content;

    public ContentControl(final XmlElement root)
    {
        super();
        // Starts as an empty array, so a tag without sdtContent has no content. The children of
        // sdtContent are read with a null local name rather than with one element name.
        this.content = new XmlElement[0];
        XmlElement sdtContent = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtContent");
        if (sdtContent != null)
        {
            this.content = sdtContent.getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }
        // The same variable walks sdtPr, docPartObj and docPartGallery in turn; if any of them is
        // missing, docPartGallery stays null.
        sdtContent = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdtPr");
        if (sdtContent != null)
        {
            sdtContent = sdtContent.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "docPartObj");
            if (sdtContent != null)
            {
                sdtContent = sdtContent.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "docPartGallery");
                this.docPartGallery = sdtContent == null ? null : sdtContent.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
            }
        }
    }

    public XmlElement[] getContent()
    {
        return this.content;
    }
}
