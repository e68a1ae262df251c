/*
 * Captures a PDF as per-page bundles of serialized objects instead of one output file. Each object
 * is rendered into a shared byte buffer and kept in memory. addToBody gathers loose objects;
 * writeObjectAt files one keyed object, together with the loose objects gathered since the
 * previous such call, into a pending list; add records each page's contents, its page dictionary
 * and the object numbers its resources refer to. takeBundle pairs the current page with the fonts
 * it uses and every pending list, then clears that state for the next page.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ZPdfPageStreamer extends PdfWriter {

    /**
     * Only exposed through getCache; this class never reads or fills its entries.
     */
    protected HashMap cache = new HashMap();

    protected ZPdfPageStreamer(PdfDocument document) {
        super(document, new ByteArrayOutputStream());

        super.pdf = document;
        super.directContent = new ZPdfContentByte(this);
        super.directContentUnder = new ZPdfContentByte(this);
    }

    @Override
    public void open() {
        super.open();
        // add writes this reference as each page's Parent, so open must run before any page is
        // added.
        pagesReference = super.body.getPdfIndirectReference();
    }

    public static ZPdfPageStreamer createStreamer(Document document) throws DocumentException {
            // A static field, so compression is switched on for every Document in the JVM, not
            // just this one.
            Document.compress = true;
            /*
             * grab the document event listener that the user added to their
             * document
             */
            PdfDocument pdfDoc = new PdfDocument();
            document.addDocListener(pdfDoc);
    
            ZPdfPageStreamer writer = new ZPdfPageStreamer(pdfDoc);
            pdfDoc.addWriter(writer);
            return writer;
        }

    /**
     * Needs add to have set currentPage first; with any registered font it dereferences
     * currentPage.resourceNumbers.
     */
    public ZPdfStreamedPageBundle takeBundle() {
        ZPdfStreamedPageBundle bundle = new ZPdfStreamedPageBundle();
        bundle.page = currentPage;

        for (FontDetails fontDetails : (Collection<FontDetails>) super.documentFonts.values()) {

            int resourceNumber = fontDetails.indirectReference.number;

            /* if not utilized, skip */
            if (currentPage.resourceNumbers.contains(new Integer(resourceNumber)) == false) {
                continue;
            }


            // First use of this font: write it now. Writing can route objects through addToBody
            // and writeObjectAt here, which files them in pendingLists under the font's number.
            if (this.fontSizes.containsKey(new Integer(resourceNumber)) == false) {
                this.pendingLists.remove(new Integer(resourceNumber));

                fontDetails.writeFont(this);

                // The longTag entry count is recorded so later pages can tell whether the font's
                // glyph set grew. Example: written with 40 entries; a later page brings it to 45,
                // 40 < 45, so it is rewritten and 45 stored; if still 40 this bundle carries no
                // copy of the font.
                int size = fontDetails.longTag.size();
                fontSizes.put(new Integer(resourceNumber), new Integer(size));
            } else {
                /* was originally written, but grew, so rewrite */
                int size = fontDetails.longTag.size();

                if (((Integer) fontSizes.get(new Integer(resourceNumber))).intValue() < size) {
                    fontSizes.remove(new Integer(resourceNumber));
                    this.pendingLists.remove(new Integer(resourceNumber));

                    fontDetails.writeFont(this);
                    fontSizes.put(new Integer(resourceNumber), new Integer(size));
                }
            }
        }


        // Every pending list goes into the bundle, including those produced by pattern and
        // ExtGState writes during the page, not only fonts.
        Object[] objectLists = pendingLists.values().toArray();
        for (int i = 0; i < objectLists.length; i++) {
            bundle.objects.add(objectLists[i]);
        }
        pendingLists.clear();


        // Loose objects added since the last writeObjectAt are dropped here, not bundled, so
        // anything that must travel with a bundle has to be followed by a writeObjectAt call.
        bodyObjects.clear();
        return bundle;
    }

    /**
     * Serializes the page into a fresh ZPdfStreamedPage instead of the output stream. The contents
     * number is reserved before the page number, and Contents and Parent are put into the page
     * dictionary before it is serialized; otherwise its bytes would lack them.
     */
    protected PdfIndirectReference add(PdfPage page, PdfContents contents) throws PdfException {
        currentPage = new ZPdfStreamedPage();


        try {
            int contentsObjectNumber = this.body.getIndirectReferenceNumber();
            buffer.reset();
            contentsObjectNumber = this.body.getIndirectReferenceNumber();
            PdfIndirectObject indirectObject = new PdfIndirectObject(contentsObjectNumber, contents, this);
            indirectObject.writeTo(buffer);
            byte[] bytes = buffer.toByteArray();
            currentPage.contentsObject = new ZPdfStreamedObject(contentsObjectNumber, bytes);
            page.put(PdfName.CONTENTS, indirectObject.getIndirectReference());
            page.put(PdfName.PARENT, pagesReference);


            buffer.reset();
            int pageObjectNumber = this.body.getIndirectReferenceNumber();
            indirectObject = new PdfIndirectObject(pageObjectNumber, page, this);
            indirectObject.writeTo(buffer);
            bytes = buffer.toByteArray();
            currentPage.pageObject = new ZPdfStreamedObject(pageObjectNumber, bytes);


            // Assumes the page has a Resources dictionary and that every entry of the four
            // subdictionaries below is an indirect reference; a direct value would throw
            // ClassCastException.
            PdfDictionary resources = (PdfDictionary) page.get(PdfName.RESOURCES);
            PdfDictionary dictionary;

            dictionary = (PdfDictionary) resources.get(PdfName.XOBJECT);
            if (dictionary != null) {
                Object[] objects = dictionary.getKeys().toArray();
                for (int i = 0; i < objects.length; i++) {
                    int resourceNumber = ((PdfIndirectReference) dictionary.get((PdfName) objects[i])).getNumber();
                    // Numbers are appended without deduplication; takeBundle only tests
                    // membership, so repeats are harmless.
                    currentPage.resourceNumbers.add(new Integer(resourceNumber));
                }
            }
            dictionary = (PdfDictionary) resources.get(PdfName.EXTGSTATE);
            if (dictionary != null) {
                Object[] objects = dictionary.getKeys().toArray();
                for (int i = 0; i < objects.length; i++) {
                    int resourceNumber = ((PdfIndirectReference) dictionary.get((PdfName) objects[i])).getNumber();
                    currentPage.resourceNumbers.add(new Integer(resourceNumber));
                }
            }
            dictionary = (PdfDictionary) resources.get(PdfName.PATTERN);
            if (dictionary != null) {
                Object[] objects = dictionary.getKeys().toArray();
                for (int i = 0; i < objects.length; i++) {
                    int resourceNumber = ((PdfIndirectReference) dictionary.get((PdfName) objects[i])).getNumber();
                    currentPage.resourceNumbers.add(new Integer(resourceNumber));
                }
            }
            dictionary = (PdfDictionary) resources.get(PdfName.FONT);
            if (dictionary != null) {
                Object[] objects = dictionary.getKeys().toArray();
                for (int i = 0; i < objects.length; i++) {
                    int resourceNumber = ((PdfIndirectReference) dictionary.get((PdfName) objects[i])).getNumber();
                    currentPage.resourceNumbers.add(new Integer(resourceNumber));
                }
            }

            return null;
        } catch (IOException e) {
            // IOException from serializing into the buffer is rethrown unchecked.
            throw new ExceptionConverter(e);
        }
    }

    public PdfIndirectObject writeObject(PdfObject object) throws IOException {
        return writeObjectAt(object, this.body.getIndirectReferenceNumber());
    }

    /*
     * Writes the object into a pending list together with the body objects
     * collected since the last call.
     */
    public PdfIndirectObject writeObjectAt(PdfObject object, int objectNumber) throws IOException {
        // The keyed object goes first in its list, followed by the loose objects gathered before
        // it, so a bundle can emit the list as one chunk.
        buffer.reset();
        PdfIndirectObject indirectObject = new PdfIndirectObject(objectNumber, object, this);
        indirectObject.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();

        // Any earlier list under the same number is replaced, so only the latest serialization of
        // a rewritten font or pattern is bundled.
        this.pendingLists.remove(new Integer(objectNumber));

        /* this is so that bundles can dump this list as one chunk */
        ZPdfStreamedObjectList streamedObjectList = new ZPdfStreamedObjectList();
        streamedObjectList.objectNumber = objectNumber;
        ZPdfStreamedObject streamedObject = new ZPdfStreamedObject(objectNumber, bytes);
        streamedObjectList.objects.add(streamedObject);

        for (int i = 0; i < bodyObjects.size(); i++) {
            streamedObjectList.objects.add(bodyObjects.get(i));
        }

        // Cleared so the same loose objects are not attached to a second list.
        bodyObjects.clear();

        this.pendingLists.put(new Integer(objectNumber), streamedObjectList);


        return indirectObject;
    }

    /**
     * Set by add for each page and read by takeBundle.
     */
    protected ZPdfStreamedPage currentPage;

    /* hash contains ZPdfStreamedObjectList */
    protected HashMap pendingLists = new HashMap();

    /**
     * ZPdfStreamedObject entries from addToBody, in call order, waiting for the next
     * writeObjectAt.
     */
    protected ArrayList bodyObjects = new ArrayList();

    /**
     * xref number -> size
     */
    protected HashMap fontSizes = new HashMap();

    /**
     * Obtained in open and used as every page's Parent.
     */
    protected PdfIndirectReference pagesReference;

    /**
     * Shared scratch buffer: each method resets it and copies bytes out with toByteArray before
     * any later reset, so calls on this writer must not overlap across threads.
     */
    protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();


    @Override
    public PdfIndirectObject addToBody(PdfObject object) throws IOException {
        // The number is reserved from the body, but only the bytes are kept here.
        return addToBody(object, this.body.getIndirectReferenceNumber());
    }

    @Override
    public PdfIndirectObject addToBody(PdfObject object, PdfIndirectReference ref) throws IOException {
        return addToBody(object, ref.number);
    }

    /**
     * Nothing reaches the output stream; the object stays loose in bodyObjects until the next
     * writeObjectAt claims it or takeBundle clears it.
     */
    public PdfIndirectObject addToBody(PdfObject object, int refNumber) throws IOException {
        buffer.reset();
        PdfIndirectObject indirectObject = new PdfIndirectObject(refNumber, object, this);
        indirectObject.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();

        ZPdfStreamedObject streamedObject = new ZPdfStreamedObject(refNumber, bytes);

        bodyObjects.add(streamedObject);

        return indirectObject;
    }

    /**
     * Only assigns a name; the pattern object itself is written later by writePatternObject.
     * Example: with patternNumber 3 a new painter gets /P3 and the counter becomes 4; passing the
     * same painter again returns /P3.
     */
    @Override
    PdfName addSimplePattern(PdfPatternPainter painter) {
        PdfName name = (PdfName) documentPatterns.get(painter);
        if (name == null) {
            name = new PdfName("P" + patternNumber);
            patternNumber++;
            documentPatterns.put(painter, name);
        }
        return name;
    }

    /**
     * Serializes the pattern under its own reference number; a pattern never named by
     * addSimplePattern returns null and nothing is written.
     */
    PdfName writePatternObject(PdfPatternPainter pattern) {
        PdfName name = (PdfName) documentPatterns.get(pattern);
        try {
            if (name != null) {
                writeObjectAt(pattern.getPattern(compressionLevel), pattern.getIndirectReference().number);
            }
            return name;
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

    /**
     * The shading is added before the pattern is written, so writeObjectAt pulls the shading's
     * loose object into the pattern's pending list. Map values are unused; only key presence marks
     * a shading pattern as done.
     */
    void addSimpleShadingPattern(PdfShadingPattern shading) {
        if (!documentShadingPatterns.containsKey(shading)) {
            shading.setName(patternNumber);
            patternNumber++;
            documentShadingPatterns.put(shading, null);
            addSimpleShading(shading.getShading());
            shading.put(PdfName.SHADING, shading.getShadingReference());
            shading.put(PdfName.MATRIX, new PdfArray(shading.matrix));
            try {
                writeObjectAt(shading, shading.getPatternReference().number);
            } catch (IOException e) {}
        }
    }

    void addSimpleShading(PdfShading shading) {
        if (!documentShadings.containsKey(shading)) {
            documentShadings.put(shading, null);
            // The name comes from the size after the put, so the first shading gets 1 and the
            // second 2.
            shading.setName(documentShadings.size());
            if (shading.bBox != null)
                shading.shading.put(PdfName.BBOX, new PdfArray(shading.bBox));
            if (shading.antiAlias)
                shading.shading.put(PdfName.ANTIALIAS, PdfBoolean.PDFTRUE);
            try {
                addToBody(shading.shading, shading.getShadingReference().number);
            } catch (IOException e) {}
        }
    }

    PdfObject[] addSimpleExtGState(PdfDictionary gstate) {
        if (!documentExtGState.containsKey(gstate)) {

            try {
                // Written at once under a newly reserved number, so the state and any loose
                // objects before it form one pending list.
                PdfIndirectObject indirectObject = writeObject(gstate);
                // The size is read before the put, so the first state is named /GS1 and the second
                // /GS2; the entry pairs that name with the object's reference.
                documentExtGState.put(
                        gstate,
                        new PdfObject[] {
                                new PdfName("GS" + (documentExtGState.size() + 1)), indirectObject.getIndirectReference() });
            } catch (IOException e) {
            }
        }
        return (PdfObject[]) documentExtGState.get(gstate);
    }


    public HashMap getCache() {
        return cache;
    }

}
