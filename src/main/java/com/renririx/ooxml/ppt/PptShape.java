/*
 * Holds one drawable shape for the renderer: node type 1, its identifiers, parsed ShapeProperties,
 * a z order that stays -1 until set, and an optional text layout. Paragraphs are stored wrapped as
 * flow blocks of kind 1 and unwrapped again on read, so callers handle only the raw paragraph
 * objects.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.vml.VmlShape;

import java.util.ArrayList;

/**
 * Ppt shape.
 */
public class PptShape extends PptNode {
    protected int shapeId = -1;
    protected int groupId = 0;
    protected int parentId = -1;
    protected ShapeProperties properties = new ShapeProperties();
    protected int zOrder;
    protected VmlShape textLayout;
    protected ArrayList paragraphs = new ArrayList();
    protected boolean hidden = false;
    public boolean isHidden() {
        return hidden;
    }

    public PptShape() {
        super(1);
        zOrder = -1;
    }

    public void setShapeId(int shapeId) {
        this.shapeId = shapeId;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public ShapeProperties getProperties() {
        return properties;
    }

    /**
     * The wrapped list reaches the text layout only if one is already attached. A layout attached
     * later through setTextLayout does not receive earlier paragraphs, so attach the layout first.
     */
    public void setParagraphs(ArrayList paragraphs) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < paragraphs.size(); i++) {
            list.add(new BlockContent(1, paragraphs.get(i)));
        }


        if (textLayout != null) {
            textLayout.setFlowItems(list);
        }
        this.paragraphs = list;
    }

    /**
     * @return the paragraphs given to setParagraphs
     */
    public ArrayList getParagraphs() {
        // Builds a new list on each call, so changing it leaves the stored paragraphs alone.
        ArrayList list = new ArrayList();
        for (int i = 0; i < paragraphs.size(); i++) {
            list.add(((BlockContent) paragraphs.get(i)).getContent());
        }
        return list;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public VmlShape getTextLayout() {
        return textLayout;
    }

    public void setTextLayout(VmlShape textLayout) {
        this.textLayout = textLayout;
    }
}
