/*
 * Draws a page through a PDFBox renderer that is rebuilt only when the document changes; its
 * drawer offers each image XObject to the set handler, caches the result in the image store under
 * the page number and the image's identity hash, and leaves drawing to PDFBox when no handler is
 * set or the handler returns null.
 */
package org.jpedal.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

/**
 * Stand-in for the PDF library's page renderer (see org.jpedal.h): draws pages with PDFBox. An
 * image hook may decode images itself; what it decodes is kept in the image store, so the bands
 * of one page decode each image once.
 */
public class f {

    private org.jpedal.io.m store;
    private PDDocument document;
    private PDFRenderer renderer;
    private org.jpedal.external.g handler;
    private int page;

    public f(int type, org.jpedal.io.m store, boolean unused) {
        this.store = store;
    }

    public synchronized void draw(PDDocument doc, int page, Graphics2D g2, float zoom, org.jpedal.external.g handler,
                                  boolean fullResolution) throws IOException {
        if (doc != document) {
            document = doc;
            renderer = new PDFRenderer(doc) {
                protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
                    return new Drawer(parameters);
                }
            };
        }
        this.handler = handler;
        this.page = page;
        renderer.setSubsamplingAllowed(!fullResolution);
        // PDFBox clears the page with the background colour: pages are white paper
        Color background = g2.getBackground();
        g2.setBackground(Color.WHITE);
        try {
            renderer.renderPageToGraphics(page - 1, g2, zoom);
        } finally {
            g2.setBackground(background);
        }
    }

    private class Drawer extends PageDrawer {

        Drawer(PageDrawerParameters parameters) throws IOException {
            super(parameters);
        }

        public void drawImage(PDImage pdImage) throws IOException {
            if (handler != null && pdImage instanceof PDImageXObject) {
                PDImageXObject xobject = (PDImageXObject) pdImage;
                String key = page + "_" + System.identityHashCode(xobject.getCOSObject());
                BufferedImage image = store == null ? null : store.a(key);
                if (image == null) {
                    image = handler.a(new org.jpedal.objects.a(xobject), new org.jpedal.objects.raw.aa(xobject));
                    if (image != null && store != null) {
                        store.a(key, image, true, false, "png");
                    }
                }
                if (image != null) {
                    // the unit square of the image space, flipped to the image's top-down rows
                    AffineTransform at = getGraphicsState().getCurrentTransformationMatrix().createAffineTransform();
                    at.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
                    at.translate(0, -image.getHeight());
                    setClip();
                    Graphics2D g2 = getGraphics();
                    if (!handler.a(image, 0, at, key, g2, false, store, false)) {
                        g2.drawImage(image, at, null);
                    }
                    return;
                }
            }
            super.drawImage(pdImage);
        }
    }
}
