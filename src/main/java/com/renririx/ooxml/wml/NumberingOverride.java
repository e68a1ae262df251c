/*
 * Ties a numbering instance id to its abstract numbering, which it finds in a map keyed by
 * abstract id strings, and keeps a start offset for each of levels 0 to 9. One constructor reads a
 * num element. The other builds the same link from older list definitions and uses the
 * definition's position as the abstract id.
 */
package com.renririx.ooxml.wml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import com.renririx.ooxml.common.ListNumbering;
import com.renririx.ooxml.filters.office2003.word.ListDefinition;
import com.renririx.ooxml.filters.office2003.word.ListDefinitionList;
import com.renririx.ooxml.filters.office2003.word.ListInstance;
import com.renririx.xml.XmlElement;

public class NumberingOverride extends ListNumbering
{
    private String numId;
    private String abstractNumId;
    private AbstractNumbering abstractNumbering;
    /**
     * The index is the level number; each entry is that level's start value minus one.
     */
    private int[] levelStarts = new int[10];

    public NumberingOverride(final XmlElement root, final HashMap map)
    {
        super();
        this.numId = root.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "numId", true);
        final XmlElement abstractNumIdNode = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "abstractNumId");
        if (abstractNumIdNode != null) {
            this.abstractNumId = abstractNumIdNode.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
            this.abstractNumbering = (AbstractNumbering) map.get(this.abstractNumId);
        }
        // Each level start is taken from the abstract level of the same number
        if (this.abstractNumbering != null) {
            for (final NumberLevel level : (Collection<NumberLevel>) this.abstractNumbering.getLevels().values()) {
                // Levels outside 0 to 9 match no index and are ignored. Example: a level 2 that
                // starts at 5 stores 4.
                for (int i = 0; i < 10; ++i) {
                    if (i == level.getLevel())
                        this.levelStarts[i] = level.getStart() - 1;
                }
            }
        }
    }

    public NumberingOverride(final ListDefinitionList documentRuns, final int numId, final ListInstance listTemplate, final HashMap map) {
        super();
        this.numId = String.valueOf(numId);
        // The abstract id is the position of the definition whose id equals
        // listTemplate.definitionId; for example, the third definition gives 2. It is -1 when none
        // matches.
        this.abstractNumId = String.valueOf(indexOfRow(documentRuns, listTemplate.definitionId));
        this.abstractNumbering = (AbstractNumbering) map.get(this.abstractNumId);
        for (int i = 0; i < 10; ++i) {
            this.levelStarts[i] = 0;
        }
    }
    
    /**
     * Linear search that returns the first position whose ListDefinition id equals n, or -1.
     */
    public static int indexOfRow(final ArrayList list, final int n) {
        int index = -1;
        for (int i = 0; i < list.size(); ++i) {
            if (((ListDefinition) list.get(i)).id == n) {
                index = i;
                break;
            }
        }
        return index;
    }
}
