package ji.filter.jpeg2k;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import html.filter.ImageFilter;

/** JPEG 2000 files (JP2 and bare code stream) through the filter framework and the JPEG 2000 back-end. */
class Jpeg2kFilterTest {

    @TempDir
    File dir;

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void jpeg2000ShowsItsPixels(boolean jp2) throws Exception {
        BufferedImage image = new BufferedImage(37, 23, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 23; y++) {
            for (int x = 0; x < 37; x++) {
                image.setRGB(x, y, (x * 6) << 16 | (y * 10) << 8 | 128);
            }
        }
        File file = new File(dir, jp2 ? "picture.jp2" : "picture.j2c");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
        J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
        param.setLossless(true);
        param.setWriteCodeStreamOnly(!jp2);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }

        DocumentSource ds = new DocumentSource(file.getPath(), false, true, 0, false, "j2k-test");
        try {
            ImageFilter filter = FilterFactory.selectFilter(ds, file.getPath(), null, null, true, null, null, "j2k-test");
            assertTrue(filter instanceof Jpeg2kFilter, "JPEG 2000 filter chosen");
            FilterContext fc = new FilterContext(ds, file.getPath(), null, null, "j2k-test");
            PageImage header = FilterFactory.readHeader(filter, fc);
            assertEquals(37, header.getWidth());
            assertEquals(23, header.getHeight());
            fc.setImage(header);
            fc.imageSource = new ImageSource(header.getWidth(), header.getHeight());
            filter.prepareDecode(fc);
            BufferedImage shown = fc.imageSource.getImage();
            for (int y = 0; y < 23; y++) {
                for (int x = 0; x < 37; x++) {
                    assertEquals(image.getRGB(x, y) & 0xffffff, shown.getRGB(x, y) & 0xffffff, "pixel " + x + "," + y);
                }
            }
        } finally {
            ds.close();
        }
    }
}
