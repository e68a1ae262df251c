/*
 * Holds a simple field's instr attribute and, when the field has one, a TextRun built from its
 * first r child with the given parent run properties.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

/**
 * Simple field: its instruction and its first run
 */
public class FieldInstruction
{
    private String instruction;
    private TextRun run;

    public FieldInstruction(final XmlElement root, final DocumentContext document, final RunProperties parentProperties)
    {
        super();
        this.instruction = root.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "instr", true);
        // Only the first r child is kept; run stays null when there is none.
        XmlElement x = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
        if (x != null)
        {
            this.run = new TextRun(x, document, parentProperties);
        }
    }

    public String getInstruction()
    {
        return this.instruction;
    }

    public TextRun getRun()
    {
        return this.run;
    }

}
