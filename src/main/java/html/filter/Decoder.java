package html.filter;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import app.io.DocumentSource;

/**
 * The renderer of an external plug-in (ExternalPlugin.getDecoderClass): it opens a source, gives
 * page sizes and draws a page band by band into a graphics.
 */
public interface Decoder {

    void init(FilterInfo info) throws Exception;

    /** 1 when the decoder reads the source, 0 when not. */
    int probe(DocumentSource source);

    boolean openFile(String fileName, DocumentSource source);

    int getPageCount();

    int getMaxPages();

    float getPageWidth(int page);

    float getPageHeight(int page);

    int getRotation(int page);

    int getColorInfo();

    int getFlags();

    void prepare(int page, float scale) throws Exception;

    void renderBand(Graphics2D g, int page, float scale, Rectangle view) throws Exception;

    void endPage();

    void close();
}
