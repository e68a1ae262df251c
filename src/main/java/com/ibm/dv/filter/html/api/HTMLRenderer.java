package com.ibm.dv.filter.html.api;

import com.ibm.dv.filter.html.core.HTMLParser;
import com.renririx.icu.api.ICUDataLoader;
import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.ooxml.common.SGMLDocument;
import com.renririx.ooxml.common.AbortException;
import com.renririx.ooxml.common.RenderContext;
import com.renririx.ooxml.layoutengine.LayoutEngine;
import com.renririx.util.api.ViewONEObjectFactory;

import java.io.InputStream;

/**
 * Parses HTML on a separate thread into an SGMLDocument, while this thread lays that same document
 * out into the page model.
 */
public class HTMLRenderer extends OfficeRenderer {
    float pageWidth = 595,pageHeight = 842;
    ICUDataLoader icuDataLoader = null;

    public HTMLRenderer(ViewONEObjectFactory svrObjFactory) {
        super(svrObjFactory);

    }

    /**
     * Returns 512 for a null stream and 256 for missing output or any other failure; otherwise it
     * returns the page model's status code. An AbortException is logged and rethrown as
     * InterruptedException.
     */
    public int openHTML(InputStream fis) throws InterruptedException {
        super.renderContext.getMonitor().begin();
        int x1;
        if (fis == null) {
            failed = true;
            super.renderContext.getMonitor().end();
            return 512;
        }
        if (super.renderContext.getOutput() == null) {
            failed = true;
            super.renderContext.getMonitor().end();
            return 256;
        }
        super.renderContext.getMonitor().setDocumentKey(documentKey);
        try {
            SGMLDocument sgmlDoc = new SGMLDocument();
            HTMLParserThread parser = new HTMLParserThread(fis, sgmlDoc, super.renderContext, pageWidth, pageHeight);
            // Only a non-null loader is passed on; otherwise the thread's field stays null and is
            // handed to HTMLParser as null.
            if (icuDataLoader!=null) {
                parser.setICUDataLoader(icuDataLoader);
            }
            // The parser must be started before layout begins, because layoutDocument reads
            // sgmlDoc while the parser thread fills it.
            parser.start();
            x1 =  layoutDocument(sgmlDoc);
            super.renderContext.getMonitor().end();
            return x1;
        } catch (AbortException e) {
            failed = true;
            super.renderContext.getMonitor().end();
            super.renderContext.getLogger().logException(2, e);
            throw new InterruptedException();
        } catch (Exception e) {
            failed = true;
            super.renderContext.getMonitor().end();
            super.renderContext.getLogger().logMessage(5,String.valueOf(256));
            super.renderContext.getLogger().logException(2, e);
            return 256;
        }
    }

    /**
     * Takes effect only for later openHTML calls, since the sizes are copied into the parser
     * thread when it is built.
     */
    public void setPageSize(float width,float height) {
        pageWidth = width;
        pageHeight = height;
    }

    private int layoutDocument(SGMLDocument sgmlDoc) {
        LayoutEngine layout =
                new LayoutEngine(sgmlDoc,pageModel, super.renderContext);
        layout.layout();
        // signal waiting threads that layout has finished
        synchronized (layoutLock) {
            layoutDone = true;
            layoutLock.notifyAll();
        }
        // slideErrors must hold only Integer ids, or this cast throws.
        for (int i = 0; i < slideErrors.size(); i++) {
            int slideidErr = ((Integer) slideErrors.get(i)).intValue();
            super.renderContext.getMonitor().reportError(slideidErr);
        }
        return pageModel.getStatus().getCode();
    }

    /**
     * A null loader is ignored, so any earlier loader is kept.
     */
    public void setICUDataLoader(ICUDataLoader laoder) {
            if(laoder!=null) {
                icuDataLoader = laoder;
            }
    }

    public class HTMLParserThread extends Thread{
        protected InputStream stream;
        protected SGMLDocument document;
        protected RenderContext context;
        float width,height;
        ICUDataLoader icuDataLoader;

        HTMLParserThread(InputStream stream, SGMLDocument document, RenderContext context,
                                float width,float height) {
                this.stream = stream;
                this.document = document;
                this.context = context;
                this.width = width;
                this.height = height;
        }

        @Override
        public void run() {
            try {
                HTMLParser parser;
                parser = new HTMLParser(stream, document,context,width, height );
                parser.setICUDataLoader(icuDataLoader);
                parser.parse();
            } catch (Exception e){
                context.getLogger().logException(2,e);
            } finally {
                // finish runs even when parsing throws, so the document is always marked complete
                // for the layout side.
                document.finish();
            }
        }

        public void setICUDataLoader(ICUDataLoader icuDataLoader) {
            this.icuDataLoader = icuDataLoader;
        }
    }
}
