/*
 * Reads a tab stop element's val, pos and leader attributes into the inherited key, size and value
 * fields. An absent attribute, or a null element, leaves the field at its inherited value.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.SizedValue;
import com.renririx.xml.XmlElement;

public class TabStop extends SizedValue
{
    public TabStop(XmlElement element)
    {
        if (element != null)
        {
            if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val"))
            {
                key = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false);
            }
            if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pos"))
            {
                // pos is treated as twentieths of a point and truncated to whole points, so 1440
                // gives 72.
                size = element.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pos", 0) / 20;
            }
            if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "leader"))
            {
                value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "leader", false);
            }
        }
    }
}
