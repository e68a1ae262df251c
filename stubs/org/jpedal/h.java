package org.jpedal;

import java.awt.Graphics2D;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Stand-in for the PDF decoder of the obfuscated PDF library that app.filter.pdf.jiJPDFDecoder
 * was built on (not served). Only the members its callers use, doing the work on PDFBox: open
 * from a stream, passwords, page count and sizes, page drawing and the page text for search and
 * extraction. Pages are numbered from 1.
 */
public class h {

    /** Collect the page text whenever a page is decoded. */
    private static boolean textOnDecode = false;

    /** The page renderer; a default one on the image store is made when none is set. */
    public org.jpedal.render.f aq;

    private org.jpedal.io.m imageStore;
    private org.jpedal.external.g imageHandler;
    private boolean fullResolution = true;
    private int extractionMode = 0;
    private byte[] data;
    private PDDocument document;
    private boolean encrypted;
    private org.jpedal.objects.f pageData;
    private org.jpedal.grouping.a grouping;

    public static void a(boolean extractText) {
        textOnDecode = extractText;
    }

    /** Image store for the default renderer. */
    public void a(org.jpedal.io.m store) {
        imageStore = store;
    }

    /** Adds an external handler; type 1 is the image handler. */
    public void a(org.jpedal.external.g handler, int type) {
        if (type == 1) {
            imageHandler = handler;
        }
    }

    /** true draws images at full resolution; false lets large images be subsampled. */
    public void c(boolean fullResolution) {
        this.fullResolution = fullResolution;
    }

    /** Extraction mode for the next decodes; bit 1 collects the page text. */
    public void c(int mode) {
        extractionMode = mode;
    }

    /** Prepare plain text groupings for the next decode. */
    public void m() {
        extractionMode |= 1;
    }

    /** Prepare XML text groupings for the next decode; the XML form is asked for on extraction. */
    public void n() {
        extractionMode |= 1;
    }

    /** Opens the PDF read from the stream; an encrypted one waits for a password. */
    public void a(InputStream in, boolean unused) throws Exception {
        data = in.readAllBytes();
        try {
            document = Loader.loadPDF(data);
            encrypted = document.isEncrypted();
        } catch (InvalidPasswordException ex) {
            log("Password required");
            encrypted = true;
            document = null;
        }
        pageData = new org.jpedal.objects.f(this);
    }

    /** true when the file is encrypted. */
    public boolean i() {
        return encrypted;
    }

    /** true when the file can be read: not encrypted, or opened with its password. */
    public boolean k() {
        return document != null;
    }

    /** Tries a password on an encrypted file that is not open yet. */
    public void a(String password) throws Exception {
        if (document == null && data != null && password != null) {
            try {
                document = Loader.loadPDF(data, password);
            } catch (InvalidPasswordException ex) {
                log("Wrong password");
            }
        }
    }

    /** Page count. */
    public int h() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** Sizes and rotation of the pages. */
    public org.jpedal.objects.f e() {
        return pageData;
    }

    /** Clears the data of the last decoded page. */
    public void g() {
        grouping = null;
    }

    /** Decodes a page: collects its text when asked to. */
    public void e(int page) throws Exception {
        grouping = null;
        if (textOnDecode || (extractionMode & 1) != 0) {
            grouping = new org.jpedal.grouping.a(document, page);
        }
    }

    /** Text of the last decoded page, or null when none was collected. */
    public org.jpedal.grouping.a q() {
        return grouping;
    }

    /** Releases the objects of the last decoded page, keeping its text if asked. */
    public void b(boolean keepText) {
        if (!keepText) {
            grouping = null;
        }
    }

    /** Draws a page at the zoom (1 = 72 dpi) with the page's top-left corner at the origin. */
    public void a(float zoom, int page, Graphics2D g2, boolean unused) throws Exception {
        if (aq == null) {
            aq = new org.jpedal.render.f(1, imageStore, false);
        }
        aq.draw(document, page, g2, zoom, imageHandler, fullResolution);
    }

    /** Closes the file. */
    public void c() throws Exception {
        if (document != null) {
            document.close();
        }
        document = null;
        data = null;
        grouping = null;
    }

    /** Drops the renderer, the handler and the image store. */
    public void b() {
        aq = null;
        imageHandler = null;
        imageStore = null;
        pageData = null;
    }

    public PDDocument getDocument() {
        return document;
    }

    static void log(String message) {
        if (org.jpedal.utils.e.a != null) {
            org.jpedal.utils.e.a.a(message);
        }
    }
}
