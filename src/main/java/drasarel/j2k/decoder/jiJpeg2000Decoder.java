/*
 * Decodes JPEG 2000 images through an ImageIO reader. decode opens the source on first use, or
 * when a different source is passed, and reads one image's header into a PageImage. When it is
 * handed an ImageSource, it also copies that image's pixels in as RGB. The reader, its stream and
 * the tile region are state shared by open, decode, initTile and close. Each region set by
 * initTile stays in force for every later decode until initTile is called again.
 */
package drasarel.j2k.decoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import html.filter.FilterContext;
import ji.filter.jpeg2k.Jpeg2kDecoder;
import ji.filter.jpeg2k.tile.TileInfo;

/**
 * JPEG 2000 back-end on the ImageIO JPEG 2000 reader of jai-imageio (JP2 files and bare code
 * streams).
 */
public class jiJpeg2000Decoder implements Jpeg2kDecoder {

    private DocumentSource source;
    private ImageReader reader;
    private TileInfo tile;

    /**
     * Reads image i of the source (from 0): its header, and its pixels into tiledImage when that
     * is the ImageSource to fill. After initTile only the tile's region is read.
     */
    public PageImage decode(DocumentSource ds, FilterContext fc, int i, Object tiledImage) throws Exception {
        // The reader is reused while the same source object comes back; any other source closes it
        // and reopens.
        if (reader == null || ds != source) {
            open(ds);
        }
        PageImage page = new PageImage();
        // With a tile, the tile's size is reported, so the header matches the region read below.
        page.setWidth(tile == null ? reader.getWidth(i) : tile.width);
        page.setHeight(tile == null ? reader.getHeight(i) : tile.height);
        page.setPageCount(reader.getNumImages(true));
        // i counts from 0 and the page number from 1, so image 0 is page 1.
        page.pageNumber = i + 1;
        page.pageIndex = i + 1;
        page.bitsPerPixel = 24;
        page.bitDepth = 8;
        page.channels = 3;
        page.samplesPerPixel = 3;
        page.formatName = "JPEG 2000";
        page.mimeType = "image/jp2";
        page.fileName = fc == null ? ds.getName() : fc.fileName;
        if (tiledImage instanceof ImageSource) {
            ImageReadParam param = reader.getDefaultReadParam();
            if (tile != null) {
                param.setSourceRegion(tile);
            }
            BufferedImage image = reader.read(i, param);
            int w = image.getWidth();
            int h = image.getHeight();
            ImageSource pixels = (ImageSource) tiledImage;
            pixels.configure(4, false);
            pixels.setSize(w, h);
            // getRGB gives one packed int per pixel, row by row, so the count is w * h.
            pixels.writePixels(image.getRGB(0, 0, w, h, null, 0, w), w * h, 1, h, true);
            pixels.finish();
        }
        return page;
    }

    private void open(DocumentSource ds) throws Exception {
        close();
        // The whole source is copied into memory, so the reader never touches the source's own
        // position afterwards.
        byte[] data = new byte[(int) ds.getLength()];
        ds.seek(0);
        ds.readFully(data);
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) {
            in.close();
            throw new Exception("No JPEG 2000 reader for " + ds.getName());
        }
        reader = (ImageReader) readers.next();
        reader.setInput(in);
        source = ds;
    }

    /** Limits the next decodes to the tile's region. */
    public void initTile(TileInfo tile, FilterContext fc) throws Exception {
        this.tile = tile;
    }

    public void close() throws Exception {
        if (reader != null) {
            Object in = reader.getInput();
            reader.dispose();
            if (in instanceof ImageInputStream) {
                ((ImageInputStream) in).close();
            }
        }
        // Clearing both fields makes the next decode call open again.
        reader = null;
        source = null;
    }
}
