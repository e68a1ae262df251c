/*
 * Places a slide's shapes and tables onto a fixed page in list order, giving each a z level from a
 * running counter. A node of type 1 becomes one VML element at the current level. A node of type 2
 * is laid out by the column layouter in the area below its top edge and spread over five levels,
 * after which the counter skips six. Nodes of any other type are passed over without using a
 * level.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.flowmodel.TableLayout;
import com.renririx.ooxml.layoutengine.ColumnLayouter;
import com.renririx.ooxml.vmlrenderer.VmlShape;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class for rendering VML drawings.
 */
public class PptRenderer {

    /**
     * Renders the document content.
     * @param container PptContainer
     * @param content PageContent
     * @param vmlContext ConversionContext
     */
    public static void renderContainer(PptContainer container,
                                       PageContent content,
                                       ConversionContext vmlContext) {
        int zOrder = 0;

        for (int i = 0; i < container.getShapes().size(); i++) {
            //stop immediately if the thread was interrupted
            if (Thread.currentThread().isInterrupted())
                throw new OoxmlException();

            Object newObject = container.getShapes().get(i);


            // Type 1 nodes must be PptShape and type 2 nodes must be PptTableModel, since each is
            // cast without a check.
            if (((PptNode) newObject).getType() == 1) {
                renderShape(content, (PptShape) newObject, zOrder, vmlContext);
                zOrder++;
            }

            if (((PptNode) newObject).getType() == 2) {
                renderTextBox(content, (PptTableModel) newObject, zOrder, vmlContext);
                // A table uses the levels from zOrder + 1 up to zOrder + 5.
                zOrder += 6;
            }
        }
    }

    private static void renderTextBox(PageContent content,
                                      PptTableModel table,
                                      int zOrder,
                                      ConversionContext context) {

        TableLayout layout = table.getTable();
        // A table without a layout adds nothing, yet the caller still advances the counter by six.
        if (layout == null) return;

        ItemList flowItems = new ItemList();
        ArrayList list = new ArrayList();
        // The table goes in as a single block of kind 2, so the layouter sees exactly one item.
        list.add(new BlockContent(2, layout));
        flowItems.setItems(list);

        // computeBounds keeps the table's left, top and width but stretches the height to the
        // bottom of the page's start box; for example, a start box 540 high and a top of 100 give
        // a height of 440.
        Rectangle2D.Float bounds = computeBounds(content, table.getBounds());


        BoundsPair pair = new BoundsPair(bounds, bounds);
        ColumnLayouter layouter = new ColumnLayouter(flowItems,
                                                     bounds,
                                                     pair,
                                                     1,
                                                     0,
                                                     pair.getEndBox().height,
                                                     context);
        ArrayList elements = layouter.layout().getPageItems();

        // Table elements start one level above the level the caller passed in.
        zOrder++;

        for (int i = 0; i < elements.size(); i++) {
            int z = zOrder;
            FixedElement el = (FixedElement) elements.get(i);
            // Each element's own z order is remapped to an offset: 2 to 0, 4 to 1, 5 to 2, 1 to 3,
            // 3 to 4, and any other value stays at 0. With an incoming level of 6, an element of
            // order 5 lands at 9 and one of order 3 lands at 11.
            if (el.getZOrder() == 2) {
                z += 0;
            } else if (el.getZOrder() == 4) {
                z += 1;
            } else if (el.getZOrder() == 5) {
                z += 2;
            } else if (el.getZOrder() == 1) {
                z += 3;
            } else if (el.getZOrder() == 3) {
                z += 4;
            }
            content.addElement((FixedElement) elements.get(i), z);
        }
        zOrder++;
    }

    private static Rectangle2D.Float computeBounds(PageContent content,
                                             Rectangle2D.Float elementBounds) {
        Rectangle2D.Float bounds = new Rectangle2D.Float();
        bounds.x = elementBounds.x;
        bounds.y = elementBounds.y;
        bounds.width = elementBounds.width;
        bounds.height = content.getContent().getStartBox().height - elementBounds.y;
        return bounds;
    }

    private static void renderShape(PageContent page,
                                    PptShape shape,
                                    int zOrder,
                                    ConversionContext vmlContext) {
        VmlShape vmlShape = new VmlShape(shape.getBounds(),
                                         shape.getTextLayout(),
                                         vmlContext, page);
        page.addElement(vmlShape, zOrder++);
    }
}
